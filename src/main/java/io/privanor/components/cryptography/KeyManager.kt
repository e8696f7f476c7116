/*
 * Internal contract for key pairs kept by alias. It can fetch a pair or its public key, remove a
 * pair, test whether a pair exists, and rebuild keys from Base64 text.
 */
package io.privanor.components.cryptography

import io.privanor.components.cryptography.rsa.RSAKeyPair
import java.security.KeyStoreException

internal interface KeyManager {
  /**
   * These return types are fully qualified, so they refer to this package's KeyPair and PublicKey
   * rather than the java.security types.
   */
  fun keyPair(alias: String): io.privanor.components.cryptography.KeyPair

  fun publicKey(alias: String): io.privanor.components.cryptography.PublicKey

  fun publicKeyFromBase64(base64: String): io.privanor.components.cryptography.PublicKey

  fun removeKeyPair(alias: String)

  @Throws(CryptographyException::class, KeyStoreException::class)
  fun keyPairExists(alias: String): Boolean

  @Throws(CryptographyException::class)
  fun keyPairFromBase64(base64: String): RSAKeyPair
}
