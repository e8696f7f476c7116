package io.privanor.components.api

import android.os.Build
import android.util.Log
import java.io.IOException
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp interceptor that tags every outgoing request with OS, platform and device headers.
 */
class HeaderInterceptor : Interceptor {


    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original: Request = chain.request()

        // Only building the headers is guarded: a failure of the call itself reaches the caller
        // and the request is not sent a second time.
        val request: Request = try {
            // SDK Platform (Fixed as ANDROID)
            val sdkPlatform = "ANDROID"
            // Get Device Name
            val manufacturer: String = Build.MANUFACTURER ?: "Unknown"
            // Only the first character is title-cased, with Locale.ROOT so the device locale
            // cannot change it; "samsung" becomes "Samsung". An empty string is left as is.
            val capitalizedManufacturer = if (manufacturer.isNotEmpty()) {
                val firstChar = manufacturer[0]
                val capitalizedFirstChar = if (Character.isLowerCase(firstChar)) {
                    firstChar.titlecase(Locale.ROOT)
                } else {
                    firstChar.toString()
                }
                capitalizedFirstChar + manufacturer.substring(1)
            } else {
                manufacturer
            }

            var model: String = Build.MODEL ?: "Unknown"

            // Model is available inside Manufucturer so we won't append it again
            if (!model.startsWith(capitalizedManufacturer)) {
                // The check is case-sensitive. "Pixel 7" with manufacturer "Google" becomes
                // "Google Pixel 7".
                model = "$capitalizedManufacturer $model"
            }

            // Finally Add Request Builder Headers
            val builder: Request.Builder = original.newBuilder()

            // addHeader appends, so a header already on the request is sent twice.
            builder
                .addHeader("X-OS-VERSION", Build.VERSION.RELEASE ?: "Unknown")
                .addHeader("X-SDK-PLATFORM", sdkPlatform)
                .addHeader("X-DEVICE", model)
                .addHeader("If-Match", "X-SDK-VERSION:2.0.0")


            builder.build()

        } catch (e: Exception) {
            // If building the headers fails, the call is still sent, just without the extra
            // headers.
            Log.e("HeaderInterceptor", "Error while adding headers: ${e.localizedMessage}", e)
            original
        }
        return chain.proceed(request)
    }
}
