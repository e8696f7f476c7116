/*
 * Intent action strings passed to HostActivity.start to choose which flow it opens;
 * ThreeDSInitiationHandler uses ACTION_3DS_AUTHENTICATION. The constant names spell AUTHORIZATION
 * while their values spell AUTHORISATION, so matching must go through the constants.
 */
package io.privanor.components.weavrbiometric

object PrivanorActions {
    const val ACTION_LOGIN_AUTHORIZATION = "com.privanor.biometric.ACTION_LOGIN_AUTHORISATION"
    const val ACTION_PAYMENT_AUTHORIZATION = "com.privanor.biometric.ACTION_PAYMENT_AUTHORISATION"
    const val ACTION_PAYMENT_OWT_AUTHORIZATION =
        "com.privanor.biometric.ACTION_PAYMENT_OWT_AUTHORISATION"
    const val ACTION_PIN_FALLBACK = "com.privanor.biometric.ACTION_PIN_FALLBACK"
    const val ACTION_BENEFICIARY_MANAGEMENT = "com.privanor.biometric.ACTION_BENEFICIARY_MANAGEMENT"
    const val ACTION_BENEFICIARY_PASSCODE_MANAGEMENT =
        "com.privanor.biometric.ACTION_BENEFICIARY_PASSCODE_MANAGEMENT"
    const val ACTION_3DS_AUTHENTICATION = "com.privanor.biometric.3DS_AUTHENTICATION"
}
