package com.jalrovik.toutiaoassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AuthBackend;

@RunWith(RobolectricTestRunner.class)
public class AuthSessionTest {
    private AuthBackend backend;
    private StartedApp app;

    @Before
    public void startAppAgainstTheBackend() throws Exception {
        backend = new AuthBackend(0);
        app = StartedApp.start(backend.origin(), null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void refreshTokenIsStoredReportedAndClearedButNeverHandedBack() {
        assertFalse(app.bridge.hasSecureRefreshToken());
        assertFalse(app.bridge.storeSecureRefreshToken("   "));
        assertTrue(app.bridge.storeSecureRefreshToken("refresh-1"));
        assertTrue(app.bridge.hasSecureRefreshToken());
        assertFalse(app.bridge.getDeviceRegistration().contains("refresh-1"));
        assertTrue(app.bridge.clearSecureRefreshToken());
        assertFalse(app.bridge.hasSecureRefreshToken());
    }

    @Test
    public void refreshRotatesTheTokenAndTheOldOneIsThenRefused() throws Exception {
        app.bridge.requestAuthRefresh();
        assertEquals("no_refresh_token", event("auth-refresh").getString("status"));

        String first = signIn();
        assertTrue(app.bridge.storeSecureRefreshToken(first));
        app.bridge.requestAuthRefresh();
        JSONObject refreshed = event("auth-refresh");
        assertEquals("ok", refreshed.getString("status"));
        assertFalse(refreshed.getString("access_token").isEmpty());
        assertEquals(AuthBackend.ACCESS_TOKEN_LIFETIME_SECONDS, refreshed.getLong("expires_in"));
        assertFalse(refreshed.has("refresh_token"));
        app.bridge.requestAuthRefresh();
        assertEquals("ok", event("auth-refresh").getString("status"));

        assertTrue(app.bridge.storeSecureRefreshToken(first));
        app.bridge.requestAuthRefresh();
        assertEquals("invalid_refresh_token", event("auth-refresh").getString("status"));
        assertFalse(app.bridge.hasSecureRefreshToken());
    }

    @Test
    public void logoutRevokesOnTheBackendAndClearsLocally() throws Exception {
        String token = signIn();
        app.bridge.storeSecureRefreshToken(token);
        app.bridge.requestAuthLogout();
        JSONObject result = event("auth-logout");
        assertEquals("ok", result.getString("status"));
        assertTrue(result.getBoolean("local_cleared"));
        assertTrue(result.getBoolean("server_revoked"));
        assertFalse(app.bridge.hasSecureRefreshToken());
        assertEquals(401, post("/api/auth/refresh", "{\"refresh_token\":\"" + token + "\"}").getResponseCode());
    }

    @Test
    public void backendDownKeepsTheTokenOnRefreshAndLogsOutLocally() throws Exception {
        String token = signIn();
        app.bridge.storeSecureRefreshToken(token);
        backend.stop();
        app.bridge.requestAuthRefresh();
        assertEquals("network_error", event("auth-refresh").getString("status"));
        assertTrue(app.bridge.hasSecureRefreshToken());

        app.bridge.requestAuthLogout();
        JSONObject result = event("auth-logout");
        assertEquals("local_only", result.getString("status"));
        assertTrue(result.getBoolean("local_cleared"));
        assertFalse(result.getBoolean("server_revoked"));
        assertFalse(app.bridge.hasSecureRefreshToken());
    }

    private JSONObject event(String name) throws Exception {
        return StartedApp.detail(app.awaitEvent(name), name);
    }

    /** The page's own sign-in, played by the test. */
    private String signIn() throws Exception {
        HttpURLConnection connection = post("/api/auth/login", "{\"username\":\"editor\"}");
        String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String token = new JSONObject(answer).getString("refresh_token");
        assertNotEquals("", token);
        return token;
    }

    private HttpURLConnection post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.origin() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }
}
