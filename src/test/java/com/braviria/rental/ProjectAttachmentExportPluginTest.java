/*
 * Drives the ProjectAttachmentExport plugin through a whole upload session: begin opens it with a
 * declared size, append calls add Base64 chunks at explicit offsets, and save hands the bytes to
 * the document picker. The second test shows that a chunk at the wrong offset is refused, that
 * only one session can be open at a time, and that abort closes the open session.
 */
package com.braviria.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectAttachmentExportPluginTest {
    private static final String PLUGIN = "ProjectAttachmentExport";
    private final WebLayer web = new WebLayer();

    /**
     * Opens a session and returns the id that later append, save and abort calls must pass back;
     * the whole answer is the failure message so a refusal shows its error.
     */
    private String begin(int size) throws Exception {
        JSONObject answer = web.call(PLUGIN, "begin", new JSONObject().put("fileName", "a.bin").put("size", size).put("type", "text/plain"));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data").getString("id");
    }

    /**
     * Returns the raw answer rather than asserting success, so tests can check both accepted and
     * refused chunks.
     */
    private JSONObject append(String id, int offset, String text) throws Exception {
        String data = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return web.call(PLUGIN, "append", new JSONObject().put("id", id).put("offset", offset).put("data", data));
    }

    @Test
    public void savesTheChunksSentThroughThePicker() throws Exception {
        String id = begin(5);
        // written is the running total: 3 after "abc" at offset 0, then 3 + 2 = 5 after "de" at
        // offset 3, matching the declared size.
        assertEquals(3, append(id, 0, "abc").getJSONObject("data").getLong("written"));
        assertEquals(5, append(id, 3, "de").getJSONObject("data").getLong("written"));
        // save only opens the picker, so its answer is read after pick has returned the chosen
        // document.
        String save = web.send(PLUGIN, "save", new JSONObject().put("id", id));
        ByteArrayOutputStream document = web.pick("text/plain", "a.bin", true);
        assertEquals("{\"saved\":true}", web.answer(save).getJSONObject("data").toString());
        assertEquals("abcde", document.toString("UTF-8"));
    }

    @Test
    public void rejectsAnOutOfOrderChunkAndAbortEndsTheSession() throws Exception {
        String id = begin(3);
        // Nothing has been written yet, so offset 1 does not follow on and the chunk is refused.
        assertFalse(append(id, 1, "abc").getBoolean("success"));
        // A second begin fails while the first session is still open.
        assertFalse(web.call(PLUGIN, "begin", new JSONObject().put("fileName", "b.bin").put("size", 1)).getBoolean("success"));
        assertTrue(web.call(PLUGIN, "abort", new JSONObject().put("id", id)).getBoolean("success"));
        // begin succeeding again proves that abort released the session.
        begin(1);
    }
}
