package com.personal.readerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderFilesTest {
    Page page;

    @Before public void start() {
        ExternalStorageDocs.register();
        page = new Page();
    }

    private static String path(String relative) {
        return new File(Environment.getExternalStorageDirectory(), relative).getPath();
    }

    /** A shelf: two books in a folder and a subfolder, beside a note and hidden books. */
    private static void shelf() throws Exception {
        ExternalStorageDocs.put("Books/Novels/a.epub", "PK-a".getBytes());
        ExternalStorageDocs.put("Books/Novels/Old/b.PDF", "%PDF-b".getBytes());
        ExternalStorageDocs.put("Books/Novels/notes.txt", "n".getBytes());
        ExternalStorageDocs.put("Books/Novels/.c.epub", "c".getBytes());
        ExternalStorageDocs.put("Books/Novels/.trash/d.epub", "d".getBytes());
    }

    /** The names listed, in order: a folder's listing comes in no set order. */
    private static String names(JSONArray files) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < files.length(); i++) names.add(files.getJSONObject(i).getString("name"));
        return String.join(" ", names);
    }

    @Test public void scansAPickedFolder() throws Exception {
        shelf();
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocs.AUTHORITY, "primary:Books/Novels");
        JSONObject folder = page.picked(tree, "Reader", "pickFolder").getJSONObject("data");
        assertEquals(path("Books/Novels"), folder.getString("path"));
        assertEquals("Novels", folder.getString("name"));
        JSONArray files = page.ok("Reader", "listTree", "uri", folder.getString("uri")).getJSONArray("files");
        assertEquals("a.epub b.PDF", names(files));
        JSONObject a = files.getJSONObject(files.getJSONObject(0).getString("name").equals("a.epub") ? 0 : 1);
        assertEquals(4, a.getLong("size"));
        JSONArray uris = new JSONArray().put(a.getString("uri"))
            .put(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Books/Novels/gone.epub").toString());
        JSONArray fps = page.ok("Reader", "fingerprintUris", "uris", uris).getJSONArray("files");
        assertTrue(fps.getJSONObject(0).getString("fp").matches("4-[0-9a-f]{12}"));
        assertTrue(fps.getJSONObject(1).has("error"));
    }

    @Test public void scansAFolderPath() throws Exception {
        shelf();
        JSONArray files = page.ok("Reader", "listFolder", "path", path("Books")).getJSONArray("files");
        assertEquals("a.epub b.PDF", names(files));
        assertTrue(page.fail("Reader", "listFolder", "path", path("Nowhere")).startsWith("Folder not found"));
        String fp = page.ok("Reader", "fingerprintFiles", "paths", new JSONArray().put(path("Books/Novels/a.epub")))
            .getJSONArray("files").getJSONObject(0).getString("fp");
        Uri a = DocumentsContract.buildDocumentUri(ExternalStorageDocs.AUTHORITY, "primary:Books/Novels/a.epub");
        assertEquals(page.ok("StageZero", "probe", "uri", a.toString()).getString("fingerprint"), fp);
    }

    @Test public void readsBookFilesByPathOrUri() throws Exception {
        byte[] big = new byte[1_200_000];
        big[1_048_575] = 9;
        Uri uri = ExternalStorageDocs.put("Books/big.pdf", big);
        JSONArray items = new JSONArray()
            .put(new JSONObject().put("id", 1).put("path", path("Books/big.pdf")))
            .put(new JSONObject().put("id", 2).put("path", path("gone.pdf")).put("uri", uri.toString()))
            .put(new JSONObject().put("id", 3).put("path", path("gone.pdf")).put("uri", uri + "x"));
        assertEquals("[3]", page.ok("Reader", "checkFiles", "items", items).getJSONArray("missing").toString());
        assertEquals(big.length, page.ok("Reader", "fileSize", "path", path("Books/big.pdf")).getLong("size"));
        assertEquals(big.length, page.ok("Reader", "fileSize", "uri", uri.toString()).getLong("size"));
        assertEquals("cannot read the file", page.fail("Reader", "fileSize", "path", path("gone.pdf")));
        JSONObject range = page.ok("Reader", "readRange", "uri", uri.toString(), "begin", 1_048_574, "length", 3);
        assertEquals("AAkA", range.getString("data"));
        range = page.ok("Reader", "readRange", "path", path("Books/big.pdf"), "begin", 10, "length", 5_000_000);
        assertEquals(1_048_576, range.getInt("size"));
        assertEquals(1_048_576, Base64.decode(range.getString("data"), Base64.DEFAULT).length);
    }

    @Test public void picksACoverImage() throws Exception {
        Uri image = ExternalStorageDocs.put("Pictures/c.png", new byte[] { 1 });
        JSONObject out = page.picked(image, "Reader", "pickImage").getJSONObject("data");
        assertTrue(out.getBoolean("ok"));
        assertEquals(image.toString(), out.getString("uri"));
        String id = page.send("Reader", "pickImage");
        page.picker(Activity.RESULT_CANCELED, null);
        assertFalse(page.answer(id).getJSONObject("data").getBoolean("ok"));
    }

    @Test public void opensOnlyWebLinksOutside() throws Exception {
        page.ok("Reader", "openUrl", "url", "https://example.org/book");
        Intent view = page.started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/book", view.getDataString());
        assertEquals("bad address", page.fail("Reader", "openUrl", "url", "ftp://example.org/book"));
        assertEquals("bad address", page.fail("Reader", "openUrl"));
    }

    @Test public void savesTextToAPickedFile() throws Exception {
        Uri target = ExternalStorageDocs.put("Documents/quotes.txt", "an older, longer text".getBytes());
        assertTrue(page.picked(target, "Reader", "saveText", "text", "«Quote»").getJSONObject("data").getBoolean("ok"));
        assertEquals("«Quote»", new String(Files.readAllBytes(new File(path("Documents/quotes.txt")).toPath()), "UTF-8"));
    }

    @Test public void sharesABookFile() throws Exception {
        File book = new File(page.activity.getFilesDir(), "books/a.epub");
        book.getParentFile().mkdirs();
        Files.write(book.toPath(), new byte[] { 1 });
        page.ok("Reader", "shareFile", "path", book.getPath(), "mime", "application/epub+zip");
        Intent chooser = page.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.personal.readerapp.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("No readable file to share", page.fail("Reader", "shareFile"));
    }

    @Test public void controlsTheReaderScreen() throws Exception {
        page.ok("Reader", "setOrientation", "lock", true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, page.activity.getRequestedOrientation());
        page.ok("Reader", "setOrientation", "lock", false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.activity.getRequestedOrientation());

        page.ok("Reader", "setSystemBars", "color", "#FFFFFF", "dark", false);
        assertEquals(0xFFFFFFFF, page.activity.getWindow().getStatusBarColor());
        assertTrue(page.fail("Reader", "setSystemBars", "color", "white-ish").startsWith("setSystemBars failed"));

        page.ok("Reader", "setBrightness", "value", 5);
        assertEquals(1.0, page.ok("Reader", "getBrightness").getDouble("value"), 0.001);
        page.ok("Reader", "setBrightness", "value", 0);
        assertEquals(0.02, page.ok("Reader", "getBrightness").getDouble("value"), 0.001);

        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        page.ok("Reader", "setKeepScreenOn", "on", true);
        assertEquals(keepOn, page.activity.getWindow().getAttributes().flags & keepOn);
        page.ok("Reader", "setKeepScreenOn", "on", false);
        assertEquals(0, page.activity.getWindow().getAttributes().flags & keepOn);

        page.ok("Reader", "setFullscreen", "on", true);
        WindowInsetsController bars = page.activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        page.ok("Reader", "setFullscreen", "on", false);

        JSONObject insets = page.ok("Reader", "getInsets");
        assertTrue(insets.getDouble("top") >= 0 && insets.getDouble("bottom") >= 0);
    }
}
