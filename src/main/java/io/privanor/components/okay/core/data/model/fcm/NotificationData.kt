/*
 * Serializable value holding an optional notification type and optional wake-up payload, both
 * defaulting to null.
 */
package io.privanor.components.okay.core.data.model.fcm

import java.io.Serializable

data class NotificationData(
    val type: NotificationType? = null,
    val data: WakeUpData? = null
) : Serializable
