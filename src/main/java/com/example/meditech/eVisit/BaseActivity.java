/*
 * Holds state shared by the app's activities: the database address and the dev and test mode
 * flags. All three are static, so every screen sees the same values. setDatabase and getDatabase
 * pick the address, the toggle methods flip a mode and redirect the user, and the instance-state
 * hooks save and reload all three with each activity.
 */
package com.example.meditech.eVisit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

	private final static String PREFIX = "https://"; // using https

	public static final String TAG = "MHealth";

	private static String database;

	private static boolean devMode = false;

	private static boolean testMode = false;

	public BaseActivity() {
	}

	@SuppressWarnings({"unused", "deprecation"})
	public static void setDatabase(String url) {

		// The prefix is always prepended, so the argument is taken as an address without a scheme.
		database = PREFIX + url;

		// The development database switches dev mode on.
		if (database.equalsIgnoreCase("https://dev-discovery.vendor.example")) {
			devMode = true;
		}
	}

	public static String getDatabase() {
		// While dev mode is on, the development address wins over whatever setDatabase stored.
		return devMode ? ("https://dev-discovery.vendor.example") : database;
	}

	public static boolean testModeActive() {
		return testMode;
	}

	static void toggleTestMode(Activity activity) {
		Log.i(TAG, "toggle test mode to " + !testMode);
		testMode = !testMode;

		Utilities.setStatusBarColor(activity,  R.color.primary);

		Intent intent;
		// Turning the mode on shows its warning screen; turning it off restarts SelectorActivity
		// in a fresh task, dropping the whole back stack.
		if (testMode) {
			intent = new Intent(activity, TestModeWarningActivity.class);
		} else {
			intent = new Intent(activity, SelectorActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		activity.startActivity(intent);

		// When called from the full-screen About page, that page is closed so back does not return
		// to it.
		if (activity instanceof AboutAppActivity) {
			activity.finish();
		}
	}

	public static boolean devModeActive() {
		return devMode;
	}

	protected static void toggleDevMode(Activity activity) {
		Log.i(TAG, "toggle dev mode to " + !devMode);
		devMode = !devMode;

		Utilities.setStatusBarColor(activity,  R.color.primary);

		// Same pattern as toggleTestMode, with the dev-mode warning screen.
		Intent intent;
		if (devMode) {
			intent = new Intent(activity, DevModeWarningActivity.class);
		} else {
			intent = new Intent(activity, SelectorActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		activity.startActivity(intent);

		if (activity instanceof AboutAppActivity) {
			activity.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		savedInstanceState.putString("database", database);
		savedInstanceState.putBoolean("devMode", devMode);
		savedInstanceState.putBoolean("testMode", testMode);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Missing keys read back as null and false.
		database = savedInstanceState.getString("database");
		devMode = savedInstanceState.getBoolean("devMode");
		testMode = savedInstanceState.getBoolean("testMode");

		super.onRestoreInstanceState(savedInstanceState);
	}
}
