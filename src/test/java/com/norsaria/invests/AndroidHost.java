package com.norsaria.invests;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's Android host here: does what the device would do to start the app, and no more.
 * It launches the manifest's launcher activity as the launcher does, lets the app's timers run
 * and prints what the app set up. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

    /** Launches the launcher activity with the system WebView that a device has. */
    static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
        // Sets the package that WebView.getCurrentWebViewPackage reports, as a device with a
        // system WebView would.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Unchecked: a ClassCastException comes at the caller's get() if the component's class is
        // not a T.
        @SuppressWarnings("unchecked")
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, as a real launch does.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        // Returns null if the manifest has no launcher activity, and launch then fails on
        // getComponent().
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(launcherIntent()).get();
        // Six seconds lets the app's delayed and repeating main-thread tasks run, for example two
        // rounds of a three-second session save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        WebView webView = ((MainActivity) activity).getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);
        System.out.println("Started: " + activity.getClass().getName());
        System.out.println("JavaScript interfaces: androidBridge=" + shadow.getJavascriptInterface("androidBridge")
            + ", NorsariaStorage=" + shadow.getJavascriptInterface("NorsariaStorage"));
        System.out.println("DOM storage: " + webView.getSettings().getDomStorageEnabled()
            + ", database: " + webView.getSettings().getDatabaseEnabled());
        System.out.println("Last JavaScript handed to the WebView: " + shadow.getLastEvaluatedJavascript());
        System.out.println("Notification channel: " + activity.getSystemService(NotificationManager.class)
            .getNotificationChannel("norsaria_notifications"));
        // getLastRequestedPermission() is null if the app asked for nothing, so this line throws
        // then.
        System.out.println("Permission asked for: " + String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
