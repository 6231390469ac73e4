package com.norsaria.invests;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Helper class for managing FCM tokens locally.
 * Provides native-side token storage and retrieval.
 */
public class FcmTokenManager {
    private static final String TAG = "FcmTokenManager";
    private static final String FCM_PREFS = "norsaria_fcm_prefs";
    private static final String KEY_FCM_TOKEN = "norsaria_fcm_token";
    private static final String KEY_TOKEN_UPLOADED = "norsaria_fcm_token_uploaded";
    private static final String KEY_TOKEN_PENDING_UPLOAD = "norsaria_fcm_token_pending_upload";
    private static final String KEY_APP_VERSION = "norsaria_fcm_app_version";

    private final SharedPreferences prefs;

    /**
     * Uses the application context so holding the preferences does not retain an Activity.
     */
    public FcmTokenManager(Context context) {
        this.prefs = context.getApplicationContext()
            .getSharedPreferences(FCM_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Save FCM token to local storage.
     */
    public void saveToken(String token) {
        if (token == null || token.isEmpty()) {
            return;
        }

        // Read before the edit so the comparison sees the previous token; apply() updates the
        // in-memory map at once, so reading afterwards would return the new one.
        String oldToken = getToken();

        // Always clears the uploaded flag, even when the token equals the stored one, so re-saving
        // the same token still triggers a send. The pending flag is left as it was.
        prefs.edit()
            .putString(KEY_FCM_TOKEN, token)
            .putBoolean(KEY_TOKEN_UPLOADED, false) // Mark as not uploaded yet
            .apply();

        if (!token.equals(oldToken)) {
            Log.d(TAG, "New FCM token saved (marked for re-upload)");
        }
    }

    /**
     * Get FCM token from local storage.
     */
    public String getToken() {
        return prefs.getString(KEY_FCM_TOKEN, null);
    }

    /**
     * Check if token should be sent to server.
     * Returns true if token exists and either hasn't been uploaded yet
     * or is marked for re-upload.
     */
    public boolean shouldSendTokenToServer() {
        String token = getToken();
        if (token == null || token.isEmpty()) {
            return false;
        }

        boolean isUploaded = prefs.getBoolean(KEY_TOKEN_UPLOADED, false);
        boolean isPending = prefs.getBoolean(KEY_TOKEN_PENDING_UPLOAD, false);
        // Either flag alone forces a send: uploaded=false, or pending=true. Only uploaded=true
        // with pending=false suppresses it, which is the state markTokenUploadedToServer writes.
        return !isUploaded || isPending;
    }

    /**
     * Mark token as uploaded to server.
     */
    public void markTokenUploadedToServer() {
        prefs.edit()
            .putBoolean(KEY_TOKEN_UPLOADED, true)
            .putBoolean(KEY_TOKEN_PENDING_UPLOAD, false)
            .apply();

        Log.d(TAG, "FCM token marked as uploaded to server");
    }

    /**
     * Mark token for re-upload.
     */
    public void markTokenForReUpload() {
        prefs.edit()
            .putBoolean(KEY_TOKEN_UPLOADED, false)
            .putBoolean(KEY_TOKEN_PENDING_UPLOAD, true)
            .apply();

        Log.d(TAG, "FCM token marked for re-upload");
    }

    /**
     * Check if app has been updated (version changed).
     */
    public boolean isAppUpdated(int currentVersionCode) {
        int savedVersionCode = getSavedAppVersion();
        // -1 is the sentinel from getSavedAppVersion when nothing is stored, so a first run counts
        // as an update. A real version code of -1 would also be treated this way.
        if (savedVersionCode == -1) {
            // No version saved yet
            return true;
        }
        return currentVersionCode != savedVersionCode;
    }

    /**
     * Save current app version code.
     */
    public void saveAppVersion(int versionCode) {
        prefs.edit()
            .putInt(KEY_APP_VERSION, versionCode)
            .apply();
    }

    /**
     * Get saved app version code.
     */
    public int getSavedAppVersion() {
        return prefs.getInt(KEY_APP_VERSION, -1);
    }

    /**
     * Clear all FCM-related data.
     */
    public void clearAll() {
        // Also drops the saved app version, so the next isAppUpdated call returns true.
        prefs.edit().clear().apply();
        Log.d(TAG, "All FCM data cleared");
    }
}
