/*
 * Checks RSAKeyManager against the AndroidKeyStoreStandIn provider, which @Before installs before
 * each test. Key pairs are named by alias, created on first request and reused until removed. The
 * tests cover sign/verify and encrypt/decrypt round trips, reading public keys from base64 in two
 * encodings, restoring a pair from its own base64, and the CryptographyException code each kind of
 * bad input raises.
 */
package io.privanor.components.cryptography.rsa

import io.privanor.components.cryptography.CryptographyException
import io.privanor.components.cryptography.CryptographyException.Code
import io.privanor.components.cryptography.algorithms.EncryptionAlgorithm
import io.privanor.components.cryptography.algorithms.SignatureAlgorithm
import io.privanor.standin.AndroidKeyStoreStandIn
import java.security.KeyFactory
import java.security.Security
import java.security.interfaces.RSAKey
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RSAKeyManagerTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own manager over the
     * Robolectric application.
     */
    private val keyManager = RSAKeyManager(RuntimeEnvironment.getApplication())

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @Test
    fun keyPairIsCreatedOnceThenReusedUntilRemoved() {
        assertFalse(keyManager.keyPairExists("enrolmentKey"))
        val created = keyManager.keyPair("enrolmentKey").publicKey().base64
        val encoded = X509EncodedKeySpec(java.util.Base64.getDecoder().decode(created))
        // The public key's base64 is X.509 SubjectPublicKeyInfo; decoding it with the standard RSA
        // KeyFactory shows a 2048-bit modulus.
        assertEquals(2048, (KeyFactory.getInstance("RSA").generatePublic(encoded) as RSAKey).modulus.bitLength())

        assertTrue(keyManager.keyPairExists("enrolmentKey"))
        assertEquals(created, keyManager.keyPair("enrolmentKey").publicKey().base64)
        assertEquals(created, keyManager.publicKey("enrolmentKey").base64)

        keyManager.removeKeyPair("enrolmentKey")
        assertFalse(keyManager.keyPairExists("enrolmentKey"))
        // After removal the same alias gives a newly generated pair with a different public key.
        assertNotEquals(created, keyManager.keyPair("enrolmentKey").publicKey().base64)
    }

    @Test
    fun signVerifyAndEncryptDecryptRoundTrip() {
        val pair = keyManager.keyPair("enrolmentKey")
        val nonce = "nonce-42".toByteArray()
        // The public key is rebuilt from its base64, so the round trips also cover that decoding
        // path.
        val publicKey = keyManager.publicKeyFromBase64(pair.publicKey().base64)

        val signature = pair.sign(nonce, SignatureAlgorithm.SHA256withRSA)
        assertTrue(publicKey.verify(nonce, signature, SignatureAlgorithm.SHA256withRSA))
        assertFalse(publicKey.verify("nonce-43".toByteArray(), signature, SignatureAlgorithm.SHA256withRSA))

        val encrypted = publicKey.encrypt(nonce, EncryptionAlgorithm.RSAPKCS1)
        assertArrayEquals(nonce, pair.decrypt(encrypted, EncryptionAlgorithm.RSAPKCS1))
    }

    @Test
    fun base64KeysAreReadBack() {
        // The same openssl-made key, as X.509 SubjectPublicKeyInfo and as bare PKCS#1.
        assertEquals(X509, keyManager.publicKeyFromBase64(X509).base64)
        // Bare PKCS#1 input is read into the same key and written back in X.509 form.
        assertEquals(X509, keyManager.publicKeyFromBase64(PKCS1).base64)

        val pair = keyManager.keyPair("enrolmentKey")
        // A pair rebuilt from the pair's own base64 has the same public key.
        val restored = keyManager.keyPairFromBase64(pair.base64)
        assertEquals(pair.publicKey().base64, restored.publicKey().base64)
    }

    @Test
    fun badInputGivesItsCryptographyExceptionCode() {
        // The local helper expects a CryptographyException from the block and returns only its
        // code.
        fun codeOf(block: () -> Unit) = assertThrows(CryptographyException::class.java) { block() }.code

        // Base64 that does not hold a public key fails with COULD_NOT_GENERATE_PUBLIC_KEY, and so
        // does a public key alone handed to keyPairFromBase64.
        assertEquals(Code.COULD_NOT_GENERATE_PUBLIC_KEY, codeOf { keyManager.publicKeyFromBase64("bm90IGEga2V5") })
        assertEquals(Code.COULD_NOT_GENERATE_PUBLIC_KEY, codeOf { keyManager.keyPairFromBase64(X509) })
        val pair = keyManager.keyPair("enrolmentKey")
        // 128 zero bytes are not a valid ciphertext for this key, so decryption fails with
        // FAILED_TO_DECRYPT.
        assertEquals(Code.FAILED_TO_DECRYPT, codeOf { pair.decrypt(ByteArray(128), EncryptionAlgorithm.RSAPKCS1) })

        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        // With the provider gone, both creating and removing a pair fail with KEYSTORE_EXCEPTION.
        assertEquals(Code.KEYSTORE_EXCEPTION, codeOf { keyManager.keyPair("enrolmentKey") })
        assertEquals(Code.KEYSTORE_EXCEPTION, codeOf { keyManager.removeKeyPair("enrolmentKey") })
    }

    private companion object {
        const val PKCS1 = "MIGJAoGBAKCZFYJJJM4R40KdaH6nSYVWF6D7m7PrbjlJ9v3nHA3ffi/nevEDcsVgJmVMIVT6yjm+r1OKcfL3urwPSVoy" +
            "7pTWxRt2OpTzSb4OeeAd1yxoMafIejeQDmuvJ+C6mrVTQ9lnn0IFWFC2YCPT7/Ail3bEkT2rUK3T/IetQHjLE2yDAgMBAAE="
        const val X509 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCgmRWCSSTOEeNCnWh+p0mFVheg+5uz6245Sfb95xwN334v53rxA3LF" +
            "YCZlTCFU+so5vq9TinHy97q8D0laMu6U1sUbdjqU80m+DnngHdcsaDGnyHo3kA5rryfgupq1U0PZZ59CBVhQtmAj0+/wIpd2xJE9q1Ct0/yH" +
            "rUB4yxNsgwIDAQAB"
    }
}
