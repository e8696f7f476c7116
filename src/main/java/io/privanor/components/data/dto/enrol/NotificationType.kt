package io.privanor.components.data.dto.enrol

import androidx.annotation.Keep

/**
 * Defines the `NotificationType` enum for specifying different types of notification during enrollment.
 */
@Keep
enum class NotificationType {
    /**
     * Notification via OkayThis.
     */
    OkayThis,

    /**
     * Notification via the in-house biometric mechanism.
     */
    InhouseBiometric
}
