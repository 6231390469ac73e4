/*
 * Exercises the NorsariaNativeBridge Capacitor plugin through the bridge's message handler, the
 * path the page's JavaScript takes. call posts a plugin message on the androidBridge interface and
 * waits for a task queued on the bridge. It then runs the main looper and parses the JSON inside
 * the window.Capacitor.fromNative script the bridge evaluated. Each test launches MainActivity in
 * start and checks plugin answers against FcmTokenManager, the badge helpers or the session
 * preferences. The last test checks the Camera plugin and the FileProvider paths.
 */
package com.norsaria.invests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set again in start before each test, from the freshly launched activity.
     */
    private Bridge bridge;

    @Before
    public void start() throws Exception {
        bridge = AndroidHost.<MainActivity>launch(AndroidHost.launcherIntent()).get().getBridge();
    }

    /** Calls NorsariaNativeBridge as native-bridge.js does and returns what the page receives. */
    private JSONObject call(String method, String options) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // The message mirrors a page call with callbackId 7, plugin and method names, and the
        // options inlined as raw text, so options must itself be valid JSON.
        handler.postMessage("{\"callbackId\":\"7\",\"pluginId\":\"NorsariaNativeBridge\",\"methodName\":\"" + method
            + "\",\"options\":" + options + ",\"type\":\"message\"}");
        CountDownLatch done = new CountDownLatch(1);
        // A task queued with bridge.execute counts the latch down when it runs; the test waits up
        // to ten seconds for it.
        bridge.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling the main looper lets the answer script reach the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.Capacitor.fromNative("));
        // The text between the first ( and the last ) is the JSON answer, and its methodName must
        // echo the method called.
        JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        assertEquals(method, answer.getString("methodName"));
        return answer;
    }

    @Test
    public void tokenAndVersionMethods() throws Exception {
        FcmTokenManager manager = new FcmTokenManager(context);
        manager.saveToken("tok-1");
        assertTrue(manager.shouldSendTokenToServer());
        // markTokenUploaded answers with success and clears the upload flag that saveToken set.
        assertTrue(call("markTokenUploaded", "{}").getJSONObject("data").getBoolean("success"));
        assertFalse(manager.shouldSendTokenToServer());

        JSONObject version = call("getAppVersion", "{}").getJSONObject("data");
        // The expected values are the app's build version code 1 and name 1.0.
        assertEquals(1, version.getInt("versionCode"));
        assertEquals("1.0", version.getString("versionName"));

        call("clearToken", "{}");
        assertNull(manager.getToken());
    }

    @Test
    public void badgeMethodsKeepTheCountAtZeroOrMore() throws Exception {
        call("setBadgeCount", "{\"count\":5}");
        assertEquals(5, call("getBadgeCount", "{}").getJSONObject("data").getInt("count"));
        // A negative count of -3 ends as 0, not as a negative badge.
        call("setBadgeCount", "{\"count\":-3}");
        assertEquals(0, NorsariaFirebaseMessagingService.getBadgeCount(context));
        NorsariaFirebaseMessagingService.setBadgeCount(context, 2);
        call("clearBadgeCount", "{}");
        assertEquals(0, NorsariaFirebaseMessagingService.getBadgeCount(context));
    }

    @Test
    public void sessionPrefMethodsTouchNorsariaKeys() throws Exception {
        call("savePref", "{\"key\":\"norsaria_a\",\"value\":\"1\"}");
        call("savePref", "{\"key\":\"sb-b\",\"value\":\"2\"}");
        assertEquals("1", call("getPref", "{\"key\":\"norsaria_a\"}").getJSONObject("data").getString("value"));
        // sb-b was saved too, yet the result holds only norsaria_a, so this method leaves out sb-
        // keys.
        JSONObject all = call("getAllSessionPrefs", "{}").getJSONObject("data");
        assertEquals(1, all.length());
        assertEquals("1", all.getString("norsaria_a"));

        call("clearAllSessionPrefs", "{}");
        // After clearAllSessionPrefs, getPref answers with no value field at all; removePref then
        // deletes sb-b, and the store must end up empty.
        assertFalse(call("getPref", "{\"key\":\"norsaria_a\"}").getJSONObject("data").has("value"));
        call("removePref", "{\"key\":\"sb-b\"}");
        assertTrue(context.getSharedPreferences("norsaria_session_store", Context.MODE_PRIVATE).getAll().isEmpty());

        // Each method that needs a key, called with a value but no key, must answer with failure
        // and the message key required.
        for (String method : new String[] {"savePref", "getPref", "removePref"}) {
            JSONObject answer = call(method, "{\"value\":\"1\"}");
            assertFalse(answer.getBoolean("success"));
            assertEquals("key required", answer.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void cameraPluginAndItsFileProvider() {
        assertNotNull(bridge.getPlugin("Camera"));
        // The authority is the package name plus .fileprovider. Cache files map under
        // my_cache_images, and external Pictures files map under my_images/Pictures.
        String authority = context.getPackageName() + ".fileprovider";
        Uri cached = FileProvider.getUriForFile(context, authority, new File(context.getCacheDir(), "photo.jpg"));
        assertEquals("content://com.norsaria.invests.fileprovider/my_cache_images/photo.jpg", cached.toString());
        Uri external = FileProvider.getUriForFile(context, authority, new File(context.getExternalFilesDir("Pictures"), "p.jpg"));
        assertEquals("content://com.norsaria.invests.fileprovider/my_images/Pictures/p.jpg", external.toString());
    }
}
