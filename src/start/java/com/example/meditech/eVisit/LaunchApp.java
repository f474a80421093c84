package com.example.meditech.eVisit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.meditech.eVisit.models.Config;
import com.example.meditech.eVisit.services.ConfigService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.AndroidKeyStoreStandIn;
import stubs.StubServer;

/**
 * The start command's harness (not a test): brings up the stand-ins, points the app's settings at
 * them, launches SplashActivity as the launcher would, follows each activity started to the first
 * screen a new user sees, prints its class and texts and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		String host = StubServer.start();
		AndroidKeyStoreStandIn.install();
		System.out.println("Stand-in server (discovery, logos, logging, UMA, documents): https://" + host);

		// Built but never created; it serves only as a Context for the preference and config
		// calls.
		Activity launcher = Robolectric.buildActivity(SplashActivity.class).get();
		Preferences.set(launcher, Preferences.Preference.DATABASE, host);
		ConfigService.INSTANCE.load(launcher);
		Config shipped = ConfigService.INSTANCE.getConfig();
		ConfigService.INSTANCE.setConfig(new Config(shipped.getFeatureFlags(), new Config.LoggingConfig(
				host, shipped.getLogging().getEndpoint(), shipped.getLogging().getRules())));

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		Activity activity;
		// Each started activity is followed in turn. The loop ends at a screen that starts
		// nothing, or at one whose intent names no component, as an implicit view intent does.
		while (true) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			System.out.println("Started: " + screen.getSimpleName());
			activity = Robolectric.buildActivity(screen, intent).setup().get();
			// Runs work posted to the main thread, so an activity started from a posted task is
			// seen too.
			shadowOf(Looper.getMainLooper()).idle();
			// Only the first activity each screen starts is followed.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null || next.getComponent() == null) {
				break;
			}
			intent = next;
		}

		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getName());
		printTexts(root);

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The directory comes from the screens.dir property, with target as the default. It must
		// already exist, or FileOutputStream throws.
		File png = new File(System.getProperty("screens.dir", "target"), "start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Skips whole invisible or gone subtrees; buttons are TextViews, so their labels print
		// too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
