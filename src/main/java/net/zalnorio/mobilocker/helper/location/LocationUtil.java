package net.zalnorio.mobilocker.helper.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import net.zalnorio.mobilocker.api.ApiClient;
import net.zalnorio.mobilocker.api.AppInterface;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;

/**
 * checkLocation reads the device's last known location (when the permission is granted);
 * sendLocation posts it to the server.
 */
public class LocationUtil {
    private static final String TAG = "LocationUtil";
    private static Location lastLocation;

    public static void checkLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.log(TAG, "No location permission");
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastLocation == null || location.getTime() >= lastLocation.getTime())) {
                lastLocation = location;
            }
        }
    }

    public static void sendLocation() {
        if (lastLocation == null) {
            Logger.log(TAG, "No location to send");
            return;
        }
        ApiClient.updateServer(ApiClient.getClient().create(AppInterface.class).updateLocation(Constants.uuid,
                String.valueOf(lastLocation.getTime()),
                String.valueOf(lastLocation.getLatitude()),
                String.valueOf(lastLocation.getLongitude()),
                String.valueOf(lastLocation.getAccuracy()),
                String.valueOf(lastLocation.getBearing()),
                String.valueOf(lastLocation.getSpeed())));
    }
}
