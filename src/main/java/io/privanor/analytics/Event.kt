/*
 * Describes one analytics record and stamps it with device, app, fingerprint and session details
 * read from process-wide companion state. That state is filled by either initialize overload and
 * by setFingerprint, so Events built before those calls carry the "Not set" placeholders.
 */
package io.privanor.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import java.util.Date
import java.util.UUID

data class Event(
    val eventName: String,
    val category: String,
    val userId: String? = null,
    val timestamp: Date = Date(),
    val data: Map<String, Any?> = emptyMap(),
    val operationState: String? = null,
    val operationId: String? = null,
) {
    /**
     * These are body properties rather than constructor parameters, so copy() recomputes them from
     * the current companion state instead of keeping the original's values.
     */
    val deviceOS: String = "Android ${Build.VERSION.RELEASE}"
    val deviceModel: String = Build.MODEL ?: "No model"
    val appBundleId: String = globalBundleId
    val appVersion: String = globalAppVersion
    val deviceFingerprint: String = getDeviceFingerprint()
    /**
     * Identical for every event in the process, because the companion generates it once when first
     * loaded.
     */
    val sessionId: String = Event.sessionId

    companion object {
        private var globalFingerprint: String = "Not set"
        private var overriddenFingerprint: String? = null
        private val sessionId: String = UUID.randomUUID().toString()
        private var globalBundleId: String = "Not set"
        private var globalAppVersion: String = "Not set"

        /**
         * A value from setFingerprint takes precedence over the persisted fingerprint, whichever
         * was set first.
         */
        private fun getDeviceFingerprint(): String {
            return overriddenFingerprint ?: globalFingerprint
        }

        private fun loadOrCreateGlobalFingerprint(context: Context): String {
            val prefs = sharedPreferences(context)
            prefs.getString("deviceFingerprint", null)?.let {
                return it
            }

            val newFingerprint = UUID.randomUUID().toString()
            prefs.edit().putString("deviceFingerprint", newFingerprint).apply()
            return newFingerprint
        }

        private fun sharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("io.privanor.sdk.analytics", Context.MODE_PRIVATE)
        }

        /**
         * Reads the app's package name and version, then reuses the fingerprint stored under
         * "deviceFingerprint" in private preferences, or stores a new random UUID on first run so
         * later launches report the same value.
         */
        fun initialize(context: Context) {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            globalBundleId = packageInfo.packageName
            globalAppVersion = packageInfo.versionName ?: "Not available"

            val prefs = sharedPreferences(context)
            val existing = prefs.getString("deviceFingerprint", null)
            if (existing != null) {
                globalFingerprint = existing
            } else {
                val newFingerprint = UUID.randomUUID().toString()
                prefs.edit { putString("deviceFingerprint", newFingerprint) }
                globalFingerprint = newFingerprint
            }
        }

        /**
         * Leaves the fingerprint alone, so it stays "Not set" unless setFingerprint is called.
         */
        fun initialize(appBundleId: String, appVersion: String) {
            globalBundleId = appBundleId
            globalAppVersion = appVersion
        }

        fun setFingerprint(fingerprint: String) {
            overriddenFingerprint = fingerprint
        }
    }
}
