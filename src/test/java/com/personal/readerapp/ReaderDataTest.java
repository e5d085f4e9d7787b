package com.personal.readerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderDataTest {
    Page page;

    @Before public void start() {
        ExternalStorageDocs.register();
        page = new Page();
    }

    /** A book row and a cover, as the page keeps them; the db at user_version 3. */
    private void library(String title) throws Exception {
        page.ok("Reader", "dbExec", "sql", "CREATE TABLE IF NOT EXISTS books (id INTEGER PRIMARY KEY, title TEXT)");
        page.ok("Reader", "dbExec", "sql", "PRAGMA user_version = 3");
        page.ok("Reader", "dbExec", "sql", "INSERT INTO books (title) VALUES (?)", "params", new JSONArray().put(title));
        page.ok("Reader", "saveCover", "name", title + ".jpg", "base64", "AQID");
    }

    private JSONArray titles() throws Exception {
        return page.ok("Reader", "dbQuery", "sql", "SELECT title FROM books ORDER BY id").getJSONArray("rows");
    }

    private static Uri zip(String path, String entry, byte[] bytes) throws Exception {
        Uri uri = ExternalStorageDocs.put(path, new byte[0]);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), path)))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(bytes);
        }
        return uri;
    }

    @Test public void databaseKeepsTypesAndRollsBackBatches() throws Exception {
        page.ok("Reader", "dbExec", "sql", "CREATE TABLE t (s TEXT, i INTEGER, r REAL, b INTEGER, n TEXT)");
        JSONObject ins = page.ok("Reader", "dbExec", "sql", "INSERT INTO t VALUES (?, ?, ?, ?, ?)",
            "params", new JSONArray().put("a").put(7).put(2.5).put(true).put(JSONObject.NULL));
        assertEquals(1, ins.getLong("result"));
        JSONObject row = page.ok("Reader", "dbQuery", "sql", "SELECT * FROM t WHERE i = ?", "params", new JSONArray().put(7))
            .getJSONArray("rows").getJSONObject(0);
        assertEquals("a", row.get("s"));
        assertEquals(7, row.getLong("i"));
        assertEquals(2.5, row.getDouble("r"), 0);
        assertEquals(1, row.getLong("b"));
        assertTrue(row.isNull("n"));

        JSONArray batch = new JSONArray()
            .put(new JSONObject().put("sql", "INSERT INTO t (s) VALUES (?)").put("params", new JSONArray().put("b")))
            .put(new JSONObject().put("sql", "INSERT INTO nowhere VALUES (1)"));
        assertTrue(page.fail("Reader", "dbBatch", "statements", batch).startsWith("dbBatch failed: "));
        batch.remove(1);
        page.ok("Reader", "dbBatch", "statements", batch);
        assertEquals(2, page.ok("Reader", "dbExec", "sql", "UPDATE t SET n = 'x'").getLong("result"));
        Locale was = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            assertEquals(3, page.ok("Reader", "dbExec", "sql", "insert into t (s) values (?)", "params", new JSONArray().put("c")).getLong("result"));
        } finally {
            Locale.setDefault(was);
        }
        assertTrue(page.fail("Reader", "dbExec", "sql", "SELEC nothing").startsWith("dbExec failed: "));
    }

    @Test public void coversAreSavedAndDeletedUnderPlainNames() throws Exception {
        JSONObject info = page.ok("Reader", "getInfo");
        assertEquals(35, info.getInt("sdk"));
        assertTrue(info.has("manufacturer") && info.has("model") && info.has("release"));
        File cover = new File(page.ok("Reader", "saveCover", "name", "b1.jpg", "base64", "AQID").getString("path"));
        assertEquals(new File(info.getString("coversDir"), "b1.jpg"), cover);
        assertEquals(3, cover.length());
        for (String bad : new String[] { "../b1.jpg", "a/b.jpg", "a\\b.jpg" }) {
            assertEquals("bad cover name", page.fail("Reader", "saveCover", "name", bad, "base64", "AQID"));
            assertEquals("bad cover name", page.fail("Reader", "deleteCover", "name", bad));
        }
        page.ok("Reader", "deleteCover", "name", "b1.jpg");
        assertFalse(cover.exists());
    }

    @Test public void backupZipsTheLibrary() throws Exception {
        library("Emma");
        Uri target = ExternalStorageDocs.put("Backups/b.zip", new byte[0]);
        JSONObject out = page.picked(target, "Reader", "backup").getJSONObject("data");
        assertTrue(out.getBoolean("ok") && out.getBoolean("verified"));
        assertEquals(1, out.getInt("covers"));
        List<String> names = new ArrayList<>();
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(new File(Environment.getExternalStorageDirectory(), "Backups/b.zip")))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                names.add(e.getName());
                if (e.getName().equals("reader.db")) assertEquals(out.getLong("dbBytes"), z.readAllBytes().length);
            }
        }
        assertEquals(List.of("backup_info.txt", "reader.db", "covers/Emma.jpg"), names);

        String id = page.send("Reader", "backup");
        page.picker(Activity.RESULT_CANCELED, null);
        assertTrue(page.answer(id).getJSONObject("data").getBoolean("cancelled"));
    }

    @Test public void restoreBringsBackTheLibrary() throws Exception {
        library("Emma");
        Uri backup = ExternalStorageDocs.put("Backups/b.zip", new byte[0]);
        page.picked(backup, "Reader", "backup");
        library("Persuasion");
        page.ok("Reader", "deleteCover", "name", "Emma.jpg");
        JSONObject out = page.picked(backup, "Reader", "restore", "maxVersion", 3).getJSONObject("data");
        assertEquals(3, out.getInt("version"));
        assertEquals(1, titles().length());
        assertEquals("Emma", titles().getJSONObject(0).getString("title"));
        String covers = page.ok("Reader", "getInfo").getString("coversDir");
        assertTrue(new File(covers, "Emma.jpg").exists());
        assertFalse(new File(covers, "Persuasion.jpg").exists());
    }

    @Test public void restoreRefusesBadBackupsAndKeepsTheLibrary() throws Exception {
        library("Emma");
        Uri backup = ExternalStorageDocs.put("Backups/b.zip", new byte[0]);
        page.picked(backup, "Reader", "backup");
        library("Persuasion");
        String tooNew = page.picked(backup, "Reader", "restore", "maxVersion", 2).getJSONObject("error").getString("message");
        assertTrue(tooNew, tooNew.contains("newer version"));
        String noDb = page.picked(zip("Backups/x.zip", "notes.txt", new byte[] { 1 }), "Reader", "restore").getJSONObject("error").getString("message");
        assertTrue(noDb, noDb.contains("not a Reader App backup"));
        String damaged = page.picked(zip("Backups/y.zip", "reader.db", "not a database".getBytes()), "Reader", "restore")
            .getJSONObject("error").getString("message");
        assertTrue(damaged, damaged.contains("damaged"));
        assertEquals(2, titles().length());
    }
}
