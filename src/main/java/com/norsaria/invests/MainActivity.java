/*
 * Hosts the Capacitor bridge WebView and keeps its web session in step with a native
 * SharedPreferences store, and also routes push-notification taps and the FCM token into the page.
 * Session keys flow both ways: a repeating 3-second task and onPause/onStop copy norsaria_ and sb-
 * keys out of localStorage into the store, while injectNativeSessionData writes stored keys back
 * into localStorage on start and resume. Pages can also reach the store directly through the
 * NorsariaStorage JavaScript interface or the NorsariaNativeBridge plugin. Page scripts may not
 * exist yet when an event arrives, so taps and tokens are retried on timers or parked in a second
 * preferences file until the page's handler returns true. The static instance field lets the
 * plugin reach the live activity.
 */
package com.norsaria.invests;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.camera.CameraPlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Main activity for Norsaria Invests.
 *
 * 1. TIMER STRATEGY: session data is injected into the WebView at several delays
 *    after start so it is restored as soon as the page is ready.
 * 2. JAVASCRIPT INTERFACE: exposes 'NorsariaStorage' for synchronous access to the
 *    native session store from JavaScript.
 * 3. PERSISTENCE: syncLocalStorageToPrefs() writes with commit() so data is on disk immediately.
 * 4. LIFECYCLE SAFETY: onStop() and onPause() save the session when the user
 *    switches apps or locks the screen.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "NorsariaMainActivity";
    /**
     * Name of the SharedPreferences file that holds the native session copy; the sync, the
     * injection, the JavaScript interface and the plugin all read and write session keys through
     * this one name, while pending notification taps use a separate file.
     */
    private static final String SESSION_PREFS = "norsaria_session_store";
    /**
     * Id of the channel built in createNotificationChannel; creation is skipped when a channel
     * with this id already exists, so later edits to the name or settings below are not applied on
     * devices that already have it.
     */
    private static final String CHANNEL_ID = "norsaria_notifications";

    /**
     * Main-looper handler that carries every delayed injection, retry and the periodic sync, so
     * onDestroy can cancel them all at once with removeCallbacksAndMessages(null).
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling sync task, first run 2 seconds after onCreate and then every 3 seconds; it
     * stops only when onDestroy clears the handler.
     */
    private Runnable periodicSyncRunnable;
    /**
     * Set once the NorsariaStorage interface has been added, so the many timer and lifecycle calls
     * to tryAddJavascriptInterface add it at most once per activity.
     */
    private boolean jsInterfaceAdded = false;

    /**
     * Most recently created activity, read by the static plugin class; onDestroy clears it only if
     * it still points at this activity, so an older instance's teardown does not clear a newer
     * one.
     */
    private static MainActivity instance;

    /**
     * Returns null before onCreate has run or after this activity's onDestroy, so callers must
     * check.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;
        // Plugins are registered before super.onCreate, where BridgeActivity builds the bridge
        // from the registered list.
        registerPlugin(NorsariaNativeBridge.class);
        registerPlugin(CameraPlugin.class);
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, which builds the bridge that setupWebView takes its WebView
        // from.
        setupWebView();
        createNotificationChannel();
        requestNotificationPermission();
        checkAppUpdateAndFCMToken();
        // Handles the intent that launched the activity; later intents delivered to this activity
        // are handled in onNewIntent.
        handleNotificationTap(getIntent());

        // Inject session data at multiple points to beat the WebView loading race
        mainHandler.postDelayed(this::injectNativeSessionData, 50);
        mainHandler.postDelayed(this::injectNativeSessionData, 200);
        mainHandler.postDelayed(this::injectNativeSessionData, 500);
        mainHandler.postDelayed(this::injectNativeSessionData, 1000);
        mainHandler.postDelayed(this::injectNativeSessionData, 2000);
        mainHandler.postDelayed(this::injectNativeSessionData, 3000);
        // Each run only fills keys that localStorage lacks, so the runs after the page already has
        // its data change nothing; the last one fires at 5 seconds.
        mainHandler.postDelayed(this::injectNativeSessionData, 5000);
        
        // Retried because the bridge WebView may not exist yet; jsInterfaceAdded makes every later
        // attempt a no-op once one succeeds.
        mainHandler.postDelayed(this::tryAddJavascriptInterface, 100);
        mainHandler.postDelayed(this::tryAddJavascriptInterface, 500);
        mainHandler.postDelayed(this::tryAddJavascriptInterface, 1500);
        mainHandler.postDelayed(this::tryAddJavascriptInterface, 3000);

        // Delayed so the WebView and its page script have had time to load before a token or a
        // pending tap is delivered; the tap check runs again for a page that loads later.
        mainHandler.postDelayed(this::checkPendingFCMToken, 500);
        mainHandler.postDelayed(this::checkPendingNotificationTap, 500);
        mainHandler.postDelayed(this::checkPendingNotificationTap, 2000);
        mainHandler.postDelayed(this::checkPendingNotificationTap, 5000);

        // Reposts itself from inside run, so each sync starts 3 seconds after the previous one;
        // syncLocalStorageToPrefs catches its own exceptions, so none escapes to end the chain.
        periodicSyncRunnable = new Runnable() {
            @Override
            public void run() {
                syncLocalStorageToPrefs();
                mainHandler.postDelayed(this, 3000);
            }
        };
        mainHandler.postDelayed(periodicSyncRunnable, 2000);
    }

    /**
     * Enables DOM storage, which localStorage and so the whole session sync depend on, and the
     * database store with a path under the app's files directory, then makes the first attempt to
     * add the JavaScript interface. Any exception is only logged, leaving the later timed retries
     * to add the interface.
     */
    private void setupWebView() {
        try {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                WebSettings settings = webView.getSettings();
                settings.setDomStorageEnabled(true);
                settings.setDatabaseEnabled(true);
                settings.setDatabasePath(getFilesDir().getPath() + "/webview/databases/");
                settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                tryAddJavascriptInterface();
                Log.d(TAG, "WebView settings configured");
            }
        } catch (Exception e) {
            Log.w(TAG, "WebView setup error: " + e.getMessage());
        }
    }

    /**
     * Returns at once after one success; a missing WebView or an exception leaves the flag false,
     * so a later timer or lifecycle call tries again.
     */
    private void tryAddJavascriptInterface() {
        if (jsInterfaceAdded) return;
        try {
            WebView webView = getBridge().getWebView();
            if (webView != null) {
                // The interface is visible to JavaScript only after the next page load, so an
                // early registration is what makes window.NorsariaStorage available on the first
                // load.
                webView.addJavascriptInterface(new NorsariaStorageInterface(), "NorsariaStorage");
                jsInterfaceAdded = true;
                Log.d(TAG, "addJavascriptInterface SUCCESS — window.NorsariaStorage should be available");
            }
        } catch (Exception e) {
            Log.w(TAG, "addJavascriptInterface attempt failed: " + e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Delivers a notification tap that arrives while this activity already exists.
        handleNotificationTap(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The localStorage copy is read by an asynchronous evaluateJavascript call, so it reaches
        // disk when the callback runs, not before onPause returns.
        syncLocalStorageToPrefs();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Syncs again at stop, picking up anything the page wrote to localStorage between pause
        // and stop.
        syncLocalStorageToPrefs();
        tryAddJavascriptInterface();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes the native copy of each key that localStorage lacks back into it each time the
        // app returns to the foreground.
        injectNativeSessionData();
        tryAddJavascriptInterface();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
        // Drops every pending timer, retry and the periodic sync so none of them runs against a
        // destroyed activity.
        mainHandler.removeCallbacksAndMessages(null);
    }

    // ==========================================
    // SESSION ↔ SHAREDPREFS BRIDGE METHODS
    // ==========================================

    private void syncLocalStorageToPrefs() {
        // Merges the session keys from localStorage into the native store: keys present in
        // localStorage overwrite their stored values, while stored keys that localStorage no
        // longer has stay in place. The result arrives later in a callback; the null check here
        // only skips posting while there is no WebView yet.
        try {
            tryAddJavascriptInterface();
            if (getBridge().getWebView() == null) return;
            // evaluateJavascript must be called on the WebView's UI thread; runOnUiThread runs the
            // lambda at once when the caller is already on it.
            runOnUiThread(() -> {
                try {
                    WebView webView = getBridge().getWebView();
                    if (webView == null) return;

                    // Copies only keys starting with norsaria_ or sb-; any other localStorage entry
                    // is never persisted natively.
                    String script = "(function(){" +
                        "try{" +
                          "var r={};" +
                          "for(var i=0;i<localStorage.length;i++){" +
                            "  var k=localStorage.key(i);" +
                            "  if(k&&(k.startsWith('norsaria_')||k.startsWith('sb-'))){" +
                            "    r[k]=localStorage.getItem(k);" +
                            "  }" +
                          "}" +
                          "return JSON.stringify(r);" +
                        "}catch(e){return '{}';}" +
                    "})()";

                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String jsonResult) {
                            // evaluateJavascript hands back the script's return value
                            // JSON-encoded, so an empty object arrives as the quoted text "\"{}\""
                            // and an absent result as "null"; each of these means there is nothing
                            // to save.
                            if (jsonResult == null || jsonResult.equals("null") || jsonResult.isEmpty() || jsonResult.equals("\"{}\"")) return;
                            try {
                                if (jsonResult.startsWith("\"") && jsonResult.endsWith("\"")) {
                                    // Unwraps the JSON string literal into the raw object text,
                                    // e.g. "\"{\\\"norsaria_a\\\":\\\"1\\\"}\"" becomes
                                    // {"norsaria_a":"1"}.
                                    jsonResult = new JSONTokener(jsonResult).nextValue().toString();
                                }
                                // Second empty check, after unwrapping; a result that was not a
                                // quoted string is parsed as it is.
                                if (jsonResult.equals("{}")) return;
                                JSONObject data = new JSONObject(jsonResult);
                                if (data.length() == 0) return;

                                SharedPreferences.Editor editor = getSharedPreferences(SESSION_PREFS, MODE_PRIVATE).edit();
                                Iterator<String> keys = data.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    // Values come from localStorage.getItem through
                                    // JSON.stringify, so each is a JSON string and getString reads
                                    // it without conversion.
                                    editor.putString(key, data.getString(key));
                                }
                                // Synchronous commit so the data is on disk before a sudden crash/freeze
                                editor.commit();
                                Log.d(TAG, "Synced " + data.length() + " keys: localStorage → SharedPreferences");
                            } catch (Exception e) {
                                Log.e(TAG, "Error parsing localStorage sync: " + e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "syncLocalStorageToPrefs inner error: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "syncLocalStorageToPrefs outer error: " + e.getMessage());
        }
    }

    /**
     * Gathers every stored norsaria_ and sb- key and runs a script that exposes them as
     * window.__NATIVE_SESSION_DATA__, fills in the localStorage keys that are missing, and calls
     * the page's _nativeSessionRescue if it defines one. With no matching keys nothing is sent, so
     * those globals stay unset while the store is empty.
     */
    private void injectNativeSessionData() {
        tryAddJavascriptInterface();
        try {
            SharedPreferences prefs = getSharedPreferences(SESSION_PREFS, MODE_PRIVATE);
            Map<String, ?> allPrefs = prefs.getAll();
            JSONObject sessionData = new JSONObject();
            int count = 0;
            for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("norsaria_") || key.startsWith("sb-")) {
                    // String.valueOf turns any stored value into text, e.g. an int 5 becomes "5",
                    // matching localStorage, which holds only strings.
                    sessionData.put(key, String.valueOf(entry.getValue()));
                    count++;
                }
            }
            if (count == 0) {
                Log.d(TAG, "No session data in SharedPreferences to inject");
                return;
            }

            // 1. Set global variable window.__NATIVE_SESSION_DATA__
            // 2. DIRECTLY write to localStorage each key that it lacks, so a value the page has
            //    updated since the last sync is not replaced by the older native copy
            String script = "(function(){try{window.__NATIVE_SESSION_DATA__=" + sessionData.toString() +
                ";window.__NATIVE_STORAGE_AVAILABLE__=true;var _d=" + sessionData.toString() +
                ";for(var _k in _d){" +
                "  if(_d.hasOwnProperty(_k)&&(_k.startsWith('norsaria_')||_k.startsWith('sb-'))){" +
                "    try{if(localStorage.getItem(_k)===null)localStorage.setItem(_k,_d[_k]);}catch(e){}" +
                "  }" +
                "}" +
                "if(typeof _nativeSessionRescue==='function'){_nativeSessionRescue();}" +
                "console.log('Injected " + count + " keys into localStorage');" +
                "}catch(e){console.error('inject error:',e);}})();";
            // Copied into an effectively final local so the lambda can log it; count is changed in
            // the loop and so cannot be captured.
            int injectedCount = count;
            runOnUiThread(() -> {
                try {
                    WebView webView = getBridge().getWebView();
                    if (webView != null) {
                        // No callback is needed: the script's own try/catch reports its errors to
                        // the page console.
                        webView.evaluateJavascript(script, null);
                        Log.d(TAG, "Injected " + injectedCount + " keys: SharedPreferences → localStorage");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "injectNativeSessionData error: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "injectNativeSessionData error: " + e.getMessage());
        }
    }

    // ==========================================
    // JAVASCRIPT INTERFACE
    // ==========================================
    private class NorsariaStorageInterface {
        @JavascriptInterface
        public String get(String key) {
            try {
                SharedPreferences prefs = getSharedPreferences(SESSION_PREFS, MODE_PRIVATE);
                return prefs.getString(key, null);
            } catch (Exception e) { return null; }
        }

        @JavascriptInterface
        public void save(String key, String value) {
            try {
                // A null value is stored as an empty string, so afterwards has() reports true and
                // get() returns "" rather than null; commit() finishes the write before the call
                // returns to the page.
                getSharedPreferences(SESSION_PREFS, MODE_PRIVATE).edit()
                    .putString(key, value == null ? "" : value).commit();
                Log.d(TAG, "NorsariaStorage.save() called: " + key);
            } catch (Exception e) { Log.e(TAG, "NorsariaStorage.save error: " + e.getMessage()); }
        }

        @JavascriptInterface
        public void remove(String key) {
            try {
                // Any failure is ignored without logging, and the call returns normally to the
                // page.
                getSharedPreferences(SESSION_PREFS, MODE_PRIVATE).edit().remove(key).commit();
            } catch (Exception e) {}
        }

        @JavascriptInterface
        public String getAll() {
            try {
                SharedPreferences prefs = getSharedPreferences(SESSION_PREFS, MODE_PRIVATE);
                Map<String, ?> all = prefs.getAll();
                JSONObject data = new JSONObject();
                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    String key = entry.getKey();
                    if (key.startsWith("norsaria_") || key.startsWith("sb-")) {
                        data.put(key, String.valueOf(entry.getValue()));
                    }
                }
                // The page receives JSON text that it must parse itself; on any error it gets
                // "{}".
                return data.toString();
            } catch (Exception e) { return "{}"; }
        }

        @JavascriptInterface
        public void clearAll() {
            try {
                SharedPreferences prefs = getSharedPreferences(SESSION_PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Removes the norsaria_ and sb- keys, so no session key is written back into
                // localStorage on the next injection.
                for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                    if (entry.getKey().startsWith("norsaria_") || entry.getKey().startsWith("sb-")) editor.remove(entry.getKey());
                }
                editor.commit();
            } catch (Exception e) {}
        }

        @JavascriptInterface
        public boolean has(String key) {
            try {
                // True for any stored key, including one saved through save() with a null value.
                return getSharedPreferences(SESSION_PREFS, MODE_PRIVATE).contains(key);
            } catch (Exception e) { return false; }
        }
    }

    // ==========================================
    // NOTIFICATION HANDLING
    // ==========================================
    private void handleNotificationTap(Intent intent) {
        // Only intents carrying from_fcm_notification=true count as taps; a non-empty click_action
        // wins and notification_type is the fallback, e.g. an empty click_action with
        // notification_type "a" gives actionUrl "a".
        if (intent == null) return;
        if (intent.getBooleanExtra("from_fcm_notification", false)) {
            String title = intent.getStringExtra("notification_title");
            String body = intent.getStringExtra("notification_body");
            String clickAction = intent.getStringExtra("click_action");
            String notificationType = intent.getStringExtra("notification_type");
            String actionUrl = (clickAction != null && !clickAction.isEmpty()) ? clickAction : notificationType;
            Log.d(TAG, "App opened from notification tap");
            NorsariaFirebaseMessagingService.clearBadgeCount(this);
            notifyWebViewOfNotificationTap(title, body, actionUrl);
        }
    }

    /**
     * Calls the page's _handleNotificationTap with the three values quoted as JSON strings, null
     * becoming "", so text with quotes or newlines cannot break the script. Every failure path,
     * whether no WebView, an exception or a page without the handler, falls back to
     * storePendingNotificationTap.
     */
    private void notifyWebViewOfNotificationTap(String title, String body, String actionUrl) {
        try {
            runOnUiThread(() -> {
                try {
                    WebView webView = getBridge().getWebView();
                    if (webView != null) {
                        webView.evaluateJavascript(
                            "if(window.NorsariaPushNotifications){window.NorsariaPushNotifications._handleNotificationTap(" +
                            JSONObject.quote(title != null ? title : "") + "," +
                            JSONObject.quote(body != null ? body : "") + "," +
                            JSONObject.quote(actionUrl != null ? actionUrl : "") +
                            ");true;}",
                            // The script ends in true only when the page's handler took the tap;
                            // otherwise (e.g. the page has not loaded yet) the tap is stored.
                            result -> { if (!"true".equals(result)) storePendingNotificationTap(title, body, actionUrl); });
                    } else {
                        storePendingNotificationTap(title, body, actionUrl);
                    }
                } catch (Exception e) { storePendingNotificationTap(title, body, actionUrl); }
            });
        } catch (Exception e) { storePendingNotificationTap(title, body, actionUrl); }
    }

    /**
     * Keeps only the latest tap, since a new one overwrites the three keys. apply() writes to disk
     * asynchronously but updates the in-memory values at once, so the next
     * checkPendingNotificationTap sees the tap immediately.
     */
    private void storePendingNotificationTap(String title, String body, String actionUrl) {
        getSharedPreferences("norsaria_fcm_prefs", MODE_PRIVATE).edit()
            .putString("pending_notification_click", actionUrl != null ? actionUrl : "")
            .putString("pending_notification_title", title != null ? title : "")
            .putString("pending_notification_body", body != null ? body : "")
            .apply();
    }

    /**
     * Replays a stored tap only when its action is non-empty, so a tap stored with action ""
     * because both click_action and notification_type were absent is never replayed.
     */
    private void checkPendingNotificationTap() {
        try {
            SharedPreferences prefs = getSharedPreferences("norsaria_fcm_prefs", MODE_PRIVATE);
            String pendingAction = prefs.getString("pending_notification_click", "");
            if (!pendingAction.isEmpty()) {
                String title = prefs.getString("pending_notification_title", "");
                String body = prefs.getString("pending_notification_body", "");
                runOnUiThread(() -> {
                    try {
                        WebView webView = getBridge().getWebView();
                        if (webView != null) {
                            webView.evaluateJavascript(
                                "if(window.NorsariaPushNotifications){window.NorsariaPushNotifications._handleNotificationTap(" +
                                JSONObject.quote(title) + "," + JSONObject.quote(body) + "," + JSONObject.quote(pendingAction) +
                                ");true;}",
                                // Pending data is cleared only once the page's handler took the
                                // call, so a missing WebView or handler keeps it for a later check.
                                result -> { if ("true".equals(result)) prefs.edit().remove("pending_notification_click").remove("pending_notification_title").remove("pending_notification_body").apply(); });
                        }
                    } catch (Exception e) { Log.w(TAG, "Could not send pending notification tap: " + e.getMessage()); }
                });
            }
        } catch (Exception e) { Log.w(TAG, "Error checking pending notification tap: " + e.getMessage()); }
    }

    // ==========================================
    // APP UPDATE & FCM TOKEN CHECK
    // ==========================================
    private void checkAppUpdateAndFCMToken() {
        // Compares the installed versionCode with the one FcmTokenManager saved: when isAppUpdated
        // reports a change the token is marked for re-upload and the new version saved; when the
        // saved value is -1 only the current version is saved.
        try {
            FcmTokenManager manager = new FcmTokenManager(this);
            int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (manager.isAppUpdated(currentVersion)) {
                manager.markTokenForReUpload();
                manager.saveAppVersion(currentVersion);
            } else if (manager.getSavedAppVersion() == -1) {
                manager.saveAppVersion(currentVersion);
            }
        } catch (Exception e) { Log.w(TAG, "Error checking app update: " + e.getMessage()); }
    }

    /**
     * With no stored token it asks FirebaseMessaging for one and, in the asynchronous listener,
     * saves it and sends it to the page; a failed or empty result sends nothing. With a stored
     * token it is sent only when shouldSendTokenToServer allows.
     */
    private void checkPendingFCMToken() {
        try {
            FcmTokenManager manager = new FcmTokenManager(this);
            String token = manager.getToken();
            if (token == null) {
                try {
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            String t = task.getResult();
                            manager.saveToken(t);
                            sendTokenToWebView(t);
                        }
                    });
                } catch (Exception e) { Log.w(TAG, "Error requesting FCM token: " + e.getMessage()); }
                // Returns at once; the listener runs later, once the token request completes.
                return;
            }
            if (manager.shouldSendTokenToServer()) sendTokenToWebView(token);
        } catch (Exception e) { Log.w(TAG, "Error checking pending FCM token: " + e.getMessage()); }
    }

    private void sendTokenToWebView(String token) {
        // JSONObject.quote makes the token a valid JavaScript string literal, quotes included, for
        // both scripts below.
        final String jsToken = JSONObject.quote(token);
        runOnUiThread(() -> {
            try {
                WebView webView = getBridge().getWebView();
                if (webView != null) {
                    // Sent again 2 seconds later while the page has no handler for it yet.
                    webView.evaluateJavascript("if(window.NorsariaPushNotifications){window.NorsariaPushNotifications._handleNativeToken(" + jsToken + ");true;}",
                        result -> { if (!"true".equals(result)) mainHandler.postDelayed(() -> sendTokenToWebView(token), 2000); });
                } else {
                    // Without a WebView only one more attempt is made, and its result is not
                    // checked, so this path does not keep retrying.
                    mainHandler.postDelayed(() -> {
                        try {
                            WebView wv = getBridge().getWebView();
                            if (wv != null) wv.evaluateJavascript("if(window.NorsariaPushNotifications){window.NorsariaPushNotifications._handleNativeToken(" + jsToken + ");}", null);
                        } catch (Exception e) {}
                    }, 2000);
                }
            } catch (Exception e) { Log.w(TAG, "WebView not ready for token: " + e.getMessage()); }
        });
    }

    // ==========================================
    // NOTIFICATION CHANNEL
    // ==========================================
    private void createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26); older versions post
        // notifications without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH lets notifications on this channel make a sound and appear as
            // heads-up.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Norsaria Notifications", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Default notification channel for Norsaria Invests app");
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void requestNotificationPermission() {
        // TIRAMISU (Android 13) is where POST_NOTIFICATIONS became a runtime permission; older
        // versions need no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity is started, as
     * registerForActivityResult requires; requestNotificationPermission launches it from onCreate.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        isGranted -> {
            if (isGranted) Log.d(TAG, "Notification permission granted");
            else {
                Log.w(TAG, "Notification permission denied");
                // On denial only a long toast is shown; the permission is requested again only on
                // a later onCreate.
                Toast.makeText(this, "صلاحية الإشعارات مرفوضة. يمكنك تفعيلها من الإعدادات.", Toast.LENGTH_LONG).show();
            }
        }
    );

    // ==========================================
    // BRIDGE PLUGINS
    // ==========================================
    @CapacitorPlugin(name = "NorsariaNativeBridge")
    public static class NorsariaNativeBridge extends Plugin {
        /**
         * Plugin methods reach the activity through the static instance field. markTokenUploaded
         * and clearToken resolve with success even when instance is null, doing nothing in that
         * case, while getAppVersion and the badge methods reject with "Not available".
         */
        @PluginMethod public void markTokenUploaded(PluginCall call) {
            try { if (instance != null) new FcmTokenManager(instance.getApplicationContext()).markTokenUploadedToServer(); call.resolve(new JSObject().put("success", true)); }
            catch (Exception e) { call.reject("Failed: " + e.getMessage()); }
        }
        @PluginMethod public void getAppVersion(PluginCall call) {
            // Both values come from getPackageInfo for this package; versionCode is the same
            // integer that checkAppUpdateAndFCMToken compares.
            try { if (instance != null) call.resolve(new JSObject().put("versionCode", instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode).put("versionName", instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName)); else call.reject("Not available"); }
            catch (Exception e) { call.reject("Failed: " + e.getMessage()); }
        }
        @PluginMethod public void clearToken(PluginCall call) {
            try { if (instance != null) new FcmTokenManager(instance.getApplicationContext()).clearAll(); call.resolve(new JSObject().put("success", true)); }
            catch (Exception e) { call.reject("Failed: " + e.getMessage()); }
        }
        @PluginMethod public void getBadgeCount(PluginCall call) {
            try { if (instance != null) call.resolve(new JSObject().put("count", NorsariaFirebaseMessagingService.getBadgeCount(instance.getApplicationContext()))); else call.reject("Not available"); }
            catch (Exception e) { call.reject("Failed: " + e.getMessage()); }
        }
        @PluginMethod public void setBadgeCount(PluginCall call) {
            // A missing count argument becomes 0.
            try { if (instance != null) { NorsariaFirebaseMessagingService.setBadgeCount(instance.getApplicationContext(), call.getInt("count", 0)); call.resolve(new JSObject().put("success", true)); } else call.reject("Not available"); }
            catch (Exception e) { call.reject("Failed: " + e.getMessage()); }
        }
        @PluginMethod public void clearBadgeCount(PluginCall call) {
            try { if (instance != null) { NorsariaFirebaseMessagingService.clearBadgeCount(instance.getApplicationContext()); call.resolve(new JSObject().put("success", true)); } else call.reject("Not available"); }
            catch (Exception e) { call.reject("Failed: " + e.getMessage()); }
        }
        @PluginMethod public void savePref(PluginCall call) {
            // Writes to the same store as the JavaScript interface, with commit(), so the next
            // injection sees the value at once; a null value is stored as "", and only norsaria_
            // and sb- keys are ever copied back into localStorage.
            String k = call.getString("key"); String v = call.getString("value");
            if (k == null) { call.reject("key required"); return; }
            // instance is not null-checked here, so with no activity the call fails inside the try
            // and is rejected with the exception message.
            try { instance.getSharedPreferences(SESSION_PREFS, MODE_PRIVATE).edit().putString(k, v == null ? "" : v).commit(); call.resolve(new JSObject().put("success", true)); }
            catch (Exception e) { call.reject("Failed: " + e.getMessage()); }
        }
        @PluginMethod public void getPref(PluginCall call) {
            String k = call.getString("key");
            if (k == null) { call.reject("key required"); return; }
            // A missing key resolves with value null rather than rejecting.
            try { String v = instance.getSharedPreferences(SESSION_PREFS, MODE_PRIVATE).getString(k, null); call.resolve(new JSObject().put("value", v)); }
            catch (Exception e) { call.reject("Failed: " + e.getMessage()); }
        }
        @PluginMethod public void removePref(PluginCall call) {
            String k = call.getString("key");
            if (k == null) { call.reject("key required"); return; }
            try { instance.getSharedPreferences(SESSION_PREFS, MODE_PRIVATE).edit().remove(k).commit(); call.resolve(new JSObject().put("success", true)); }
            catch (Exception e) { call.reject("Failed: " + e.getMessage()); }
        }
        @PluginMethod public void getAllSessionPrefs(PluginCall call) {
            try {
                SharedPreferences p = instance.getSharedPreferences(SESSION_PREFS, MODE_PRIVATE);
                Map<String, ?> all = p.getAll();
                JSObject r = new JSObject();
                // Returns only norsaria_ keys, unlike getAll() on the JavaScript interface, which
                // also includes sb- keys.
                for (Map.Entry<String, ?> e : all.entrySet()) if (e.getKey().startsWith("norsaria_")) r.put(e.getKey(), String.valueOf(e.getValue()));
                call.resolve(r);
            } catch (Exception e) { call.reject("Failed: " + e.getMessage()); }
        }
        @PluginMethod public void clearAllSessionPrefs(PluginCall call) {
            try {
                SharedPreferences p = instance.getSharedPreferences(SESSION_PREFS, MODE_PRIVATE);
                SharedPreferences.Editor e = p.edit();
                // Removes only norsaria_ keys, leaving sb- keys stored and so still injected into
                // localStorage, unlike clearAll on the JavaScript interface, which removes both.
                for (Map.Entry<String, ?> en : p.getAll().entrySet()) if (en.getKey().startsWith("norsaria_")) e.remove(en.getKey());
                e.commit(); call.resolve(new JSObject().put("success", true));
            } catch (Exception e) { call.reject("Failed: " + e.getMessage()); }
        }
    }
}
