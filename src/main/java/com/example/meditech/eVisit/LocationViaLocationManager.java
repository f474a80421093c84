/*
 * Finds the device's location and reports it to the calling activity, which must implement
 * OnLocationFound or construction fails. getLocation first reports the network provider's last
 * known position, if it has one, as a quick answer. It then registers one listener with the GPS
 * and network providers, and the first update that listener receives is reported and unregisters
 * it. So the callback can fire twice: once with the cached position and once with a fresh fix.
 */
package com.example.meditech.eVisit;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

// LocationViaLocationManager gets current location and returns it in the LocationFound callback
// uses last known location as a quick response followed by location updates

class LocationViaLocationManager
    {
    private final String TAG = "MHealth";

    private final Activity mActivity;
    private LocationManager mLocationManager;
    private final OnLocationFound mCallback;

    public interface OnLocationFound
        {
        void LocationFoundCallback(Location location);
        }

    /**
     * The cast runs up front, so an activity without the interface fails at construction with a
     * message naming it, not at the first location.
     */
    LocationViaLocationManager(Activity callingActivity)
        {
        mActivity = callingActivity;
        try
            {
            mCallback = (OnLocationFound) mActivity;
            }
        catch (ClassCastException e)
            {
            throw new ClassCastException(mActivity.toString() + " must implement OnLocationFound");
            }
        }

    void getLocation()
        {
        mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        // Without a location service nothing is reported, and the callback never fires.
        if (mLocationManager == null) return;

        Location loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (loc != null) {
            Log.d(TAG, "using last known  lat = " + loc.getLatitude() + "   lon = " + loc.getLongitude());
            mCallback.LocationFoundCallback(loc);
        }

        List<String> providers = mLocationManager.getAllProviders();
        // Updates arrive at most every 1000 ms with a 0 m minimum distance; the same listener is
        // registered with each provider present, so whichever provider answers first is used.
        if (providers.contains(LocationManager.GPS_PROVIDER)) mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mLocationListener);
        }

    /**
     * removeUpdates removes the listener from every provider at once; nulling the manager turns
     * later calls into no-ops until getLocation runs again.
     */
    private void cancelLocationListener()
        {
        if (mLocationManager != null) mLocationManager.removeUpdates(mLocationListener);
        mLocationManager = null;
        }


    private final LocationListener mLocationListener = new LocationListener()
        {
        @Override
        public void onLocationChanged(Location location)
            {
            mCallback.LocationFoundCallback(location);
            cancelLocationListener();
            }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle)
            {
            }

        @Override
        public void onProviderEnabled(String s)
            {
            }

        @Override
        public void onProviderDisabled(String s)
            {
            }
        };


    }
