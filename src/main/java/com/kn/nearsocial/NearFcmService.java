/*
 * Passes each refreshed token to FcmBridge.saveAndPost, with the stored user id and role ("escort"
 * by default). Hands a data message to CallWatchService.presentIncoming only when its kind is
 * "call" and its callId is non-empty.
 */
package com.kn.nearsocial;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NearFcmService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        SharedPreferences p = getSharedPreferences("nearxx", MODE_PRIVATE);
        FcmBridge.saveAndPost(this, token, p.getString("escortUserId", ""), p.getString("watchRole", "escort"));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data == null) return;
        if (!"call".equals(data.get("kind"))) return;
        String id = data.get("callId");
        if (id == null || id.isEmpty()) return;
        // video is true for "1" or any case of "true"; a missing value becomes "null" and gives
        // false.
        boolean video = "1".equals(data.get("video")) || "true".equalsIgnoreCase(String.valueOf(data.get("video")));
        CallWatchService.presentIncoming(this, id, data.get("name"), video, data.get("escortId"));
    }
}
