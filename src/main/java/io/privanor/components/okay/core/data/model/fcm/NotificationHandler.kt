/*
 * Both overloads end in the map version. The String one parses JSON, drops null-valued keys and
 * turns every remaining value into text, so a JSON payload and an FCM data map follow the same
 * rules.
 */
package io.privanor.components.okay.core.data.model.fcm

import io.privanor.components.data.dto.enrol.NotificationType
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads a PSA push payload, given as the FCM data map or as its JSON text, into
 * NotificationDataContent. Without a "type" key the kind is told by the fields: challengeId with
 * challengeType is an InhouseBiometric challenge, sessionExternalId an OkayThis session; a payload
 * with neither is incomplete and gives null.
 */
object NotificationHandler {

    /**
     * Text that is not a JSON object gives null. JSON nulls count as absent keys.
     */
    fun extractRemoteData(remoteData: String): NotificationDataContent? {
        val json = try {
            JSONObject(remoteData)
        } catch (e: JSONException) {
            return null
        }
        // Values are stringified, so JSON true becomes "true" for toBooleanStrictOrNull and a
        // nested object becomes its JSON text; {"type": null} loses its type key, so the type is
        // inferred.
        val fields = json.keys().asSequence()
            .filterNot { json.isNull(it) }
            .associateWith { json.get(it).toString() }
        return extractRemoteData(fields)
    }

    fun extractRemoteData(remoteData: Map<String, String>): NotificationDataContent? {
        val challengeId = remoteData["challengeId"]
        val challengeType = remoteData["challengeType"]
        val sessionExternalId = remoteData["sessionExternalId"]

        // A present type key wins over the fields: an unknown name such as "Foo" still returns
        // content, with type null.
        val type = if (remoteData.containsKey("type")) {
            NotificationType.values().firstOrNull { it.name == remoteData["type"] }
        } else when {
            // Checked first, so a payload with challengeId, challengeType and sessionExternalId
            // all set counts as InhouseBiometric.
            !challengeId.isNullOrEmpty() && !challengeType.isNullOrEmpty() -> NotificationType.InhouseBiometric
            !sessionExternalId.isNullOrEmpty() -> NotificationType.OkayThis
            else -> return null
        }

        return NotificationDataContent(
            type = type,
            sessionId = remoteData["sessionId"],
            sessionExternalId = sessionExternalId,
            userExternalId = remoteData["userExternalId"],
            clientServerUrl = remoteData["clientServerUrl"],
            isDisableMultipleRetry = remoteData["isDisableMultipleRetry"]?.toBooleanStrictOrNull(),
            challengeId = challengeId,
            challengeType = challengeType
        )
    }
}
