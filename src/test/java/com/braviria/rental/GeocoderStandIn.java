package com.braviria.rental;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's geocoding service: every Geocoder answers the addresses the test set.
 * Robolectric's own ShadowGeocoder keeps them per Geocoder object, and the plugin makes its own.
 */
@Implements(Geocoder.class)
public class GeocoderStandIn {
    /**
     * Static so every Geocoder sees this list, including the one the plugin creates. It outlives
     * each test, so tests clear it before adding.
     */
    static final List<Address> addresses = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        // Hands the listener a copy of at most maxResults entries. An empty list yields an empty
        // answer.
        listener.onGeocode(new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size()))));
    }
}
