/*
 * Adds a Bearer token, the system user agent and JSON accept and content-type headers to every
 * OkHttp request, then proceeds with the chain.
 */
package io.privanor.components.utils

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class HttpAuthInterceptor(val token: String) : Interceptor {

    private fun getAuthorizationValue(): String {
        return "Bearer ${token}"
    }

    companion object {

        /**
         * Read once, when the companion is first used, and shared by all instances.
         */
        val userAgent = System.getProperty("http.agent")

    }

    override fun intercept(chain: Interceptor.Chain): Response {

        var request: Request = chain.request()

        request = request.newBuilder()
            .addHeader("Authorization", getAuthorizationValue())
            .addHeader("User-Agent", userAgent)
            .addHeader("Accept", "application/json")
            .addHeader("content-type", "application/json")
            .build()

        return chain.proceed(request)
    }



}
