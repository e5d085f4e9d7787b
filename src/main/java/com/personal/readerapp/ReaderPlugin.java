/*
 * Bridges the WebView to native storage and device controls through one Capacitor plugin named
 * "Reader". Database methods run SQL synchronously under LOCK on a single SQLite handle. db()
 * opens that handle lazily, and backup and restore close it so the next call reopens the file.
 * Picker methods start a system activity whose @ActivityCallback resolves the same call, with
 * backup, restore and text saving finishing on a new thread. Folder scans, fingerprints, existence
 * checks and ranged reads queue one at a time on HEAVY. Window controls post to the UI thread. The
 * covers folder under the app files dir is shared by the cover, backup and restore code.
 */
package com.personal.readerapp;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reader — native bridge that gives the WebView a real SQLite database, and does
 * the file work itself (covers, backup, restore, folder scans).
 *
 * ── Backup file format (.zip) ─────────────────────────────────────────────
 * The user picks a single .zip containing:
 *   backup_info.txt   – plain text (app id, created_ms)
 *   reader.db         – the SQLite file, byte-for-byte
 *   covers/<name>     – every cover image on disk
 * Restore unpacks the db and covers to a staging folder, checks the db and then
 * swaps the files in. A file without reader.db inside is refused.
 */
@CapacitorPlugin(name = "Reader")
public class ReaderPlugin extends Plugin {

    /**
     * db() opens the database under this name and backup and restore find its file with
     * getDatabasePath, so all three reach the same file. The zip entry name "reader.db" is written
     * as a separate literal in backup and restore.
     */
    private static final String DB_NAME = "reader.db";

    // Single process-wide handle, guarded by LOCK.
    private static final Object LOCK = new Object();
    // Folder scans, fingerprints and file reads run one at a time on this thread.
    private static final java.util.concurrent.ExecutorService HEAVY =
        java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * A null or closed handle means db() must open a new one; closeDb() sets it back to null.
     */
    private SQLiteDatabase db; // guarded by LOCK

    /**
     * Returns the shared handle and opens it again after closeDb(). Java monitors are reentrant,
     * so callers that already hold LOCK, such as dbExec and doRestore, can call this without
     * blocking themselves.
     */
    private SQLiteDatabase db() {
        synchronized (LOCK) {
            if (db == null || !db.isOpen()) {
                // openOrCreateDatabase creates an empty database when the file is absent, for
                // example on first run.
                db = getContext().openOrCreateDatabase(DB_NAME, android.content.Context.MODE_PRIVATE, null);
                // Rollback journal instead of WAL, so the database file itself holds
                // every committed transaction.
                try { db.disableWriteAheadLogging(); } catch (Exception e) { /* ignore */ }
            }
            // The handle is returned while LOCK is still held, but callers that run statements
            // also wrap their use in their own synchronized (LOCK) block so closeDb() cannot close
            // it mid-statement.
            return db;
        }
    }

    /**
     * Taking LOCK makes this wait for any statement already running on the handle. Nulling the
     * field makes the next db() call open a new handle.
     */
    private void closeDb() {
        synchronized (LOCK) {
            if (db != null) {
                try { db.close(); } catch (Exception e) { /* ignore */ }
                db = null;
            }
        }
    }

    // ---- DB parameter marshalling --------------------------------------

    private static String asText(Object v) {
        // Turns one JSON value into the text form that rawQuery selection arguments need. JSON
        // null becomes the empty string "", not SQL NULL. Booleans become "1" or "0".
        if (v == null || v == JSONObject.NULL) return "";
        if (v instanceof Boolean) return ((Boolean) v) ? "1" : "0";
        // Whole-valued doubles print without a fraction, so 3.0 becomes "3" and 2.5 stays "2.5".
        // The 9e15 bound keeps the long cast below 2^53, where every integer is still exact as a
        // double.
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9e15) return String.valueOf((long) d);
            return String.valueOf(d);
        }
        return String.valueOf(v);
    }

    /**
     * Used only by dbQuery. A null params array gives no arguments, and each element goes through
     * asText.
     */
    private static String[] textArgs(JSONArray params) throws Exception {
        if (params == null) return new String[0];
        String[] a = new String[params.length()];
        for (int i = 0; i < params.length(); i++) a[i] = asText(params.get(i));
        return a;
    }

    /**
     * Typed binding for compiled statements, unlike textArgs. null binds SQL NULL, booleans bind 1
     * or 0, whole numbers bind as long, other numbers as double, and anything else as its string
     * form. A null array binds nothing.
     */
    private static void bindAll(SQLiteStatement st, JSONArray params) throws Exception {
        if (params == null) return;
        for (int i = 0; i < params.length(); i++) {
            Object v = params.get(i);
            // SQLite bind positions start at 1, so element 0 fills the first '?'.
            int idx = i + 1;
            if (v == null || v == JSONObject.NULL) st.bindNull(idx);
            else if (v instanceof Boolean) st.bindLong(idx, ((Boolean) v) ? 1 : 0);
            else if (v instanceof Integer || v instanceof Long) st.bindLong(idx, ((Number) v).longValue());
            else if (v instanceof Number) st.bindDouble(idx, ((Number) v).doubleValue());
            else st.bindString(idx, String.valueOf(v));
        }
    }

    // ---- DB methods -----------------------------------------------------

    private long execOne(SQLiteDatabase d, String sql, JSONArray params) throws Exception {
        // The statement is compiled once. The leading keyword then decides which execute call
        // gives the return value.
        SQLiteStatement st = d.compileStatement(sql);
        try {
            bindAll(st, params);
            // Trimming and upper-casing with Locale.ROOT make "  insert into ..." match INSERT on
            // any device locale.
            String s = sql.trim().toUpperCase(java.util.Locale.ROOT);
            // INSERT returns the new row id.
            if (s.startsWith("INSERT")) return st.executeInsert();
            // UPDATE and DELETE return the number of rows changed. Any other text, such as CREATE,
            // REPLACE or WITH, runs through execute() and yields 0.
            if (s.startsWith("UPDATE") || s.startsWith("DELETE")) return st.executeUpdateDelete();
            st.execute();
            return 0;
        } finally {
            // The statement is closed in finally, so it is released even when binding or execution
            // throws.
            st.close();
        }
    }

    /**
     * Runs one statement and resolves {result}, which is the row id, the changed-row count or 0 as
     * execOne decides. Any failure rejects with the SQLite message.
     */
    @PluginMethod
    public void dbExec(PluginCall call) {
        try {
            String sql = call.getString("sql");
            JSArray params = call.getArray("params");
            long result;
            // db() and execOne run inside one LOCK block, so a backup or restore cannot close the
            // handle between opening it and running the statement.
            synchronized (LOCK) { result = execOne(db(), sql, params); }
            JSObject out = new JSObject();
            out.put("result", result);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("dbExec failed: " + e.getMessage());
        }
    }

    /**
     * Runs a list of {sql, params} objects as one transaction. If any statement throws,
     * setTransactionSuccessful is skipped and endTransaction rolls all of them back.
     */
    @PluginMethod
    public void dbBatch(PluginCall call) {
        try {
            JSArray statements = call.getArray("statements");
            synchronized (LOCK) {
                SQLiteDatabase d = db();
                d.beginTransaction();
                try {
                    // A null "statements" array throws here, before any transaction is begun, and
                    // the call is rejected.
                    for (int i = 0; i < statements.length(); i++) {
                        org.json.JSONObject st = statements.getJSONObject(i);
                        // params is optional for each statement via optJSONArray. A missing "sql"
                        // key throws a JSONException, which rolls back the whole batch.
                        execOne(d, st.getString("sql"), st.optJSONArray("params"));
                    }
                    d.setTransactionSuccessful();
                } finally {
                    d.endTransaction();
                }
            }
            // Resolves with no data once the transaction has committed.
            call.resolve();
        } catch (Exception e) {
            call.reject("dbBatch failed: " + e.getMessage());
        }
    }

    /**
     * Runs a query and resolves {rows}, one object per row keyed by column name. If two columns
     * share a name, the later one overwrites the earlier in the row object.
     */
    @PluginMethod
    public void dbQuery(PluginCall call) {
        try {
            String sql = call.getString("sql");
            JSArray params = call.getArray("params");
            JSArray rows = new JSArray();
            synchronized (LOCK) {
                // All parameters are bound as text through textArgs, so SQLite compares them with
                // its usual type affinity rules.
                android.database.Cursor c = db().rawQuery(sql, textArgs(params));
                try {
                    String[] cols = c.getColumnNames();
                    while (c.moveToNext()) {
                        JSObject row = new JSObject();
                        for (int i = 0; i < cols.length; i++) {
                            // Each cell keeps its SQLite storage type. BLOB cells fall to the
                            // final branch and come back as null.
                            int t = c.getType(i);
                            if (t == android.database.Cursor.FIELD_TYPE_NULL) row.put(cols[i], JSONObject.NULL);
                            else if (t == android.database.Cursor.FIELD_TYPE_INTEGER) row.put(cols[i], c.getLong(i));
                            else if (t == android.database.Cursor.FIELD_TYPE_FLOAT) row.put(cols[i], c.getDouble(i));
                            else if (t == android.database.Cursor.FIELD_TYPE_STRING) row.put(cols[i], c.getString(i));
                            else row.put(cols[i], JSONObject.NULL);
                        }
                        rows.put(row);
                    }
                } finally {
                    c.close();
                }
            }
            JSObject out = new JSObject();
            out.put("rows", rows);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("dbQuery failed: " + e.getMessage());
        }
    }

    // ---- Covers (stored as files) ------------------------------------------

    private File coversDir() {
        // Cover images live in files/covers, which is created on first use. saveCover,
        // deleteCover, getInfo, backup and restore all go through this helper.
        File dir = new File(getContext().getFilesDir(), "covers");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Reports the covers folder path plus the SDK level, manufacturer, model and release string of
     * the device.
     */
    @PluginMethod
    public void getInfo(PluginCall call) {
        JSObject out = new JSObject();
        out.put("coversDir", coversDir().getAbsolutePath());
        out.put("sdk", android.os.Build.VERSION.SDK_INT);
        out.put("manufacturer", android.os.Build.MANUFACTURER);
        out.put("model", android.os.Build.MODEL);
        out.put("release", android.os.Build.VERSION.RELEASE);
        call.resolve(out);
    }

    /**
     * Decodes base64 into covers/<name> and resolves {path}, replacing any file of the same name.
     */
    @PluginMethod
    public void saveCover(PluginCall call) {
        try {
            String name = call.getString("name");
            String base64 = call.getString("base64");
            // Names with a slash, a backslash or ".." are rejected, so the file can only land
            // directly inside the covers folder.
            if (name == null || base64 == null || name.contains("/") || name.contains("\\") || name.contains("..")) {
                call.reject("bad cover name");
                return;
            }
            // Malformed base64 throws IllegalArgumentException, which the catch turns into a
            // rejection.
            byte[] bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
            File out = new File(coversDir(), name);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bytes);
            }
            JSObject r = new JSObject();
            r.put("path", out.getAbsolutePath());
            call.resolve(r);
        } catch (Exception e) {
            call.reject("saveCover failed: " + e.getMessage());
        }
    }

    // ---- Backup -----------------------------------------------------------
    // Writes ONE streamed .zip: backup_info.txt + reader.db + covers/*. The zip is
    // built file-by-file in native code and the SQLite file is copied, never
    // loaded. The database is closed first so the copied file is consistent.

    @PluginMethod
    public void backup(PluginCall call) {
        // Opens the system save-as picker for a zip. The chosen location arrives in backupResult.
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        // The suggested file name defaults to reader-backup.zip when the caller gives none.
        intent.putExtra(android.content.Intent.EXTRA_TITLE, call.getString("name", "reader-backup.zip"));
        startActivityForResult(call, intent, "backupResult");
    }

    /**
     * A cancelled or empty picker result resolves {ok:false, cancelled:true} instead of rejecting.
     */
    @ActivityCallback
    private void backupResult(PluginCall call, androidx.activity.result.ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK
                || result.getData() == null
                || result.getData().getData() == null) {
            JSObject r = new JSObject();
            r.put("ok", false);
            r.put("cancelled", true);
            call.resolve(r);
            return;
        }
        // The document URI the user picked; writeBackup both writes it and reads it back.
        android.net.Uri uri = result.getData().getData();
        // Run off the UI thread.
        new Thread(() -> {
            try {
                // writeBackup blocks on file I/O. It runs on its own thread, which resolves or
                // rejects the call itself.
                JSObject out = writeBackup(uri);
                call.resolve(out);
            } catch (Exception e) {
                call.reject("Backup failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Copies in 64 KiB blocks until read reports end of stream (-1) or returns 0.
     */
    private void copyStream(java.io.InputStream in, java.io.OutputStream out) throws Exception {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /**
     * Adds one file as one zip entry, streamed so the file is never held in memory whole.
     */
    private void addFile(java.util.zip.ZipOutputStream zip, File f, String entryName) throws Exception {
        zip.putNextEntry(new java.util.zip.ZipEntry(entryName));
        try (FileInputStream fis = new FileInputStream(f)) {
            copyStream(fis, zip);
        }
        zip.closeEntry();
    }

    /**
     * Writes the header entry, then the database file, then the covers, then reads the result back
     * to count entries. It returns {ok, covers, dbBytes, verified}.
     */
    private JSObject writeBackup(android.net.Uri uri) throws Exception {
        // Closing the handle flushes and releases the SQLite file before it is copied byte for
        // byte.
        closeDb(); // release the live handle so the copied file is consistent
        File dbFile = getContext().getDatabasePath(DB_NAME);

        int covers = 0;
        long dbBytes = 0;
        // Mode "wt" truncates whatever the chosen document already held before the zip is written.
        OutputStream os = getContext().getContentResolver().openOutputStream(uri, "wt");
        // The content resolver can return null for a URI it cannot open for writing.
        if (os == null) throw new Exception("could not open the target file");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.BufferedOutputStream(os))) {
            // 1) header — also marks the file as a Reader backup.
            zip.putNextEntry(new java.util.zip.ZipEntry("backup_info.txt"));
            // created_ms is the wall-clock time in milliseconds. Nothing in doRestore reads this
            // entry.
            String info = "app=com.personal.readerapp\ncreated_ms=" + System.currentTimeMillis() + "\n";
            zip.write(info.getBytes("UTF-8"));
            zip.closeEntry();

            // 2) the database file (streamed from disk, not loaded into memory). LOCK is held so no
            // statement writes to it during the copy.
            synchronized (LOCK) {
                // If no database file exists yet, the zip has no reader.db entry, and doRestore
                // refuses such a file.
                if (dbFile.exists()) {
                    addFile(zip, dbFile, "reader.db");
                    // dbBytes is the file length read after the copy, while LOCK is still held.
                    dbBytes = dbFile.length();
                }
            }

            // 3) every file in the covers folder; restore writes them back under covers/.
            File[] files = coversDir().listFiles();
            // listFiles returns null when the folder cannot be listed, and then no covers are
            // added.
            if (files != null) {
                for (File f : files) {
                    // Only plain files are zipped; subfolders of the covers folder are skipped.
                    if (!f.isFile()) continue;
                    // Entry names keep the flat covers/<name> form that doRestore checks for.
                    addFile(zip, f, "covers/" + f.getName());
                    covers++;
                }
            }
        }

        // 4) Verify by re-opening the file the user picked and reading every entry.
        boolean verified = false;
        try {
            // The zip is read back from the same URI to confirm the stored container, not just the
            // bytes that were sent.
            java.io.InputStream is2 = getContext().getContentResolver().openInputStream(uri);
            if (is2 != null) {
                int n = 0;
                try (java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(new java.io.BufferedInputStream(is2))) {
                    java.util.zip.ZipEntry e;
                    byte[] buf = new byte[65536];
                    while ((e = zin.getNextEntry()) != null) {
                        // Reading each entry to its end makes ZipInputStream check the entry CRC.
                        // A mismatch throws ZipException, and the catch below sets verified to
                        // false.
                        while (zin.read(buf) > 0) { /* read through to validate the end-of-entry crc */ }
                        n++;
                        zin.closeEntry();
                    }
                }
                // backup_info.txt + reader.db (if present) + each cover. All entries
                // were read without a CRC/structure error => the container is healthy.
                int expected = 1 + (dbFile.exists() ? 1 : 0) + covers;
                verified = (n == expected);
            }
        } catch (Exception e) { verified = false; }

        JSObject out = new JSObject();
        // ok is true once the write finished, even when verified is false, so callers must check
        // verified separately.
        out.put("ok", true);
        out.put("covers", covers);
        out.put("dbBytes", dbBytes);
        out.put("verified", verified);
        return out;
    }

    // ---- Restore ----------------------------------------------------------
    // Picks a backup .zip, unpacks reader.db + covers to temp, integrity-checks the
    // db, then closes the live handle and swaps the files in. The db is reopened
    // lazily by the next db call.

    @PluginMethod
    public void restore(PluginCall call) {
        // Accepts any file type. doRestore decides whether the chosen file is a usable backup.
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(call, intent, "restoreResult");
    }

    /**
     * Like backupResult, a cancelled pick resolves {ok:false, cancelled:true}.
     */
    @ActivityCallback
    private void restoreResult(PluginCall call, androidx.activity.result.ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK
                || result.getData() == null
                || result.getData().getData() == null) {
            JSObject r = new JSObject();
            r.put("ok", false);
            r.put("cancelled", true);
            call.resolve(r);
            return;
        }
        // The picked document. doRestore only reads it.
        android.net.Uri src = result.getData().getData();
        // The newest database version this build understands, passed in by the app.
        // A backup with a higher PRAGMA user_version is refused.
        final int maxVersion = call.getInt("maxVersion", 0);
        // Run off the UI thread.
        new Thread(() -> {
            try {
                // doRestore runs on its own thread and resolves or rejects the call.
                JSObject out = doRestore(src, maxVersion);
                call.resolve(out);
            } catch (Exception e) {
                call.reject("Restore failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Deletes depth first, because File.delete cannot remove a folder that still has children. The
     * delete results are not checked.
     */
    private void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        f.delete();
    }

    /**
     * Creates or truncates the target and streams the source into it.
     */
    private void copyFile(File from, File to) throws Exception {
        try (FileInputStream in = new FileInputStream(from);
             FileOutputStream out = new FileOutputStream(to)) {
            copyStream(in, out);
        }
    }

    /**
     * Unpacks into a staging folder, checks the staged database, and only then swaps it in for the
     * live one and replaces the covers. It returns {ok, covers, version}.
     */
    private JSObject doRestore(android.net.Uri src, int maxVersion) throws Exception {
        File cache = getContext().getCacheDir();
        // The staging folder sits in the cache dir and is cleared first, so files left by an
        // earlier restore cannot mix into this one.
        File stage = new File(cache, "restore_tmp");
        deleteRecursive(stage);
        File stageDb = new File(stage, "reader.db");
        File stageCovers = new File(stage, "covers");
        // mkdirs also creates restore_tmp itself, so both staged targets have a parent folder.
        stageCovers.mkdirs();

        int covers = 0;
        boolean sawDb = false;
        java.io.InputStream is = getContext().getContentResolver().openInputStream(src);
        // The content resolver can return null when the document cannot be opened.
        if (is == null) throw new Exception("could not open the backup file");
        // Unpack the container: reader.db goes to the staged database, covers/<name>
        // to the covers staging dir; anything else is skipped.
        try (java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(new java.io.BufferedInputStream(is))) {
            java.util.zip.ZipEntry e;
            // Entries are handled in zip order. A name not matched below is skipped, but it is
            // still read past by closeEntry.
            while ((e = zin.getNextEntry()) != null) {
                String name = e.getName();
                File target = null;
                if (!e.isDirectory()) {
                    // Only a top-level entry named exactly reader.db counts as the database.
                    if (name.equals("reader.db")) {
                        target = stageDb; sawDb = true;
                    } else if (name.startsWith("covers/") && name.length() > "covers/".length()) {
                        String file = name.substring("covers/".length());
                        // Names with a separator or ".." are dropped, so every staged cover lands
                        // directly in stageCovers. If a name repeats, the later entry overwrites
                        // the file and both are counted.
                        if (!file.contains("/") && !file.contains("\\") && !file.contains("..")) {
                            target = new File(stageCovers, file);
                            covers++;
                        }
                    }
                }
                if (target != null) {
                    // copyStream stops at the end of the current entry because ZipInputStream
                    // reports end of stream there.
                    try (FileOutputStream fos = new FileOutputStream(target)) { copyStream(zin, fos); }
                }
                zin.closeEntry();
            }
        }
        // Up to this point nothing outside the staging folder has been touched, so refusing here
        // leaves the library as it was.
        if (!sawDb) {
            throw new Exception("This file is not a Reader App backup (no database inside).");
        }

        // Before anything is deleted, the staged database must be a genuine SQLite
        // file that passes its own integrity check.
        byte[] head = new byte[15];
        // Every SQLite 3 file begins with the ASCII text "SQLite format 3". A short read or any
        // other header stops the restore.
        try (FileInputStream fis = new FileInputStream(stageDb)) {
            if (fis.read(head) < 15
                || !new String(head, "US-ASCII").equals("SQLite format 3")) {
                throw new Exception("The database inside the backup is damaged.");
            }
        }
        SQLiteDatabase chk = null; int dbVer = 0;
        android.database.Cursor ic = null;
        android.database.Cursor c = null;
        try {
            // The staged copy is opened read-only, so the checks cannot change it.
            chk = SQLiteDatabase.openDatabase(stageDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            // quick_check returns a single row reading "ok" when it finds no damage. Any other
            // first row means damage.
            ic = chk.rawQuery("PRAGMA quick_check", null);
            if (!ic.moveToFirst() || !"ok".equalsIgnoreCase(ic.getString(0))) {
                throw new Exception("The database inside the backup is damaged (integrity check failed).");
            }
            ic.close();
            ic = null;
            // user_version is the schema number stored in the database header. If no row comes
            // back, dbVer stays 0.
            c = chk.rawQuery("PRAGMA user_version", null);
            if (c.moveToFirst()) dbVer = c.getInt(0);
            c.close();
            c = null;
        } finally {
            // Cursors and the check handle are closed whether or not a check threw.
            if (ic != null) ic.close();
            if (c != null) c.close();
            if (chk != null) chk.close();
        }
        // maxVersion 0, the default when the app passes none, turns this check off. Example: with
        // maxVersion 5, a backup at version 6 is refused and one at version 5 goes ahead.
        if (maxVersion > 0 && dbVer > maxVersion) {
            // Before any deletion: a too-new backup must never replace the library.
            throw new Exception("This backup was made by a newer version of Alexandrium (database "
                + dbVer + "). Update the app first, then restore.");
        }

        // LOCK is held until the restored file is in place, so no statement reopens the handle
        // and writes to the old or half-copied file.
        synchronized (LOCK) {
            // LOCK is reentrant here, so closeDb takes the same monitor again. The next db() call
            // after the block opens the restored file.
            closeDb(); // release the live handle before touching its file
            File live = getContext().getDatabasePath(DB_NAME);

            File parent = live.getParentFile();
            // The databases folder may not exist yet on a fresh install, so it is created before
            // the copy.
            if (parent != null && !parent.exists()) parent.mkdirs();

            // Leftover journal files must not be applied to the restored file.
            new File(live.getPath() + "-journal").delete();
            // The -wal and -shm companions are removed as well as -journal.
            new File(live.getPath() + "-wal").delete();
            new File(live.getPath() + "-shm").delete();

            // The old database is kept aside and put back if the copy fails.
            File beforeRestore = new File(live.getPath() + ".before_restore");
            // Clears the aside file left by an earlier restore. That file stays on disk after a
            // successful restore until the next one.
            beforeRestore.delete();
            boolean hadLive = live.exists();
            // The current database is moved aside instead of deleted, so a failed copy can put it
            // back.
            if (hadLive) live.renameTo(beforeRestore);
            try {
                // The staged file is copied rather than moved because staging lives in the cache
                // dir, which may be on another filesystem path than the databases folder.
                copyFile(stageDb, live);
            } catch (Exception swapErr) {
                // Roll back: drop the half-written file, put the old database back.
                live.delete();
                if (hadLive) beforeRestore.renameTo(live);
                throw swapErr;
            }
        }
        // Replace the old covers with the restored ones.
        File targetCovers = coversDir();
        File[] old = targetCovers.listFiles();
        // Old cover files are deleted one by one, and their results are not checked.
        if (old != null) for (File f : old) f.delete();
        File[] fresh = stageCovers.listFiles();
        if (fresh != null) {
            // Restored covers are copied from staging into the live covers folder.
            for (File f : fresh) copyFile(f, new File(targetCovers, f.getName()));
        }
        // The staging folder is removed only on success; after a failure it stays until the next
        // restore clears it.
        deleteRecursive(stage);
        JSObject out = new JSObject();
        out.put("ok", true);
        // covers counts the accepted zip entries, not the files that ended up in the folder.
        out.put("covers", covers);
        out.put("version", dbVer);
        return out;
    }

    // ---- File reading: scan folders and read book files off the WebView heap ---
    // Books are fingerprinted here and only {fp} / file lists are returned to JS,
    // so the WebView never holds the file bytes.

    // Fingerprint = size + SHA-1 over the first and last FP_CHUNK bytes.
    private static final int FP_CHUNK = 64 * 1024;

    /**
     * Matches book files by extension only, ignoring case, so "Book.EPUB" is accepted and a file
     * with no extension is not.
     */
    static boolean isBookName(String name) {
        String low = name.toLowerCase(java.util.Locale.ROOT);
        return low.endsWith(".epub") || low.endsWith(".pdf") || low.endsWith(".mobi") || low.endsWith(".azw")
            || low.endsWith(".azw3") || low.endsWith(".prc") || low.endsWith(".fb2") || low.endsWith(".cbz")
            || low.endsWith(".docx");
    }

    /**
     * Fingerprints a local file through its channel and closes the file when done.
     */
    private static String fingerprintFile(File f) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            return fingerprintChannel(raf.getChannel());
        }
    }

    /**
     * Same fingerprint for a content URI. The file descriptor is wrapped in a stream only to reach
     * a FileChannel, and it is closed in finally.
     */
    private String fingerprintUri(android.net.Uri uri) throws Exception {
        android.os.ParcelFileDescriptor pfd = getContext().getContentResolver()
            .openFileDescriptor(uri, "r");
        if (pfd == null) throw new Exception("cannot open");
        try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
            return fingerprintChannel(fis.getChannel());
        } finally {
            pfd.close();
        }
    }

    /**
     * Hashes the head and tail of the file and prefixes the size. Example: a 200,000-byte file
     * hashes bytes 0 to 65,535, then bytes 134,464 to 199,999 (tailStart = 200,000 − 65,536), and
     * returns "200000-" followed by 12 hex digits.
     */
    private static String fingerprintChannel(java.nio.channels.FileChannel ch) throws Exception {
        long size = ch.size();
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
        // Head: the first FP_CHUNK bytes (or the whole file if smaller).
        java.nio.ByteBuffer headBuf = java.nio.ByteBuffer.allocate((int) Math.min(FP_CHUNK, size));
        ch.position(0L);
        // The read loop stops when the buffer is full or read returns 0 or -1, so a short channel
        // leaves fewer bytes hashed.
        while (headBuf.hasRemaining() && ch.read(headBuf) > 0) { }
        headBuf.flip();
        byte[] headBytes = new byte[headBuf.remaining()];
        headBuf.get(headBytes);
        md.update(headBytes);
        // Tail: the last FP_CHUNK bytes (overlaps the head for small files).
        long tailStart = Math.max(0, size - FP_CHUNK);
        // The cast is within int range because size − tailStart is at most FP_CHUNK. For a
        // 1,000-byte file both head and tail cover all 1,000 bytes, so the same bytes are hashed
        // twice.
        java.nio.ByteBuffer tailBuf = java.nio.ByteBuffer.allocate((int) (size - tailStart));
        ch.position(tailStart);
        while (tailBuf.hasRemaining() && ch.read(tailBuf) > 0) { }
        tailBuf.flip();
        byte[] tailBytes = new byte[tailBuf.remaining()];
        tailBuf.get(tailBytes);
        md.update(tailBytes);
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        // Only the first 6 digest bytes (12 hex digits) are kept. An empty file gives "0-" plus
        // the first 12 hex digits of the SHA-1 of no input.
        for (int i = 0; i < 6; i++) sb.append(String.format("%02x", digest[i]));
        return size + "-" + sb;
    }

    /**
     * Walks a document tree through DocumentsContract queries, appending {uri, name, size} for
     * each book file. The depth and count limits are tested on entry to each folder, so one large
     * folder can push the list past 20,000.
     */
    private void walkTree(android.net.Uri tree, String docId, int depth, JSArray out) {
        if (depth > 12 || out.length() >= 20000) return;
        // Child documents are listed by document id under the granted tree URI.
        android.net.Uri children = android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        android.database.Cursor c = null;
        try {
            c = getContext().getContentResolver().query(children, new String[] {
                android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE,
                android.provider.DocumentsContract.Document.COLUMN_SIZE
            }, null, null, null);
            // The provider can return a null cursor, and then this folder contributes nothing.
            if (c == null) return;
            java.util.ArrayList<String> subdirs = new java.util.ArrayList<>();
            while (c.moveToNext()) {
                String id = c.getString(0);
                String name = c.getString(1);
                String mime = c.getString(2);
                // Entries with no name and hidden names are skipped.
                if (name == null || name.startsWith(".")) continue;
                // Folders are only collected here and descended into after the cursor is closed.
                if (android.provider.DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    subdirs.add(id);
                } else if (isBookName(name)) {
                    JSObject f = new JSObject();
                    f.put("uri", android.provider.DocumentsContract.buildDocumentUriUsingTree(tree, id).toString());
                    f.put("name", name);
                    // -1 means the provider reported no size.
                    f.put("size", c.isNull(3) ? -1 : c.getLong(3));
                    out.put(f);
                }
            }
            // The cursor is closed before recursing, so at most one cursor is open while the
            // subfolders are walked.
            c.close();
            c = null;
            // Subfolders are visited in the order the provider listed them, one level deeper each
            // time.
            for (String child : subdirs) walkTree(tree, child, depth + 1, out);
        } catch (Exception e) {
            // unreadable subtree: skip it rather than fail the whole scan
        } finally {
            if (c != null) c.close();
        }
    }

    // Lists the book files under a picked SAF folder tree, walking subfolders.
    @PluginMethod
    public void listTree(PluginCall call) {
        // An empty or missing uri is rejected at once, without queuing work.
        String uriStr = call.getString("uri");
        if (uriStr == null || uriStr.isEmpty()) { call.reject("no folder"); return; }
        // HEAVY runs one task at a time, so this scan waits behind any scan, fingerprint job or
        // read already queued.
        HEAVY.execute(() -> {
            try {
                android.net.Uri tree = android.net.Uri.parse(uriStr);
                JSArray files = new JSArray();
                // The walk starts from the root document id of the granted tree.
                walkTree(tree, android.provider.DocumentsContract.getTreeDocumentId(tree), 0, files);
                JSObject r = new JSObject();
                r.put("files", files);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("listTree failed: " + e.getMessage());
            }
        });
    }

    /**
     * Fingerprints each URI in the given order. A URI that fails gets an "error" field instead of
     * "fp", and the rest of the batch carries on.
     */
    @PluginMethod
    public void fingerprintUris(PluginCall call) {
        // A missing uris array surfaces as an exception inside the task and rejects the call.
        JSArray uris = call.getArray("uris");
        HEAVY.execute(() -> {
            try {
                JSArray files = new JSArray();
                for (int i = 0; i < uris.length(); i++) {
                    String uriStr = uris.getString(i);
                    JSObject entry = new JSObject();
                    entry.put("uri", uriStr);
                    try {
                        entry.put("fp", fingerprintUri(android.net.Uri.parse(uriStr)));
                    } catch (Exception e) {
                        entry.put("error", String.valueOf(e.getMessage()));
                    }
                    files.put(entry);
                }
                JSObject r = new JSObject();
                r.put("files", files);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("fingerprintUris failed: " + e.getMessage());
            }
        });
    }

    // Lets the user pick a folder tree; the read grant is persisted and the tree id
    // is converted to a file path where possible.
    @PluginMethod
    public void pickFolder(PluginCall call) {
        // The persistable flag lets folderResult keep read access across restarts.
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
            | android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The picked tree arrives in folderResult.
        startActivityForResult(call, intent, "folderResult");
    }

    @ActivityCallback
    private void folderResult(PluginCall call, androidx.activity.result.ActivityResult result) {
        // A null call means there is nothing left to resolve.
        if (call == null) return;
        JSObject out = new JSObject();
        if (result.getResultCode() != android.app.Activity.RESULT_OK
            || result.getData() == null
            || result.getData().getData() == null) {
            // A cancelled pick resolves {ok:false}, with no cancelled flag.
            out.put("ok", false);
            call.resolve(out);
            return;
        }
        android.net.Uri tree = result.getData().getData();
        try {
            // The read grant is persisted so the tree URI stays usable. A failure is ignored and
            // the URI is still returned.
            getContext().getContentResolver().takePersistableUriPermission(tree,
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
        String path = null;
        String name = "";
        try {
            // The tree id has the form "<volume>:<relative path>". Example: "primary:Books/SciFi"
            // gives vol "primary" and rel "Books/SciFi".
            String docId = android.provider.DocumentsContract.getTreeDocumentId(tree);
            int colon = docId.indexOf(':');
            String vol = colon >= 0 ? docId.substring(0, colon) : docId;
            String rel = colon >= 0 ? docId.substring(colon + 1) : "";
            // The primary volume maps under the external storage directory, so the example becomes
            // <external storage>/Books/SciFi.
            if ("primary".equals(vol)) {
                path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
                    + (rel.isEmpty() ? "" : "/" + rel);
            } else {
                // Any other volume maps to /storage/<volume>/<rel>. The path is built from text
                // and is not checked to exist.
                path = "/storage/" + vol + (rel.isEmpty() ? "" : "/" + rel);
            }
            // The name is the last path segment, "SciFi" in the example, and stays empty for a
            // volume root.
            name = rel.isEmpty() ? "" : rel.substring(rel.lastIndexOf('/') + 1);
        } catch (Exception ignored) {
            // unconvertible tree id: resolve without a path
        }
        // uri is always returned; path only when the tree id could be converted.
        out.put("ok", true);
        out.put("uri", tree.toString());
        if (path != null) out.put("path", path);
        out.put("name", name);
        call.resolve(out);
    }

    /**
     * Does the same walk as walkTree over java.io files, with the same limits, returning {path,
     * name, size} entries.
     */
    private void walk(File dir, int depth, JSArray out) {
        if (depth > 12 || out.length() >= 20000) return;
        // listFiles returns null for a folder that cannot be read, which ends this branch quietly.
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            String name = k.getName();
            if (name.startsWith(".")) continue; // skip hidden (.thumbnails etc)
            if (k.isDirectory()) {
                walk(k, depth + 1, out);
            } else if (isBookName(name)) {
                JSObject f = new JSObject();
                f.put("path", k.getAbsolutePath());
                f.put("name", name);
                f.put("size", k.length());
                out.put(f);
            }
        }
    }

    @PluginMethod
    public void listFolder(PluginCall call) {
        String path = call.getString("path");
        // An empty or missing path is rejected before any work is queued.
        if (path == null || path.isEmpty()) { call.reject("no folder path"); return; }
        HEAVY.execute(() -> {
            try {
                File root = new File(path);
                // The root is checked on the worker thread, and the call is rejected from there if
                // it is not a folder.
                if (!root.isDirectory()) {
                    call.reject("Folder not found or not readable: " + path);
                    return;
                }
                JSArray files = new JSArray();
                walk(root, 0, files);
                JSObject r = new JSObject();
                r.put("files", files);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("listFolder failed: " + e.getMessage());
            }
        });
    }

    /**
     * Path-based counterpart of fingerprintUris, with the same per-entry "error" handling.
     */
    @PluginMethod
    public void fingerprintFiles(PluginCall call) {
        JSArray paths = call.getArray("paths");
        HEAVY.execute(() -> {
            try {
                JSArray files = new JSArray();
                for (int i = 0; i < paths.length(); i++) {
                    String p = paths.getString(i);
                    JSObject entry = new JSObject();
                    entry.put("path", p);
                    try {
                        entry.put("fp", fingerprintFile(new File(p)));
                    } catch (Exception e) {
                        entry.put("error", String.valueOf(e.getMessage()));
                    }
                    files.put(entry);
                }
                JSObject r = new JSObject();
                r.put("files", files);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("fingerprintFiles failed: " + e.getMessage());
            }
        });
    }

    // Returns the ids of the items that can be opened neither by path nor by uri.
    @PluginMethod
    public void checkFiles(PluginCall call) {
        // Each item carries id, path and uri. Only ids whose file cannot be reached either way are
        // returned in missing.
        JSArray items = call.getArray("items");
        HEAVY.execute(() -> {
            try {
                JSArray missing = new JSArray();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.getJSONObject(i);
                    String path = it.optString("path", "");
                    String uri = it.optString("uri", "");
                    // optString turns a JSON null into the text "null", which is treated here as
                    // an absent value.
                    if ("null".equals(path)) path = "";
                    if ("null".equals(uri)) uri = "";
                    boolean ok = false;
                    // A path counts only if it is a readable regular file.
                    if (!path.isEmpty() && new File(path).isFile()
                        && new File(path).canRead()) ok = true;
                    if (!ok && !uri.isEmpty()) {
                        // The uri is tried only when the path failed. Opening the descriptor for
                        // reading proves access, and try-with-resources closes it at once.
                        try (android.os.ParcelFileDescriptor pfd =
                            getContext().getContentResolver().openFileDescriptor(
                                android.net.Uri.parse(uri), "r")) {
                            ok = pfd != null;
                        } catch (Exception ignored) {}
                    }
                    // An item without a numeric id throws, which rejects the whole call.
                    if (!ok) missing.put(it.getLong("id"));
                }
                JSObject out = new JSObject();
                out.put("missing", missing);
                call.resolve(out);
            } catch (Exception e) {
                call.reject("checkFiles failed: " + e.getMessage());
            }
        });
    }

    // File size by path, or by uri when the path is not readable.
    @PluginMethod
    public void fileSize(PluginCall call) {
        // Path and uri default to empty strings, so either one can be left out.
        String path = call.getString("path", "");
        String uri = call.getString("uri", "");
        HEAVY.execute(() -> {
            try {
                long size = -1;
                if (path != null && !path.isEmpty()) {
                    File f = new File(path);
                    // A path that is not a readable file leaves size at -1, so the uri is tried.
                    if (f.isFile() && f.canRead()) size = f.length();
                }
                if (size < 0 && uri != null && !uri.isEmpty()) {
                    try (android.os.ParcelFileDescriptor pfd =
                        getContext().getContentResolver().openFileDescriptor(
                            android.net.Uri.parse(uri), "r")) {
                        // getStatSize returns -1 when the provider cannot tell the size, which
                        // ends in the rejection below.
                        if (pfd != null) size = pfd.getStatSize();
                    }
                }
                if (size < 0) { call.reject("cannot read the file"); return; }
                JSObject out = new JSObject();
                out.put("size", size);
                call.resolve(out);
            } catch (Exception e) {
                call.reject("fileSize failed: " + e.getMessage());
            }
        });
    }

    // Reads up to 1 MB starting at `begin`, returned as base64: path first, then
    // the uri.
    @PluginMethod
    public void readRange(PluginCall call) {
        // Path and uri default to empty strings; the path is tried first.
        String path = call.getString("path", "");
        String uri = call.getString("uri", "");
        // begin is read straight from the call data with a default of 0.
        long begin = call.getData().optLong("begin", 0);
        // length is clamped to 0 … 1,048,576. Example: 5,000,000 becomes 1,048,576 and −3 becomes
        // 0.
        int length = (int) Math.max(0, Math.min(call.getData().optLong("length", 0), 1_048_576));
        HEAVY.execute(() -> {
            try {
                // The buffer is allocated at the clamped length; got tracks how much of it holds
                // data.
                byte[] buf = new byte[length];
                int got = 0;
                boolean readOk = false;
                if (path != null && !path.isEmpty()) {
                    File f = new File(path);
                    if (f.isFile() && f.canRead()) {
                        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                            // Seeking past the end is allowed. The first read then returns -1, and
                            // the call resolves with size 0 and empty data.
                            raf.seek(begin);
                            while (got < length) {
                                int n = raf.read(buf, got, length - got);
                                if (n <= 0) break;
                                got += n;
                            }
                        }
                        // readOk is set once the file was readable, even if fewer bytes than asked
                        // were read, so the uri is not tried again.
                        readOk = true;
                    }
                }
                if (!readOk && uri != null && !uri.isEmpty()) {
                    android.os.ParcelFileDescriptor pfd =
                        getContext().getContentResolver().openFileDescriptor(android.net.Uri.parse(uri), "r");
                    if (pfd == null) { call.reject("cannot read the file"); return; }
                    try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                        java.nio.channels.FileChannel ch = fis.getChannel();
                        // The channel is positioned so reads start at begin, as in the path
                        // branch.
                        ch.position(begin);
                        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(buf);
                        while (got < length) {
                            // The ByteBuffer advances its own position, so each read fills the
                            // part still free.
                            int n = ch.read(bb);
                            if (n <= 0) break;
                            got += n;
                        }
                        readOk = true;
                    } finally {
                        pfd.close();
                    }
                }
                // Reached when neither the path nor the uri could be opened.
                if (!readOk) { call.reject("cannot read the file"); return; }
                JSObject out = new JSObject();
                // Only the bytes actually read are encoded. NO_WRAP keeps the base64 on one line,
                // and size reports the byte count.
                out.put("data", android.util.Base64.encodeToString(buf, 0, got, android.util.Base64.NO_WRAP));
                out.put("size", got);
                call.resolve(out);
            } catch (Exception e) {
                call.reject("readRange failed: " + e.getMessage());
            }
        });
    }

    // ---- Pick an image (used to set a book cover) --------------------------

    @PluginMethod
    public void pickImage(PluginCall call) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        // Only image documents are offered by the picker.
        intent.setType("image/*");
        startActivityForResult(call, intent, "imageResult");
    }

    /**
     * Returns the picked image URI as a string, or {ok:false} on cancel. No persistable grant is
     * taken for it here.
     */
    @ActivityCallback
    private void imageResult(PluginCall call, androidx.activity.result.ActivityResult result) {
        if (call == null) return;
        JSObject out = new JSObject();
        if (result.getResultCode() != android.app.Activity.RESULT_OK
                || result.getData() == null
                || result.getData().getData() == null) {
            out.put("ok", false);
            call.resolve(out);
            return;
        }
        out.put("ok", true);
        out.put("uri", result.getData().getData().toString());
        call.resolve(out);
    }

    @PluginMethod
    public void deleteCover(PluginCall call) {
        // The same name rule as saveCover keeps deletion inside the covers folder.
        String name = call.getString("name");
        if (name == null || name.contains("/") || name.contains("\\") || name.contains("..")) {
            call.reject("bad cover name");
            return;
        }
        File f = new File(coversDir(), name);
        // The delete result is ignored, so the call resolves even when no such cover existed.
        f.delete();
        call.resolve();
    }

    // ---- External browser ----------------------------------------------------
    // Links leave via the device's browser, never load inside the WebView. Only
    // absolute http(s) URLs are accepted.
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url");
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
            call.reject("bad address");
            return;
        }
        try {
            // The URL is handed to whatever app handles ACTION_VIEW for it.
            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
            // NEW_TASK is needed because the activity is started from the plugin context rather
            // than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open the browser: " + e.getMessage());
        }
    }

    // ---- Save text to a user-chosen file (system "save as" picker) ----------
    // The same ACTION_CREATE_DOCUMENT flow as backup(), but for a plain-text
    // payload passed as a string param; it is written on a background thread and
    // resolves {ok}.
    @PluginMethod
    public void saveText(PluginCall call) {
        // Uses the same save-as flow as backup; the picked location arrives in saveTextResult.
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        // The MIME type defaults to text/plain and the suggested name to quotes.txt.
        intent.setType(call.getString("mime", "text/plain"));
        intent.putExtra(android.content.Intent.EXTRA_TITLE, call.getString("name", "quotes.txt"));
        startActivityForResult(call, intent, "saveTextResult");
    }

    /**
     * A cancelled pick resolves {ok:false}, without the cancelled flag that backup and restore
     * add.
     */
    @ActivityCallback
    private void saveTextResult(PluginCall call, androidx.activity.result.ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK
                || result.getData() == null
                || result.getData().getData() == null) {
            JSObject r = new JSObject();
            r.put("ok", false);
            call.resolve(r);
            return;
        }
        android.net.Uri uri = result.getData().getData();
        // The text is taken from the original call's data when the picker returns, and an absent
        // text writes an empty file.
        String text = call.getString("text", "");
        new Thread(() -> {
            try {
                // Mode "wt" truncates the target before the UTF-8 bytes are written.
                OutputStream os = getContext().getContentResolver().openOutputStream(uri, "wt");
                if (os == null) throw new Exception("could not open the target file");
                try {
                    os.write(text.getBytes("UTF-8"));
                } finally {
                    // The stream is closed in finally, so it is released even if the write throws.
                    os.close();
                }
                JSObject ok = new JSObject();
                ok.put("ok", true);
                call.resolve(ok);
            } catch (Exception e) {
                call.reject("Save failed: " + e.getMessage());
            }
        }).start();
    }

    // ---- native sharing ---------------------------------------------------
    // Shares a book's original file: a FileProvider content:// URI from the file's
    // real path, or else the given {uri} directly.
    @PluginMethod
    public void shareFile(PluginCall call) {
        // Prefers a FileProvider URI for a real file path and falls back to the caller's uri.
        try {
            String path = call.getString("path", "");
            String treeUri = call.getString("uri", "");
            String mime = call.getString("mime", "*/*");
            android.net.Uri shareUri = null;
            if (path != null && !path.isEmpty()) {
                File src = new File(path);
                if (src.isFile()) {
                    try {
                        // getUriForFile throws when the file lies outside the paths the provider
                        // is configured for, and then shareUri stays null.
                        shareUri = androidx.core.content.FileProvider.getUriForFile(
                            getContext(), getContext().getPackageName() + ".fileprovider", src);
                    } catch (Exception ignored) { shareUri = null; }
                }
            }
            // The fallback uri is used as given, whatever scheme it has.
            if (shareUri == null && treeUri != null && !treeUri.isEmpty()) {
                shareUri = android.net.Uri.parse(treeUri);
            }
            // Rejects only when neither a path URI nor a fallback uri is available.
            if (shareUri == null) { call.reject("No readable file to share"); return; }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM, shareUri);
            // The URI is also set as ClipData so FLAG_GRANT_READ_URI_PERMISSION
            // grants the receiving app read access to it.
            send.setClipData(android.content.ClipData.newRawUri("", shareUri));
            // This flag applies the read grant to the URI in ClipData.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "Share book file");
            // The chooser is started from the plugin context, so it needs NEW_TASK like openUrl.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not share: " + e.getMessage());
        }
    }

    // ---- reader UI controls ---------------------------------------------
    // Lock the reader to the CURRENT orientation (SCREEN_ORIENTATION_LOCKED)
    // or restore sensor-driven rotation.
    @PluginMethod
    public void setOrientation(PluginCall call) {
        // Boolean.TRUE.equals treats a missing or null "lock" as false.
        final boolean lock = Boolean.TRUE.equals(call.getBoolean("lock", false));
        final android.app.Activity activity = getActivity();
        // Orientation requests must run on the UI thread, and the call resolves from there.
        activity.runOnUiThread(() -> {
            try {
                // SCREEN_ORIENTATION_LOCKED keeps whatever orientation the screen has now, and
                // UNSPECIFIED lets the system rotate again.
                activity.setRequestedOrientation(lock
                    ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED
                    : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                call.resolve();
            } catch (Exception e) {
                call.reject("setOrientation failed: " + e.getMessage());
            }
        });
    }

    // Colours the system bars through MainActivity.paintBars: the colour plus
    // whether the bars are dark.
    @PluginMethod
    public void setSystemBars(PluginCall call) {
        // parseColor throws IllegalArgumentException for malformed colour text, which rejects the
        // call.
        final String hex = call.getString("color", "#0D2B24");
        // dark defaults to true when the caller gives none.
        final boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", true));
        final android.app.Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            try {
                // paintBars receives the window, the parsed ARGB colour and the dark flag.
                MainActivity.paintBars(activity.getWindow(), android.graphics.Color.parseColor(hex), dark);
                call.resolve();
            } catch (Exception e) {
                call.reject("setSystemBars failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void setBrightness(PluginCall call) {
        // The value defaults to -1 when absent, and fv guards against a null from the call.
        Float v = call.getFloat("value", -1f);
        final float fv = v != null ? v : -1f;
        final android.app.Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            try {
                android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // < 0 → follow the system brightness; otherwise clamp to [0.02, 1].
                lp.screenBrightness = fv < 0f ? -1f : Math.max(0.02f, Math.min(1f, fv));
                activity.getWindow().setAttributes(lp);
                call.resolve();
            } catch (Exception e) {
                call.reject("setBrightness failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void getBrightness(PluginCall call) {
        final android.app.Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            // A negative window value means the app has no override set.
            float v = activity.getWindow().getAttributes().screenBrightness;
            if (v < 0f) {
                // App follows the system — report the global setting (0..1).
                try {
                    // The system setting runs 0–255 and defaults to 128 here, so 128 reports about
                    // 0.502. If reading it fails, 0.5 is reported.
                    v = android.provider.Settings.System.getInt(
                        activity.getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
                } catch (Exception e) {
                    v = 0.5f;
                }
            }
            JSObject r = new JSObject();
            r.put("value", v);
            // The reported value is either the window override or the global setting scaled to
            // 0–1.
            call.resolve(r);
        });
    }

    @PluginMethod
    public void setKeepScreenOn(PluginCall call) {
        // FLAG_KEEP_SCREEN_ON is added or cleared on the window from the UI thread.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        final android.app.Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            if (on) activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }

    @PluginMethod
    public void setFullscreen(PluginCall call) {
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        final android.app.Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            try {
                android.view.Window window = activity.getWindow();
                // From API 30 the insets controller hides or shows the status and navigation bars
                // together.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    final android.view.WindowInsetsController controller = window.getInsetsController();
                    if (controller != null) {
                        if (on) {
                            controller.hide(android.view.WindowInsets.Type.systemBars());
                            // While the bars are hidden, a swipe shows them for a moment without
                            // leaving fullscreen.
                            controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                        } else {
                            controller.show(android.view.WindowInsets.Type.systemBars());
                        }
                    }
                } else {
                    // Before API 30 the deprecated system UI visibility flags are used instead.
                    @SuppressWarnings("deprecation") final android.view.View decor = window.getDecorView();
                    @SuppressWarnings("deprecation")
                    int flags = on
                        ? (android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                        : android.view.View.SYSTEM_UI_FLAG_VISIBLE;
                    // Setting SYSTEM_UI_FLAG_VISIBLE clears the hiding flags to leave fullscreen.
                    decor.setSystemUiVisibility(flags);
                }
                call.resolve();
            } catch (Exception e) {
                call.reject("setFullscreen failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void getInsets(PluginCall call) {
        final android.app.Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            try {
                // Compares the window's reported bar sizes with where the WebView sits, and
                // resolves the overlap as top and bottom padding in dp.
                android.view.View decor = activity.getWindow().getDecorView();
                android.webkit.WebView web = getBridge().getWebView();
                float d = activity.getResources().getDisplayMetrics().density;
                int statusBars = 0, bottom = 0;
                android.view.WindowInsets insets = decor.getRootWindowInsets();
                if (insets != null) {
                    // What the system reports: bars + display cutouts, independent
                    // of where the WebView draws.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        android.graphics.Insets bi = insets.getInsets(
                            android.view.WindowInsets.Type.systemBars()
                            | android.view.WindowInsets.Type.displayCutout());
                        // From API 30 the top and bottom come from system bars and display cutouts
                        // combined.
                        statusBars = bi.top;
                        bottom = bi.bottom;
                    } else {
                        @SuppressWarnings("deprecation") int t = insets.getSystemWindowInsetTop();
                        @SuppressWarnings("deprecation") int bo = insets.getSystemWindowInsetBottom();
                        statusBars = t;
                        bottom = bo;
                    }
                }
                // Where the WebView sits inside the window: the part of each bar
                // that still overlaps the WebView is what the page must pad.
                int[] dl = new int[2], wl = new int[2];
                decor.getLocationOnScreen(dl);
                web.getLocationOnScreen(wl);
                // The WebView's offset from the top of the decor view, in pixels.
                int webTopInset = wl[1] - dl[1];
                // The gap between the bottom of the WebView and the bottom of the decor view.
                int webBottomInset = decor.getHeight() - (webTopInset + web.getHeight());
                // Example: a 72 px status bar over a WebView starting at 0 gives 72 px. A WebView
                // already starting at 72 gives 0.
                int topInset = Math.max(0, statusBars - webTopInset);
                int bottomInset = Math.max(0, bottom - webBottomInset);
                JSObject out = new JSObject();
                // Pixels are divided by density to give dp, so at density 3 a 72 px inset becomes
                // 24.
                out.put("top", topInset / d);    // dp, padding-compatible
                out.put("bottom", bottomInset / d);
                call.resolve(out);
            } catch (Exception e) {
                call.reject("getInsets failed: " + e.getMessage());
            }
        });
    }
}
