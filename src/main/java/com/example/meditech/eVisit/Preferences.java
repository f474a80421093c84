/*
 * Keeps string settings in one private SharedPreferences file, each stored under its enum
 * constant's key string. The SharedPreferences object comes from the first activity passed in and
 * is cached statically, so later calls reuse it whichever activity they pass.
 */
package com.example.meditech.eVisit;

import android.app.Activity;
import android.content.SharedPreferences;

public class Preferences
    {
    private static final String PREFS_FILE = "com.meditech.PatientPhm";
    private static SharedPreferences sharedPreferences;

    private static SharedPreferences getPreferences(Activity activity)
        {
        if (sharedPreferences == null)
            {
            sharedPreferences = activity.getSharedPreferences(PREFS_FILE, Activity.MODE_PRIVATE);
            }
        return sharedPreferences;
        }

    public static void set(Activity activity, Preference preference, String value)
        {
        SharedPreferences.Editor editor = Preferences.getPreferences(activity).edit();
        editor.putString(preference.getKey(), value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after set already sees the new value.
        editor.apply();
        }

    public static String get(Activity activity, Preference preference, String defaultValue)
        {
        SharedPreferences prefs = Preferences.getPreferences(activity);
        return prefs.getString(preference.getKey(), defaultValue);
        }

    /**
     * The key strings are what is stored on disk, so renaming one leaves values saved under the
     * old name unreachable.
     */
    public enum Preference
        {
        DATABASE("database"),
        SELECTOR_MODE("mode"),
        LOCATION_TYPE("selectedLocationType"),
        LOCATION_NAME("selectedLocationName"),
        LOCATION_ABBR("selectedLocationAbbr"),
        LOCATION_COUNTRY("selectedLocationCountry"),
        LOCATION_REGION("selectedLocationRegion"),
        EULA_VERSION("eulaVersion"),
        STORAGE_ALLOWED("storageAllowed");

        private final String key;

        public String getKey() {
            return key;
        }

        private Preference(String key) {
            this.key = key;
        }
    }

    }
