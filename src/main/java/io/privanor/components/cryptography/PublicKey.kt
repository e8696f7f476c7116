/*
 * Public key that exposes its Base64 form, encrypts with a chosen EncryptionAlgorithm, and checks
 * signatures with a SignatureAlgorithm, returning a Boolean.
 */
package io.privanor.components.cryptography

import io.privanor.components.cryptography.algorithms.EncryptionAlgorithm
import io.privanor.components.cryptography.algorithms.SignatureAlgorithm
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface PublicKey {
  val base64: String
  @Throws(
      InvalidKeyException::class,
      NoSuchAlgorithmException::class,
      BadPaddingException::class,
      IllegalBlockSizeException::class,
      NoSuchPaddingException::class,
  )
  fun encrypt(data: ByteArray, algorithm: EncryptionAlgorithm): ByteArray

  /**
   * The data parameter comes before signature, so positional callers must keep that order.
   */
  @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
  fun verify(data: ByteArray, signature: ByteArray, algorithm: SignatureAlgorithm): Boolean
}
