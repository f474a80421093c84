/*
 * Follows the launch path from SplashActivity through StartActivity to EulaActivity and checks
 * where the app lands once consent is given. It lands on the selector when there is no usable
 * recent portal, and otherwise on PortalActivity for the last recent one. Intents are passed from
 * one activity to the next through the Robolectric shadows, and the EULA result is delivered back
 * to StartActivity by hand with receiveResult. setUp leaves the EULA version unset, so every start
 * reaches the consent screen. Declining closes the app, an accepted version makes EulaActivity
 * finish at once, and a changed version sends a running selector back to StartActivity.
 */
package com.example.meditech.eVisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


/** The app start and EULA consent. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private String host;

	@Before
	public void setUp() {
		host = AppTestSupport.reset();
		// Only the database preference is stored; the EULA version stays empty, so StartActivity
		// asks for consent.
		Preferences.set(null, Preferences.Preference.DATABASE, host);
	}

	/** Starts the launcher as Android would and follows it to StartActivity's EULA request. */
	private StartActivity startToEula() {
		// The splash only forwards to StartActivity and finishes itself.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
		// By this point the database address is the stored host with an https scheme.
		assertEquals("https://" + host, BaseActivity.getDatabase());
		return start;
	}

	private Intent acceptEula(StartActivity start) {
		ShadowActivity shadow = shadowOf(start);
		// Consent is requested with startActivityForResult, so the request is read from the
		// for-result queue.
		ShadowActivity.IntentForResult eula = shadow.getNextStartedActivityForResult();
		assertEquals(EulaActivity.class.getName(), eula.intent.getComponent().getClassName());
		EulaActivity activity = Robolectric.buildActivity(EulaActivity.class, eula.intent).setup().get();
		// Accepting sets RESULT_OK on EulaActivity.
		activity.confirm(null);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// receiveResult calls StartActivity's onActivityResult with OK; StartActivity then
		// finishes and starts the screen that is returned.
		shadow.receiveResult(eula.intent, Activity.RESULT_OK, new Intent());
		assertTrue(start.isFinishing());
		return shadow.getNextStartedActivity();
	}

	@Test
	public void startWithoutRecentsOpensTheSelector() {
		Intent next = acceptEula(startToEula());
		assertEquals(SelectorActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void startWithARecentPortalOpensItByDefault() throws Exception {
		JSONObject site = new JSONObject().put("id", "site-7").put("url", "https://" + host + "/portal7/");
		// Adding only changes the in-memory list that reset() clears; the export is given an
		// activity that is built but never created, used only as a Context.
		ProviderSiteData.addToRecentPortals(new ProviderSiteData(site, null, null, null, null, null));
		ProviderSiteData.exportRecentPortals(Robolectric.buildActivity(SplashActivity.class).get());
		Intent next = acceptEula(startToEula());
		assertEquals(PortalActivity.class.getName(), next.getComponent().getClassName());
		// startedby is "default" for a portal that start-up opened by itself.
		assertEquals("default", next.getStringExtra("startedby"));
		assertEquals("site-7", next.getStringExtra("siteId"));
		assertEquals("https://" + host + "/portal7/", next.getStringExtra("url"));
	}

	@Test
	public void startOpensTheSelectorWhenTheLastPortalWouldNotBeListed() throws Exception {
		// This entry has an empty url; with it as the last portal, start-up still opens the
		// selector.
		JSONObject dropped = new JSONObject().put("id", "site-7").put("url", "").put("active", "y");
		ProviderSiteData.addToRecentPortals(new ProviderSiteData(dropped, null, null, null, null, null));
		ProviderSiteData.exportRecentPortals(Robolectric.buildActivity(SplashActivity.class).get());
		Intent next = acceptEula(startToEula());
		assertEquals(SelectorActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void eulaDeclineClosesTheAppAndAcceptedVersionSkipsTheScreen() {
		StartActivity start = startToEula();
		ShadowActivity.IntentForResult eula = shadowOf(start).getNextStartedActivityForResult();
		EulaActivity declined = Robolectric.buildActivity(EulaActivity.class, eula.intent).setup().get();
		// Declining returns RESULT_CANCELED and stores no EULA version, which the next line
		// confirms.
		declined.cancel(null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());
		assertEquals("", Preferences.get(null, Preferences.Preference.EULA_VERSION, ""));
		// Earlier started activities are cleared, so the null check below sees only what the
		// cancelled result starts.
		shadowOf(start).clearNextStartedActivities();
		shadowOf(start).receiveResult(eula.intent, Activity.RESULT_CANCELED, new Intent());
		// On decline StartActivity finishes and starts nothing, which closes the app.
		assertTrue(start.isFinishing());
		assertNull(shadowOf(start).getNextStartedActivity());

		AppTestSupport.acceptEula(host);
		EulaActivity skipped = Robolectric.buildActivity(EulaActivity.class).setup().get();
		// With the current version already accepted, EulaActivity finishes during creation with
		// RESULT_OK and never shows its message view.
		assertTrue(skipped.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(skipped).getResultCode());
		assertNull(skipped.findViewById(R.id.message));
	}

	@Test
	public void changedEulaVersionAsksAgainOnResume() {
		// A stored version other than "eula-" plus the current resource counts as not accepted.
		Preferences.set(null, Preferences.Preference.EULA_VERSION, "eula-0");
		SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class).setup().get();
		Intent next = shadowOf(selector).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		// CLEAR_TASK drops the selector's task, so consent begins on a fresh stack.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(selector.isFinishing());

		AppTestSupport.acceptEula(host);
		// Once the current version is stored, the selector stays open.
		SelectorActivity accepted = Robolectric.buildActivity(SelectorActivity.class).setup().get();
		assertFalse(accepted.isFinishing());
	}
}
