/*
 * Drives the app in real time. Every 250 ms it sleeps, then advances Robolectric's main looper by
 * the same 250 ms, so the app's own threads reach the network while its delayed tasks fire near
 * their due time. After each tick, step plays the system's part: it starts queued services,
 * destroys those asked to stop or stopped by themselves, opens queued screens and closes finishing
 * ones. It also compares the active notifications with those seen at the previous step. AppHost is
 * used without its rule, so no Backend starts here; one must already serve the "backend" address.
 */
package com.kn.nearsocial;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start (README): the app run as a phone runs it, against the backend at the setting "backend".
 * It opens MainActivity as the launcher does, types the setting "user" and taps the setting "role",
 * then for "seconds" lets the main thread run, builds what the app starts and prints each screen
 * opened or closed and each notification posted or cancelled. Not a test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {

    /**
     * Not a rule: before never runs, so backend stays null and after skips stopping it.
     */
    private final AppHost host = new AppHost();
    /**
     * Notifications seen at the previous step, by id.
     */
    private final Map<Integer, Notification> shown = new HashMap<>();

    @Test
    public void run() throws Exception {
        System.setProperty("backend", System.getProperty("backend", "http://127.0.0.1:8080"));
        AppHost.route();
        // Started through the application, so the request lands in the queue that
        // host.startActivity reads in step, as a launcher start would.
        AppHost.app().startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(AppHost.app(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        step();
        // The first step opened this screen, so it is the first entry in screens.
        MainActivity main = (MainActivity) host.screens.get(0).get();
        ((EditText) main.findViewById(R.id.userId)).setText(System.getProperty("user", ""));
        // Any role but "client", or none at all, taps the escort button, matching the "escort"
        // default printed below.
        main.findViewById("client".equals(System.getProperty("role")) ? R.id.clientBtn : R.id.escortBtn).performClick();
        say("tapped " + System.getProperty("role", "escort") + " for user " + System.getProperty("user", ""));
        // Runs for "seconds" of wall-clock time, 60 when unset; a value that is not a number
        // throws NumberFormatException.
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "60"));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(250);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            step();
        }
        host.after();
        say("stopped");
    }

    /** Does the host's part for what the app asked for since the last step, and prints it. */
    private void step() throws Exception {
        // Drains the start queue; a repeated start request builds another controller for the same
        // class.
        for (Service s; (s = host.startService()) != null; ) say("service started: " + s.getClass().getSimpleName());
        Set<String> stopped = new HashSet<>();
        // Collects all stop requests first; every built service of a stopped class is then
        // destroyed.
        for (Intent stop; (stop = AppHost.shadowApp().getNextStoppedService()) != null; ) {
            stopped.add(stop.getComponent().getClassName());
        }
        // Iterates over a copy, because matching controllers are removed from the list inside the
        // loop.
        for (ServiceController<? extends Service> c : host.services.toArray(new ServiceController<?>[0])) {
            // isStoppedBySelf covers a service that called stopSelf.
            if (stopped.contains(c.get().getClass().getName()) || shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                host.services.remove(c);
                say("service stopped: " + c.get().getClass().getSimpleName());
            }
        }
        for (Activity a; (a = host.startActivity()) != null; ) say("screen opened: " + a.getClass().getSimpleName());
        for (ActivityController<? extends Activity> c : host.screens) {
            // Closed screens stay in the list; the isDestroyed check keeps them from being closed
            // again.
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.close();
                say("screen closed: " + c.get().getClass().getSimpleName());
            }
        }
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification n : AppHost.notifications().getActiveNotifications()) {
            now.put(n.getId(), n.getNotification());
            // Compares by reference, not content, with what the previous step saw under this id.
            if (shown.get(n.getId()) != n.getNotification()) {
                say("notification " + n.getId() + " posted: " + n.getNotification().extras.get(Notification.EXTRA_TITLE)
                        + " / " + n.getNotification().extras.get(Notification.EXTRA_TEXT));
            }
        }
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) say("notification " + id + " cancelled");
        }
        // shown becomes this step's set, so the next step reports only what changed after this
        // one.
        shown.clear();
        shown.putAll(now);
    }

    private static void say(String line) {
        System.out.println("[phone] " + line);
    }
}
