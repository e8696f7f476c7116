/*
 * Gives every KeyPair encrypt and verify as extension functions that delegate to publicKey(). As a
 * result, implementations only have to supply the private-key operations. JvmName fixes the
 * generated Java class name as KeyPairKt.
 */
@file:JvmName("KeyPairKt")

package io.privanor.components.cryptography

import io.privanor.components.cryptography.algorithms.EncryptionAlgorithm
import io.privanor.components.cryptography.algorithms.SignatureAlgorithm
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Kotlin has no checked exceptions; this list only tells Java callers which exceptions to catch.
 */
@Throws(
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
)
/**
 * Encrypting needs only the public key, so it is delegated to the public half.
 */
fun KeyPair.encrypt(data: ByteArray, algorithm: EncryptionAlgorithm): ByteArray =
    publicKey().encrypt(data, algorithm)

@Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
fun KeyPair.verify(
    signature: ByteArray,
    data: ByteArray,
    algorithm: SignatureAlgorithm,
): Boolean = publicKey().verify(signature, data, algorithm)
