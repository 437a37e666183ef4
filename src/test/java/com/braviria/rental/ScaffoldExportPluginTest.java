/*
 * Tests the ScaffoldExport plugin's saveImage, which takes a Base64 image, checks that it is a PNG
 * and writes it through the document picker. The second test covers the picker rules: non-PNG data
 * is refused at once, a second save is refused while a picker is open, and cancelling the picker
 * ends the first call with cancelled:true and frees the picker for the next save.
 */
package com.braviria.rental;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScaffoldExportPluginTest {
    /**
     * Used as the valid image input, and compared byte for byte with what reaches the picked
     * document.
     */
    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R' };
    private final WebLayer web = new WebLayer();

    /**
     * Returns only the callback id, because the answer arrives after the picker is handled or
     * straight away when the call is refused.
     */
    private String saveImage(byte[] image) throws Exception {
        return web.send("ScaffoldExport", "saveImage", new JSONObject().put("fileName", "plan.png").put("base64", Base64.encodeToString(image, Base64.DEFAULT)));
    }

    @Test
    public void savesThePngThroughThePicker() throws Exception {
        String save = saveImage(PNG);
        ByteArrayOutputStream document = web.pick("image/png", "plan.png", true);
        assertEquals("{\"saved\":true}", web.answer(save).getJSONObject("data").toString());
        assertArrayEquals(PNG, document.toByteArray());
    }

    @Test
    public void rejectsANonPngAndACancelReleasesTheOpenPicker() throws Exception {
        // Bytes that are not a PNG are refused before any picker opens, so the answer can be
        // awaited directly.
        assertFalse(web.answer(saveImage("not a png".getBytes("UTF-8"))).getBoolean("success"));
        String first = saveImage(PNG);
        // The first save's picker is still open, so this one fails immediately.
        assertFalse(web.answer(saveImage(PNG)).getBoolean("success"));
        web.pick("image/png", "plan.png", false);
        // A cancel ends the call successfully with cancelled:true, not with an error.
        assertEquals("{\"cancelled\":true}", web.answer(first).getJSONObject("data").toString());
        // The cancel has freed the picker, so a new save opens one and completes.
        String next = saveImage(PNG);
        web.pick("image/png", "plan.png", true);
        assertEquals("{\"saved\":true}", web.answer(next).getJSONObject("data").toString());
    }
}
