/*
 * Text-change callbacks without arguments; NoCopySpan stops the watcher being copied along with
 * text.
 */
package io.privanor.components.utils

import android.text.NoCopySpan
import androidx.annotation.Keep

@Keep
interface SecureTextWatcher : NoCopySpan {

    fun beforeTextChanged()

    fun onTextChanged()

    fun afterTextChanged()

}
