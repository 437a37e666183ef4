/*
 * Checks that starting MainActivity under Robolectric leaves its bridge with a plugin registered
 * under each of the four ids that the other tests call.
 */
package com.braviria.rental;

import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheFourPlugins() {
        Bridge bridge = new WebLayer().activity.getBridge();
        for (String id : new String[] { "ScaffoldExport", "ProjectListExport", "ProjectAttachmentExport", "ProjectDeviceLocation" }) {
            // The id doubles as the assertion message, so a failure names the plugin that is
            // missing.
            assertNotNull(id, bridge.getPlugin(id));
        }
    }
}
