/*
 * Wraps one provider site's JSON record together with an optional logo drawable and the stored
 * user ID, password and their encryption IVs. It also keeps a static most-recent-first list of
 * such sites shared across the app. Field getters read the JSON lazily and cache the result until
 * setJson_data replaces the record. The static list is loaded from and saved to storage through
 * ProvidersFileIO, and dedupeForIO collapses entries with the same id on both paths. The distance
 * helpers measure from a given Location to either the site's own point or its nearest facility,
 * for the two distance comparators.
 */
package com.example.meditech.eVisit;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderSiteData {
    private final static String TAG = "MHealth";

    public final static String ID = "id";
    public final static String ENVIRONMENT = "environment";
    public final static String NAME_0 = "name0";
    public final static String NAME_1 = "name1";
    public final static String NAME_2 = "name2";
    public final static String NAME_3 = "name3";
    public final static String URL = "url";
    public final static String LOGO_URL = "logourl";
    public final static String FACILITIES = "facilities";
    public final static String FACILITY_GEO_LOCATION = "location";
    public final static String FACILITY_GEO_LOCATION_TYPE = "type";
    public final static String FACILITY_GEO_LOCATION_COORDINATES = "coordinates";
    public final static String DUPLICATE_OF = "duplicateOf";
    public final static String ACTIVE = "active";
    private String id, environment, name0, name1, name2, name3, url, logoURL;
    private String userID, userIDEncryptionIV, password, passwordEncryptionIV;
    private JSONObject json_data;
    private Drawable image;
    /**
     * Boxed so that null can mark the value as not yet read, like the string caches above.
     */
    private Boolean active;

    /**
     * One list for the whole process, ordered most recent first. importRecentPortals replaces the
     * list object itself, so a reference taken from getRecentPortals before an import still points
     * at the old list.
     */
    private static ArrayList<ProviderSiteData> recentPortals = new ArrayList<>();

    public ProviderSiteData() {}

    /**
     * Credential fields are stored as given. The cached JSON fields start null and are filled on
     * first use.
     */
    public ProviderSiteData(JSONObject json_data, Drawable image, String userID, String userIDEncryptionIV, String password, String passwordEncryptionIV) {
        this.json_data = json_data;
        this.image = image;
        this.userID = userID;
        this.userIDEncryptionIV = userIDEncryptionIV;
        this.password = password;
        this.passwordEncryptionIV = passwordEncryptionIV;
    }

    JSONObject getJson_data() {
        return json_data;
    }

    public void setJson_data(JSONObject json_data) {
        this.json_data = json_data;
        // The cached fields are read again from the new data.
        id = environment = name0 = name1 = name2 = name3 = url = logoURL = null;
        active = null;
    }

    Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    /**
     * Returns 0 when the "location" object is missing or not a GeoJSON-style "Point", so such
     * sites sort as nearest. Coordinates are read longitude first, then latitude.
     */
    double getDistanceAway(Location searchLocation) throws JSONException {
        Location pointB;
        JSONArray pointLocation;

        JSONObject item = json_data.optJSONObject(FACILITY_GEO_LOCATION);

        if (item != null && item.optString(FACILITY_GEO_LOCATION_TYPE).equals("Point")) {
            pointLocation = item.optJSONArray(FACILITY_GEO_LOCATION_COORDINATES);
            pointB = new Location("Point A");
            pointB.setLongitude(pointLocation.getDouble(0));
            pointB.setLatitude(pointLocation.getDouble(1));

            return searchLocation.distanceTo(pointB);
        } else {
            return 0;
        }
    }

    /**
     * Returns the distance in meters to the nearest facility whose location is a "Point" with
     * coordinates, read as [longitude, latitude]; other facilities are skipped. When no facility
     * qualifies, including when the "facilities" array is missing, the 99999999 start value is
     * returned, so such sites sort after real distances. Example: facilities at 1200 m and 300 m
     * give 300.
     */
    double getDistanceAwayGCP(Location searchLocation) throws JSONException {
        double currentDistance, lowestDistance = 99999999;

        JSONArray facilities = json_data.optJSONArray(FACILITIES);
        if (facilities == null) {return lowestDistance;}
        for (int t = 0; t < facilities.length(); t++) {
            JSONObject facility = facilities.getJSONObject(t);
            if (facility == null) {continue;}

            JSONObject facilityLocation = facility.optJSONObject(FACILITY_GEO_LOCATION);

            if (facilityLocation == null) {continue;}

            Double lat = null, lng = null;
            JSONArray locationCoordinates = facilityLocation.optJSONArray(FACILITY_GEO_LOCATION_COORDINATES);
            String facilityLocationType= facilityLocation.optString(FACILITY_GEO_LOCATION_TYPE);
            if (locationCoordinates != null) {lat = locationCoordinates.getDouble(1);}
            if (locationCoordinates != null) {lng = locationCoordinates.getDouble(0);}

            if (!"Point".equals(facilityLocationType) || lat == null || lng == null) {continue;}
            Location locationB = new Location("Facility location");
            locationB.setLongitude(lng);
            locationB.setLatitude(lat);

            currentDistance = searchLocation.distanceTo(locationB);
            if (currentDistance < lowestDistance) {
                lowestDistance = currentDistance;
            }
        }

        return lowestDistance;
    }


    /**
     * The cached value is only refreshed while null; optString gives an empty string, not null,
     * for a missing key, so the first read is kept until setJson_data clears it.
     */
    String getId() {
        if (id == null) {
            id = getIdFromJsonObject();
        }
        return id;
    }

    private String getIdFromJsonObject() {
        return json_data.optString(ID);
    }

    boolean isActive() {
        if (active == null) {
            active = getActiveFromJSONObject();
        }
        return active;
    }

    /**
     * A missing or empty "active" value counts as active. Otherwise only "y" in either case does,
     * so "n", "yes" or "true" give false.
     */
    private boolean getActiveFromJSONObject() {
        return json_data.optString(ACTIVE).isEmpty() ||
                json_data.optString(ACTIVE).toLowerCase().equals("y");
    }

    String getEnvironment() {
        if (environment == null) {
            environment = getEnvironmentFromJSONObject();
        }
        return environment;
    }

    private String getEnvironmentFromJSONObject() {
        return json_data.optString(ENVIRONMENT);
    }

    String getURL() {
        if (url == null) {
            url = getURLFromJSONObject();
        }
        return url;
    }

    private String getURLFromJSONObject() {
        return json_data.optString(URL);
    }

    String getLogoURL() {
        if (logoURL == null) {
            logoURL = getLogoURLFromJSONObject();
        }
        return logoURL;
    }

    private String getLogoURLFromJSONObject() {
        return json_data.optString(LOGO_URL);
    }

    String getName0() {
        if (name0 == null) {
            name0 = getName0FromJSONObject();
        }
        return name0;
    }

    private String getName0FromJSONObject() {
        return json_data.optString(NAME_0);
    }

    String getName1() {
        if (name1 == null) {
            name1 = getName1FromJSONObject();
        }
        return name1;
    }

    private String getName1FromJSONObject() {
        return json_data.optString(NAME_1);
    }

    String getName2() {
        if (name2 == null) {
            name2 = getName2FromJSONObject();
        }
        return name2;
    }

    private String getName2FromJSONObject() {
        return json_data.optString(NAME_2);
    }

    String getName3() {
        if (name3 == null) {
            name3 = getName3FromJSONObject();
        }
        return name3;
    }

    private String getName3FromJSONObject() {
        return json_data.optString(NAME_3);
    }

    /**
     * Not cached. isNull is true both for an absent key and for a JSON null, so either case
     * returns null here; any other value is returned as its string form.
     */
    String getDuplicateOf() {
        return json_data.isNull(DUPLICATE_OF) ? null : json_data.optString(DUPLICATE_OF);
    }

    String getUserID() {
        return userID;
    }

    void setUserID(String userID) {
        this.userID = userID;
    }

    String getUserIDEncryptionIV() {
        return userIDEncryptionIV;
    }

    void setUserIDEncryptionIV(String userIDEncryptionIV) {
        this.userIDEncryptionIV = userIDEncryptionIV;
    }

    String getPassword() {
        return password;
    }

    void setPassword(String password) {
        this.password = password;
    }

    String getPasswordEncryptionIV() {
        return passwordEncryptionIV;
    }

    void setPasswordEncryptionIV(String passwordEncryptionIV) {
        this.passwordEncryptionIV = passwordEncryptionIV;
    }

    /**
     * Replaces the shared list with the file's contents, already deduplicated. A missing file
     * yields an empty list.
     */
    static void importRecentPortals(Activity activity) {
        recentPortals = ProvidersFileIO.importProviderSites(activity);
    }

    static void exportRecentPortals(Activity activity) {
        ProvidersFileIO.exportProviderSites(activity, recentPortals);
    }

    static ArrayList<ProviderSiteData> getRecentPortals() {
        return recentPortals;
    }

    static int getRecentPortalsSize() {
        return recentPortals.size();
    }

    /**
     * Any out-of-range position, including every position on an empty list, returns null instead
     * of throwing.
     */
    static ProviderSiteData getRecentPortalsSite(int position) {
        if (position < 0 || position >= recentPortals.size()) {
            return null;
        }
        return recentPortals.get(position);
    }

    /**
     * Moves a matching site to the front, or inserts the given site there. Returns true only when
     * the site was newly added. When a match already exists, even at index 0, the method returns
     * false and the passed object itself is not stored.
     */
    static boolean addToRecentPortals (ProviderSiteData site) {
        int index = findMatchInRecentPortals(site.getId());
        if (index > 0) {
            // found site but not in position[0], move it to the first position (after rotate item at index is now at [0]...
            Collections.rotate(recentPortals.subList(0, index + 1), 1);
            return false;
        } else if (index == -1) {
            // site not found - add it
            recentPortals.add(0, site);
            return true;
        }
        return false;
    }

    /**
     * Removes the first entry with the same id and returns its former index. Returns -1 when
     * nothing matched and the list is unchanged.
     */
    static int removeFromRecentPortals(ProviderSiteData site) {
        int index = findMatchInRecentPortals(site.getId());
        if (index > -1) {
            recentPortals.remove(index);
        }

        return index;
    }

    static int findMatchInRecentPortals(String siteID) {
        return findMatchInSites(recentPortals, siteID);
    }

    /**
     * Linear scan by id that returns the first matching index, or -1. Ids are compared with
     * equals, so a null siteID never matches.
     */
    static int findMatchInSites(ArrayList<ProviderSiteData> sites, String siteID) {
        for (int t=0; t<sites.size(); t++) {
            if (sites.get(t).getId().equals(siteID)) {
                return t;
            }
        }
        return -1;
    }

    /**
     * Reloads the list from the file first, so the stored copy is what gets cleared, and entries
     * held only in memory are replaced by the file's contents. It then blanks all four credential
     * fields of each site and writes the list back.
     */
    static void clearSavedUserIDsAndPasswords(Activity activity) {
        importRecentPortals(activity);

        for (int t=0; t<recentPortals.size(); t++) {
            ProviderSiteData site = recentPortals.get(t);
            // Empty strings rather than null, so export still writes the five-element item form
            // for each site.
            site.setUserID("");
            site.setUserIDEncryptionIV("");
            site.setPassword("");
            site.setPasswordEncryptionIV("");
        }

        exportRecentPortals(activity);
    }

    /**
     * Each id keeps the position of its first occurrence. A later duplicate replaces the kept
     * entry whenever the kept one has an empty or null user ID, even if the later one has none
     * either. Example: [A(no user), B, A(user "x")] becomes [A(user "x"), B].
     */
    static ArrayList<ProviderSiteData> dedupeForIO(ArrayList<ProviderSiteData> sites) {
        ArrayList<ProviderSiteData> sitesDeDuped = new ArrayList<>();
        int index;
        for (ProviderSiteData site : sites) {
            index = findMatchInSites(sitesDeDuped, site.getId());
            if (index == -1) {
                sitesDeDuped.add(site);
            } else if (TextUtils.isEmpty(sitesDeDuped.get(index).getUserID())) {
                // prefer the entry which has credentials
                sitesDeDuped.set(index, site);
            }
        }
        return sitesDeDuped;
    }
}
