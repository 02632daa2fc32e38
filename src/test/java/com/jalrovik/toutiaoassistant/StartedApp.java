package com.jalrovik.toutiaoassistant;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app started from its launcher intent, with the app's page loaded, as the tests drive it. */
final class StartedApp {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final NotificationBridge bridge;

    private StartedApp(String origin, String deepLink) {
        System.setProperty(MainActivity.ORIGIN_PROPERTY, origin);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (deepLink != null) {
            launch.putExtra(NotificationBridge.EXTRA_DEEP_LINK, deepLink);
        }
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        pageStarted();
        bridge = (NotificationBridge) shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    static StartedApp start(String origin, String deepLink) {
        return new StartedApp(origin, deepLink);
    }

    /** The WebView starts showing the page last loaded, as it does on a device. */
    void pageStarted() {
        webView.getWebViewClient().onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
    }

    /** Runs the main thread's queue, then gives the last script handed to the page. */
    String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Waits (10 s at most) for the next event sent from another thread to reach the page. */
    String awaitEvent(String eventName) throws InterruptedException {
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        for (int i = 0; i < 500; i++) {
            String script = lastScript();
            if (script != before && script.contains("\"" + eventName + "\"")) {
                return script;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + eventName + " event reached the page");
    }

    /** The JSON payload that an event's script hands the page. */
    static JSONObject detail(String script, String eventName) throws JSONException {
        if (script == null || !script.contains("\"" + eventName + "\"")) {
            throw new AssertionError("not a " + eventName + " event: " + script);
        }
        return new JSONObject(script.substring(script.indexOf("{detail: ") + 9, script.lastIndexOf("}));")));
    }
}
