package com.example.meditech.eVisit;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shown after test mode is switched on: the developer-mode warning screen with the test-mode
 * texts; its only exit, Close, restarts the app at the selector.
 */
public class TestModeWarningActivity extends DevModeWarningActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.toolbartext)).setText(R.string.test_mode_title);

		// showMessage looks up R.id.message again under this view; findViewById also matches the
		// view itself.
		Utilities.showMessage(findViewById(R.id.dev_mode_warning).findViewById(R.id.message), R.string.no_title,
			R.string.test_mode_warning, "", Utilities.MessageButton.Close, true);
	}
}
