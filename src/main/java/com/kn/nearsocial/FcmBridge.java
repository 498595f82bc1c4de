/*
 * Gets a Firebase Cloud Messaging token without compiling against Firebase, and initialises the
 * default FirebaseApp first if none exists. The token request is asynchronous: a proxy listener
 * receives the token and passes it to saveAndPost. saveAndPost stores the token in the "nearxx"
 * preferences and sends a JSON registration from a background thread. saveToken tries its
 * endpoints in order and stops at the first one that answers.
 */
package com.kn.nearsocial;

import android.content.Context;
import android.os.Build;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

/**
 * Firebase is touched reflectively so this class still works when it's absent; any failure is
 * ignored quietly.
 */
final class FcmBridge {

    private FcmBridge() {}

    static void refresh(final Context context, final String userId, final String role) {
        if (context == null) return;
        final String uid = userId == null ? "" : userId.trim();
        // Any role other than exactly "client" becomes "escort", so null, "Client" or "admin" all
        // register as "escort".
        final String who = "client".equals(role) ? "client" : "escort";
        // The blank-id check comes after trimming, so "  " returns here before any Firebase class
        // is loaded.
        if (uid.isEmpty()) return;
        try {
            Class<?> fa = Class.forName("com.google.firebase.FirebaseApp");
            List<?> apps = (List<?>) fa.getMethod("getApps", Context.class)
                    .invoke(null, context.getApplicationContext());
            // initializeApp runs only when getApps reports no app, so an app that already exists
            // is never initialised twice.
            if (apps == null || apps.isEmpty()) {
                fa.getMethod("initializeApp", Context.class).invoke(null, context.getApplicationContext());
            }
            Class<?> fm = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            Object messaging = fm.getMethod("getInstance").invoke(null);
            Object task = messaging.getClass().getMethod("getToken").invoke(messaging);
            Class<?> listener = Class.forName("com.google.android.gms.tasks.OnSuccessListener");
            // The proxy implements OnSuccessListener at runtime; the handler acts only on an
            // onSuccess call whose first argument is a String, and returns null because onSuccess
            // is void.
            Object proxy = Proxy.newProxyInstance(
                    listener.getClassLoader(),
                    new Class<?>[] { listener },
                    (p, m, a) -> {
                        if ("onSuccess".equals(m.getName()) && a != null && a.length > 0 && a[0] instanceof String) {
                            saveAndPost(context, (String) a[0], uid, who);
                        }
                        return null;
                    });
            // The listener is attached after the token request starts, so refresh returns before
            // any token arrives; the Task calls onSuccess later, on the main thread by default.
            task.getClass().getMethod("addOnSuccessListener", listener).invoke(task, proxy);
        } catch (Throwable ignored) {
            /* Firebase missing or unusable; push stays off */
        }
    }

    /**
     * Also reached from NearFcmService.onNewToken. A null or empty token stops here; userId and
     * role are not checked.
     */
    static void saveAndPost(final Context context, String token, final String userId, final String role) {
        if (token == null || token.isEmpty()) return;
        // The token is saved before any network work, so it stays in preferences even if every
        // POST fails.
        context.getSharedPreferences("nearxx", Context.MODE_PRIVATE).edit().putString("fcmToken", token).apply();
        CallWatchService.stopIfPushReady(context);
        // The POST runs on its own thread because Android forbids network access on the main
        // thread.
        new Thread(
                () -> {
                    String payload;
                    try {
                        JSONObject body = new JSONObject();
                        body.put("token", token);
                        body.put("userId", userId);
                        body.put("role", role);
                        body.put("platform", "android");
                        body.put("sdk", Build.VERSION.SDK_INT);
                        payload = body.toString();
                    } catch (Exception ignored) {
                        return;
                    }
                    saveToken(payload);
                },
                "fcm-reg")
                .start();
    }

    /**
     * The payload is encoded once and reused for each endpoint attempt.
     */
    private static void saveToken(String payload) {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        String[] bases = {"https://portal.example/api/fcm", "https://crm.portal.example/api/fcm"};
        for (String url : bases) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-Agent", "NEARXX-Android");
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();
                // Reading the response code makes the request complete; any status counts as done,
                // even 4xx or 5xx, and only an exception such as a timeout moves on to the next
                // URL.
                conn.getResponseCode();
                break;
            } catch (Exception ignored) {
            } finally {
                // The connection is released whether the attempt succeeded or threw.
                if (conn != null) conn.disconnect();
            }
        }
    }
}
