/*
 * Shows a full-screen incoming-call screen over the lock screen and plays the default ringtone
 * until the call is answered, declined, or 45 seconds pass. applyIntent fills the call fields and
 * labels from intent extras, both at creation and for later intents. The handled flag lets only
 * the first of answer, decline, timeout or CALL_GONE act. Answering opens MainActivity with
 * auto-answer extras. Declining posts a decline on a background thread. onDestroy undoes the
 * ringtone, timer, receiver and the static showing flag.
 */
package com.kn.nearsocial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class IncomingCallActivity extends Activity {

    /**
     * Set true in onCreate and false in onDestroy; volatile makes the change visible to code on
     * other threads.
     */
    static volatile boolean showing = false;

    private String callId = "";
    private String escortId = "";
    private boolean video = false;
    /**
     * Set by whichever of answerCall or declineCall runs first; every later answer, decline,
     * timeout or CALL_GONE then does nothing.
     */
    private boolean handled = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ringtone ringtone;

    private final BroadcastReceiver gone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            /* the call ended elsewhere; close our screen unless already answered or declined */
            if (!handled) finish();
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        showing = true;
        // These window flags handle older releases; from API 27 the activity methods below are set
        // as well.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        setContentView(R.layout.activity_incoming_call);
        applyIntent(getIntent());
        CallWatchService.hush();
        startPhoneRing();
        // On API 33 and above the receiver is registered as not exported, so only this app's
        // broadcasts reach it. If registration throws, the screen simply won't close on CALL_GONE.
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(
                        gone, new IntentFilter("com.kn.nearsocial.CALL_GONE"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(gone, new IntentFilter("com.kn.nearsocial.CALL_GONE"));
            }
        } catch (Exception ignored) {
        }

        Button decline = findViewById(R.id.declineBtn);
        Button answer = findViewById(R.id.answerBtn);
        if (decline != null) decline.setOnClickListener(v -> declineCall());
        if (answer != null) answer.setOnClickListener(v -> answerCall());

        // After 45000 ms (45 s) with no action, the call is declined exactly as if the button were
        // pressed, which includes posting the decline.
        handler.postDelayed(
                () -> {
                    if (!handled) declineCall();
                },
                45000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent. handled is not reset, so a later
        // intent updates the fields but cannot answer once the call is already handled.
        setIntent(intent);
        applyIntent(intent);
    }

    private void applyIntent(Intent i) {
        if (i == null) return;
        // Missing extras become empty strings, so later code never sees a null id.
        callId = i.getStringExtra("call_id");
        if (callId == null) callId = "";
        escortId = i.getStringExtra("escort_id");
        if (escortId == null) escortId = "";
        String name = i.getStringExtra("call_name");
        video = i.getBooleanExtra("call_video", false);
        TextView nameTv = findViewById(R.id.callerName);
        TextView kindTv = findViewById(R.id.callKind);
        // A missing or empty name shows "Client".
        if (nameTv != null) nameTv.setText(name != null && !name.isEmpty() ? name : "Client");
        if (kindTv != null) kindTv.setText(video ? "Incoming video call" : "Incoming voice call");
        // An intent carrying answer=true answers at once, with no tap.
        if (i.getBooleanExtra("answer", false)) answerCall();
    }

    private void startPhoneRing() {
        // Stopping first means a repeated call never leaves two ringtones playing.
        stopPhoneRing();
        try {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone == null) return;
            // Looping and ringtone audio attributes are set only on API 28 and above; below that
            // the ringtone plays with its defaults.
            if (Build.VERSION.SDK_INT >= 28) {
                ringtone.setLooping(true);
                ringtone.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
            }
            ringtone.play();
        } catch (Exception ignored) {
        }
    }

    private void stopPhoneRing() {
        try {
            if (ringtone != null) {
                ringtone.stop();
                // Clearing the field makes a second stop, for example from onDestroy after
                // answerCall, a no-op.
                ringtone = null;
            }
        } catch (Exception ignored) {
        }
        CallWatchService.hush();
    }

    private void answerCall() {
        if (handled) return;
        handled = true;
        stopPhoneRing();
        // The call id goes to preferences under autoAnswerCallId as well as into the intent
        // extras.
        getSharedPreferences("nearxx", MODE_PRIVATE)
                .edit()
                .putString("autoAnswerCallId", callId)
                .apply();
        Intent open = new Intent(this, MainActivity.class);
        open.putExtra("open_escort", true);
        open.putExtra("auto_answer", true);
        open.putExtra("call_id", callId);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top of the task gets the
        // intent through onNewIntent instead of a new instance being created; NEW_TASK is added
        // too.
        open.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(open);
        finish();
    }

    private void declineCall() {
        if (handled) return;
        handled = true;
        stopPhoneRing();
        // The values are copied because the lambda needs effectively final variables, and a new
        // intent could change the fields before the thread runs.
        final String id = callId;
        final String eid = escortId;
        new Thread(() -> postDecline(id, eid), "call-decline").start();
        finish();
    }

    static void postDecline(String id, String eid) {
        // A null or empty id sends nothing; a null escortId is sent as "". For example, id a"b\c
        // is sent as abc.
        if (id == null || id.isEmpty()) return;
        // quotes and backslashes are stripped so the values can't break out of the JSON strings
        String json =
                "{\"action\":\"decline\",\"id\":\""
                        + id.replace("\"", "").replace("\\", "")
                        + "\",\"escortId\":\""
                        + (eid == null ? "" : eid.replace("\"", "").replace("\\", ""))
                        + "\",\"status\":\"declined\"}";
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        // Same rule as the token POST: the first endpoint that returns any response code ends the
        // loop, and an exception falls through to the next URL.
        String[] bases = {"https://portal.example/api/call", "https://crm.portal.example/api/call"};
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
                conn.getResponseCode();
                return;
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }

    @Override
    protected void onDestroy() {
        showing = false;
        // Removing pending callbacks stops the 45-second timeout from calling declineCall after
        // the screen is gone.
        handler.removeCallbacksAndMessages(null);
        stopPhoneRing();
        try {
            // Unregistering throws if registration failed earlier; that exception is ignored.
            unregisterReceiver(gone);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
