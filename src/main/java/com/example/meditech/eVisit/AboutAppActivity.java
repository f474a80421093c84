/*
 * Full-screen form of About used when the screen is not large, running AboutApp's setup helpers on
 * its own layout, plus a toolbar that also resets the dev-mode sequence.
 */
package com.example.meditech.eVisit;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class AboutAppActivity extends AppCompatActivity {

	private final static int STATUS_BAR_COLOR = R.color.primary;

	private static final String TAG = "MHealth";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about_app);

		Utilities.setStatusBarColor(this, STATUS_BAR_COLOR);

		// Views are looked up by the same IDs as in the dialog layout, so the helpers behave alike
		// in both forms.
		AboutApp.setUpCompanyAppNameTextView(this, findViewById(R.id.line1));
		AboutApp.setUpAppVersionTextView(this, findViewById(R.id.app_version));
		AboutApp.setUpOsVersionTextView(this, findViewById(R.id.os_version));
		AboutApp.setUpCopyrightTextView(this, findViewById(R.id.line4));
		AboutApp.setUpWebsiteLinkTextView(this, findViewById(R.id.link));

		AboutApp.setUpToolbarClickListeners(findViewById(R.id.toolbar));
		AboutApp.setUpBodyClickListeners(findViewById(R.id.body));
	}

	/**
	 * Returns to the previous screen through the normal back handling.
	 */
	public void goBack(View view) {
		onBackPressed();
	}
}
