/*
 * Internal repository contract that takes field keys and plain values as two lists and reports the
 * outcome through an OnTokenizeListener, not a return value.
 */
package io.privanor.components.data.repo

import io.privanor.components.OnTokenizeListener

import java.util.ArrayList

internal interface IPrivanorRepo {
    fun anonTokenizeString(
        fieldKeys: ArrayList<String>,
        plainValues: ArrayList<String>,
        onAnonTokenizeListener: OnTokenizeListener
    )
}
