/*
 * Orders provider sites nearest first by each site's own point location, measured from
 * SelectorActivity.mLocation. A JSON error makes the pair compare as equal.
 */
package com.example.meditech.eVisit;

import java.util.Comparator;

import org.json.JSONException;

class SiteDistanceComparator implements Comparator<ProviderSiteData> {

    @Override
    public int compare(ProviderSiteData lhs, ProviderSiteData rhs) {
        double distanceLeft, distanceRight;
        try {
            distanceLeft = lhs.getDistanceAway(SelectorActivity.mLocation);
            distanceRight = rhs.getDistanceAway(SelectorActivity.mLocation);
            return Double.compare(distanceLeft, distanceRight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }
}
