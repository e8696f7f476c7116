/*
 * Callback contract: a nullable result on success, else an error.
 */
package io.privanor.components

import androidx.annotation.Keep

@Keep
interface PrivanorResult<T1, T2> {
    fun onSuccess(result: T1?)
    fun onFailure(error: T2)
}
