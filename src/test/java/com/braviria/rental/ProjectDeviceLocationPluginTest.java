/*
 * Tests the ProjectDeviceLocation plugin's getRegion against Robolectric's location manager and
 * GeocoderStandIn, whose static address list stands for what every Geocoder returns. device sets
 * the permission, the network provider and the address, and a test then either supplies a last
 * known fix or waits for the plugin to register an update listener before simulating one. The
 * answer holds an upper-cased country code, the country name and a city taken from the locality or
 * else the sub-admin area. Permission refusal and cancelRegion both reject the pending call with
 * their own error codes.
 */
package com.braviria.rental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class ProjectDeviceLocationPluginTest {
    private static final String PLUGIN = "ProjectDeviceLocation";
    private final WebLayer web = new WebLayer();
    /**
     * Shadow of the application's LocationManager, the same service the plugin is assumed to read
     * its fixes from.
     */
    private final ShadowLocationManager locations =
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));

    /**
     * A network fix stamped with both the current wall clock and elapsed realtime, so its age is
     * near zero whichever clock the plugin checks.
     */
    private static Location fix() {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        location.setAccuracy(800f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Coarse permission is granted only when asked, so a caller passing false gets a permission
     * prompt. The address list is static and outlives each test, so it is cleared before the one
     * address is added.
     */
    private void device(boolean granted, String locality) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Address address = new Address(Locale.ENGLISH);
        address.setCountryCode("de");
        address.setCountryName("Germany");
        address.setLocality(locality);
        address.setSubAdminArea("Landkreis Barnim");
        GeocoderStandIn.addresses.clear();
        GeocoderStandIn.addresses.add(address);
    }

    /**
     * With no last known location the plugin must request updates; pumping until a listener exists
     * ensures simulateLocation is only called once something is listening.
     */
    private String getRegionWaitingForAFix() throws Exception {
        String call = web.send(PLUGIN, "getRegion", new JSONObject());
        web.pumpUntil(() -> !locations.getLocationUpdateListeners().isEmpty());
        return call;
    }

    @Test
    public void answersTheRegionOfARecentFix() throws Exception {
        device(true, "Berlin");
        // A fresh last known fix lets getRegion answer without waiting for a new one.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix());
        JSONObject answer = web.call(PLUGIN, "getRegion", new JSONObject());
        // The address's country code "de" comes back as "DE".
        assertEquals("{\"countryCode\":\"DE\",\"countryName\":\"Germany\",\"city\":\"Berlin\"}", answer.getJSONObject("data").toString());
    }

    @Test
    public void takesTheFirstFixThatArrivesAndFallsBackToTheSubAdminArea() throws Exception {
        // A null locality forces the city to fall back to the sub-admin area.
        device(true, null);
        String call = getRegionWaitingForAFix();
        locations.simulateLocation(fix());
        assertEquals("{\"countryCode\":\"DE\",\"countryName\":\"Germany\",\"city\":\"Landkreis Barnim\"}",
            web.answer(call).getJSONObject("data").toString());
    }

    @Test
    public void aRefusedPermissionOrACancelRejectsTheRequest() throws Exception {
        // No permission is granted here, so getRegion has to ask for it before doing anything
        // else.
        device(false, "Berlin");
        String refused = web.send(PLUGIN, "getRegion", new JSONObject());
        ShadowActivity activity = shadowOf(web.activity);
        web.pumpUntil(() -> activity.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // The denial goes back through the activity with the request code it was asked with, which
        // is how the pending call gets matched and rejected.
        web.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("LOCATION_DENIED", web.answer(refused).getJSONObject("error").getString("code"));

        // Granting afterwards lets the next call reach the waiting state, so cancelRegion can act
        // on a call that is still pending.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        String cancelled = getRegionWaitingForAFix();
        // cancelRegion itself succeeds, while the call it ends is rejected.
        assertTrue(web.call(PLUGIN, "cancelRegion", new JSONObject()).getBoolean("success"));
        assertEquals("LOCATION_CANCELLED", web.answer(cancelled).getJSONObject("error").getString("code"));
    }
}
