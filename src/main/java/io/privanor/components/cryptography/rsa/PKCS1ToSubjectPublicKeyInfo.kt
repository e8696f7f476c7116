/*
 * Builds the DER bytes of a SubjectPublicKeyInfo around the given key and hands them to the
 * platform KeyFactory: the key goes into a BIT STRING, the fixed algorithm identifier is put in
 * front, and both are wrapped in a SEQUENCE, with derElement and derLength writing each tag and
 * length header.
 */
package io.privanor.components.cryptography.rsa

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

/**
 * Reads a bare PKCS#1 RSAPublicKey (SEQUENCE { modulus, publicExponent }) by wrapping it in the
 * X.509 SubjectPublicKeyInfo structure that KeyFactory reads:
 * SEQUENCE { AlgorithmIdentifier { rsaEncryption, NULL }, BIT STRING { PKCS#1 key } }.
 */
internal object PKCS1ToSubjectPublicKeyInfo {

    /**
     * DER of AlgorithmIdentifier { OID 1.2.840.113549.1.1.1 (rsaEncryption), NULL }.
     */
    private val RSA_ALGORITHM_IDENTIFIER = byteArrayOf(
        0x30, 0x0D, 0x06, 0x09, 0x2A, 0x86.toByte(), 0x48, 0x86.toByte(), 0xF7.toByte(), 0x0D,
        0x01, 0x01, 0x01, 0x05, 0x00
    )

    /**
     * Throws InvalidKeySpecException when pkcs1Bytes is not a DER RSAPublicKey.
     */
    fun decodePKCS1PublicKey(pkcs1Bytes: ByteArray): PublicKey {
        // A BIT STRING's content starts with its count of unused bits, 0 for whole bytes.
        val bitString = derElement(0x03, byteArrayOf(0) + pkcs1Bytes)
        // For a 270-byte key the BIT STRING content is 271 bytes with header 03 82 01 0F, 275
        // bytes in all; adding the 15-byte identifier makes the SEQUENCE content 290, so the
        // result is 294 bytes.
        val subjectPublicKeyInfo = derElement(0x30, RSA_ALGORITHM_IDENTIFIER + bitString)
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(subjectPublicKeyInfo))
    }

    private fun derElement(tag: Int, content: ByteArray): ByteArray =
        byteArrayOf(tag.toByte()) + derLength(content.size) + content

    /**
     * Short form below 128; otherwise 0x80 plus the count of length bytes, then the length
     * big-endian (e.g. 270 becomes 82 01 0E).
     */
    private fun derLength(length: Int): ByteArray {
        if (length < 0x80) return byteArrayOf(length.toByte())
        var bytes = byteArrayOf()
        var rest = length
        // Each pass takes the low byte and prepends it, so the bytes come out big-endian; the loop
        // ends once ushr has consumed every set bit.
        while (rest > 0) {
            bytes = byteArrayOf((rest and 0xFF).toByte()) + bytes
            rest = rest ushr 8
        }
        return byteArrayOf((0x80 or bytes.size).toByte()) + bytes
    }
}
