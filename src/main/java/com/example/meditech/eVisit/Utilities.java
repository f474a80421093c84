/*
 * Static helpers the activities share: coloring the status bar, filling in the common message
 * panel, sending the user back to the EULA screen when consent is stale, and checking location and
 * network state. None keeps state; each reads what it needs from the Context or Activity passed
 * in.
 */
package com.example.meditech.eVisit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class Utilities {

	public enum MessageButton {Close, Retry, Back}

	/**
	 * colorResource is a color resource id, resolved against the activity by ContextCompat.
	 */
	public static void setStatusBarColor(Activity activity, int colorResource) {
		activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorResource));
	}

	/**
	 * Shows the message view found in root, with its title, its text formatted with region, the
	 * one button asked for (or none) and the invitation line when invite is true.
	 */
	public static void showMessage(View root, int title, int message, String region, MessageButton button, boolean invite) {
		// findViewById also matches root itself, so a caller may pass the message view directly;
		// with no such view the call does nothing. Extra format arguments are ignored, so a
		// message without a placeholder still accepts region.
		View messageView = root.findViewById(R.id.message);
		if (messageView == null) {
			return;
		}
		((TextView) messageView.findViewById(R.id.message_title)).setText(title);
		((TextView) messageView.findViewById(R.id.message_text)).setText(root.getContext().getString(message, region));
		messageView.findViewById(R.id.message_invite).setVisibility(invite ? View.VISIBLE : View.GONE);
		messageView.findViewById(R.id.message_link).setVisibility(
				message == R.string.notice_noLocationService ? View.VISIBLE : View.GONE);
		// Each button is shown only when it is the one asked for; passing null hides all three.
		messageView.findViewById(R.id.message_close).setVisibility(button == MessageButton.Close ? View.VISIBLE : View.GONE);
		messageView.findViewById(R.id.message_retry).setVisibility(button == MessageButton.Retry ? View.VISIBLE : View.GONE);
		messageView.findViewById(R.id.message_back).setVisibility(button == MessageButton.Back ? View.VISIBLE : View.GONE);
		messageView.setVisibility(View.VISIBLE);
	}

	/**
	 * When the EULA version of this build has not been accepted, the app starts again from
	 * StartActivity, which asks for consent.
	 */
	public static void checkAppVersion(Activity activity) {
		String eulaVersion = "eula-" + activity.getString(R.string.eula_version);
		// The stored value carries the same "eula-" prefix (for example, version 3 is stored as
		// eula-3), so the empty default never matches and a first run always restarts.
		if (!eulaVersion.equals(Preferences.get(activity, Preferences.Preference.EULA_VERSION, ""))) {
			Intent intent = new Intent(activity, StartActivity.class);
			// CLEAR_TASK together with NEW_TASK removes every activity of the task, so
			// StartActivity is left alone and Back cannot return past consent.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	public static boolean deviceHasLocationServiceEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager != null && locationManager.isLocationEnabled();
	}

	@SuppressWarnings("deprecation")
	public static boolean noDataNetwork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = (connectivityManager == null) ? null : connectivityManager.getActiveNetworkInfo();
		// No connectivity service, or no active network, counts as no data network; a network that
		// is only connecting does too.
		return networkInfo == null || !networkInfo.isConnected();
	}
}
