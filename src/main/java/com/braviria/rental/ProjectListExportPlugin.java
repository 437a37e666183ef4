package com.braviria.rental;

import android.content.Intent;
import android.net.Uri;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "ProjectListExport")
public class ProjectListExportPlugin extends Plugin {

    private static final int MAX_BYTES = 2_000_000;
    private static final String CACHE_NAME_PATTERN = "project-list-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.csv";
    private volatile String activeCacheName;
    private final AtomicBoolean saveInProgress = new AtomicBoolean(false);

    private File cacheDirectory() throws IOException {
        return new File(getContext().getCacheDir(), "project-list-exports").getCanonicalFile();
    }

    private File cachedCsv(String cacheName) throws IOException {
        if (cacheName == null || !cacheName.matches(CACHE_NAME_PATTERN)) throw new IOException("Invalid cached CSV");
        File dir = cacheDirectory();
        File file = new File(dir, cacheName).getCanonicalFile();
        if (!dir.equals(file.getParentFile())) throw new IOException("Invalid cache location");
        return file;
    }

    private void discardCachedCsv(String cacheName) {
        // Best-effort delete, limited to validated cache names inside the plugin's cache directory.
        try {
            File file = cachedCsv(cacheName);
            if (file.isFile()) file.delete();
        } catch (IOException ignored) {
        }
    }

    private void retainSmallCallData(PluginCall call, String suggestedName, String cacheName) {
        JSObject data = call.getData();
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) keys.add(iterator.next());
        for (String key : keys) data.remove(key);
        data.put("fileName", suggestedName);
        data.put("cacheName", cacheName);
    }

    private void releaseSave(String cacheName) {
        discardCachedCsv(cacheName);
        activeCacheName = null;
        saveInProgress.set(false);
    }

    @PluginMethod
    public void saveCsv(final PluginCall call) {
        if (!saveInProgress.compareAndSet(false, true)) {
            // Drop the large CSV payload before rejecting.
            call.getData().remove("text");
            call.reject("已有清单保存窗口打开，请先完成或取消当前保存。");
            return;
        }
        execute(() -> {
            String cacheName = null;
            try {
                String suggestedName = call.getString("fileName");
                if (suggestedName == null || !suggestedName.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,119}\\.csv")) {
                    throw new IllegalArgumentException("Invalid CSV filename");
                }
                String csv = call.getString("text");
                if (csv == null || csv.isEmpty() || csv.length() > MAX_BYTES || csv.indexOf('\u0000') >= 0) {
                    throw new IllegalArgumentException("Invalid CSV text");
                }
                byte[] csvBytes = csv.getBytes(StandardCharsets.UTF_8);
                if (csvBytes.length > MAX_BYTES) throw new IllegalArgumentException("CSV exceeds 2 MB");
                File dir = cacheDirectory();
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to prepare CSV cache");
                cacheName = "project-list-" + UUID.randomUUID() + ".csv";
                File cache = cachedCsv(cacheName);
                if (!cache.createNewFile()) throw new IOException("Unable to create CSV cache");
                activeCacheName = cacheName;
                try (FileOutputStream out = new FileOutputStream(cache)) {
                    out.write(csvBytes);
                }
                String outgoingCacheName = cacheName;
                retainSmallCallData(call, suggestedName, outgoingCacheName);
                getBridge().executeOnMainThread(() -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("text/csv");
                        intent.putExtra(Intent.EXTRA_TITLE, suggestedName);
                        startActivityForResult(call, intent, "saveResult");
                    } catch (Exception error) {
                        execute(() -> {
                            releaseSave(outgoingCacheName);
                            call.reject("无法打开清单保存窗口，请重试。", error);
                        });
                    }
                });
            } catch (Exception error) {
                call.getData().remove("text");
                releaseSave(cacheName);
                call.reject("无法准备清单，请检查文件名及文件大小后重试。", error);
            }
        });
    }

    @ActivityCallback
    private void saveResult(PluginCall call, ActivityResult activityResult) {
        if (call == null) {
            // Without a saved call, discard the active cache file and release the lock.
            String cacheName = activeCacheName;
            execute(() -> releaseSave(cacheName));
            return;
        }
        Intent data = activityResult.getData();
        Uri uri = data == null ? null : data.getData();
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
                if (!"content".equals(uri.getScheme())) throw new IOException("Unsupported document destination");
                File cache = cachedCsv(cacheName);
                if (!cache.isFile() || cache.length() < 1 || cache.length() > MAX_BYTES) {
                    throw new IOException("Temporary CSV is unavailable; export again");
                }
                try (FileInputStream in = new FileInputStream(cache);
                     OutputStream out = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException("No writable document");
                    byte[] buffer = new byte[32_768];
                    int count;
                    // Stream from the app-private cache file directly to the document provider.
                    while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                    out.flush();
                }
                JSObject result = new JSObject();
                result.put("saved", true);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("清单保存失败，请重新导出或选择其他位置。", error);
            } finally {
                releaseSave(cacheName);
            }
        });
    }
}
