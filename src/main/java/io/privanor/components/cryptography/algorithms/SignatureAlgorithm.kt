/*
 * Names the one signature algorithm used for RSA signing and verifying.
 */
package io.privanor.components.cryptography.algorithms

enum class SignatureAlgorithm(val algorithmName: String) {
    SHA256withRSA("SHA256WITHRSA")
}
