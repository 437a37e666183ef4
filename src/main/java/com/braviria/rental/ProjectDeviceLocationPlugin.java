/*
 * Turns the device's coarse position into a country code, country name and city for the web layer,
 * one request at a time. getRegion stores the call in pending and requests coarse permission if it
 * is missing. beginLocation then arms a timeout and uses either a recent last-known fix or live
 * updates from the network or fused provider. reverse sends that fix to the geocoder, and
 * resolveAddresses builds the answer. Every path ends in finish, which tears everything down and
 * settles the call. State changes only on the main looper, and each step first checks that pending
 * is still its call, so late callbacks from a finished request do nothing.
 */
package com.braviria.rental;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@CapacitorPlugin(
    name = "ProjectDeviceLocation",
    permissions = @Permission(alias = "regionLocation", strings = {Manifest.permission.ACCESS_COARSE_LOCATION})
)
public class ProjectDeviceLocationPlugin extends Plugin {
    // The 15 s cover geocoding too, because the timeout stays armed until finish.
    private static final long TIMEOUT_MS = 15_000L;
    // 120 s in nanoseconds, compared with elapsed-realtime ages in usable.
    private static final long RECENT_NS = 120_000_000_000L;
    private final Handler main = new Handler(Looper.getMainLooper());
    // A single worker thread for the blocking geocoder call used below API 33.
    private final ExecutorService geocoderWorker = Executors.newSingleThreadExecutor();
    private PluginCall pending;
    private LocationManager manager;
    private LocationListener listener;
    private Runnable timeout;
    private Future<?> geocoderTask;
    // Set once a fix goes to the geocoder, so a fix from a second provider cannot start another
    // lookup.
    private boolean geocoding;

    @PluginMethod
    public void getRegion(PluginCall call) {
        main.post(() -> {
            // A second caller is rejected, and the request already in progress is left untouched.
            if (pending != null) {
                call.reject("Another location request is active", "LOCATION_UNAVAILABLE");
                return;
            }
            pending = call;
            if (getPermissionState("regionLocation") == PermissionState.GRANTED) {
                beginLocation(call);
            } else {
                try {
                    requestPermissionForAlias("regionLocation", call, "locationPermissionResult");
                } catch (Exception error) {
                    // If the permission request cannot be started, the call fails instead of
                    // staying pending.
                    finish(call, null, "LOCATION_UNAVAILABLE");
                }
            }
        });
    }

    @PermissionCallback
    private void locationPermissionResult(PluginCall call) {
        main.post(() -> {
            // Drops a permission result for a call that already finished, for example one
            // cancelled while the dialog was open.
            if (pending != call) return;
            if (getPermissionState("regionLocation") != PermissionState.GRANTED) {
                finish(call, null, "LOCATION_DENIED");
            } else {
                beginLocation(call);
            }
        });
    }

    private void beginLocation(PluginCall call) {
        if (pending != call) return;
        // Without a geocoder a fix could not become a country, so the request fails before any
        // location work starts.
        if (!Geocoder.isPresent()) {
            finish(call, null, "LOCATION_UNAVAILABLE");
            return;
        }
        manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            finish(call, null, "LOCATION_UNAVAILABLE");
            return;
        }
        geocoding = false;
        // The timeout is bound to this call; finish ignores it once another request is pending.
        timeout = () -> finish(call, null, "LOCATION_TIMEOUT");
        main.postDelayed(timeout, TIMEOUT_MS);
        try {
            // Only coarse, network-based providers are used
            List<String> providers = new ArrayList<>();
            for (String provider : manager.getProviders(true)) {
                if (LocationManager.NETWORK_PROVIDER.equals(provider) || "fused".equals(provider)) {
                    providers.add(provider);
                }
            }
            if (providers.isEmpty()) {
                finish(call, null, "LOCATION_UNAVAILABLE");
                return;
            }
            Location cached = null;
            for (String provider : providers) {
                Location candidate = manager.getLastKnownLocation(provider);
                // Among usable cached fixes, the one with the latest elapsed-realtime timestamp
                // wins.
                if (usable(candidate) && (cached == null || candidate.getElapsedRealtimeNanos() > cached.getElapsedRealtimeNanos())) {
                    cached = candidate;
                }
            }
            if (cached != null) {
                reverse(call, cached);
                return;
            }
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (pending == call && usable(location)) reverse(call, location);
                }

                @Override
                public void onProviderEnabled(String provider) { }

                @Override
                public void onProviderDisabled(String provider) { }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) { }
            };
            for (String provider : providers) {
                // An interval and distance of zero ask for every fix the provider sends, delivered
                // on the main looper.
                manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            }
        } catch (SecurityException error) {
            // Raised when coarse permission is missing at request time, so it is reported as
            // denied.
            finish(call, null, "LOCATION_DENIED");
        } catch (Exception error) {
            finish(call, null, "LOCATION_UNAVAILABLE");
        }
    }

    // Needs a stated accuracy of at most 20 km, an age from 0 to 120 s and finite coordinates. A
    // 90 s old fix accurate to 5,000 m passes, while a 3 min old fix fails. A timestamp ahead of
    // the clock gives a negative age and also fails.
    private boolean usable(Location location) {
        if (location == null || !location.hasAccuracy() || location.getAccuracy() > 20_000f) return false;
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        return age >= 0 && age <= RECENT_NS && Double.isFinite(location.getLatitude()) && Double.isFinite(location.getLongitude());
    }

    // Can run more than once: a null listener skips removal, and errors from removeUpdates are
    // ignored.
    private void stopUpdates() {
        if (manager != null && listener != null) {
            try { manager.removeUpdates(listener); } catch (Exception ignored) { }
        }
        listener = null;
    }

    private void reverse(PluginCall call, Location location) {
        if (pending != call || geocoding) return;
        geocoding = true;
        // Updates stop before the lookup, so no more fixes arrive while geocoding.
        stopUpdates();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        Geocoder geocoder = new Geocoder(getContext(), Locale.ENGLISH);
        try {
            // On API 33 and later the lookup is asynchronous. Its results are posted back to the
            // main looper before any state is touched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocation(latitude, longitude, 1, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        main.post(() -> resolveAddresses(call, addresses));
                    }

                    @Override
                    public void onError(String errorMessage) {
                        main.post(() -> finish(call, null, "LOCATION_UNAVAILABLE"));
                    }
                });
            } else {
                // The blocking geocoder call runs off the main thread
                geocoderTask = geocoderWorker.submit(() -> {
                    try {
                        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                        main.post(() -> resolveAddresses(call, addresses));
                    } catch (Exception error) {
                        main.post(() -> finish(call, null, "LOCATION_UNAVAILABLE"));
                    }
                });
            }
        } catch (Exception error) {
            finish(call, null, "LOCATION_UNAVAILABLE");
        }
    }

    private void resolveAddresses(PluginCall call, List<Address> addresses) {
        if (pending != call) return;
        if (addresses == null || addresses.isEmpty()) {
            finish(call, null, "LOCATION_UNAVAILABLE");
            return;
        }
        Address address = addresses.get(0);
        String country = address.getCountryCode();
        // Requires a two-letter code and returns it upper-cased, for example de becomes DE.
        if (country == null || !country.matches("[A-Za-z]{2}")) {
            finish(call, null, "LOCATION_UNAVAILABLE");
            return;
        }
        String city = address.getLocality();
        // A missing or blank locality falls back to the sub-admin area. If both are missing, city
        // is an empty string.
        if (city == null || city.trim().isEmpty()) city = address.getSubAdminArea();
        JSObject result = new JSObject();
        result.put("countryCode", country.toUpperCase(Locale.ROOT));
        result.put("countryName", address.getCountryName() == null ? "" : address.getCountryName());
        result.put("city", city == null ? "" : city);
        finish(call, result, null);
    }

    private void finish(PluginCall call, JSObject result, String code) {
        // A call other than pending is ignored, so a second finish from the timeout, listener or
        // geocoder has no effect.
        if (pending != call) return;
        stopUpdates();
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
        // A cancelled task may still post a result, but resolveAddresses drops it because pending
        // is already cleared.
        if (geocoderTask != null) geocoderTask.cancel(true);
        geocoderTask = null;
        pending = null;
        geocoding = false;
        if (result != null) {
            call.resolve(result);
        } else {
            call.reject("Location could not be resolved; choose a country manually", code);
        }
    }

    @PluginMethod
    public void cancelRegion(PluginCall call) {
        main.post(() -> {
            // Any active request is rejected as cancelled, and this call resolves whether or not
            // one existed.
            if (pending != null) finish(pending, null, "LOCATION_CANCELLED");
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Cancelling and worker shutdown run later on the main looper; super.handleOnDestroy does
        // not wait for them.
        main.post(() -> {
            if (pending != null) finish(pending, null, "LOCATION_CANCELLED");
            geocoderWorker.shutdownNow();
        });
        super.handleOnDestroy();
    }
}
