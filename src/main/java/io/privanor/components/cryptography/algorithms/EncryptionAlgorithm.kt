/*
 * Names the RSA cipher transformations that encryption and decryption accept.
 */
package io.privanor.components.cryptography.algorithms

enum class EncryptionAlgorithm(val algorithmName: String) {
    RSAOAEP("RSA/ECB/OAEPWithSHA-256AndMGF1Padding"),
    RSAPKCS1("RSA/ECB/PKCS1Padding")
}
