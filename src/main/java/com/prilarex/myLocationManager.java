/*
 * Tracks the device position through Android's LocationManager and keeps the latest latitude and
 * longitude for callers to read through the getters. Init must run first: it creates the listener
 * and, when coarse location is granted, registers continuous updates from GPS or the network and
 * asks for one immediate fix; without that permission it stores -1,-1 and an error message. Every
 * fix reaching the listener goes through makeUseOfNewLocation, which writes the shared
 * coordinates, and Stop removes the listener again.
 */
package com.prilarex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

public class myLocationManager  {

    /**
     * -1 marks no usable position (no permission, a null fix or an error); both stay 0 until Init
     * or the first fix writes them.
     */
    private double Latitude,Longitude;
    private String ErrorMessage;
    /**
     * Null until Init runs, which is why Stop checks it.
     */
    LocationManager locationManager;
    private LocationListener locationListener;

    public void Init(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {

                // Each fix, from the continuous updates or the single request, ends up here.
                makeUseOfNewLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d("Status Changed", String.valueOf(status));
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d("Provider Enabled", provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.d("Provider Disabled", provider);
            }

        };
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // GPS needs the fine location permission; with the coarse one alone the network gives the fix
            boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // A minimum time and distance of 0 deliver every update the provider produces.
            locationManager.requestLocationUpdates(fine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            // Asks for one fix straight away so the coordinates need not wait for the first
            // continuous update.
            UpdateLocation();
        }
        else
        {
            Latitude = -1; // Per far capire che non c'è il permesso
            Longitude = -1;
            // Readable through getErrorMessage; a later exception in makeUseOfNewLocation replaces
            // it.
            ErrorMessage = "No permission";
        }



    }

    /** Stops the updates that Init started; the owning screen calls it when it is destroyed. */
    public void Stop() {
        // The same listener serves the continuous updates and the single request, so removing it
        // ends both.
        if (locationManager != null) locationManager.removeUpdates(locationListener);
    }

    private void makeUseOfNewLocation(Location location) {
        try
        {
            // A null fix is stored as -1,-1, the same marker used for a missing permission.
            if (location!=null)
            {
                Latitude = location.getLatitude();
                Longitude = location.getLongitude();
            }
            else
            {
                Latitude = -1;
                Longitude = -1;
            }
        }
        catch (Exception ex)
        {
            Latitude = -1;
            Longitude = -1;
            ErrorMessage = ex.getMessage();
        }


    }

    public void UpdateLocation() {

        // Requires Init to have run and the location permission to be granted; the null looper
        // argument delivers the fix on the calling thread's looper.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
        locationManager.requestSingleUpdate(criteria, locationListener, null);
    }

    @SuppressLint("MissingPermission")
    private Location getLastKnownLocation() {
        // Scans every enabled provider and keeps the fix with the smallest accuracy radius, so a 5
        // m fix beats a 20 m one; returns null when no provider has a stored fix.
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    public double getLatitude() {
        return Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }
}
