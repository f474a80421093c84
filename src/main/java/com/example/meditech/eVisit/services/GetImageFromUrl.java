/*
 * Each task looks up or downloads one logo on AsyncTask's background thread. It hands the result,
 * the site id it was made for and itself to the delegate on the UI thread, so the caller can tell
 * which request answered. All tasks share one static map of decoded bitmaps keyed by the URL's
 * text, locked on each read and write.
 */
package com.example.meditech.eVisit.services;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.example.meditech.eVisit.Constants;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches a site logo; logos already fetched in this process come from the local store (memory).
 * Hands null to the caller when the logo can't be had; a cancelled task calls back nothing.
 */
public class GetImageFromUrl extends AsyncTask<Void, Void, Drawable> {

    public interface AsyncResponse {
        void processFinish(Drawable image, String siteId, GetImageFromUrl task);
    }

    /**
     * In this class, entries are only ever added, never removed, for the life of the process.
     */
    private static final Map<String, Bitmap> localStore = new HashMap<>();

    private final AsyncResponse delegate;
    private final URL url;
    private final String siteId;

    public GetImageFromUrl(AsyncResponse delegate, URL url, String siteId) {
        this.delegate = delegate;
        this.url = url;
        this.siteId = siteId;
    }

    @Override
    protected Drawable doInBackground(Void... params) {
        String key = url.toString();
        Bitmap bitmap;
        // The lock covers only the lookup, not the download, so two tasks for the same URL can
        // both fetch it; the later put wins.
        synchronized (localStore) {
            bitmap = localStore.get(key);
        }
        if (bitmap == null && !isCancelled()) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(Constants.IMAGE_CONNECT_TIMEOUT);
                connection.setReadTimeout(Constants.READ_TIMEOUT);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        // decodeStream returns null for data it can't decode. That, like a non-200
                        // status, caches nothing, so the next task for that URL downloads again.
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                }
            } catch (Exception e) {
                Log.e(Constants.TAG, "GetImageFromUrl " + url + ": " + e);
            } finally {
                if (connection != null) connection.disconnect();
            }
            if (bitmap != null) {
                synchronized (localStore) {
                    localStore.put(key, bitmap);
                }
            }
        }
        // Each call wraps the shared bitmap in a new drawable.
        return (bitmap == null) ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    @Override
    protected void onPostExecute(Drawable image) {
        delegate.processFinish(image, siteId, this);
    }
}
