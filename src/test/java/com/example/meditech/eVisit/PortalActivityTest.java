/*
 * Exercises PortalActivity, the WebView screen for one portal. It calls the WebViewClient, the
 * WebChromeClient and the MHealth and AppDownload JavaScript interfaces directly, as a page would,
 * and reads the results from Robolectric shadows. start() lists a site in the recents and launches
 * the activity with its url, siteId and startedby extras. Each test then drives page events,
 * messages, dialogs, permission results and activity results, and checks the views shown, the
 * intents started and what the WebView loaded or ran. Work that the activity posts to the main
 * looper happens only after idle(); results that arrive later, such as a file write or a fetched
 * document, are polled for with short sleeps.
 */
package com.example.meditech.eVisit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.example.meditech.eVisit.services.PrintService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    /**
     * Set by start(), or inline by a test that builds its own launch; the helpers below read them,
     * so one of the two must run first.
     */
    private String host;
    private String portalUrl;
    /**
     * Kept so tests can deliver new intents and pause or resume the running activity.
     */
    private ActivityController<PortalActivity> controller;
    private PortalActivity activity;
    private WebView webview;

    @Before
    public void setUp() {
        host = AppTestSupport.reset();
        AppTestSupport.acceptEula(host);
    }

    /**
     * Listing the site in the recents gives the splash screen its name, as the first test checks.
     */
    private void start(String startedBy) throws Exception {
        portalUrl = "https://" + host + "/bos-gen/portal";
        ProviderSiteData site = new ProviderSiteData(new JSONObject().put("id", "bos-gen").put("url", portalUrl)
                .put("logourl", "").put("name0", "Boston General Hospital").put("name1", "Boston, MA").put("name2", ""),
                null, null, null, null, null);
        ProviderSiteData.addToRecentPortals(site);
        // startedby is "portalselector" or "default" across these tests; the SSL test uses
        // "default".
        controller = Robolectric.buildActivity(PortalActivity.class, new Intent(Intent.ACTION_MAIN)
                .putExtra("url", portalUrl).putExtra("siteId", "bos-gen").putExtra("startedby", startedBy));
        activity = controller.setup().get();
        webview = activity.findViewById(R.id.webview);
    }

    private WebViewClient client() {
        // These are the clients the activity set on its WebView, so calling them runs the app's
        // own handlers.
        return shadowOf(webview).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(webview).getWebChromeClient();
    }

    private PortalActivity.JavascriptMHealthInterface mhealth() {
        // Returns the object the activity registered under the name "MHealth", the bridge that
        // page script calls.
        return (PortalActivity.JavascriptMHealthInterface) shadowOf(webview).getJavascriptInterface("MHealth");
    }

    // The page finishes loading and TitleHandler.getTitleAttributes() answers json
    private void finishPage(String url, String json) {
        client().onPageFinished(webview, url);
        // onPageFinished asks the page for its title attributes with evaluateJavascript; answering
        // the stored callback with json and then idling applies that answer to the views.
        assertEquals("TitleHandler.getTitleAttributes();", shadowOf(webview).getLastEvaluatedJavascript());
        shadowOf(webview).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
        idle();
    }

    private static void idle() {
        // Runs everything queued on the main looper; needed after callbacks that post their UI
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only the url and the main-frame flag vary; every request is a GET with a user gesture and no
     * redirect.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "text/html"); }
        };
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void clickDialog(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        // Idling lets the work posted by the button's click handler finish.
        idle();
    }

    @Test
    public void titleAnswersSetToolbarFooterAndSplash() throws Exception {
        start("portalselector");
        View toolbar = activity.findViewById(R.id.toolbar_portal);
        // Starting the first page shows the splash with the site's name and hides the WebView
        // until the title answer arrives; the empty third name line stays hidden.
        client().onPageStarted(webview, portalUrl, null);
        assertEquals(View.VISIBLE, visibility(R.id.logon_splash_screen));
        assertEquals(View.GONE, visibility(R.id.webview));
        assertEquals("Boston General Hospital", text(activity.getWindow().getDecorView(), R.id.logon_splash_line1));
        assertEquals(View.GONE, visibility(R.id.logon_splash_line3));

        // A logon page with a back label and data-menu "false" shows the toolbar with that label
        // and no menu, and keeps the privacy footer hidden.
        finishPage(portalUrl, "{\"data-type\":\"logon\",\"data-back\":\"Back\",\"data-menu\":\"false\",\"data-android\":null}");
        assertEquals(View.GONE, visibility(R.id.logon_splash_screen));
        assertEquals(View.VISIBLE, visibility(R.id.webview));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("Back", text(toolbar, R.id.toolbartext_left));
        assertEquals(View.GONE, toolbar.findViewById(R.id.more).getVisibility());
        assertEquals(View.GONE, visibility(R.id.privacy_policy_container));

        // A pweb page hides the toolbar and shows the privacy footer and its border.
        finishPage(portalUrl + "/home", "{\"data-type\":\"pweb\",\"data-back\":null,\"data-menu\":null,\"data-android\":null}");
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.privacy_policy_container));
        assertEquals(View.VISIBLE, visibility(R.id.border));
        // After the first page has been shown, a later page start does not bring the splash back.
        client().onPageStarted(webview, portalUrl + "/next", null);
        assertEquals(View.GONE, visibility(R.id.logon_splash_screen));

        // A "null" answer falls back to the return text and the app name.
        finishPage(portalUrl + "/plain", "null");
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(activity.getString(R.string.return_text), text(toolbar, R.id.toolbartext_left));
        assertEquals(activity.getString(R.string.app_name), text(toolbar, R.id.toolbartext));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as drawn
    public void toolbarTextsSitSideBySideOnAPhoneScreen() throws Exception {
        start("portalselector");
        finishPage(portalUrl, "{\"data-type\":\"logon\",\"data-back\":\"Locations\",\"data-menu\":\"true\",\"data-android\":null}");
        View toolbar = activity.findViewById(R.id.toolbar_portal);
        TextView back = toolbar.findViewById(R.id.toolbartext_left), title = toolbar.findViewById(R.id.toolbartext);
        // Density turns dp into pixels, so the toolbar is measured at 360 by 56 dp, a phone-width
        // bar.
        float dp = activity.getResources().getDisplayMetrics().density;
        for (String text : new String[] {"Pinecrest Sign In", "Pinecrest Regional Medical Center Patient Portal Sign In"}) {
            title.setText(text); // the page's title
            toolbar.measure(View.MeasureSpec.makeMeasureSpec((int) (360 * dp), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((int) (56 * dp), View.MeasureSpec.EXACTLY));
            toolbar.layout(0, 0, toolbar.getMeasuredWidth(), toolbar.getMeasuredHeight());
            // The back icon, back label, title and menu must follow left to right without
            // overlapping.
            assertTrue(toolbar.findViewById(R.id.back).getRight() <= back.getLeft() && back.getRight() <= title.getLeft());
            assertTrue(title.getRight() <= toolbar.findViewById(R.id.more).getLeft());
            // The back label is never cut; the title is cut only for the longer sample, and the
            // 20-character threshold tells the two apart (17 characters versus more than 50).
            assertEquals(text, 0 == back.getLayout().getEllipsisCount(0), true);
            assertEquals(text, text.length() > 20, title.getLayout().getEllipsisCount(0) > 0); // a long title is cut short
        }
    }

    @Test
    public void aSiteMissingFromTheRecentsStillLoadsItsPages() throws Exception {
        // The device is secure and saving credentials is on, but unlike start() this test never
        // lists the site in the recents.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(SettingsActivity.KEY_SAVE_CREDS, true).commit();
        portalUrl = "https://" + host + "/bos-gen/portal";
        controller = Robolectric.buildActivity(PortalActivity.class, new Intent(Intent.ACTION_MAIN)
                .putExtra("url", portalUrl).putExtra("siteId", "bos-gen").putExtra("startedby", "default"));
        activity = controller.setup().get();
        webview = activity.findViewById(R.id.webview);
        // A null from shouldInterceptRequest lets the WebView load the portal's own page normally.
        assertNull(client().shouldInterceptRequest(webview, request(portalUrl, true)));
        finishPage(portalUrl, "{\"data-type\":\"logon\",\"data-back\":null,\"data-menu\":null,\"data-android\":null}");
        assertEquals(View.VISIBLE, visibility(R.id.webview));
        // Without a preceding umastart, an umaresult link that arrives as a new intent leaves the
        // portal as the last address loaded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + "/mhealth/umaresult?code=abc")));
        assertEquals(portalUrl, shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    public void errorMessageWithRetry() throws Exception {
        start("portalselector");
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        String failed = portalUrl + "/signon";
        // An error on a subframe request shows no message.
        client().onReceivedError(webview, request(portalUrl + "/frame", false), error);
        assertEquals(View.GONE, visibility(R.id.message));

        // The same error on the main frame shows the unable-to-connect message and the toolbar
        // retry; retry reloads the address that failed, not the portal root.
        client().onReceivedError(webview, request(failed, true), error);
        assertEquals(View.VISIBLE, visibility(R.id.message));
        assertEquals(View.VISIBLE, visibility(R.id.toolbar_portal_retry));
        assertEquals(activity.getString(R.string.error_unableToConnect_title), text(activity.findViewById(R.id.message), R.id.message_title));
        activity.findViewById(R.id.message_retry).performClick();
        assertEquals(failed, shadowOf(webview).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughHistoryThenToTheSelectorAtTheTaskRoot() throws Exception {
        start("portalselector");
        // Two history entries give the WebView somewhere to go back to, so the first back goes
        // back inside it and the activity stays open.
        shadowOf(webview).pushEntryToHistory(portalUrl);
        shadowOf(webview).pushEntryToHistory(portalUrl + "/next");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webview).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Once the activity is marked as task root, back starts the selector and finishes the
        // portal.
        shadowOf(activity).setIsTaskRoot(true);
        activity.onBackPressed();
        assertEquals(SelectorActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sslCancelChangesPortal() throws Exception {
        start("default");
        // A one-element array lets the anonymous handler record that cancel was called.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() { cancelled[0] = true; }
        };
        SslCertificate certificate = new SslCertificate("localhost", "Unknown CA", "2020-01-01", "2030-01-01");
        client().onReceivedSslError(webview, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, portalUrl));
        // The dialog's negative button cancels the load, stores RecentPortals as the selector mode
        // and leaves for the selector.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(cancelled[0]);
        assertEquals("RecentPortals", Preferences.get(activity, Preferences.Preference.SELECTOR_MODE, ""));
        assertEquals(SelectorActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationMessagesLinksAndSendToPWeb() throws Exception {
        start("portalselector");
        // Messages arrive as JSON strings with type, msg and, for some, value, as page script
        // would send them.
        mhealth().sendMessage("{\"type\":\"navigation\",\"msg\":\"enterUrlSelector\"}");
        Intent intent = nextStarted();
        assertEquals(SelectorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("fromportal", intent.getStringExtra("navigation"));

        // externalUrl opens the address outside the app with a browsable VIEW intent.
        mhealth().sendMessage("{\"type\":\"navigation\",\"msg\":\"externalUrl\",\"value\":\"https://" + host + "/help\"}");
        intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://" + host + "/help", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));

        // pwebCommGiveUp shows the connection-dropped message with retry once the posted work
        // runs.
        mhealth().sendMessage("{\"type\":\"navigation\",\"msg\":\"pwebCommGiveUp\"}");
        idle();
        assertEquals(activity.getString(R.string.error_portalConnDropped_title), text(activity.findViewById(R.id.message), R.id.message_title));
        assertEquals(View.VISIBLE, visibility(R.id.message_retry));

        // mailto and tel links return true, so the WebView doesn't load them, and become SENDTO
        // and DIAL intents; a portal address returns false and loads in the WebView.
        assertTrue(client().shouldOverrideUrlLoading(webview, request("mailto:help@example.org", true)));
        intent = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:help@example.org", intent.getDataString());
        assertTrue(client().shouldOverrideUrlLoading(webview, request("tel:5551234", true)));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        assertEquals(2, shadowOf(webview).getReloadInvocations());
        assertFalse(client().shouldOverrideUrlLoading(webview, request(portalUrl + "/x", true)));

        // The message carries an apostrophe, double quotes, a newline and a backslash, all of
        // which must come through the script intact.
        new Messenger(activity, webview).sendToPWeb("portal", "event", "it's \"done\"\n", "0", "back\\slash");
        idle();
        String js = shadowOf(webview).getLastEvaluatedJavascript(); // run as script, not loaded as an address
        assertTrue(js.startsWith("if(window.isMobileStringified)"));
        // The detail is a single-quoted JavaScript literal holding JSON: unquote it and read it back
        String literal = js.substring(js.indexOf("detail:'") + 8, js.indexOf("'}));"));
        StringBuilder unquoted = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            // Each backslash is dropped and the character after it is kept, so the three
            // characters backslash, backslash, n become backslash, n, which the JSON parser then
            // reads as a newline.
            unquoted.append(literal.charAt(literal.charAt(i) == '\\' ? ++i : i));
        }
        JSONObject detail = new JSONObject(unquoted.toString());
        assertEquals("it's \"done\"\n", detail.getString("msg"));
        assertEquals("back\\slash", detail.getString("reason"));
    }

    @Test
    public void blobDownloadIsWrittenThroughCreateDocument() throws Exception {
        start("portalselector");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // The listener answers a blob address by loading a javascript address that contains the
        // blob in single quotes.
        shadowOf(webview).getDownloadListener().onDownloadStart("blob:https://" + host + "/b1", "ua", "", "application/pdf", 9);
        assertTrue(shadowOf(webview).getLastLoadedUrl().contains("'blob:https://" + host + "/b1'"));

        byte[] data = "%PDF-1.4\n".getBytes();
        ((PortalActivity.JavascriptDownloadInterface) shadowOf(webview).getJavascriptInterface("AppDownload"))
                .getDataFromDataURL("data:application/pdf;base64," + Base64.encodeToString(data, Base64.NO_WRAP), "application/pdf");
        // A save location is requested through CREATE_DOCUMENT, with document.pdf suggested using
        // the pdf mapping added above.
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("document.pdf", create.intent.getStringExtra(Intent.EXTRA_TITLE));

        // A real file in the cache directory serves as the chosen location, so the written bytes
        // can be read back.
        File saved = new File(activity.getCacheDir(), "saved.pdf");
        assertTrue(saved.createNewFile());
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        ArrayList<View> open = new ArrayList<>(); // the snackbar's Open, once the file is written
        // The write completes later, so the test polls up to 100 times at 50 ms, about 5 seconds,
        // for the snackbar's Open action.
        for (int i = 0; i < 100 && open.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
            activity.getWindow().getDecorView().findViewsWithText(open, activity.getString(R.string.open_file), View.FIND_VIEWS_WITH_TEXT);
        }
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        // Open views the saved file's own uri.
        open.get(0).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(saved), view.getData());
    }

    @Test
    public void fileChooserWithStorageConsentDeclinedThenAccepted() throws Exception {
        start("portalselector");
        // Even with "denied" stored, the chooser first asks for consent; declining keeps "denied"
        // and answers the page's callback with null.
        Preferences.set(activity, Preferences.Preference.STORAGE_ALLOWED, "denied");
        // Starts as a non-null marker, so the null check proves the callback ran.
        Uri[][] received = {{Uri.EMPTY}};
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;

        chrome().onShowFileChooser(webview, callback, null);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(received[0]);
        assertEquals("denied", Preferences.get(activity, Preferences.Preference.STORAGE_ALLOWED, ""));

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // A camera app is registered so the chooser can offer a capture intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        chrome().onShowFileChooser(webview, callback, null);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("accepted", Preferences.get(activity, Preferences.Preference.STORAGE_ALLOWED, ""));
        // The grant is delivered under request code 6, after which the chooser starts.
        activity.onRequestPermissionsResult(6, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The capture intent is the first initial intent, and its output uri comes from the app's
        // file provider.
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.meditech.fileprovider", photo.getAuthority());
        // RESULT_OK with no data hands the page the photo uri that the camera was told to write.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, received[0]);
    }

    @Test
    public void cameraAndMicrophoneGrantedThenDenied() throws Exception {
        start("portalselector");
        String[] answer = {null};
        // One-element arrays let the anonymous request record its answer and change its resources
        // between rounds.
        String[][] asked = {{PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE}};
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(portalUrl); }
            public String[] getResources() { return asked[0]; }
            public void grant(String[] resources) { answer[0] = "grant " + resources.length; }
            public void deny() { answer[0] = "deny"; }
        };
        chrome().onPermissionRequest(request);
        // Allowing in the dialog requests Android permissions under code 3; once both are granted,
        // both resources pass to the page.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("grant 2", answer[0]);

        chrome().onPermissionRequest(request);
        // Refusing in the dialog denies the page's request.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("deny", answer[0]);

        asked[0] = new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}; // the microphone alone
        chrome().onPermissionRequest(request);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("grant 2", answer[0]);
    }

    @Test
    public void printWithAndWithoutHtml() throws Exception {
        // Robolectric's WebView neither takes focus nor makes a print adapter: what shows is which WebView is printed
        start("portalselector");
        finishPage(portalUrl, "null");
        PrintService printService = PrintService.Companion.getShared();
        // An empty html string and the no-argument form both leave htmlWebView null, since neither
        // sets up a separate WebView.
        mhealth().print("");
        mhealth().print();
        idle();
        assertNull(ReflectionHelpers.getField(printService, "htmlWebView"));

        // With html, PrintService keeps its own WebView loaded with that markup; finishing that
        // page and idling clears the field.
        mhealth().print("<html><body>Visit summary</body></html>");
        WebView printed = ReflectionHelpers.getField(printService, "htmlWebView");
        assertEquals("<html><body>Visit summary</body></html>", shadowOf(printed).getLastLoadDataWithBaseURL().data);
        shadowOf(printed).getWebViewClient().onPageFinished(printed, "about:blank");
        idle();
        assertNull(ReflectionHelpers.getField(printService, "htmlWebView"));
    }

    @Test
    public void umaStartAppLinkAndModalDocument() throws Exception {
        start("portalselector");
        // umastart is intercepted: a response is returned, the authorize address with the same
        // query opens in the browser, a UMASESSION cookie is set for the portal and the redirect
        // message is shown.
        WebResourceResponse response = client().shouldInterceptRequest(webview, request(portalUrl + "/umastart?client=mhealth", true));
        assertNotNull(response);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://" + host + "/idp/authorize?client=mhealth", browser.getDataString());
        assertTrue(CookieManager.getInstance().getCookie(portalUrl).contains("UMASESSION="));
        assertEquals(activity.getString(R.string.auth_redirect_title), text(activity.findViewById(R.id.message), R.id.message_title));

        // The returning umaresult link is loaded at the host root with its query kept.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + "/mhealth/umaresult?code=abc&state=1")));
        assertEquals("https://" + host + "/umaresult?code=abc&state=1", shadowOf(webview).getLastLoadedUrl());

        // A new-window link with openModally=true: the document is fetched with the session cookie and viewed
        webview.loadUrl(portalUrl + "/home");
        WebView.WebViewTransport transport = webview.new WebViewTransport();
        // onCreateWindow hands the new WebView back through the transport carried in the message.
        assertTrue(chrome().onCreateWindow(webview, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView window = transport.getWebView();
        // A link with openModally=true is taken over by the app rather than loaded in the new
        // window.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window,
                request("https://" + host + "/docs/summary.pdf?openModally=true", true)));
        Intent viewer = null;
        // The document arrives later, so the test polls for the viewer intent as in the download
        // test.
        for (int i = 0; i < 100 && viewer == null; i++) {
            Thread.sleep(50);
            idle();
            viewer = nextStarted();
        }
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer gets a file-provider uri with read permission rather than a file path.
        assertEquals("com.meditech.fileprovider", viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File document = new File(activity.getCacheDir(), "documents/summary.pdf");
        // The cached copy under documents/ must match stubs/docs/summary.pdf byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/docs/summary.pdf")), Files.readAllBytes(document.toPath()));

        // Pausing and resuming deletes the cached document.
        controller.pause().resume();
        assertFalse(document.exists());
    }
}
