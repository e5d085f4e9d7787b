package com.personal.readerapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric and calls its plugins through the Capacitor bridge as the
 *  page does; every answer and event the bridge sends back to the page is kept, in order. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    private final MessageHandler bridge;
    private final List<JSONObject> messages = new ArrayList<>();
    private String seen;
    private int ids;

    Page() { this(new Intent(Intent.ACTION_MAIN)); }

    Page(Intent intent) {
        // Capacitor refuses a WebView older than its minimum.
        PackageInfo web = new PackageInfo();
        web.packageName = "com.google.android.webview";
        web.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(web);
        // The device's shared storage volume.
        ShadowEnvironment.addExternalDir("primary");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        pump();
    }

    /** Sends a call with its options as name, value pairs; returns its callback id. */
    String send(String plugin, String method, Object... options) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < options.length; i += 2) o.put((String) options[i], options[i + 1] == null ? JSONObject.NULL : options[i + 1]);
            String id = "cb" + (++ids);
            bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", o).toString());
            return id;
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /** Listens for a plugin's event; its events come back under the returned id. */
    String listen(String plugin, String event) {
        String id = send(plugin, "addListener", "eventName", event);
        // Calls run one after another on the bridge's thread: once this is answered, the listener is in.
        answer(send(plugin, "checkPermissions"));
        return id;
    }

    /** Runs the main looper until found gives something, for up to ten seconds. */
    <T> T await(String what, Supplier<T> found) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            T t = found.get();
            if (t != null) return t;
            if (System.currentTimeMillis() > end) throw new AssertionError("no " + what);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The first answer under the id. */
    JSONObject answer(String id) {
        return await("answer to " + id, () -> {
            for (JSONObject m : messages) if (id.equals(m.optString("callbackId"))) return m;
            return null;
        });
    }

    /** The data of a call that must succeed. */
    JSONObject ok(String plugin, String method, Object... options) {
        JSONObject m = answer(send(plugin, method, options));
        if (!m.optBoolean("success")) throw new AssertionError(m.toString());
        return m.optJSONObject("data") == null ? new JSONObject() : m.optJSONObject("data");
    }

    /** The error message of a call that must fail. */
    String fail(String plugin, String method, Object... options) {
        JSONObject m = answer(send(plugin, method, options));
        if (m.optBoolean("success")) throw new AssertionError(m.toString());
        return m.optJSONObject("error").optString("message");
    }

    /** The data of every message sent under the id so far. */
    List<JSONObject> events(String id) {
        pump();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : messages) if (id.equals(m.optString("callbackId"))) out.add(m.optJSONObject("data"));
        return out;
    }

    /** Answers the activity that a plugin started for a result, as the system picker would;
     *  returns the intent that started it. */
    Intent picker(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = await("picker started", () -> shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    /** Runs a call that opens a picker, with the given document picked; returns its answer. */
    JSONObject picked(Uri uri, String plugin, String method, Object... options) {
        String id = send(plugin, method, options);
        picker(Activity.RESULT_OK, new Intent().setData(uri));
        return answer(id);
    }

    /** The next screen that the app started without asking for a result. */
    Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    /** Runs the main looper's due tasks one by one, keeping each message sent to the page. */
    void pump() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            if (!main.isIdle()) main.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js != seen) {
                seen = js;
                if (js.startsWith("window.Capacitor.fromNative(")) {
                    try { messages.add(new JSONObject(js.substring(28, js.length() - 1))); } catch (Exception e) { throw new AssertionError(e); }
                }
            }
        } while (!main.isIdle());
    }

    /** Lets the clock run on, task by task, so no message is missed. */
    void advance(long ms) {
        long target = SystemClock.uptimeMillis() + ms;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        pump();
        for (Duration next = main.getNextScheduledTaskTime(); !next.isZero() && next.toMillis() <= target;
             next = main.getNextScheduledTaskTime()) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, next.toMillis() - SystemClock.uptimeMillis())));
            pump();
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, target - SystemClock.uptimeMillis())));
        pump();
    }
}
