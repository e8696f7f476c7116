/*
 * Performs private-key operations for one RSA pair: PKCS#1 decryption, signing, and exporting the
 * private key as base64. The pair comes either from the Android key store or from an imported
 * PKCS#8 key. The public half is handed out wrapped in RSAPublicKey for encryption and
 * verification.
 */
package io.privanor.components.cryptography.rsa

import android.util.Base64
import io.privanor.components.cryptography.CryptographyException
import io.privanor.components.cryptography.KeyPair
import io.privanor.components.cryptography.algorithms.EncryptionAlgorithm
import io.privanor.components.cryptography.algorithms.SignatureAlgorithm
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import javax.crypto.Cipher

internal class RSAKeyPair(private val privateKey: PrivateKey, private val publicKey: PublicKey) : KeyPair {

    @Throws(CryptographyException::class)
    override fun decrypt(data: ByteArray, algorithm: EncryptionAlgorithm): ByteArray {
        // RSAOAEP is refused before the try block, so callers get UnsupportedOperationException
        // rather than CryptographyException. Only RSAPKCS1 reaches the cipher.
        return if (algorithm == EncryptionAlgorithm.RSAOAEP)
            throw UnsupportedOperationException("RSA OAEP decryption is not supported")
        else
            try {
                // Errors from cipher lookup, from init, or from ciphertext with the wrong length
                // or padding are all reported as FAILED_TO_DECRYPT.
                val decryptCipher = Cipher.getInstance(algorithm.algorithmName)
                decryptCipher.init(Cipher.DECRYPT_MODE, privateKey)
                decryptCipher.doFinal(data)
            } catch (e: Exception) {
                throw CryptographyException(
                    CryptographyException.Code.FAILED_TO_DECRYPT,
                    "Failed to decrypt data",
                    e
                )
            }
    }

    @Throws(RuntimeException::class)
    override fun sign(data: ByteArray, algorithm: SignatureAlgorithm): ByteArray {
        // Unlike decrypt, nothing is wrapped here. An unknown algorithm or a key not authorised
        // for signing propagates as the provider's own exception.
        val signature = Signature.getInstance(algorithm.algorithmName)
        signature.initSign(privateKey)
        signature.update(data)
        return signature.sign()
    }

    /**
     * A new wrapper is returned on each call, around the same underlying public key.
     */
    override fun publicKey(): io.privanor.components.cryptography.PublicKey =
        RSAPublicKey(publicKey)

    /**
     * Encoded as a single base64 line, the form keyPairFromBase64 reads back. A key kept inside
     * AndroidKeyStore has no encoded form and cannot be exported, so that throws
     * UnsupportedOperationException.
     */
    override val base64: String get() =
        Base64.encodeToString(
            privateKey.encoded ?: throw UnsupportedOperationException("A key store private key cannot be exported"),
            Base64.DEFAULT
        ).replace("\n", "")

}
