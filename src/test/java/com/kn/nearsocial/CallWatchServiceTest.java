/*
 * Runs CallWatchService against the rule's Backend. Each test posts calls, chat messages or inbox
 * items, starts the watcher as MainActivity's tap does, and lets 8 seconds pass for each further
 * poll. Notification 9001 carries the incoming call and 9002 the chat message; inbox items are
 * found by title among all active notifications.
 */
package com.kn.nearsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallWatchServiceTest {

    @Rule
    public final AppHost host = new AppHost();

    /** Sets the user as MainActivity's tap does, starts the watcher and lets its first poll end. */
    private CallWatchService watch(String id, String role) throws Exception {
        CallWatchService.setWatch(AppHost.app(), id, role, true);
        CallWatchService svc = host.startService();
        // Waits for the call-watch thread, so the first poll's notifications are posted before any
        // assert.
        AppHost.settle();
        return svc;
    }

    private void put(String path, String json) throws Exception {
        host.backend.post(path, new JSONObject(json));
    }

    private static String title(int id) {
        return AppHost.posted(id).extras.getString(Notification.EXTRA_TITLE);
    }

    private static List<String> titles() {
        List<String> out = new ArrayList<>();
        for (StatusBarNotification n : AppHost.notifications().getActiveNotifications()) {
            out.add(n.getNotification().extras.getString(Notification.EXTRA_TITLE));
        }
        return out;
    }

    private static void nextPoll() throws InterruptedException {
        AppHost.pass(Duration.ofSeconds(8));
    }

    @Test
    public void ringingCallRingsUntilItIsNoLongerRinging() throws Exception {
        put("/api/call", "{id:'c1',escortId:'e1',clientId:'k1',clientName:'Ann',video:true,status:'ringing'}");
        watch("e1", "escort");
        assertEquals("Ann", title(9001));
        IncomingCallActivity screen = host.startActivity();
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.callerName)).getText().toString());

        // Backend merges the fields of a known call, so c1 keeps escortId e1 and still matches the
        // watcher's query, now with status ended.
        put("/api/call", "{id:'c1',status:'ended'}");
        nextPoll();
        assertNull(AppHost.posted(9001));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void watchersTakeOnlyCallsFromTheOtherSide() throws Exception {
        // As client k1 the watcher gets calls a and b. a was placed by the client side itself and
        // is skipped, so b shows under its escortName, Eve. y belongs to k2.
        put("/api/call", "{id:'a',escortId:'e2',clientId:'k1',caller:'client',status:'ringing'}");
        put("/api/call", "{id:'b',escortId:'e1',clientId:'k1',caller:'escort',escortName:'Eve',status:'ringing'}");
        put("/api/call", "{id:'y',escortId:'e1',clientId:'k2',clientName:'Ann',status:'ringing'}");
        watch("k1", "client");
        assertEquals("Eve", title(9001));

        // The two-argument setEscort makes e1 the watched escort. At the next poll b is the own
        // side's call, and y, which names no caller, shows as Ann.
        CallWatchService.setEscort(AppHost.app(), "e1");
        nextPoll();
        assertEquals("Ann", title(9001));
    }

    @Test
    public void aFailingFirstHostFallsThroughToTheSecond() throws Exception {
        // Requests to host app.example go to port 1, where no server is expected. The call still
        // showing means another host served it, and after removes this property.
        System.setProperty("backend.app.example", "http://127.0.0.1:1");
        put("/api/call", "{id:'c1',escortId:'e1',clientName:'Ann',status:'ringing'}");
        watch("e1", "escort");
        assertEquals("Ann", title(9001));
    }

    @Test
    public void newChatMessageNotifiesOnce() throws Exception {
        put("/api/chat", "{id:'m1',escortId:'e1',clientId:'k1',from:'client',clientName:'Ann',text:'hi'}");
        watch("e1", "escort");
        assertEquals("Ann", title(9002));
        assertEquals("hi", AppHost.posted(9002).extras.getString(Notification.EXTRA_TEXT));

        // Cancels the notification as the user would; the next poll must not post the same message
        // again.
        AppHost.notifications().cancel(9002);
        nextPoll();
        assertNull(AppHost.posted(9002));
    }

    @Test
    public void chatRules() throws Exception {
        // Stamps m1 twenty minutes in the past. Backend stamps messages that have no ms, like m2
        // and m3, with the current time.
        long old = System.currentTimeMillis() - 20 * 60 * 1000;
        put("/api/chat", "{id:'m1',escortId:'e1',from:'client',clientName:'Ann',text:'old',ms:" + old + "}");
        put("/api/chat", "{id:'m2',escortId:'e1',from:'escort',clientName:'Ann',text:'own'}");
        watch("e1", "escort");
        assertNull("an old first message and one's own don't alert", AppHost.posted(9002));

        // A message with empty text must show "Location" as its text.
        put("/api/chat", "{id:'m3',escortId:'e1',from:'client',clientName:'Ann',text:''}");
        nextPoll();
        assertEquals("Location", AppHost.posted(9002).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void inboxItemsAfterTheBaselineNotifyOnce() throws Exception {
        // i1 already exists at the first poll, so it only sets the baseline. i2 and i3 each post
        // once, and the extra poll reposts neither.
        put("/api/inbox", "{id:'i1',userId:'e1',title:'T1',body:'B1'}");
        watch("e1", "escort");
        assertFalse(titles().contains("T1"));

        put("/api/inbox", "{id:'i2',userId:'e1',title:'T2',body:'B2'}");
        nextPoll();
        put("/api/inbox", "{id:'i3',userId:'e1',title:'T3',body:'B3'}");
        nextPoll();
        nextPoll();
        List<String> titles = titles();
        // Keeps only these titles and sorts them, so the assert does not depend on the order of
        // active notifications.
        titles.retainAll(List.of("T1", "T2", "T3"));
        assertEquals(List.of("T2", "T3"), titles.stream().sorted().toList());
    }

    @Test
    public void withTheLastSeenItemGoneOnlyTheNewestNotifies() throws Exception {
        // A stored last id that matches no item: only i2, the newest, may be posted, not every
        // item.
        AppHost.prefs().edit().putString("lastPushId", "gone").commit();
        put("/api/inbox", "{id:'i1',userId:'e1',title:'T1'}");
        put("/api/inbox", "{id:'i2',userId:'e1',title:'T2'}");
        watch("e1", "escort");
        assertFalse(titles().contains("T1"));
        assertTrue(titles().contains("T2"));
    }

    @Test
    public void swipingTheTaskAwayRestartsTheWatcherWhileAUserIsSet() throws Exception {
        CallWatchService svc = watch("e1", "escort");
        // watch already consumed the first start request, so the one read next comes from
        // onTaskRemoved.
        svc.onTaskRemoved(new Intent());
        assertEquals(CallWatchService.class.getName(),
                AppHost.shadowApp().getNextStartedService().getComponent().getClassName());

        // Once the user is cleared, onTaskRemoved must request no start.
        CallWatchService.setEscort(AppHost.app(), "");
        svc.onTaskRemoved(new Intent());
        assertNull(AppHost.shadowApp().getNextStartedService());
    }
}
