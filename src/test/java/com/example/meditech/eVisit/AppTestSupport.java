package com.example.meditech.eVisit;

import android.content.Context;

import androidx.core.content.FileProvider;

import com.example.meditech.eVisit.services.ConfigService;
import com.example.meditech.eVisit.models.Config;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;

import stubs.AndroidKeyStoreStandIn;
import stubs.StubServer;

/** Clears the app's static state between tests and brings up the stand-ins. */
final class AppTestSupport {

	/** Resets the statics, starts the stand-in server and keystore; returns the server's host:port. */
	static String reset() {
		ReflectionHelpers.setStaticField(Preferences.class, "sharedPreferences",
				RuntimeEnvironment.getApplication().getSharedPreferences("com.meditech.PatientPhm", Context.MODE_PRIVATE));
		ReflectionHelpers.setStaticField(ProviderSiteData.class, "recentPortals", new ArrayList<ProviderSiteData>());
		ReflectionHelpers.setStaticField(BaseActivity.class, "devMode", false);
		ReflectionHelpers.setStaticField(BaseActivity.class, "testMode", false);
		SelectorActivity.mLocation = null;
		FeatureSwitch.GoogleCloudFunctions = true;
		EncryptUtil.currentlyConfirmingDeviceCredentials = false;
		// FileProvider keeps its roots from the first test's data directory
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
		ConfigService.INSTANCE.setConfig(Config.Companion.getDefault());
		AndroidKeyStoreStandIn.install();
		String host = StubServer.start();
		BaseActivity.setDatabase(host);
		return host;
	}

	/** Stores consent to the current EULA and points the app's database preference at the stand-in. */
	static void acceptEula(String host) {
		Preferences.set(null, Preferences.Preference.EULA_VERSION, "eula-" + RuntimeEnvironment.getApplication().getString(R.string.eula_version));
		Preferences.set(null, Preferences.Preference.DATABASE, host);
	}
}
