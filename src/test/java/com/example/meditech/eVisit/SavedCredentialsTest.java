/*
 * Drives the portal activity, the settings screen and cloud logging under Robolectric. It checks
 * that credentials typed on a logon page are offered for saving, stored encrypted in
 * myproviders.json and filled back once the device credential is confirmed. It also checks that a
 * failed sign-on blanks the password fill and logs an event, and that turning saving off, or
 * having no secure lock screen, empties the stored fields. The page helper feeds WebViewClient
 * callbacks and answers the title-attributes script with a data-type, confirm answers the
 * CONFIRM_DEVICE_CREDENTIAL request, and filled reads the fill scripts gathered by
 * RecordingWebView. Logging tests point the config at StubServer and poll its log, and siteRules
 * checks how rule strings are parsed and which one wins.
 */
package com.example.meditech.eVisit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.util.Pair;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.example.meditech.eVisit.models.CloudLogging;
import com.example.meditech.eVisit.models.Config;
import com.example.meditech.eVisit.services.ConfigService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AndroidKeyStoreStandIn;
import stubs.StubServer;

/** Saved sign-on credentials, the settings switch and cloud logging. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = SavedCredentialsTest.RecordingWebView.class)
public class SavedCredentialsTest {
    /**
     * PW contains a double quote and an exclamation mark, so the checks on fill scripts look for
     * JSONObject.quote of it rather than the raw text; every page path is appended to URL.
     */
    private static final String URL = "https://localhost/portal/", USER = "jdoe", PW = "s3cret\"!";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric's WebView runs no JavaScript and records only the last script: this one keeps them all. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every script passed to evaluateJavascript, in call order; the list lives on the shadow,
         * so each WebView has its own and filled reaches it through Shadow.extract.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps the last script and callback recorded, which page reads through
            // getLastEvaluatedJavascript.
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void setUp() {
        // reset returns the host and port the app is pointed at, which acceptEula takes, so each
        // test starts reset with the EULA accepted.
        AppTestSupport.acceptEula(AppTestSupport.reset());
        StubServer.clearLog();
        // This is a static flag that outlives a test; clearing it stops a test starting as if a
        // device-credential confirmation were already under way.
        EncryptUtil.currentlyConfirmingDeviceCredentials = false;
        // A secure lock screen is the default here; one test turns it off.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    @Test
    public void typedCredentialsAreOfferedSavedEncryptedAndFilledIntoTheNextLogonPage() throws Exception {
        writeProviders();
        PortalActivity portal = open();
        page(portal, URL + "logon", "logon");
        // The logon bridge is registered on the WebView under the JavaScript name appLogon; the
        // test calls it by reflection, as the page's script would.
        Object appLogon = shadowOf((WebView) portal.findViewById(R.id.webview)).getJavascriptInterface("appLogon");
        Method typed = appLogon.getClass().getMethod("saveCredentialsJSI", String.class, String.class, String.class);
        // setAccessible lets invoke reach the method even if its declaring class is not public.
        typed.setAccessible(true);
        typed.invoke(appLogon, USER, PW, "localhost");
        // The sign-on request starts but never finishes, as when the form is submitted.
        page(portal, URL + "signon.mthz", null);
        // Reaching the pweb page after the sign-on request is what brings up the save prompt
        // checked next.
        page(portal, URL + "pweb/home", "pweb");

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Accepting the prompt makes the app ask for the device credential with request code 2
        // before it encrypts.
        confirm(portal, 2);
        // The first site's entry holds the site object, then the encrypted id, its IV, the
        // encrypted password and its IV: five items.
        JSONArray saved = new JSONArray(readProviders()).getJSONArray(0);
        assertEquals(5, saved.length());
        // Neither plain value may appear anywhere in the stored entry.
        assertFalse(saved.toString().contains(USER) || saved.toString().contains("s3cret"));
        // Index 3 is the password ciphertext and index 4 its IV.
        assertEquals(PW, EncryptUtil.tryToDecryptData(saved.getString(3), saved.getString(4)));

        ProviderSiteData.getRecentPortals().clear(); // the next start reads myproviders.json
        PortalActivity next = open();
        page(next, URL + "logon", "logon");
        // No fill is sent before the device credential is confirmed.
        assertNull(filled(next));
        // The fill waits for a confirmation requested with code 3.
        confirm(next, 3);
        assertTrue(filled(next).contains(JSONObject.quote(USER)) && filled(next).contains(JSONObject.quote(PW)));
    }

    @Test
    public void aFailedSignOnDoesNotRefillThePasswordAndIsLogged() throws Exception {
        // Only SAVED_CREDENTIAL_FAILED is enabled, for every site.
        config(rule("SAVED_CREDENTIAL_FAILED", "*", "ENABLE"));
        // The credential is confirmed first so tryToEncryptData can produce the ciphertext and IV
        // pairs written below.
        AndroidKeyStoreStandIn.confirmDeviceCredential();
        Pair<String, String> id = EncryptUtil.tryToEncryptData(USER), pw = EncryptUtil.tryToEncryptData(PW);
        writeProviders(id.first, id.second, pw.first, pw.second);
        // commit writes synchronously, so the activity opened next reads the switch as on.
        prefs().edit().putBoolean(SettingsActivity.KEY_SAVE_CREDS, true).commit();
        PortalActivity portal = open();
        page(portal, URL + "logon", "logon");
        confirm(portal, 3);
        assertTrue(filled(portal).contains(JSONObject.quote(PW)));
        // A fill alone posts nothing to the logging server.
        assertTrue(StubServer.loggedEntries().isEmpty());

        page(portal, URL + "signon.mthz", null);
        page(portal, URL + "logon", "logon"); // rejected: the logon page again
        // The second fill still sets the id but assigns an empty string to the password field.
        assertTrue(filled(portal).contains(JSONObject.quote(USER)) && filled(portal).contains("item.value = \"\";"));
        assertFalse(filled(portal).contains("s3cret"));
        // The logged entry carries the siteId extra open() passes.
        assertEquals("site-1", logged("SAVED_CREDENTIAL_FAILED").getJSONObject("siteInfo").getString("id"));
    }

    @Test
    public void switchingSavingOffClearsEverySavedIdAndPassword() throws Exception {
        // Any strings will do: the test only checks that each one ends up empty.
        writeProviders("id", "idIV", "pw", "pwIV");
        prefs().edit().putBoolean(SettingsActivity.KEY_SAVE_CREDS, true).commit();
        TwoStatePreference saving = savingSwitch();
        assertTrue(saving.isEnabled() && saving.isChecked());
        // One click turns the checked switch off.
        saving.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(prefs().getBoolean(SettingsActivity.KEY_SAVE_CREDS, true));
        JSONArray sites = new JSONArray(readProviders());
        // Both site entries stay; only fields 1 to 4, the credential strings, become empty.
        assertEquals(2, sites.length());
        for (int i = 0; i < sites.length(); i++) {
            for (int field = 1; field <= 4; field++) assertEquals("", sites.getJSONArray(i).getString(field));
        }
    }

    @Test
    public void withoutASecureLockScreenSavingIsDisabledAndForcedOff() throws Exception {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        writeProviders("id", "idIV", "pw", "pwIV");
        prefs().edit().putBoolean(SettingsActivity.KEY_SAVE_CREDS, true).commit();
        TwoStatePreference saving = savingSwitch();
        // The switch shows disabled and unchecked although the stored preference is true.
        assertFalse(saving.isEnabled() || saving.isChecked());
        // The forced-off write and the clearing of the file are only seen after the main looper
        // runs.
        shadowOf(getMainLooper()).idle();
        assertFalse(prefs().getBoolean(SettingsActivity.KEY_SAVE_CREDS, true));
        // The stored IV string is gone from the file.
        assertFalse(readProviders().contains("idIV"));
    }

    @Test
    public void theDeviceCheckLogsIsRootedAndEventsTheRulesDoNotEnableAreNotPosted() throws Exception {
        // Build tags of test-keys are what makes the start-up device check report IS_ROOTED.
        ShadowBuild.setTags("test-keys");
        config(rule("IS_ROOTED", "*", "ENABLE"));
        Robolectric.buildActivity(StartActivity.class).setup();
        // No site is chosen at start-up, so the entry carries the no-site id.
        assertEquals("mhealth-logging-no-site", logged("IS_ROOTED").getJSONObject("siteInfo").getString("id"));

        // Only IS_ROOTED is enabled, so this event is not posted and the count stays at one.
        new CloudLogging(new CloudLogging.SiteInfo("site-1", "Clinic One")).log(CloudLogging.Event.SAVED_CREDENTIAL_FAILED);
        assertEquals(1, StubServer.loggedEntries().size());
    }

    @Test
    public void aLoggingHostThatCannotBeReachedIsOnlyLogged() {
        // Nothing listens on port 1 of localhost, so the post cannot connect.
        ConfigService.INSTANCE.setConfig(new Config(new Config.FeatureFlags(true, false),
                new Config.LoggingConfig("localhost:1", "basic-logging", Arrays.asList(rule("IS_ROOTED", "*", "ENABLE")))));
        // No assertion: the test passes as long as the failed post does not escape log.
        new CloudLogging(new CloudLogging.SiteInfo("site-1", "Clinic One")).log(CloudLogging.Event.IS_ROOTED);
    }

    @Test
    public void siteRules() {
        String on = rule("IS_ROOTED", "*", "ENABLE");
        // A GLOBAL disable for every site wins even over an event enable listed after it.
        assertFalse("global disable", canLog("site-1", rule("GLOBAL", "*", "DISABLE"), on));
        // A GLOBAL disable for one site turns logging off for that site.
        assertFalse("site disable", canLog("site-1", on, rule("GLOBAL", "site-1", "DISABLE")));
        assertTrue("other site", canLog("site-2", on, rule("GLOBAL", "site-1", "DISABLE")));
        // Between two rules for the same event, the one listed later decides.
        assertFalse("later rule wins", canLog("site-1", on, rule("IS_ROOTED", "site-1", "DISABLE")));
        assertTrue("later rule wins", canLog("site-1", rule("IS_ROOTED", "site-1", "DISABLE"), on));
        // With no rule for IS_ROOTED the event is not logged.
        assertFalse("no rule", canLog("site-1", rule("SAVED_CREDENTIAL_FAILED", "*", "ENABLE")));
        // Each string here is malformed (no state, lowercase event, lowercase state, an extra
        // field, another prefix) and is dropped, so no rule is left.
        assertFalse("malformed dropped", canLog("site-1", "urn:mhealth:logging:rule:IS_ROOTED:*",
                rule("is_rooted", "*", "ENABLE"), rule("IS_ROOTED", "*", "enable"), on + ":x", "urn:other:logging:rule:IS_ROOTED:*:ENABLE"));
        // The malformed first rule is dropped and the valid one after it still enables logging.
        assertTrue("malformed dropped", canLog("site-1", rule("IS_ROOTED", "*", "ENABLE:x"), on));
    }

    /**
     * Installs the rules, then asks the site's SiteRules whether IS_ROOTED may be logged.
     */
    private static boolean canLog(String site, String... rules) {
        config(rules);
        return new CloudLogging.SiteRules(site).canLogEvent(CloudLogging.Event.IS_ROOTED);
    }

    /**
     * For example rule("IS_ROOTED", "*", "ENABLE") gives
     * urn:mhealth:logging:rule:IS_ROOTED:*:ENABLE; "*" matches every site in the cases above.
     */
    private static String rule(String event, String site, String state) {
        return "urn:mhealth:logging:rule:" + event + ":" + site + ":" + state;
    }

    /**
     * StubServer.start supplies the logging host, so posts land in its log for logged() to read.
     */
    private static void config(String... rules) {
        ConfigService.INSTANCE.setConfig(new Config(new Config.FeatureFlags(true, false),
                new Config.LoggingConfig(StubServer.start(), "basic-logging", Arrays.asList(rules))));
    }

    /** myproviders.json with two sites, each with the saved credential fields given. */
    private void writeProviders(String... credentials) throws Exception {
        JSONArray sites = new JSONArray();
        for (String id : new String[] {"site-1", "site-2"}) {
            // Each entry is an array holding the site object first, then the credential strings in
            // the order given; with none it holds only the site.
            JSONArray item = new JSONArray().put(site(id));
            for (String c : credentials) item.put(c);
            sites.put(item);
        }
        // Replaces any earlier file in the app's files directory.
        Files.writeString(new File(app.getFilesDir(), "myproviders.json").toPath(), sites.toString());
    }

    private static JSONObject site(String id) throws Exception {
        // url is the same URL open() passes to the portal.
        return new JSONObject().put("id", id).put("name0", "Clinic One").put("name1", "").put("name2", "").put("name3", "")
                .put("environment", "live").put("active", "y").put("url", URL).put("logourl", "");
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private String readProviders() throws Exception {
        return Files.readString(new File(app.getFilesDir(), "myproviders.json").toPath());
    }

    private PortalActivity open() {
        // The siteId extra is what ties logged events to site-1.
        Intent intent = new Intent(app, PortalActivity.class).putExtra("url", URL).putExtra("siteId", "site-1").putExtra("startedby", "default");
        return Robolectric.buildActivity(PortalActivity.class, intent).setup().get();
    }

    /** The page at url starts loading and, with a title data-type (null: it does not finish), finishes. */
    private static void page(PortalActivity portal, String url, String type) {
        WebView webView = portal.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        // A start alone, as while a form post is in flight.
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        if (type != null) {
            shadow.getWebViewClient().onPageFinished(webView, url);
            // Finishing a page makes the app ask for the title attributes; the reply's data-type
            // tells it which kind of page loaded.
            assertEquals("TitleHandler.getTitleAttributes();", shadow.getLastEvaluatedJavascript());
            shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(
                    "{\"data-type\":\"" + type + "\",\"data-back\":null,\"data-menu\":null,\"data-android\":null}");
        }
        // Runs the work the callbacks posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }

    /** The latest sign-on form fill the app sent to the page, or null. */
    private static String filled(PortalActivity portal) {
        String last = null;
        for (String script : ((RecordingWebView) Shadow.extract(portal.findViewById(R.id.webview))).scripts) {
            // Fill scripts begin with var signOnForm; the loop keeps the last one sent.
            if (script.startsWith("var signOnForm")) last = script;
        }
        return last;
    }

    /** The app asked for the device credential with requestCode; the user confirms it. */
    private static void confirm(Activity activity, int requestCode) {
        // Fails if the activity started nothing for a result or asked with another request code.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", asked.intent.getAction());
        // The credential is marked confirmed before RESULT_OK is delivered, so the app's key use
        // after the result succeeds.
        AndroidKeyStoreStandIn.confirmDeviceCredential();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
    }

    private static TwoStatePreference savingSwitch() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // The settings fragment is hosted in android.R.id.content.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(SettingsActivity.KEY_SAVE_CREDS);
    }

    /** The entry of the event the stand-in server accepted, waiting (bounded) for LoggingService's thread. */
    private static JSONObject logged(String event) throws Exception {
        // Up to 100 tries 100 ms apart, about ten seconds, before the event is declared missing.
        for (int i = 0; i < 100; i++) {
            for (String body : StubServer.loggedEntries()) {
                JSONObject entry = new JSONObject(body).getJSONObject("entry");
                if (event.equals(entry.getString("event"))) return entry;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(event + " was not logged");
    }
}
