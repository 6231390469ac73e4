/*
 * Tests NorsariaFirebaseMessagingService and FcmTokenManager by calling the service's callbacks
 * directly with hand-built RemoteMessage objects. A received push is checked in three places: the
 * notification posted on the norsaria_notifications channel with its tap intent, the badge count
 * and its broadcast, and the script given to a running activity's WebView. Token tests check that
 * a new token is stored, flagged for upload and passed to the page. The last test walks the
 * manager's upload flag and version rules on their own.
 */
package com.norsaria.invests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Built through Robolectric so the service has its context before onMessageReceived or
     * onNewToken is called.
     */
    private final NorsariaFirebaseMessagingService service =
        Robolectric.buildService(NorsariaFirebaseMessagingService.class).create().get();

    /** A message as FCM hands it over: notification payload under gcm.n.*, data beside it. */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Arguments are read as key and value pairs, so an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    private String lastPageScript(WebView webView) {
        // Pending main-looper tasks run before the read, so a script posted to the page from the
        // service is seen.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pushShowsNotificationCountsBadgeAndReachesThePage() throws Exception {
        WebView webView = AndroidHost.<MainActivity>launch(AndroidHost.launcherIntent()).get().getBridge().getWebView();
        // The data title must win over the notification title, while body and click_action come
        // from the gcm.n. fields, as the tap intent assertions show.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Note title", "gcm.n.body", "Note body",
            "gcm.n.click_action", "note_action", "title", "Data title", "type", "profit"));

        List<Notification> shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("norsaria_notifications", notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("from_fcm_notification", false));
        assertEquals("Data title", tap.getStringExtra("notification_title"));
        assertEquals("Note body", tap.getStringExtra("notification_body"));
        assertEquals("note_action", tap.getStringExtra("click_action"));
        assertEquals("profit", tap.getStringExtra("notification_type"));

        assertEquals(1, NorsariaFirebaseMessagingService.getBadgeCount(context));
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // The last broadcast is taken, so the badge update must be the most recent one sent.
        Intent badge = broadcasts.get(broadcasts.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(1, badge.getIntExtra("badge_count", -1));

        assertTrue(lastPageScript(webView).contains("_handleForegroundMessage(\"Data title\",\"Note body\",\"note_action\")"));
    }

    @Test
    public void messageWithoutTitleOrBodyShowsNothing() {
        // A message with only a data type and no title or body posts nothing and leaves the badge
        // at 0.
        service.onMessageReceived(message("type", "silent"));
        assertTrue(shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals(0, NorsariaFirebaseMessagingService.getBadgeCount(context));
    }

    @Test
    public void newTokenIsSavedForUploadAndReachesThePage() throws Exception {
        FcmTokenManager manager = new FcmTokenManager(context);
        WebView webView = AndroidHost.<MainActivity>launch(AndroidHost.launcherIntent()).get().getBridge().getWebView();
        // The flag is marked uploaded before onNewToken, so the true result below shows that a new
        // token makes it due for upload again.
        manager.markTokenUploadedToServer();
        service.onNewToken("tok-new");
        assertEquals("tok-new", manager.getToken());
        assertTrue(manager.shouldSendTokenToServer());
        assertTrue(lastPageScript(webView).contains("_handleNativeToken(\"tok-new\")"));
    }

    @Test
    public void tokenManagerFlagsAndVersionRules() {
        FcmTokenManager manager = new FcmTokenManager(context);
        assertFalse(manager.shouldSendTokenToServer());
        // An empty token is stored as null, so the manager reports no token.
        manager.saveToken("");
        assertEquals(null, manager.getToken());

        manager.saveToken("t");
        assertTrue(manager.shouldSendTokenToServer());
        manager.markTokenUploadedToServer();
        assertFalse(manager.shouldSendTokenToServer());
        // Saving the same token again makes it due once more, so any save resets the flag, not
        // only a changed value.
        manager.saveToken("t");
        assertTrue(manager.shouldSendTokenToServer());
        manager.markTokenUploadedToServer();
        manager.markTokenForReUpload();
        assertTrue(manager.shouldSendTokenToServer());

        // With nothing saved the version reads -1, as clearAll shows later, so 4 counts as an
        // update. After saving 4 it no longer does, while 5 still does.
        assertTrue(manager.isAppUpdated(4));
        manager.saveAppVersion(4);
        assertFalse(manager.isAppUpdated(4));
        assertTrue(manager.isAppUpdated(5));
        manager.clearAll();
        assertEquals(-1, manager.getSavedAppVersion());
        assertEquals(null, manager.getToken());
    }
}
