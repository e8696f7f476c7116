/*
 * Declares the Retrofit endpoints for session tokenizing, account association, KYI parameters and
 * state, passcode info, terms and conditions, and password login. Every method is a POST and takes
 * the caller's programme-key and Origin as headers. Each method returns a Call, which sends
 * nothing until it is executed or enqueued. Path, body and header values are bound by their
 * annotations, not by parameter position.
 */
package io.privanor.components.api

import io.privanor.components.data.dto.anon_tokenize.AnonTokenDto
import io.privanor.components.data.dto.anon_tokenize.AnonTokenRes
import io.privanor.components.data.dto.associate.AssociateRes
import io.privanor.components.data.dto.detokenize.PrivanorDeTokenizePaylaod
import io.privanor.components.data.dto.detokenize.PrivanorDeTokenizeRes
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
import io.privanor.components.data.dto.tokenize.PrivanorTokenizePayload
import io.privanor.components.data.dto.tokenize.PrivanorTokenizeRes
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Retrofit generates the implementation. Because each path starts with a slash, it resolves
 * against the host root and drops any path segment of the base URL.
 */
interface PrivanorApiService {
    /**
     * Sends an AnonTokenDto body and expects an AnonTokenRes.
     */
    @POST("/app/secure/api/session/anon_tokenize")
    fun doAnonTokenize(
        @Body payload: AnonTokenDto,
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String
    ): Call<AnonTokenRes>

    @POST("/app/secure/api/session/associate")
    fun doAssociate(
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String
    ): Call<AssociateRes>

    /**
     * Tokenize and detokenize each send their own payload type and read a matching response type.
     */
    @POST("/app/secure/api/session/tokenize")
    fun doTokenize(
        @Body payload: PrivanorTokenizePayload,
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String
    ): Call<PrivanorTokenizeRes>


    @POST("/app/secure/api/session/detokenize")
    fun doDeTokenize(
        @Body payload: PrivanorDeTokenizePaylaod,
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String
    ): Call<PrivanorDeTokenizeRes>

    @POST("/app/secure/api/session/kyi/params/{refID}/set")
    fun setKYI(
        @Path(value = "refID") refID: String,
        @Body payload: SumsubKyiPayload,
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String
    ): Call<SumsubKyiResponse>


    /**
     * Reading KYI parameters also uses POST, with the reference carried only in the path.
     */
    @POST("/app/secure/api/session/kyi/params/{refID}/get")
    fun getKYI(
        @Path(value = "refID") refID: String,
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String
    ): Call<SumsubGetKyiResponse>

    /**
     * Returns the KYI state for refID as a SumsubKyiStateRes.
     */
    @POST("/app/secure/api/session/kyi/params/{refID}/state")
    fun getKYIStates(
        @Path(value = "refID") refID: String,
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String
    ): Call<SumsubKyiStateRes>

    /**
     * Passcode length information comes from the authentication info endpoint, which needs headers
     * only.
     */
    @POST("/app/secure/api/session/authentication/info")
    fun getPasscodeLength(
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String
    ): Call<PrivanorPasscodeLengthData>

    /**
     * Checking the terms status sends headers only; fetching the content needs a TermsPageRequest
     * body.
     */
    @POST("/app/secure/api/session/kyi/terms_and_conditions/check")
    fun checkTermsAndConditions(
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String
    ): Call<TermsAndConditonsResponseStatus>

    @POST("/app/secure/api/session/kyi/terms_and_conditions/get")
    fun getTermsPageContent(
        @Body termsPageRequest: TermsPageRequest,
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String
    ): Call<TermsPageAPIResponse>

    /**
     * With Call<Void> no response body is converted, so the caller can tell success only from the
     * HTTP status.
     */
    @POST("/app/secure/api/session/kyi/terms_and_conditions/accept")
    fun acceptTermsPageContent(
        @Body documentRequest: DocumentRequest,
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String
    ): Call<Void>

    /**
     * Here the body is declared last, which is harmless because Retrofit binds each parameter by
     * its annotation.
     */
    @POST("/app/secure/api/session/login_with_password")
    fun privanorLogin(
        @Header("programme-key") uiKey: String,
        @Header("Origin") origin: String,
        @Body privanorLoginPayload: PrivanorLoginPayload
    ): Call<PrivanorSecureLoginData>

    /**
     * The multi login lives outside the session path and needs an extra api-key header alongside
     * programme-key and Origin.
     */
    @POST("/multi/login_with_password")
    fun privanorMultiLogin(
        @Header("programme-key") uiKey: String,
        @Header("api-key") apiKey: String,
        @Header("Origin") origin: String,
        @Body privanorLoginPayload: PrivanorLoginPayload
    ): Call<PrivanorSecureLoginData>
}
