/*
 * Drives IncomingCallActivity for ringing call c5 of escort e1, presented through
 * CallWatchService.presentIncoming and opened from the app's queued request. A decline, whether
 * tapped or caused by the 45-second timeout, must reach the backend and finish the screen. An
 * answer must store the call id and open MainActivity with the auto_answer and call_id extras its
 * applyIntent reads.
 */
package com.kn.nearsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    @Rule
    public final AppHost host = new AppHost();

    /** A ringing call c5 for escort e1, presented as the watcher presents it. */
    private IncomingCallActivity ring() throws Exception {
        host.backend.post("/api/call", new JSONObject("{id:'c5',escortId:'e1',clientName:'Ann',status:'ringing'}"));
        CallWatchService.presentIncoming(AppHost.app(), "c5", "Ann", false, "e1");
        return host.startActivity();
    }

    private String status() throws Exception {
        // Reads the object Backend stores for c5, which a decline changes in place.
        return host.backend.call("c5").getString("status");
    }

    @Test
    public void declineTapReachesTheBackend() throws Exception {
        IncomingCallActivity screen = ring();
        screen.findViewById(R.id.declineBtn).performClick();
        AppHost.settle();
        assertEquals("declined", status());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unansweredFor45SecondsDeclinesByItself() throws Exception {
        IncomingCallActivity screen = ring();
        // 44 seconds leave the call ringing and one more second declines it, so the timeout fires
        // at 45 seconds, not earlier. pass settles, so the decline request has ended before the
        // status is read.
        AppHost.pass(Duration.ofSeconds(44));
        assertEquals("ringing", status());
        AppHost.pass(Duration.ofSeconds(1));
        assertEquals("declined", status());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void answerOpensTheAppWithTheCall() throws Exception {
        IncomingCallActivity screen = ring();
        screen.findViewById(R.id.answerBtn).performClick();
        assertEquals("c5", AppHost.prefs().getString("autoAnswerCallId", null));
        Intent open = AppHost.shadowApp().getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("auto_answer", false));
        assertEquals("c5", open.getStringExtra("call_id"));
        assertTrue(screen.isFinishing());
    }
}
