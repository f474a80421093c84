package com.example.meditech.eVisit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown after test mode is switched on; its only exit restarts the app at the selector.
 */
public class TestModeWarningActivity extends AppCompatActivity {

	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dev_mode_warning);

		activity = this;

		Utilities.setStatusBarColor(this, R.color.primary);

		((TextView) findViewById(R.id.toolbartext)).setText(R.string.test_mode_title);
		findViewById(R.id.more).setVisibility(View.GONE);

		Utilities.showMessage(findViewById(R.id.dev_mode_warning).findViewById(R.id.message), R.string.no_title,
			R.string.test_mode_warning, "", Utilities.MessageButton.Close, true);
	}

	public void closeButtonPressed(View v) {
		Intent intent = new Intent(activity, SelectorActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}
}
