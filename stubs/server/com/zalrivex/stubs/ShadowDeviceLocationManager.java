// Host stand-in for the device's LocationManager: Robolectric's own shadow refuses GpsStatus
// listeners on every SDK above 30, while a device accepts them from an app targeting SDK 23.
// Registered for every run by shadows= in src/test/resources/robolectric.properties.
package com.zalrivex.stubs;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

@Implements(LocationManager.class)
public class ShadowDeviceLocationManager extends ShadowLocationManager {
    private final Set<GpsStatus.Listener> gpsStatusListeners = new HashSet<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }
}
