package com.example.meditech.eVisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The About screen, the hidden developer and test modes, and the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	/**
	 * Host and port from AppTestSupport.reset(); the privacy-policy test builds its portal address
	 * from it.
	 */
	private String host;

	@Before
	public void setUp() {
		// reset() must run before acceptEula, because it reinstalls the shared preferences that
		// acceptEula writes through.
		host = AppTestSupport.reset();
		AppTestSupport.acceptEula(host);
	}

	/**
	 * Fails with a ClassCastException if the id is not a TextView, and with a NullPointerException
	 * if root has no such view.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Used for both the activity and the dialog, so both forms of the screen must show identical
	 * texts.
	 */
	private static void assertAboutTexts(View root) {
		// The literal has to match the version the build under test shows.
		assertEquals("Version 1.19.1 (62)", text(root, R.id.app_version));
		assertEquals("Android " + Build.VERSION.RELEASE, text(root, R.id.os_version));
		assertTrue(text(root, R.id.line4).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
	}

	@Test
	public void aboutOnAPhoneIsAnActivityWithTheWebsiteLink() {
		// setup() takes the selector through create, start and resume, so it is a live host for
		// AboutApp.
		SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class).setup().get();
		// On the default phone configuration about() starts an activity rather than showing a
		// dialog.
		new AboutApp(selector, selector).about();
		Intent next = shadowOf(selector).getNextStartedActivity();
		assertEquals(AboutAppActivity.class.getName(), next.getComponent().getClassName());

		// The started intent is fed back in to build the About activity, as Android would launch
		// it.
		AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class, next).setup().get();
		View root = about.getWindow().getDecorView();
		assertAboutTexts(root);
		// Clicking the link starts an intent whose data is the website address.
		root.findViewById(R.id.link).performClick();
		assertEquals("https://www.vendor.example", shadowOf(about).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(qualifiers = "large")
	public void aboutOnALargeScreenIsADialog() {
		SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class).setup().get();
		new AboutApp(selector, selector).about();
		assertNull(shadowOf(selector).getNextStartedActivity());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertAboutTexts(dialog.getWindow().getDecorView());
	}

	@Test
	public void longPressSequenceSwitchesDeveloperModeAndCloseReturnsToAFreshSelector() {
		AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
		View line1 = about.findViewById(R.id.line1);
		View copyright = about.findViewById(R.id.line4);

		// A plain click between the steps breaks the sequence.
		line1.performLongClick();
		line1.performClick();
		copyright.performLongClick();
		line1.performLongClick();
		assertFalse(BaseActivity.devModeActive());

		copyright.performLongClick();
		line1.performLongClick();
		assertTrue(BaseActivity.devModeActive());
		// Turning developer mode on also points the app at the development discovery address,
		// replacing the host set in setUp.
		assertEquals("https://dev-discovery.vendor.example", BaseActivity.getDatabase());
		// The About screen finishes itself and starts the developer-mode warning in its place.
		assertTrue(about.isFinishing());
		Intent warning = shadowOf(about).getNextStartedActivity();
		assertEquals(DevModeWarningActivity.class.getName(), warning.getComponent().getClassName());

		DevModeWarningActivity screen = Robolectric.buildActivity(DevModeWarningActivity.class, warning).setup().get();
		assertEquals(screen.getString(R.string.dev_mode_title), text(screen.getWindow().getDecorView(), R.id.toolbartext));
		screen.findViewById(R.id.message_close).performClick();
		assertFreshSelector(shadowOf(screen).getNextStartedActivity());

		// Developer and test modes survive recreation; screenshots are allowed in them.
		SelectorActivity selector = Robolectric.buildActivity(SelectorActivity.class).setup().recreate().get();
		assertTrue(BaseActivity.devModeActive());
		assertEquals(0, selector.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Test
	public void longPressOnVersionSwitchesTestModeAndCloseReturnsToAFreshSelector() {
		SelectorActivity normal = Robolectric.buildActivity(SelectorActivity.class).setup().get();
		// In normal mode the selector's window has FLAG_SECURE set; the later assertion shows
		// developer mode clears it.
		assertTrue((normal.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0);

		AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
		// A single long press on the version text toggles test mode; no sequence is needed.
		about.findViewById(R.id.app_version).performLongClick();
		assertTrue(BaseActivity.testModeActive());
		Intent warning = shadowOf(about).getNextStartedActivity();
		assertEquals(TestModeWarningActivity.class.getName(), warning.getComponent().getClassName());

		TestModeWarningActivity screen = Robolectric.buildActivity(TestModeWarningActivity.class, warning).setup().get();
		View root = screen.getWindow().getDecorView();
		assertEquals(screen.getString(R.string.test_mode_title), text(root, R.id.toolbartext));
		assertEquals(screen.getString(R.string.test_mode_warning), text(root, R.id.message_text));
		screen.findViewById(R.id.message_close).performClick();
		assertFreshSelector(shadowOf(screen).getNextStartedActivity());

		// A second long press switches it off and goes straight back to the selector.
		AboutAppActivity again = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
		again.findViewById(R.id.app_version).performLongClick();
		assertFalse(BaseActivity.testModeActive());
		assertFreshSelector(shadowOf(again).getNextStartedActivity());
	}

	/**
	 * Both the target and the exact flags are checked, so any extra flag on the intent fails the
	 * test.
	 */
	private static void assertFreshSelector(Intent intent) {
		assertEquals(SelectorActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
	}

	@Test
	public void privacyPolicyLinkOpensThePolicyPage() {
		// The portal address is built from the host that reset() returned.
		Intent start = new Intent().putExtra("url", "https://" + host + "/portal1/").putExtra("siteId", "none");
		PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, start).setup().get();
		portal.findViewById(R.id.privacy_policy_textview).performClick();
		Intent policy = shadowOf(portal).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		// The policy address comes from a string resource, not from the portal that is shown.
		assertEquals(portal.getString(R.string.privacy_policy_url), policy.getDataString());
	}
}
