/*
 * Drives a background reading service from the WebView by writing static fields on TtsService: the
 * item and paragraph lists, index, voice parameters, metadata and sleep time. After writing them
 * it either starts the service or sends it intents. Lists are changed only while holding the items
 * lock, and calls that must reach a live service object are posted to the UI thread. Status
 * methods read the same fields back, and emit lets the service push "tts" events through the
 * loaded instance. A second TextToSpeech engine is created on demand and reused for voice listing
 * and previews, and it is shut down when the plugin is destroyed.
 */
package com.personal.readerapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

// Bridge to TtsService: starts it, hands it the texts and answers status
// questions. Reading aloud happens in the service; this class only keeps a
// separate engine for voice previews and the voice list.

@CapacitorPlugin(name = "Tts",
    permissions = {
        @Permission(alias = "notifications",
            strings = { "android.permission.POST_NOTIFICATIONS" })
    })
public class TtsPlugin extends Plugin {

    // Set on load and cleared on destroy only if it still points at this plugin, so an older
    // instance's teardown cannot wipe a newer one.
    private static volatile TtsPlugin instance;

    // Created on first use by ensurePreview; previewReady stays false until the engine's init
    // listener reports success.
    private TextToSpeech preview;
    private boolean previewReady = false;

    @Override
    public void load() { instance = this; }

    // Forwards a playback event to the WebView as a "tts" event.
    static void emit(String type, int id, String reason) {
        // Without a loaded plugin the event is dropped silently.
        TtsPlugin p = instance;
        if (p == null) return;
        JSObject o = new JSObject();
        o.put("type", type);
        o.put("id", id);
        // A null reason becomes "" so listeners always receive a string.
        o.put("reason", reason == null ? "" : reason);
        p.notifyListeners("tts", o);
    }

    // Copies strings until the first entry that fails and keeps the earlier ones; a null array
    // throws at length() and leaves the list empty, which doStart rejects.
    private static void fill(JSArray a, ArrayList<String> out) {
        try {
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) {}
    }

    // One flag per text. A missing map or entry is assumed to be a paragraph
    // boundary (true).
    private static void fillParas(JSArray a, int count, ArrayList<Boolean> out) {
        // Always adds exactly count flags so paras stays aligned with the texts. Example: three
        // texts with paras [false] give [false, true, true].
        for (int i = 0; i < count; i++) {
            boolean v = true;
            try { if (a != null && i < a.length()) v = a.getBoolean(i); } catch (Exception ignored) {}
            out.add(v);
        }
    }

    private void params(PluginCall call) {
        // These static fields are read by the service; missing values become "" for voice and
        // lang.
        TtsService.voiceName = call.getString("voice", "");
        TtsService.lang = call.getString("lang", "");
        Float r = call.getFloat("rate", 1f);
        Float p = call.getFloat("pitch", 1f);
        // getFloat may still yield null, so null falls back to 1, the normal rate and pitch.
        TtsService.rate = r == null ? 1f : r;
        TtsService.pitch = p == null ? 1f : p;
    }

    @PluginMethod
    public void start(PluginCall call) {
        // On Android 13+ ask for notifications first; playback starts
        // whether the permission is granted or refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED) {
            // "notifResult" names the @PermissionCallback that continues into doStart once the
            // user answers.
            requestPermissionForAlias("notifications", call, "notifResult");
            return;
        }
        doStart(call);
    }

    @PermissionCallback
    private void notifResult(PluginCall call) { doStart(call); }

    private void doStart(PluginCall call) {
        // Silences the preview engine so it does not speak over the service.
        stopPreview();
        ArrayList<String> texts = new ArrayList<>();
        fill(call.getArray("texts"), texts);
        // Rejects before touching any shared state, so an empty request leaves the current queue
        // as it was.
        if (texts.isEmpty()) { call.reject("nothing to read"); return; }

        ArrayList<Boolean> paras = new ArrayList<>();
        fillParas(call.getArray("paras"), texts.size(), paras);

        // Both lists are replaced under the items lock, the lock that append, seek and status also
        // take, so no reader sees them at different lengths.
        synchronized (TtsService.items) {
            TtsService.items.clear();
            TtsService.paras.clear();
            TtsService.items.addAll(texts);
            TtsService.paras.addAll(paras);
        }
        // Always start from the first item.
        TtsService.index = 0;
        // A missing or null done counts as false, since Boolean.TRUE.equals rejects null.
        TtsService.sourceDone = Boolean.TRUE.equals(call.getBoolean("done", false));
        TtsService.lowSent = false;
        TtsService.title = call.getString("title", "");
        TtsService.author = call.getString("author", "");
        TtsService.cover = call.getString("cover", "");
        params(call);

        Context ctx = getContext();
        // On Android 8+ this starts the service even from the background, and the service must
        // then go to the foreground; ContextCompat uses plain startService on older versions.
        ContextCompat.startForegroundService(ctx,
            new Intent(ctx, TtsService.class).setAction(TtsService.ACTION_START));

        JSObject o = new JSObject();
        // Below Android 13 there is no runtime permission to ask for, so this is always true
        // there.
        o.put("notificationsGranted",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(o);
    }

    @PluginMethod
    public void append(PluginCall call) {
        ArrayList<String> texts = new ArrayList<>();
        fill(call.getArray("texts"), texts);
        ArrayList<Boolean> paras = new ArrayList<>();
        fillParas(call.getArray("paras"), texts.size(), paras);
        // Appends under the items lock so indices already in use stay valid.
        synchronized (TtsService.items) {
            TtsService.items.addAll(texts);
            TtsService.paras.addAll(paras);
        }
        // done can only be switched on here, never off; only start resets it.
        if (Boolean.TRUE.equals(call.getBoolean("done", false))) TtsService.sourceDone = true;
        TtsService.lowSent = false;
        // Let a running service know more text arrived.
        TtsService svc = TtsService.inst;
        // Without a running service the text just waits in the lists; poke is posted to the UI
        // thread.
        if (svc != null) getActivity().runOnUiThread(svc::poke);
        call.resolve();
    }

    @PluginMethod
    public void setParams(PluginCall call) {
        params(call);
        TtsService svc = TtsService.inst;
        // Without restart only the stored fields change; with it the current item is restarted on
        // the UI thread.
        if (svc != null && Boolean.TRUE.equals(call.getBoolean("restart", false)))
            getActivity().runOnUiThread(svc::restartCurrent);
        call.resolve();
    }

    @PluginMethod
    public void seek(PluginCall call) {
        Integer id = call.getInt("id", 0);
        int n;
        synchronized (TtsService.items) { n = TtsService.items.size(); }
        // Example: with 5 items, ids 0 to 4 are accepted and 5 is rejected; a missing id defaults
        // to 0, which still fails on an empty list.
        if (id == null || id < 0 || id >= n) { call.reject("outside the text that was loaded"); return; }
        // The index is set even when no service is running.
        TtsService.index = id;
        TtsService svc = TtsService.inst;
        if (svc != null) getActivity().runOnUiThread(svc::restartCurrent);
        call.resolve();
    }

    @PluginMethod
    public void togglePause(PluginCall call) {
        // Commands reach the service as intents; the call resolves without waiting for them to
        // take effect.
        getContext().startService(new Intent(getContext(), TtsService.class)
            .setAction(TtsService.ACTION_TOGGLE));
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getContext().startService(new Intent(getContext(), TtsService.class)
            .setAction(TtsService.ACTION_STOP));
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject o = new JSObject();
        o.put("running", TtsService.running);
        o.put("paused", TtsService.paused);
        o.put("id", TtsService.index);
        // Only size is read under the items lock; the other fields are read without it, so they
        // may come from slightly different moments.
        synchronized (TtsService.items) { o.put("size", TtsService.items.size()); }
        o.put("done", TtsService.sourceDone);
        // Last reason recorded by the service.
        o.put("reason", TtsService.lastReason);
        call.resolve(o);
    }

    // ---- Sleep timer ------------------------------------------------------

    @PluginMethod
    public void setSleep(PluginCall call) {
        // Minutes from now; zero, negative or absent cancels the timer.
        Integer min = call.getInt("minutes", 0);
        // Example: 30 minutes gives now plus 1800000 ms; the long literal 60000L keeps the product
        // from overflowing int.
        TtsService.sleepAt = (min == null || min <= 0) ? 0L : System.currentTimeMillis() + min * 60000L;

        // Reschedule on the UI thread.
        TtsService svc = TtsService.inst;
        // Without a running service only the stored time changes.
        if (svc != null) getActivity().runOnUiThread(svc::scheduleSleep);

        JSObject o = new JSObject();
        // Returns 0 when the timer was cancelled.
        o.put("at", TtsService.sleepAt);
        call.resolve(o);
    }

    // When the sleep timer fires, 0 if none is set.
    @PluginMethod
    public void sleepStatus(PluginCall call) {
        JSObject o = new JSObject();
        o.put("at", TtsService.sleepAt);
        call.resolve(o);
    }

    // ---- Preview + voice list --------------------------------------------
    // A separate engine from the service's, kept alive between calls.

    private void ensurePreview(PluginCall call, Runnable andThen) {
        // A ready engine runs the action at once; otherwise a new engine is built and the action
        // runs from its init listener once initialisation finishes.
        if (preview != null && previewReady) { andThen.run(); return; }
        previewReady = false;
        preview = new TextToSpeech(getContext().getApplicationContext(), st -> {
            // On failure the call is rejected with the engine's status code and the action never
            // runs.
            previewReady = (st == TextToSpeech.SUCCESS);
            if (previewReady) andThen.run();
            else call.reject("speech engine failed to start (status " + st + ")");
        });
    }

    @PluginMethod
    public void voices(PluginCall call) {
        ensurePreview(call, () -> {
            JSArray a = new JSArray();
            try {
                Collection<Voice> vs = preview.getVoices();
                // A null voice set gives an empty list; an error while reading voices still
                // resolves, with the voices gathered so far.
                List<Voice> list =
                    new ArrayList<>(vs == null ? new ArrayList<>() : vs);
                for (Voice v : list) {
                    JSObject o = new JSObject();
                    o.put("name", v.getName());
                    Locale l = v.getLocale();
                    o.put("lang", l == null ? "" : l.toLanguageTag());
                    o.put("quality", v.getQuality());
                    o.put("network", v.isNetworkConnectionRequired());
                    a.put(o);
                }
            } catch (Exception ignored) {}
            JSObject o = new JSObject();
            o.put("voices", a);
            call.resolve(o);
        });
    }

    @PluginMethod
    public void preview(PluginCall call) {
        // The preview engine may not speak while the service is reading.
        if (TtsService.running) { call.reject("Stop reading aloud first"); return; }
        final String text = call.getString("text", "");
        final String name = call.getString("voice", "");
        final String lang = call.getString("lang", "");
        final Float rate = call.getFloat("rate", 1f);
        final Float pitch = call.getFloat("pitch", 1f);

        ensurePreview(call, () -> {
            try {
                // Cuts off any earlier preview before applying the new settings.
                preview.stop();
                // A named voice is used if found; the language only applies
                // when no voice is named.
                if (!name.isEmpty()) {
                    for (Voice v : preview.getVoices()) {
                        // If no voice has the given name, the engine keeps whatever voice it had.
                        if (v.getName().equals(name)) { preview.setVoice(v); break; }
                    }
                } else {
                    preview.setLanguage(lang.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(lang));
                }
                preview.setSpeechRate(rate == null ? 1f : rate);
                preview.setPitch(pitch == null ? 1f : pitch);
                // QUEUE_FLUSH drops anything still queued; the call resolves once speech is
                // queued, not when it ends.
                preview.speak(text, TextToSpeech.QUEUE_FLUSH, null, "pv");
                call.resolve();
            } catch (Exception e) { call.reject("preview failed: " + e.getMessage()); }
        });
    }

    private void stopPreview() { try { if (preview != null) preview.stop(); } catch (Exception ignored) {} }

    @PluginMethod
    public void stopPreview(PluginCall call) { stopPreview(); call.resolve(); }

    @Override
    protected void handleOnDestroy() {
        // shutdown releases the engine; errors are ignored so the fields below are still cleared.
        try { if (preview != null) { preview.stop(); preview.shutdown(); } } catch (Exception ignored) {}
        preview = null;
        if (instance == this) instance = null;
    }

    // ---- Battery / background reliability --------------------------------

    @PluginMethod
    public void openAppInfo(PluginCall call) {
        try {
            // The package: URI targets this app's own details screen.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) { call.reject("Could not open: " + e.getMessage()); }
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        try {
            // The list, not the per-app dialog.
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // NEW_TASK lets startActivity run from a context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) { call.reject("Could not open: " + e.getMessage()); }
    }
}
