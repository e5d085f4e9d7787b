package com.personal.readerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TtsTest {
    Page page;
    String tts;
    int heard;
    TtsService service;
    TextToSpeech engine;
    UtteranceProgressListener progress;

    @Before public void start() {
        // Nothing is reading aloud at a fresh start.
        TtsService.running = false;
        TtsService.inst = null;
        TtsService.sleepAt = 0;
        page = new Page();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tts = page.listen("Tts", "tts");
    }

    /** Starts reading aloud: the foreground start goes to the service as the system would, and the
     *  engine comes up; its progress is then reported by the test (spoken). */
    private void read(boolean done, String texts, String paras) throws Exception {
        page.ok("Tts", "start", "texts", new JSONArray(texts), "paras", new JSONArray(paras), "done", done);
        service = Robolectric.buildService(TtsService.class, shadowOf(page.activity.getApplication()).getNextStartedService())
            .create().startCommand(0, 1).get();
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).runOneTask();
        progress = shadowOf(engine).getUtteranceProgressListener();
        engine.setOnUtteranceProgressListener(null);
        page.pump();
    }

    private void spoken(String id) {
        progress.onStart(id);
        progress.onDone(id);
        page.pump();
    }

    /** Hands the service the control that the plugin sent it. */
    private void deliver() {
        service.onStartCommand(shadowOf(page.activity.getApplication()).getNextStartedService(), 0, 2);
        page.pump();
    }

    /** The "tts" events since the last look. */
    private String heard() {
        List<JSONObject> all = page.events(tts);
        StringBuilder b = new StringBuilder();
        for (; heard < all.size(); heard++) {
            JSONObject e = all.get(heard);
            b.append(e.optString("type")).append(' ').append(e.optInt("id"));
            if (!e.optString("reason").isEmpty()) b.append(' ').append(e.optString("reason"));
            b.append("; ");
        }
        return b.toString();
    }

    private List<String> said() { return shadowOf(engine).getSpokenTextList(); }

    @Test public void readsAloudInTheForeground() throws Exception {
        assertEquals("nothing to read", page.fail("Tts", "start", "texts", new JSONArray()));
        read(true, "['One.', 'Two.', 'Three.']", "[true, false, true]");
        Notification n = shadowOf(service).getLastForegroundNotification();
        String actions = "";
        for (Notification.Action a : n.actions) actions += a.title + " ";
        assertEquals("Previous Pause Next Stop ", actions);
        assertEquals(List.of("One. Two.", "Three."), said());
        spoken("g1_0");
        spoken("g1_2");
        assertEquals("chunk 0; chunk 2; stopped 3 finished; ", heard());
        assertFalse(page.ok("Tts", "status").getBoolean("running"));
    }

    @Test public void followsThePagesControls() throws Exception {
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x-a", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        read(false, "['One.', 'Two.']", "[]");
        spoken("g1_0");
        spoken("g1_1");
        assertEquals("chunk 0; low 1; chunk 1; low 2; ", heard());
        page.ok("Tts", "append", "texts", new JSONArray("['Three.']"));
        assertEquals("Three.", shadowOf(engine).getLastSpokenText());
        page.ok("Tts", "seek", "id", 0);
        assertEquals(List.of("One.", "Two."), said().subList(3, 5));
        // A restart that the engine refuses is tried again.
        ReflectionHelpers.setField(shadowOf(engine), "shutdown", true);
        page.ok("Tts", "seek", "id", 0);
        ReflectionHelpers.setField(shadowOf(engine), "shutdown", false);
        page.advance(500);
        assertEquals(List.of("One.", "Two."), said().subList(5, 7));
        assertEquals("outside the text that was loaded", page.fail("Tts", "seek", "id", 3));

        page.ok("Tts", "togglePause");
        deliver();
        assertTrue(page.ok("Tts", "status").getBoolean("paused"));
        page.ok("Tts", "togglePause");
        deliver();
        assertEquals("state 0 paused; state 0 playing; ", heard());
        JSONObject status = page.ok("Tts", "status");
        assertTrue(status.getBoolean("running") && !status.getBoolean("paused") && !status.getBoolean("done"));
        assertEquals(3, status.getInt("size"));

        page.ok("Tts", "setParams", "voice", "en-gb-x-a", "rate", 1.5, "pitch", 0.8, "restart", true);
        assertEquals("en-gb-x-a", shadowOf(engine).getCurrentVoice().getName());
        Bundle params = ReflectionHelpers.getField(engine, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(80, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals("One.", said().get(said().size() - 2));

        // A start while paused reads on, and the notification offers Pause again.
        page.ok("Tts", "togglePause");
        deliver();
        page.ok("Tts", "start", "texts", new JSONArray("['One.']"));
        deliver();
        NotificationManager nm = page.activity.getSystemService(NotificationManager.class);
        assertEquals("Pause", shadowOf(nm).getNotification(TtsService.NOTIF_ID).actions[1].title.toString());
        heard();

        page.ok("Tts", "stop");
        deliver();
        assertEquals("stopped 0 stopped by user; ", heard());
        assertEquals("stopped by user", page.ok("Tts", "status").getString("reason"));
    }

    @Test public void joinsParagraphsAsksForMoreAndWaitsAtTheEnd() throws Exception {
        String page2k = "'" + "x".repeat(2000) + "'";
        JSONArray texts = new JSONArray("[" + page2k + ", " + page2k + ", 'a']");
        for (int i = 3; i < 44; i++) texts.put("p" + i);
        read(false, texts.toString(), "[true, false, false]");
        // Items of one paragraph are joined up to 3000 characters; the rest start a paragraph each.
        assertEquals(List.of("x".repeat(2000), "x".repeat(2000) + " a"), said());
        spoken("g1_0");
        spoken("g1_1");
        assertEquals("chunk 0; chunk 1; ", heard());
        spoken("g1_3");
        assertEquals("chunk 3; low 4; ", heard());
        spoken("g1_4");
        assertEquals("chunk 4; ", heard());

        page.ok("Tts", "seek", "id", 43);
        spoken("g2_43");
        assertEquals("chunk 43; low 44; ", heard());
        page.advance(9_000);
        assertTrue(page.ok("Tts", "status").getBoolean("running"));
        page.advance(1_000);
        assertEquals("stopped 44 no more text arrived (the app was in the background); ", heard());
    }

    @Test public void sleepTimerStopsReading() throws Exception {
        read(true, "['One.']", "[]");
        progress.onStart("g1_0");
        long at = page.ok("Tts", "setSleep", "minutes", 1).getLong("at");
        assertEquals(at, page.ok("Tts", "sleepStatus").getLong("at"));
        page.ok("Tts", "setSleep", "minutes", 0);
        assertEquals(0, page.ok("Tts", "sleepStatus").getLong("at"));
        page.advance(61_000);
        assertTrue(page.ok("Tts", "status").getBoolean("running"));
        page.ok("Tts", "setSleep", "minutes", 1);
        page.advance(61_000);
        assertTrue(heard().endsWith("stopped 0 sleep timer; "));
    }

    @Test public void listsAndPreviewsVoices() throws Exception {
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x-a", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, null));
        // The engine answers once the plugin holds it; one that fails to start answers the call.
        Object plugin = page.activity.getBridge().getPlugin("Tts").getInstance();
        String id = page.send("Tts", "voices");
        TextToSpeech broken = page.await("preview engine", () -> ReflectionHelpers.getField(plugin, "preview"));
        shadowOf(broken).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals("speech engine failed to start (status -1)", page.answer(id).getJSONObject("error").getString("message"));
        id = page.send("Tts", "voices");
        TextToSpeech preview = page.await("preview engine", () -> {
            TextToSpeech t = ReflectionHelpers.getField(plugin, "preview");
            return t == broken ? null : t;
        });
        shadowOf(preview).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        JSONObject voice = page.answer(id).getJSONObject("data").getJSONArray("voices").getJSONObject(0);
        assertEquals("en-gb-x-a", voice.getString("name"));
        assertEquals("en-GB", voice.getString("lang"));
        assertEquals(Voice.QUALITY_HIGH, voice.getInt("quality"));
        assertTrue(voice.getBoolean("network"));

        page.ok("Tts", "preview", "text", "Hello", "voice", "en-gb-x-a");
        assertEquals("Hello", shadowOf(preview).getLastSpokenText());
        assertEquals("en-gb-x-a", shadowOf(preview).getCurrentVoice().getName());
        page.ok("Tts", "stopPreview");
        assertTrue(shadowOf(preview).isStopped());
        read(false, "['One.']", "[]");
        assertEquals("Stop reading aloud first", page.fail("Tts", "preview", "text", "Hello"));
    }

    @Test public void opensReadAloudSettings() throws Exception {
        page.ok("Tts", "openAppInfo");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.started().getAction());
        page.ok("Tts", "openBatterySettings");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, page.started().getAction());
    }
}
