package io.privanor.components.okay.core.data.model.fcm

import androidx.annotation.Keep
import io.privanor.components.data.dto.enrol.NotificationType

/**
 * The fields of a PSA push, as NotificationHandler reads them. An OkayThis push carries the
 * session fields, an InhouseBiometric one the challenge id and type; any field may be absent.
 * type is null when the push names a type this library does not know.
 */
@Keep
data class NotificationDataContent(
    val type: NotificationType?,
    val sessionId: String? = null,
    val sessionExternalId: String? = null,
    val userExternalId: String? = null,
    val clientServerUrl: String? = null,
    val isDisableMultipleRetry: Boolean? = null,
    val challengeId: String? = null,
    val challengeType: String? = null
)
