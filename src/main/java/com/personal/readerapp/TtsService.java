/*
 * Reads a shared, growing list of text items aloud as a foreground media-playback service, using
 * the platform TextToSpeech engine. Callers fill the static items and paras lists and the
 * settings, then send ACTION_START. The service joins items into segments, keeps at most two of
 * them queued with the engine, and advances the static index as utterance callbacks arrive on the
 * main-thread handler. When few or no unread items remain it emits "low" through TtsPlugin, and
 * poke() resumes once more text exists. The session, the notification actions, audio focus and the
 * becoming-noisy broadcast all lead into togglePause, seekBy or stopWith.
 */
package com.personal.readerapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TtsService extends Service {
    static final String CHANNEL = "tts_read";
    static final int NOTIF_ID = 4201;
    static final String ACTION_START = "com.personal.readerapp.TTS_START";
    static final String ACTION_STOP = "com.personal.readerapp.TTS_STOP";
    static final String ACTION_TOGGLE = "com.personal.readerapp.TTS_TOGGLE";
    static final String ACTION_PREV = "com.personal.readerapp.TTS_PREV";
    static final String ACTION_NEXT = "com.personal.readerapp.TTS_NEXT";

    /**
     * Every read of the list's size or contents in this class holds the items lock, so other
     * threads can append while reading continues.
     */
    static final ArrayList<String> items = new ArrayList<>();
    /**
     * Parallel to items: true where an item starts a new paragraph. Indexes past the end of this
     * list count as paragraph starts (see isPara).
     */
    static final ArrayList<Boolean> paras = new ArrayList<>();
    /**
     * When a finished segment leaves this many unread items or fewer, one "low" event is sent and
     * lowSent then suppresses further ones.
     */
    static final int LOW_WATER = 40;
    /**
     * How long atEnd waits for new items to appear at index before it stops playback.
     */
    static final long WAIT_MORE_MS = 10000;

    /**
     * Playback state is static and volatile so code outside the service instance can read it and
     * set it; running holds from begin until stopWith or onDestroy.
     */
    static volatile boolean running = false;
    static volatile boolean paused = false;
    static volatile boolean sourceDone = false;
    static volatile boolean lowSent = false;
    /**
     * The item being read now; once a segment finishes, the first item after it.
     */
    static volatile int index = 0;
    static volatile String author = "";
    static volatile String cover = "";
    static volatile String title = "";
    static volatile String lang = "";
    static volatile String voiceName = "";
    static volatile String lastReason = "";
    static volatile float rate = 1.0f;
    static volatile float pitch = 1.0f;
    /**
     * Absolute deadline in epoch milliseconds; 0 or a time already past means no sleep timer is
     * armed.
     */
    static volatile long sleepAt = 0;

    /**
     * Set on each ACTION_START, and cleared in onDestroy only if it still refers to this instance.
     */
    static volatile TtsService inst = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    private MediaSession session;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver noisy;

    /**
     * Becomes true only after the engine's init callback reports success; startAt and fillQueue do
     * nothing until then.
     */
    private boolean ready = false;
    /**
     * True while atEnd waits for more text; poke then restarts from index instead of only topping
     * up the queue.
     */
    private boolean waiting = false;
    /**
     * Marks a pause caused by focus loss, so that only such pauses resume on their own when focus
     * returns.
     */
    private boolean pausedByFocus = false;
    /**
     * Cache of the last voice and language set, so applyParams calls setVoice or setLanguage only
     * when the value changes.
     */
    private String appliedVoice = null;
    private String appliedLang = null;
    private Bitmap coverBmp;

    /**
     * A run of items first..end-1 joined by spaces into text; offs[k] is the character offset in
     * text where item first+k starts, and startedAt is when the engine began speaking it.
     */
    private static class Seg {
        int first;
        int end;
        String text;
        int[] offs;
        long startedAt;
    }
    /**
     * Maps utterance ids to segments. It is cleared on every restart or silence, so callbacks for
     * older ids find nothing and are ignored.
     */
    private final HashMap<String, Seg> segs = new HashMap<>();
    /**
     * Bumped on each restart or silence so new ids differ from stale ones, e.g. "g3_120" after a
     * restart becomes "g4_120" for the same first item.
     */
    private int gen = 0;
    /**
     * First item not yet handed to the engine; queued counts accepted utterances that have not yet
     * finished or failed.
     */
    private int nextToQueue = 0;
    private int queued = 0;
    /**
     * True once the engine reports a range for the playing utterance, which switches off the time
     * estimate.
     */
    private boolean rangeSeen = false;
    private String playingId = null;
    /**
     * Consecutive speak or utterance failures; segDone resets it to zero.
     */
    private int errors = 0;

    // Estimates the current item from elapsed time when the engine reports no ranges.
    private final Runnable estimateRun = new Runnable() {
        @Override public void run() {
            if (!running || paused || rangeSeen || playingId == null) return;
            Seg cur = segs.get(playingId);
            if (cur == null) return;
            // Assumes 14 characters per second scaled by rate, with rate floored at 0.3. At rate
            // 1.0 after 5 s, spoken is 70, so with offs {0, 40, 95} k is 1 and index moves to
            // first+1.
            double cps = 14.0 * Math.max(0.3f, rate);
            int spoken = (int) (((System.currentTimeMillis() - cur.startedAt) / 1000.0) * cps);
            int k = 0;
            for (int i = 0; i < cur.offs.length; i++) if (cur.offs[i] <= spoken) k = i; else break;
            moveTo(cur.first + k, false);
            // Repeats every 500 ms until a range arrives, playback pauses or stops, or another
            // segment starts.
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Posted by scheduleSleep to fire at sleepAt.
     */
    private final Runnable sleepRun = () -> {
        if (running) stopWith("sleep timer");
    };

    // Retries the queue after the engine refused an utterance while nothing else was queued.
    private final Runnable retryRun = () -> { if (queued == 0) fillQueue(true); };
    // Marks the pending end-of-text timeout, so a later wait can drop an earlier one.
    private final Object waitToken = new Object();

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action, so a service that is not running simply stops itself.
        String a = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(a)) {
            inst = this;
            createChannel();
            // Any previous session is released first so the new metadata picks up the current
            // title, author and cover.
            if (session != null) { try { session.release(); } catch (Exception e) {} session = null; }
            setupSession();
            startFg();
            // A repeat START while running resumes from index rather than creating a second
            // engine; startAt clears the old queue.
            if (running) {
                paused = false;
                pausedByFocus = false;
                waiting = false;
                // The session and notification above were built while still paused.
                updateNotification();
                if (ready && tts != null) startAt(index);
            } else {
                begin();
            }
        } else if (ACTION_TOGGLE.equals(a) && running) {
            togglePause();
        } else if (ACTION_PREV.equals(a) && running) {
            seekBy(-1);
        } else if (ACTION_NEXT.equals(a) && running) {
            seekBy(1);
        } else if (ACTION_STOP.equals(a) && running) {
            stopWith("stopped by user");
        } else if (!running) {
            stopSelf();
        }
        // The system will not recreate the service after killing it; onDestroy reports that case
        // instead.
        return START_NOT_STICKY;
    }

    private void begin() {
        running = true;
        paused = false;
        pausedByFocus = false;
        waiting = false;
        lastReason = "";
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "readerapp:tts");
        // The wake lock lets itself go after six hours even if onDestroy never releases it.
        wakeLock.acquire(6 * 60 * 60 * 1000L);
        requestFocus();

        noisy = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // Audio becoming noisy, such as headphones being unplugged, pauses playback; the
                // work is posted so state changes only on the main thread.
                if (running && !paused) handler.post(() -> togglePause());
            }
        };
        IntentFilter f = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Android 13 and later require an explicit export flag; this receiver is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisy, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, f);

        scheduleSleep();

        // Engine setup is asynchronous. Its callback and every progress callback are posted to the
        // main handler, so segment state is only touched on one thread.
        tts = new TextToSpeech(getApplicationContext(), status -> handler.post(() -> {
            if (status != TextToSpeech.SUCCESS) {
                stopWith("speech engine failed to start (status " + status + ")");
                return;
            }
            tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { handler.post(() -> segStart(id)); }
                @Override public void onDone(String id) { handler.post(() -> segDone(id)); }
                @Override public void onError(String id) { handler.post(() -> segFailed(id)); }
                @Override public void onError(String id, int code) { handler.post(() -> segFailed(id)); }
                @Override public void onRangeStart(String id, int start, int end, int frame) {
                    handler.post(() -> segRange(id, start));
                }
            });
            ready = true;
            // Starts from whatever index was set before ACTION_START.
            startAt(index);
        }));
    }

    private static int idOf(String id) {
        try { return Integer.parseInt(id.substring(1)); } catch (Exception e) { return -1; }
    }

    /**
     * A named voice takes precedence over lang; setting a voice clears appliedLang so a later
     * switch back re-applies the language. An unknown voice name is still recorded as applied, so
     * it is not searched for again until the name changes. Rate is clamped to 0.3–4.0 and pitch to
     * 0.5–2.0, so a rate of 5 becomes 4. Any exception leaves earlier settings in place.
     */
    private void applyParams() {
        try {
            if (voiceName != null && !voiceName.isEmpty()) {
                if (!voiceName.equals(appliedVoice)) {
                    appliedVoice = voiceName;
                    appliedLang = null;
                    for (Voice v : tts.getVoices()) {
                        if (v.getName().equals(voiceName)) { tts.setVoice(v); break; }
                    }
                }
            } else {
                appliedVoice = null;
                String want = lang == null ? "" : lang;
                if (!want.equals(appliedLang)) {
                    appliedLang = want;
                    tts.setLanguage(want.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(want));
                }
            }
            tts.setSpeechRate(Math.max(0.3f, Math.min(4.0f, rate)));
            tts.setPitch(Math.max(0.5f, Math.min(2.0f, pitch)));
        } catch (Exception e) { }
    }

    private boolean isPara(int i) {
        return i >= paras.size() || paras.get(i);
    }

    static final int MAX_SEG_CHARS = 3000;

    // Joins items from `first` into one utterance, stopping at a paragraph start or the size limit.
    private Seg makeSeg(int first) {
        Seg s = new Seg();
        s.first = first;
        StringBuilder b = new StringBuilder();
        ArrayList<Integer> offs = new ArrayList<>();
        synchronized (items) {
            int n = items.size();
            int end = first;
            for (int i = first; i < n; i++) {
                String t = items.get(i);
                if (i > first) {
                    if (isPara(i)) break;
                    // The first item is always taken even if it exceeds the limit. For example,
                    // "Hello." followed by a non-paragraph "World." gives text "Hello. World.",
                    // offs {0, 7} and end first+2.
                    if (b.length() + t.length() + 1 > MAX_SEG_CHARS) break;
                    b.append(' ');
                }
                offs.add(b.length());
                b.append(t);
                end = i + 1;
            }
            s.end = end;
        }
        s.text = b.toString();
        s.offs = new int[offs.size()];
        for (int k = 0; k < s.offs.length; k++) s.offs[k] = offs.get(k);
        return s;
    }

    /**
     * The parameter shadows the static field, so the field is assigned through the class name.
     * Each call flushes the engine, invalidates old ids and rebuilds the queue from index.
     */
    private void startAt(int index) {
        if (!running || !ready || paused || tts == null) return;
        int n;
        synchronized (items) { n = items.size(); }
        TtsService.index = index;
        // With nothing at index, atEnd either stops or waits for more text.
        if (index >= n) { atEnd(); return; }
        tts.stop();
        gen++;
        segs.clear();
        queued = 0;
        waiting = false;
        playingId = null;
        rangeSeen = false;
        handler.removeCallbacks(estimateRun);
        nextToQueue = index;
        applyParams();
        // Passing fresh makes the first speak use QUEUE_FLUSH, discarding anything the engine
        // still holds.
        fillQueue(true);
    }

    private void fillQueue(boolean fresh) {
        if (!running || !ready || paused || tts == null) return;
        // Two utterances are kept queued, so the engine can move on to the next one while the one
        // after it is prepared.
        while (queued < 2) {
            int n;
            synchronized (items) { n = items.size(); }
            if (nextToQueue >= n) return;
            Seg s = makeSeg(nextToQueue);
            String id = "g" + gen + "_" + s.first;
            segs.put(id, s);
            int mode = fresh ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
            int r = tts.speak(s.text, mode, null, id);
            // On failure nextToQueue is left unchanged, so the next fillQueue retries the same
            // segment; with nothing queued, no segDone calls it, so a retry is posted. More than 8
            // failures in a row stop playback; segDone resets the count.
            if (r != TextToSpeech.SUCCESS) {
                segs.remove(id);
                if (++errors > 8) { stopWith("speech errors"); return; }
                if (queued == 0) handler.postDelayed(retryRun, 500);
                return;
            }
            queued++;
            nextToQueue = s.end;
            fresh = false;
        }
    }


    /**
     * Reports the item to TtsPlugin as "chunk" only when it changes, unless force is set.
     */
    private void moveTo(int i, boolean force) {
        if (!force && i == index) return;
        index = i;
        TtsPlugin.emit("chunk", index, "");
    }

    /**
     * Marks the utterance as playing and jumps index to its first item. The estimate starts after
     * a 1.5 s grace period, leaving the engine time to report a range first.
     */
    private void segStart(String id) {
        if (!running || paused) return;
        Seg s = segs.get(id);
        if (s == null) return;
        playingId = id;
        rangeSeen = false;
        s.startedAt = System.currentTimeMillis();
        moveTo(s.first, true);
        handler.removeCallbacks(estimateRun);
        handler.postDelayed(estimateRun, 1500);
    }

    /**
     * Picks the last item whose offset is at or before charStart; with offs {0, 7, 20} and
     * charStart 12, k is 1.
     */
    private void segRange(String id, int charStart) {
        if (!running || paused) return;
        Seg s = segs.get(id);
        if (s == null) return;
        rangeSeen = true;
        handler.removeCallbacks(estimateRun);
        playingId = id;
        int k = 0;
        for (int i = 0; i < s.offs.length; i++) {
            if (s.offs[i] <= charStart) k = i; else break;
        }
        moveTo(s.first + k, false);
    }

    /**
     * Frees a queue slot, resets the error count and moves index past the finished segment, then
     * either queues more text or finishes.
     */
    private void segDone(String id) {
        if (!running || paused) return;
        Seg s = segs.remove(id);
        if (s == null) return;
        queued = Math.max(0, queued - 1);
        errors = 0;
        index = s.end;
        int n;
        synchronized (items) { n = items.size(); }
        int unread = n - s.end;
        // For example, with 200 items and a segment ending at 165, 35 remain unread, which is at
        // most 40, so one "low" is sent.
        if (!sourceDone && !lowSent && unread <= LOW_WATER) {
            lowSent = true;
            TtsPlugin.emit("low", s.end, "");
        }
        if (s.end < n) {
            fillQueue(false);
        } else if (queued == 0) {
            handler.removeCallbacks(estimateRun);
            atEnd();
        }
    }

    /**
     * Skips the failed segment by restarting at its end; more than 8 failures in a row stop
     * playback instead.
     */
    private void segFailed(String id) {
        if (!running || paused) return;
        Seg s = segs.remove(id);
        if (s == null) return;
        queued = Math.max(0, queued - 1);
        if (++errors > 8) { stopWith("speech errors"); return; }
        startAt(s.end);
    }

    /**
     * The timeout stops playback only if it is still waiting and no item has appeared at index;
     * poke clears waiting before that.
     */
    private void atEnd() {
        if (sourceDone) { stopWith("finished"); return; }
        waiting = true;
        TtsPlugin.emit("low", index, "");
        handler.removeCallbacksAndMessages(waitToken);
        handler.postDelayed(() -> {
            synchronized (items) {
                if (waiting && index >= items.size()) {
                    stopWith("no more text arrived (the app was in the background)");
                }
            }
        }, waitToken, WAIT_MORE_MS);
    }

    /**
     * While atEnd is waiting, restarts from index; otherwise tops up the queue with any items
     * added since.
     */
    void poke() {
        if (waiting) {
            waiting = false;
            startAt(index);
        } else {
            fillQueue(false);
        }
    }

    /**
     * Speaks again from index, so settings changed in the statics take effect through applyParams.
     */
    void restartCurrent() {
        if (!running || !ready || paused || tts == null) return;
        startAt(index);
    }

    /**
     * Cancels any armed timer and re-arms it from the current sleepAt, so it can be called again
     * after sleepAt changes.
     */
    void scheduleSleep() {
        handler.removeCallbacks(sleepRun);
        long d = sleepAt - System.currentTimeMillis();
        if (sleepAt > 0 && d > 0) handler.postDelayed(sleepRun, d);
    }

    /**
     * Stops speech but keeps index. Bumping gen and clearing segs make late callbacks for the
     * flushed utterances find no entry.
     */
    private void silence() {
        handler.removeCallbacks(estimateRun);
        gen++;
        segs.clear();
        queued = 0;
        playingId = null;
        if (tts != null) tts.stop();
    }

    private void setupSession() {
        try {
            coverBmp = null;
            // cover is a file path; if decoding fails the bitmap stays null and no art is shown.
            if (cover != null && !cover.isEmpty()) coverBmp = BitmapFactory.decodeFile(cover);
            session = new MediaSession(this, "AlexandriumTts");
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { handler.post(() -> { if (paused) togglePause(); }); }
                @Override public void onPause() { handler.post(() -> { if (!paused) togglePause(); }); }
                @Override public void onStop() { handler.post(() -> stopWith("stopped by user")); }
                @Override public void onSkipToNext() { handler.post(() -> seekBy(1)); }
                @Override public void onSkipToPrevious() { handler.post(() -> seekBy(-1)); }
            });
            MediaMetadata.Builder mb = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title != null && !title.isEmpty() ? title : "Reading aloud")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, author == null ? "" : author)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Alexandrium");
            if (coverBmp != null) mb.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, coverBmp);
            session.setMetadata(mb.build());
            session.setActive(true);
            updateSessionState();
        } catch (Exception e) {
            session = null;
        }
    }

    private void updateSessionState() {
        if (session == null) return;
        try {
            long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
            // The position is reported as unknown, because progress is tracked in items rather
            // than time.
            int st = paused ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING;
            session.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(st, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
        } catch (Exception e) { }
    }

    /**
     * Clamps to the list; with an empty list min gives -1 and max lifts it to 0. While paused it
     * only reports the new index, and resuming starts there.
     */
    private void seekBy(int dir) {
        if (!running) return;
        synchronized (items) { index = Math.max(0, Math.min(items.size() - 1, index + dir)); }
        if (!ready || tts == null || paused) {
            if (paused) TtsPlugin.emit("chunk", index, "");
            return;
        }
        startAt(index);
    }

    /**
     * Removing the app's task stops reading.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        if (running) stopWith("app closed");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Resuming requests focus again and restarts from index; pausing silences the engine but keeps
     * index.
     */
    private void togglePause() {
        if (!running) return;
        if (paused) {
            paused = false;
            pausedByFocus = false;
            requestFocus();
            startAt(index);
            TtsPlugin.emit("state", index, "playing");
        } else {
            paused = true;
            silence();
            TtsPlugin.emit("state", index, "paused");
        }
        updateSessionState();
        updateNotification();
    }

    /**
     * Builds a fresh request on each call; abandonFocus gives up the most recent one.
     */
    private void requestFocus() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener(focusListener).build();
        audioManager.requestAudioFocus(focusRequest);
    }

    private final AudioManager.OnAudioFocusChangeListener focusListener = change ->
        handler.post(() -> {
            if (!running) return;
            // Both permanent and transient loss pause playback; other changes, such as ducking,
            // are ignored.
            if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (!paused) {
                    pausedByFocus = true;
                    paused = true;
                    silence();
                    TtsPlugin.emit("state", index, "paused");
                    updateNotification();
                }
            } else if (change == AudioManager.AUDIOFOCUS_GAIN && pausedByFocus) {
                pausedByFocus = false;
                paused = false;
                TtsPlugin.emit("state", index, "playing");
                updateNotification();
                startAt(index);
            }
        });

    private void abandonFocus() {
        if (audioManager != null && focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
    }

    /**
     * Low importance keeps the ongoing notification silent; creating a channel that already exists
     * does not change its importance.
     */
    private void createChannel() {
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Reading aloud", NotificationManager.IMPORTANCE_LOW);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    private void startFg() {
        // Declares the media playback foreground type.
        startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    private void updateNotification() {
        updateSessionState();
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.notify(NOTIF_ID, buildNotification());
    }

    private Notification buildNotification() {
        int flag = PendingIntent.FLAG_IMMUTABLE;
        // Each action has its own request code, so the four PendingIntents stay distinct.
        PendingIntent toggle = PendingIntent.getService(this, 1,
            new Intent(this, TtsService.class).setAction(ACTION_TOGGLE), flag | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 2,
            new Intent(this, TtsService.class).setAction(ACTION_STOP), flag | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent prev = PendingIntent.getService(this, 3,
            new Intent(this, TtsService.class).setAction(ACTION_PREV), flag | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent next = PendingIntent.getService(this, 4,
            new Intent(this, TtsService.class).setAction(ACTION_NEXT), flag | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Action actPrev = new Notification.Action.Builder(
            Icon.createWithResource(this, android.R.drawable.ic_media_previous), "Previous", prev).build();
        Notification.Action actNext = new Notification.Action.Builder(
            Icon.createWithResource(this, android.R.drawable.ic_media_next), "Next", next).build();
        Notification.Action actToggle = new Notification.Action.Builder(
            Icon.createWithResource(this, paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause),
            paused ? "Resume" : "Pause", toggle).build();
        Notification.Action actStop = new Notification.Action.Builder(
            Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel), "Stop", stop).build();

        String bookTitle = title != null && !title.isEmpty() ? title : "Alexandrium reading aloud";

        Notification.Builder b = new Notification.Builder(this, CHANNEL)
            .setContentTitle(bookTitle)
            .setContentText((author != null && !author.isEmpty() ? author + " · " : "") + (paused ? "Paused" : "Reading aloud"))
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setColor(0xFF123C32)
            .setColorized(true)
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(actPrev)
            .addAction(actToggle)
            .addAction(actNext)
            .addAction(actStop);

        if (coverBmp != null) b.setLargeIcon(coverBmp);

        // The compact view shows Previous, Pause/Resume and Next; Stop appears only when the
        // notification is expanded.
        Notification.MediaStyle ms = new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2);
        if (session != null) ms.setMediaSession(session.getSessionToken());
        b.setStyle(ms);

        // Tapping the notification opens the app's launcher activity, when the app has one.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 0, open, flag | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return b.build();
    }

    /**
     * Returns at once if already stopped. Otherwise it records the reason, emits "stopped" once
     * and stops the service; onDestroy then releases the resources.
     */
    private void stopWith(String reason) {
        if (!running) return;
        lastReason = reason;
        running = false;
        paused = false;
        waiting = false;
        TtsPlugin.emit("stopped", index, reason);
        stopForeground(true);
        stopSelf();
    }

    /**
     * "stopped" is emitted here only when stopWith did not run first, so it is never sent twice.
     * Removing all handler callbacks cancels the estimate, sleep, retry and end-of-text timeout
     * together.
     */
    @Override public void onDestroy() {
        if (running) {
            lastReason = "service destroyed by the system";
            TtsPlugin.emit("stopped", index, lastReason);
        }
        running = false;
        paused = false;
        waiting = false;
        ready = false;
        handler.removeCallbacksAndMessages(null);
        if (noisy != null) { try { unregisterReceiver(noisy); } catch (Exception e) {} noisy = null; }
        if (tts != null) { try { tts.stop(); tts.shutdown(); } catch (Exception e) {} tts = null; }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (session != null) { try { session.setActive(false); session.release(); } catch (Exception e) {} session = null; }
        abandonFocus();
        if (inst == this) inst = null;
        super.onDestroy();
    }

    /**
     * Binding is not supported; control works through intents and the static fields.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
