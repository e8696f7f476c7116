/*
 * Performs public-key RSA operations, encryption and signature checking, and exports the key as
 * single-line base64 X.509 text. That is the form RSAKeyManager.publicKeyFromBase64 tries first.
 */
package io.privanor.components.cryptography.rsa

import android.util.Base64
import io.privanor.components.cryptography.PublicKey
import io.privanor.components.cryptography.algorithms.EncryptionAlgorithm
import io.privanor.components.cryptography.algorithms.SignatureAlgorithm
import java.security.Signature
import javax.crypto.Cipher

internal class RSAPublicKey(internal val publicKey: java.security.PublicKey) : PublicKey {

    @Throws(RuntimeException::class)
    override fun encrypt(data: ByteArray, algorithm: EncryptionAlgorithm): ByteArray {
        // RSA encrypts a single block. With a 2048-bit key, PKCS1 padding accepts at most 245
        // bytes and OAEP with SHA-256 at most 190, and longer data makes doFinal throw.
        val encryptCipher = Cipher.getInstance(algorithm.algorithmName)
        encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return encryptCipher.doFinal(data)
    }

    @Throws(RuntimeException::class)
    override fun verify(data: ByteArray, signature: ByteArray, algorithm: SignatureAlgorithm): Boolean {
        val publicSignature = Signature.getInstance(algorithm.algorithmName)
        publicSignature.initVerify(publicKey)
        publicSignature.update(data)
        // This returns false for a signature that does not match, though a malformed signature may
        // throw instead.
        return publicSignature.verify(signature)
    }

    /**
     * Line breaks inserted by Base64.DEFAULT are stripped to give one line.
     */
    override val base64: String get() =
        Base64.encodeToString(publicKey.encoded, Base64.DEFAULT).replace("\n", "")

}
