/*
 * Connects a WebView page to Android services: JavaScript calls the @JavascriptInterface methods,
 * and each one first checks isTrustedAppPage, returning an empty or negative result otherwise.
 * Results go back as a JSON string return value or later through emitEvent and emitAuthResult,
 * which hand an event name and JSON payload to the EventListener. Auth work runs on one daemon
 * thread through NativeAuthSessionStore, while notification, settings and installer work is posted
 * to the main looper. A private SharedPreferences file holds the device id, the FCM token and the
 * last APK download id and URL. The static helpers that use it are also called by
 * PushMessagingService.
 */
package com.jalrovik.toutiaoassistant;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationBridge {
    public static final String CHANNEL_GENERAL = "general";
    public static final String CHANNEL_WORKFLOW = "workflow";
    public static final String CHANNEL_ACCOUNT = "account";
    /**
     * Intent extra key under which createContentIntent stores the deep link after
     * MainActivity.sanitizeDeepLink has processed it.
     */
    public static final String EXTRA_DEEP_LINK = "notification_deep_link";
    /**
     * Request code passed to requestPermissions; handlesPermissionResult claims only results that
     * carry this code.
     */
    public static final int REQUEST_POST_NOTIFICATIONS = 9371;

    /**
     * preferencesFor always opens this file from the application context, so instance methods and
     * static helpers read and write the same values.
     */
    private static final String PREFS_NAME = "native_notifications";
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String FCM_TOKEN_KEY = "fcm_token";
    /**
     * The download id and its URL are stored as a pair; inspectApkDownload reports a download only
     * when the caller's URL string equals the stored one exactly.
     */
    private static final String APK_DOWNLOAD_ID_KEY = "apk_download_id";
    private static final String APK_DOWNLOAD_URL_KEY = "apk_download_url";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    /**
     * Limits applied by trim after surrounding whitespace is stripped; the title limit also bounds
     * notification tags.
     */
    private static final int MAX_TITLE_LENGTH = 80;
    private static final int MAX_BODY_LENGTH = 2000;
    /**
     * One counter per process supplies both notification ids and PendingIntent request codes, for
     * the bridge and the push service alike; it starts at 1000.
     */
    private static final AtomicInteger NEXT_NOTIFICATION_ID = new AtomicInteger(1000);

    /**
     * Receives asynchronous results as an event name plus a JSON string; emitEvent calls it on the
     * main thread, while emitAuthResult calls it on whichever thread produced the auth result.
     */
    public interface EventListener {
        void onNativeEvent(String eventName, String payloadJson);
    }

    private final Activity activity;
    private final EventListener eventListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final NativeAuthSessionStore authSessionStore;
    /**
     * A single worker runs refresh and logout one after another and keeps them off the calling
     * thread; as a daemon thread it does not keep the process alive.
     */
    private final ExecutorService authExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mobile-auth-session");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Channels are created and an FCM token fetch is started as soon as the bridge exists, so
     * later notifications and registration payloads can rely on them.
     */
    public NotificationBridge(Activity activity, EventListener eventListener) {
        this.activity = activity;
        this.eventListener = eventListener;
        this.authSessionStore = new NativeAuthSessionStore(activity.getApplicationContext());
        createNotificationChannels(activity);
        refreshFcmToken(activity);
    }

    @JavascriptInterface
    public boolean hasSecureRefreshToken() {
        // A page that fails isTrustedAppPage gets false without the store being consulted.
        return isTrustedAppPage() && authSessionStore.hasRefreshToken();
    }

    @JavascriptInterface
    public boolean storeSecureRefreshToken(String value) {
        return isTrustedAppPage() && authSessionStore.saveRefreshToken(value);
    }

    @JavascriptInterface
    public boolean clearSecureRefreshToken() {
        return isTrustedAppPage() && authSessionStore.clearRefreshToken();
    }

    /**
     * Returns nothing; the result of refreshSession arrives later as an "auth-refresh" event.
     */
    @JavascriptInterface
    public void requestAuthRefresh() {
        if (!isTrustedAppPage()) {
            return;
        }
        try {
            authExecutor.execute(() -> emitAuthResult("auth-refresh", authSessionStore.refreshSession()));
        } catch (RuntimeException error) {
            emitAuthResult("auth-refresh", authResult("unavailable"));
        }
    }

    @JavascriptInterface
    public void requestAuthLogout() {
        if (!isTrustedAppPage()) {
            return;
        }
        try {
            authExecutor.execute(() -> emitAuthResult("auth-logout", authSessionStore.logout()));
        } catch (RuntimeException error) {
            // When the worker cannot take the task, logout clears the stored refresh token on this
            // thread and reports "local_only" if that worked or "storage_error" if not, with
            // server_revoked set to false.
            boolean localCleared = authSessionStore.clearRefreshToken();
            JSONObject result = authResult(localCleared
                ? "local_only"
                : "storage_error");
            try {
                result.put("local_cleared", localCleared);
                result.put("server_revoked", false);
            } catch (JSONException ignored) {
            }
            emitAuthResult("auth-logout", result);
        }
    }

    /**
     * shutdownNow interrupts a running auth task; after this call, refresh and logout requests go
     * to their fallback branches.
     */
    public void close() {
        authExecutor.shutdownNow();
    }

    /**
     * Gate for every JavaScript entry point: any host activity other than MainActivity fails it,
     * and otherwise MainActivity decides.
     */
    private boolean isTrustedAppPage() {
        return activity instanceof MainActivity && ((MainActivity) activity).isTrustedAppPage();
    }

    /**
     * The page is checked again when the result is ready, so a result finished after the page
     * changed is dropped; the listener is called directly, not posted.
     */
    private void emitAuthResult(String eventName, JSONObject payload) {
        if (isTrustedAppPage() && eventListener != null) {
            eventListener.onNativeEvent(eventName, payload.toString());
        }
    }

    /**
     * Builds a {"status": ...} object; a JSONException from put is swallowed, which would leave
     * the object empty.
     */
    static JSONObject authResult(String status) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("status", status);
        } catch (JSONException ignored) {
        }
        return payload;
    }

    @JavascriptInterface
    public String getNotificationStatus() {
        if (!isTrustedAppPage()) {
            return "{}";
        }
        // permission_required is true only from Android 13, where POST_NOTIFICATIONS is a runtime
        // permission; below that permissionGranted is always true, so enabled depends only on the
        // system setting.
        boolean permissionRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
        boolean permissionGranted = hasNotificationPermission(activity);
        boolean enabled = permissionGranted && NotificationManagerCompat.from(activity).areNotificationsEnabled();
        JSONObject object = new JSONObject();
        try {
            object.put("supported", true);
            object.put("permission_required", permissionRequired);
            object.put("permission_granted", permissionGranted);
            object.put("enabled", enabled);
            // provider reports "fcm" as soon as a FirebaseApp exists, even before any token has
            // been stored.
            object.put("provider", hasFirebaseConfiguration(activity) ? "fcm" : "local");
        } catch (JSONException ignored) {
        }
        return object.toString();
    }

    @JavascriptInterface
    public String getAppVersion() {
        return isTrustedAppPage() ? "1.2.1" : "";
    }

    /**
     * Returns the DownloadManager id, or -1 when the page fails the check, MainActivity rejects
     * the URI, the URI has no last path segment, the service is missing, or enqueueing fails; the
     * id and URL are saved so status and install calls can find this download.
     */
    @JavascriptInterface
    public long downloadApk(String rawUrl) {
        if (!isTrustedAppPage()) {
            return -1L;
        }
        try {
            Uri uri = Uri.parse(rawUrl == null ? "" : rawUrl);
            if (!MainActivity.isTrustedApkDownloadUri(uri)) {
                return -1L;
            }
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                return -1L;
            }
            String fileName = uri.getLastPathSegment();
            if (TextUtils.isEmpty(fileName)) {
                return -1L;
            }
            DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle("文创助手更新")
                .setDescription("正在下载新版 Android 安装包")
                .setMimeType(APK_MIME_TYPE)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // From Android 10 the file goes to the shared Downloads folder; on older versions it
            // goes to the app's own external Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            } else {
                request.setDestinationInExternalFilesDir(
                    activity, Environment.DIRECTORY_DOWNLOADS, fileName);
            }
            long id = manager.enqueue(request);
            if (id <= 0) {
                return -1L;
            }
            // Saving a new id replaces the previous pair, so only the most recent download is
            // tracked.
            preferencesFor(activity).edit()
                .putLong(APK_DOWNLOAD_ID_KEY, id)
                .putString(APK_DOWNLOAD_URL_KEY, uri.toString())
                .apply();
            return id;
        } catch (IllegalArgumentException | SecurityException error) {
            return -1L;
        }
    }

    @JavascriptInterface
    public String getApkDownloadStatus(String rawUrl) {
        // Returns {"status", "can_install"}; a page that fails the check always sees "none".
        return isTrustedAppPage()
            ? inspectApkDownload(rawUrl).toJson().toString()
            : new ApkDownload("none", false).toJson().toString();
    }

    @JavascriptInterface
    public String installDownloadedApk(String rawUrl) {
        if (!isTrustedAppPage()) {
            return new ApkDownload("none", false).toJson().toString();
        }
        // Only a "ready" download goes further; any other status is returned unchanged so the page
        // can keep polling or show the state.
        ApkDownload download = inspectApkDownload(rawUrl);
        if (!"ready".equals(download.status)) {
            return download.toJson().toString();
        }
        // From Android 8 installing needs the per-app unknown-sources grant; the settings screen
        // is opened and "permission_required" returned, so the page must call again after the user
        // returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            mainHandler.post(this::openUnknownAppsSettings);
            return new ApkDownload("permission_required", false).toJson().toString();
        }
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(download.uri, APK_MIME_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The installer is resolved before posting so the caller learns at once when none exists.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return new ApkDownload("installer_unavailable", false).toJson().toString();
        }
        // The start runs on the main thread after the reply has been returned, so a failure there
        // can only be shown as a toast.
        mainHandler.post(() -> {
            try {
                activity.startActivity(intent);
            } catch (SecurityException | ActivityNotFoundException error) {
                Toast.makeText(activity, "系统未允许打开安装程序，请检查安装来源设置", Toast.LENGTH_LONG).show();
            }
        });
        return new ApkDownload("opening_installer", true).toJson().toString();
    }

    /**
     * Maps the stored download to a status: "none" for a rejected or non-matching URL or a missing
     * row, "downloading" for pending, running or paused, "failed" for other unsuccessful states
     * and errors, "invalid" when the finished file is not an APK content URI, and "ready" with
     * that URI otherwise.
     */
    private ApkDownload inspectApkDownload(String rawUrl) {
        Uri uri;
        try {
            uri = Uri.parse(rawUrl == null ? "" : rawUrl);
        } catch (IllegalArgumentException error) {
            return new ApkDownload("none", false);
        }
        if (!MainActivity.isTrustedApkDownloadUri(uri)) {
            return new ApkDownload("none", false);
        }
        SharedPreferences preferences = preferencesFor(activity);
        long id = preferences.getLong(APK_DOWNLOAD_ID_KEY, -1L);
        String storedUrl = preferences.getString(APK_DOWNLOAD_URL_KEY, "");
        // Example: with id 42 saved for URL A, a query for URL B returns "none" instead of
        // reporting download 42.
        if (id <= 0 || !uri.toString().equals(storedUrl)) {
            return new ApkDownload("none", false);
        }
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            return new ApkDownload("failed", false);
        }
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        try (Cursor cursor = manager.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return new ApkDownload("none", false);
            }
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (statusIndex < 0) {
                return new ApkDownload("failed", false);
            }
            int status = cursor.getInt(statusIndex);
            if (status == DownloadManager.STATUS_PENDING
                || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED) {
                return new ApkDownload("downloading", false);
            }
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                return new ApkDownload("failed", false);
            }
            int mediaTypeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
            String mediaType = mediaTypeIndex >= 0 ? cursor.getString(mediaTypeIndex) : null;
            Uri localUri = manager.getUriForDownloadedFile(id);
            if (!APK_MIME_TYPE.equalsIgnoreCase(mediaType)
                || localUri == null
                || !ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(localUri.getScheme())) {
                return new ApkDownload("invalid", false);
            }
            // Before Android 8 there is no per-app install grant, so permission counts as given.
            boolean installPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
            return new ApkDownload("ready", installPermission, localUri);
        } catch (SecurityException | IllegalArgumentException error) {
            return new ApkDownload("failed", false);
        }
    }

    /**
     * Tries the per-app unknown-sources screen, then the app details screen, then shows a toast;
     * it starts activities and shows toasts, which is why callers post it to the main thread.
     */
    private void openUnknownAppsSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException error) {
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + activity.getPackageName()));
            try {
                activity.startActivity(fallback);
            } catch (ActivityNotFoundException | SecurityException fallbackError) {
                Toast.makeText(activity, "请在系统应用设置中允许文创安装未知应用", Toast.LENGTH_LONG).show();
            }
        }
    }

    @JavascriptInterface
    public void exitApp() {
        if (!isTrustedAppPage()) {
            return;
        }
        // finish has to run on the main thread, so it is posted instead of being called from the
        // JavaScript thread.
        mainHandler.post(activity::finish);
    }

    @JavascriptInterface
    public String getDeviceRegistration() {
        return isTrustedAppPage() ? buildDeviceRegistration().toString() : "{}";
    }

    /**
     * Exactly one "device-registration" event follows: at once when Firebase is absent or getToken
     * throws, otherwise when the token task completes, successfully or not, with any returned
     * token saved first.
     */
    @JavascriptInterface
    public void requestDeviceRegistration() {
        if (!isTrustedAppPage()) {
            return;
        }
        if (!hasFirebaseConfiguration(activity)) {
            emitEvent("device-registration", buildDeviceRegistration().toString());
            return;
        }
        try {
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        saveFcmToken(activity, task.getResult());
                    }
                    emitEvent("device-registration", buildDeviceRegistration().toString());
                });
        } catch (RuntimeException ignored) {
            emitEvent("device-registration", buildDeviceRegistration().toString());
        }
    }

    /**
     * The answer is a "notification-permission" event: sent at once when no runtime permission is
     * needed or it is already held, otherwise sent by handlesPermissionResult after the system
     * dialog.
     */
    @JavascriptInterface
    public void requestNotificationPermission() {
        if (!isTrustedAppPage()) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            emitEvent("notification-permission", getNotificationStatus());
            return;
        }
        if (hasNotificationPermission(activity)) {
            emitEvent("notification-permission", getNotificationStatus());
            return;
        }
        mainHandler.post(() -> activity.requestPermissions(
            new String[] {Manifest.permission.POST_NOTIFICATIONS},
            REQUEST_POST_NOTIFICATIONS));
    }

    /**
     * Returns either an error JSON or a "queued" object with the notification id; the notification
     * itself is posted on the main thread and its outcome is emitted as "notification-result".
     */
    @JavascriptInterface
    public String showLocalNotification(String payloadJson) {
        if (!isTrustedAppPage()) {
            return error("untrusted_page");
        }
        final JSONObject payload;
        try {
            // A null payload is parsed as an empty string, which JSONObject rejects, so it is
            // reported as invalid_payload.
            payload = new JSONObject(payloadJson == null ? "" : payloadJson);
        } catch (JSONException error) {
            return error("invalid_payload");
        }
        // Title and body are trimmed and cut to 80 and 2000 characters; a body that is blank after
        // trimming is refused before any permission check.
        String title = trim(payload.optString("title", "文创"), MAX_TITLE_LENGTH);
        String body = trim(payload.optString("body", ""), MAX_BODY_LENGTH);
        if (TextUtils.isEmpty(body)) {
            return error("empty_body");
        }
        // A permission denial is both returned and emitted as an event.
        if (!hasNotificationPermission(activity)) {
            emitEvent("notification-result", error("permission_denied"));
            return error("permission_denied");
        }
        // Unknown or missing channel names fall back to general.
        final String channelId = channelFor(payload.optString("channel", CHANNEL_GENERAL));
        final String deepLink = payload.optString("deep_link", "");
        // The id is taken before posting so the queued reply and the later result event report the
        // same number.
        final int notificationId = nextNotificationId();
        final String tag = trim(payload.optString("tag", ""), MAX_TITLE_LENGTH);
        mainHandler.post(() -> {
            boolean shown = showNotification(activity, title, body, channelId, deepLink, tag, notificationId);
            // showNotification checks permission again on the main thread, so a permission revoked
            // between the two checks ends here as permission_denied.
            if (!shown) {
                emitEvent("notification-result", error("permission_denied"));
                return;
            }
            JSONObject result = new JSONObject();
            try {
                result.put("ok", true);
                result.put("notification_id", notificationId);
                result.put("channel", channelId);
            } catch (JSONException ignored) {
            }
            emitEvent("notification-result", result.toString());
        });
        JSONObject queued = new JSONObject();
        try {
            queued.put("ok", true);
            queued.put("queued", true);
            queued.put("notification_id", notificationId);
        } catch (JSONException ignored) {
        }
        return queued.toString();
    }

    /**
     * Static entry point for callers without a bridge instance, such as the push service; it trims
     * input, falls back on channel names and allocates ids as showLocalNotification does, but
     * shows the notification at once on the calling thread.
     */
    public static boolean showNotification(Context context, String title, String body, String requestedChannel,
                                           String deepLink, String tag) {
        return showNotification(context, trim(title, MAX_TITLE_LENGTH), trim(body, MAX_BODY_LENGTH),
            channelFor(requestedChannel), deepLink, trim(tag, MAX_TITLE_LENGTH), nextNotificationId());
    }

    public static void saveFcmToken(Context context, String token) {
        // Tokens are trimmed and capped at 4096 characters; null or blank tokens return early, so
        // a stored token is never replaced by an empty one.
        String normalizedToken = trim(token, 4096);
        if (TextUtils.isEmpty(normalizedToken)) {
            return;
        }
        preferencesFor(context)
            .edit()
            .putString(FCM_TOKEN_KEY, normalizedToken)
            .apply();
    }

    /**
     * Returns false for other request codes so the host can route them elsewhere; grantResults is
     * not read, because the current status is queried again instead.
     */
    public boolean handlesPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_POST_NOTIFICATIONS) {
            return false;
        }
        emitEvent("notification-permission", getNotificationStatus());
        return true;
    }

    /**
     * A random UUID is created and saved on first use, so the same device id is reported on later
     * calls and launches while the preferences survive.
     */
    private JSONObject buildDeviceRegistration() {
        SharedPreferences preferences = preferencesFor(activity);
        String deviceId = preferences.getString(DEVICE_ID_KEY, null);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        }
        String pushToken = preferences.getString(FCM_TOKEN_KEY, null);
        JSONObject object = new JSONObject();
        try {
            object.put("platform", "android");
            object.put("device_id", deviceId);
            // provider is "local" only when there is neither a stored token nor a FirebaseApp; a
            // token stored on an earlier run keeps it "fcm".
            object.put("provider", TextUtils.isEmpty(pushToken) && !hasFirebaseConfiguration(activity)
                ? "local" : "fcm");
            // A missing token is sent as JSON null, not as an empty string.
            object.put("push_token", TextUtils.isEmpty(pushToken) ? JSONObject.NULL : pushToken);
            // Embeds the same object getNotificationStatus returns, parsed back from its string
            // form.
            object.put("notifications", new JSONObject(getNotificationStatus()));
            object.put("app_version", "1.2.1");
        } catch (JSONException ignored) {
        }
        return object;
    }

    /**
     * Unlike requestDeviceRegistration, this emits no event and stores the token only when the
     * task succeeds.
     */
    private void refreshFcmToken(Context context) {
        if (!hasFirebaseConfiguration(context)) {
            return;
        }
        try {
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> saveFcmToken(context, token));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Events are always posted to the main looper, so listeners run on the UI thread in posting
     * order.
     */
    private void emitEvent(String eventName, String payloadJson) {
        if (eventListener == null) {
            return;
        }
        mainHandler.post(() -> eventListener.onNativeEvent(eventName, payloadJson));
    }

    private static SharedPreferences preferencesFor(Context context) {
        return context.getApplicationContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Firebase counts as configured only when at least one FirebaseApp exists; a runtime error
     * counts as not configured.
     */
    private static boolean hasFirebaseConfiguration(Context context) {
        try {
            return !FirebaseApp.getApps(context).isEmpty();
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Both entry points end here: body and permission are checked, channels are ensured, and an
     * auto-cancelling notification is built whose tap reopens MainActivity with the deep link.
     */
    private static boolean showNotification(Context context, String title, String body,
                                            String channelId, String deepLink, String tag,
                                            int notificationId) {
        if (TextUtils.isEmpty(body) || !hasNotificationPermission(context)) {
            return false;
        }
        // This can run before any bridge exists, as from the push service, so channels are ensured
        // here as well.
        createNotificationChannels(context);
        PendingIntent intent = createContentIntent(context, deepLink, notificationId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(TextUtils.isEmpty(title) ? "文创" : title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(priorityFor(channelId))
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(intent)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // An empty tag is passed as null, so such a notification is identified by its id alone.
        manager.notify(TextUtils.isEmpty(tag) ? null : tag, notificationId, builder.build());
        return true;
    }

    /**
     * The notification id is used as the request code, so each notification gets its own
     * PendingIntent and FLAG_UPDATE_CURRENT does not overwrite another notification's deep link.
     */
    private static PendingIntent createContentIntent(Context context, String deepLink, int requestCode) {
        Intent launchIntent = new Intent(context, MainActivity.class)
            .setAction(MainActivity.ACTION_OPEN_NOTIFICATION)
            .putExtra(EXTRA_DEEP_LINK, MainActivity.sanitizeDeepLink(deepLink))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, requestCode, launchIntent, flags);
    }

    public static void createNotificationChannels(Context context) {
        // Channels exist only from Android 8; earlier versions use the per-notification priority
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        NotificationChannel general = new NotificationChannel(
            CHANNEL_GENERAL,
            "常规通知",
            NotificationManager.IMPORTANCE_DEFAULT);
        general.setDescription("账号、系统和服务状态通知");
        NotificationChannel workflow = new NotificationChannel(
            CHANNEL_WORKFLOW,
            "工作流通知",
            NotificationManager.IMPORTANCE_DEFAULT);
        workflow.setDescription("工作流完成或失败通知");
        // account is the only high-importance channel, and priorityFor gives the same channel
        // PRIORITY_HIGH for versions without channels.
        NotificationChannel account = new NotificationChannel(
            CHANNEL_ACCOUNT,
            "账号与权益",
            NotificationManager.IMPORTANCE_HIGH);
        account.setDescription("登录、积分和会员权益通知");
        manager.createNotificationChannels(Arrays.asList(general, workflow, account));
    }

    /**
     * Below Android 13 this is always true, even if the user has turned notifications off;
     * getNotificationStatus checks that setting separately.
     */
    private static boolean hasNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the current value and advances the counter; once the counter passes 2,000,000,000 it
     * restarts at 1000, e.g. returning 2,000,000,000 leaves 2,000,000,001, which is reset so the
     * next id is 1000.
     */
    private static int nextNotificationId() {
        int value = NEXT_NOTIFICATION_ID.getAndIncrement();
        if (NEXT_NOTIFICATION_ID.get() > 2_000_000_000) {
            NEXT_NOTIFICATION_ID.set(1000);
        }
        return value;
    }

    /**
     * Only the exact strings workflow and account are honoured; null, other casing or any other
     * value maps to general.
     */
    private static String channelFor(String requestedChannel) {
        if (CHANNEL_WORKFLOW.equals(requestedChannel)) {
            return CHANNEL_WORKFLOW;
        }
        if (CHANNEL_ACCOUNT.equals(requestedChannel)) {
            return CHANNEL_ACCOUNT;
        }
        return CHANNEL_GENERAL;
    }

    private static int priorityFor(String channelId) {
        return CHANNEL_ACCOUNT.equals(channelId)
            ? NotificationCompat.PRIORITY_HIGH
            : NotificationCompat.PRIORITY_DEFAULT;
    }

    /**
     * Null becomes an empty string; otherwise surrounding whitespace is stripped before cutting,
     * e.g. "  ab  " with limit 1 gives "a".
     */
    private static String trim(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim();
        return normalized.length() > maxLength ? normalized.substring(0, maxLength) : normalized;
    }

    /**
     * Serialises {"ok": false, "error": code} as a string that is returned directly to JavaScript
     * or emitted as an event.
     */
    private static String error(String code) {
        JSONObject object = new JSONObject();
        try {
            object.put("ok", false);
            object.put("error", code);
        } catch (JSONException ignored) {
        }
        return object.toString();
    }

    /**
     * Result of inspecting the tracked download; uri is set only for "ready" and is left out of
     * the JSON sent to the page.
     */
    private static final class ApkDownload {
        private final String status;
        private final boolean canInstall;
        private final Uri uri;

        private ApkDownload(String status, boolean canInstall) {
            this(status, canInstall, null);
        }

        private ApkDownload(String status, boolean canInstall, Uri uri) {
            this.status = status;
            this.canInstall = canInstall;
            this.uri = uri;
        }

        private JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("status", status);
                object.put("can_install", canInstall);
            } catch (JSONException ignored) {
            }
            return object;
        }
    }
}
