/*
 * Checks and requests coarse location permission for the wrapped Activity through the support
 * library, so a caller checks hasLocationPermission first and calls requestLocationPermission only
 * when it returns false.
 */
package com.ralvario.finosdk.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class LocationPermissionHelper {
    Activity activity;

    public LocationPermissionHelper(Activity activity) {
        this.activity = activity;
    }


    // Check for permission to access Location
    public boolean hasLocationPermission() {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * The request code 3 comes back to the Activity's onRequestPermissionsResult, which must match
     * on that value to handle the user's answer.
     */
    public void requestLocationPermission() {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                3);
    }

}
