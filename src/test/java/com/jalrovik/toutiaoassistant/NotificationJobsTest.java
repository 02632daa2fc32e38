package com.jalrovik.toutiaoassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private static final String ORIGIN = "http://127.0.0.1:8765";
    private Application application;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void permissionIsRequestedAndItsResultReachesThePage() throws Exception {
        StartedApp app = StartedApp.start(ORIGIN, null);
        assertFalse(new JSONObject(app.bridge.getNotificationStatus()).getBoolean("permission_granted"));
        app.bridge.requestNotificationPermission();
        app.lastScript();
        assertEquals(NotificationBridge.REQUEST_POST_NOTIFICATIONS,
            shadowOf(app.activity).getLastRequestedPermission().requestCode);

        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.activity.onRequestPermissionsResult(NotificationBridge.REQUEST_POST_NOTIFICATIONS,
            new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        JSONObject status = StartedApp.detail(app.lastScript(), "notification-permission");
        assertTrue(status.getBoolean("permission_granted"));
        assertTrue(status.getBoolean("enabled"));
    }

    @Test
    public void localNotificationIsPostedAndItsTapOpensTheDeepLink() throws Exception {
        StartedApp app = StartedApp.start(ORIGIN, null);
        assertTrue(app.bridge.showLocalNotification("{\"body\":\"hi\"}").contains("permission_denied"));
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(app.bridge.showLocalNotification("{\"body\":\"  \"}").contains("empty_body"));
        assertTrue(app.bridge.showLocalNotification("not json").contains("invalid_payload"));

        JSONObject queued = new JSONObject(app.bridge.showLocalNotification("{\"title\":\"工作流\",\"body\":\"完成\","
            + "\"channel\":\"workflow\",\"deep_link\":\"/mobile/?tab=templates\",\"tag\":\"run-7\"}"));
        assertTrue(queued.getBoolean("queued"));
        int id = queued.getInt("notification_id");
        JSONObject result = StartedApp.detail(app.lastScript(), "notification-result");
        assertEquals(id, result.getInt("notification_id"));
        assertEquals("workflow", result.getString("channel"));

        Notification posted = notifications.getNotification("run-7", id);
        assertEquals("workflow", posted.getChannelId());
        assertEquals("工作流", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ORIGIN + "/mobile/?tab=templates", tap.getStringExtra(NotificationBridge.EXTRA_DEEP_LINK));
        app.controller.newIntent(tap);
        assertEquals(ORIGIN + "/mobile/?tab=templates", shadowOf(app.webView).getLastLoadedUrl());
    }

    @Test
    public void pushMessagesFollowTheTitleBodyChannelAndDeepLinkRules() {
        System.setProperty(MainActivity.ORIGIN_PROPERTY, ORIGIN);
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);

        Bundle dataOnly = new Bundle();
        dataOnly.putString("body", "  运行完成 ");
        dataOnly.putString("target_kind", "workflow_run");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        Bundle withNotification = new Bundle();
        withNotification.putString("gcm.n.e", "1");
        withNotification.putString("gcm.n.title", "账号");
        withNotification.putString("gcm.n.body", "积分到账");
        withNotification.putString("target_kind", "account");
        withNotification.putString("deep_link", "https://elsewhere.example/");
        service.onMessageReceived(new RemoteMessage(withNotification));
        Bundle noBody = new Bundle();
        noBody.putString("title", "空");
        service.onMessageReceived(new RemoteMessage(noBody));

        assertEquals(2, notifications.size());
        Notification workflow = notifications.getAllNotifications().get(0);
        assertEquals("文创", workflow.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("运行完成", workflow.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("workflow", workflow.getChannelId());
        assertEquals(ORIGIN + "/mobile/?tab=templates",
            shadowOf(workflow.contentIntent).getSavedIntent().getStringExtra(NotificationBridge.EXTRA_DEEP_LINK));
        Notification account = notifications.getAllNotifications().get(1);
        assertEquals("账号", account.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("account", account.getChannelId());
        assertEquals(ORIGIN + "/mobile/",
            shadowOf(account.contentIntent).getSavedIntent().getStringExtra(NotificationBridge.EXTRA_DEEP_LINK));
    }

    @Test
    public void pushTokenReachesTheDeviceRegistration() throws Exception {
        StartedApp app = StartedApp.start(ORIGIN, null);
        assertEquals("1.2.1", app.bridge.getAppVersion());
        JSONObject before = new JSONObject(app.bridge.getDeviceRegistration());
        assertEquals("local", before.getString("provider"));
        assertTrue(before.isNull("push_token"));

        Robolectric.setupService(PushMessagingService.class).onNewToken(" push-token-1 ");
        app.bridge.requestDeviceRegistration();
        JSONObject registration = StartedApp.detail(app.lastScript(), "device-registration");
        assertEquals(before.getString("device_id"), registration.getString("device_id"));
        assertEquals("fcm", registration.getString("provider"));
        assertEquals("push-token-1", registration.getString("push_token"));
        assertEquals("1.2.1", registration.getString("app_version"));
        assertEquals("android", registration.getString("platform"));
    }

    @Test
    @Config(shadows = SystemDownloads.class)
    public void apkUpdateIsDownloadedFollowedAndHandedToTheInstaller() throws Exception {
        StartedApp app = StartedApp.start(ORIGIN, null);
        String apk = ORIGIN + "/downloads/toutiao-1.2.2.apk";
        assertEquals(-1L, app.bridge.downloadApk("https://elsewhere.example/toutiao.apk"));
        assertEquals("none", status(app.bridge.getApkDownloadStatus(apk)));
        DownloadManager downloads = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric numbers downloads from 0, a device from 1: an earlier download takes the 0.
        downloads.enqueue(new DownloadManager.Request(Uri.parse(ORIGIN + "/earlier.bin")));
        long id = app.bridge.downloadApk(apk);
        assertTrue(id > 0);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads).getRequest(id));
        assertEquals(Uri.parse(apk), request.getUri());
        request.setStatus(DownloadManager.STATUS_RUNNING);
        assertEquals("downloading", status(app.bridge.getApkDownloadStatus(apk)));
        request.setStatus(DownloadManager.STATUS_FAILED);
        assertEquals("failed", status(app.bridge.getApkDownloadStatus(apk)));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("{\"status\":\"ready\",\"can_install\":false}", app.bridge.getApkDownloadStatus(apk));

        assertEquals("permission_required", status(app.bridge.installDownloadedApk(apk)));
        app.lastScript();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            shadowOf(app.activity).getNextStartedActivity().getAction());

        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "com.android.packageinstaller";
        installer.activityInfo.name = "InstallActivity";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(SystemDownloads.fileUri(id),
                "application/vnd.android.package-archive"), installer);
        assertEquals("opening_installer", status(app.bridge.installDownloadedApk(apk)));
        app.lastScript();
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.getAction());
        assertEquals(SystemDownloads.fileUri(id), started.getData());
    }

    private static String status(String json) throws Exception {
        return new JSONObject(json).getString("status");
    }

    /**
     * The system's download manager as the bridge reads it: Robolectric's records each request; this
     * adds the media type column and the content URI of a finished file that the real one gives.
     */
    @Implements(DownloadManager.class)
    public static class SystemDownloads extends ShadowDownloadManager {
        static Uri fileUri(long id) {
            return Uri.parse("content://downloads/all_downloads/" + id);
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(
                new String[] {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_MEDIA_TYPE});
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                ShadowRequest request = Shadow.extract(getRequest(id));
                cursor.addRow(new Object[] {request.getStatus(), request.getMimeType()});
            }
            return cursor;
        }

        @Implementation
        protected Uri getUriForDownloadedFile(long id) {
            return fileUri(id);
        }
    }
}
