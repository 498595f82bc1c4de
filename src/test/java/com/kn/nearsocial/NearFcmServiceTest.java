/*
 * Calls NearFcmService's callbacks directly on a service built with Robolectric. A data message of
 * kind call must present the incoming call as the watcher does, on notification 9001 and on the
 * call screen. A new token must be stored, must stop the watcher and must be registered with the
 * rule's Backend.
 */
package com.kn.nearsocial;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearFcmServiceTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Built when the test instance is made, which is before the rule's before runs.
     */
    private final NearFcmService fcm = Robolectric.buildService(NearFcmService.class).create().get();

    @Test
    public void pushedCallPresentsTheIncomingCall() throws Exception {
        Bundle data = new Bundle();
        data.putString("kind", "call");
        data.putString("callId", "c7");
        data.putString("name", "Ann");
        // "TRUE" in capitals must still give a video call, as the callKind assertion checks.
        data.putString("video", "TRUE");
        data.putString("escortId", "e1");
        fcm.onMessageReceived(new RemoteMessage(data));

        Notification n = AppHost.posted(9001);
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        IncomingCallActivity screen = host.startActivity();
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.callerName)).getText().toString());
        assertEquals("Incoming video call", ((TextView) screen.findViewById(R.id.callKind)).getText().toString());
    }

    @Test
    public void newTokenIsStoredStopsTheWatcherAndIsRegistered() throws Exception {
        CallWatchService.setWatch(AppHost.app(), "k1", "client", false);
        host.startService();
        fcm.onNewToken("tok1");
        // Waits for the fcm-reg thread, so the registration POST has reached the backend.
        AppHost.settle();

        assertEquals("tok1", AppHost.prefs().getString("fcmToken", null));
        assertEquals(CallWatchService.class.getName(),
                AppHost.shadowApp().getNextStoppedService().getComponent().getClassName());
        // Backend keys registrations by userId/role, here k1/client.
        JSONObject registration = host.backend.registration("k1", "client");
        assertEquals("tok1", registration.getString("token"));
        assertEquals("android", registration.getString("platform"));
    }
}
