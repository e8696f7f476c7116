/*
 * Three failure kinds: network error, server error, or custom message.
 */
package unnamed

enum class FAILURE_TYPE {
    NETWORK_ERROR,
    SERVER_ERROR,
    CUSTOM_MESSAGE
}
