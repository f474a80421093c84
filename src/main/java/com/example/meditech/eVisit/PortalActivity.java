/*
 * Hosts a provider portal in a WebView and keeps the native views around it in step with whichever
 * page is loaded. The WebViewClient switches between the logon splash, the portal view and a
 * message view. After each load it injects asset scripts and reads the page's title attributes;
 * their data-type decides the toolbar, whether saved credentials are filled in, and whether newly
 * entered ones are offered for saving. Credentials arrive through a JavaScript bridge, are
 * encrypted behind device-credential checks, and are written into the recent portals list. Other
 * callbacks cover blob downloads, file and camera uploads, media permissions, printing, UMA
 * redirects returned by app link, and back navigation.
 */
package com.example.meditech.eVisit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;

import com.example.meditech.eVisit.helpers.AppIntentHelper;
import com.example.meditech.eVisit.helpers.DocumentHelper;
import com.example.meditech.eVisit.helpers.PermissionHelper;
import com.example.meditech.eVisit.helpers.UmaHelper;
import com.example.meditech.eVisit.models.CloudLogging;
import com.example.meditech.eVisit.services.GetImageFromUrl;
import com.example.meditech.eVisit.services.LoggingService;
import com.example.meditech.eVisit.services.PrintService;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the warning raised where backHandler's boolean result is ignored, as in onBackPressed
 * and backButtonPressed.
 */
@SuppressWarnings("UnusedReturnValue")
public class PortalActivity extends BaseActivity {

    /**
     * Holds only the connection-failed snackbar created in messageHandler, so dismissSnack can
     * remove it before the next URL is handled or a newer status message arrives; the download
     * snackbars are not stored here.
     */
    private Snackbar snack;

    /**
     * Request code that onActivityResult accepts and then does nothing with.
     */
    private static final int IGNORE     = 0;
    /**
     * Used both as the permission request code and as the activity result code, so
     * onRequestPermissionsResult and onActivityResult each branch on this same value for the
     * upload flow.
     */
    private static final int IMAGE_UPLOAD = 6;
    /**
     * Result code of the ACTION_CREATE_DOCUMENT picker started by onDownloadData; onActivityResult
     * then writes downloadData to the chosen location.
     */
    private static final int DOWNLOAD_FILE_INTENT_RESPONSE = 99;

    /**
     * Set in onCreate from the screen layout size bits; true for large and extra-large layouts.
     */
    Boolean             m_isLargeScreen = true;
    /**
     * Created in onCreate and bound to the WebView; initMessenger is called again after every page
     * finishes loading.
     */
    private Messenger   m_msg;

    private static final int STATUS_BAR_COLOR = R.color.blackHeader;

    /**
     * The recent-portal entry that matches siteID, or null when getPortal finds no match; the
     * splash branding and UMA result handling skip their work when it is null, while the
     * credential methods read and write it directly and expect it to be set.
     */
    private ProviderSiteData    portal;

    private AboutApp            m_about;
    private WebView             webview;
    private Context             m_context;
    /**
     * Starts as the portal URL from the intent, and onReceivedError replaces it with the failing
     * main-frame URL so that a retry reloads what failed. Its host is the one that logon pages and
     * captured credentials are compared against.
     */
    private String              mUrl = "";
    /**
     * Set when a main-frame load fails; while it is set, onPageFinished skips script injection and
     * attribute processing. Retry and back navigation clear it.
     */
    private Boolean             m_pageerror = false;
    /**
     * Set when a page whose last path segment is signon.mthz starts loading and cleared when a
     * pweb page is reached; while it is set, injectCredentials fills a blank password and logs the
     * failure.
     */
    private Boolean             signOnAttemptFailed = false;
    private String              siteID = "";
    private String              m_startedby = "";
    /**
     * saveCredentials turns on credential capture; defaultCredentials means the user has opted in,
     * so saved values are filled in automatically and new ones are saved without a prompt. Both
     * are set only in maybeEnableCredentialSaving.
     */
    private boolean             saveCredentials = false;
    private boolean             defaultCredentials = false;
    /**
     * While true, using saved credentials always goes through the explicit authentication screen;
     * it is cleared once a pweb page loads or the RC_AUTH_TO_USE result arrives.
     */
    private boolean             firstLogonForThisPortal = true;
    /**
     * One-shot flag: the next onPageStarted consumes it instead of showing the splash, which keeps
     * reloads and back navigation from flashing the splash screen.
     */
    private boolean             suppressLogonSplash= false;
    /**
     * True from the start of saveCredentials until that method stores the values or gives up;
     * maybeUseSavedCredentials keeps postponing itself while it is true.
     */
    private boolean             savingCredentials = false;
    /**
     * True from onStart until onResume; the RC_AUTH_TO_USE branch of onActivityResult uses it to
     * choose between injecting and updating the view now, or only updating flags.
     */
    private boolean             activityStarting = false;
    /**
     * The data-type of the current page, which stays empty until the first attributes arrive. The
     * value "pweb" turns off the splash, error pages, back navigation and the portal toolbar.
     */
    private String              pageType = "";
    /**
     * Raw data-back, data-menu and data-android attribute strings; a missing attribute reads as an
     * empty string and a JSON null reads as the literal "null", and the toolbar helpers treat
     * these two cases differently.
     */
    private String              pageBackButton, pageMenu, pageAndroidAccess;
    private View                m_toolbar, accessingPortalView;
    /**
     * The pending file chooser callback; each request is answered exactly once, with null when
     * nothing is picked, before the field is cleared or replaced.
     */
    private ValueCallback<Uri[]> uploadMessage;
    private Activity            activity;

    /**
     * Encrypted user ID, password and their IVs, copied from the portal by
     * maybeUseSavedCredentials and carried through instance state so that the RC_AUTH_TO_USE
     * result can still inject them.
     */
    private String              encryptedID, encryptedIDIV, encryptedPW, encryptedPWIV;
    /**
     * Bytes of a blob download, held while the user chooses where to save them; cleared on cancel,
     * on picker failure and after ExportFile finishes.
     */
    private byte[]              downloadData;
    private final UmaHelper     umaHelper = new UmaHelper();
    private final PermissionHelper permissionHelper = new PermissionHelper(this);
    /**
     * Final, and it needs the activity, so it is built in the constructor instead of at its
     * declaration.
     */
    private final DocumentHelper documentHelper;

    /**
     * activityStarting is raised here and lowered in onResume, which marks the window in which
     * activity results are delivered to a restarting activity.
     */
    @Override
    protected void onStart() {
        activityStarting = true;
        documentHelper.cleanup();
        super.onStart();
    }

    /**
     * Stores the credential, page-attribute and site fields so that a recreated activity can still
     * draw the right toolbar and inject credentials after authentication returns.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);

        out.putString("encryptedID", encryptedID);
        out.putString("encryptedIDIV", encryptedIDIV);
        out.putString("encryptedPW", encryptedPW);
        out.putString("encryptedPWIV", encryptedPWIV);
        out.putString("pageType", pageType);
        out.putString("pageBackButton", pageBackButton);
        out.putString("pageMenu", pageMenu);
        out.putString("pageAndroidAccess", pageAndroidAccess);
        out.putString("siteId", siteID);
    }

    /**
     * Every key written by onSaveInstanceState is read back here; this runs after onCreate, so
     * siteID replaces the value onCreate read from the intent extras.
     */
    @Override
    public void onRestoreInstanceState(Bundle save) {
        super.onRestoreInstanceState(save);

        encryptedID = save.getString("encryptedID");
        encryptedIDIV = save.getString("encryptedIDIV");
        encryptedPW = save.getString("encryptedPW");
        encryptedPWIV = save.getString("encryptedPWIV");
        pageType = save.getString("pageType");
        pageBackButton = save.getString("pageBackButton");
        pageMenu = save.getString("pageMenu");
        pageAndroidAccess = save.getString("pageAndroidAccess");
        siteID = save.getString("siteId");
    }

    public PortalActivity() {
        this.documentHelper = new DocumentHelper(PortalActivity.this);
    }

    /**
     * Code for the microphone and camera request made on behalf of a page; the page's
     * PermissionRequest is kept in m_permissionRequest until the result arrives, and is then
     * granted or denied.
     */
    private static final int MY_PERMISSIONS_REQUEST_VIDEOAUDIO = 3;

    private PermissionRequest m_permissionRequest;

    /**
     * Result code of the settings screen; its return re-reads the credential-saving setting.
     */
    private static final int SETTINGS_ACCESSED_REQUEST_CODE = 4;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, except in dev
        // and test modes.
        if (!devModeActive() && !testModeActive()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_portal);

        getIntentExtras();
        activity = this;

        getPortal(siteID, activity);

        setUpLogonSplashScreen();

        View privacyPolicy = findViewById(R.id.privacy_policy_textview);

        privacyPolicy.setOnClickListener(v -> AppIntentHelper.INSTANCE.openPrivacyPolicy(this));

        m_isLargeScreen = isLargeScreen(this);

        maybeEnableCredentialSaving();

        m_context = this;

        webview = findViewById(R.id.webview);

        // Leaves the WebView out of the system autofill framework; portal fields are filled only
        // by the script from defaultCredentialsScript.
        webview.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);

        final WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);

        // Appends an app token to the default user agent; the UMA fetch in shouldInterceptRequest
        // reads this full string back so that its request matches the WebView's.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " [MTMobileApp/MHealth-Android;Ver/1.19.1.62]");
        Log.i("MHealth", "User agent string = " + webSettings.getUserAgentString());

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Lets page media start playing without a tap first.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        m_msg = new Messenger(this, webview);

        @SuppressWarnings("deprecation") CookieManager cookieManager = CookieManager.getInstance();
        // Lets this WebView store and send third-party cookies.
        cookieManager.setAcceptThirdPartyCookies(webview, true);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);

                m_msg.initMessenger();
                Log.i("MHealth", "Web page has finished loading: " + url);

                // Populate the middle toolbar with the web page's title
                TextView toolbartext = findViewById(R.id.toolbartext);
                toolbartext.setText(view.getTitle());

                if (!m_pageerror) {
                    // TitleHandler.js is evaluated before processWebPageAttributes, whose call to
                    // TitleHandler.getTitleAttributes depends on it.
                    loadAndEvaluateJavascriptFile("TitleHandler.js");
                    loadAndEvaluateJavascriptFile("ReplaceChildren.js");
                    loadAndEvaluateJavascriptFile("SwizzlePrint.js");
                    processWebPageAttributes(url);
                }

            }

            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);

                Uri uri = Uri.parse(url);
                if ("signon.mthz".equalsIgnoreCase(uri.getLastPathSegment())) {
                    signOnAttemptFailed = true;
                }

                // pageType still describes the previous page here, because the new attributes only
                // arrive after the load finishes; UMA start URLs are skipped since
                // shouldInterceptRequest shows its own message for them.
                if (!pageType.equals("pweb") && !umaHelper.isUMAStart(uri)) {
                    if (suppressLogonSplash) { // suppress once after a reload or back navigation
                        suppressLogonSplash = false;
                    } else {
                        showLogonSplashScreen();
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP error statuses are only logged; the view state stays as it is.
                super.onReceivedHttpError(view, request, errorResponse);

                Log.e("MHealth", "HTTP error received" +
                        "   getReasonPhrase = " + errorResponse.getReasonPhrase() +
                        "  URL: " + request.getUrl());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError webResourceError) {

                Log.e("MHealth", "onReceivedError called   WebResourceError = " + webResourceError.getDescription() + " url: " + request.getUrl().toString());

                super.onReceivedError(view, request, webResourceError);

                if (pageType.equals("pweb") || !request.isForMainFrame()) {
                    return;
                }

                mUrl = request.getUrl().toString();
                m_pageerror = true;

                if (Utilities.noDataNetwork(webview.getContext())) {
                    showMessage(R.string.error_noInternet_title, R.string.error_noInternet, Utilities.MessageButton.Retry);
                } else {
                    showMessage(R.string.error_unableToConnect_title, R.string.error_unableToConnect, Utilities.MessageButton.Retry);
                }
            }

            @Override
            public void onReceivedSslError (final WebView webview, final SslErrorHandler handler, SslError error) {

                Log.e("MHealth", "error in ssl handler: " + error.getPrimaryError());

                final AlertDialog.Builder builder = new AlertDialog.Builder(m_context, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);

                LayoutInflater layoutInflater = activity.getLayoutInflater();
                // Reuses the content_retry message layout and turns on its not-secure icon, title
                // and text.
                View layout = layoutInflater.inflate(R.layout.content_retry, null);
                builder.setView(layout);

                View messageView = layout.findViewById(R.id.message);
                messageView.setVisibility(View.VISIBLE);

                ImageView messageIcon = messageView.findViewById(R.id.connection_not_secure_icon);
                messageIcon.setVisibility(View.VISIBLE);

                TextView messageTitleView = messageView.findViewById(R.id.message_title);
                messageTitleView.setText(getString(R.string.error_connectionNotSecure_title));
                messageTitleView.setGravity(Gravity.NO_GRAVITY);

                TextView messageTextView = messageView.findViewById(R.id.message_text);
                // The body is the ssl_msg format string filled with the not-secure explanation and
                // the confirmation question.
                messageTextView.setText(getString(R.string.ssl_msg, getString(R.string.error_connectionNotSecure), getString(R.string.ssl_msg_confirmation)));
                messageTextView.setGravity(Gravity.NO_GRAVITY);

                builder.setTitle(getString(R.string.ssl_msg_title));

                builder.setPositiveButton(getString(R.string.ssl_msg_positive_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });

                builder.setNegativeButton(getString(R.string.ssl_msg_negative_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        changePortal();
                    }
                });

                // Shows the toolbar behind the dialog; when this activity was started by "default"
                // there is no back chevron or back text.
                if(m_startedby.contentEquals("default")){
                    showToolbar(false, "", getString(R.string.app_name), true);
                }
                else{
                    showToolbar(true, getString(R.string.return_text), getString(R.string.app_name), true);
                }

                if (!isFinishing()) {
                    builder.show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                Uri url = request.getUrl();
                String urlString = url.toString();
                String urlScheme = url.getScheme();

                // Dismiss any previous snackbar before processing the next url
                dismissSnack();

                if (URLUtil.isNetworkUrl(urlString)) {
                    return false; // Let the WebView load it
                }

                if (urlScheme == null) {
                    return false;
                }

                if (urlScheme.equals("mailto")) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(url);
                    startActivity(emailIntent);
                    view.reload();

                    return true;
                }
                else if (urlScheme.equals("tel")) {
                    Intent telIntent = new Intent(Intent.ACTION_DIAL, url);
                    startActivity(telIntent);
                    view.reload();

                    return true;
                }

                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                Uri uri = request.getUrl();

                if (portal != null && uri.toString().equalsIgnoreCase(portal.getURL())) {
                    runOnUiThread(() -> showLogonSplashScreen());
                }

                if (umaHelper.isUMAStart(uri)) {
                    showMessageViewOnUi(R.string.auth_redirect_title, R.string.auth_redirect_message, Utilities.MessageButton.Back);

                    WebResourceResponse response = null;
                    try {
                        UmaHelper.FetchResponse fetchResponse = umaHelper.fetchUmaRedirect(request, webSettings.getUserAgentString());
                        // Only a fetch that produced a redirect other than Uri.EMPTY is handed to
                        // processUmaFetch; otherwise response stays null.
                        if (fetchResponse.redirect != Uri.EMPTY) {
                            response = processUmaFetch(fetchResponse);
                        }
                    }
                    catch (IOException | IllegalStateException | IllegalArgumentException e) {
                        Log.e("MHealth", "shouldInterceptRequest - fetch UMA: " + e.getLocalizedMessage());
                    }

                    if (response == null) {
                        Log.e("MHealth", "shouldInterceptRequest - Failure getting UMA redirect");
                        showMessageViewOnUi(R.string.error_otherError_title, R.string.error_otherError, Utilities.MessageButton.Back);
                    }

                    return response == null ? super.shouldInterceptRequest(view, request) : response;
                }

                return super.shouldInterceptRequest(view, request);
            }

            // The fetched cookies are stored for the fetch URL before anything else, so that later
            // WebView requests carry them. The redirect then opens in an external activity, and
            // the fetched response completes the intercepted request; the outcome comes back
            // through the app link that handleAppLink handles.
            private WebResourceResponse processUmaFetch(UmaHelper.FetchResponse fetchResponse) {
                @SuppressWarnings("deprecation") CookieManager cookieManager = CookieManager.getInstance();
                for (String cookie : fetchResponse.cookies) {
                    cookieManager.setCookie(fetchResponse.url, cookie);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, fetchResponse.redirect);
                startActivity(intent);

                return fetchResponse.response;
            }

        });

        // Needed so that window.open and target-blank links reach onCreateWindow instead of
        // loading in place.
        webview.getSettings().setSupportMultipleWindows(true);

        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.i("MHealth", "WebView console msg = " + cmsg.message() + " -- From line " + cmsg.lineNumber() + " of " + cmsg.sourceId() );
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {

                if (!isUserGesture) {
                    return false;
                }

                final Context context = view.getContext();
                WebView newWebView = new WebView(context);
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Uri uri = request.getUrl();
                        String scheme = uri.getScheme();
                        boolean shouldOpenModally = uri.isHierarchical() && uri.getBooleanQueryParameter("openModally", false);

                        if (shouldOpenModally) {
                            @SuppressWarnings("deprecation")
                            CookieManager cookieManager = CookieManager.getInstance();
                            String cookie = cookieManager.getCookie(webview.getUrl());
                            documentHelper.viewDocument(uri, cookie);
                            return true;
                        }

                        if (scheme == null) {
                            scheme = "";
                        }

                        Intent intent;

                        // Only mailto, tel and https get an intent; plain http and any other
                        // scheme open nothing, but they are still consumed by returning true.
                        switch (scheme) {
                            case "mailto":
                                intent = new Intent(Intent.ACTION_SENDTO, uri);
                                break;
                            case "tel":
                                intent = new Intent(Intent.ACTION_DIAL, uri);
                                break;
                            case "https":
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                                break;
                            default:
                                intent = null;
                                break;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                        return true;
                    }
                });

                // Hands the hidden WebView to the transport; sendToTarget completes the window
                // creation.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                List<PermissionHelper.Permission> requiredPermissions = new ArrayList<>();
                m_permissionRequest = request;

                for (String resource : request.getResources()) {
                    switch (resource) {
                        case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            requiredPermissions.add(PermissionHelper.Permission.AUDIO);
                            break;

                        case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            requiredPermissions.add(PermissionHelper.Permission.CAMERA);
                            break;
                    }
                }

                // The result is handled in onRequestPermissionsResult
                permissionHelper.requestPermissions(requiredPermissions, MY_PERMISSIONS_REQUEST_VIDEOAUDIO);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView view, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {

                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                }

                uploadMessage = filePath;

                List<PermissionHelper.Permission> permissions = new ArrayList<>();
                permissions.add(PermissionHelper.Permission.CAMERA);
                permissions.add(PermissionHelper.Permission.WRITE_STORAGE);

                permissionHelper.requestPermissions(permissions, IMAGE_UPLOAD);

                return true;
            }
        });

        // Debuggable builds let the WebView contents be inspected with remote debugging tools.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
            Log.i("MHealth", "WebView debugging enabled in Portal Activity");
        }

        // Exposes the page-messaging bridge and the download bridge under the names given as
        // second arguments; the script built by getBase64StringFromBlobUrl calls AppDownload.
        webview.addJavascriptInterface(new JavascriptMHealthInterface(), "MHealth");
        webview.addJavascriptInterface(new JavascriptDownloadInterface(), "AppDownload");

        // appLogon is added only when capture is enabled at creation; the settings result path
        // adds it later and reloads, since a newly added interface reaches the page only after a
        // reload.
        if (saveCredentials) {
            webview.addJavascriptInterface(new SaveCredentialsJSInterface(), "appLogon");
        }

        // Only blob: downloads are handled: a javascript: URL is loaded that reads the blob inside
        // the page and returns it through AppDownload. All other download URLs are ignored.
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (url.startsWith("blob:")) {
                    webview.loadUrl(getBase64StringFromBlobUrl(url));
                }
            }
        });

        m_toolbar = findViewById(R.id.toolbar_portal);

        // No network shows the retry message, a missing start URL shows an error with no button,
        // and otherwise the portal starts loading.
        if (Utilities.noDataNetwork(webview.getContext())) {
            showMessage(R.string.error_noInternet_title, R.string.error_noInternet, Utilities.MessageButton.Retry);
        } else if (mUrl == null || mUrl.isEmpty()) {
            showMessage(R.string.error_otherError_title, R.string.error_otherError, null);
        } else {
            Log.i("MHealth", "initial loadUrl: " + mUrl);
            webview.loadUrl(mUrl);
        }

        m_about = new AboutApp(this, this);

        // Runs last so that a UMA app link in the launching intent can load into the WebView that
        // is now set up.
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    /**
     * Only ACTION_VIEW intents with data are handled. The stored intent is then replaced with
     * ACTION_MAIN, so the link is not handled again later, for example through getIntent in
     * onCreate after recreation.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            handleAppLink(intent);

            // Reset the Intent so the app link is handled only once
            setIntent(new Intent(Intent.ACTION_MAIN));
        }
    }

    /**
     * Accepts only paths whose first two segments are mhealth and umaresult; /mhealth/umaresult/x
     * passes, while /mhealth/other or a single segment is ignored.
     */
    private void handleAppLink(Intent intent) {
        Uri intentData = intent.getData();

        List<String> pathSegments = intentData.getPathSegments();

        if (pathSegments.size() < 2 || !"mhealth".equals(pathSegments.get(0)) || !"umaresult".equals(pathSegments.get(1))) {
            return;
        }

        handleUMAResponse(intentData);
    }

    private void handleUMAResponse(Uri umaResponseUri) {
        String portalUrl = (portal != null) ? portal.getURL() : null;
        if (webview == null || portalUrl == null) {
            return;
        }

        lastUserIdEntered = null;
        lastPasswordEntered = null;

        Uri portalUri = Uri.parse(portalUrl);

        Uri.Builder builder = portalUri.buildUpon();
        builder.path("/umaresult");
        builder.encodedQuery(umaResponseUri.getEncodedQuery());

        Uri redirectUri = builder.build();

        webview.loadUrl(redirectUri.toString());
    }

    @Override
    protected void onResume() {
        activityStarting = false;

        Utilities.checkAppVersion(activity);

        // If the device no longer has a secure lock screen, the stored credentials are removed
        // and credential saving is turned off
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
        if (keyguardManager != null && !keyguardManager.isDeviceSecure()) {
            ProviderSiteData.clearSavedUserIDsAndPasswords(this);
            SettingsActivity.setSaveCredentialsSetting(this, false);
        }

        super.onResume();

        Utilities.setStatusBarColor(this, STATUS_BAR_COLOR);

        documentHelper.cleanup();
    }

    @Override
    protected void onDestroy() {
        documentHelper.cleanup();
        super.onDestroy();
    }

    /**
     * Any key missing from the extras leaves a null value, and onCreate shows the error message
     * when mUrl ends up null or empty.
     */
    private void getIntentExtras(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mUrl = extras.getString("url");
            siteID = extras.getString("siteId");
            m_startedby = extras.getString("startedby");
        }
    }

    private void getPortal(String siteID, Activity activity) {

        // Instantiate the requested PortalData object
        // EXIT   portal != null indicates an existing PortalData object was found
        //        portal == null indicates a PortalData object could not be retrieved

        if (ProviderSiteData.getRecentPortalsSize() == 0) {
            ProviderSiteData.importRecentPortals(activity);
        }

        int index = ProviderSiteData.findMatchInRecentPortals(siteID);
        if (index > -1) {
            portal = ProviderSiteData.getRecentPortalsSite(index);

            if (portal != null && portal.getImage() == null) {
                getSiteImage();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Convert returned permissions into a map of Permissions and their results
        Map<String, Integer> grantResultsMap = new HashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            grantResultsMap.put(permissions[i], grantResults[i]);
        }

        Integer granted = PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_VIDEOAUDIO:
                // Each resource that the page asked for needs its own permission granted
                List<String> asked = Arrays.asList(m_permissionRequest.getResources());
                boolean audio = asked.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE), video = asked.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                if ((audio || video) &&
                        (!audio || granted.equals(grantResultsMap.get(Manifest.permission.RECORD_AUDIO))) &&
                        (!video || granted.equals(grantResultsMap.get(Manifest.permission.CAMERA)))) {
                    String[] permResources = { PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE };
                    m_permissionRequest.grant(permResources);
                } else {
                    m_permissionRequest.deny();
                }
                break;

            case IMAGE_UPLOAD:
                // Storage is checked from its current state, while the camera is read from this
                // result; with storage but no camera the plain file picker opens, and without
                // storage the pending chooser is answered with null.
                if (PermissionHelper.Permission.WRITE_STORAGE.isGranted(activity)) {
                    boolean cameraAllowed = granted.equals(grantResultsMap.get(Manifest.permission.CAMERA));
                    ImageUpload(cameraAllowed);
                } else if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                break;
        }
    }

    /**
     * Called when the retry button is pressed.
     * @param view  The button View that has been pressed
     */
    @SuppressWarnings("UnusedParameters")
    public void retryButtonPressed(View view) {
        boolean noInternet = Utilities.noDataNetwork(view.getContext());

        if (noInternet) {
            showMessage(R.string.error_noInternet_title, R.string.error_noInternet, Utilities.MessageButton.Retry);
        } else {
            m_pageerror = false;
            webview.loadUrl(mUrl);
        }
    }

    /**
     * Called when the Back button is pressed.
     * This function just runs the shared back handling.
     * @param view  The button view that has been pressed.
     */
    @SuppressWarnings("UnusedParameters")
    public void backButtonPressed(View view) {
        backHandler();
    }

    private void processWebPageAttributes(final String url) {
        // Queries the page for its title attributes and passes the result, as a JSON-encoded
        // string, to afterLoadAndAttributeCallback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript("TitleHandler.getTitleAttributes();", afterLoadAndAttributeCallback(url));
            }
        });
    }

    private ValueCallback<String> afterLoadAndAttributeCallback(final String url) {
        // evaluateJavascript passes the string "null" when the script returns nothing, and that
        // case falls back to the default toolbar. A UMA start page returns early and keeps the
        // message view that shouldInterceptRequest showed. A logon page on the same host may get
        // saved credentials and StoreCredentials.js, and a pweb page may save the captured ones.
        return new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String title_JSON) {

                // Make one showToolbar call with all web page JSON values
                if (title_JSON != null && !(title_JSON.contentEquals("null"))) {

                    Uri uri = Uri.parse(url);
                    if (umaHelper.isUMAStart(uri)) {
                        return;
                    }

                    // The privacy policy stays visible only on pweb pages
                    int privacyPolicyVisibility = View.GONE;

                    try {
                        JSONObject json = new JSONObject(title_JSON);
                        setToolbarBasedOnTitle(json);

                        switch (json.optString("data-type")) {
                            case "logon":
                                String portalHost = Uri.parse(url).getHost();
                                String siteHost = Uri.parse(mUrl).getHost();

                                if (saveCredentials
                                        && portal != null
                                        && portalHost != null
                                        && portalHost.equalsIgnoreCase(siteHost))
                                {
                                    // A data-android value of "denied" stops the automatic fill,
                                    // but StoreCredentials.js is still injected, so capture keeps
                                    // working.
                                    boolean noAccess = "denied".equals(pageAndroidAccess);

                                    // Inject credentials after page is loaded for current page
                                    if (defaultCredentials && !noAccess) {
                                        // Hide the toolbar and WebView while injecting credentials
                                        hidePortalToolbarAndWebView();
                                        maybeUseSavedCredentials(pageBackButton, pageMenu);
                                    }

                                    loadAndEvaluateJavascriptFile("StoreCredentials.js");
                                }

                                break;
                            case "pweb":
                                // Reaching a pweb page clears the failed-sign-on flag and ends
                                // first-logon gating, then offers the credentials captured by
                                // appLogon for saving.
                                signOnAttemptFailed = false;
                                firstLogonForThisPortal = false;

                                if (saveCredentials) {
                                    maybeSaveCredentials(lastUserIdEntered, lastPasswordEntered);
                                }

                                privacyPolicyVisibility = View.VISIBLE;
                                break;
                        }

                    } catch (JSONException e) {
                        Log.e("MHealth", "Error processing JSON: " + e.getLocalizedMessage());
                    }

                    // Every page with attributes sets the privacy link and its border, which stay
                    // visible only on pweb pages and are gone on any other type.
                    findViewById(R.id.privacy_policy_container).setVisibility(privacyPolicyVisibility);
                    findViewById(R.id.border).setVisibility(privacyPolicyVisibility);

                } else {
                    // There wasn't JSON from the web page so use default values
                    showToolbar(true, getString(R.string.return_text), getString(R.string.app_name), false);
                    showPortalView();
                }
            }
        };
    }

    private void setToolbarBasedOnTitle(JSONObject json) {
        // The fields are set on the calling thread, which is the WebView bridge thread when
        // updateTitleAttributes calls this, and the views change on the UI thread. optString gives
        // "" for a missing data-type, which falls to the default toolbar, and "null" for a JSON
        // null, which selects the null-type toolbar.
        pageType = json.optString("data-type");
        pageBackButton = json.optString("data-back");
        pageMenu = json.optString("data-menu");
        pageAndroidAccess = json.optString("data-android");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (pageType) {
                    case "pweb":
                        hideToolbar();
                        break;
                    case "logon":
                        showLogonPageTypeToolbar(pageBackButton, pageMenu);
                        break;
                    case "null":
                        showNullPageTypeToolbar(pageBackButton, pageMenu);
                        break;
                    default:
                        showToolbar(true, getString(R.string.return_text), getString(R.string.app_name), false);
                }

                showPortalView();
            }
        });
    }

    private void showNullPageTypeToolbar(String pageBackButton, String pageMenu) {
        // Only Java null or the literal "null" keeps the menu button; otherwise it shows only for
        // "true". For example, "false" or a missing attribute ("") hides it.
        boolean showMoreButton = true;
        if (pageMenu != null && !("null".equals(pageMenu))) {
            // If data-menu is available, use it to determine whether to show more button
            showMoreButton = "true".equals(pageMenu);
        }

        if (pageBackButton == null || "null".equals(pageBackButton)) {
            pageBackButton = getString(R.string.return_text);
        }

        showToolbar(true, pageBackButton, webview.getTitle(), showMoreButton);
    }

    private void showLogonPageTypeToolbar(String pageBackButton, String pageMenu) {
        // Clears the WebView history on each logon page. When this activity was started by
        // "default" and no back history remains, the chevron is hidden and the back text is blank.
        webview.clearHistory();

        boolean showMoreButton = true;
        if (pageMenu != null && !("null".equals(pageMenu))) {
            // If data-menu is available, use it to determine whether to show more button
            showMoreButton = "true".equals(pageMenu);
        }

        boolean showChevron = true;
        if ("default".equals(m_startedby) && !webview.canGoBack()) {
            showChevron = false;
            pageBackButton = "";
        } else if (pageBackButton == null || "null".equals(pageBackButton)) {
            pageBackButton = getString(R.string.return_text);
        }

        showToolbar(showChevron, pageBackButton, webview.getTitle(), showMoreButton);
    }

    private void showPortalView() {
        // Restores the portal state: black status bar, no message or splash, the toolbar unless
        // the page is pweb, and the WebView.
        Utilities.setStatusBarColor(activity, R.color.blackHeader);
        hideRetryMessageViews();
        hideLogonSplashScreen();

        if (!"pweb".equals(pageType)) {
            m_toolbar.setVisibility(View.VISIBLE);
        }

        webview.setVisibility(View.VISIBLE);
    }

    private void showLogonSplashScreen() {
        // Hides the message views, toolbar and WebView before showing the splash, so that only one
        // of the three states is visible.
        hideRetryMessageViews();
        hidePortalToolbarAndWebView();

        View view = findViewById(R.id.logon_splash_screen);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void showMessage(int title, int message, Utilities.MessageButton button) {
        // Shows the retry toolbar with the primary status bar color; button chooses the action
        // shown with the message, and callers pass Retry, Back or null.
        hidePortalToolbarAndWebView();
        hideLogonSplashScreen();

        View retryToolbar = findViewById(R.id.toolbar_portal_retry);
        retryToolbar.setVisibility(View.VISIBLE);

        Utilities.setStatusBarColor(activity, R.color.primary);

        Utilities.showMessage(findViewById(android.R.id.content), title, message, "", button, false);
    }

    private void hideRetryMessageViews() {
        View retryToolbar = findViewById(R.id.toolbar_portal_retry);
        if (retryToolbar != null) {
            retryToolbar.setVisibility(View.GONE);
        }

        View messageView = findViewById(R.id.message);
        if (messageView != null) {
            messageView.setVisibility(View.GONE);
        }
    }

    private void hidePortalToolbarAndWebView() {
        m_toolbar.setVisibility(View.GONE);
        webview.setVisibility(View.GONE);
    }

    private void hideLogonSplashScreen() {
        View logonSplashScreen = findViewById(R.id.logon_splash_screen);
        if (logonSplashScreen != null) {
            logonSplashScreen.setVisibility(View.GONE);
        }
    }

    private void setUpLogonSplashScreen() {
        // Sizes the logo to a square one fifth of the display height, so a 1920-pixel-high display
        // gives a 384 by 384 logo; the layout params are changed in place before the first layout.
        accessingPortalView = findViewById(R.id.logon_splash_screen);

        if (portal != null) {
            ImageView siteLogo = findViewById(R.id.logon_splash_image);
            if (siteLogo != null) {
                siteLogo.setImageDrawable(portal.getImage());
            }

            setAccessingText(R.id.logon_splash_line1, portal.getName0());
            setAccessingText(R.id.logon_splash_line2, portal.getName1());
            setAccessingText(R.id.logon_splash_line3, portal.getName2());

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;

            ViewGroup.LayoutParams viewParams = siteLogo.getLayoutParams();
            viewParams.width = viewParams.height = height / 5;
        }
    }

    /**
     * An empty line hides its TextView instead of leaving a blank gap.
     */
    private void setAccessingText(int id, String text) {
        TextView view = findViewById(id);
        if (view != null) {
            if (text.isEmpty()) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(text);
            }
        }
    }

    public void goToMore(View view){
        // Settings opens for a result, so returning from it re-reads the credential setting; the
        // other menu items show About, switch portals or open the privacy policy.
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_settings_portal, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.settings) {
                    Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivityForResult(intent, SETTINGS_ACCESSED_REQUEST_CODE);
                } else if (id == R.id.about) {
                    m_about.about();
                } else if (id == R.id.change_portal) {
                    changePortal();
                } else if (id == R.id.privacy_policy_link) {
                    AppIntentHelper.INSTANCE.openPrivacyPolicy(activity);
                }

                return true;
            }
        });

        popup.show();
    }

    void changePortal() {
        // Sets the selector to recent mode. The selector is started only when this activity was
        // not launched from the portal selector, because in that case finishing returns to it.
        Preferences.set(activity, Preferences.Preference.SELECTOR_MODE, SelectorActivity.MODE_RECENT);

        // Launch the selector activity
        if (!m_startedby.contentEquals("portalselector")) {
            startActivity(new Intent(getApplicationContext(), SelectorActivity.class));
        }

        // Destroy this activity
        finish();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case EncryptUtil.RC_AUTH_TO_SAVE:
                // Save the last entered credentials once the device credentials are confirmed
                if (resultCode == Activity.RESULT_OK && lastUserIdEntered != null && lastPasswordEntered != null) {
                    saveCredentials(lastUserIdEntered, lastPasswordEntered);
                    break;
                }

                EncryptUtil.currentlyConfirmingDeviceCredentials = false;

                break;

            // After settings, the flags are recomputed; on a logon page with capture now on, the
            // bridge is added and the page reloaded so that it sees the bridge and the saved
            // credentials are injected again.
            case SETTINGS_ACCESSED_REQUEST_CODE:
                maybeEnableCredentialSaving();

                if (pageType.equals("logon") && saveCredentials) {
                    webview.addJavascriptInterface(new SaveCredentialsJSInterface(), "appLogon");

                    // Re-inject credentials by reloading the webview but don't show the login splash screen again
                    suppressLogonSplash = true;
                    webview.reload();
                }

                break;

            case EncryptUtil.RC_AUTH_TO_USE:
                // On success the credentials are injected and the page shown, unless
                // activityStarting is set, in which case only the flag changes. On failure the
                // automatic fill is turned off for this activity; the page is shown, or during
                // start only first-logon gating is ended.
                if (resultCode == Activity.RESULT_OK) {

                    // Fill in the saved credentials once the user has authenticated
                    if (!activityStarting) {
                        injectCredentials(encryptedID, encryptedIDIV, encryptedPW, encryptedPWIV);
                        showLogonPageTypeToolbar(pageBackButton, pageMenu);
                        showPortalView();
                    }

                    firstLogonForThisPortal = false;

                } else {
                    defaultCredentials = false;

                    if (activityStarting) {
                        firstLogonForThisPortal = false;
                    } else {
                        showLogonPageTypeToolbar(pageBackButton, pageMenu);
                        showPortalView();
                    }
                }

                EncryptUtil.currentlyConfirmingDeviceCredentials = false;

                break;

            // A camera capture returns no data, so photoFilePath, the FileProvider URI string, is
            // used; a picked file comes back as the data string. Any result other than OK delivers
            // null, and the callback is always cleared.
            case IMAGE_UPLOAD:

                Uri[] result = null;

                if (resultCode == Activity.RESULT_OK) {
                    if(uploadMessage == null) return;

                    if (data == null || data.getData() == null) {
                        if (photoFilePath != null) {
                            result = new Uri[]{Uri.parse(photoFilePath)};
                        }
                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            result = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }

                if(uploadMessage != null)
                    uploadMessage.onReceiveValue(result);

                uploadMessage = null;
                break;
            case DOWNLOAD_FILE_INTENT_RESPONSE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // A successful pick hands the chosen URI and the held bytes to ExportFile,
                        // which writes them in the background and clears downloadData when it
                        // finishes.
                        Uri uri = data.getData();
                        if (uri != null) {
                            ExportFileParams params = new ExportFileParams(uri, downloadData);
                            ExportFile asyncTask = new ExportFile(this);
                            //noinspection unchecked
                            asyncTask.execute(params);
                        }

                        break;
                    case Activity.RESULT_CANCELED:
                        downloadData = null;
                        break;
                    default:
                        downloadData = null;
                        showDownloadFailedSnackbar();
                        break;
                }

                break;

            case IGNORE:
                break;
        }
    }

    /**
     * Bundles the destination URI with the bytes for ExportFile.
     */
    private static class ExportFileParams {
        Uri     uri;
        byte[]  data;

        ExportFileParams(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }
    }

    /**
     * Writes the download through the content resolver in "w" mode. The context is held weakly,
     * and if it has been collected the task reports failure. onPostExecute runs on the UI thread,
     * clears downloadData, and shows the success snackbar only when the write worked and a URI was
     * recorded.
     */
    private class ExportFile extends AsyncTask<ExportFileParams, Void, Boolean> {
        private Uri                         uri;
        private WeakReference<Context>      context;

        ExportFile(Context context) {
            this.context = new WeakReference<>(context);
        }

        protected Boolean doInBackground(PortalActivity.ExportFileParams... objects) {
            ExportFileParams params = objects[0];

            Context context = this.context.get();
            if (context == null || params == null) {
                return false;
            }

            uri = params.uri;

            try {
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(params.uri, "w");
                if (pfd == null) {
                    return false;
                }

                // Closing the stream closes pfd too, on the error path as well
                try (FileOutputStream fileOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
                    fileOutputStream.write(params.data);
                }

                return true;
            } catch (IOException e) {
                Log.e("MHealth", "Unable to open file for writing");
            }

            return false;
        }

        protected void onPostExecute(Boolean result) {

            downloadData = null;

            if (result) {
                if (uri != null) {
                    showDownloadSuccessSnackbar(uri);
                    return;
                }
            }

            showDownloadFailedSnackbar();
        }
    }

    // Route the back button through the shared back handling
    @Override
    public void onBackPressed() {
        // Sends the system back button through backHandler, so that pweb pages ignore it and
        // history is walked before the activity is left.
        backHandler();
    }

    public void goBack(View view) {
        // Disables the view while back is handled, and re-enables it only when the activity stays;
        // when backHandler returns false the activity is finishing.
        view.setClickable(false);

        if (backHandler()) {
            view.setClickable(true);
        }
    }

    /**
     * pweb pages consume back and do nothing. With history, the splash is suppressed, an error
     * page is first replaced by about:blank with its flag cleared, and the WebView goes back.
     * Without history, the selector is started if this is the task root, and the activity finishes
     * and returns false.
     */
    private boolean backHandler() {
        if (pageType.equals("pweb")) {
            return true;
        }
        else if (webview.canGoBack()) {
            suppressLogonSplash = true;
            if (m_pageerror) {
                m_pageerror = false;
                webview.loadUrl("about:blank");
            }

            webview.goBack();
            return true;
        } else {
            if (this.isTaskRoot()) {
                startActivity(new Intent(getApplicationContext(), SelectorActivity.class));
            }

            finish();
            return false;
        }
    }

    private String getBase64StringFromBlobUrl(String blobUrl) {
        // Builds a javascript: URL that fetches the blob inside the page, turns it into a data URL
        // with FileReader, and passes it with the blob's type to AppDownload.getDataFromDataURL.
        // Only statuses from 200 to 399 go on; the URL is embedded between single quotes.
        if(blobUrl.startsWith("blob:")){
            return "javascript: var request = new XMLHttpRequest();" +
                   "request.open('GET', '" + blobUrl + "', true);" +
                   "request.responseType = 'blob';" +
                   "request.onload = function(e) {" +
                   "    if ( request.status >= 200 && request.status < 400) {" +
                   "        let blob = request.response;" +
                   "        let reader = new FileReader();" +
                   "        reader.onloadend = function() {" +
                   "            let dataURL = reader.result;" +
                   "            AppDownload.getDataFromDataURL(dataURL, blob.type);" +
                   "        };" +
                   "        reader.readAsDataURL(blob);" +
                   "    }" +
                   "};" +
                   "request.send();";
        }
        else {
            return "javascript: console.log('Not a blob URL');";
        }
    }

    private void onDownloadData(byte[] data, String mimetype) {

        downloadData = data;

        // Launch Document Creation UI, passing in the file data obtained
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
        String filename = "document" + (extension != null ? "." + extension : "");

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimetype);
        intent.putExtra(Intent.EXTRA_TITLE, filename);

        startActivityForResult(intent, DOWNLOAD_FILE_INTENT_RESPONSE);
    }

    private void showDownloadFailedSnackbar() {
        Snackbar.make(webview, R.string.download_failed, Snackbar.LENGTH_SHORT)
                .show();
    }

    private void showDownloadSuccessSnackbar(@NonNull Uri savedUri) {
        // The Open action grants read permission on the saved URI and keeps the viewer out of the
        // back stack.
        Snackbar.make(webview, R.string.download_success, Snackbar.LENGTH_SHORT)
                .setAction(R.string.open_file, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(savedUri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Strips the exact prefix data:<mimetype>;base64, quoted so that characters in the type count
     * literally; for example, data:image/png;base64,AAAA leaves AAAA to decode.
     */
    public class JavascriptDownloadInterface {

        @JavascriptInterface
        public void getDataFromDataURL(String dataURL, String mimetype) {
            String base64 = dataURL.replaceFirst("^" + Pattern.quote("data:" + mimetype + ";base64,"), "");
            byte data[] = Base64.decode(base64, Base64.DEFAULT);

            onDownloadData(data, mimetype);
        }
    }

    /**
     * Posted to the UI thread because it is reached from the setToolbarBasedOnTitle runnable,
     * which in turn can start from the bridge thread.
     */
    private void hideToolbar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_toolbar.setVisibility(View.GONE);
            }
        });
    }

    private void showToolbar(final Boolean showchevron, final String backText, final String title, final Boolean showmenu) {

        Log.i("MHealth", "In showToolbar - showchevron = " + showchevron + "  backText = " + backText + "  title = " + title + "  showmenu = " + showmenu);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showchevron) {
                    ImageView back = m_toolbar.findViewById(R.id.back);
                    back.setVisibility(View.VISIBLE);

                    TextView toolbartext = m_toolbar.findViewById(R.id.toolbartext_left);
                    toolbartext.setText(backText);
                    toolbartext.setVisibility(View.VISIBLE);

                    toolbartext = m_toolbar.findViewById(R.id.toolbartext);
                    toolbartext.setText(title);
                }
                else {
                    ImageView back = m_toolbar.findViewById(R.id.back);
                    back.setVisibility(View.GONE);

                    TextView toolbartext = m_toolbar.findViewById(R.id.toolbartext_left);
                    toolbartext.setVisibility(View.GONE);

                    toolbartext = m_toolbar.findViewById(R.id.toolbartext);
                    toolbartext.setText(title);
                }

                if (showmenu) {
                    ImageView more = m_toolbar.findViewById(R.id.more);
                    more.setVisibility(View.VISIBLE);
                }
                else {
                    ImageView more = m_toolbar.findViewById(R.id.more);
                    more.setVisibility(View.GONE);
                }
                m_toolbar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void messageHandler(JSONObject json){
        // Acts only on messages of type navigation: it opens the selector, handles the connection
        // status messages from pweb pages, or opens an external URL in a browsable activity.
        // Unknown messages are logged.
        Log.i("MHealth", "In messageHandler  " + json.toString());
        if(json.optString("type").equals("navigation")){
            String msg = json.optString("msg");

            switch (msg) {
                case "enterUrlSelector": {
                    Intent intent = new Intent(this, SelectorActivity.class);
                    intent.putExtra("navigation", "fromportal");
                    startActivity(intent);
                    break;
                }
                case "pwebCommRestored":
                    Log.i("MHealth", msg);
                    dismissSnack();
                    break;
                case "pwebCommOffline":
                    Log.e("MHealth", msg);
                    dismissSnack();
                    showMessageViewOnUi(R.string.error_unableToConnect_title, R.string.error_unableToConnect, null);
                    break;
                case "externalUrl":
                    String extUrl = json.optString("value");
                    Intent extIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
                    extIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(extIntent);
                    break;
                case "pwebCommFailed":
                    Log.e("MHealth", msg);
                    // Kept in snack so that a later restored, offline or give-up message, or the
                    // next URL, dismisses it.
                    snack = Snackbar.make(findViewById(android.R.id.content), R.string.error_portalConnFailed, Snackbar.LENGTH_SHORT);
                    snack.show();
                    break;
                case "pwebCommGiveUp":
                    Log.e("MHealth", msg);
                    dismissSnack();
                    showMessageViewOnUi(R.string.error_portalConnDropped_title, R.string.error_portalConnDropped, Utilities.MessageButton.Retry);
                    break;
                default:
                    Log.e("MHealth", "Unknown navigation message");
                    break;
            }
        }
    }

    /**
     * Lets background threads, such as the request interceptor and the bridge, show a message view
     * safely.
     */
    private void showMessageViewOnUi(final int titleStringId, final int messageStringId, final Utilities.MessageButton button) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(titleStringId, messageStringId, button);
            }
        });
    }

    @SuppressWarnings("unused")
    private void showPortalViewOnUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPortalView();
            }
        }
        );
    }

    private void dismissSnack() {
        // Dismisses only the stored connection-failed snackbar and drops the reference, so a
        // second call does nothing.
        if (snack != null) {
            snack.dismiss();
            snack = null;
        }
    }

    private static boolean isLargeScreen(Context c) {
        // Masks out the screen size bits and compares them with the large size, so large and
        // extra-large screens return true.
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void maybeEnableCredentialSaving() {
        // Without a secure lock screen both flags are false. An unset preference gives capture on
        // with no automatic fill, so the user is prompted at pweb; a set preference is copied into
        // both flags.
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Activity.KEYGUARD_SERVICE);

        // Don't allow credential storage when device has no Lock Screen
        if (keyguardManager == null || !keyguardManager.isDeviceSecure()) {
            defaultCredentials = saveCredentials = false;
            return;
        }

        Boolean isSet = SettingsActivity.getSaveCredentialsSetting(this);
        if (isSet != null) {
            defaultCredentials = saveCredentials = isSet;
        } else {
            saveCredentials = true;
            defaultCredentials = false;
        }
    }

    private void maybeUseSavedCredentials(final String pageBackButton, final String pageMenu) {
        // The encrypted values are copied into fields first, so that they survive recreation.
        // While a confirmation or save is in progress, the method retries itself every three
        // seconds. On a first logon the authentication screen is shown and the page stays hidden
        // until RC_AUTH_TO_USE; otherwise injection runs only when EncryptUtil.userAuthenticated
        // returns true, and the page is shown either way.
        encryptedID = portal.getUserID();
        encryptedIDIV = portal.getUserIDEncryptionIV();
        encryptedPW = portal.getPassword();
        encryptedPWIV = portal.getPasswordEncryptionIV();

        if (EncryptUtil.currentlyConfirmingDeviceCredentials || savingCredentials) {
            // Credentials are being confirmed or saved, so try again later
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeUseSavedCredentials(pageBackButton, pageMenu);
                }
            }, 3000);

            return;
        }

        if ((encryptedID != null) && (encryptedPW != null) && !encryptedID.isEmpty() && !encryptedPW.isEmpty()) {
            if (EncryptUtil.userAuthenticated(activity, "UseCreds")) {
                if (firstLogonForThisPortal) {
                    EncryptUtil.showAuthenticationScreen(activity, "UseCreds");
                    return;
                }

                injectCredentials(encryptedID, encryptedIDIV, encryptedPW, encryptedPWIV);
            }
        }

        showLogonPageTypeToolbar(pageBackButton, pageMenu);
        showPortalView();
    }

    @SuppressWarnings("ConstantConditions")
    private void injectCredentials (String encryptedID,
                                    String encryptedIDIV,
                                    String encryptedPW,
                                    String encryptedPWIV)
    {
        // After a failed sign-on only the user ID is filled, the password is left blank, and the
        // failure is logged as a cloud event.
        String username = EncryptUtil.tryToDecryptData(encryptedID, encryptedIDIV);
        String password = signOnAttemptFailed ? "" : EncryptUtil.tryToDecryptData(encryptedPW, encryptedPWIV);
        if (signOnAttemptFailed) {
            new LoggingService(siteID, portal.getName0()).log(CloudLogging.Event.SAVED_CREDENTIAL_FAILED);
        }

        String js = defaultCredentialsScript(username, password);
        webview.evaluateJavascript(js, null);
    }

    private void loadAndEvaluateJavascriptFile(String filename) {
        // Reads the asset line by line with platform line separators; if reading fails, whatever
        // text was read, possibly none, is still evaluated.
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(filename), StandardCharsets.UTF_8))) {

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append(System.lineSeparator());
            }

        } catch (IOException exception) {
            Log.e("MHealth", "Load JavaScript file exception: " + exception);
        }

        webview.evaluateJavascript(builder.toString(), null);
    }

    // The values are inserted as escaped JavaScript string literals
    private String defaultCredentialsScript(final String username, final String password) {
        // Finds the form by either id spelling and fills inputs whose id contains userid or
        // password, ignoring case; without a form it does nothing. JSONObject.quote turns a"b into
        // "a\"b" with the quotes included.
        return "var signOnForm = document.getElementById(\"signonform\") || document.getElementById('signOnForm');" +
                "if (signOnForm) {" +
                "var inputs = signOnForm.getElementsByTagName('input');" +
                "Array.prototype.slice.call(inputs).forEach(function(item,index) {" +
                "if (item.id.toLowerCase().includes('userid')) {" +
                "item.value = " + JSONObject.quote(username) + ";" +
                "} else if (item.id.toLowerCase().includes('password')) {" +
                "item.value = " + JSONObject.quote(password) + ";" +
                "}});}";
    }

    /**
     * Set by the appLogon bridge; read when a pweb page loads and when RC_AUTH_TO_SAVE returns,
     * and cleared by the UMA result flow.
     */
    private String lastUserIdEntered, lastPasswordEntered;

    private class SaveCredentialsJSInterface {
        @JavascriptInterface
        public void saveCredentialsJSI(String userID, String password, String host) {
            if (Uri.parse(mUrl).getHost().equalsIgnoreCase(host)) {
                lastUserIdEntered = (userID.isEmpty()) ? null : userID;
                lastPasswordEntered = (password.isEmpty()) ? null : password;
            }
        }
    }

    private void maybeSaveCredentials(String userID, String password) {
        // Without an opt-in, the user is asked whether to enable saving; with an opt-in, the
        // values are saved only when EncryptUtil.userAuthenticated returns true.
        if (userID == null || password == null)
            return;

        if (!defaultCredentials) {
            promptEnableCredentialSaving(userID, password);
        } else {
            if (EncryptUtil.userAuthenticated(activity, "SaveCreds")) {
                saveCredentials(userID, password);
            }
        }
    }

    public void saveCredentials(String userID, String pw) {

        savingCredentials = true;

        final Pair<String, String> userData = EncryptUtil.tryToEncryptData(userID);
        final String     encryptedID = userData.first;
        final String     encryptedIDIV = userData.second;
        final Pair<String, String> pwData = EncryptUtil.tryToEncryptData(pw);
        final String     encryptedPW = pwData.first;
        final String     encryptedPWIV = pwData.second;

        if (encryptedID.length() <= 0 ||
                encryptedIDIV.length() <= 0 ||
                encryptedPW.length() <= 0 ||
                encryptedPWIV.length() <= 0) {
            EncryptUtil.currentlyConfirmingDeviceCredentials = false;
            savingCredentials = false;
            return;
        }

        if (savedCredentialsDifferent(encryptedID, encryptedIDIV, encryptedPW, encryptedPWIV)) {
            // Set the ID and PW and update the recent portals list
            setSaveCredentialsGuts(portal,
                    encryptedID,
                    encryptedIDIV,
                    encryptedPW,
                    encryptedPWIV);
        } else {
            // Accepted re-saving of credentials but they were unchanged
            EncryptUtil.currentlyConfirmingDeviceCredentials = false;
            savingCredentials = false;
        }
    }

    private void setSaveCredentialsGuts(ProviderSiteData site,
                                        String encryptedID,
                                        String encryptedIDIV,
                                        String encryptedPW,
                                        String encryptedPWIV)
    {
        // Stores all four encrypted values on the portal, writes the recent list back to storage,
        // and then clears the busy flags.
        site.setUserID(encryptedID);
        site.setUserIDEncryptionIV(encryptedIDIV);
        site.setPassword(encryptedPW);
        site.setPasswordEncryptionIV(encryptedPWIV);

        ProviderSiteData.exportRecentPortals(activity);

        EncryptUtil.currentlyConfirmingDeviceCredentials = false;
        savingCredentials = false;
    }

    boolean savedCredentialsDifferent(String encryptedID,
                                      String encryptedIDIV,
                                      String encryptedPW,
                                      String encryptedPWIV)
    {
        // Any missing or empty stored piece counts as different. Otherwise IDs and then passwords
        // are compared as decrypted text, so two encryptions of the same text count as equal.
        String previousEncID = portal.getUserID();
        String previousEncIDIV = portal.getUserIDEncryptionIV();
        String previousEncPW = portal.getPassword();
        String previousEncPWIV = portal.getPasswordEncryptionIV();
        boolean noPrevious = (previousEncID == null) ||
                (previousEncIDIV == null) ||
                (previousEncPW == null) ||
                (previousEncPWIV == null) ||
                previousEncID.isEmpty() ||
                previousEncIDIV.isEmpty() ||
                previousEncPW.isEmpty() ||
                previousEncPWIV.isEmpty();

        if (noPrevious) {
            return true;
        }

        String previousID = EncryptUtil.tryToDecryptData(previousEncID, previousEncIDIV);
        String currentID  = EncryptUtil.tryToDecryptData(encryptedID, encryptedIDIV);

        if (!previousID.equals(currentID)) {
            return true;
        }

        String previousPW = EncryptUtil.tryToDecryptData(previousEncPW, previousEncPWIV);
        String currentPW  = EncryptUtil.tryToDecryptData(encryptedPW, encryptedPWIV);

        return (!previousPW.equals(currentPW));
    }

    public void promptEnableCredentialSaving(final String userID, final String password) {
        // Built on the UI thread because it is reached from the page callback. Yes stores the
        // setting and recomputes the flags, then saves if authenticated; No stores false, which
        // also turns capture off.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(m_context, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);

                String message = getString(R.string.enable_creds_saving_prompt);
                builder.setTitle(R.string.enable_creds_saving_title);
                builder.setMessage(message);

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsActivity.setSaveCredentialsSetting(activity, true);
                        maybeEnableCredentialSaving();
                        if (EncryptUtil.userAuthenticated(activity, "SaveCreds")) {
                            saveCredentials(userID, password);
                        }
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsActivity.setSaveCredentialsSetting(activity, false);
                        maybeEnableCredentialSaving();
                    }
                });

                builder.show();
            }
        });
    }

    private void getSiteImage() {

        portal.setImage(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_image_loading));

        try {
            final URL url = new URL(portal.getLogoURL());

            // Try to retrieve the image from a local store or from an internet URL
            GetImageFromUrl getImageFromUrl = new GetImageFromUrl(getSiteImageResponse(), url, portal.getId());
            //noinspection unchecked
            getImageFromUrl.execute();

        } catch (MalformedURLException e) {
            Log.e("MHealth", "PortalActivity getSiteImage MalformedURLException: " + e.toString());
            updateSiteImage(portal, ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_caduceus));
        }
    }

    // Returns the callback that receives the GetImageFromUrl result
    private GetImageFromUrl.AsyncResponse getSiteImageResponse() {
        return new GetImageFromUrl.AsyncResponse() {
            // A null image from the fetch is replaced with the fallback drawable before both the
            // portal and the splash are updated.
            @Override
            public void processFinish(Drawable siteImage, String siteId, GetImageFromUrl asyncTask) {
                // Get/derive the image
                if (siteImage == null) {
                    siteImage = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_caduceus);
                }

                updateSiteImage(portal, siteImage);
            }
        };
    }

    // Update the site's image in the Portal data object and on the screen
    private void updateSiteImage(ProviderSiteData portal, Drawable siteImage) {
        // The splash view is invalidated so that the new logo is drawn.
        portal.setImage(siteImage);

        ImageView siteLogo = findViewById(R.id.logon_splash_image);
        if (siteLogo != null) {
            siteLogo.setImageDrawable(siteImage);
        }

        if (accessingPortalView != null) {
            accessingPortalView.invalidate();
        }
    }

    private void ImageUpload(boolean allowCamera) {
        // The picker accepts JPEG, PNG, BMP and PDF. With the camera allowed, a chooser also
        // offers a capture whose output goes to a FileProvider URI kept in photoFilePath, and a
        // failed file or missing camera app leaves only the picker. Without the camera, the picker
        // opens only while a callback is pending.
        Intent takePictureIntent = null;

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/jpg");
        String[] mimetypes = {"image/jpeg", "image/png", "image/bmp", "application/pdf"};
        contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

        if (allowCamera) {
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", photoFilePath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e("MHealth", "Image file creation failed", ex);
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "com.meditech.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // Kept as a content URI string, which the IMAGE_UPLOAD result passes back to
                    // the page when the capture returns no data.
                    photoFilePath = photoURI.toString();
                } else {
                    takePictureIntent = null;
                }
            } else {
                takePictureIntent = null;
            }

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(chooserIntent, IMAGE_UPLOAD);
        } else if (uploadMessage != null) {
            startActivityForResult(contentSelectionIntent, IMAGE_UPLOAD);
        }
    }

    private String photoFilePath;

    /**
     * Names the file img_ followed by the yyyyMMdd_HHmmss time and an underscore; createTempFile
     * appends a unique part and .jpg in the app's external pictures directory.
     */
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return  File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Bridge methods run on a WebView background thread, so any view work is posted to the UI
     * thread. postPrintCallback puts focus back on the WebView after printing, and it returns null
     * because it implements the Kotlin Function0 of Unit.
     */
    public class JavascriptMHealthInterface {
        private final Function0<Unit> postPrintCallback = () -> {
            runOnUiThread(() -> {
                if (webview != null) {
                    webview.requestFocus();
                }
            });
            return null;
        };

        @JavascriptInterface
        public void sendMessage(String receivedMessage) {
            try {
                JSONObject json = new JSONObject(receivedMessage);
                messageHandler(json);
            } catch (JSONException e) {
                Log.e("MHealth", "Error processing JSON, " + e.getLocalizedMessage());
            }
        }

        @JavascriptInterface
        public void updateTitleAttributes(String title_JSON) {
            try {
                JSONObject json = new JSONObject(title_JSON);
                setToolbarBasedOnTitle(json);
            } catch (JSONException e) {
                Log.e("MHealth", "Error processing JSON: " + e.getLocalizedMessage());
            }
        }

        @JavascriptInterface
        public void print(String html) {
            if (html == null || html.isEmpty()) {
                Log.e("MHealth", "Error printing, no HTML provided");
                return;
            }

            runOnUiThread(() -> {
                webview.clearFocus();
                PrintService.Companion.getShared().printHTML(webview.getContext(), html, postPrintCallback);
            });
        }

        @JavascriptInterface
        public void print() {
            runOnUiThread(() -> {
                webview.clearFocus();
                PrintService.Companion.getShared().printWebView(webview, postPrintCallback);
            });
        }
    }
}
