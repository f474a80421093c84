/*
 * Orders provider sites nearest first by their nearest facility from SelectorActivity.mLocation,
 * so sites lacking any point facility sort last. A JSON error is logged and the pair compares as
 * equal.
 */
package com.example.meditech.eVisit;

import android.util.Log;

import java.util.Comparator;

import org.json.JSONException;

class SiteDistanceComparatorGCF implements Comparator<ProviderSiteData> {
    private final static String TAG = "MHealth";

    @Override
    public int compare(ProviderSiteData lhs, ProviderSiteData rhs) {
        try {
            double dist1 = lhs.getDistanceAwayGCP(SelectorActivity.mLocation);
            double dist2 = rhs.getDistanceAwayGCP(SelectorActivity.mLocation);
            return Double.compare(dist1, dist2);
        } catch (JSONException e) {
            Log.w(TAG, "SiteDistanceComparatorGCF compare() - error: " + e.getLocalizedMessage());
        }

        return 0;
    }
}
