/*
 * Fetches the passcode length through PrivanorRepo and, when the returned type is PASSCODE, caches
 * it in SessionUtil before passing the result to an optional listener. It needs the UI key saved
 * by UXComponents.initialize, and any exception raised here reaches the listener as an
 * ErrorResponse with a null code.
 */
package io.privanor.components

import android.content.Context
import io.privanor.components.api.PrivanorApiService
import io.privanor.components.data.dto.login.PrivanorPasscodeLengthData
import io.privanor.components.data.repo.PrivanorRepo
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.SessionUtil

object UXComponentsExt {

    /**
     * Fetches the passcode length and caches it when the type is PASSCODE
     *
     * @param context         Activity Context
     */
    internal fun getPasscodeLength(context: Context, onPasscodeReceivedListener: OnPasscodeLengthReceivedListener? = null) {
        try {
            val sessionUtil = SessionUtil(context)
            val uiKey = sessionUtil.getUIKey()
            if (uiKey.isNullOrEmpty()) {
                throw RuntimeException("UXComponents need to be initialised")
            }
            // retrofitInstance builds a fresh client on each access, pointed at whatever
            // PRIVANOR_BASE_URL holds at that moment.
            val apiService = UXComponents.retrofitInstance!!.create(PrivanorApiService::class.java)
            val repo = PrivanorRepo(context, uiKey, apiService)
            repo.getPasscodeLength(object : OnPasscodeLengthReceivedListener {
                override fun onPasscodeLengthReceivedSuccess(passcodeLengthReceivedResult: PrivanorPasscodeLengthData) {
                    // Other types leave any earlier cached length unchanged, but the listener is
                    // still notified.
                    if (passcodeLengthReceivedResult.type == "PASSCODE") {
                        sessionUtil.setPasscodeLength(passcodeLengthReceivedResult.length.toString())
                    }
                    onPasscodeReceivedListener?.onPasscodeLengthReceivedSuccess(passcodeLengthReceivedResult)
                }

                override fun onPasscodeLengthFailed(error: ErrorResponse) {
                    onPasscodeReceivedListener?.onPasscodeLengthFailed(error)
                }
            })
        } catch (exception: Exception) {
            // With a null listener, as initialize passes, the error is dropped silently.
            onPasscodeReceivedListener?.onPasscodeLengthFailed(
                ErrorResponse(
                    null,
                    exception.toString(),
                    exception.message
                )
            )
        }
    }
}
