package com.jalrovik.toutiaoassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ORIGIN = "http://127.0.0.1:8765";

    @Test
    public void startLoadsTheAppPageWithTheBridgeAndLeavingClosesIt() {
        StartedApp app = StartedApp.start(ORIGIN, null);
        System.out.println("page loaded: " + shadowOf(app.webView).getLastLoadedUrl());
        System.out.println("getAppVersion: " + app.bridge.getAppVersion());
        System.out.println("getNotificationStatus: " + app.bridge.getNotificationStatus());
        System.out.println("getDeviceRegistration: " + app.bridge.getDeviceRegistration());
        assertEquals(ORIGIN + "/mobile/", shadowOf(app.webView).getLastLoadedUrl());
        assertTrue(app.webView.getSettings().getJavaScriptEnabled());
        assertTrue(app.webView.getSettings().getDomStorageEnabled());
        assertTrue(app.activity.isTrustedAppPage());

        app.controller.pause().stop().destroy();
        assertFalse(app.activity.isTrustedAppPage());
        assertNull(shadowOf(app.webView).getJavascriptInterface(MainActivity.BRIDGE_NAME));
    }

    @Test
    public void offTheOriginEveryBridgeCallIsRefusedAndStartsNothing() {
        StartedApp app = StartedApp.start(ORIGIN, null);
        app.webView.loadUrl("https://elsewhere.example/mobile/");
        app.pageStarted();
        NotificationBridge bridge = app.bridge;
        assertFalse(bridge.storeSecureRefreshToken("token"));
        assertFalse(bridge.hasSecureRefreshToken());
        assertFalse(bridge.clearSecureRefreshToken());
        assertEquals("{}", bridge.getNotificationStatus());
        assertEquals("{}", bridge.getDeviceRegistration());
        assertEquals("", bridge.getAppVersion());
        assertEquals(-1L, bridge.downloadApk(ORIGIN + "/app.apk"));
        assertTrue(bridge.getApkDownloadStatus(ORIGIN + "/app.apk").contains("\"none\""));
        assertTrue(bridge.installDownloadedApk(ORIGIN + "/app.apk").contains("\"none\""));
        assertTrue(bridge.showLocalNotification("{\"body\":\"hi\"}").contains("untrusted_page"));
        bridge.requestAuthRefresh();
        bridge.requestAuthLogout();
        bridge.requestDeviceRegistration();
        bridge.requestNotificationPermission();
        bridge.exitApp();
        assertNull(app.lastScript());
        assertNull(shadowOf(app.activity).getLastRequestedPermission());
        assertFalse(app.activity.isFinishing());
    }

    @Test
    public void deepLinksOpenInAppPathsAndAnythingElseTheDefaultPage() {
        StartedApp app = StartedApp.start(ORIGIN, "/mobile/?tab=templates");
        assertEquals(ORIGIN + "/mobile/?tab=templates", shadowOf(app.webView).getLastLoadedUrl());

        Intent tap = new Intent(MainActivity.ACTION_OPEN_NOTIFICATION)
            .putExtra(NotificationBridge.EXTRA_DEEP_LINK, "https://elsewhere.example/mobile/");
        app.controller.newIntent(tap);
        assertEquals(ORIGIN + "/mobile/", shadowOf(app.webView).getLastLoadedUrl());

        assertEquals(ORIGIN + "/mobile/?tab=mine", MainActivity.sanitizeDeepLink(ORIGIN + "/mobile/?tab=mine"));
        assertEquals(ORIGIN + "/mobile/", MainActivity.sanitizeDeepLink("  "));
        assertEquals(ORIGIN + "/mobile/", MainActivity.sanitizeDeepLink("javascript:alert(1)"));
        assertEquals(ORIGIN + "/mobile/", MainActivity.sanitizeDeepLink("http://127.0.0.1:8765@elsewhere.example/"));
        assertTrue(MainActivity.isTrustedApkDownloadUri(Uri.parse(ORIGIN + "/downloads/app-1.2.2.apk")));
        assertFalse(MainActivity.isTrustedApkDownloadUri(Uri.parse("https://elsewhere.example/app.apk")));
        assertFalse(MainActivity.isTrustedApkDownloadUri(Uri.parse(ORIGIN + "/downloads/app.zip")));
    }

    @Test
    public void eventsReachThePageFromAnyThread() throws Exception {
        StartedApp app = StartedApp.start(ORIGIN, null);
        Thread worker = new Thread(() -> app.activity.onNativeEvent("auth-logout", "{\"status\":\"ok\"}"));
        worker.start();
        worker.join();
        assertEquals("window.dispatchEvent(new CustomEvent(\"auth-logout\", {detail: {\"status\":\"ok\"}}));",
            app.lastScript());
    }

    @Test
    public void exitFinishesTheActivity() {
        StartedApp app = StartedApp.start(ORIGIN, null);
        app.bridge.exitApp();
        app.lastScript();
        assertTrue(app.activity.isFinishing());
    }
}
