/*
 * Wraps a Retrofit service so that tokenizing, detokenizing, login, device association, terms, KYI
 * and passcode-length requests run asynchronously and report to a listener or callback. Each
 * method builds its payload, passes uiKey and PRIVANOR_BASE_URL with it, and enqueues the call.
 * When the response arrives, a 2xx result goes to the success path and any other status goes
 * through handleErrors, which turns the status code into an ErrorResponse. Transport failures
 * become an ErrorResponse with no code and "Network Error", except in the terms methods, which
 * report a fallback value instead. SessionUtil, built from context on each use, supplies the
 * device fingerprint for login and anonymous tokenizing, and stores the random returned by
 * doAssociate.
 */
package io.privanor.components.data.repo

import android.content.Context

import io.privanor.components.OnAssociateListener
import io.privanor.components.OnDeTokenizeListener
import io.privanor.components.OnKycAccessTokenListener
import io.privanor.components.OnPasscodeLengthReceivedListener
import io.privanor.components.OnTokenizeListener
import io.privanor.components.OnPrivanorLoginListener
import io.privanor.components.api.PrivanorApiService
import io.privanor.components.data.dto.anon_tokenize.AnonPassword
import io.privanor.components.data.dto.anon_tokenize.AnonTokenDto
import io.privanor.components.data.dto.anon_tokenize.AnonTokenRes
import io.privanor.components.data.dto.detokenize.PrivanorDeTokenizePaylaod
import io.privanor.components.data.dto.detokenize.PrivanorDeTokenizeRes
import io.privanor.components.data.dto.login.PrivanorLoginPasswordObj
import io.privanor.components.data.dto.login.PrivanorLoginPayload
import io.privanor.components.data.dto.login.PrivanorPasscodeLengthData
import io.privanor.components.data.dto.login.PrivanorSecureLoginData
import io.privanor.components.data.dto.sumsub.DocumentRequest
import io.privanor.components.data.dto.sumsub.SumsubGetKyiResponse
import io.privanor.components.data.dto.sumsub.SumsubKyiPayload
import io.privanor.components.data.dto.sumsub.SumsubKyiResponse
import io.privanor.components.data.dto.sumsub.SumsubKyiStateRes
import io.privanor.components.data.dto.sumsub.TermsAndConditonsResponseStatus
import io.privanor.components.data.dto.sumsub.TermsPageAPIResponse
import io.privanor.components.data.dto.sumsub.TermsPageRequest
import io.privanor.components.data.dto.tokenize.ToTokenise
import io.privanor.components.data.dto.tokenize.PrivanorTokenizePayload
import io.privanor.components.data.dto.tokenize.PrivanorTokenizeRes
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.SessionUtil
import io.privanor.components.utils.PRIVANOR_BASE_URL

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Has no mutable fields. context is used only to build SessionUtil instances, and uiKey goes to
 * every service call.
 */
class PrivanorRepo(val context: Context, val uiKey: String, val apiService: PrivanorApiService) : IPrivanorRepo {

    /**
     * Generic form of the enqueue pattern that the other methods write out by hand; only
     * doAssociate uses it. On a 2xx response it hands over the body, which is null when the
     * response is empty, so onSuccess must handle null, unlike several methods below that skip
     * their listener in that case.
     */
    private inline fun <reified T> makeApiCall(
        call: Call<T>, noinline onSuccess: (T?) -> Unit, noinline onFailure: (ErrorResponse) -> Unit
    ) {
        call.enqueue(
            object : Callback<T> {
                override fun onResponse(call: Call<T>, response: Response<T>) {
                    if (response.isSuccessful) {
                        onSuccess(response.body())
                    } else {
                        handleErrors(response, onFailure)
                    }
                }

                // Retrofit also lands here when the request cannot be built or the response body
                // cannot be converted, so a malformed 2xx body is reported as "Network Error" too;
                // the Throwable is dropped.
                override fun onFailure(call: Call<T>, t: Throwable) {
                    onFailure.invoke(ErrorResponse(null, null, "Network Error"))
                }
            }
        )
    }

    /**
     * permanent defaults to false but comes before targetString, so a caller that leaves it out
     * must pass targetString and the listener as named arguments. A null listener still sends the
     * request; the result is then discarded.
     */
    fun doDeTokenizeString(
        random: String, permanent: Boolean = false, targetString: String, onDeTokenizeListener: OnDeTokenizeListener?
    ) {
        val call = apiService.doDeTokenize(
            PrivanorDeTokenizePaylaod(random, permanent, targetString), uiKey, PRIVANOR_BASE_URL
        )
        val onFailureHandler: (ErrorResponse) -> Unit = { errResponse ->
            onDeTokenizeListener?.onDeTokenizeFailed(errResponse)
        }
        call.enqueue(object : Callback<PrivanorDeTokenizeRes> {
            override fun onResponse(call: Call<PrivanorDeTokenizeRes>, response: Response<PrivanorDeTokenizeRes>) {
                if (response.isSuccessful) {
                    // A missing body or a null value both reach the listener as an empty string
                    // rather than as a failure.
                    onDeTokenizeListener?.onDeTokenizeComplete(response.body()?.value ?: "")
                } else {
                    handleErrors(response, onFailureHandler)
                }
            }

            override fun onFailure(call: Call<PrivanorDeTokenizeRes>, t: Throwable) {
                onFailureHandler(ErrorResponse(null, null, "Network Error"))
            }
        })
    }

    /**
     * Only a 400 response has its body read. 401, 403 and 412 get fixed messages with no
     * validation detail, and every other non-2xx code, such as 404 or 500, becomes "Server Error".
     * The mapped ErrorResponse goes to errorListener exactly once.
     */
    private fun <T> handleErrors(response: Response<T>, errorListener: (ErrorResponse) -> Unit) {
        when (response.code()) {
            400 -> {
                // For example, the body {"invalidFields":"programme-key"} yields
                // ErrorResponse(400, "programme-key", "Invalid UI Key"), while {"message":"Bad"}
                // yields ErrorResponse(400, null, "Bad").
                var message: String? = null
                var validation: String? = null
                // The error body is a one-shot stream, so it is read into a string once and kept
                // in errBody.
                val errBody = response.errorBody()?.string()
                // An empty, plain-text or HTML body carries no detail, as if it had none.
                val errJson: JSONObject? = try {
                    if (errBody != null) JSONObject(errBody) else null
                } catch (e: JSONException) {
                    null
                }
                if (errJson !== null) {
                    if (errJson.has("message")) {
                        message = errJson.getString("message")
                    }
                    if (errJson.has("validation")) {
                        validation = errJson.getString("validation")
                    }
                    // When both keys are present, invalidFields overwrites validation. getString
                    // coerces a non-string value such as a JSON array into its JSON text, so the
                    // text may need parsing downstream.
                    if (errJson.has("invalidFields")) {
                        validation = errJson.getString("invalidFields")
                    }
                }
                // Without a message, a validation failure on the programme key means the UI key is wrong
                errorListener(ErrorResponse(response.code(), validation, if (message != null) message else if (validation?.contains("programme-key") == true) "Invalid UI Key" else null))
            }

            // The fixed message replaces any body the server sent.
            401 -> {
                errorListener(ErrorResponse(response.code(), null, "UnAuthorized"))
            }

            403 -> {
                errorListener(ErrorResponse(response.code(), null, "Invalid Origin"))
            }

            // Status 412 means the server refused the client version; the message tells the user
            // to upgrade.
            412 -> {
                errorListener(ErrorResponse(response.code(), null, "The current version you are using is not supported. Refer to our documentation for the latest versions: https://docs.sdk.example/"))
            }

            else -> {
                // Any 2xx code counts as success before this point, so this branch covers only the
                // codes not matched above.
                errorListener(ErrorResponse(response.code(), null, "Server Error"))
            }
        }
    }

    /**
     * Unlike doTokenizeString, this sends no random. The device fingerprint identifies the caller
     * instead.
     */
    override fun anonTokenizeString(
        fieldKeys: ArrayList<String>, plainValues: ArrayList<String>, onAnonTokenizeListener: OnTokenizeListener
    ) {
        // For example, fieldKeys ["a","b"] with plainValues ["1","2"] gives {"a" →
        // AnonPassword(false,"1"), "b" → AnonPassword(false,"2")}.
        val valuesByKey = mutableMapOf<String, AnonPassword>()
        // Pairs each value with the key at the same index, so fieldKeys must be at least as long
        // as plainValues or the lookup throws IndexOutOfBoundsException. A repeated key keeps only
        // its last value.
        plainValues.forEachIndexed { index, s ->
            valuesByKey[fieldKeys[index]] = AnonPassword(false, s)
        }
        // A fresh SessionUtil is built for each call, so the fingerprint is read at request time.
        val sessionUtils = SessionUtil(context)
        val fingerprint = sessionUtils.getFingerPrint()
        val call = apiService.doAnonTokenize(
            AnonTokenDto(valuesByKey, fingerprint), uiKey, PRIVANOR_BASE_URL
        )
        val onFailureHandler: (ErrorResponse) -> Unit = { errResponse ->
            onAnonTokenizeListener.onTokenizeFailed(errResponse)
        }
        call.enqueue(object : Callback<AnonTokenRes> {
            override fun onResponse(call: Call<AnonTokenRes>, response: Response<AnonTokenRes>) {
                if (response.isSuccessful) {
                    // A 2xx response with no body or no tokens calls neither listener method.
                    response.body()?.tokens?.let { onAnonTokenizeListener.onTokenizeComplete(it) }
                } else {
                    handleErrors(response, onFailureHandler)
                }
            }

            override fun onFailure(call: Call<AnonTokenRes>, t: Throwable) {
                onFailureHandler(ErrorResponse(null, null, "Network Error"))
            }
        })
    }

    /**
     * Same payload as privanorSecureLogin, but sent through privanorMultiLogin, which also takes apiKey.
     */
    fun privanorMultiLogin(apiKey: String, email: String, password: String, onPrivanorLoginListener: OnPrivanorLoginListener) {
        // Same flow as privanorSecureLogin, but the service call takes apiKey after uiKey and the
        // payload comes last.
        val sessionUtils = SessionUtil(context)
        val call = apiService.privanorMultiLogin(
            uiKey, apiKey, PRIVANOR_BASE_URL, PrivanorLoginPayload(
                PrivanorLoginPasswordObj(password), email, sessionUtils.getFingerPrint()
            )
        )
        val onFailureHandler: (ErrorResponse) -> Unit = { errResponse ->
            onPrivanorLoginListener.onLoginFailed(errResponse)
        }
        call.enqueue(object : Callback<PrivanorSecureLoginData> {
            override fun onResponse(call: Call<PrivanorSecureLoginData>, response: Response<PrivanorSecureLoginData>) {
                if (response.isSuccessful) {
                    // An empty 2xx body triggers no callback, so a caller waiting on the listener
                    // gets no answer.
                    response.body()?.let { onPrivanorLoginListener.onLoginComplete(it) }
                } else {
                    handleErrors(response, onFailureHandler)
                }
            }

            override fun onFailure(call: Call<PrivanorSecureLoginData>, t: Throwable) {
                onFailureHandler(ErrorResponse(null, null, "Network Error"))

            }
        })
    }

    /**
     * Sends email, password and device fingerprint without an apiKey; the login data from a 2xx
     * body goes to onLoginComplete.
     */
    fun privanorSecureLogin(email: String, password: String, onPrivanorLoginListener: OnPrivanorLoginListener) {
        val sessionUtils = SessionUtil(context)
        val call = apiService.privanorLogin(
            uiKey, PRIVANOR_BASE_URL, PrivanorLoginPayload(
                PrivanorLoginPasswordObj(password), email, sessionUtils.getFingerPrint()
            )
        )
        val onFailureHandler: (ErrorResponse) -> Unit = { errResponse ->
            onPrivanorLoginListener.onLoginFailed(errResponse)
        }
        call.enqueue(object : Callback<PrivanorSecureLoginData> {
            override fun onResponse(call: Call<PrivanorSecureLoginData>, response: Response<PrivanorSecureLoginData>) {
                if (response.isSuccessful) {
                    // As in privanorMultiLogin, an empty 2xx body leaves the listener without any
                    // callback.
                    response.body()?.let { onPrivanorLoginListener.onLoginComplete(it) }
                } else {
                    handleErrors(response, onFailureHandler)
                }
            }

            override fun onFailure(call: Call<PrivanorSecureLoginData>, t: Throwable) {
                onFailureHandler(ErrorResponse(null, null, "Network Error"))
            }
        })
    }


    /**
     * Failures go through the shared makeApiCall path, so a 400 here is decoded by handleErrors
     * like any other call.
     */
    fun doAssociate(onAssociateListener: OnAssociateListener) {
        val call = apiService.doAssociate(uiKey, PRIVANOR_BASE_URL)
        val onFailureHandler: (ErrorResponse) -> Unit = { errResponse ->
            onAssociateListener.onAssociateFailed(errResponse)
        }
        // The random that comes back is stored: isAssociated and every signed call read it.
        makeApiCall(call, {
            // An empty body assigns null to randomKey, replacing any random stored earlier, and
            // onAssociateComplete still fires afterwards.
            SessionUtil(context).randomKey = it?.random
            onAssociateListener.onAssociateComplete()
        }, onFailureHandler)
    }

    /**
     * The random is passed in by the caller rather than read from SessionUtil here.
     */
    fun doTokenizeString(
        fieldKeys: ArrayList<String>, random: String, plainValues: ArrayList<String>, onTokenizeListener: OnTokenizeListener
    ) {
        val valuesByKey = mutableMapOf<String, ToTokenise>()
        // Same pairing rule as in anonTokenizeString: fieldKeys needs an entry for every index of
        // plainValues, and a repeated key keeps only the last value.
        plainValues.forEachIndexed { index, s ->
            valuesByKey[fieldKeys[index]] = ToTokenise(false, s)
        }
        // The payload carries the random and the key-to-value map. Each value is wrapped as
        // ToTokenise with false as its first argument, matching AnonPassword in the anonymous
        // path.
        val call = apiService.doTokenize(
            PrivanorTokenizePayload(random, valuesByKey), uiKey, PRIVANOR_BASE_URL
        )
        val onFailureHandler: (ErrorResponse) -> Unit = { errResponse ->
            onTokenizeListener.onTokenizeFailed(errResponse)
        }
        call.enqueue(object : Callback<PrivanorTokenizeRes> {
            override fun onResponse(call: Call<PrivanorTokenizeRes>, response: Response<PrivanorTokenizeRes>) {
                if (response.isSuccessful) {
                    // privanorToken may be null here and is passed on as is.
                    onTokenizeListener.onTokenizeComplete(response.body()?.privanorToken)
                } else {
                    handleErrors(response, onFailureHandler)
                }
            }

            override fun onFailure(call: Call<PrivanorTokenizeRes>, t: Throwable) {
                onFailureHandler(ErrorResponse(null, null, "Network Error"))
            }
        })
    }

    /**
     * The callback receives the content or an error page, but nothing on a 2xx response with an
     * empty body.
     */
    fun getTermsPageContent(
        termsPageRequest: TermsPageRequest, callback: (TermsPageAPIResponse) -> Unit
    ) {
        apiService.getTermsPageContent(
            termsPageRequest, uiKey, PRIVANOR_BASE_URL
        ).enqueue(object : Callback<TermsPageAPIResponse> {
            override fun onResponse(call: Call<TermsPageAPIResponse>, response: Response<TermsPageAPIResponse>) {
                // A non-2xx response and a network failure reach the callback as an error page
                // carrying the mapped message, so the screen can show it and close.
                if (response.isSuccessful) {
                    response.body()?.let { callback(it) }
                } else {
                    // The message comes from handleErrors; for example, a 401 produces an error
                    // page whose errorMessage is "UnAuthorized".
                    handleErrors(response) { callback(TermsPageAPIResponse(isError = true, errorMessage = it.message)) }
                }
            }

            override fun onFailure(call: Call<TermsPageAPIResponse>, t: Throwable) {
                callback(TermsPageAPIResponse(isError = true, errorMessage = "Network Error"))
            }
        })
    }


    /**
     * Reports only a Boolean: any 2xx gives true, while a non-2xx status or a transport failure
     * gives false, with no error detail and without calling handleErrors.
     */
    fun setTermsAcceptedStatus(documentRequest: DocumentRequest, callback: (Boolean) -> Unit) {
        apiService.acceptTermsPageContent(documentRequest, uiKey, PRIVANOR_BASE_URL).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                callback(response.isSuccessful)
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                callback(false)
            }
        })
    }
    /**
     * idDocHasAddress is sent as the text "TRUE" or "FALSE". Kotlin's uppercase() is
     * locale-invariant, so the device locale cannot change it.
     */
    fun setKYIReference(reference: String, idDocHasAddress: Boolean, onKycAccessTokenListener: OnKycAccessTokenListener<String>) {
        val call: Call<SumsubKyiResponse> = apiService.setKYI(
            reference, SumsubKyiPayload(idDocHasAddress.toString().uppercase()), uiKey, PRIVANOR_BASE_URL
        )
        val onFailureHandler: (ErrorResponse) -> Unit = { errResponse ->
            onKycAccessTokenListener.onAccessTokenRcvFailed(errResponse)
        }
        call.enqueue(object : Callback<SumsubKyiResponse> {
            override fun onResponse(call: Call<SumsubKyiResponse>, response: Response<SumsubKyiResponse>) {
                if (response.isSuccessful) {
                    // The listener gets the text form of the body, and the literal text "null"
                    // when the 2xx body is empty, since toString on a null reference returns
                    // "null".
                    onKycAccessTokenListener.onAccessTokenRcvComplete(response.body().toString())
                } else {
                    handleErrors(response, onFailureHandler)

                }
            }

            override fun onFailure(call: Call<SumsubKyiResponse>, t: Throwable) {
                onFailureHandler(ErrorResponse(null, null, "Network Error"))
            }
        })
    }

    /**
     * The state object is passed through unchanged, so the listener may receive null on a 2xx
     * response with an empty body.
     */
    fun getKYIStates(reference: String, onKycAccessTokenListener: OnKycAccessTokenListener<SumsubKyiStateRes>) {
        val call: Call<SumsubKyiStateRes> = apiService.getKYIStates(reference, uiKey, PRIVANOR_BASE_URL)
        val onFailureHandler: (ErrorResponse) -> Unit = { errResponse ->
            onKycAccessTokenListener.onAccessTokenRcvFailed(errResponse)
        }
        call.enqueue(object : Callback<SumsubKyiStateRes> {
            override fun onResponse(call: Call<SumsubKyiStateRes>, response: Response<SumsubKyiStateRes>) {
                if (response.isSuccessful) {
                    onKycAccessTokenListener.onAccessTokenRcvComplete(response.body())
                } else {
                    handleErrors(response, onFailureHandler)
                }
            }

            override fun onFailure(call: Call<SumsubKyiStateRes>, t: Throwable) {
                onFailureHandler(ErrorResponse(null, null, "Network Error"))
            }
        })
    }

    /**
     * Unlike the listener-based methods, failures are not told apart here: every non-2xx status
     * and every transport failure yield the same default instance.
     */
    fun getTermsAndConditionsStatus(callback: (TermsAndConditonsResponseStatus) -> Unit) {
        apiService.checkTermsAndConditions(uiKey, PRIVANOR_BASE_URL).enqueue(
            object : Callback<TermsAndConditonsResponseStatus> {
                override fun onResponse(
                    call: Call<TermsAndConditonsResponseStatus>, response: Response<TermsAndConditonsResponseStatus>
                ) {
                    // As with the terms page content, a non-2xx response and a network failure
                    // reach the callback too, with accepted left null: the status is unknown.
                    if (response.isSuccessful) {
                        // A 2xx response with an empty body calls back nothing.
                        response.body()?.let { callback(it) }
                    } else {
                        callback(TermsAndConditonsResponseStatus())
                    }
                }

                override fun onFailure(call: Call<TermsAndConditonsResponseStatus>, t: Throwable) {
                    callback(TermsAndConditonsResponseStatus())
                }
            }
        )
    }

    /**
     * Same shape as getKYIStates: a 2xx body, possibly null, goes straight to
     * onAccessTokenRcvComplete.
     */
    fun getKYI(reference: String, onKycAccessTokenListener: OnKycAccessTokenListener<SumsubGetKyiResponse>) {
        val call: Call<SumsubGetKyiResponse> = apiService.getKYI(reference, uiKey, PRIVANOR_BASE_URL)
        val onFailureHandler: (ErrorResponse) -> Unit = { errResponse ->
            onKycAccessTokenListener.onAccessTokenRcvFailed(errResponse)
        }
        call.enqueue(object : Callback<SumsubGetKyiResponse> {
            override fun onResponse(call: Call<SumsubGetKyiResponse>, response: Response<SumsubGetKyiResponse>) {
                if (response.isSuccessful) {
                    onKycAccessTokenListener.onAccessTokenRcvComplete(response.body())
                }  else {
                    handleErrors(response, onFailureHandler)
                }
            }

            override fun onFailure(call: Call<SumsubGetKyiResponse>, t: Throwable) {
                onFailureHandler(ErrorResponse(null, null, "Network Error"))
            }
        })
    }

    /**
     * The listener is optional. With the default null, the request is still sent and its result
     * dropped.
     */
    fun getPasscodeLength(onPasscodeLengthReceivedListener: OnPasscodeLengthReceivedListener? = null) {
        apiService.getPasscodeLength(uiKey, PRIVANOR_BASE_URL)
            .enqueue(object : Callback<PrivanorPasscodeLengthData> {
            override fun onResponse(call: Call<PrivanorPasscodeLengthData>, response: Response<PrivanorPasscodeLengthData>) {
                // The failure handler is built for each response here, while onFailure below calls
                // the listener directly. Both reach onPasscodeLengthFailed.
                val onFailureHandler: (ErrorResponse) -> Unit = { errResponse ->
                    onPasscodeLengthReceivedListener?.onPasscodeLengthFailed(errResponse)
                }
                if (response.isSuccessful) {
                    // An empty 2xx body reaches neither success nor failure.
                    response.body()?.let { onPasscodeLengthReceivedListener?.onPasscodeLengthReceivedSuccess(it) }
                } else {
                    handleErrors(response, onFailureHandler)
                }
            }

            override fun onFailure(call: Call<PrivanorPasscodeLengthData>, t: Throwable) {
                onPasscodeLengthReceivedListener?.onPasscodeLengthFailed(
                    ErrorResponse(null, null, "Network Error")
                )
            }
        })
    }

}
