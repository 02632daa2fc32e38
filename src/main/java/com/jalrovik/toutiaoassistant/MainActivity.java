package com.jalrovik.toutiaoassistant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public final class MainActivity extends Activity implements NotificationBridge.EventListener {
    public static final String ACTION_OPEN_NOTIFICATION = "com.jalrovik.toutiaoassistant.OPEN_NOTIFICATION";
    /** The name under which the page's JavaScript finds the bridge: window.ToutiaoNative. */
    public static final String BRIDGE_NAME = "ToutiaoNative";
    /** The app's origin; runs and tests point it at another one with -Dtoutiaoassistant.origin=... */
    public static final String ORIGIN_PROPERTY = "toutiaoassistant.origin";
    private static final String PRODUCTION_ORIGIN = "https://toutiao-assistant.example.com";
    private static final String DEFAULT_PATH = "/mobile/";

    private WebView webView;
    private NotificationBridge bridge;
    /** The page the WebView shows, set on the main thread and read from the bridge's threads. */
    private volatile String currentPageUrl;

    public static String appOrigin() {
        return System.getProperty(ORIGIN_PROPERTY, PRODUCTION_ORIGIN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                currentPageUrl = url;
            }
        });
        bridge = new NotificationBridge(this, this);
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        setContentView(webView);
        webView.loadUrl(sanitizeDeepLink(getIntent().getStringExtra(NotificationBridge.EXTRA_DEEP_LINK)));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (ACTION_OPEN_NOTIFICATION.equals(intent.getAction()) && webView != null) {
            webView.loadUrl(sanitizeDeepLink(intent.getStringExtra(NotificationBridge.EXTRA_DEEP_LINK)));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (bridge == null || !bridge.handlesPermissionResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        currentPageUrl = null;
        if (bridge != null) {
            bridge.close();
        }
        if (webView != null) {
            webView.removeJavascriptInterface(BRIDGE_NAME);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** Called from any thread: the event is handed to the page on the main thread. */
    @Override
    public void onNativeEvent(String eventName, String payloadJson) {
        String script = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName)
            + ", {detail: " + payloadJson + "}));";
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /** Safe from any thread: it reads the page URL that the main thread recorded. */
    public boolean isTrustedAppPage() {
        String url = currentPageUrl;
        return url != null && isAppOrigin(Uri.parse(url));
    }

    public static boolean isTrustedApkDownloadUri(Uri uri) {
        String fileName = uri == null ? null : uri.getLastPathSegment();
        return isAppOrigin(uri) && fileName != null && fileName.toLowerCase().endsWith(".apk");
    }

    /**
     * Gives the full URL of an in-app page: an absolute path, or a URL on the app's origin. Anything
     * else, null and blank included, gives the default page.
     */
    public static String sanitizeDeepLink(String deepLink) {
        String home = appOrigin() + DEFAULT_PATH;
        String link = deepLink == null ? "" : deepLink.trim();
        if (link.isEmpty()) {
            return home;
        }
        if (link.startsWith("/")) {
            link = appOrigin() + link;
        }
        return isAppOrigin(Uri.parse(link)) ? link : home;
    }

    private static boolean isAppOrigin(Uri uri) {
        Uri origin = Uri.parse(appOrigin());
        return uri != null
            && origin.getScheme().equalsIgnoreCase(uri.getScheme())
            && origin.getHost().equalsIgnoreCase(uri.getHost())
            && origin.getPort() == uri.getPort();
    }
}
