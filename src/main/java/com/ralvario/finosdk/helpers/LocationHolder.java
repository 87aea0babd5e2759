/*
 * Keeps the last known Android Location in a static field behind a lazily created singleton. The
 * setter writes the static field, so every instance and every static reader sees one value.
 */
package com.ralvario.finosdk.helpers;

import android.location.Location;

public class LocationHolder {

    public static LocationHolder instance = null;

    public static Location lastLocation;
    private String response = "";
    private String response2 = "";
    private String mPin = "";
    private String confirmPin = "";

    public void setLastLocation(Location lastLocation) {
        LocationHolder.lastLocation = lastLocation;
    }

    public static LocationHolder getInstance() {
        if (instance == null) {
            instance = new LocationHolder();
        }

        return instance;
    }
}
