/*
 * Receives Firebase Cloud Messaging callbacks. It turns incoming messages into tappable system
 * notifications, and it relays both messages and refreshed tokens into the app's WebView as
 * JavaScript calls on window.NorsariaPushNotifications, when the page defines that object. Message
 * fields are read from the notification payload first and then overridden by matching data keys.
 * Each message that carries a title or body also raises a badge counter kept in private
 * SharedPreferences; the static badge helpers store that counter and broadcast it to launchers.
 * WebView delivery needs MainActivity.getInstance() to return an activity, and it runs on that
 * activity's UI thread.
 */
package com.norsaria.invests;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * Custom Firebase Messaging Service for Norsaria Investments.
 *
 * Handles:
 * - Displaying received messages as system notifications
 * - Token refresh updates
 * - Forwarding messages to WebView via JavaScript bridge
 */
public class NorsariaFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "NorsariaFCM";
    /**
     * Every notification is built on this channel id, and on Android 8 and later a notification is
     * shown only if a channel with this id exists.
     */
    private static final String CHANNEL_ID = "norsaria_notifications";
    /**
     * getBadgeCount and setBadgeCount must use this same file and key pair, or reads and writes
     * would go to different counters.
     */
    private static final String FCM_PREFS = "norsaria_fcm_prefs";
    private static final String BADGE_COUNT_KEY = "norsaria_badge_count";

    /**
     * Called when FCM token is refreshed.
     * Saves the new token and marks it for re-upload.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Only up to ten characters are logged, because Math.min caps the end index, so a
        // 6-character token is logged whole.
        Log.d(TAG, "New FCM token received: " + token.substring(0, Math.min(10, token.length())) + "...");

        // Save token using FcmTokenManager
        try {
            // Storage errors are caught here so that forwarding the token to the WebView below
            // still runs.
            FcmTokenManager tokenManager = new FcmTokenManager(getApplicationContext());
            tokenManager.saveToken(token);
            tokenManager.markTokenForReUpload();
        } catch (Exception e) {
            Log.e(TAG, "Error saving new FCM token: " + e.getMessage());
        }

        // Forward new token to WebView if available
        try {
            final MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                // WebView methods must be called on the UI thread, while FCM callbacks arrive on a
                // background thread.
                activity.runOnUiThread(() -> {
                    try {
                        WebView webView = activity.getBridge().getWebView();
                        if (webView != null) {
                            // JSONObject.quote wraps the token in double quotes and escapes quotes
                            // and backslashes, so it enters the script as one JavaScript string
                            // literal.
                            String escapedToken = JSONObject.quote(token);
                            // The guard makes the script do nothing if the page has not defined
                            // the bridge object yet.
                            webView.evaluateJavascript(
                                "if(window.NorsariaPushNotifications){window.NorsariaPushNotifications._handleNativeToken(" + escapedToken + ");}",
                                null);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Could not send new token to WebView: " + e.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not forward new token: " + e.getMessage());
        }
    }

    /**
     * Called when a push notification is received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "FCM message received from: " + remoteMessage.getFrom());

        // Extract notification data
        String title = null;
        String body = null;
        String clickAction = null;
        String type = null;

        // From notification payload
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            title = notification.getTitle();
            body = notification.getBody();
            clickAction = notification.getClickAction();
        }

        // From data payload (overrides notification payload if present)
        Map<String, String> data = remoteMessage.getData();
        // Data keys win over the notification payload: a notification title "A" with a data title
        // "B" ends as "B". The type value comes only from data.
        if (data != null && !data.isEmpty()) {
            if (data.containsKey("title")) title = data.get("title");
            if (data.containsKey("body")) body = data.get("body");
            if (data.containsKey("click_action")) clickAction = data.get("click_action");
            if (data.containsKey("type")) type = data.get("type");
        }

        // Show system notification
        if (title != null || body != null) {
            // A notification is shown only when at least one of title and body is non-null; a
            // message with neither still reaches the WebView below.
            showNotification(title, body, clickAction, type, data);
            // showNotification catches its own errors, so the badge still rises even if displaying
            // the notification failed.
            incrementBadgeCount(getApplicationContext());
        }

        // Forward to WebView if the activity is available
        try {
            final MainActivity activity = MainActivity.getInstance();
            if (activity != null) {
                // These are copied into final locals because title, body and clickAction are
                // reassigned above, and lambdas capture only effectively final variables. Nulls
                // become "" so the script always receives strings.
                final String escapedTitle = JSONObject.quote(title != null ? title : "");
                final String escapedBody = JSONObject.quote(body != null ? body : "");
                final String escapedAction = JSONObject.quote(clickAction != null ? clickAction : "");

                activity.runOnUiThread(() -> {
                    try {
                        WebView webView = activity.getBridge().getWebView();
                        if (webView != null) {
                            String js = "if(window.NorsariaPushNotifications){"
                                + "window.NorsariaPushNotifications._handleForegroundMessage("
                                + escapedTitle + ","
                                + escapedBody + ","
                                + escapedAction
                                + ");}";
                            webView.evaluateJavascript(js, null);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Could not forward message to WebView: " + e.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not forward message: " + e.getMessage());
        }
    }

    /**
     * Show a native Android notification.
     */
    private void showNotification(String title, String body, String clickAction, String type, Map<String, String> data) {
        try {
            // Create intent for when user taps the notification
            // Pass title, body, action and type through to MainActivity
            Intent intent = new Intent(this, MainActivity.class);
            // With both flags, an existing MainActivity on top of the task is reused and receives
            // the new intent, instead of a second instance being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // These extras let MainActivity tell that it was opened from a notification and what
            // the notification held.
            intent.putExtra("from_fcm_notification", true);
            intent.putExtra("notification_title", title);
            intent.putExtra("notification_body", body);
            intent.putExtra("click_action", clickAction);
            intent.putExtra("notification_type", type);

            // Use unique request code to avoid overwriting existing pending intents
            int requestCode = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);

            // requestCode is the time modulo Integer.MAX_VALUE; for example, 4294967300 ms gives
            // 6. It is also the notification id, so messages in different milliseconds get
            // separate intents and notifications, while two in the same millisecond share one and
            // the later replaces the earlier. FLAG_IMMUTABLE is required for apps targeting
            // Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Build notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title != null ? title : "نماء للاستثمار")
                .setContentText(body)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pendingIntent);

            // Mark as a message notification
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

            // Show notification
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Reusing requestCode as the id keeps each notification tied to its own PendingIntent.
            notificationManager.notify(requestCode, builder.build());

            Log.d(TAG, "Notification displayed: " + title);
        } catch (Exception e) {
            Log.e(TAG, "Error showing notification: " + e.getMessage());
        }
    }

    // ==================== Badge Count Methods ====================

    /**
     * Increment the badge count and update the launcher icon badge.
     */
    public static void incrementBadgeCount(Context context) {
        // This is a read followed by a write: a stored 4 becomes 5.
        int currentCount = getBadgeCount(context);
        setBadgeCount(context, currentCount + 1);
    }

    /**
     * Get the current badge count.
     */
    public static int getBadgeCount(Context context) {
        try {
            // A missing key gives the default 0, and any read failure also returns 0.
            SharedPreferences prefs = context.getSharedPreferences(FCM_PREFS, Context.MODE_PRIVATE);
            return prefs.getInt(BADGE_COUNT_KEY, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Set the badge count and update the launcher icon badge.
     */
    public static void setBadgeCount(Context context, int count) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(FCM_PREFS, Context.MODE_PRIVATE);
            // Negative counts are clamped: -3 is stored as 0, and incrementing Integer.MAX_VALUE
            // wraps to a negative number, which is also stored as 0.
            prefs.edit().putInt(BADGE_COUNT_KEY, Math.max(0, count)).apply();
        } catch (Exception e) {
            Log.e(TAG, "Error setting badge count: " + e.getMessage());
            // Returning here skips the broadcast, so launchers are never told a count that was not
            // saved.
            return;
        }

        // Update launcher icon badge
        try {
            String packageName = context.getPackageName();
            // Launchers that do not listen for this action simply ignore the broadcast. The class
            // name assumes MainActivity sits directly in the app's package.
            Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            badgeIntent.putExtra("badge_count", Math.max(0, count));
            badgeIntent.putExtra("badge_count_package_name", packageName);
            badgeIntent.putExtra("badge_count_class_name", packageName + ".MainActivity");
            context.sendBroadcast(badgeIntent);
        } catch (Exception ignored) {
            // Some launchers don't support badge updates - that's okay
        }
    }

    /**
     * Clear the badge count.
     */
    public static void clearBadgeCount(Context context) {
        // Routing through setBadgeCount both stores zero and broadcasts it to the launcher.
        setBadgeCount(context, 0);
    }
}
