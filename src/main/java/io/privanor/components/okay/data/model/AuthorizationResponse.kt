package io.privanor.components.okay.data.model

import androidx.annotation.Keep

@Keep
/***
 * AuthorizationResponse is the model of an authorization response.
 * It contains the session external id and the status.
 */
data class AuthorizationResponse(val sessionExternalId: String, val status: Status)
