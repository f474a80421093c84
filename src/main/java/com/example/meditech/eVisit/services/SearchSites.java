/*
 * Each task fetches one page for the selector's current mode. It hands the sites, an error code
 * (null on success) and the token for the next page to the delegate on the UI thread; the caller
 * gets further pages by building a new task with that token. Missing location preconditions are
 * reported without any request. The request, the JSON parsing and the error codes come from
 * SearchSitesGCF's static helpers, so both protocols yield the same ProviderSiteData and codes.
 */
package com.example.meditech.eVisit.services;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.example.meditech.eVisit.BaseActivity;
import com.example.meditech.eVisit.ProviderSiteData;
import com.example.meditech.eVisit.SelectorActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Searches the discovery service one page at a time:
 * GET {database}/api/sites/search?mode=near&lat=&lng= | mode=region&location=MA |
 * mode=country&location=usa | mode=ids&ids=a,b, with environment= (not for ids) and pageToken=,
 * answers {"sites":[entry, ...],"nextPageToken":""}: one entry per facility, with that facility's
 * "location" Point; an empty token marks the last page.
 */
public class SearchSites extends AsyncTask<Void, Void, ArrayList<ProviderSiteData>> {

    public interface AsyncResponse {
        void processFinish(ArrayList<ProviderSiteData> result, String errorCode, String nextPageToken);
    }

    private final AsyncResponse delegate;
    private final String mode, selectedLocation, selectedLocationType, pageToken;
    private final Location location;
    private final ArrayList<String> recentIds;
    private final boolean locationServiceEnabled, locationPermissionGranted;
    private final Drawable loadingImage;
    /**
     * Read when the task is built, so switching test mode later does not change a task already
     * made.
     */
    private final String environment = BaseActivity.testModeActive() ? "test" : "live";
    private String errorCode;
    private String nextPageToken = "";

    public SearchSites(AsyncResponse delegate, String mode, Location location, ArrayList<String> recentIds,
                       String selectedLocation, String selectedLocationType, boolean locationServiceEnabled,
                       boolean locationPermissionGranted, Drawable loadingImage, String pageToken) {
        this.delegate = delegate;
        this.mode = mode;
        this.location = location;
        this.recentIds = recentIds;
        this.selectedLocation = selectedLocation;
        this.selectedLocationType = selectedLocationType;
        this.locationServiceEnabled = locationServiceEnabled;
        this.locationPermissionGranted = locationPermissionGranted;
        this.loadingImage = loadingImage;
        // A null token becomes empty, so pageToken= is sent even for a first page.
        this.pageToken = (pageToken == null) ? "" : pageToken;
    }

    @Override
    protected ArrayList<ProviderSiteData> doInBackground(Void... params) {
        Uri.Builder query = new Uri.Builder();
        if (SelectorActivity.MODE_NEAR_ME.equals(mode)) {
            // The first unmet condition wins: with location off and permission also missing, the
            // code is errorNoLocationService.
            if (!locationServiceEnabled) errorCode = "errorNoLocationService";
            else if (!locationPermissionGranted) errorCode = "errorNoLocationPermission";
            else if (location == null) errorCode = "errorNoLocation";
            else query.appendQueryParameter("mode", "near")
                    .appendQueryParameter("lat", String.valueOf(location.getLatitude()))
                    .appendQueryParameter("lng", String.valueOf(location.getLongitude()));
        } else if (SelectorActivity.MODE_BY_LOCATION.equals(mode)) {
            // The mode value is whatever LocationTypes yields for selectedLocationType.
            query.appendQueryParameter("mode", SelectorActivity.LocationTypes.toLocationType(selectedLocationType).toString())
                    .appendQueryParameter("location", selectedLocation);
        } else {
            // Every mode other than near-me and by-location searches by ids, the recent mode
            // included.
            query.appendQueryParameter("mode", "ids").appendQueryParameter("ids", TextUtils.join(",", recentIds));
        }
        // A local error returns an empty list with no network call.
        if (errorCode != null) return new ArrayList<>();
        // Only the recent mode omits environment. For example, near-me in live mode at 42.1, -71.2
        // builds ?mode=near&lat=42.1&lng=-71.2&environment=live&pageToken= after the path.
        if (!SelectorActivity.MODE_RECENT.equals(mode)) query.appendQueryParameter("environment", environment);
        query.appendQueryParameter("pageToken", pageToken);

        try {
            JSONObject answer = SearchSitesGCF.fetchJson(BaseActivity.getDatabase() + "/api/sites/search" + query.build());
            nextPageToken = answer.optString("nextPageToken", "");
            return SearchSitesGCF.toSites(answer.getJSONArray("sites"), loadingImage);
        } catch (Exception e) {
            // nextPageToken keeps its empty default on failure, so the caller sees a last page.
            errorCode = SearchSitesGCF.errorCode(e);
            return new ArrayList<>();
        }
    }

    @Override
    protected void onPostExecute(ArrayList<ProviderSiteData> result) {
        delegate.processFinish(result, errorCode, nextPageToken);
    }
}
