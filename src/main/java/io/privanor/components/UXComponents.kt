package io.privanor.components

import android.content.Context
import androidx.annotation.Keep
import io.approov.service.retrofit.ApproovService
import io.privanor.analytics.Event
import io.privanor.components.api.PrivanorApiService
import io.privanor.components.data.repo.PrivanorRepo
import io.privanor.components.okay.PSAModuleWrapper
import io.privanor.components.okay.core.APPROOVKEY
import io.privanor.components.sumsub.KycUtil
import io.privanor.components.utils.ENV
import io.privanor.components.utils.ErrorResponse
import io.privanor.components.utils.HttpAuthInterceptor
import io.privanor.components.utils.SessionUtil
import io.privanor.components.utils.PRIVANOR_BASE_URL
import io.privanor.components.utils.selectedENV
import io.privanor.components.weavrbiometric.PrivanorPsaManager
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Keep
open class UXComponents private constructor() {

    companion object {
        val kyc = KycUtil
        /**
         * A getter, so every access returns PrivanorPsaManager through the PSAModuleWrapper type.
         */
        val psa: PSAModuleWrapper
            get() = PrivanorPsaManager

        private var appContext: Context? = null

        @Volatile
        private var isAnalyticsInitialized = false


        @JvmStatic
        fun getApplicationContext(): Context {
            // Throws until initialize has run in this process, because appContext is held only in
            // memory.
            return appContext
                ?: throw IllegalStateException("UXComponents not initialized. Call initialize() first.")
        }

        /**
         * Runs once per process: later initialize calls keep the first fingerprint. The flag is
         * volatile and the method synchronized so two concurrent initialize calls cannot both run
         * Event.initialize.
         */
        @Synchronized
        private fun initializeAnalytics(context: Context, deviceFingerprint: String) {
            if (isAnalyticsInitialized) return
            Event.initialize(context)
            Event.setFingerprint(deviceFingerprint)
            isAnalyticsInitialized = true
        }

        /**
         * Use to Initialise the UXComponents
         *
         * @param context Activity Context
         * @param env     Current environment
         * @param uiKey   uiKey of the UXComponents to be used in the project for authentication purpose
         */
        fun initialize(context: Context, env: ENV, uiKey: String) {
            appContext = context.applicationContext
            val sessionUtil = SessionUtil(context)
            // Stored before getPasscodeLength, which reads the UI key back from SessionUtil and
            // throws if it is missing or empty.
            sessionUtil.setUIKey(uiKey)
            // Set before the passcode-length call below, because retrofitInstance reads
            // PRIVANOR_BASE_URL each time it is accessed; calling initialize again with another env
            // moves later requests to the new URL.
            PRIVANOR_BASE_URL = env.value
            selectedENV = env
            ApproovService.initialize(context, APPROOVKEY)
            // No listener is passed, so a failure here is dropped and initialize still returns
            // normally.
            UXComponentsExt.getPasscodeLength(context)
            initializeAnalytics(context.applicationContext, sessionUtil.getInHouseFingerprint())
        }

        /**
         * reset the cached data in sdk
         *
         * @param context Activity Context
         */
        fun resetCache(context: Context) {
            SessionUtil(context).cleanAll()
        }

        /**
         * reset the keys associated with cached user
         *
         * @param context Activity Context
         */
        fun resetAssociation(context: Context) {
            // Removes only the random key and the user token; the UI key and other cached values
            // remain.
            val sessionUtil = SessionUtil(context)
            sessionUtil.removeRandomKey()
            sessionUtil.removeUserToken()
        }

        /**
         * Logs the user in with the email and the password token created using SecureEditText
         *
         * @param context Activity Context
         */
        @Deprecated("Please use multi login api")
        fun privanorSecureLogin(
            context: Context, email: String, passwordToken: String,
            onPrivanorLoginListener: OnPrivanorLoginListener,
        ) {
            try {
                val uiKey = SessionUtil(context).getUIKey()
                if (uiKey.isNullOrEmpty()) {
                    throw RuntimeException("UXComponents need to be initialised")
                }
                val apiService = retrofitInstance!!.create(PrivanorApiService::class.java)
                PrivanorRepo(context, uiKey, apiService).privanorSecureLogin(email, passwordToken, onPrivanorLoginListener)
            } catch (exception: Exception) {
                // Only exceptions thrown synchronously reach this catch; they are reported with a
                // null code.
                onPrivanorLoginListener.onLoginFailed(ErrorResponse(null, exception.toString(), exception.message))
            }
        }

        fun createGroup(context: Context, components: ArrayList<SecureEditText>): UXComponentGroup =
            UXComponentGroup(context, components)

        /**
         * Stores the bearer token and associates the user with the UX Components
         *
         * @param token               Bearer User token
         * @param onAssociateListener called once the association is resolved
         */
        fun setUserToken(context: Context, token: String, onAssociateListener: OnAssociateListener) {
            try {
                val sessionUtil = SessionUtil(context)
                val uiKey = sessionUtil.getUIKey()
                if (uiKey.isNullOrEmpty()) {
                    throw RuntimeException("UXComponents need to be initialised")
                }
                // Saved before association is attempted, so the token stays stored even when
                // doAssociate reports failure.
                sessionUtil.token = token
                val apiService = retrofitAuthInstance(token).create(PrivanorApiService::class.java)
                PrivanorRepo(context, uiKey, apiService).doAssociate(onAssociateListener)
            } catch (exception: Exception) {
                // Every exception here is reported with code 500, including the missing-UI-key
                // case.
                onAssociateListener.onAssociateFailed(ErrorResponse(500, exception.toString(), exception.message))
            }
        }

        /**
         * True only when a non-empty random key is stored; resetAssociation clears it, so this
         * returns false afterwards.
         */
        fun isAssociated(context: Context): Boolean {
            val randomKey = SessionUtil(context).randomKey
            return !randomKey.isNullOrEmpty()
        }

        @JvmStatic
        internal fun retrofitAuthInstance(token: String): Retrofit {
            val client = OkHttpClient().newBuilder()
                .addInterceptor(HttpAuthInterceptor(token))
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
            return Retrofit.Builder()
                .baseUrl(PRIVANOR_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build()).build()
        }

        // A new instance is built on every access
        @JvmStatic
        internal var retrofitInstance: Retrofit? = null
            get() {
                val client = OkHttpClient().newBuilder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(3, TimeUnit.SECONDS)
                field = Retrofit.Builder()
                    .baseUrl(PRIVANOR_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client.build()).build()
                return field
            }
            private set

        // A new instance is built on every access
        @JvmStatic
        internal var retrofitCardsInstance: Retrofit? = null
            get() {
                val client = OkHttpClient().newBuilder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(3, TimeUnit.SECONDS)
                field = Retrofit.Builder()
                    .baseUrl("https://vault.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client.build()).build()
                return field
            }
            private set

        @JvmStatic
        internal fun retrofitCardsAuthInstance(token: String): Retrofit? {
            val client = OkHttpClient().newBuilder()
                .addInterceptor(HttpAuthInterceptor(token))
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
            return Retrofit.Builder()
                .baseUrl("https://vault.example")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client.build()).build()
        }
    }
}
