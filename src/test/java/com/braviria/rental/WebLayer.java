/*
 * Starts MainActivity under Robolectric and talks to its Capacitor bridge in the same way the page
 * would: a call goes in as a JSON message to the androidBridge JavaScript interface, and answers
 * come back as window.Capacitor.fromNative scripts evaluated on the WebView. pumpUntil runs the
 * main looper one task at a time and records each new answer by callback id. answer and pick build
 * on it, so a test sends a call, answers any picker or permission request, then reads the answer.
 */
package com.braviria.rental;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric and calls its plugins through the bridge as the web layer does. */
class WebLayer {
    /**
     * Exposed so tests can reach the bridge, its shadow and the permission results.
     */
    final MainActivity activity;
    private final WebView webView;
    private final MessageHandler androidBridge;
    /**
     * Answers seen while pumping but not yet collected, keyed by callback id; answer removes each
     * one, so an answer can be read only once.
     */
    private final Map<String, JSONObject> answers = new HashMap<>();
    /**
     * The last fromNative script already recorded, compared by identity so the same evaluated
     * string is not parsed twice.
     */
    private String lastScript;
    /**
     * Incremented before use, so the first call gets id "1"; pick also reuses the current value to
     * build a distinct document URI.
     */
    private int nextCallbackId;

    WebLayer() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        // Must be in place before setupActivity, because the bridge and its WebView are created
        // while the activity starts.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.getBridge().getWebView();
        // The bridge registers its message handler as the "androidBridge" JavaScript interface;
        // fetching it here lets calls skip JavaScript entirely.
        androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        assertNotNull(androidBridge);
    }

    /** Posts a call as the web layer's message and answers its callback id. */
    String send(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        androidBridge.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString());
        return callbackId;
    }

    /** The object that the bridge hands to window.Capacitor.fromNative for this callback id. */
    JSONObject answer(String callbackId) {
        // Pumps until the answer for this id has been recorded, and fails after the 10 second
        // deadline in pumpUntil.
        pumpUntil(() -> answers.containsKey(callbackId));
        return answers.remove(callbackId);
    }

    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return answer(send(pluginId, methodName, options));
    }

    /** Waits for the document picker, checks its type and title, and answers it with a content URI or a cancel. */
    ByteArrayOutputStream pick(String type, String title, boolean ok) {
        ShadowActivity shadow = shadowOf(activity);
        // The picker is opened from a task on the main looper, so it only shows up after pumping.
        pumpUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_CREATE_DOCUMENT.equals(picker.getAction()) || !type.equals(picker.getType())
            || !title.equals(picker.getStringExtra(Intent.EXTRA_TITLE))) {
            throw new AssertionError("Unexpected picker " + picker + " " + picker.getExtras());
        }
        // A content URI whose writes are captured by the stream registered below, so the bytes the
        // plugin writes land in written.
        Uri document = Uri.parse("content://documents/document/" + nextCallbackId);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        // The result carries the URI even on cancel; only the result code tells the plugin which
        // case applies. The bytes are written when the plugin handles this result, so a caller
        // should collect the call's answer before reading the returned stream.
        shadow.receiveResult(picker, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().setData(document));
        return written;
    }

    /** Runs the main looper's due tasks, noting each answer the bridge evaluates, until done holds. */
    void pumpUntil(BooleanSupplier done) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Wall-clock limit of 10 seconds, so a call that never answers fails with the answers seen
        // so far instead of hanging.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out; answers: " + answers);
            if (main.isIdle()) {
                // An idle looper may still be waiting on work from other threads, such as a
                // geocoder callback, so it sleeps 5 ms and looks again.
                try { Thread.sleep(5); } catch (InterruptedException error) { throw new AssertionError(error); }
            } else {
                // One task at a time, because only the last evaluated script is visible; running
                // several at once could skip an answer.
                main.runOneTask();
            }
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                lastScript = script;
                try {
                    // The prefix "window.Capacitor.fromNative(" is 28 characters long and the
                    // final character is the closing parenthesis, so what remains is the answer's
                    // JSON object.
                    JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
                    answers.put(answer.getString("callbackId"), answer);
                } catch (Exception error) {
                    throw new AssertionError(error);
                }
            }
        }
    }
}
