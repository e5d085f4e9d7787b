/*
 * Gives the WebView a set of file-intake and storage helpers. Picked documents go through the
 * system picker into pickResult, which turns each returned URI into a record of name, size, MIME
 * type and, for primary external storage, a guessed file path. A file opened from outside the app
 * is parked in the static pendingOpen. announceOpened then fires a "fileOpened" event with no
 * payload through the loaded instance held in live, and the WebView must call takeOpened to fetch
 * and clear it. probe reads a URI, and optionally a path, to report size, first bytes and a
 * fingerprint; getItem and setItem share one private preferences file.
 */
package com.personal.readerapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

// File intake through content URIs (picking, probing, files opened
// from outside the app), plus a plain key-value store backed by SharedPreferences.
@CapacitorPlugin(name = "StageZero",
    permissions = {
        @Permission(alias = "storage", strings = { "android.permission.READ_EXTERNAL_STORAGE" })
    })
public class StageZeroPlugin extends Plugin {

    @PluginMethod
    public void getItem(PluginCall call) {
        String key = call.getString("key");
        SharedPreferences prefs =
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSObject r = new JSObject();
        // Resolves with value null when the key has never been stored, since null is the default
        // passed to getString.
        r.put("value", prefs.getString(key, null));
        call.resolve(r);
    }

    @PluginMethod
    public void setItem(PluginCall call) {
        String key = call.getString("key");
        String value = call.getString("value");
        // apply updates the in-memory map at once and writes to disk in the background, so the
        // call resolves without waiting for the write; a null value removes the key, as putString
        // with null does.
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(key, value).apply();
        call.resolve();
    }

    // Whether storage access is granted: all-files access on SDK 30+, the
    // read permission before that.
    private JSObject allFilesStatus() {
        // The "mode" field tells the caller which kind of access "granted" refers to: "all" for
        // all-files access, "read" for the plain read permission.
        JSObject r = new JSObject();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            r.put("granted", Environment.isExternalStorageManager());
            r.put("mode", "all");
        } else {
            // Only reports; never prompts.
            r.put("granted", getPermissionState("storage") == PermissionState.GRANTED);
            r.put("mode", "read");
        }
        return r;
    }

    @PluginMethod
    public void allFilesStatus(PluginCall call) {
        call.resolve(allFilesStatus());
    }

    // Result of the storage permission request, read back as the current status.
    @PermissionCallback
    private void storagePermResult(PluginCall call) {
        // Capacitor routes the answer to requestPermissionForAlias here by method name; the call
        // resolves with the current status whether the user granted or refused.
        call.resolve(allFilesStatus());
    }

    // SDK 30+: opens the all-files access screen for this app. Before that,
    // requests the read permission instead.
    @PluginMethod
    public void openAllFilesSettings(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Already granted: resolve right away with the status instead of prompting again.
            if (getPermissionState("storage") == PermissionState.GRANTED) {
                call.resolve(allFilesStatus());
                return;
            }
            // "storagePermResult" must match the name of the @PermissionCallback method, which
            // resolves this call.
            requestPermissionForAlias("storage", call, "storagePermResult");
            return;
        }
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
            // NEW_TASK lets startActivity run from a context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            // Resolves with no data as soon as the screen is launched; the user's choice is not
            // reported, so the caller must ask allFilesStatus again afterwards.
            call.resolve();
        } catch (Exception e) {
            // The per-app screen could not be opened. Fall back to the list.
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                call.resolve();
            } catch (Exception e2) {
                // Both intents failed; the message reported is the one from the second failure.
                call.reject("Could not open settings: " + e2.getMessage());
            }
        }
    }

    // SAF picker, multiple selection allowed.
    @PluginMethod
    public void pickFiles(PluginCall call) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted, so filtering is left to the caller.
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Requesting a persistable grant is what lets addPicked call takePersistableUriPermission
        // on the returned URIs.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                 | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // "pickResult" names the @ActivityCallback that later receives the picker's result
        // together with this call.
        startActivityForResult(call, i, "pickResult");
    }

    @ActivityCallback
    private void pickResult(PluginCall call, ActivityResult r) {
        // Without a saved call there is nothing to resolve, so the result is dropped.
        if (call == null) return;
        JSArray files = new JSArray();
        // A cancelled picker is not an error: the call resolves with an empty files array.
        if (r.getResultCode() == Activity.RESULT_OK && r.getData() != null) {
            Intent data = r.getData();
            // With multiple selection the picker returns the URIs as ClipData, while a single pick
            // may come back only in getData, so both are checked, ClipData first.
            if (data.getClipData() != null) {
                ClipData clip = data.getClipData();
                for (int i = 0; i < clip.getItemCount(); i++) {
                    addPicked(files, clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                addPicked(files, data.getData());
            }
        }
        JSObject out = new JSObject();
        out.put("files", files);
        call.resolve(out);
    }

    private void addPicked(JSArray files, Uri uri) {
        // These defaults survive any failed query: name "unknown" and size -1 mean the provider
        // gave no value.
        String name = "unknown";
        long size = -1;
        // Persist read so the URI survives an app restart; harmless if denied.
        try {
            getContext().getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
        Cursor c = null;
        try {
            c = getContext().getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int ni = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                int si = c.getColumnIndex(android.provider.OpenableColumns.SIZE);
                // getColumnIndex returns -1 when the provider lacks the column, and SIZE may be
                // null, hence the checks before reading.
                if (ni >= 0) name = c.getString(ni);
                if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
            }
        } catch (Exception ignored) {
        } finally {
            // Closed in finally so the cursor is released even when reading a column throws.
            if (c != null) c.close();
        }
        JSObject o = new JSObject();
        o.put("uri", uri.toString());
        o.put("name", name);
        o.put("size", size);
        // getType may return null, and then mime is null in the record.
        o.put("mime", getContext().getContentResolver().getType(uri));
        // For an externalstorage provider URI, guess the real file path.
        String guess = guessPath(uri);
        if (guess != null) o.put("guessedPath", guess);
        files.put(o);
    }

    // Only the primary volume of the external storage provider is mapped; other authorities, other
    // volumes such as removable cards, and any exception all give null. Example: document id
    // "primary:books/a.epub" becomes the external storage directory plus "/books/a.epub". The path
    // is built from the id alone and is never checked to exist.
    private String guessPath(Uri uri) {
        try {
            if (!"com.android.externalstorage.documents".equals(uri.getAuthority()))
                return null;
            String docId = DocumentsContract.getDocumentId(uri); // "primary:books/a.epub"
            if (docId == null || !docId.startsWith("primary:")) return null;
            return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + docId.substring("primary:".length());
        } catch (Exception e) {
            return null;
        }
    }

    // --- Open intake ---------------------------------------------------
    //
    // A file opened from outside the app waits in pendingOpen until
    // takeOpened collects it; announceOpened tells the WebView it is there.

    private static final String PREFS = "readerapp_store";
    private static final int CHUNK = 64 * 1024;
    // Digest bytes kept in the fingerprint: 6 bytes = 12 hex chars.
    private static final int FP_PREFIX = 6;
    // Package-visible so other classes in this package can set it; volatile so a value written on
    // one thread is seen by takeOpened on another.
    static volatile String pendingOpen;

    // The loaded plugin, so announceOpened can reach it.
    private static volatile StageZeroPlugin live;

    // Records this instance as live when Capacitor loads the plugin, so the static announceOpened
    // has a plugin to notify.
    @Override
    public void load() { live = this; }

    static void announceOpened() {
        try {
            StageZeroPlugin p = live;
            // Does nothing if no plugin is loaded yet; because the event carries no data,
            // listeners must call takeOpened to learn what was opened.
            if (p != null) p.notifyListeners("fileOpened", new JSObject());
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void takeOpened(PluginCall call) {
        // Reading and then clearing hands each pending URI out once; a second call gets an empty
        // object.
        String uri = pendingOpen;
        pendingOpen = null;
        JSObject o = new JSObject();
        if (uri != null) {
            try {
                Uri u = Uri.parse(uri);
                String name = null;
                Cursor c = null;
                try {
                    c = getContext().getContentResolver().query(u, null, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        int ni = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                        if (ni >= 0) name = c.getString(ni);
                    }
                } catch (Exception ignored) {
                } finally {
                    if (c != null) c.close();
                }
                // The name falls back from the provider's display name to the URI's last path
                // segment, then to "unknown".
                if (name == null || name.length() == 0) name = u.getLastPathSegment();
                if (name == null) name = "unknown";
                o.put("uri", uri);
                o.put("name", name);
                o.put("mime", getContext().getContentResolver().getType(u));
                String guess = guessPath(u);
                if (guess != null) o.put("guessedPath", guess);
            } catch (Exception ignored) {}
        }
        // With nothing pending the object is empty; if building the record threw, it holds only
        // the fields set before the failure.
        call.resolve(o);
    }

    // uri = a content:// URI, opened to get size, head and fingerprint.
    // path = optional real file path, opened separately; its failure is
    // reported, not fatal.
    @PluginMethod
    public void probe(PluginCall call) {
        String uriStr = call.getString("uri");
        String pathStr = call.getString("path", "");
        JSObject out = new JSObject();
        // Both flags start false so the caller can tell which read succeeded; each failure adds a
        // uriError or pathError string instead of rejecting the call.
        out.put("uriRead", false);
        out.put("pathRead", false);

        // 1) URI open.
        try {
            Uri uri = Uri.parse(uriStr);
            ParcelFileDescriptor pfd = getContext().getContentResolver()
                .openFileDescriptor(uri, "r");
            // Throwing here sends a null descriptor into the same uriError report as any other
            // failure, including a missing or unparsable uri.
            if (pfd == null) throw new Exception("could not open");
            try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel ch = in.getChannel();
                long size = ch.size();
                String[] hf = headAndFingerprint(ch, size);
                out.put("uriRead", true);
                out.put("size", size);
                out.put("head", hf[0]);
                out.put("fingerprint", hf[1]);
            } finally {
                // pfd is closed in finally after the stream, so the descriptor is released even if
                // hashing throws.
                pfd.close();
            }
        } catch (Exception e) {
            out.put("uriError", e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // 2) Real-path open -- optional; failure is reported, not fatal.
        if (pathStr != null && !pathStr.isEmpty()) {
            try (RandomAccessFile raf = new RandomAccessFile(new File(pathStr), "r")) {
                FileChannel ch = raf.getChannel();
                // The hash runs only to prove the whole path can be read; its result is discarded
                // and just pathRead is reported.
                headAndFingerprint(ch, ch.size());
                out.put("pathRead", true);
            } catch (Exception e) {
                out.put("pathError", e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
        call.resolve(out);
    }

    // SHA-1 over the first and last 64 KiB. The fingerprint is the size plus
    // the first 6 digest bytes in hex.
    private String[] headAndFingerprint(FileChannel ch, long size) throws Exception {
        // The digest covers only the head and tail chunks, so it serves as a quick content
        // fingerprint rather than a hash of the whole file.
        MessageDigest md = MessageDigest.getInstance("SHA-1");

        // The head holds min(64 KiB, size) bytes; the min also keeps the int cast in range for
        // files over 2 GiB.
        ByteBuffer head = ByteBuffer.allocate((int) Math.min(CHUNK, size));
        ch.position(0);
        // read may return fewer bytes than asked, so the loop runs until the buffer is full or
        // read returns -1 or 0; the following flip, cast to Buffer to bind to Buffer.flip, turns
        // the buffer from writing to reading.
        while (head.hasRemaining() && ch.read(head) > 0) {}
        ((Buffer) head).flip();
        byte[] headBytes = new byte[head.remaining()];
        head.get(headBytes);
        md.update(headBytes);

        // Example: for size 100000, tailStart is 34464 and the tail is the last 65536 bytes,
        // overlapping the head; for size 1000, tailStart is 0 and the whole file is hashed twice;
        // an empty file feeds no bytes.
        long tailStart = Math.max(0, size - CHUNK);
        ByteBuffer tail = ByteBuffer.allocate((int) (size - tailStart));
        ch.position(tailStart);
        while (tail.hasRemaining() && ch.read(tail) > 0) {}
        ((Buffer) tail).flip();
        byte[] tailBytes = new byte[tail.remaining()];
        tail.get(tailBytes);
        md.update(tailBytes);

        StringBuilder sb = new StringBuilder();
        byte[] d = md.digest();
        // Only the first FP_PREFIX digest bytes are kept; %02x prints each as two lowercase hex
        // digits, treating negative bytes as unsigned.
        for (int i = 0; i < FP_PREFIX; i++) sb.append(String.format("%02x", d[i]));

        // First bytes as printable ASCII ("PK.." for epub/zip, "%PDF" for pdf).
        StringBuilder headAscii = new StringBuilder();
        for (int i = 0; i < Math.min(4, headBytes.length); i++) {
            // Masking with 0xFF maps a negative byte to 128-255, so anything outside printable
            // ASCII 32-126 shows as '.'.
            char c = (char) (headBytes[i] & 0xFF);
            headAscii.append(c >= 32 && c < 127 ? c : '.');
        }
        // Example: a 1000-byte file gives a fingerprint of "1000-" followed by 12 hex digits; the
        // head is at most 4 characters and empty for an empty file.
        return new String[] { headAscii.toString(), size + "-" + sb };
    }
}
