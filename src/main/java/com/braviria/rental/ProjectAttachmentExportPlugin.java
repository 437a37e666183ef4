/*
 * Exports one file at a time from the web layer to a document the user chooses. begin checks the
 * name and declared size, clears partial files older than a day and creates an empty cache file
 * under a random UUID token. append adds base64 chunks in strict order, save opens the system
 * create-document picker, and saveResult copies the cache file to the chosen document and ends the
 * session. abort drops a session that is not waiting on the picker. The session fields are shared
 * by all these methods and change only inside synchronized(this) blocks on the plugin executor.
 */
package com.braviria.rental;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

@CapacitorPlugin(name = "ProjectAttachmentExport")
public class ProjectAttachmentExportPlugin extends Plugin {
    /**
     * Lowercase 8-4-4-4-12 hex, the form UUID.toString produces; cache and the stale-file sweep
     * accept only names of this shape.
     */
    private static final String ID_PATTERN = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * 500 MiB, which is 524,288,000 bytes: the limit on the size declared in begin, checked again
     * in saveResult.
     */
    private static final long MAX_BYTES = 500L * 1024L * 1024L;
    /**
     * 64 KiB: the largest decoded chunk append accepts, and the copy buffer size in saveResult.
     */
    private static final int CHUNK_BYTES = 64 * 1024;

    /**
     * A null activeId means no session exists; begin fills all of these fields and cleanup clears
     * them.
     */
    private String activeId;
    private String activeName;
    private String activeType;
    private long expectedBytes;
    private long writtenBytes;
    /**
     * Set by save while the picker is open. It blocks append, abort and another save until cleanup
     * clears it.
     */
    private boolean pickerOpen;

    private File directory() throws IOException {
        // Canonical, so cache can compare it with the canonical parent of a child file.
        File directory = new File(getContext().getCacheDir(), "project-attachment-exports").getCanonicalFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create export cache");
        }
        return directory;
    }

    /**
     * Maps a token to its .part file. It rejects anything that is not UUID-shaped, and also any
     * path whose canonical parent is not the export directory.
     */
    private File cache(String id) throws IOException {
        if (id == null || !id.matches(ID_PATTERN)) {
            throw new IOException("Invalid export token");
        }
        File directory = directory();
        File file = new File(directory, id + ".part").getCanonicalFile();
        if (!directory.equals(file.getParentFile())) {
            throw new IOException("Invalid export path");
        }
        return file;
    }

    private void requireSession(PluginCall call) throws IOException {
        String id = call.getString("id");
        if (activeId == null || !activeId.equals(id)) {
            throw new IOException("Export session is unavailable");
        }
    }

    /**
     * Deletes the token's file and swallows every error, including a null token. It resets the
     * session only when the token is the active one.
     */
    private void cleanup(String id) {
        try {
            File target = cache(id);
            if (target.isFile()) target.delete();
        } catch (Exception ignored) {
        }
        if (id != null && id.equals(activeId)) {
            activeId = null;
            activeName = null;
            activeType = null;
            expectedBytes = 0L;
            writtenBytes = 0L;
            pickerOpen = false;
        }
    }

    /**
     * Rejects null, blank, over-240-character names and any name containing a slash, backslash or
     * control character.
     */
    private static String safeName(String value) {
        if (value == null || value.trim().isEmpty() || value.length() > 240 || value.matches(".*[\\\\/\\p{Cntrl}].*")) {
            throw new IllegalArgumentException("Invalid filename");
        }
        return value;
    }

    /**
     * Keeps a plain type/subtype such as text/csv. Null, or anything with parameters such as
     * ;charset=utf-8, becomes application/octet-stream.
     */
    private static String safeType(String value) {
        return value != null && value.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+") ? value : "application/octet-stream";
    }

    /**
     * org.json reads a whole number that fits an int as an Integer, which PluginCall.getLong
     * refuses, so both Integer and Long values are taken; anything else answers null.
     */
    private static Long wholeNumber(PluginCall call, String name) {
        Object value = call.getData().opt(name);
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : null;
    }

    @PluginMethod
    public void begin(PluginCall call) {
        execute(() -> {
            synchronized (this) {
                try {
                    // Refused during any open session, including one waiting on the picker.
                    if (activeId != null) throw new IOException("Another file is being saved");
                    String name = safeName(call.getString("fileName"));
                    Long size = wholeNumber(call, "size");
                    // Zero is allowed: such a session needs no append, and save finds 0 written of
                    // 0 expected.
                    if (size == null || size < 0L || size > MAX_BYTES) throw new IOException("Invalid file size");
                    File directory = directory();
                    File[] children = directory.listFiles();
                    // Drop partial exports left behind for more than a day
                    if (children != null) {
                        for (File child : children) {
                            // 86,400,000 ms is 24 hours. No session is open at this point, so only
                            // leftover files of the token shape are removed.
                            if (child.getName().matches(ID_PATTERN + "\\.part") && child.lastModified() < System.currentTimeMillis() - 86_400_000L) {
                                child.delete();
                            }
                        }
                    }
                    String id = UUID.randomUUID().toString();
                    // createNewFile fails if the name already exists, so an older part file is
                    // never reused.
                    if (!cache(id).createNewFile()) throw new IOException("Unable to prepare file");
                    activeId = id;
                    activeName = name;
                    activeType = safeType(call.getString("type"));
                    expectedBytes = size;
                    writtenBytes = 0L;
                    JSObject result = new JSObject();
                    result.put("id", id);
                    call.resolve(result);
                } catch (Exception error) {
                    call.reject("无法准备文件保存，请检查剩余存储空间。", error);
                }
            }
        });
    }

    @PluginMethod
    public void append(PluginCall call) {
        execute(() -> {
            synchronized (this) {
                try {
                    requireSession(call);
                    if (pickerOpen) throw new IOException("Save picker is active");
                    Long offset = wholeNumber(call, "offset");
                    String encoded = call.getString("data");
                    // 87,384 is the base64 length of a full chunk: ceil(65,536 / 3) × 4 = 21,846 ×
                    // 4. Offset must equal the bytes already written, so a chunk sent again after
                    // it succeeded is rejected rather than written twice.
                    if (offset == null || offset != writtenBytes || encoded == null || encoded.length() > 87_384 || !encoded.matches("[A-Za-z0-9+/]*={0,2}")) {
                        throw new IOException("Invalid file chunk");
                    }
                    byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
                    call.getData().remove("data");
                    // Empty chunks are refused, and the total never passes the declared size. For
                    // example, 65,536 written of 100,000 leaves room for at most 34,464 more.
                    if (bytes.length < 1 || bytes.length > CHUNK_BYTES || writtenBytes + bytes.length > expectedBytes) {
                        throw new IOException("File chunk exceeds expected size");
                    }
                    // Opened in append mode, so each chunk lands after the ones before it.
                    try (FileOutputStream output = new FileOutputStream(cache(activeId), true)) {
                        output.write(bytes);
                    }
                    writtenBytes += bytes.length;
                    JSObject result = new JSObject();
                    result.put("written", writtenBytes);
                    call.resolve(result);
                } catch (Exception error) {
                    // The encoded payload is removed from the call data on failure as well as
                    // after decoding.
                    call.getData().remove("data");
                    call.reject("文件写入未完成，请重新保存。", error);
                }
            }
        });
    }

    @PluginMethod
    public void save(PluginCall call) {
        execute(() -> {
            synchronized (this) {
                try {
                    requireSession(call);
                    // Completeness is checked against both the counter and the real file length.
                    if (pickerOpen || writtenBytes != expectedBytes || cache(activeId).length() != expectedBytes) {
                        throw new IOException("File is incomplete");
                    }
                    // Set before launch, so chunks, aborts and repeat saves are refused until the
                    // result is handled.
                    pickerOpen = true;
                    // Keep the session details on the call for the activity result
                    call.getData().put("fileName", activeName);
                    call.getData().put("expectedBytes", expectedBytes);
                    // Copied to locals, so the main-thread lambda reads no session fields outside
                    // the lock.
                    String type = activeType;
                    String name = activeName;
                    String id = activeId;
                    // The activity launch happens on the main thread. A failure hops back to the
                    // executor and takes the lock before ending the session.
                    getBridge().executeOnMainThread(() -> {
                        try {
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType(type);
                            intent.putExtra(Intent.EXTRA_TITLE, name);
                            startActivityForResult(call, intent, "saveResult");
                        } catch (Exception error) {
                            execute(() -> {
                                synchronized (this) {
                                    cleanup(id);
                                    call.reject("无法打开文件保存窗口。", error);
                                }
                            });
                        }
                    });
                } catch (Exception error) {
                    call.reject("文件尚未准备完成，请重试。", error);
                }
            }
        });
    }

    @ActivityCallback
    private void saveResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            execute(() -> {
                // With no call there is no id to match, so the active session is ended whatever
                // its token.
                synchronized (this) { cleanup(activeId); }
            });
            return;
        }
        Uri target = result.getData() == null ? null : result.getData().getData();
        boolean cancelled = result.getResultCode() != Activity.RESULT_OK || target == null;
        execute(() -> {
            synchronized (this) {
                String id = call.getString("id");
                try {
                    if (cancelled) {
                        JSObject object = new JSObject();
                        object.put("cancelled", true);
                        call.resolve(object);
                        return;
                    }
                    if (!"content".equals(target.getScheme())) throw new IOException("Unsupported save destination");
                    File source = cache(id);
                    // Read from the value save stored on the call and checked again for range
                    // before the file length is trusted.
                    Long expected = call.getLong("expectedBytes");
                    if (expected == null || expected < 0L || expected > MAX_BYTES || !source.isFile() || source.length() != expected) {
                        throw new IOException("Temporary file is unavailable");
                    }
                    try (FileInputStream input = new FileInputStream(source);
                         OutputStream output = getContext().getContentResolver().openOutputStream(target, "wt")) {
                        if (output == null) throw new IOException("Destination is not writable");
                        byte[] buffer = new byte[CHUNK_BYTES];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }
                        output.flush();
                    }
                    JSObject object = new JSObject();
                    object.put("saved", true);
                    call.resolve(object);
                } catch (Exception error) {
                    call.reject("保存失败，请重试或选择其他位置；目标位置可能有未完成文件。", error);
                } finally {
                    cleanup(id);
                }
            }
        });
    }

    @PluginMethod
    public void abort(PluginCall call) {
        execute(() -> {
            synchronized (this) {
                String id = call.getString("id");
                // The call resolves even when the id is unknown, stale or the picker is open; in
                // those cases nothing is removed.
                if (id != null && id.equals(activeId) && !pickerOpen) cleanup(id);
                call.resolve();
            }
        });
    }
}
