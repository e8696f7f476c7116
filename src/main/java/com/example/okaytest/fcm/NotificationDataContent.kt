/*
 * Holds nullable tenant and session IDs; the class is Serializable, and only tenantId can be
 * reassigned.
 */
package com.example.okaytest.fcm

import androidx.annotation.Keep

import java.io.Serializable

@Keep
internal class NotificationDataContent(
    var tenantId: String?, val sessionId: String?
) : Serializable
