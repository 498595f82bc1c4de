/*
 * Keeps who this phone watches and shows why the app was opened. The two buttons pass the typed id
 * to CallWatchService with role escort or client. showWatch then rereads the stored id and role,
 * so the status line shows what the service kept rather than the raw text. applyIntent runs on
 * create and on every later intent, and checks, in this order, for an answered call, the escort
 * view and the client view; when none applies, the watch line stays.
 */
package com.kn.nearsocial;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Launcher screen: sets who this phone watches for, and shows the call or view that a notification
 * or an answered call opened the app with.
 */
public class MainActivity extends Activity {

    private EditText userId;
    private TextView status;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        userId = findViewById(R.id.userId);
        status = findViewById(R.id.status);
        // Prefills the field with the stored id, or with nothing when none is stored.
        userId.setText(prefs().getString(CallWatchService.KEY_ESCORT, ""));
        findViewById(R.id.escortBtn).setOnClickListener(v -> {
            CallWatchService.setEscort(this, userId.getText().toString(), true);
            // Reads the stored values again, so a typed " 42 " shows as "Watching 42 as escort",
            // as MainActivityTest checks.
            showWatch();
        });
        findViewById(R.id.clientBtn).setOnClickListener(v -> {
            CallWatchService.setWatch(this, userId.getText().toString(), "client", true);
            showWatch();
        });
        showWatch();
        applyIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes a later getIntent return this intent; applyIntent itself works from the argument.
        setIntent(intent);
        applyIntent(intent);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(CallWatchService.PREFS, MODE_PRIVATE);
    }

    private void showWatch() {
        String id = prefs().getString(CallWatchService.KEY_ESCORT, "");
        String role = prefs().getString(CallWatchService.KEY_ROLE, "");
        status.setText(id.isEmpty() ? "No one is watched" : "Watching " + id + " as " + role);
    }

    private void applyIntent(Intent i) {
        if (i == null) return;
        // The call id in the extras counts only when auto_answer is true; otherwise the stored id
        // is used, and its "" default keeps call non-null. An intent with auto_answer, call_id
        // "c9" and open_escort shows "Call c9 answered", because this branch is checked first.
        String call = i.getBooleanExtra(CallWatchService.EXTRA_AUTO_ANSWER, false)
                ? i.getStringExtra(CallWatchService.EXTRA_CALL_ID)
                : null;
        if (call == null || call.isEmpty()) call = prefs().getString(CallWatchService.KEY_AUTO_ANSWER, "");
        if (!call.isEmpty()) {
            // The stored id is taken once.
            prefs().edit().remove(CallWatchService.KEY_AUTO_ANSWER).apply();
            status.setText("Call " + call + " answered");
        } else if (i.getBooleanExtra(CallWatchService.EXTRA_OPEN_ESCORT, false)) {
            status.setText("Escort view");
        } else if (i.getBooleanExtra("open_client", false)) {
            status.setText("Client view");
        }
    }
}
