package com.example.meditech.eVisit;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.example.meditech.eVisit.models.CloudLogging;
import com.example.meditech.eVisit.models.Config;
import com.example.meditech.eVisit.services.ConfigService;
import com.example.meditech.eVisit.services.LoggingService;

import java.io.File;
import java.util.ArrayList;

/**
 * Loads the config, runs the device check, sets the discovery database and asks for EULA consent,
 * then opens the last portal used or, with none, the portal selector.
 */
public class StartActivity extends BaseActivity {

	private static final int EULA_REQUEST = 1;

	private static final String PRODUCTION_DATABASE = "discovery.vendor.example";

	/**
	 * Any one of these paths existing counts as rooted.
	 */
	private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before deviceCheckPassed, which reads the feature flags.
		ConfigService.INSTANCE.load(this);
		if (!deviceCheckPassed()) {
			finish();
			return;
		}

		// A stored database setting wins; with none, the production host is used.
		setDatabase(Preferences.get(this, Preferences.Preference.DATABASE, PRODUCTION_DATABASE));

		startActivityForResult(new Intent(this, EulaActivity.class), EULA_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other request code or result only reaches finish() below.
		if (requestCode == EULA_REQUEST && resultCode == Activity.RESULT_OK) {
			ProviderSiteData.importRecentPortals(this);
			ProviderSiteData lastPortal = ProviderSiteData.getRecentPortalsSite(0);
			// The last portal opens only when the selector would list it.
			ArrayList<ProviderSiteData> listed = new ArrayList<>();
			if (lastPortal != null) listed.add(lastPortal);
			// listed holds at most the last portal; the selector's filter decides whether it
			// stays.
			SelectorActivity.filterRecentPortals(listed);

			Intent intent;
			if (!listed.isEmpty()) {
				intent = new Intent(this, PortalActivity.class);
				intent.putExtra("url", lastPortal.getURL());
				intent.putExtra("siteId", lastPortal.getId());
				intent.putExtra("startedby", "default");
			} else {
				intent = new Intent(this, SelectorActivity.class);
			}
			startActivity(intent);
		}

		// Declining the EULA closes the app: nothing else is on the task.
		finish();
	}

	/**
	 * Logs IS_ROOTED when the config enables the check and the device looks rooted; returns false
	 * when the config then prevents loading.
	 */
	private boolean deviceCheckPassed() {
		Config.FeatureFlags flags = ConfigService.INSTANCE.getConfig().getFeatureFlags();
		// A null flag counts as off: the check runs only when the flag is exactly true.
		if (!Boolean.TRUE.equals(flags.getEnableJailbreakCheck()) || !deviceLooksRooted()) {
			return true;
		}
		LoggingService.Companion.getSiteless().log(CloudLogging.Event.IS_ROOTED);
		// A rooted device is always logged, but loading stops only when preventLoadOnJailbreak is
		// true.
		return !Boolean.TRUE.equals(flags.getPreventLoadOnJailbreak());
	}

	private static boolean deviceLooksRooted() {
		// Build.TAGS can be null; "test-keys" marks a build not signed with release keys.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
			return true;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
