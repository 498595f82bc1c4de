/*
 * Runs a foreground watcher that, every 8 seconds, fetches a ringing call, the newest chat message
 * from the other party and, for the escort role, an inbox feed on a worker thread, then applies
 * the results on the main thread. Each fetch tries two hosts in turn. A matching call starts a
 * looping ring and posts a full-screen call notification. A list with no matching call clears the
 * ring and broadcasts ACTION_CALL_GONE. Shared preferences hold the watched id, role, push token
 * and last-seen ids; setWatch writes them and starts or stops the service, which stops itself when
 * a push token is stored. Ring playback state lives on the instance, and each play begins with
 * stopRing.
 */
package com.kn.nearsocial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that polls the backend for a ringing call and the latest
 * chat message while no push token is stored, and alerts the user natively.
 */
public class CallWatchService extends Service {
    /**
     * Preference file used by the service and by every static helper. The keys below are read
     * again on each poll, so changes made by setWatch take effect at the next tick.
     */
    static final String PREFS = "nearxx";
    /**
     * Watched user id for either role. An empty value makes onStartCommand and poll stop the
     * service.
     */
    static final String KEY_ESCORT = "escortUserId";
    /**
     * watchRole() reads any value other than "client", including empty, as escort.
     */
    static final String KEY_ROLE = "watchRole"; // escort | client
    /**
     * Any non-empty value here makes hasPushToken true, and then the watcher is not started or
     * stops itself.
     */
    static final String KEY_FCM = "fcmToken";
    static final String KEY_AUTO_ANSWER = "autoAnswerCallId";
    /**
     * Id of the chat message applyChat last saw. It is overwritten by every poll that returns a
     * message with an id.
     */
    static final String KEY_LAST_CHAT = "lastChatId";
    /**
     * Id of the newest inbox item at the last poll, used by applyInbox as the baseline.
     */
    static final String KEY_LAST_PUSH = "lastPushId";
    /**
     * Sent to this package when a poll finds a readable call list with no matching ringing call.
     */
    static final String ACTION_CALL_GONE = "com.kn.nearsocial.CALL_GONE";

    static final String CHANNEL_WATCH = "near_call_watch";
    static final String CHANNEL_IN = "near_incoming_call_v4";
    static final String CHANNEL_MSG = "near_chat_msg_v5";
    /**
     * WATCH_ID belongs to the foreground notice. RING_ID and CHAT_ID are fixed, so each new call
     * or chat alert replaces the previous one instead of stacking.
     */
    static final int WATCH_ID = 42;
    static final int RING_ID = 9001;
    static final int CHAT_ID = 9002;

    /**
     * Extras shared with IncomingCallActivity and CallActionReceiver through the intents built in
     * presentIncoming.
     */
    static final String EXTRA_CALL_ID = "call_id";
    static final String EXTRA_CALL_NAME = "call_name";
    static final String EXTRA_CALL_VIDEO = "call_video";
    static final String EXTRA_ESCORT_ID = "escort_id";
    static final String EXTRA_AUTO_ANSWER = "auto_answer";
    static final String EXTRA_OPEN_ESCORT = "open_escort";

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this object, so the
     * static hush() can reach the running service.
     */
    private static CallWatchService instance;

    /**
     * Poll ticks, result handling and ring timers all run on the main looper, so ring fields are
     * changed from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set in onDestroy. poll and the apply methods check it, so a worker result that arrives after
     * destruction changes nothing.
     */
    private boolean stopped;
    /**
     * Id of the call now ringing. Empty after a confirmed no-call, so the same id would ring again
     * if it reappeared.
     */
    private String ringingId = "";
    private android.media.Ringtone ringtone;
    private android.media.ToneGenerator tones;
    /**
     * Set true only by playRing(true) and cleared by stopRing. playNotify and stopChatRing check
     * it before touching audio.
     */
    private boolean callRinging; // long call ringtone vs short chat beep
    /**
     * Auto-stop for short alerts. It checks callRinging when it fires, so it never ends a call
     * ring that started after it was scheduled.
     */
    private final Runnable stopChatRing = () -> { if (!callRinging) stopRing(); };
    /** fetchRinging's answer when no host gave a readable list: apply leaves the ring as it is. */
    private static final JSONObject UNREACHABLE = new JSONObject();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Channels must exist before the foreground notification is built on CHANNEL_WATCH.
        ensureChannels();
        Notification notification = watchNotification("This phone will notify you of chats and calls");
        try {
            // From API 34 the remote-messaging type is declared, and from 29 data sync. If the
            // typed call throws, it retries untyped. A second failure is swallowed and setup
            // continues.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(WATCH_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else if (Build.VERSION.SDK_INT >= 29) {
                startForeground(WATCH_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(WATCH_ID, notification);
            }
        } catch (Throwable ignored) {
            try { startForeground(WATCH_ID, notification); } catch (Throwable ignored2) {}
        }
        // Once a push token is stored, polling is not needed.
        if (hasPushToken(this)) { stopSelf(); return; }
        // Starts the first poll at once. poll schedules every later tick itself.
        handler.post(poll);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no watched user there is nothing to poll, so the service stops and asks not to be
        // recreated.
        if (escortId().isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // setWatch sets "prime" to play a short, non-looping ring. It is posted so it runs after
        // this callback returns, alongside the other ring code on the main looper.
        if (intent != null && intent.getBooleanExtra("prime", false)) {
            handler.post(() -> playRing(false));
        }
        // Asks the system to recreate the service after it is killed. onCreate then checks the
        // push token again and resumes polling.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Set before removing poll so that a worker result still in flight is ignored by the apply
        // methods.
        stopped = true;
        if (instance == this) instance = null;
        handler.removeCallbacks(poll);
        // Releases the tone generator, ringtone, audio focus and vibration, which would otherwise
        // outlive the service.
        stopRing();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Restart the watcher when the task is swiped away while a user is set.
        if (!escortId().isEmpty()) {
            // startForegroundService needs a startForeground call soon after. onCreate makes that
            // call. A failure to start is ignored.
            Intent again = new Intent(this, CallWatchService.class);
            try { startForegroundService(again); }
            catch (Exception ignored) {}
        }
        super.onTaskRemoved(rootIntent);
    }

    // Each poll fetches the ringing call, the latest chat message and, for an escort, the inbox.
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // A tick that was already queued when onDestroy ran stops here.
            if (stopped) return;
            String eid = escortId();
            // Once the user id is cleared, the next tick stops the service instead of polling.
            if (eid.isEmpty()) { stopSelf(); return; }
            // The HTTP calls block for up to 8 s per connect and per read on each host, so they
            // run on a separate thread rather than the main looper.
            new Thread(() -> {
                JSONObject call = fetchRinging(eid);
                JSONObject chat = fetchLatestChat(eid);
                // The inbox is fetched only for the escort role. null makes applyInbox return at
                // once.
                JSONArray inbox = "escort".equals(watchRole()) ? fetchInbox(eid) : null;
                // Results are handed back to the main looper so ring and notification state change
                // on one thread. The order is call, then chat, then inbox.
                handler.post(() -> { apply(call); applyChat(chat); applyInbox(inbox); });
            }, "call-watch").start();
            // The next tick is set for 8 s after this one, whether or not the worker has finished,
            // so slow fetches can overlap.
            handler.postDelayed(this, 8000);
        }
    };

    /**
     * Both overloads watch as escort. The two-argument form does not prime a ring.
     */
    static void setEscort(Context ctx, String id) { setWatch(ctx, id, "escort", false); }
    static void setEscort(Context ctx, String id, boolean prime) { setWatch(ctx, id, "escort", prime); }

    static void setWatch(Context ctx, String id, String role, boolean prime) {
        // null and blank ids become empty. An empty id also clears the role and stops the service
        // below.
        String clean = id == null ? "" : id.trim();
        // Any role other than "client" is stored as "escort".
        String cleanRole = "client".equals(role) ? "client" : "escort";
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ESCORT, clean)
                .putString(KEY_ROLE, clean.isEmpty() ? "" : cleanRole)
                .apply();
        Intent intent = new Intent(ctx, CallWatchService.class);
        if (clean.isEmpty()) {
            ctx.stopService(intent);
        } else {
            // FcmBridge.refresh gets the cleaned id and role before the token check. Polling is
            // started below only while no token is stored.
            FcmBridge.refresh(ctx, clean, cleanRole);
            if (!hasPushToken(ctx)) {
                intent.putExtra("prime", prime);
                try {
                    // Start failures are swallowed, leaving the preferences saved but no watcher
                    // running.
                    ctx.startForegroundService(intent);
                } catch (Exception ignored) {}
            }
        }
    }

    /** True once an FCM token is stored, i.e. push delivery is wired up. */
    static boolean hasPushToken(Context ctx) {
        // An empty default counts as no token. The null check covers a stored null value.
        String t = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_FCM, "");
        return t != null && !t.isEmpty();
    }

    /** Tear the watcher down once push takes over. */
    static void stopIfPushReady(Context ctx) {
        // Without a token this does nothing and polling continues.
        if (hasPushToken(ctx)) {
            try { ctx.stopService(new Intent(ctx, CallWatchService.class)); } catch (Exception ignored) {}
        }
    }

    /**
     * Present / refresh the incoming-call alert for a ring: opens the full-screen
     * call activity and posts a call notification with answer / decline actions.
     */
    static void presentIncoming(Context ctx, String callId, String name, boolean video, String escortId) {
        // With no context or call id, no activity or notification is shown.
        if (ctx == null || callId == null || callId.isEmpty()) return;
        // The application context is used because the activity start and the pending intents may
        // outlive the caller, such as a receiver or the service.
        Context app = ctx.getApplicationContext();

        // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP and
        // SINGLE_TOP make an existing IncomingCallActivity receive the new extras instead of
        // opening a second copy.
        Intent full = new Intent(app, IncomingCallActivity.class);
        full.putExtra(EXTRA_CALL_ID, callId)
                .putExtra(EXTRA_CALL_NAME, name)
                .putExtra(EXTRA_CALL_VIDEO, video)
                .putExtra(EXTRA_ESCORT_ID, escortId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Start the full-screen alert immediately unless it is already showing.
        if (!IncomingCallActivity.showing) {
            try { app.startActivity(full); } catch (Exception ignored) {}
        }
        // Fixed request codes (2, 21, 22) with FLAG_UPDATE_CURRENT mean a later ring overwrites
        // the extras of the earlier pending intents, so the buttons always carry the latest call
        // id.
        PendingIntent fullPI = PendingIntent.getActivity(app, 2, full,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent answer = new Intent(app, CallActionReceiver.class)
                .setAction("com.kn.nearsocial.ANSWER_CALL")
                .putExtra(EXTRA_CALL_ID, callId).putExtra(EXTRA_CALL_NAME, name)
                .putExtra(EXTRA_CALL_VIDEO, video).putExtra(EXTRA_ESCORT_ID, escortId);
        Intent decline = new Intent(app, CallActionReceiver.class)
                .setAction("com.kn.nearsocial.DECLINE_CALL")
                .putExtra(EXTRA_CALL_ID, callId).putExtra(EXTRA_ESCORT_ID, escortId);
        PendingIntent answerPI = PendingIntent.getBroadcast(app, 21, answer,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent declinePI = PendingIntent.getBroadcast(app, 22, decline,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A missing or empty name falls back to "Client" in both the title and the Person.
        String caller = (name == null || name.isEmpty()) ? "Client" : name;
        String sub = video ? "Incoming video call" : "Incoming voice call";
        Notification.Builder b = new Notification.Builder(app, CHANNEL_IN)
                .setSmallIcon(R.drawable.ic_near)
                .setContentTitle(caller + " is calling").setContentText(sub)
                .setContentIntent(fullPI).setFullScreenIntent(fullPI, true)
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true).setAutoCancel(false);
        // From API 31, CallStyle shows the system's decline and answer buttons for the Person.
        // Older versions get two plain actions, decline first.
        if (Build.VERSION.SDK_INT >= 31) {
            Person p = new Person.Builder().setName(caller).setImportant(true).build();
            b.setStyle(Notification.CallStyle.forIncomingCall(p, declinePI, answerPI));
        } else {
            b.addAction(new Notification.Action.Builder(null, "Decline", declinePI).build());
            b.addAction(new Notification.Action.Builder(null, "Answer", answerPI).build());
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
        // The ongoing notification stays until something cancels RING_ID, such as apply(null).
        if (nm != null) nm.notify(RING_ID, b.build());
    }

    /** Stops any ring the running watcher is currently playing. */
    static void hush() {
        // Reads the static field once so a concurrent onDestroy cannot null it between the check
        // and the call. It does nothing when no watcher is running.
        CallWatchService svc = instance;
        if (svc != null) svc.stopRing();
    }

    /** Incoming ring (foreground-poll path): starts the ring and presents the call
     *  alert for a new call; a null call clears the ring and its notification. */
    private void apply(JSONObject call) {
        // UNREACHABLE is compared by identity, so only the sentinel from fetchRinging is skipped,
        // not an ordinary empty object. When both hosts fail, any ring in progress continues.
        if (stopped || call == UNREACHABLE) return;
        // null means a host returned a readable list with no matching ringing call, so the call is
        // treated as over.
        if (call == null) {
            ringingId = "";
            stopRing();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(RING_ID);
            try {
                // Tell the app the ring is gone.
                sendBroadcast(new Intent(ACTION_CALL_GONE).setPackage(getPackageName()));
            } catch (Exception ignored) {}
            return;
        }

        String id = call.optString("id");
        // A client sees the escort's name (default "NEARXX") and an escort sees the client's name
        // (default "Client").
        String name = "client".equals(watchRole())
                ? call.optString("escortName", "NEARXX")
                : call.optString("clientName", "Client");
        boolean video = call.optBoolean("video");
        // For example, if call "a" arrives on two polls in a row, the first starts the ring and
        // presents the alert, and the second returns here. A new id "b" restarts the ring through
        // stopRing in playRing.
        if (id.equals(ringingId)) return; // ring loop is running, no refresh needed
        ringingId = id;
        startRing();
        presentIncoming(this, id, name, video, escortId());
    }

    /** Polling path: if the chat thread has a new message from the other side,
     *  pop a background notification with default alerts. */
    private void applyChat(JSONObject chat) {
        // null means either no message from the other side or no reachable host. In both cases the
        // stored baseline is left unchanged.
        if (stopped || chat == null) return;
        String id = chat.optString("id");
        if (id.isEmpty()) return;
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String lastId = p.getString(KEY_LAST_CHAT, "");
        // The id is saved before the checks, so even a message that does not alert becomes the new
        // baseline.
        p.edit().putString(KEY_LAST_CHAT, id).apply();
        // Without a stored baseline, only a message from the last 15 minutes alerts,
        // so installing/opening the app does not replay old chat.
        if (id.equals(lastId)) return;
        // A message counts as recent when its "ms" timestamp is positive and less than 900,000 ms
        // (15 minutes) old. For example, with no baseline, a message 20 minutes old is stored
        // silently, while with a baseline any new id alerts whatever its age.
        boolean recent = chat.optLong("ms", 0) > 0
                && System.currentTimeMillis() - chat.optLong("ms", 0) < 15 * 60 * 1000;
        if (lastId.isEmpty() && !recent) return;
        String peer = "client".equals(watchRole())
                ? chat.optString("escortName", "NEARXX")
                : chat.optString("clientName", "Client");
        String text = chat.optString("text", "New message");
        // optString returns "New message" only when "text" is missing. A present but empty text is
        // shown as "Location".
        if (text.isEmpty()) text = "Location";
        PendingIntent pi = PendingIntent.getActivity(this, 3, openAppIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CHANNEL_MSG)
                .setSmallIcon(R.drawable.ic_near)
                .setContentTitle(peer).setContentText(text).setContentIntent(pi)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_MESSAGE);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A newer chat replaces the previous one under CHAT_ID.
        if (nm != null) nm.notify(CHAT_ID, b.build());
        // Plays the short alert, which playNotify skips while a call is ringing.
        playNotify();
    }

    /** Reads the escort inbox and alerts on items that follow the last seen id. */
    private void applyInbox(JSONArray inbox) {
        // An empty or missing feed leaves the baseline untouched.
        if (stopped || inbox == null || inbox.length() == 0) return;
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String last = p.getString(KEY_LAST_PUSH, "");
        // The last element is taken as the newest, and its id becomes the next baseline.
        JSONObject newest = inbox.optJSONObject(inbox.length() - 1);
        if (newest == null) return;
        String newestId = newest.optString("id");
        if (newestId.isEmpty()) return;
        p.edit().putString(KEY_LAST_PUSH, newestId).apply();
        // Install/reset = silent baseline. Notify items after the stored baseline,
        // or only the newest item when the baseline is no longer in the feed.
        if (last.isEmpty() || newestId.equals(last)) return;
        // For example, with last "b" and ids [a, b, c, d], a is skipped, b sets seen, and c and d
        // are shown. If "b" is absent, only the final item d is shown.
        boolean seen = false;
        for (int i = 0; i < inbox.length(); i++) {
            JSONObject o = inbox.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id");
            if (id.equals(last)) { seen = true; continue; }
            // Before the baseline is found, every item except the last is skipped.
            if (!seen && i < inbox.length() - 1) continue;
            showMessage(o.optString("title", "NEARXX"), o.optString("body", "New message"));
        }
    }

    private void showMessage(String title, String body) {
        PendingIntent pi = PendingIntent.getActivity(this, 4, openAppIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CHANNEL_MSG)
                .setSmallIcon(R.drawable.ic_near)
                .setContentTitle(title == null || title.isEmpty() ? "NEARXX" : title)
                .setContentText(body == null ? "" : body).setContentIntent(pi)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_MESSAGE);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id is the low 16 bits of the current milliseconds (0 to 65535), so each message
        // usually gets its own notification. Two messages in the same millisecond, or exactly
        // 65,536 ms apart, share an id and the later one replaces the earlier.
        if (nm != null) nm.notify((int) (System.currentTimeMillis() & 0xffff), b.build());
        playNotify();
    }

    private JSONArray fetchInbox(String escortId) {
        // The user id is URL-encoded, so spaces or & in it cannot change the query.
        String path = "/api/inbox?role=escort&userId=" + Uri.encode(escortId);
        // The second host is tried when the first gives no 2xx body or a body that is not a JSON
        // array.
        for (String host : new String[]{"https://app.example", "https://crm.app.example"}) {
            String body = getOnce(host + path);
            if (body == null) continue;
            try { return new JSONArray(body); } catch (Exception ignored) {}
        }
        // null makes applyInbox do nothing for this tick.
        return null;
    }

    /** Newest message from the other side in this role's thread (null if none). */
    private JSONObject fetchLatestChat(String userId) {
        String role = watchRole();
        boolean client = "client".equals(role);
        String path = client
                ? "/api/chat?clientId=" + Uri.encode(userId)
                : "/api/chat?escortId=" + Uri.encode(userId);
        // Only messages written by the opposite role count, so the user's own messages never
        // alert.
        String want = client ? "escort" : "client";
        for (String host : new String[]{"https://app.example", "https://crm.app.example"}) {
            String body = getOnce(host + path);
            if (body == null) continue;
            try {
                JSONArray arr = new JSONArray(body);
                JSONObject last = null;
                // Keeps the last match in list order and treats it as the newest.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject m = arr.getJSONObject(i);
                    if (want.equals(m.optString("from"))) last = m;
                }
                // A readable list returns here, even when it is null, without trying the second
                // host. A parse error or a non-object element falls through to the next host.
                return last;
            } catch (Exception ignored) {}
        }
        return null;
    }

    private JSONObject fetchRinging(String userId) {
        // A client looks for calls placed by the escort, and an escort looks for calls from anyone
        // other than an escort.
        boolean client = "client".equals(watchRole());
        String path = client
                ? "/api/call?clientId=" + Uri.encode(userId)
                : "/api/call?escortId=" + Uri.encode(userId);
        for (String host : new String[]{"https://app.example", "https://crm.app.example"}) {
            String body = getOnce(host + path);
            if (body == null) continue;
            try {
                JSONArray arr = new JSONArray(body);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject call = arr.getJSONObject(i);
                    if ("ringing".equals(call.optString("status"))) {
                        String caller = call.optString("caller", "client");
                        // A missing "caller" defaults to "client", so for an escort such a call
                        // counts as incoming.
                        if (client ? userId.equals(call.optString("clientId")) && "escort".equals(caller)
                                : userId.equals(call.optString("escortId")) && !"escort".equals(caller)) {
                            return call;
                        }
                    }
                }
                // A readable list with no match returns null, which apply treats as the call
                // having ended.
                return null;
            } catch (Exception ignored) {}
        }
        // Returned only when neither host gave a parseable array.
        return UNREACHABLE;
    }

    /**
     * Returns the body of a 2xx response, or null for any other status or any exception.
     */
    private static String getOnce(String urlText) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlText).openConnection();
            conn.setRequestMethod("GET");
            // Connect and read each time out after 8 s, which bounds how long a host can stall a
            // poll.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("User-Agent", "NEARXX-Android");
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            // Error bodies are never read, so callers see null for both an error status and a
            // network failure.
            InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : null;
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return null;
        } finally {
            // Releases the connection whether the call returned a body, null or threw.
            if (conn != null) conn.disconnect();
        }
    }

    private String escortId() {
        // Read from preferences on each call, so the service always uses the latest value from
        // setWatch.
        return getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_ESCORT, "");
    }

    private String watchRole() {
        // Any stored value other than "client", including a missing or empty one, is read as
        // escort.
        String r = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_ROLE, "escort");
        return "client".equals(r) ? "client" : "escort";
    }

    // Routes a tap on a watch/chat notification back into the app for the current role.
    private Intent openAppIntent() {
        Intent i = new Intent(this, MainActivity.class);
        // Exactly one extra is set, "open_client" or "open_escort", depending on the role.
        if ("client".equals(watchRole())) i.putExtra("open_client", true);
        else i.putExtra("open_escort", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    /**
     * Creating a channel whose id already exists only updates its name and description, so the
     * sound and vibration set here apply only when an id is new.
     */
    private void ensureChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel watch = new NotificationChannel(CHANNEL_WATCH,
                "Escort call waiting", NotificationManager.IMPORTANCE_LOW);
        watch.setDescription("Keeps the phone ready to receive in-app calls");
        nm.createNotificationChannel(watch);
        // The ringtone on the call channel uses alarm usage, so it follows the alarm volume rather
        // than the ringer volume.
        android.media.AudioAttributes aa = new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        android.net.Uri ringtoneUri = android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_RINGTONE);
        NotificationChannel in = new NotificationChannel(CHANNEL_IN,
                "Incoming escort call", NotificationManager.IMPORTANCE_HIGH);
        in.setDescription("Rings when a client calls your listing");
        in.enableVibration(true);
        // Four 800 ms buzzes separated by 180 ms pauses, starting with no delay.
        in.setVibrationPattern(new long[]{0, 800, 180, 800, 180, 800, 180, 800});
        in.setSound(ringtoneUri, aa);
        in.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        in.setBypassDnd(true);
        nm.createNotificationChannel(in);
        // Own channel for message tones.
        android.media.AudioAttributes ma = new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        android.net.Uri messageUri = android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_NOTIFICATION);
        NotificationChannel msg = new NotificationChannel(CHANNEL_MSG,
                "Chat messages", NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription("Plays the text tone when someone messages you");
        msg.enableVibration(true);
        // Two 180 ms buzzes with an 80 ms pause between them.
        msg.setVibrationPattern(new long[]{0, 180, 80, 180});
        msg.setSound(messageUri, ma);
        msg.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        msg.setBypassDnd(true);
        nm.createNotificationChannel(msg);
    }

    /**
     * Request code 1 keeps this pending intent apart from the chat (3), inbox (4) and call (2)
     * ones.
     */
    private Notification watchNotification(String text) {
        PendingIntent pi = PendingIntent.getActivity(this, 1, openAppIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_WATCH)
                .setSmallIcon(R.drawable.ic_near)
                .setContentTitle("client".equals(watchRole()) ? "NEARXX client" : "NEARXX escort")
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    /**
     * Full call ring: looping ringtone, repeating vibration and no auto-stop.
     */
    private void startRing() { playRing(true); }

    /** Short alert for a chat message: tone, notification sound and a quick
     *  vibration. Stops itself after 1.8 seconds. */
    private void playNotify() {
        if (callRinging) return; // don't clobber an incoming call's ring with a chat beep
        // Ends the previous short alert and its pending auto-stop before a new one starts.
        stopRing();
        // Quick tone on the system NOTIFICATION stream.
        try {
            // On ToneGenerator's 0 to 100 volume scale, 100 is the maximum. The acknowledgement
            // tone plays for 400 ms.
            tones = new android.media.ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 100);
            tones.startTone(android.media.ToneGenerator.TONE_PROP_ACK, 400);
        } catch (Exception ignored) {}
        // One-shot default notification sound.
        try {
            android.net.Uri uri = android.media.RingtoneManager.getDefaultUri(
                    android.media.RingtoneManager.TYPE_NOTIFICATION);
            // Stored in the field so stopRing can stop it later.
            ringtone = android.media.RingtoneManager.getRingtone(getApplicationContext(), uri);
            if (ringtone != null) {
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    ringtone.setLooping(false);
                    ringtone.setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                }
                ringtone.play();
            }
        } catch (Exception ignored) {}
        // Quick two-tap vibration for the message.
        try {
            android.os.Vibrator v = android.os.Build.VERSION.SDK_INT >= 31
                    ? ((android.os.VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()
                    : (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Waveform: no delay, 160 ms on, 70 ms off, 160 ms on. A repeat index of -1 plays it
            // once.
            if (v != null) v.vibrate(android.os.VibrationEffect.createWaveform(
                    new long[]{0, 160, 70, 160}, -1));
        } catch (Exception ignored) {}
        // After 1.8 s the alert is stopped, unless a call ring has taken over in the meantime.
        handler.postDelayed(stopChatRing, 1800);
    }

    private void playRing(boolean fullCallRing) {
        // Releases any earlier tone and ringtone and cancels a pending auto-stop before new ones
        // are created.
        stopRing();
        // Must come after stopRing, which resets callRinging to false.
        callRinging = fullCallRing;
        // Take transient audio focus on the alarm stream and raise it to max volume.
        android.media.AudioManager am = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            try {
                // Uses the stream-based request with no listener. stopRing later abandons focus
                // with the same null listener.
                am.requestAudioFocus(null, android.media.AudioManager.STREAM_ALARM,
                        android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                int maxVol = am.getStreamMaxVolume(android.media.AudioManager.STREAM_ALARM);
                // Sets the alarm stream to its maximum. Flag 0 means no volume panel is shown.
                if (maxVol > 0) am.setStreamVolume(android.media.AudioManager.STREAM_ALARM, maxVol, 0);
            } catch (Exception ignored) {}
        }
        // ToneGenerator on the alarm stream gives an alert independent of the
        // ringtone settings.
        try {
            tones = new android.media.ToneGenerator(android.media.AudioManager.STREAM_ALARM, 100);
            // The tone lasts 5 s for a call and 3.5 s for a short ring.
            tones.startTone(android.media.ToneGenerator.TONE_SUP_ERROR,
                    fullCallRing ? 5000 : 3500);
        } catch (Exception ignored) {}
        try {
            android.net.Uri uri = android.media.RingtoneManager.getDefaultUri(
                    android.media.RingtoneManager.TYPE_RINGTONE);
            ringtone = android.media.RingtoneManager.getRingtone(getApplicationContext(), uri);
            if (ringtone != null) {
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    // Looping is available only from API 28. On older versions the ringtone plays
                    // as the system decides.
                    ringtone.setLooping(fullCallRing);
                    ringtone.setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                }
                ringtone.play();
            }
        } catch (Exception ignored) {}
        // 900ms pulses; a call ring repeats the pattern, a short ring plays it once.
        try {
            android.os.Vibrator v = android.os.Build.VERSION.SDK_INT >= 31
                    ? ((android.os.VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()
                    : (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Three 900 ms buzzes with 180 ms pauses, about 3.06 s in all. Repeat index 0 loops
            // the whole pattern for a call, and -1 plays it once.
            if (v != null) v.vibrate(android.os.VibrationEffect.createWaveform(
                    new long[]{0, 900, 180, 900, 180, 900},
                    fullCallRing ? 0 : -1));
        } catch (Exception ignored) {}
        // Short rings auto-stop; a call ring is stopped by apply(null) or
        // hush() when the call resolves.
        if (!fullCallRing) handler.postDelayed(stopChatRing, 10000);
    }

    /**
     * This is the single reset point. It drops the pending auto-stop, clears callRinging, releases
     * the tone, stops the ringtone, gives up the audio focus that playRing took and cancels
     * vibration.
     */
    private void stopRing() {
        // Removing the auto-stop first means a stale timer cannot end the next alert.
        handler.removeCallbacks(stopChatRing);
        callRinging = false;
        // The tone generator is released and nulled, so a second stopRing call has nothing left to
        // release.
        try { if (tones != null) { tones.stopTone(); tones.release(); tones = null; } } catch (Exception ignored) {}
        try { if (ringtone != null) { ringtone.stop(); ringtone = null; } } catch (Exception ignored) {}
        // Abandons focus with the same null listener passed in playRing. It runs even if no focus
        // was taken.
        try { ((android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null); } catch (Exception ignored) {}
        try {
            android.os.Vibrator v = android.os.Build.VERSION.SDK_INT >= 31
                    ? ((android.os.VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()
                    : (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Stops any vibration still playing, including a call ring's repeating pattern.
            if (v != null) v.cancel();
        } catch (Exception ignored) {}
    }
}
