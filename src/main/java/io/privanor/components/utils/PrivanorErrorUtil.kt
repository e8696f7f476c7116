/*
 * Turns an error response into one ErrorResponse. It parses the error body as JSON when it can and
 * picks the message and validation text from it. Fixed texts then replace them for some status
 * codes.
 */
package io.privanor.components.utils

import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

/**
 * Maps a non-2xx PSA response to one ErrorResponse, in the style of PrivanorRepo.handleErrors.
 * Unlike there, codes without a fixed text keep the server's message (the PSA callers map 404
 * and 409 messages themselves) and fall back to "Server Error".
 */
object PrivanorErrorUtil {

    fun <T> handleErrors(response: Response<T>, errorListener: (ErrorResponse) -> Unit) {
        // The error body stream can be read only once.
        val errJson = try {
            // A blank or non-JSON body leaves errJson null, so only the status code decides the
            // result.
            response.errorBody()?.string()?.takeIf { it.isNotBlank() }?.let { JSONObject(it) }
        } catch (e: JSONException) {
            null
        }
        // optString gives an empty string for a missing key, so has() is checked to keep an absent
        // message null.
        val message = errJson?.optString("message")?.takeIf { errJson.has("message") }
        // invalidFields replaces validation when both are present, as in PrivanorRepo.
        val validation = when {
            errJson?.has("invalidFields") == true -> errJson.getString("invalidFields")
            errJson?.has("validation") == true -> errJson.getString("validation")
            else -> null
        }
        // Examples: a 400 whose only field is a validation mentioning programme-key gets the
        // message "Invalid UI Key", and a 500 with no body gets "Server Error".
        val errObj = when (response.code()) {
            400 -> ErrorResponse(
                response.code(), validation,
                message ?: if (validation?.contains("programme-key") == true) "Invalid UI Key" else null
            )
            401 -> ErrorResponse(response.code(), null, "UnAuthorized")
            403 -> ErrorResponse(response.code(), null, "Invalid Origin")
            412 -> ErrorResponse(response.code(), null, "The current version you are using is not supported. Refer to our documentation for the latest versions: https://docs.sdk.example/")
            else -> ErrorResponse(response.code(), validation, message ?: "Server Error")
        }
        errorListener(errObj)
    }
}
