/*
 * Success delivers the PrivanorSecureLoginData from the login; failure delivers only an
 * ErrorResponse, so the two outcomes never share a parameter.
 */
package io.privanor.components

import androidx.annotation.Keep
import io.privanor.components.data.dto.login.PrivanorSecureLoginData
import io.privanor.components.utils.ErrorResponse

/**
 * Result of a login with email and password token.
 */
@Keep
interface OnPrivanorLoginListener {
    fun onLoginComplete(loginResult: PrivanorSecureLoginData)

    fun onLoginFailed(error: ErrorResponse)
}
