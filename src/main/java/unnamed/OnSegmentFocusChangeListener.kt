/*
 * Reports focus gained or lost for a field identified by index.
 */
package unnamed

import androidx.annotation.Keep

@Keep
interface OnSegmentFocusChangeListener {
    fun onFocusChange(fieldIndex: Int, hasFocus: Boolean)
}
