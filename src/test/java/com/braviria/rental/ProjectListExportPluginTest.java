/*
 * Tests the ProjectListExport plugin's saveCsv: text sent under a .csv name is written through the
 * document picker and must come back byte for byte as UTF-8, and a name with any other extension
 * is refused without a picker being opened.
 */
package com.braviria.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectListExportPluginTest {
    private final WebLayer web = new WebLayer();

    @Test
    public void savesTheTextAsUtf8ThroughThePicker() throws Exception {
        // Chinese and German characters take several bytes each in UTF-8, so any other encoding
        // would fail the comparison.
        String text = "项目,Größe\n脚手架,12\n";
        String save = web.send("ProjectListExport", "saveCsv", new JSONObject().put("fileName", "projects.csv").put("text", text));
        ByteArrayOutputStream document = web.pick("text/csv", "projects.csv", true);
        assertEquals("{\"saved\":true}", web.answer(save).getJSONObject("data").toString());
        assertEquals(text, document.toString("UTF-8"));
    }

    @Test
    public void rejectsAFileNameWithoutCsv() throws Exception {
        JSONObject options = new JSONObject().put("fileName", "projects.txt").put("text", "a,b\n");
        // call is enough here because the refusal is answered at once; no picker is opened that
        // would need answering.
        assertFalse(web.call("ProjectListExport", "saveCsv", options).getBoolean("success"));
    }
}
