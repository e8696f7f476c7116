/*
 * Opens the login authorization screen by firing an implicit intent action; startActivity throws
 * ActivityNotFoundException when nothing handles it.
 */
package io.privanor.components.weavrbiometric

import android.content.Context
import android.content.Intent

import androidx.annotation.Keep
import androidx.core.content.ContextCompat

@Keep
object PrivanorBiometricManager {
    fun showLoginAuthorization(context: Context) {
        val intent = Intent("com.privanor.biometric.ACTION_LOGIN_AUTHORIZATION")
        ContextCompat.startActivity(context, intent, null)
    }
}
