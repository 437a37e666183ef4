/*
 * Hosts the Capacitor web bridge and registers four native plugins for the web layer; registering
 * them before super.onCreate puts them in the set the bridge loads.
 */
package com.braviria.rental;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ScaffoldExportPlugin.class);
        registerPlugin(ProjectListExportPlugin.class);
        registerPlugin(ProjectDeviceLocationPlugin.class);
        registerPlugin(ProjectAttachmentExportPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
