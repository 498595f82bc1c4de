/*
 * Builds MainActivity directly with Robolectric and no AppHost rule, so no backend runs. The
 * static AppHost helpers still read the Robolectric application's prefs and service queues, which
 * start fresh for each test. The tests cover the prefs and the start or stop requests each button
 * leaves, and an answering intent that is shown only once.
 */
package com.kn.nearsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void escortTapWatchesThatUserAndPrimesTheWatcher() {
        MainActivity main = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ((EditText) main.findViewById(R.id.userId)).setText(" 42 ");
        main.findViewById(R.id.escortBtn).performClick();

        assertEquals("42", AppHost.prefs().getString("escortUserId", null));
        assertEquals("escort", AppHost.prefs().getString("watchRole", null));
        Intent started = AppHost.shadowApp().getNextStartedService();
        assertEquals(CallWatchService.class.getName(), started.getComponent().getClassName());
        // The escort button asks for a primed watcher.
        assertTrue(started.getBooleanExtra("prime", false));
        assertEquals("Watching 42 as escort", ((TextView) main.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void emptyIdClearsTheUserAndStartsNothing() {
        // Stores a watched client first, so the field must show "7" on launch and clearing it has
        // something to clear.
        AppHost.prefs().edit().putString("escortUserId", "7").putString("watchRole", "client").commit();
        MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("7", ((EditText) main.findViewById(R.id.userId)).getText().toString());
        ((EditText) main.findViewById(R.id.userId)).setText("");
        main.findViewById(R.id.clientBtn).performClick();

        assertEquals("", AppHost.prefs().getString("escortUserId", null));
        assertEquals("", AppHost.prefs().getString("watchRole", null));
        // An empty id must clear both keys, request no start and request a stop of
        // CallWatchService.
        assertNull(AppHost.shadowApp().getNextStartedService());
        assertEquals(CallWatchService.class.getName(),
                AppHost.shadowApp().getNextStoppedService().getComponent().getClassName());
        assertEquals("No one is watched", ((TextView) main.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void openedByAnAnswerShowsTheCallAnsweredOnce() {
        AppHost.prefs().edit().putString("autoAnswerCallId", "c9").commit();
        MainActivity main = launch(new Intent(AppHost.app(), MainActivity.class)
                .putExtra("open_escort", true).putExtra("auto_answer", true).putExtra("call_id", "c9"));
        TextView status = main.findViewById(R.id.status);
        assertEquals("Call c9 answered", status.getText().toString());
        // Shown once: the stored id is removed after it is displayed.
        assertFalse(AppHost.prefs().contains("autoAnswerCallId"));

        // The stored id is gone and this intent has no auto_answer, so the open_escort branch
        // applies.
        main.onNewIntent(new Intent().putExtra("open_escort", true));
        assertEquals("Escort view", status.getText().toString());
    }
}
