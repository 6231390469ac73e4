/*
 * Drives MainActivity under Robolectric, launching it through AndroidHost and checking what it
 * hands the WebView and what it keeps in shared preferences. Most tests read the last script given
 * to the WebView from its shadow and answer it by invoking the shadow's saved evaluate callback by
 * hand, as the page would. Session data sits in norsaria_session_store, notification taps in
 * norsaria_fcm_prefs and tokens behind FcmTokenManager. Each test seeds the state it needs before
 * launch, and time passes only through idle.
 */
package com.norsaria.invests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application context, shared by the preference reads, FcmTokenManager and the badge
     * helpers.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The test reads this preferences file directly rather than through the activity, so the
     * assertions see what was actually written.
     */
    private final SharedPreferences session = context.getSharedPreferences("norsaria_session_store", Context.MODE_PRIVATE);

    /**
     * Advances the main looper's clock by the given time and runs each posted task that falls due
     * in that window; this is how the tests wait for delayed work.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The shadow is looked up on each call, so it reports the latest evaluated script after each
     * step.
     */
    private static ShadowWebView web(ActivityController<MainActivity> controller) {
        return shadowOf(controller.get().getBridge().getWebView());
    }

    /**
     * The script doubles as the failure message, so a failure shows what was evaluated; a null
     * script fails the assertion instead of throwing.
     */
    private static void assertPageGot(ActivityController<MainActivity> controller, String part) {
        String script = web(controller).getLastEvaluatedJavascript();
        assertTrue(script, script != null && script.contains(part));
    }

    /** Calls a method of a JavaScript interface by name, as the page does. */
    private static Object js(Object target, String name, Object... args) throws Exception {
        // Takes the first public method whose name and argument count match; argument types are
        // not compared, only the count.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // setAccessible lets the call go through when the class declaring the method is
                // not public.
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        // Reached only when no method matches, so a wrong name or argument count fails the test at
        // once.
        throw new NoSuchMethodException(name);
    }

    @Test
    public void startBuildsBridgeChannelAndAsksForNotifications() throws Exception {
        // Launch runs setup(), so the activity is created, started and resumed before these
        // checks.
        ActivityController<MainActivity> controller = AndroidHost.launch(AndroidHost.launcherIntent());
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();

        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getDatabaseEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("NorsariaStorage"));
        assertNotNull(activity.getBridge().getPlugin("NorsariaNativeBridge"));
        assertNotNull(activity.getBridge().getPlugin("Camera"));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("norsaria_notifications"));

        // The code of the recorded permission request is reused so the result reaches the activity
        // as the answer to its own request.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.POST_NOTIFICATIONS},
            new int[] {PackageManager.PERMISSION_DENIED});
        // A denial must produce a toast beginning with the expected denial text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("صلاحية الإشعارات مرفوضة"));

        // After destroy the static instance must be cleared.
        controller.pause().stop().destroy();
        assertNull(MainActivity.getInstance());
        // The 10 ms idle lets already-posted work finish. The script seen then must still be the
        // last one six seconds later, so no repeating task keeps writing to the page after
        // destroy.
        idle(10);
        String lastScript = shadowOf(webView).getLastEvaluatedJavascript();
        idle(6000);
        assertEquals(lastScript, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void sessionIsSavedEveryThreeSecondsAndOnPause() throws Exception {
        ActivityController<MainActivity> controller = AndroidHost.launch(AndroidHost.launcherIntent());
        // After two seconds of idle the page must have been asked for its storage as a stringified
        // object.
        idle(2000);
        assertPageGot(controller, "JSON.stringify(r)");
        // The answer is JSON-quoted because evaluateJavascript hands string results over as JSON
        // literals. Keys with both the norsaria_ and sb- prefixes must land in the store.
        web(controller).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"norsaria_a\":\"1\",\"sb-t\":\"x\"}"));
        assertEquals("1", session.getString("norsaria_a", null));
        assertEquals("x", session.getString("sb-t", null));

        // Pausing triggers another read, and its answer replaces the earlier value 1 with 2.
        controller.pause();
        web(controller).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"norsaria_a\":\"2\"}"));
        assertEquals("2", session.getString("norsaria_a", null));
    }

    @Test
    public void emptyAnswersLeaveTheStoreAsItIs() throws Exception {
        // commit() writes synchronously, so the value is in place before the activity starts.
        session.edit().putString("norsaria_a", "kept").commit();
        ActivityController<MainActivity> controller = AndroidHost.launch(AndroidHost.launcherIntent());
        // Each empty shape, from a null answer to a quoted empty object, goes through its own
        // pause so it can be checked alone.
        for (String answer : new String[] {null, "null", "", "\"{}\"", "{}"}) {
            controller.pause();
            web(controller).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            controller.resume();
        }
        // A single entry left shows that no answer added keys and none removed the seeded one.
        assertEquals(1, session.getAll().size());
        assertEquals("kept", session.getString("norsaria_a", null));
    }

    @Test
    public void resumeWritesStoredSessionBackIntoThePage() throws Exception {
        // Two prefixed keys and one that is not: only the first two may appear in the restore
        // script.
        session.edit().putString("norsaria_user", "u1").putString("sb-token", "t1").putString("other", "o").commit();
        ActivityController<MainActivity> controller = AndroidHost.launch(AndroidHost.launcherIntent());
        // The pause then resume cycle produces the restore script checked below.
        controller.pause().resume();
        String script = web(controller).getLastEvaluatedJavascript();
        assertTrue(script.contains("window.__NATIVE_SESSION_DATA__="));
        assertTrue(script.contains("\"norsaria_user\":\"u1\"") && script.contains("\"sb-token\":\"t1\""));
        // A key that the page holds, maybe newer than the native copy, is not overwritten.
        assertTrue(script.contains("if(localStorage.getItem(_k)===null)localStorage.setItem(_k,_d[_k])"));
        assertFalse(script.contains("other"));
    }

    @Test
    public void emptyStoreRunsNoRestoreScript() throws Exception {
        ActivityController<MainActivity> controller = AndroidHost.launch(AndroidHost.launcherIntent());
        // Six seconds of idle lets any periodic read run. Since no callback is answered, the store
        // stays empty, and resume must not write session data.
        idle(6000);
        controller.pause().resume();
        assertFalse(web(controller).getLastEvaluatedJavascript().contains("__NATIVE_SESSION_DATA__"));
    }

    @Test
    public void norsariaStorageServesThePage() throws Exception {
        ActivityController<MainActivity> controller = AndroidHost.launch(AndroidHost.launcherIntent());
        Object storage = web(controller).getJavascriptInterface("NorsariaStorage");

        // A null value is saved and later read back as an empty string. The unprefixed key other
        // is saved, but getAll leaves it out.
        js(storage, "save", "norsaria_a", "1");
        js(storage, "save", "sb-b", null);
        js(storage, "save", "other", "3");
        assertEquals("1", js(storage, "get", "norsaria_a"));
        assertEquals("", js(storage, "get", "sb-b"));
        assertEquals(true, js(storage, "has", "other"));
        JSONObject all = new JSONObject((String) js(storage, "getAll"));
        assertEquals(2, all.length());
        assertFalse(all.has("other"));

        // clearAll removes only the prefixed keys. other survives until it is removed by name,
        // after which get gives null rather than an empty string.
        js(storage, "clearAll");
        assertEquals(false, js(storage, "has", "norsaria_a"));
        assertEquals(false, js(storage, "has", "sb-b"));
        assertEquals(true, js(storage, "has", "other"));
        js(storage, "remove", "other");
        assertNull(js(storage, "get", "other"));
    }

    /**
     * Adds the extras a notification tap carries. The page call uses type deposit, but a
     * click_action extra takes its place, as the second tap below shows.
     */
    private static Intent tap(Intent intent) {
        return intent.putExtra("from_fcm_notification", true).putExtra("notification_title", "T")
            .putExtra("notification_body", "B").putExtra("notification_type", "deposit");
    }

    @Test
    public void notificationTapClearsBadgeAndReachesThePage() throws Exception {
        // A badge of 3 set before launch must drop to 0 once the tap intent is handled.
        NorsariaFirebaseMessagingService.setBadgeCount(context, 3);
        ActivityController<MainActivity> controller = AndroidHost.launch(tap(AndroidHost.launcherIntent()));
        assertEquals(0, NorsariaFirebaseMessagingService.getBadgeCount(context));
        assertPageGot(controller, "_handleNotificationTap(\"T\",\"B\",\"deposit\")");
        // On a cold start the page has no handler yet, so the tap waits for the pending-tap check.
        web(controller).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        // After the null answer the tap type waits as a pending click, and after 500 ms the page
        // is asked again with the same call.
        SharedPreferences fcm = context.getSharedPreferences("norsaria_fcm_prefs", Context.MODE_PRIVATE);
        assertEquals("deposit", fcm.getString("pending_notification_click", null));
        idle(500);
        assertPageGot(controller, "_handleNotificationTap(\"T\",\"B\",\"deposit\")");

        // The second tap reaches the running activity through newIntent, and click_action wallet
        // replaces the type in the page call.
        NorsariaFirebaseMessagingService.setBadgeCount(context, 2);
        controller.newIntent(tap(new Intent()).putExtra("click_action", "wallet"));
        assertEquals(0, NorsariaFirebaseMessagingService.getBadgeCount(context));
        assertPageGot(controller, "_handleNotificationTap(\"T\",\"B\",\"wallet\")");
    }

    @Test
    public void pendingTapIsDeliveredAfterStartAndRemoved() throws Exception {
        SharedPreferences fcm = context.getSharedPreferences("norsaria_fcm_prefs", Context.MODE_PRIVATE);
        // A click stored before launch reaches the page after 500 ms. Answering true signals the
        // page took it, and the stored key must then be gone.
        fcm.edit().putString("pending_notification_click", "news").putString("pending_notification_title", "T")
            .putString("pending_notification_body", "B").commit();
        ActivityController<MainActivity> controller = AndroidHost.launch(AndroidHost.launcherIntent());
        idle(500);
        assertPageGot(controller, "_handleNotificationTap(\"T\",\"B\",\"news\")");
        web(controller).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(fcm.contains("pending_notification_click"));
    }

    @Test
    public void updatedAppSendsStoredTokenAgain() throws Exception {
        // Stored version 0 differs from the app's version 1. Launch must save 1 and hand the
        // stored token to the page again, even though it was marked uploaded.
        FcmTokenManager manager = new FcmTokenManager(context);
        manager.saveToken("tok-1");
        manager.markTokenUploadedToServer();
        manager.saveAppVersion(0);
        ActivityController<MainActivity> controller = AndroidHost.launch(AndroidHost.launcherIntent());
        assertEquals(1, manager.getSavedAppVersion());
        idle(500);
        assertPageGot(controller, "_handleNativeToken(\"tok-1\")");
    }

    @Test
    public void uploadedTokenOfSameVersionIsNotSentAgain() throws Exception {
        FcmTokenManager manager = new FcmTokenManager(context);
        manager.saveToken("tok-1");
        // The version matches the app and the token is marked uploaded after saving, so no script
        // at all reaches the WebView within 500 ms.
        manager.saveAppVersion(1);
        manager.markTokenUploadedToServer();
        ActivityController<MainActivity> controller = AndroidHost.launch(AndroidHost.launcherIntent());
        idle(500);
        assertNull(web(controller).getLastEvaluatedJavascript());
        assertFalse(manager.shouldSendTokenToServer());
    }

    @Test
    public void withoutTokenFirebaseIsAskedAndItsFailureHandled() throws Exception {
        // With no stored token the activity asks Firebase. Here that request fails; the failure
        // must be logged under the activity's tag and no token saved.
        AndroidHost.launch(AndroidHost.launcherIntent());
        idle(500);
        assertTrue(ShadowLog.getLogsForTag("NorsariaMainActivity").stream()
            .anyMatch(log -> log.msg.startsWith("Error requesting FCM token")));
        assertNull(new FcmTokenManager(context).getToken());
    }
}
