/*
 * Lists notification kinds, each tied to a distinct integer code, with zero for UNDEFINED.
 */
package io.privanor.components.okay.core.data.model.fcm

enum class NotificationType(val code: Int) {
    WAKE_UP(10),
    AUTH_RESULT(20),
    UNDEFINED(0);
    companion object
}
