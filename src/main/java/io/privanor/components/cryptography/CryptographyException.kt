/*
 * Exception that tags each cryptographic failure with a Code naming the step that failed, plus a
 * message and a required cause.
 */
package io.privanor.components.cryptography

class CryptographyException(
    val code: Code,
    message: String,
    cause: Throwable,
) : Exception(message, cause) {
  enum class Code {
    KEYSTORE_EXCEPTION,
    COULD_NOT_REMOVE_KEY,
    COULD_NOT_GENERATE_PUBLIC_KEY,
    COULD_NOT_GENERATE_KEY_PAIR,
    FAILED_TO_DECRYPT,
    COULD_NOT_SIGN_DATA,
  }
}
