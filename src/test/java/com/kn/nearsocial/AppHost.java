/*
 * Plays Android's part for the app under Robolectric and points its network calls at a local
 * Backend. As a rule, before starts a Backend on a free port, writes its address to the system
 * property "backend" and installs the https routing. after closes the screens and services built
 * here, stops the Backend and drops every property starting with "backend", including per-host
 * ones a test set. startService and startActivity take the requests the app queued with the
 * Robolectric application and build them, keeping the controllers in screens and services for
 * after. PhoneRun uses it without the rule and calls after itself.
 */
package com.kn.nearsocial;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import backend.Backend;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part for tests and the start: builds what the app starts, as Android would, and sends
 * the app's https hosts to the backend replacement. As a JUnit rule, it starts a backend of its own.
 */
public class AppHost extends ExternalResource {

    /**
     * URL.setURLStreamHandlerFactory throws an Error on a second call in one JVM, so route sets
     * this flag once and returns at once afterwards, across test classes too.
     */
    private static boolean routed;

    Backend backend;
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Override
    protected void before() throws IOException {
        backend = new Backend(0);
        System.setProperty("backend", "http://127.0.0.1:" + backend.port());
        route();
    }

    @Override
    protected void after() {
        for (ActivityController<? extends Activity> c : screens) {
            // Skips screens a caller already closed, as PhoneRun's step does.
            if (!c.get().isDestroyed()) c.close();
        }
        for (ServiceController<? extends Service> c : services) c.destroy();
        if (backend != null) backend.stop();
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("backend"));
    }

    /**
     * Sends every https URL to the address in the setting "backend." + its host, else "backend",
     * keeping path and query. Once per JVM.
     */
    static synchronized void route() {
        if (routed) return;
        routed = true;
        // Returning null for any other protocol leaves that protocol to the JDK's own handler. The
        // target built below is http, so it never comes back into this handler.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String to = System.getProperty("backend." + u.getHost(), System.getProperty("backend"));
                return new URL(to + u.getFile()).openConnection();
            }
        });
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowApplication shadowApp() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(CallWatchService.PREFS, Context.MODE_PRIVATE);
    }

    static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    /** The notification posted under this id, or null. */
    static Notification posted(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    /** Lets the work the app has in flight end, and runs what it posts to the main thread. */
    static void settle() throws InterruptedException {
        // The first idle runs queued main-thread work, which may start the app's named threads.
        // The joins wait for every live thread with one of these names to end, and the second idle
        // runs what those threads posted back. A named thread that never ends blocks here.
        shadowOf(getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (List.of("call-watch", "call-decline", "fcm-reg").contains(t.getName())) t.join();
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the given time pass on the main thread, then settles. */
    static void pass(Duration time) throws InterruptedException {
        // Advances Robolectric's paused clock by the given time and runs the delayed tasks that
        // fall due, such as the poll that CallWatchServiceTest's nextPoll waits for.
        shadowOf(getMainLooper()).idleFor(time);
        settle();
    }

    /** Builds and starts the next service that the app asked for; null if none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T startService() throws ClassNotFoundException {
        // getNextStartedService removes the intent from the queue, so each call builds one request
        // and the next call sees the following one.
        Intent intent = shadowApp().getNextStartedService();
        if (intent == null) return null;
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Every service is created and given one start command, with flags 0 and start id 1.
        ServiceController<T> c = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(c);
        return c.get();
    }

    /**
     * Opens the screen that the app asked for last: a new intent to a screen of that kind that is
     * still open, else a new screen. Null if none was asked for.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> T startActivity() throws ClassNotFoundException {
        Intent intent = shadowApp().getNextStartedActivity();
        if (intent == null) return null;
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // The intent goes through newIntent only to a screen of exactly this class that is not
        // finishing; a finishing one leads to a new screen.
        for (ActivityController<? extends Activity> c : screens) {
            if (c.get().getClass() == type && !c.get().isFinishing()) return (T) c.newIntent(intent).get();
        }
        // setup takes the screen through create, start and resume before it is returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }
}
