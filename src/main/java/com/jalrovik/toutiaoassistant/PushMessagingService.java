/*
 * Handles Firebase Cloud Messaging callbacks by storing new tokens and turning incoming messages
 * into local notifications through NotificationBridge's static helpers, so it needs no bridge or
 * WebView. For each field, the data map takes precedence over the notification block, and
 * target_kind chooses the default deep link and channel when the message names none.
 */
package com.jalrovik.toutiaoassistant;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        NotificationBridge.saveFcmToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A message whose body is empty in both the data map and the notification block is
        // dropped; the title falls back to a fixed default.
        Map<String, String> data = message.getData();
        RemoteMessage.Notification systemNotification = message.getNotification();
        String title = firstNonEmpty(
            data.get("title"),
            systemNotification == null ? null : systemNotification.getTitle(),
            "文创");
        String body = firstNonEmpty(
            data.get("body"),
            systemNotification == null ? null : systemNotification.getBody(),
            "");
        if (TextUtils.isEmpty(body)) {
            return;
        }
        String targetKind = data.get("target_kind");
        // An explicit deep_link wins; otherwise workflow_run targets open the templates tab and
        // everything else opens the mine tab.
        String deepLink = firstNonEmpty(
            data.get("deep_link"),
            defaultDeepLink(targetKind),
            "/mobile/?tab=mine");
        // The message's notification_id becomes the notification tag, passed as null when absent;
        // showNotification still allocates its own numeric id.
        NotificationBridge.showNotification(
            this,
            title,
            body,
            firstNonEmpty(data.get("channel"), defaultChannel(targetKind), NotificationBridge.CHANNEL_GENERAL),
            deepLink,
            firstNonEmpty(data.get("notification_id"), "", ""));
    }

    private static String defaultDeepLink(String targetKind) {
        if ("workflow_run".equals(targetKind)) {
            return "/mobile/?tab=templates";
        }
        return "/mobile/?tab=mine";
    }

    /**
     * workflow_run maps to the workflow channel, publish_job and account map to the
     * high-importance account channel, and anything else maps to general.
     */
    private static String defaultChannel(String targetKind) {
        if ("workflow_run".equals(targetKind)) {
            return NotificationBridge.CHANNEL_WORKFLOW;
        }
        if ("publish_job".equals(targetKind) || "account".equals(targetKind)) {
            return NotificationBridge.CHANNEL_ACCOUNT;
        }
        return NotificationBridge.CHANNEL_GENERAL;
    }

    /**
     * Returns the first non-empty argument trimmed but the fallback as given; a whitespace-only
     * first value still counts as non-empty and comes back as an empty string.
     */
    private static String firstNonEmpty(String first, String second, String fallback) {
        if (!TextUtils.isEmpty(first)) {
            return first.trim();
        }
        if (!TextUtils.isEmpty(second)) {
            return second.trim();
        }
        return fallback;
    }
}
