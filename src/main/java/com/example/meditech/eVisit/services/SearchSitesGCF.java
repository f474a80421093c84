/*
 * Each task sends one query, fixed by the public constructor that built it, and returns every site
 * in the answer at once, with no paging, to the delegate on the UI thread. Its static helpers
 * fetchJson, readAll, toSites and errorCode are also used by SearchSites, so changing them changes
 * both protocols. Any failure yields an empty list with an error code; success leaves the code
 * null.
 */
package com.example.meditech.eVisit.services;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.example.meditech.eVisit.BaseActivity;
import com.example.meditech.eVisit.Constants;
import com.example.meditech.eVisit.ProviderSiteData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the discovery service's cloud function:
 * GET {database}/searchSites?lat=&lng=&environment= | ?country=[&region=]&environment= | ?ids=a,b
 * answers {"sites":[site, ...]}, each site with all of its facilities.
 */
public class SearchSitesGCF extends AsyncTask<Void, Void, ArrayList<ProviderSiteData>> {

    public interface AsyncResponse {
        void processFinish(ArrayList<ProviderSiteData> result, String errorCode);
    }

    private final AsyncResponse delegate;
    /**
     * Filled by the constructor and built once in doInBackground. Each public constructor runs the
     * private one first, then appends its own parameters.
     */
    private final Uri.Builder query = new Uri.Builder();
    private final Drawable loadingImage;
    private String errorCode;

    public SearchSitesGCF(AsyncResponse delegate, double latitude, double longitude, String environment, Drawable loadingImage) {
        this(delegate, loadingImage);
        query.appendQueryParameter("lat", String.valueOf(latitude))
                .appendQueryParameter("lng", String.valueOf(longitude))
                .appendQueryParameter("environment", environment);
    }

    public SearchSitesGCF(AsyncResponse delegate, String country, String environment, Drawable loadingImage) {
        this(delegate, loadingImage);
        query.appendQueryParameter("country", country).appendQueryParameter("environment", environment);
    }

    public SearchSitesGCF(AsyncResponse delegate, String country, String region, String environment, Drawable loadingImage) {
        this(delegate, loadingImage);
        // For example, country usa, region MA and environment live give
        // /searchSites?country=usa&region=MA&environment=live.
        query.appendQueryParameter("country", country).appendQueryParameter("region", region)
                .appendQueryParameter("environment", environment);
    }

    public SearchSitesGCF(AsyncResponse delegate, ArrayList<String> recentIds, Drawable loadingImage) {
        this(delegate, loadingImage);
        // An empty list sends ids with an empty value.
        query.appendQueryParameter("ids", TextUtils.join(",", recentIds));
    }

    private SearchSitesGCF(AsyncResponse delegate, Drawable loadingImage) {
        this.delegate = delegate;
        this.loadingImage = loadingImage;
    }

    @Override
    protected ArrayList<ProviderSiteData> doInBackground(Void... params) {
        try {
            String url = BaseActivity.getDatabase() + "/searchSites" + query.build().toString();
            // An answer without a "sites" array throws JSONException, which is reported as
            // errorOther.
            return toSites(fetchJson(url).getJSONArray("sites"), loadingImage);
        } catch (Exception e) {
            errorCode = errorCode(e);
            return new ArrayList<>();
        }
    }

    @Override
    protected void onPostExecute(ArrayList<ProviderSiteData> result) {
        delegate.processFinish(result, errorCode);
    }

    /** GETs a JSON object; a connection failure is an IOException, any other answer than 200 too. */
    static JSONObject fetchJson(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(Constants.CONNECT_TIMEOUT);
        connection.setReadTimeout(Constants.READ_TIMEOUT);
        connection.setRequestProperty("Accept", "application/json");
        try {
            // getResponseCode can throw an IOException when the service can't be reached. A status
            // other than 200 throws IllegalStateException instead, so errorCode files it under
            // errorOther, as in errorOther: HTTP 503.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                // The body is decoded as UTF-8 whatever charset the response names. An empty body,
                // or one that is not a JSON object, throws JSONException.
                return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including both throws above.
            connection.disconnect();
        }
    }

    /**
     * Reads to the end of the stream in 8 KiB chunks and leaves closing the stream to the caller.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Every site gets the loading image until its logo is fetched; no credentials yet. */
    static ArrayList<ProviderSiteData> toSites(JSONArray array, Drawable loadingImage) throws JSONException {
        ArrayList<ProviderSiteData> sites = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // A single element that is not an object throws and fails the whole search, not just
            // that site.
            sites.add(new ProviderSiteData(array.getJSONObject(i), loadingImage, null, null, null, null));
        }
        return sites;
    }

    /** Unreachable service (no route, timeout, TLS) -> errorNoInternet; anything else -> errorOther. */
    static String errorCode(Exception e) {
        Log.e(Constants.TAG, "Site search failed: " + e);
        // MalformedURLException is an IOException but is excluded, so a bad database URL gives
        // errorOther. A null message is appended as the text null.
        return ((e instanceof IOException && !(e instanceof MalformedURLException)) ? "errorNoInternet: " : "errorOther: ") + e.getMessage();
    }
}
