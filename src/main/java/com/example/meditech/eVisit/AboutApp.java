package com.example.meditech.eVisit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

class AboutApp {

	private static final String TAG = "MHealth";

	/**
	 * Attached to most views, so any ordinary tap breaks a half-finished long-press sequence.
	 */
	private static final View.OnClickListener defaultOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clearDevModeSequenceStatus();
		}
	};

	/**
	 * Gives the same reset to long presses on views that take no part in the sequence; returning
	 * true consumes the event.
	 */
	private static final View.OnLongClickListener defaultOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			clearDevModeSequenceStatus();
			return true;
		}
	};

	private enum devModeSequence {companyApp, copyright}

	/**
	 * Null means no step is done yet; being static, progress carries across About views until
	 * something clears it.
	 */
	private static devModeSequence devModeSequenceStatus;

	private static void setDevModeSequenceStatus(devModeSequence status) {
		Log.i(TAG, "set dev mode sequence to: " + status);
		devModeSequenceStatus = status;
	}

	private static void clearDevModeSequenceStatus() {
		setDevModeSequenceStatus(null);
	}

	private final Context m_context;
	private final Activity m_activity;
	private final Boolean m_isLargeScreen;

	AboutApp(Context context, Activity activity) {
		m_isLargeScreen = isLargeScreen(context);
		m_context = context;
		m_activity = activity;
	}

	/**
	 * Clearing first makes every opening of About start the sequence from scratch.
	 */
	void about() {

		clearDevModeSequenceStatus();

		if (m_isLargeScreen) {

			final Dialog dialog = new Dialog(m_context);
			dialog.setContentView(R.layout.about_app_large);

			setUpCompanyAppNameTextView(m_activity, dialog.findViewById(R.id.line1));
			setUpAppVersionTextView(m_activity, dialog.findViewById(R.id.app_version));
			setUpOsVersionTextView(m_activity, dialog.findViewById(R.id.os_version));
			setUpCopyrightTextView(m_activity, dialog.findViewById(R.id.line4));
			setUpWebsiteLinkTextView(m_activity, dialog.findViewById(R.id.link));
			setUpBodyClickListeners(dialog.findViewById(R.id.body));

			dialog.show();

		} else {

			Intent intent = new Intent(m_context, AboutAppActivity.class);
			m_context.startActivity(intent);
		}
	}

	/**
	 * Masks out the size bits of screenLayout; the size constants rise with screen size, so large
	 * and extra-large both pass.
	 */
	private static boolean isLargeScreen(Context context) {

		int screenLayout = context.getResources().getConfiguration().screenLayout;

		return ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	protected static void setUpCompanyAppNameTextView(final Activity activity, TextView tv) {

		// Each helper skips a null view, so a layout without that element is left alone.
		if (tv != null) {

			// Long press here after the copyright step completes the dev mode sequence
			tv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {

					if (devModeSequenceStatus == devModeSequence.copyright) {
						BaseActivity.toggleDevMode(activity);
					} else {
						setDevModeSequenceStatus(devModeSequence.companyApp);
					}

					return true;
				}
			});

			tv.setOnClickListener(defaultOnClickListener);
		}
	}

	protected static void setUpAppVersionTextView(final Activity activity, TextView tv) {

		if (tv != null) {

			// The version name and number are literals passed as format arguments to the label
			// resource.
			tv.setText(activity.getString(R.string.app_version_label, "1.19.1", 62));

			tv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {

					clearDevModeSequenceStatus();
					// Test mode flips on a single long press, with no sequence needed.
					BaseActivity.toggleTestMode(activity);

					return true;
				}
			});

			tv.setOnClickListener(defaultOnClickListener);
		}
	}

	protected static void setUpOsVersionTextView(final Activity activity, TextView tv) {

		String version = Build.VERSION.RELEASE;

		if (tv != null) {
			tv.setText(activity.getString(R.string.os_version_label, version));
		}
	}

	protected static void setUpCopyrightTextView(final Activity activity, TextView tv) {

		if (tv != null) {
			// The current Calendar is the format argument, so the resource's format decides which
			// date fields appear.
			tv.setText(activity.getString(R.string.line4, Calendar.getInstance()));

			tv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {

					// Only a long press straight after the company-name step advances; otherwise
					// the sequence restarts from nothing.
					if (devModeSequenceStatus == devModeSequence.companyApp) {
						setDevModeSequenceStatus(devModeSequence.copyright);
					} else {
						clearDevModeSequenceStatus();
					}

					return true;
				}
			});

			tv.setOnClickListener(defaultOnClickListener);
		}
	}

	protected static void setUpWebsiteLinkTextView(final Activity activity, TextView tv) {

		if (tv != null) {

			tv.setOnLongClickListener(defaultOnLongClickListener);

			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the site in whichever app handles ACTION_VIEW for the address.
					clearDevModeSequenceStatus();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
					activity.startActivity(intent);
				}
			});
		}
	}

	protected static void setUpToolbarClickListeners(RelativeLayout toolBar) {

		if (toolBar != null) {

			toolBar.setOnClickListener(defaultOnClickListener);
			toolBar.setOnLongClickListener(defaultOnLongClickListener);
		}
	}

	protected static void setUpBodyClickListeners(RelativeLayout body) {

		if (body != null) {

			body.setOnClickListener(defaultOnClickListener);
			body.setOnLongClickListener(defaultOnLongClickListener);
		}
	}
}
