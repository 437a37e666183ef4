/*
 * Saves a PNG, sent from the web layer as base64, to a document the user picks. saveImage checks
 * the name and bytes, writes them to a uniquely named file in the app cache, trims the call data
 * to the file name and cache name, then opens the system create-document picker on the main
 * thread. saveResult gets the picker outcome, copies the cache file to the chosen URI, resolves
 * saved or cancelled, and deletes the cache file. An atomic flag allows one save at a time; it is
 * cleared when preparing or launching fails and when the result arrives.
 */
package com.braviria.rental;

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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "ScaffoldExport")
public class ScaffoldExportPlugin extends Plugin {

    private static final String CACHE_NAME_PATTERN = "scaffold-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.png";
    private final AtomicBoolean saveInProgress = new AtomicBoolean(false);

    /**
     * The 24,000,000-character limit caps the text before decoding, since that much base64 can
     * decode to about 18,000,000 bytes; the 16,000,000-byte check afterwards is still needed.
     * Base64.decode throws IllegalArgumentException on malformed input, which saveImage's catch
     * turns into a rejection.
     */
    private byte[] decodePng(PluginCall call) {
        String encoded = call.getString("base64");
        if (encoded == null || encoded.length() > 24_000_000) {
            throw new IllegalArgumentException("Invalid image size");
        }
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        byte[] signature = new byte[] { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
        if (bytes.length < signature.length || bytes.length > 16_000_000) {
            throw new IllegalArgumentException("Invalid PNG");
        }
        // The first eight decoded bytes must match the signature array exactly, or the payload is
        // rejected.
        for (int index = 0; index < signature.length; index++) {
            if (bytes[index] != signature[index]) throw new IllegalArgumentException("Invalid PNG");
        }
        return bytes;
    }

    private File cacheDirectory() throws IOException {
        return new File(getContext().getCacheDir(), "scaffold-exports").getCanonicalFile();
    }

    /**
     * Only names made by saveImage, the prefix plus a UUID, pass the pattern. The canonical parent
     * check then keeps the file directly inside the cache directory.
     */
    private File cachedImage(String cacheName) throws IOException {
        if (cacheName == null || !cacheName.matches(CACHE_NAME_PATTERN)) throw new IOException("Invalid cached image");
        File dir = cacheDirectory();
        File file = new File(dir, cacheName).getCanonicalFile();
        if (!dir.equals(file.getParentFile())) throw new IOException("Invalid cache location");
        return file;
    }

    private void discardCachedImage(String cacheName) {
        try {
            File file = cachedImage(cacheName);
            if (file.isFile()) file.delete();
        } catch (IOException ignored) {
            // Failure cleanup is opportunistic and must not mask the original save result.
        }
    }

    /**
     * Keys are copied into a list first so the object is not changed while its key iterator is in
     * use. Only fileName and cacheName survive, so the saved call does not keep the large base64
     * payload while the picker is open. saveResult reads cacheName back from here.
     */
    private void retainSmallCallData(PluginCall call, String suggestedName, String cacheName) {
        JSObject data = call.getData();
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) keys.add(iterator.next());
        for (String key : keys) data.remove(key);
        data.put("fileName", suggestedName);
        data.put("cacheName", cacheName);
    }

    @PluginMethod
    public void saveImage(final PluginCall call) {
        // A second call made while a picker is open is rejected at once, and nothing is cached for
        // it.
        if (!saveInProgress.compareAndSet(false, true)) {
            call.reject("已有图片保存窗口打开，请先完成或取消当前保存。");
            return;
        }
        execute(() -> {
            String cacheName = null;
            try {
                String suggestedName = call.getString("fileName", "AVL-scaffold.png");
                // The name before ".png" can be 1 to 160 characters, so the default
                // "AVL-scaffold.png" passes, but a name with a space fails.
                if (!suggestedName.matches("[A-Za-z0-9._-]{1,160}\\.png")) throw new IllegalArgumentException("Invalid filename");
                byte[] image = decodePng(call);
                File dir = cacheDirectory();
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to prepare image cache");
                cacheName = "scaffold-" + UUID.randomUUID() + ".png";
                File cache = cachedImage(cacheName);
                if (!cache.createNewFile()) throw new IOException("Unable to create image cache");
                try (FileOutputStream out = new FileOutputStream(cache)) {
                    out.write(image);
                }
                String outgoingCacheName = cacheName;
                retainSmallCallData(call, suggestedName, outgoingCacheName);
                // The picker intent is launched on the main thread. If launching fails, cleanup
                // goes back through execute.
                getBridge().executeOnMainThread(() -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/png");
                        intent.putExtra(Intent.EXTRA_TITLE, suggestedName);
                        // "saveResult" names the callback method that receives this call and the
                        // picker result.
                        startActivityForResult(call, intent, "saveResult");
                    } catch (Exception error) {
                        execute(() -> {
                            discardCachedImage(outgoingCacheName);
                            saveInProgress.set(false);
                            call.reject("无法打开图片保存窗口，请重试。", error);
                        });
                    }
                });
            } catch (Exception error) {
                // Strips the payload on failure too, since retainSmallCallData may not have run
                // yet.
                call.getData().remove("base64");
                discardCachedImage(cacheName);
                saveInProgress.set(false);
                call.reject("无法准备保存图片，请重新下载。", error);
            }
        });
    }

    @ActivityCallback
    private void saveResult(PluginCall call, ActivityResult activityResult) {
        // With no call to answer, only the flag is reset.
        if (call == null) {
            saveInProgress.set(false);
            return;
        }
        Intent data = activityResult.getData();
        Uri uri = data == null ? null : data.getData();
        // A non-OK result or a missing URI counts as a cancel. The caller gets {cancelled: true},
        // and the finally block still deletes the cache file.
        boolean cancelled = activityResult.getResultCode() != android.app.Activity.RESULT_OK || uri == null;
        execute(() -> {
            String cacheName = call.getString("cacheName");
            try {
                if (cancelled) {
                    JSObject result = new JSObject();
                    result.put("cancelled", true);
                    call.resolve(result);
                    return;
                }
                File cache = cachedImage(cacheName);
                // The bounds match decodePng: at least the 8 signature bytes and at most
                // 16,000,000.
                if (!cache.isFile() || cache.length() < 8 || cache.length() > 16_000_000) {
                    throw new IOException("Temporary image is unavailable; please download again");
                }
                try (FileInputStream in = new FileInputStream(cache);
                     OutputStream out = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException("No writable file");
                    byte[] buffer = new byte[32_768];
                    int count;
                    while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                    out.flush();
                }
                JSObject result = new JSObject();
                result.put("saved", true);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("图片保存失败，请重新下载或选择其他位置。", error);
            } finally {
                // Runs after success, rejection or the cancel return, so each result that arrives
                // frees the cache file and the lock.
                discardCachedImage(cacheName);
                saveInProgress.set(false);
            }
        });
    }
}
