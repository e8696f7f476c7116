package io.privanor.components.okay.enrollment

import android.util.Base64

import io.privanor.components.cryptography.algorithms.SignatureAlgorithm
import io.privanor.components.weavrbiometric.PrivanorPsaManager

private const val TAG = "OTPFragment"

/**
 * Signs the given nonce with the enrolment key and returns the signature as a Base64-encoded string.
 *
 * This function takes a nonce as a string input and signs it using the RSA algorithm with the enrolment key.
 * The signature is then encoded as a Base64 string and any newline characters are removed.
 *
 * @param nonce The nonce to be signed.
 * @return The Base64-encoded signature of the nonce, or an empty string if the nonce is null or empty.
 */
internal fun signToBase64WithEnrolmentKey(nonce: String?): String {
    // A null or empty nonce returns "" and never reads the key. Callers must treat that result as
    // "no signature", not as a valid encoding.
    return if (nonce.isNullOrEmpty()) {
        ""
    } else {
        val signature = signWithEnrolmentKey(nonce)
        // Base64.DEFAULT wraps its output with line breaks. Removing them gives one unbroken line,
        // so the value can go into a JSON field or header.
        Base64.encodeToString(signature, Base64.DEFAULT).replace("\n", "")
    }
}

/**
 * Signs the given nonce using the RSA key pair and returns the signature.
 *
 * This function retrieves the RSA key pair with the alias "enrolmentKey" from the PrivanorPsaManager's
 * rsaKeyManager and uses it to sign the given nonce using the SHA256withRSA algorithm.
 *
 * @param nonce The nonce to be signed.
 * @return The signature of the nonce as a byte array.
 */
private fun signWithEnrolmentKey(nonce: String): ByteArray {
    // The nonce is encoded with Kotlin's default toByteArray charset, UTF-8. The verifier must
    // hash the same bytes. The "enrolmentKey" alias must match the alias the key pair was stored
    // under.
    return PrivanorPsaManager.rsaKeyManager.keyPair("enrolmentKey").sign(nonce.toByteArray(), SignatureAlgorithm.SHA256withRSA)
}
