package com.example.meditech.eVisit;

/**
 * Picks between the two discovery service protocols: true uses SearchSitesGCF, false SearchSites.
 */
public class FeatureSwitch {
	/**
	 * A plain mutable static, so a change lasts only until the process ends.
	 */
	public static boolean GoogleCloudFunctions = true;
}
