/*
 * Stand-in for Android's hardware-backed key store, the JCA provider named "AndroidKeyStore",
 * which a JVM under Robolectric lacks. It lets RSAKeyManager run its own code: RSA pairs generated
 * from a KeyGenParameterSpec are kept by alias with a self-signed X.509 certificate (subject,
 * serial and validity from the spec, as Android makes it) carrying the public key; KeyStore
 * load(null), getKey, getCertificate, containsAlias and deleteEntry read and change them.
 * Keys live in memory here, not in hardware. Tests call AndroidKeyStoreStandIn.install().
 */
package io.privanor.standin

import android.security.keystore.KeyGenParameterSpec
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Stand-in for Android's hardware key store") {

    init {
        put("KeyStore.$NAME", Store::class.java.name)
        // Only RSA key pair generation is registered, so asking this provider for EC pairs or for
        // AES or HMAC keys fails with NoSuchAlgorithmException, while Android's AndroidKeyStore
        // provider offers them.
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
    }

    private class Entry(val privateKey: PrivateKey, val certificate: Certificate, val created: Date)

    /** The key store view: every instance sees the same device-wide entries. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "$NAME is loaded with load(null)" }
        }

        /**
         * The key returned is an ordinary JDK RSA private key whose getEncoded gives its bytes;
         * Android's key store keys give null there, as their material never leaves the store.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.privateKey
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.let { arrayOf(it.certificate) }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            if (key !is PrivateKey || chain.isNullOrEmpty()) throw KeyStoreException("$NAME keeps private keys with their certificate")
            entries[alias] = Entry(key, chain[0], Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("$NAME does not take encoded keys")
        /**
         * Certificate-only entries are refused here, while Android's key store keeps trusted
         * certificate entries set this way.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("$NAME keeps certificates only with their private key")
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("$NAME can not be written to a stream")
    }

    /** RSA generation as KeyPairGenerator.getInstance("RSA", "AndroidKeyStore") gives it. */
    class RsaGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidParameterException("$NAME needs a KeyGenParameterSpec naming the alias")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("Unsupported spec: $params")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialized" }
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(if (spec.keySize > 0) spec.keySize else 2048)
            val pair = generator.generateKeyPair()
            // Only the alias, key size and certificate fields of the spec are used; purposes,
            // digests, paddings and user-authentication rules are ignored, so the key signs or
            // decrypts anything with no lock-screen or biometric check, which Android would
            // enforce.
            entries[spec.keystoreAlias] = Entry(pair.private, selfSignedCertificate(pair, spec), Date())
            return pair
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val entries = ConcurrentHashMap<String, Entry>()

        /** Puts the stand-in last in the provider list (replacing an earlier one); the store starts empty. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
            entries.clear()
        }

        /** A v1 X.509 certificate over the pair's public key, signed SHA256withRSA with its private key. */
        private fun selfSignedCertificate(pair: KeyPair, spec: KeyGenParameterSpec): Certificate {
            val sha256WithRsa = der(0x30, byteArrayOf(0x06, 0x09, 0x2A, 0x86.toByte(), 0x48, 0x86.toByte(),
                0xF7.toByte(), 0x0D, 0x01, 0x01, 0x0B, 0x05, 0x00))
            val name = spec.certificateSubject.encoded
            val tbs = der(0x30, der(0x02, spec.certificateSerialNumber.toByteArray()) + sha256WithRsa + name +
                der(0x30, time(spec.certificateNotBefore) + time(spec.certificateNotAfter)) + name +
                pair.public.encoded)
            val signature = Signature.getInstance("SHA256withRSA").run {
                initSign(pair.private)
                update(tbs)
                sign()
            }
            val certificate = der(0x30, tbs + sha256WithRsa + der(0x03, byteArrayOf(0) + signature))
            return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(certificate))
        }

        /** UTCTime for 1950..2049, GeneralizedTime otherwise, as X.509 asks. */
        private fun time(date: Date): ByteArray {
            val utc = TimeZone.getTimeZone("UTC")
            val year = Calendar.getInstance(utc).apply { time = date }.get(Calendar.YEAR)
            val short = year in 1950..2049
            val format = SimpleDateFormat(if (short) "yyMMddHHmmss'Z'" else "yyyyMMddHHmmss'Z'", Locale.US)
            format.timeZone = utc
            return der(if (short) 0x17 else 0x18, format.format(date).toByteArray(Charsets.US_ASCII))
        }

        private fun der(tag: Int, content: ByteArray): ByteArray {
            val n = content.size
            val length = when {
                n < 0x80 -> byteArrayOf(n.toByte())
                n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
                else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
            }
            return byteArrayOf(tag.toByte()) + length + content
        }
    }
}
