/*
 * Handles the answer and decline buttons of an incoming-call notification: decline posts a decline
 * and clears the ringing notification without opening the app, while answer reopens
 * IncomingCallActivity with an answer flag.
 */
package com.kn.nearsocial;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallActionReceiver extends BroadcastReceiver {
    static final String ACTION_ANSWER = "com.kn.nearsocial.ANSWER_CALL";
    static final String ACTION_DECLINE = "com.kn.nearsocial.DECLINE_CALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every branch below dispatches on the action string, so broadcasts without one are
        // dropped.
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }
        String callId = intent.getStringExtra("call_id");
        String escortId = intent.getStringExtra("escort_id");
        String name = intent.getStringExtra("call_name");
        // Missing extras arrive as null, or false for video, and are passed on unchanged.
        boolean isVideo = intent.getBooleanExtra("call_video", false);

        if (ACTION_DECLINE.equals(intent.getAction())) {
            // Decline without opening the app
            IncomingCallActivity.postDecline(callId, escortId);
            // Dismiss the notification
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(CallWatchService.RING_ID);
            // Announce within the app that the call is gone
            try {
                Intent gone = new Intent("com.kn.nearsocial.CALL_GONE");
                // Restricting the broadcast to this package keeps it inside the app.
                gone.setPackage(context.getPackageName());
                context.sendBroadcast(gone);
            } catch (Exception ignored) {}
        } else if (ACTION_ANSWER.equals(intent.getAction())) {
            // Launch IncomingCallActivity with the answer flag set
            Intent launch = new Intent(context, IncomingCallActivity.class);
            launch.putExtra("call_id", callId);
            launch.putExtra("escort_id", escortId);
            launch.putExtra("call_name", name);
            launch.putExtra("call_video", isVideo);
            launch.putExtra("answer", true);
            // A receiver context needs NEW_TASK to start an activity; CLEAR_TOP with SINGLE_TOP
            // hands the intent to an existing call screen instead of stacking another.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try { context.startActivity(launch); } catch (Exception ignored) {}
        }
    }
}
