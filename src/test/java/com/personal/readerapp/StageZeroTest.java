package com.personal.readerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StageZeroTest {
    static final byte[] ZIP = { 'P', 'K', 3, 4, 10, 0, 0, 0, 8, 0 };

    @Before public void provider() { ExternalStorageDocs.register(); }

    @Test public void opensBooksFromOtherApps() throws Exception {
        Uri a = ExternalStorageDocs.put("Download/a.epub", ZIP);
        Uri b = ExternalStorageDocs.put("Download/b.pdf", "%PDF-1.4".getBytes());
        Page page = new Page(new Intent(Intent.ACTION_VIEW, a));
        JSONObject opened = page.ok("StageZero", "takeOpened");
        assertEquals(a.toString(), opened.getString("uri"));
        assertEquals("a.epub", opened.getString("name"));
        assertEquals("application/epub+zip", opened.getString("mime"));
        assertEquals(0, page.ok("StageZero", "takeOpened").length());

        String events = page.listen("StageZero", "fileOpened");
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, b));
        assertEquals(1, page.events(events).size());
        assertEquals("b.pdf", page.ok("StageZero", "takeOpened").getString("name"));

        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, a).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals(0, page.ok("StageZero", "takeOpened").length());
    }

    @Test public void backAsksThePageFirst() {
        Page page = new Page();
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("window.__alxBack()"));
        shadowOf(page.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(page.activity.isFinishing());
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(page.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(page.activity.isFinishing());
    }

    @Test public void keepsValuesUntilRemoved() throws Exception {
        Page page = new Page();
        page.ok("StageZero", "setItem", "key", "theme", "value", "sepia");
        assertEquals("sepia", page.ok("StageZero", "getItem", "key", "theme").getString("value"));
        page.ok("StageZero", "setItem", "key", "theme", "value", null);
        assertTrue(page.ok("StageZero", "getItem", "key", "theme").isNull("value"));
    }

    @Test public void reportsAndOpensStorageAccess() throws Exception {
        Page page = new Page();
        JSONObject status = page.ok("StageZero", "allFilesStatus");
        assertEquals("all", status.getString("mode"));
        assertTrue(status.getBoolean("granted"));
        page.activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            Process.myUid(), page.activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(page.ok("StageZero", "allFilesStatus").getBoolean("granted"));
        page.ok("StageZero", "openAllFilesSettings");
        Intent settings = page.started();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.personal.readerapp", settings.getDataString());
    }

    @Test public void picksFilesOrNone() throws Exception {
        Uri a = ExternalStorageDocs.put("Books/a.epub", ZIP);
        Uri b = ExternalStorageDocs.put("Books/b.pdf", "%PDF-1.4".getBytes());
        Page page = new Page();
        String id = page.send("StageZero", "pickFiles");
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        data.setClipData(clip);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, page.picker(Activity.RESULT_OK, data).getAction());
        JSONArray files = page.answer(id).getJSONObject("data").getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("a.epub", files.getJSONObject(0).getString("name"));
        assertEquals(ZIP.length, files.getJSONObject(0).getLong("size"));
        assertEquals("application/pdf", files.getJSONObject(1).getString("mime"));
        assertTrue(files.getJSONObject(1).getString("guessedPath").endsWith("/Books/b.pdf"));

        id = page.send("StageZero", "pickFiles");
        page.picker(Activity.RESULT_CANCELED, null);
        assertEquals(0, page.answer(id).getJSONObject("data").getJSONArray("files").length());
    }

    @Test public void probesSizeHeadAndFingerprint() throws Exception {
        Uri a = ExternalStorageDocs.put("Books/a.epub", ZIP);
        Page page = new Page();
        JSONObject probe = page.ok("StageZero", "probe", "uri", a.toString(), "path", "/nowhere/a.epub");
        assertTrue(probe.getBoolean("uriRead"));
        assertEquals(ZIP.length, probe.getLong("size"));
        assertEquals("PK..", probe.getString("head"));
        assertTrue(probe.getString("fingerprint").matches(ZIP.length + "-[0-9a-f]{12}"));
        assertFalse(probe.getBoolean("pathRead"));
        assertTrue(probe.getString("pathError").startsWith("FileNotFoundException"));
        JSONObject gone = page.ok("StageZero", "probe", "uri", a + "-gone");
        assertFalse(gone.getBoolean("uriRead"));
        assertTrue(gone.has("uriError"));
    }
}
