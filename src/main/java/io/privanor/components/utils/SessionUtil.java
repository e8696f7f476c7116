/*
 * Wraps one SharedPreferences file with a getter and a setter for each key. Unset strings read as
 * null and the enrolment flag reads as false. Every write uses apply(), so readers see a change at
 * once while the disk write happens in the background. Each setter commits on its own, so two
 * setters in a row are two separate edits. The two device ids are created lazily by keptId and
 * last until cleanAll.
 */
package io.privanor.components.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;

import java.util.UUID;

/**
 * The library's cached session: UI key, user token, association random, device fingerprints and
 * the PSA enrolment state, kept in one private SharedPreferences file so that every instance
 * built from any context of the app reads the same values.
 */
@Keep
public class SessionUtil {

    private static final String PREFS_NAME = "io.privanor.components.session";
    private static final String UI_KEY = "ui_key";
    private static final String TOKEN = "user_token";
    private static final String RANDOM_KEY = "random_key";
    private static final String FINGERPRINT = "fingerprint";
    private static final String IN_HOUSE_FINGERPRINT = "in_house_fingerprint";
    private static final String NONCE = "nonce";
    private static final String CHALLENGE_ID = "challenge_id";
    private static final String ENROLMENT_KEY = "enrolment_key";
    private static final String PASSCODE_LENGTH = "passcode_length";
    private static final String PROJECT_NUMBER = "project_number";
    private static final String PLAY_INTEGRITY_TOKEN = "play_integrity_token";
    private static final String READY_FOR_ENROLMENT = "ready_for_enrolment";

    private final SharedPreferences preferences;

    public SessionUtil(Context context) {
        // Using the application context keeps a long-lived instance from holding an activity, and
        // every context of the app reaches the same file.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getUIKey() {
        return preferences.getString(UI_KEY, null);
    }

    public void setUIKey(String uiKey) {
        put(UI_KEY, uiKey);
    }

    public String getToken() {
        return preferences.getString(TOKEN, null);
    }

    public void setToken(String token) {
        put(TOKEN, token);
    }

    public String getRandomKey() {
        return preferences.getString(RANDOM_KEY, null);
    }

    public void setRandomKey(String randomKey) {
        put(RANDOM_KEY, randomKey);
    }

    public void removeRandomKey() {
        preferences.edit().remove(RANDOM_KEY).apply();
    }

    /**
     * Drops only the token; the random key, device ids and enrolment state remain.
     */
    public void removeUserToken() {
        preferences.edit().remove(TOKEN).apply();
    }

    /**
     * Generated on first use and kept, so the device is sent under the same id until cleanAll.
     */
    public String getFingerPrint() {
        return keptId(FINGERPRINT);
    }

    /**
     * The id of the in-house biometric flows; generated on first use and kept like the fingerprint.
     */
    public String getInHouseFingerprint() {
        return keptId(IN_HOUSE_FINGERPRINT);
    }

    public String getNonce() {
        return preferences.getString(NONCE, null);
    }

    public void setNonce(String nonce) {
        put(NONCE, nonce);
    }

    public String getChallengeId() {
        return preferences.getString(CHALLENGE_ID, null);
    }

    public void setChallengeId(String challengeId) {
        put(CHALLENGE_ID, challengeId);
    }

    public String getEnrolmentKey() {
        return preferences.getString(ENROLMENT_KEY, null);
    }

    public void setEnrolmentKey(String enrolmentKey) {
        put(ENROLMENT_KEY, enrolmentKey);
    }

    /**
     * Stored and returned as a string, with null when unset.
     */
    public String getPasscodeLength() {
        return preferences.getString(PASSCODE_LENGTH, null);
    }

    public void setPasscodeLength(String passcodeLength) {
        put(PASSCODE_LENGTH, passcodeLength);
    }

    public String getProjectNumber() {
        return preferences.getString(PROJECT_NUMBER, null);
    }

    public void setProjectNumber(String projectNumber) {
        put(PROJECT_NUMBER, projectNumber);
    }

    public String getPlayIntegrityToken() {
        return preferences.getString(PLAY_INTEGRITY_TOKEN, null);
    }

    public void setPlayIntegrityToken(String playIntegrityToken) {
        put(PLAY_INTEGRITY_TOKEN, playIntegrityToken);
    }

    /**
     * False both when never set and after cleanAll.
     */
    public boolean getIsReadyForEnrolment() {
        return preferences.getBoolean(READY_FOR_ENROLMENT, false);
    }

    public void setIsReadyForEnrolment(boolean readyForEnrolment) {
        preferences.edit().putBoolean(READY_FOR_ENROLMENT, readyForEnrolment).apply();
    }

    /**
     * Forgets everything, fingerprints included.
     */
    public void cleanAll() {
        // After this, the next getFingerPrint or getInHouseFingerprint call creates a new id.
        preferences.edit().clear().apply();
    }

    /**
     * SharedPreferences treats a null string as removing the key, so a setter given null works
     * like a remove.
     */
    private void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Synchronized on this instance so two first calls through it cannot each create and store a
     * different id. The first call stores a random UUID, and later calls return it.
     */
    private synchronized String keptId(String key) {
        String id = preferences.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(key, id).apply();
        }
        return id;
    }
}
