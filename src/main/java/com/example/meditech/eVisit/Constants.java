/*
 * Shared names and limits: the log tag, the DNS service names queried for the portal and the
 * database, and network timeouts in milliseconds.
 */
package com.example.meditech.eVisit;

public class Constants {
	public static final String TAG = "MHealth";
	public static final String DNS_PORTAL_QUERY = "_mt_int-patdiscoveryphm._tcp.vendor.example";
	public static final String DNS_DATABASE_QUERY = "_mt_database._tcp.vendor.example";
	public static final int CONNECT_TIMEOUT = 20000; // 20 seconds
	public static final int READ_TIMEOUT = 20000; // 20 seconds
	
	public static final int IMAGE_CONNECT_TIMEOUT = 5000; // 5 seconds
}
