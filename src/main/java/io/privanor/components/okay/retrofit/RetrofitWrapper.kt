/*
 * Builds Retrofit instances for the API service against baseURL with Gson conversion, caching each
 * in a field so later calls reuse it. psaApiService takes its service from the Approov-backed
 * instance, whose HTTP client ApproovService supplies.
 */
package io.privanor.components.okay.retrofit

import io.approov.service.retrofit.ApproovService
import io.privanor.components.api.HeaderInterceptor
import io.privanor.components.utils.selectedENV

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitWrapper(
    private val baseURL: String = selectedENV.value,
    private val interceptors: List<Interceptor> = listOf(
        HeaderInterceptor()
    )
) {
    /**
     * Null until first built, then returned as is on every later call.
     */
    private var normalRetrofit: Retrofit? = null
    private var approovRetrofit: Retrofit? = null

    private fun createNormalRetrofit(): Retrofit? {
        if (normalRetrofit == null) {
            val logging = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
            }

            // Interceptors run in list order with logging added last, so the logged request shows
            // headers the earlier interceptors added.
            val okHttpClientBuilder = OkHttpClient.Builder().apply {
                interceptors.forEach {
                    addInterceptor(it)
                }
                addInterceptor(logging)
            }

            normalRetrofit = Retrofit.Builder()
                .baseUrl(baseURL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClientBuilder.build())
                .build()
        }
        return normalRetrofit
    }

    private fun createApproovRetrofit(): Retrofit? {
        if (approovRetrofit == null) {
            val builder = Retrofit.Builder()
                .baseUrl(baseURL)
                .addConverterFactory(GsonConverterFactory.create())
            ApproovService.setApproovHeader("X-Approov-Token", "")
            // ApproovService builds the OkHttp client here, so the interceptors passed to the
            // constructor are not added to this instance.
            approovRetrofit = ApproovService.getRetrofit(builder)
        }
        return approovRetrofit
    }

    fun psaApiService(): PrivanorPsaApiService {
        // Each call creates a new service proxy from the cached Retrofit instance.
        return createApproovRetrofit()!!.create(PrivanorPsaApiService::class.java)
    }
}
