package com.jalrovik.toutiaoassistant;

import static com.jalrovik.toutiaoassistant.NotificationBridge.authResult;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the refresh token in the app's private preferences, where the page can never read it, and
 * uses it against the app's backend. refreshSession and logout block on the network, so the bridge
 * calls them on its auth executor thread.
 */
final class NativeAuthSessionStore {
    private static final String PREFS_NAME = "native_auth_session";
    private static final String REFRESH_TOKEN_KEY = "refresh_token";
    private static final String REFRESH_PATH = "/api/auth/refresh";
    private static final String LOGOUT_PATH = "/api/auth/logout";
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    private final SharedPreferences preferences;

    NativeAuthSessionStore(Context context) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    boolean hasRefreshToken() {
        return !TextUtils.isEmpty(preferences.getString(REFRESH_TOKEN_KEY, null));
    }

    /** A blank token is refused; false otherwise means the storage failed. */
    boolean saveRefreshToken(String value) {
        String token = value == null ? "" : value.trim();
        if (token.isEmpty()) {
            return false;
        }
        return preferences.edit().putString(REFRESH_TOKEN_KEY, token).commit();
    }

    boolean clearRefreshToken() {
        return preferences.edit().remove(REFRESH_TOKEN_KEY).commit();
    }

    /**
     * Trades the stored refresh token for a new access token, and stores the rotated refresh token.
     * A token that the backend rejects is cleared; an unreachable backend or a bad answer keeps it.
     */
    JSONObject refreshSession() {
        String token = preferences.getString(REFRESH_TOKEN_KEY, null);
        if (TextUtils.isEmpty(token)) {
            return authResult("no_refresh_token");
        }
        int code;
        JSONObject answer;
        try {
            HttpURLConnection connection = post(REFRESH_PATH, token);
            try {
                code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                    return authResult(clearRefreshToken() ? "invalid_refresh_token" : "storage_error");
                }
                if (code / 100 != 2) {
                    return authResult("server_error");
                }
                answer = new JSONObject(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException error) {
            // Also an interrupt from the bridge's close(): the call ends and the token stays.
            return authResult("network_error");
        } catch (JSONException error) {
            return authResult("invalid_response");
        }
        String accessToken = answer.optString("access_token", "");
        String rotatedToken = answer.optString("refresh_token", "");
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(rotatedToken)) {
            return authResult("invalid_response");
        }
        if (!saveRefreshToken(rotatedToken)) {
            return authResult("storage_error");
        }
        JSONObject result = authResult("ok");
        try {
            result.put("access_token", accessToken);
            result.put("expires_in", answer.optLong("expires_in", 0L));
        } catch (JSONException ignored) {
        }
        return result;
    }

    /** Asks the backend to revoke the token, and clears it locally whatever the answer. */
    JSONObject logout() {
        String token = preferences.getString(REFRESH_TOKEN_KEY, null);
        boolean serverRevoked = false;
        if (!TextUtils.isEmpty(token)) {
            try {
                HttpURLConnection connection = post(LOGOUT_PATH, token);
                try {
                    serverRevoked = connection.getResponseCode() / 100 == 2;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException ignored) {
            }
        }
        boolean localCleared = clearRefreshToken();
        JSONObject result = authResult(!localCleared ? "storage_error" : serverRevoked ? "ok" : "local_only");
        try {
            result.put("local_cleared", localCleared);
            result.put("server_revoked", serverRevoked);
        } catch (JSONException ignored) {
        }
        return result;
    }

    private static HttpURLConnection post(String path, String refreshToken) throws IOException {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(MainActivity.appOrigin() + path).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] body = ("{\"refresh_token\":" + JSONObject.quote(refreshToken) + "}")
            .getBytes(StandardCharsets.UTF_8);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body);
        }
        return connection;
    }

    private static String read(InputStream input) throws IOException {
        try (InputStream stream = input) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int count; (count = stream.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, count);
            }
            return buffer.toString("UTF-8");
        }
    }
}
