/*
 * Persists the recent provider sites as one JSON array in the app's private files directory. Each
 * site is stored as an inner array whose first element is the site's JSON record. When a user ID
 * is set, that record is followed by the user ID, its IV, the password and its IV. Import and
 * export both pass the list through ProviderSiteData.dedupeForIO, so duplicate ids reach neither
 * the file nor the caller.
 */
package com.example.meditech.eVisit;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class ProvidersFileIO {
    private final static String TAG = "MHealth";
    private static final String PROVIDERS_FILENAME = "myproviders.json";

    static ArrayList<ProviderSiteData> importProviderSites(Activity activity) {
        ArrayList<ProviderSiteData> sitesRead = new ArrayList<>();
        // Starts as an empty JSON array, so a missing or unreadable file parses to no sites
        // instead of failing.
        String fileJSONString = "[]";
        byte[] b = new byte[1024];
        int bytesRead;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(activity.getFilesDir() + "/" + PROVIDERS_FILENAME);
            bis = new BufferedInputStream(fis);
            ByteArrayOutputStream contents = new ByteArrayOutputStream();
            while ((bytesRead = bis.read(b)) != -1) {
                // The chunks are joined as bytes and decoded once with the default charset (the
                // one the export writes with), so a multi-byte character may span two chunks.
                contents.write(b, 0, bytesRead);
            }
            fileJSONString = contents.toString();
        } catch (FileNotFoundException e) {
            Log.i(TAG, "Import recent sites FileNotFoundException: " + e.toString());
        } catch (IOException e) {
            Log.w(TAG, "Import recent sites IOException: " + e.toString());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        JSONArray arrayOfAllItems;
        try {
            // In this block only the JSONArray constructor can throw, since the loop uses opt
            // methods; malformed text therefore gives an empty list.
            arrayOfAllItems = new JSONArray(fileJSONString);
            for (int t=0; t<arrayOfAllItems.length(); t++) {
                JSONArray anItem = arrayOfAllItems.optJSONArray(t);
                // Items exported without a user ID hold only the record, so optString returns
                // empty strings for the four missing credential slots.
                sitesRead.add(new ProviderSiteData(anItem.optJSONObject(0), null,
                        anItem.optString(1), anItem.optString(2),
                        anItem.optString(3), anItem.optString(4)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ProviderSiteData.dedupeForIO(sitesRead);
    }

    static void exportProviderSites(Activity activity, ArrayList<ProviderSiteData> sitesToExport) {
        JSONArray arrayOfAllItems = new JSONArray();
        JSONArray anItem;

        ArrayList<ProviderSiteData> sitesDeDuped = ProviderSiteData.dedupeForIO(sitesToExport);
        Log.i(TAG, "exporting my providers from ProvidersFileIO");
        for (int t=0; t<sitesDeDuped.size(); t++) {
            anItem = new JSONArray();
            ProviderSiteData site = sitesDeDuped.get(t);
            anItem.put(site.getJson_data());
            if (site.getUserID() != null) {
                anItem.put(site.getUserID());
                anItem.put(site.getUserIDEncryptionIV());
                anItem.put(site.getPassword());
                anItem.put(site.getPasswordEncryptionIV());
            }
            arrayOfAllItems.put(anItem);
        }

        // MODE_PRIVATE overwrites any existing file, so a successful write leaves only this export
        // in it.
        try (FileOutputStream fos = activity.openFileOutput(PROVIDERS_FILENAME, Context.MODE_PRIVATE)) {
            fos.write(arrayOfAllItems.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
