/*
 * Keeps one last-known location in app-private SharedPreferences as two floats and shares it
 * through a singleton. setLocation and clearAndSave write to the preferences, and getInstance and
 * getLocation reload from them first, so a stored pair replaces any in-memory value. getInstance
 * must run before any other method, because only it sets the context.
 */
package com.talraro.talraro.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

public class LocationProvider {

    private static LocationProvider ourInstance;
    /**
     * The application context is stored only on the first call, and later ones are ignored, so no
     * activity is held. Every call reloads from preferences.
     */
    public static LocationProvider getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new LocationProvider();
            ourInstance.setContext(context.getApplicationContext());
        }
        ourInstance.load();
        return ourInstance;
    }

    private static String nameFILE = "com.talraro.preferences";
    private static String lonTAG = "location_longitude";
    private static String latTAG = "location_latitude";

    Context context;
    Location location;

    private LocationProvider() {

    }

    public void setLocation(Location location) {
        this.location = location;
        save();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Location getLocation() {
        load();
        return location;
    }

    public void load() {
        SharedPreferences sharedPref = context.getSharedPreferences(nameFILE, Context.MODE_PRIVATE);
        float longitude = sharedPref.getFloat(lonTAG, -999.0f);
        float latitude = sharedPref.getFloat(latTAG, -999.0f);
        // -999 lies outside the valid range for both coordinates, so it marks a missing key. If
        // either key is absent, the current field is left untouched.
        if (longitude != -999.0f && latitude != -999.0f) {
            location = new Location("shared");
            location.setLongitude(longitude);
            location.setLatitude(latitude);
        }
    }

    public void save() {
        if (location != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(nameFILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Storing as float keeps about five decimal places of a degree.
            editor.putFloat(lonTAG, (float) location.getLongitude());
            editor.putFloat(latTAG, (float) location.getLatitude());
            // commit writes synchronously and blocks the calling thread until the preferences are
            // on disk.
            editor.commit();
        }
    }

    public void clearAndSave() {

        location = null;

        SharedPreferences sharedPref = context.getSharedPreferences(nameFILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.remove(lonTAG);
        editor.remove(latTAG);

        editor.commit();
    }
}
