/*
 * Checks the answer and decline actions carried by incoming-call notification 9001. tap seeds a
 * ringing call c6 in the backend and presents it as the watcher does. It then sends the
 * PendingIntent stored in the notification's extras under the given key and settles, so the
 * decline thread has ended before the asserts.
 */
package com.kn.nearsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.PendingIntent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallActionReceiverTest {

    @Rule
    public final AppHost host = new AppHost();

    /** Presents ringing call c6 and taps the call notification's action given. */
    private void tap(String action) throws Exception {
        // Backend changes nothing when asked to decline a call it does not know, so the call must
        // exist first.
        host.backend.post("/api/call", new JSONObject("{id:'c6',escortId:'e1',clientName:'Ann',status:'ringing'}"));
        CallWatchService.presentIncoming(AppHost.app(), "c6", "Ann", false, "e1");
        Notification n = AppHost.posted(9001);
        n.extras.getParcelable(action, PendingIntent.class).send();
        AppHost.settle();
    }

    @Test
    public void declineReachesTheBackendAndEndsTheCallHere() throws Exception {
        tap(Notification.EXTRA_DECLINE_INTENT);
        assertEquals("declined", host.backend.call("c6").getString("status"));
        assertNull(AppHost.posted(9001));
        assertTrue(AppHost.shadowApp().getBroadcastIntents().stream()
                .anyMatch(i -> "com.kn.nearsocial.CALL_GONE".equals(i.getAction())));
    }

    @Test
    public void answerOpensTheCallScreenWhichAnswersAtOnce() throws Exception {
        tap(Notification.EXTRA_ANSWER_INTENT);
        IncomingCallActivity screen = host.startActivity();
        assertTrue(screen.getIntent().getBooleanExtra("answer", false));
        assertEquals("c6", AppHost.prefs().getString("autoAnswerCallId", null));
        // Opening the call screen with answer set stores the id and queues MainActivity at once,
        // with no further tap.
        assertEquals(MainActivity.class.getName(),
                AppHost.shadowApp().getNextStartedActivity().getComponent().getClassName());
    }
}
