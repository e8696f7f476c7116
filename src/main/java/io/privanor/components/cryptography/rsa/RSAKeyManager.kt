/*
 * Creates, imports, looks up and deletes RSA key pairs, either kept in the Android key store under
 * an alias or decoded from base64 text. keyPair and publicKey read both halves of an alias from a
 * freshly loaded key store, and generate a new pair there when either half is missing. Below API
 * 23 that generation takes the older KeyPairGeneratorSpec path. Imported text is read as a PKCS#8
 * private key, or as an X.509 public key and then a PKCS#1 one. Failures in import, generation,
 * removal and key store loading are wrapped in CryptographyException, with a code for each.
 */
package io.privanor.components.cryptography.rsa

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.view.View
import androidx.annotation.RequiresApi
import io.privanor.components.analytics.PrivanorAnalyticsTracker
import io.privanor.components.cryptography.CryptographyException
import io.privanor.components.cryptography.KeyManager
import io.privanor.components.cryptography.KeyPair
import io.privanor.components.cryptography.PublicKey
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Calendar
import java.util.Locale
import javax.security.auth.x500.X500Principal

internal class RSAKeyManager(val context: Context) :
    KeyManager {

    /**
     * Any failure is wrapped with the code shown below, from bad base64 to a key that is not an
     * RSA CRT private key.
     */
    @Throws(CryptographyException::class)
    override fun keyPairFromBase64(base64: String): RSAKeyPair =
        try {
            keyPairFromPKCS8Base64(base64)
        } catch (e: Exception) {
            throw CryptographyException(
                CryptographyException.Code.COULD_NOT_GENERATE_PUBLIC_KEY,
                "Failed to create a keypair from base64.",
                e
            )
        }

    @Throws(CryptographyException::class)
    override fun publicKeyFromBase64(base64: String): PublicKey {
        // X.509 SubjectPublicKeyInfo is tried first. Only if that throws are the same bytes read
        // as a PKCS#1 public key, and only the second error is kept as the cause.
        return try {
            publicKeyFromX509Base64(base64)
        } catch (e: Exception) {
            try {
                val rawData = Base64.decode(base64, Base64.DEFAULT)
                val publicKey = PKCS1ToSubjectPublicKeyInfo.decodePKCS1PublicKey(rawData)
                RSAPublicKey(publicKey)
            } catch (pkcs1Error: Exception) {
                throw CryptographyException(
                    CryptographyException.Code.COULD_NOT_GENERATE_PUBLIC_KEY,
                    "Failed to create a public key from base64, using either X509 and PKCS1 formats.",
                    pkcs1Error
                )
            }
        }
    }

    @Throws(CryptographyException::class)
    override fun keyPair(alias: String): KeyPair {
        val ks = getKeyStore()
        // The key store is loaded with no password, so getKey takes null. The safe cast yields
        // null when the alias is absent or holds no private key.
        val privateKey = ks.getKey(alias, null) as? PrivateKey
        val publicKey = ks.getCertificate(alias)?.publicKey

        // Both halves must be present. If either is missing, a new pair is generated under the
        // same alias and returned instead of the stored one.
        if (publicKey == null || privateKey == null) {
            try {
                // KeyGenParameterSpec needs API 23, so older devices use the KeyPairGeneratorSpec
                // path.
                return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return newKeyPreAndroidMWithRTLLocaleFix(alias)
                } else
                    newKeyPostAndroidM(alias)
            } catch (e: Exception) {
                // The failure is reported to analytics before it is rethrown.
                PrivanorAnalyticsTracker.trackFailedToGenerateKeypair()

                throw CryptographyException(
                    CryptographyException.Code.COULD_NOT_GENERATE_KEY_PAIR,
                    "Failed to create a new key pair for alias $alias",
                    e
                )
            }
        }

        return RSAKeyPair(privateKey, publicKey)
    }

    /**
     * This goes through keyPair, so asking for the public key of an unknown alias creates a new
     * pair as a side effect.
     */
    @Throws(CryptographyException::class)
    override fun publicKey(alias: String): PublicKey = keyPair(alias).publicKey()

    /**
     * This only checks that the alias exists, not that it holds both halves, so keyPair may still
     * generate a new pair.
     */
    override fun keyPairExists(alias: String): Boolean = getKeyStore().containsAlias(alias)

    @Throws(CryptographyException::class)
    override fun removeKeyPair(alias: String) {
        try {
            val keyStore = getKeyStore()
            keyStore.deleteEntry(alias)
        } catch (e: CryptographyException) {
            throw e
        } catch (e: Exception) {
            throw CryptographyException(
                CryptographyException.Code.COULD_NOT_REMOVE_KEY,
                "Failed to remove a key from the KeyStore",
                e
            )
        }
    }

    private fun getKeyStore(): KeyStore {
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // load(null) must run before any lookup, because an unloaded KeyStore throws on entry
            // access. A new instance is loaded on every call, so nothing is cached between calls.
            keyStore.load(null)
            return keyStore
        } catch (e: Exception) {
            throw CryptographyException(
                CryptographyException.Code.KEYSTORE_EXCEPTION,
                "Couldn't obtain an instance of Android's KeyStore",
                e
            )
        }
    }

    private fun publicKeyFromX509Base64(base64: String): RSAPublicKey {
        val pubKeyBytes = Base64.decode(base64, Base64.DEFAULT)
        val publicKeySpec = X509EncodedKeySpec(pubKeyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        val rsaPublicKey = keyFactory.generatePublic(publicKeySpec)
        return RSAPublicKey(rsaPublicKey)
    }

    private fun keyPairFromPKCS8Base64(base64: String): RSAKeyPair {
        val priKeyBytes = Base64.decode(base64, Base64.DEFAULT)
        val privateKeySpec = PKCS8EncodedKeySpec(priKeyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        // The cast needs a CRT private key, which carries the public exponent. Any other key
        // throws ClassCastException, which keyPairFromBase64 wraps.
        val rsaPrivateKey = keyFactory.generatePrivate(privateKeySpec) as RSAPrivateCrtKey
        // The public half is rebuilt from the modulus and public exponent, so the base64 input
        // only needs to hold the private key.
        val rsaPublicKeySpec = RSAPublicKeySpec(rsaPrivateKey.modulus, rsaPrivateKey.publicExponent)
        return RSAKeyPair(rsaPrivateKey, keyFactory.generatePublic(rsaPublicKeySpec))
    }

    // Under an RTL layout the key is generated with the default locale temporarily set to US
    private fun newKeyPreAndroidMWithRTLLocaleFix(alias: String): KeyPair {
        return if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            val originalLocale = Locale.getDefault()
            try {
                Locale.setDefault(Locale.US)
                return newKeyPreAndroidM(alias)
            } finally {
                // The locale is restored in finally, so the process-wide default returns to its
                // earlier value even when generation throws.
                Locale.setDefault(originalLocale)
            }
        } else newKeyPreAndroidM(alias)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun newKeyPostAndroidM(alias: String): RSAKeyPair {
        val keyPairGenerator =
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        // The four purposes, both encryption paddings, PKCS#1 signature padding and SHA-256 let
        // this key serve every EncryptionAlgorithm and SignatureAlgorithm value. A key store key
        // can only be used with the paddings and digests authorised here.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setKeySize(2048)
            .setEncryptionPaddings(
                KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1,
                KeyProperties.ENCRYPTION_PADDING_RSA_OAEP
            )
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()

        keyPairGenerator.initialize(spec)
        val keyPair = keyPairGenerator.generateKeyPair()
        return RSAKeyPair(keyPair.private, keyPair.public)
    }

    private fun newKeyPreAndroidM(alias: String): RSAKeyPair {
        val start: Calendar = Calendar.getInstance()
        val end: Calendar = Calendar.getInstance()
        // The self-signed certificate is valid from now for 99 years, so a key created in year N
        // expires in year N+99.
        end.add(Calendar.YEAR, 99)
        // This API keeps the public key in a self-signed certificate, so it needs a subject, a
        // serial number and validity dates. keyPair later reads the key back through
        // getCertificate.
        val spec = KeyPairGeneratorSpec.Builder(context)
            .setAlias(alias)
            .setSubject(X500Principal("CN=$alias, O=ExampleOrg, C=Malta"))
            .setSerialNumber(BigInteger.TEN)
            .setStartDate(start.time)
            .setEndDate(end.time)
            .build()

        val kpg: KeyPairGenerator =
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")

        kpg.initialize(spec)

        val keyPair = kpg.generateKeyPair()
        return RSAKeyPair(keyPair.private, keyPair.public)
    }
}
