/*
 * Key pair that exposes its Base64 form, decrypts, signs with a chosen algorithm, and hands out
 * its public half; KeyPairKt builds encryption and verification on that.
 */
package io.privanor.components.cryptography

import io.privanor.components.cryptography.algorithms.EncryptionAlgorithm
import io.privanor.components.cryptography.algorithms.SignatureAlgorithm

interface KeyPair {

  val base64: String

  @Throws(CryptographyException::class)
  fun decrypt(data: ByteArray, algorithm: EncryptionAlgorithm): ByteArray

  fun sign(data: ByteArray, algorithm: SignatureAlgorithm): ByteArray

  fun publicKey(): PublicKey
}
