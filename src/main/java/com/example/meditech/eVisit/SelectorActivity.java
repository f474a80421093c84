/*
 * Shows provider portals as cards and lets the user open one, in one of three modes: recent
 * portals kept on the device, portals near the device's location, or portals in a chosen state,
 * province or other country. onResume picks the mode from a "mode" intent extra or the saved
 * preference, and the matching goTo method saves it, resets the list and calls getPortals.
 * getPortals starts a SearchSitesGCF or SearchSites task, depending on
 * FeatureSwitch.GoogleCloudFunctions, and the task's callback merges results into searchResults,
 * copies them into mSites (the adapter's data), sorts them and fetches logos. Tapping a card adds
 * the site to the recent list and opens PortalActivity with its URL and id.
 */
package com.example.meditech.eVisit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.meditech.eVisit.helpers.AppIntentHelper;
import com.example.meditech.eVisit.helpers.PermissionHelper;
import com.example.meditech.eVisit.services.GetImageFromUrl;
import com.example.meditech.eVisit.services.SearchSites;
import com.example.meditech.eVisit.services.SearchSitesGCF;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;

/**
 * Implements both listener interfaces, so the location helper and the mode dialog report back
 * through LocationFoundCallback and dialogOnClick.
 */
public class SelectorActivity extends BaseActivity
        implements LocationViaLocationManager.OnLocationFound,
                   SelectorModeDialogFragment.SelectorModeDialogListener
{
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Always a ProviderListAdapter reading mSites; every change to mSites is paired with a notify
     * call so the RecyclerView's positions stay in step with the list.
     */
    private RecyclerView.Adapter<ProviderListAdapter.ViewHolder> mAdapter;
    public View rootView;
    private AboutApp mAbout;
    /**
     * Set once in onCreate; it selects grid or list layout, the list background and which card
     * layout is inflated.
     */
    private Boolean mLargeScreen = true;
    /**
     * These three strings are both the values stored under SELECTOR_MODE and the accepted values
     * of the "mode" intent extra; onResume treats any other value as recent mode.
     */
    public static final String MODE_BY_LOCATION = "PortalsByLocation";
    public static final String MODE_NEAR_ME = "PortalsNearMe";
    public static final String MODE_RECENT = "RecentPortals";
    /**
     * Read by the adapter, the search tasks and every callback to decide their behaviour, so each
     * goTo method sets it before it starts a search.
     */
    private String mSelectorMode;
    /**
     * The location fields hold the saved by-location choice: mSelectedLocation feeds SearchSites,
     * while mSelectedCountry and mSelectedRegion feed SearchSitesGCF.
     */
    private String mSelectedLocation;
    private String mSelectedLocationName;
    private SelectorActivity.LocationTypes mSelectedLocationType;
    private String mSelectedCountry;
    private String mSelectedRegion;

    private LocationViaLocationManager mViaLocationManager;
    private TextView mSelectorModeTextView;
    private SelectorModeDialogFragment mSelectorDialog;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the location request.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Limits the system permission prompt to once per activity instance; later visits to near-me
     * mode only show the on-screen notice.
     */
    private boolean alreadyAskedForLocationPermission = false;
    /**
     * Static, so a location found by an earlier instance is reused; near-me mode skips asking for
     * a location whenever this is set.
     */
    protected static Location mLocation;
    /**
     * Type of the selector dialog that was open before recreation; onResume relaunches it once and
     * then sets this to null.
     */
    private String mLaunchSelectorTypeOnResume = "";
    private final Activity mActivity = this;
    /**
     * Handles to the running search of each kind, kept so that starting a new search cancels the
     * one still in flight.
     */
    private SearchSites getSitesTask;
    private SearchSitesGCF getSitesTaskGCF;
    /**
     * The list the adapter shows: the filtered recent portals in recent mode, otherwise the sorted
     * results of the last finished search.
     */
    ArrayList<ProviderSiteData> mSites = new ArrayList<ProviderSiteData>();
    /**
     * Collects results across all pages of one search before they are copied into mSites; cleared
     * at the start of each search and after each copy.
     */
    private final ArrayList<ProviderSiteData> searchResults = new ArrayList<>();
    /**
     * Logo downloads still running; each task removes itself when done, and the rest are cancelled
     * on stop, on a mode change and on a card tap.
     */
    private final ArrayList<GetImageFromUrl> getImageFromUrlTasks = new ArrayList<GetImageFromUrl>();
    private final PermissionHelper permissionHelper = new PermissionHelper(this);

    /**
     * Sets up the window, views and helpers once; the list itself is loaded in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dev and test modes leave screen capture allowed.
        if (!(devModeActive() || testModeActive())) {
            // Block screenshots in production builds
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_selector);
        mAbout = new AboutApp(this, this);
        // Must run before setupViews, which reads mLargeScreen to choose layouts and colours.
        mLargeScreen = isLargeScreen(this);
        setupViews();
    }

    /**
     * The recent-portal helpers read the shared list held by ProviderSiteData, so changes made
     * anywhere through that class show up here.
     */
    private ArrayList<ProviderSiteData> recentPortals() {
        return ProviderSiteData.getRecentPortals();
    }

    /**
     * Collects the recent sites' ids in list order; passed to every SearchSites task and to the
     * SearchSitesGCF task in recent mode.
     */
    private ArrayList<String> getRecentPortalsIds() {
        ArrayList<String> recentPortalsIds = new ArrayList<>();
        for (int i = 0; i < recentPortalsSize(); i++) {
            recentPortalsIds.add(getRecentPortalsSite(i).getId());
        }
        return recentPortalsIds;
    }
    private int recentPortalsSize() {
        return ProviderSiteData.getRecentPortalsSize();
    }
    private ProviderSiteData getRecentPortalsSite(int i) {
        return ProviderSiteData.getRecentPortalsSite(i);
    }

    /**
     * Wires the RecyclerView with a layout manager and the adapter; called once from onCreate,
     * after mLargeScreen is known.
     */
    private void setupViews() {
        rootView = findViewById(R.id.selector);

        mRecyclerView = rootView.findViewById(R.id.sites_list_recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        if (mLargeScreen) {
            mRecyclerView.setBackgroundResource(R.color.selectorBkgTablet);
        } else {
            mRecyclerView.setBackgroundResource(R.color.selectorBkgPhone);
        }

        // Large screens get a grid of 4 columns in landscape and 3 in portrait; orientation is
        // read only here, so a new column count takes effect when the activity is recreated.
        if (mLargeScreen) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mLayoutManager = new GridLayoutManager(mActivity, 4);
            } else {
                mLayoutManager = new GridLayoutManager(mActivity, 3);
            }
        } else {
            mLayoutManager = new LinearLayoutManager(mActivity);
        }

        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new ProviderListAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // On large screens the mode toolbar content is centred instead of using its layout's
        // default gravity.
        if (mLargeScreen) {
            LinearLayout toolbarMode = rootView.findViewById(R.id.toolbarMode);
            toolbarMode.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        // The mode label; each goTo method writes its own text into it.
        mSelectorModeTextView = rootView.findViewById(R.id.toolbarModeText);
    }

    /**
     * Runs on every return to the screen, including after PortalActivity, so the list is reset and
     * reloaded for the current mode each time.
     */
    @Override
    protected void onResume() {
        // The app version check runs before super.onResume.
        Utilities.checkAppVersion(mActivity);
        super.onResume();
        Utilities.setStatusBarColor(this, R.color.primary);
        getIntendedSelectorMode();

        // MODE_RECENT and any unknown stored string both fall to the default branch and show
        // recent portals.
        switch (mSelectorMode) {
            case MODE_NEAR_ME:
                goToNearMeSelector();
                break;
            case MODE_BY_LOCATION:
                // Uses the location fields that getIntendedSelectorMode loaded from preferences;
                // each branch saves them again as it runs.
                if (FeatureSwitch.GoogleCloudFunctions) {
                    goToByLocationSelectorGCF(mSelectedCountry, mSelectedLocationType, mSelectedLocationName, mSelectedRegion);
                } else {
                    goToByLocationSelector(mSelectedLocationType, mSelectedLocationName, mSelectedLocation);
                }
                break;
            default:
                goToRecentPortalsSelector();
        }

        // Reopens the dialog saved in onSaveInstanceState; clearing the field afterwards keeps
        // later resumes from opening it again.
        if (mLaunchSelectorTypeOnResume != null && ! mLaunchSelectorTypeOnResume.isEmpty()) {
            launchSelectorDialog(mLaunchSelectorTypeOnResume);
            mLaunchSelectorTypeOnResume = null;
        }
    }

    /**
     * Decides mSelectorMode for onResume and, on the preferences path, reloads the saved
     * by-location choice.
     */
    private void getIntendedSelectorMode() {

        // Check if we were called with an intent for a specific type of selector
        Bundle extras = getIntent().getExtras();

        // The extra is removed after it is read, so a later resume falls back to the preference,
        // which the goTo method has just written with the same mode.
        if (extras != null) {
            // An intent that carries extras but no "mode" key gets near-me mode here, not the
            // saved preference.
            mSelectorMode = extras.getString("mode", MODE_NEAR_ME);
            getIntent().removeExtra("mode");
        } else {
            // Otherwise use the selector mode saved in preferences
            mSelectorMode = Preferences.get(mActivity, Preferences.Preference.SELECTOR_MODE, MODE_NEAR_ME);

            // If needed, load preferences used by the ByLocation selector
            if (mSelectorMode.equals(MODE_BY_LOCATION)) {
                // These are loaded only when the mode comes from preferences; when it comes from
                // the intent, the fields keep their current values.
                mSelectedCountry = Preferences.get(mActivity, Preferences.Preference.LOCATION_COUNTRY, null);
                mSelectedRegion = Preferences.get(mActivity, Preferences.Preference.LOCATION_REGION, null);
                // The type defaults to "region", and toLocationType also turns an unrecognised
                // stored string into region.
                String selectedLocationType = Preferences.get(mActivity, Preferences.Preference.LOCATION_TYPE, LocationTypes.region.toString());
                mSelectedLocationType = LocationTypes.toLocationType(selectedLocationType);
                mSelectedLocationName = Preferences.get(mActivity, Preferences.Preference.LOCATION_NAME, "Unknown");
                mSelectedLocation = Preferences.get(mActivity, Preferences.Preference.LOCATION_ABBR, "Unknown");
            }
        }
    }

    /**
     * Each pause closes the selector dialog; onSaveInstanceState and onResume bring it back when
     * the activity is recreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Dismiss mSelectorDialog on Pause (rotate the screen) then recreate the dialog on resume;
        // this dismissal keeps the dialog counted as showing, so onSaveInstanceState saves it
        if (mSelectorDialog != null) {
            Boolean showing = mSelectorDialog.mDialogShowing;
            mSelectorDialog.dismiss();
            mSelectorDialog.mDialogShowing = showing;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // mDialogShowing is a Boolean that may be null, so it is checked for null before it is
        // unboxed; only the dialog's "type" argument is saved.
        if (mSelectorDialog != null ) {
            if (mSelectorDialog.mDialogShowing != null) {
                if (mSelectorDialog.mDialogShowing == true) {
                    savedInstanceState.putString("dialogType", mSelectorDialog.getArguments().getString("type"));
                }
            }
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // The system calls this before onResume, so the saved type is in place when onResume
        // decides whether to relaunch a dialog.
        mLaunchSelectorTypeOnResume = savedInstanceState.getString("dialogType");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending logo downloads are cancelled so they do not keep running or deliver images while
        // the activity is stopped.
        cancelGetImageTasks();
    }

    private void cancelGetImageTasks() {
        // Removal goes through the iterator, which is what lets the list shrink during the loop
        // without a ConcurrentModificationException.
        for (Iterator<GetImageFromUrl> iterator = getImageFromUrlTasks.iterator(); iterator.hasNext();) {
            GetImageFromUrl task = iterator.next();

            // Cancel the task
            task.cancel(true);

            // Remove the task from the list
            iterator.remove();
        }
    }

    /**
     * Masks out the size class and compares it with LARGE, so both large and extra-large screens
     * count; a normal phone (size 2, below 3) gets false.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Unlike the other modes, this does not clear mSites first; updateRecentPortalsDisplay syncs
     * it with the shared recent list instead.
     */
    private void goToRecentPortalsSelector() {
        showRecyclerView();
        mSelectorMode = MODE_RECENT;
        Preferences.set(mActivity, Preferences.Preference.SELECTOR_MODE, mSelectorMode);
        // Fills mSites from the recent list before the loop below, so the placeholder images set
        // there land on objects the adapter already shows.
        updateRecentPortalsDisplay();
        mSelectorModeTextView.setText(getString(R.string.my_recent_portals_button_label));

        for (int i = 0; i<recentPortalsSize(); i++) {
            // Only sites with no image yet get the loading icon and a download; in recent mode
            // these downloads all start at once rather than in a chain.
            if (getRecentPortalsSite(i).getImage() == null) {
                // Set the "image loading" icon while fetching the image
                getRecentPortalsSite(i).setImage(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_image_loading));
                getSiteImage(recentPortals(), i);
            }
        }

        // Called again after the placeholders are set; it rebuilds mSites only when mSites differs
        // from the full recent list, as when filtering dropped a site.
        updateRecentPortalsDisplay();

        // With no recent portals there is nothing to refresh, so no search runs and the
        // no-recent-portals message stays on screen.
        if (recentPortalsSize() > 0) {
            getPortals();
        }
    }

    /**
     * Any action other than "Add" removes the site; a null site leaves everything unchanged.
     */
    public void adjustRecentPortals(ProviderSiteData recentSite, String action) {
        // Add/remove the provider site to/from the list of recent portals
        if (recentSite != null) {
            if (action.equals("Add")) {
                // The insert is notified only when the list actually grew and recent mode is on
                // screen, and it is reported at position 0, the top of the list.
                boolean added = ProviderSiteData.addToRecentPortals(recentSite);

                if (added && mSelectorMode.equals(MODE_RECENT)) mAdapter.notifyItemInserted(0);

                // Index 0 matches the insert position notified above, so the download targets the
                // entry just added.
                if (recentSite.getImage() == null) {
                    // Get the site image
                    getSiteImage(recentPortals(), 0);
                }
            } else {
                removePortal(recentSite);
            }

            // Resyncs mSites with the changed recent list so the card and the empty-list message
            // stay correct.
            if (mSelectorMode.equals(MODE_RECENT)) updateRecentPortalsDisplay();

            // Export the list of recent portals
            ProviderSiteData.exportRecentPortals(mActivity);
        }
    }

    /**
     * The store and the shown list are indexed separately: with recents [A, B, C] where B is
     * filtered out, mSites is [A, C], so removing C is store index 2 but card 1.
     */
    private void removePortal(ProviderSiteData recentSite) {
        int removed = ProviderSiteData.removeFromRecentPortals(recentSite);

        // The adapter shows mSites, the filtered list, so the card goes from there at its own index
        int shown = mSites.indexOf(recentSite);
        // The card is removed only if the site was in the store and its card is currently shown in
        // recent mode.
        if (removed > -1) {
            if (mSelectorMode.equals(MODE_RECENT) && shown > -1) {
                mSites.remove(shown);
                mAdapter.notifyItemRemoved(shown);
            }
        }
    }

    /**
     * Compares mSites with the unfiltered recent list and rebuilds it when they differ; an empty
     * result shows the no-recent-portals message with an invite.
     */
    public void updateRecentPortalsDisplay() {
        if (!mSites.equals(recentPortals())) {
            int count = mSites.size();
            mSites.clear();
            mSites.addAll(recentPortals());
            filterRecentPortals(mSites);
            // The old count is reported as removed before the new count is reported as inserted,
            // so the adapter's positions match the rebuilt list.
            mAdapter.notifyItemRangeRemoved(0, count);
            mAdapter.notifyItemRangeInserted(0, mSites.size());
        }

        if (mSites.size() == 0) {
            showMessage(rootView, R.string.no_title, R.string.no_recent_portals, false, "", true);
        } else {
            showRecyclerView();
        }

    }

    /**
     * Mutates the given list in place. In test mode only sites whose environment is "test"
     * survive; otherwise those are the ones dropped, e.g. a live build keeps "live" sites.
     */
    public static void filterRecentPortals(ArrayList<ProviderSiteData> list) {
        // Remove sites without a URL, inactive sites and sites of the wrong environment (live/test)

        for(Iterator<ProviderSiteData> iterator = list.iterator(); iterator.hasNext();) {
            ProviderSiteData site = iterator.next();

            // The URL check comes first, so a site with an empty URL is dropped whatever its
            // active flag or environment.
            if ((site.getURL().length() == 0)) {
                iterator.remove();
            }
            else if (! site.isActive()) {
                iterator.remove();
            } else if (testModeActive()) {
                if (! (site.getEnvironment().equals("test"))) iterator.remove();
            } else {
                if (site.getEnvironment().equals("test")) iterator.remove();
            }
        }
    }

    /**
     * Clears the list, then checks in order: device location service, app permission, then whether
     * a location is already known; each failure shows its own message.
     */
    protected void goToNearMeSelector() {
        clearDisplaySites();
        showRecyclerView();
        mSelectorMode = MODE_NEAR_ME;
        Preferences.set(mActivity, Preferences.Preference.SELECTOR_MODE, mSelectorMode);


        if (Utilities.deviceHasLocationServiceEnabled(this)) {
            if (PermissionHelper.Permission.LOCATION.isGranted(this)) {
                // One LocationViaLocationManager is kept and reused across calls.
                if (mViaLocationManager == null) {
                    Log.i("MHealth", "mViaLocationManager = null");
                    mViaLocationManager = new LocationViaLocationManager(this);
                }
                Log.i("MHealth", "goToNearMeSelector mLocation: " + mLocation);
                // Without a location, the waiting message is shown and a request made;
                // LocationFoundCallback later starts the search.
                if (mLocation == null) {
                    showNoLocationYetMessage();
                    mViaLocationManager.getLocation();
                } else {
                    // We already have a location and an adapter
                    if (mAdapter != null) {
                        getPortals();
                    }
                }
            } else {
                // We don't have permission to get location. Have we asked before?
                if (! alreadyAskedForLocationPermission) {
                    // Haven't asked before. Ask for the needed permission
                    alreadyAskedForLocationPermission = true;
                    // The prompt's result arrives in onRequestPermissionsResult, which starts the
                    // location request when the user grants it.
                    ArrayList<PermissionHelper.Permission> requiredPermissions;
                    requiredPermissions = new ArrayList<>(Collections.singletonList(PermissionHelper.Permission.LOCATION));
                    permissionHelper.requestPermissions(requiredPermissions, MY_PERMISSIONS_REQUEST_LOCATION);
                }

                // Notify the user on-screen that we don't have permission for Location
                showNoLocationPermissionMessage();
            }
        } else {
            // Notify the user on-screen that the device Location service is disabled
            showNoLocationServiceMessage();
        }

        // The label is set on every path, including the error paths above.
        mSelectorModeTextView.setText(getString(R.string.portals_near_me_button_label));
    }

    /**
     * Of the three location notices, the two for a disabled service and a missing permission show
     * a retry button; the waiting-for-location notice does not.
     */
    private void showNoLocationServiceMessage() {
        Log.w("MHealth", "This device doesn't have location services enabled");
        showMessage(rootView, R.string.notice_noLocation_title, R.string.notice_noLocationService, true, "", false);
    }


    private void showNoLocationPermissionMessage() {
        Log.w("MHealth", "The app doesn't have permission to access location");
        showMessage(rootView, R.string.notice_noLocation_title, R.string.notice_noLocationPermission, true, "", false);
    }


    private void showNoLocationYetMessage() {
        Log.w("MHealth", "We don't have a location yet");
        showMessage(rootView, R.string.no_location_msg_title, R.string.no_location_msg, false, "", false);
    }

    /**
     * Only the first result is read because the request asks for the single LOCATION permission;
     * an empty array, as on a cancelled prompt, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mViaLocationManager == null) {
                        mViaLocationManager = new LocationViaLocationManager(this);
                    }
                    // Asks for a location right after the grant; the result comes back through
                    // LocationFoundCallback.
                    mViaLocationManager.getLocation();
                } else {
                    // Permission denied. Update any local variables appropriately
                    mLocation = null;
                }
                return;
            }
        }
    }


    /**
     * Stores the location in the static field and searches only when no sites are shown, so a
     * later location update does not reload a list that is already displayed.
     */
    @Override
    public void LocationFoundCallback(Location location) {
        Log.i("MHealth", "LocationFoundCallback loc: " + location);
        mLocation = location;
        showRecyclerView();
        if (mSites.size() == 0) {
            getPortals();
        }
    }

    public void linkToLocationServices(View view) {
        // Opens the system location settings screen so the user can turn on location services.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    /**
     * Saves the choice to preferences so a later resume restores it through
     * getIntendedSelectorMode; this variant does not save country or region.
     */
    protected void goToByLocationSelector(LocationTypes locationType, String selectedLocationName, String selectedLocationAbbr) {
        clearDisplaySites();
        showRecyclerView();
        mSelectorMode = MODE_BY_LOCATION;
        Preferences.set(mActivity, Preferences.Preference.SELECTOR_MODE, mSelectorMode);
        Preferences.set(mActivity, Preferences.Preference.LOCATION_TYPE, locationType.toString());
        Preferences.set(mActivity, Preferences.Preference.LOCATION_NAME, selectedLocationName);
        Preferences.set(mActivity, Preferences.Preference.LOCATION_ABBR, selectedLocationAbbr);
        mSelectedLocationType = locationType;
        mSelectedLocationName = selectedLocationName;
        mSelectedLocation = selectedLocationAbbr;

        // The guard skips the search if this runs before setupViews has created the adapter.
        if (mAdapter != null) {
            getPortals();
        }

        mSelectorModeTextView.setText(getString(R.string.portals_by_button_label_prefix, selectedLocationName));
    }

    /**
     * Saves the region as the same abbreviation as the location: a state gives country "usa" and
     * the state's abbreviation, while another country gives its own abbreviation and a null
     * region.
     */
    protected void goToByLocationSelectorGCF(String selectedCountryAbbr, LocationTypes locationType, String selectedLocationName, String selectedLocationAbbr) {
        clearDisplaySites();
        showRecyclerView();
        mSelectorMode = MODE_BY_LOCATION;
        Preferences.set(mActivity, Preferences.Preference.SELECTOR_MODE, mSelectorMode);
        Preferences.set(mActivity, Preferences.Preference.LOCATION_TYPE, locationType.toString());
        Preferences.set(mActivity, Preferences.Preference.LOCATION_NAME, selectedLocationName);
        Preferences.set(mActivity, Preferences.Preference.LOCATION_ABBR, selectedLocationAbbr);
        Preferences.set(mActivity, Preferences.Preference.LOCATION_COUNTRY, selectedCountryAbbr);
        Preferences.set(mActivity, Preferences.Preference.LOCATION_REGION, selectedLocationAbbr);
        mSelectedLocationType = locationType;
        mSelectedLocationName = selectedLocationName;
        mSelectedLocation = selectedLocationAbbr;
        mSelectedCountry = selectedCountryAbbr;
        // A null region makes getPortalsGCF search the whole country instead of one region.
        mSelectedRegion = selectedLocationAbbr;

        if (mAdapter != null) {
            getPortals();
        }

        mSelectorModeTextView.setText(getString(R.string.portals_by_button_label_prefix, selectedLocationName));
    }


    /**
     * The old size is captured before clearing so the removal notice covers every card that was
     * shown.
     */
    private void clearDisplaySites() {
        // Cancel all getImage tasks and clear the site list
        cancelGetImageTasks();
        int size = mSites.size();
        mSites.clear();
        mAdapter.notifyItemRangeRemoved(0, size);
    }


    /**
     * The null checks let this run before setupViews or while the views are missing; the message
     * view and the list are shown one at a time.
     */
    public void showRecyclerView() {
        if (rootView != null && mRecyclerView != null) {
            rootView.findViewById(R.id.message).setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Hides the list and shows a message card; the region text fills the by-location no-results
     * message, and invite is passed through to Utilities.showMessage.
     */
    private void showMessage(View view, int titleTextResource, int messageTextResource, boolean showRetryButton, String region, boolean invite) {
        if (view != null) {
            mRecyclerView.setVisibility(View.GONE);
            // The retry flag maps to the Retry button or to no button at all.
            Utilities.MessageButton button = (showRetryButton)? Utilities.MessageButton.Retry : null;
            Utilities.showMessage(view, titleTextResource, messageTextResource, region, button, invite);        }
    }


    /**
     * Builds the overflow menu on each tap; every item click is reported as handled, including ids
     * not matched below.
     */
    public void goToMore(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_settings, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.settings) {

                    // Start the Settings activity
                    Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(intent);
                } else if (id == R.id.about) {
                    mAbout.about();
                }
                else if(id == R.id.privacy_policy_link) {
                    AppIntentHelper.INSTANCE.openPrivacyPolicy(mActivity);
                }

                return true;
            }
        });

        popup.show();
    }


    /**
     * Opens the top-level mode dialog, whose type is "main".
     */
    public void pickSelectorMode(View view) {
        launchSelectorDialog("main");
    }

    /**
     * A new fragment is built on each call and becomes mSelectorDialog, so dismiss and back
     * actions always act on the latest dialog.
     */
    public void launchSelectorDialog(String type) {
        String tag;

        mSelectorDialog = new SelectorModeDialogFragment();
        Bundle b = new Bundle();
        b.putString("type", type);
        mSelectorDialog.setArguments(b);
        // The tag is picked by comparing the type with the same string resources dialogOnClick
        // uses; any other type, including "main", gets the generic tag.
        if (type.equals(getString(R.string.portals_by_state))) {
            tag = "USStatesDialog";
        } else if (type.equals(getString(R.string.portals_by_province))) {
            tag = "ProvincesDialog";
        } else if (type.equals(getString(R.string.portals_by_other_country))) {
            tag = "OtherCountryDialog";
        } else {
            tag = "SelectorModeDialog";
        }
        showDialog(mSelectorDialog, getSupportFragmentManager(), tag);
    }

    /**
     * The "type" key says which dialog was clicked and "choice" holds the picked label; picker
     * dialogs also send "abbr".
     */
    @Override
    public void dialogOnClick(SelectorModeDialogFragment sp, Bundle b) {
        String type = b.getString("type");
        String choice = b.getString("choice");
        mSelectorDialog.dismiss();

        if (type != null) {
            // In the main dialog, recent and near-me switch mode at once, while the three location
            // choices open a second picker dialog.
            if (type.equals("main")) {
                if (choice != null) {
                    if (choice.equals(getString(R.string.my_recent_portals))) {
                        goToRecentPortalsSelector();
                    } else if (choice.equals(getString(R.string.portals_near_me))) {
                        goToNearMeSelector();
                    } else if (choice.equals(getString(R.string.portals_by_state))) {
                        launchSelectorDialog(getString(R.string.portals_by_state));
                    } else if (choice.equals(getString(R.string.portals_by_province))) {
                        launchSelectorDialog(getString(R.string.portals_by_province));
                    } else if (choice.equals(getString(R.string.portals_by_other_country))) {
                        launchSelectorDialog(getString(R.string.portals_by_other_country));
                    }
                }
            } else if (type.equals(getString(R.string.portals_by_state))) {
                // A state picks country "usa" with region type and passes the state's abbreviation
                // on.
                if (FeatureSwitch.GoogleCloudFunctions) {
                    goToByLocationSelectorGCF("usa", LocationTypes.region, choice, b.getString("abbr"));
                } else {
                    goToByLocationSelector(LocationTypes.region, choice, b.getString("abbr"));
                }
            } else if (type.equals(getString(R.string.portals_by_province))) {
                // A province picks country "can" in the same way.
                if (FeatureSwitch.GoogleCloudFunctions) {
                    goToByLocationSelectorGCF("can", LocationTypes.region, choice, b.getString("abbr"));
                } else {
                    goToByLocationSelector(LocationTypes.region, choice, b.getString("abbr"));
                }
            } else if (type.equals(getString(R.string.portals_by_other_country))) {
                // Another country uses its abbreviation as the country and passes no region, which
                // makes the search cover the whole country.
                if (FeatureSwitch.GoogleCloudFunctions) {
                    goToByLocationSelectorGCF(b.getString("abbr"), LocationTypes.country, choice, null);
                } else {
                    goToByLocationSelector(LocationTypes.country, choice, b.getString("abbr"));
                }
            }
        }
    }

    /**
     * The flag is set before showing so onSaveInstanceState already sees the dialog as open.
     */
    private void showDialog(SelectorModeDialogFragment sp,
                            FragmentManager fm, String tag) {
        // Update variable that tracks whether/which dialog is showing
        sp.mDialogShowing = true;
        sp.show(fm, tag);
    }

    /**
     * Closes the most recently launched dialog.
     */
    public void dismissDialog(View view) {
        mSelectorDialog.dismiss();
    }

    public void dialogBackPressed(View view) {
        // This is (mostly) for the State/Province/Country picker dialog
        // dismiss the current dialog and re-launch the selector mode dialog
        mSelectorDialog.dismiss();
        launchSelectorDialog("main");
    }

    /**
     * Reruns the search for the current mode after an error message; the list is made visible
     * first.
     */
    public void retryButtonPressed(View view) {
        // Get a new list of sites
        showRecyclerView();
        getPortals();
    }


    /**
     * Binds mSites to cards and reads the current mode and list when a card is tapped.
     */
    private class ProviderListAdapter extends RecyclerView.Adapter<ProviderListAdapter.ViewHolder> {
        /**
         * m_line0 to m_line3 map to the views with ids line1 to line4.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView m_line0;
            private final TextView m_line1;
            private final TextView m_line2;
            private final TextView m_line3;
            private final View m_card;
            private final ImageView m_image;
            private final ImageView m_dots;

            private ViewHolder(View v) {
                super(v);
                m_line0 = v.findViewById(R.id.line1);
                m_line1 = v.findViewById(R.id.line2);
                m_line2 = v.findViewById(R.id.line3);
                m_line3 = v.findViewById(R.id.line4);
                m_card = v.findViewById(R.id.card);
                m_image = v.findViewById(R.id.image);
                m_dots = v.findViewById(R.id.dots);
            }
        }

        ProviderListAdapter() {
        }

        /**
         * Large screens get the large card layout; all other screens get the small one.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;

            if (mLargeScreen) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.provider_card_large, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.provider_card_small, parent, false);
            }

            return new ViewHolder(v);
        }

        /**
         * Fills one card; listeners look up the card's position when they fire instead of using
         * the bind-time position.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final ImageView dots = holder.m_dots;
            ProviderSiteData site = mSites.get(position);
            holder.m_line0.setText(site.getName0());
            // An empty second name line hides that view, so cards without it take less space.
            if (site.getName1().length() > 0) {
                holder.m_line1.setText(site.getName1());
                holder.m_line1.setVisibility(View.VISIBLE);
            } else {
                holder.m_line1.setVisibility(View.GONE);
            }
            holder.m_line2.setText(site.getName2());
            holder.m_line3.setText(site.getName3());
            holder.m_image.setImageDrawable(site.getImage());

            holder.m_card.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time; it is -1 when the item is gone, and the
                    // bounds check also rejects positions past the end of mSites.
                    int pos = holder.getBindingAdapterPosition();
                    if ((pos >= 0) && (mSites.size() >= pos+1)) {
                        ProviderSiteData site = mSites.get(pos);
                        // Pending logo downloads are cancelled before leaving for the portal
                        // screen.
                        cancelGetImageTasks();

                        String url = site.getURL();
                        String siteId = site.getId();
                        // Adding to recents also saves the recent list, before PortalActivity
                        // starts.
                        adjustRecentPortals(site, "Add");

                        // Start the portal activity
                        Intent intent = new Intent(getApplicationContext(), PortalActivity.class);
                            // Pass the site URL and id to the portal activity
                        intent.putExtra("url", url);
                        intent.putExtra("siteId", siteId);
                        intent.putExtra("startedby", "portalselector");
                        startActivity(intent);
                    }
                }
            });

            // The dots menu is only for recent mode; other modes hide it explicitly because
            // holders are recycled across modes.
            if (mSelectorMode.equals(MODE_RECENT)) {
                holder.m_dots.setVisibility(View.VISIBLE);
                holder.m_dots.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupMenu popup = new PopupMenu(mActivity, dots);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.popup_recent_portals, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The clicked item is matched by its title against the string
                                // resource, not by its id.
                                if (item.getTitle().equals(getString(R.string.remove_portal))) {
                                    // The user wants to remove the portal from their list of recent portals.
                                    // The card's position is read now: the bind-time one may be stale.
                                    int pos = holder.getBindingAdapterPosition();
                                    if ((pos >= 0) && (mSites.size() >= pos+1)) {
                                        ProviderSiteData recentSite = mSites.get(pos);
                                        adjustRecentPortals(recentSite, "Remove");
                                    }
                                }
                                return true;
                            }
                        });

                        popup.show();
                    }
                });
            }else {
                holder.m_dots.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mSites.size();
        }
    }


    /**
     * Chooses the search back end once per call from FeatureSwitch.GoogleCloudFunctions.
     */
    private void getPortals() {
        if (FeatureSwitch.GoogleCloudFunctions) {
            getPortalsGCF();
        } else {
            getPortalsAzure();
        }
    }

    /**
     * Starts one SearchSitesGCF request for the current mode; its callback is getSitesResponseGCF.
     */
    private void getPortalsGCF() {
        searchResults.clear();

        if (getSitesTaskGCF != null) getSitesTaskGCF.cancel(true);
        // In recent mode the logo downloads started by goToRecentPortalsSelector are left running;
        // in other modes they belong to the list being replaced.
        if (! mSelectorMode.equals(MODE_RECENT)) cancelGetImageTasks();

        Context context = getApplicationContext();

        if (context == null) {
            handleGetSitesError("errorNoContext");
        } else if (Utilities.noDataNetwork(context)) {
            handleGetSitesError("errorNoInternet");
        } else {
            // The environment string sent with searches is "test" in test mode and "live"
            // otherwise.
            String environment = (testModeActive())? "test" : "live";

            switch (mSelectorMode) {
                case MODE_NEAR_ME:

                    // Check that Location services is enabled on the device
                    if (!Utilities.deviceHasLocationServiceEnabled(mActivity)) {
                        // These early exits only log, since goToNearMeSelector has already shown
                        // the matching notice.
                        Log.w("MHealth", "getPortals() - Device doesn't have location services enabled");
                        break;
                    }

                    // Check whether we have location service permission
                    if (!PermissionHelper.Permission.LOCATION.isGranted(this)) {
                        Log.w("MHealth", "getPortals() - App doesn't have permission for location");
                        break;
                    }

                    // Check if we have a location
                    Location loc = mLocation;

                    // Without a location, the request goes out and LocationFoundCallback starts
                    // this search again once one arrives.
                    if (loc == null) {
                        showNoLocationYetMessage();
                        mViaLocationManager.getLocation();
                        break;
                    }

                    Double latitude = loc.getLatitude();
                    Double longitude = loc.getLongitude();

                    getSitesTaskGCF = new SearchSitesGCF(getSitesResponseGCF(), latitude,
                            longitude, environment,
                            ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_image_loading));

                    getSitesTaskGCF.execute();
                    break;

                case MODE_BY_LOCATION:
                    String country = mSelectedCountry;
                    String region = mSelectedRegion;

                    // A null region means a whole-country search, as set up by the other-country
                    // choice.
                    if (region == null) {
                        getSitesTaskGCF = new SearchSitesGCF(getSitesResponseGCF(), country, environment,
                                ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_image_loading));
                    } else {
                        getSitesTaskGCF = new SearchSitesGCF(getSitesResponseGCF(), country, region,
                                environment,
                                ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_image_loading));
                    }
                    getSitesTaskGCF.execute();
                    break;

                // Recent mode sends the stored ids so the search returns current data for those
                // sites.
                case MODE_RECENT:
                    getSitesTaskGCF = new SearchSitesGCF(getSitesResponseGCF(), getRecentPortalsIds(),
                            ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_image_loading));

                    getSitesTaskGCF.execute();
                    break;
            }
        }
    }


    /**
     * One SearchSites task handles every mode, and the mode logic lives in the task; the first
     * page is asked for with an empty page token.
     */
    private void getPortalsAzure() {
        searchResults.clear();

        if (getSitesTask != null) getSitesTask.cancel(true);
        if (! mSelectorMode.equals(MODE_RECENT)) cancelGetImageTasks();

        Context context = getApplicationContext();

        if (context == null) {
            handleGetSitesError("errorNoContext");
        } else if (Utilities.noDataNetwork(context)) {
            handleGetSitesError("errorNoInternet");
        } else {
            getSitesTask = newGetSitesTask("");
            getSitesTask.execute();
        }
    }


    /**
     * Captures the current mode, location, recent ids, choice, service and permission state when
     * it is built, plus the page token of the page to fetch.
     */
    private SearchSites newGetSitesTask(String pageToken) {
        return new SearchSites(getSitesResponse(), mSelectorMode, mLocation, getRecentPortalsIds(),
                mSelectedLocation, (mSelectedLocationType != null) ? mSelectedLocationType.toString() : null,
                Utilities.deviceHasLocationServiceEnabled(mActivity),
                PermissionHelper.Permission.LOCATION.isGranted(this),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_image_loading),
                pageToken);
    }


    /**
     * Called once per result page; each page is merged into searchResults, and mSites is replaced
     * only after the last page.
     */
    private SearchSites.AsyncResponse getSitesResponse() {
        return new SearchSites.AsyncResponse() {
            @Override
            public void processFinish(ArrayList<ProviderSiteData> result, String errorCode, String nextPageToken) {

                // An error code stops the search here: no further pages are requested and the list
                // is not replaced.
                if (errorCode != null) {
                    handleGetSitesError(errorCode);
                    return;
                }

                if (mActivity == null) return;

                ProviderSiteData currentSite;

                switch (mSelectorMode) {
                    case MODE_NEAR_ME:

                        // An empty result shows the near-me no-results message with an invite.
                        if (result.size() == 0) {
                            showMessage(rootView, R.string.no_title, R.string.near_me_no_results, false, "", true);
                        } else {
                            for (int i = 0; i < result.size(); i++) {
                                // Found a site nearby
                                currentSite = result.get(i);
                                // Results are merged by id, keeping the copy nearest to mLocation.
                                maybeAddNearMePortal(currentSite, searchResults, mLocation);
                            }
                        }
                        break;

                    case MODE_BY_LOCATION:
                        if (result.size() == 0) {
                            // The no-results message names the chosen location.
                            showMessage(rootView, R.string.no_title, R.string.no_region_results, false, mSelectedLocationName, true);

                        } else {
                            for (int i = 0; i < result.size(); i++) {
                                // Found a site in the requested region
                                currentSite = result.get(i);
                                maybeAddByLocationPortal(currentSite, searchResults);
                            }
                        }
                        break;

                    // Only refreshes the stored recent portals; mSites is left to
                    // updateRecentPortalsDisplay, and no final copy happens in this mode.
                    case MODE_RECENT:
                        // Update the matching recent portals and fetch their images.
                        //  [refreshed] keeps track of which of the local recent portals have
                        //  been updated, so we only update them once
                        boolean[] refreshed = new boolean[recentPortalsSize()];

                        for (int i = 0; i < result.size(); i++) {
                            currentSite = result.get(i);
                            int index = ProviderSiteData.findMatchInRecentPortals(currentSite.getId());

                            // The refreshed array is indexed by recent-list position, so if the
                            // same id comes back twice, e.g. results [A, B, A] with A at index 0,
                            // only the first A is applied.
                            if ((index > -1) && (!refreshed[index])) {
                                // The JSON is compared as strings, and the site's data is replaced
                                // only when the text differs.
                                if (!(getRecentPortalsSite(index).getJson_data().toString().equals(currentSite.getJson_data().toString()))) {
                                    getRecentPortalsSite(index).setJson_data(currentSite.getJson_data());
                                    mAdapter.notifyItemChanged(index);
                                }
                                // The logo is fetched again for every matched site, whether or not
                                // its data changed.
                                getSiteImage(recentPortals(), index);
                                refreshed[index] = true;
                            }
                        }
                        updateRecentPortalsDisplay();
                        break;
                }

                // searchResults keeps growing across pages; the new task replaces the handle so a
                // new search can cancel it.
                if (!nextPageToken.isEmpty()) {
                    // Kept as the running search, so that a new search cancels it
                    getSitesTask = newGetSitesTask(nextPageToken);
                    getSitesTask.execute();

                } else if (!mSelectorMode.equals(MODE_RECENT)) {
                    // Update mSites through the ProviderListAdapter
                    int count = mSites.size();
                    // Reports removal of the old cards, then insertion of the merged results, then
                    // empties searchResults for the next search.
                    mSites.clear();
                    mAdapter.notifyItemRangeRemoved(0, count);
                    mSites.addAll(searchResults);
                    mAdapter.notifyItemRangeInserted(0, mSites.size());
                    searchResults.clear();

                    // Near-me results are ordered by SiteDistanceComparator; by-location results
                    // by their first name line, ignoring case.
                    if (mSelectorMode.equals(MODE_NEAR_ME)) Collections.sort(mSites, new SiteDistanceComparator());
                    else if (mSelectorMode.equals(MODE_BY_LOCATION)) Collections.sort(mSites, new Comparator<ProviderSiteData>() {
                                @Override
                                public int compare(ProviderSiteData arg0, ProviderSiteData arg1) {
                                    return arg0.getName0().compareToIgnoreCase(arg1.getName0());
                                }
                            });

                    // Starts a chain of logo downloads at position 0; each finished download
                    // starts the next one.
                    if (mSites.size() > 0) getSiteImage(mSites, 0);
                }
            }
        };
    }

    /**
     * Same merging as getSitesResponse but for a single response with no paging, so mSites is
     * replaced on every successful call outside recent mode.
     */
    private SearchSitesGCF.AsyncResponse getSitesResponseGCF() {
        return new SearchSitesGCF.AsyncResponse() {

            @Override
            public void processFinish(ArrayList<ProviderSiteData> result, String errorCode) {

                if (errorCode != null) {
                    handleGetSitesError(errorCode);
                    return;
                }

                if (mActivity == null) return;

                ProviderSiteData currentSite;

                switch (mSelectorMode) {
                    case MODE_NEAR_ME:

                        if (result.size() == 0) {
                            showMessage(rootView, R.string.no_title, R.string.near_me_no_results, false, "", true);
                        } else {
                            for (Iterator<ProviderSiteData> iterator = result.iterator(); iterator.hasNext();) {
                                // Found a site nearby
                                currentSite = iterator.next();
                                maybeAddNearMePortal(currentSite, searchResults, mLocation);
                            }
                        }
                        break;

                    case MODE_BY_LOCATION:
                        if (result.size() == 0) {
                            showMessage(rootView, R.string.no_title, R.string.no_region_results, false, mSelectedLocationName, true);

                        } else {
                            for (int i = 0; i < result.size(); i++) {
                                // Found a site in the requested region
                                currentSite = result.get(i);
                                maybeAddByLocationPortal(currentSite, searchResults);
                            }
                        }
                        break;

                    case MODE_RECENT:
                        // Update the matching recent portals and fetch their images.
                        //  [refreshed] keeps track of which of the local recent portals have
                        //  been updated, so we only update them once
                        boolean[] refreshed = new boolean[recentPortalsSize()];

                        for (int i = 0; i < result.size(); i++) {
                            currentSite = result.get(i);
                            int index = ProviderSiteData.findMatchInRecentPortals(currentSite.getId());

                            if ((index > -1) && (!refreshed[index])) {
                                if (!(getRecentPortalsSite(index).getJson_data().toString().equals(currentSite.getJson_data().toString()))) {
                                    getRecentPortalsSite(index).setJson_data(currentSite.getJson_data());
                                    mAdapter.notifyItemChanged(index);
                                }
                                getSiteImage(recentPortals(), index);
                                refreshed[index] = true;
                            }
                        }
                        updateRecentPortalsDisplay();
                        break;
                }

                if (!mSelectorMode.equals(MODE_RECENT)) {
                    // Update mSites through the ProviderListAdapter
                    int count = mSites.size();
                    mSites.clear();
                    mAdapter.notifyItemRangeRemoved(0, count);
                    mSites.addAll(searchResults);
                    mAdapter.notifyItemRangeInserted(0, mSites.size());
                    searchResults.clear();

                    // Near-me results use SiteDistanceComparatorGCF, the distance ordering for
                    // results of this search.
                    if (mSelectorMode.equals(MODE_NEAR_ME)) {
                        Collections.sort(mSites, new SiteDistanceComparatorGCF());
                    }
                    else if (mSelectorMode.equals(MODE_BY_LOCATION)) {
                        mSites.sort( (ProviderSiteData arg0, ProviderSiteData arg1) -> arg0.getName0().compareToIgnoreCase(arg1.getName0()));
                    }

                    if (mSites.size() > 0) getSiteImage(mSites, 0);
                }
            }
        };
    }

    /**
     * The first three codes match by prefix and the next two only exactly; errorNoContext and any
     * unknown code get the same generic message with a retry button.
     */
    private void handleGetSitesError(String errorCode) {
        if(errorCode.startsWith("errorNoInternet")) {
            // No Internet
            showMessage(rootView, R.string.error_noInternet_title, R.string.error_noInternet, true,  "", false);
        } else if (errorCode.startsWith("errorNoLocationService")) {
            // Device doesn't have Location Services enabled
            showNoLocationServiceMessage();
        } else if (errorCode.startsWith("errorNoLocationPermission")) {
            // App doesn't have permission to retrieve the location from device
            showNoLocationPermissionMessage();
        } else if (errorCode.equals("errorNoLocation")) {
            // No location available yet
            showNoLocationYetMessage();
        } else if (errorCode.equals("errorNoContext")) {
            // No application context
            showMessage(rootView, R.string.error_otherError_title, R.string.error_otherError, true,  "", false);
        } else {
            // Other error
            showMessage(rootView, R.string.error_otherError_title, R.string.error_otherError, true,  "", false);
        }
    }


    /**
     * Keeps one entry per id: with A at 5 km already listed and a new A at 3 km, the old one is
     * removed and the new one appended; order is fixed later by sorting.
     */
    private void maybeAddNearMePortal(ProviderSiteData newSite, ArrayList<ProviderSiteData> portals, Location location) {
        /*
        Search [portals] for one with the same id as [newSite] and, if found, keep the version
        that is closest to the current location
         */
        String id = newSite.getId();

        for (int i = 0; i < portals.size(); i++) {
            if (portals.get(i).getId().equals(id)) {
                try {
                    // The distance method is chosen by the same feature switch that chose the
                    // search.
                    if (FeatureSwitch.GoogleCloudFunctions) {
                        if (newSite.getDistanceAwayGCP(location) < portals.get(i).getDistanceAwayGCP(location)) {
                            portals.remove(i);

                            // Add the site with the updated location info
                            portals.add(newSite);
                        }

                    } else {
                        if (newSite.getDistanceAway(location) < portals.get(i).getDistanceAway(location)) {
                            portals.remove(i);

                            // Add the site with the updated location info
                            portals.add(newSite);
                        }
                    }
                } catch (JSONException e) {
                    // If a distance cannot be read, the JSONException is logged and the entry
                    // already in the list is kept.
                    e.printStackTrace();
                }
                return;
            }
        }

        // If we get here, the site doesn't match any in [portals], so add it
        portals.add(newSite);
    }

    /**
     * The first site seen for each id wins, and later duplicates are dropped.
     */
    private void maybeAddByLocationPortal(ProviderSiteData newSite, ArrayList<ProviderSiteData> portals) {
        /* Search [portals] for a site with the same id as [newSite].
            If found, do nothing. If not, add [newSite] to [portals]
         */
        String id = newSite.getId();

        for (int i = 0; i < portals.size(); i++) {
            if (portals.get(i).getId().equals(id)) return;
        }

        // If we get here, the site doesn't match any in [portals], so add it
        portals.add(newSite);
    }


    /**
     * Out-of-range or empty input returns without doing anything; any exception from building the
     * URL or task goes to the failure handler.
     */
    public void getSiteImage (ArrayList<ProviderSiteData> sites, Integer index) {
        if (sites.size() == 0) return;
        if (sites.size() <= index) return;
        ProviderSiteData site = sites.get(index);
        if (site != null) {
            try {
                URL url = new URL(site.getLogoURL());
                // The task carries the site's id, so the response finds the site by id instead of
                // relying on a position that may have shifted.
                GetImageFromUrl task = new GetImageFromUrl(getSiteImageResponse(), url, site.getId());
                getImageFromUrlTasks.add(task);
                task.execute();
            } catch (Exception e) {
                Log.e("MHealth", "getSiteImage Exception: " + e.toString());

                // Deal with the failed image fetch
                handleGetSiteImageFailure(sites, index);
            }
        }
    }

    /**
     * Shows the fallback icon for a site whose logo could not be fetched.
     */
    private void handleGetSiteImageFailure(ArrayList<ProviderSiteData> sites, int index) {
        sites.get(index).setImage(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_caduceus));
        mAdapter.notifyItemChanged(index);

        // Proceed to the next image
        if (!mSelectorMode.equals(MODE_RECENT)) {
            // Process next image
            if ((sites.size() - 1) > index) getSiteImage(sites, index + 1);
        }
    }

    private GetImageFromUrl.AsyncResponse getSiteImageResponse() {
        return new GetImageFromUrl.AsyncResponse() {
            // Runs when a logo download finishes; the site is looked up in mSites by id, and the
            // task always removes itself from the tracking list at the end.
            @Override
            public void processFinish(Drawable resultImage, String siteId, GetImageFromUrl task) {
                /*
                We get here after downloading the site logo. Push it to the site image
                 */
                final int index = ProviderSiteData.findMatchInSites(mSites, siteId);

                // A null image or missing adapter gives the fallback icon, but only if the site is
                // still in mSites.
                if ((resultImage != null) && (mAdapter != null)) {
                    if (mSelectorMode.equals(MODE_RECENT)) {
                        // In recent mode the image goes to the stored recent site and the adapter
                        // is notified only when the pixels differ, so repeat downloads of the same
                        // logo do not redraw the card.
                        if (ProviderSiteData.findMatchInRecentPortals(siteId) != -1) {
                            ProviderSiteData recentSite = getRecentPortalsSite(ProviderSiteData.findMatchInRecentPortals(siteId));
                            // sameAs compares pixels; getBitmap makes that work for non-bitmap
                            // drawables such as the loading placeholder.
                            if ((recentSite.getImage() == null) || !(getBitmap(resultImage).sameAs(getBitmap(recentSite.getImage())))) {
                                recentSite.setImage(resultImage);
                                mAdapter.notifyItemChanged(index);
                            }
                        }
                    } else {
                        // Not in recents mode. Set the image in mSites and notify the adapter
                        if (index < mSites.size()) {
                            // The index check skips a site that left mSites while its download
                            // ran.
                            mSites.get(index).setImage(resultImage);
                            mAdapter.notifyItemChanged(index);

                            // Proceed to the next image
                            if ((mSites.size() - 1) > index) getSiteImage(mSites, index + 1);
                        }
                    }
                } else {
                    // Set the site image to the "alt" image and notify the adapter
                    if (index != -1) handleGetSiteImageFailure(mSites, index);
                }

                // Remove the task from the list of getImageFromUrlTasks
                getImageFromUrlTasks.remove(task);
            }
        };
    }


    /**
     * A BitmapDrawable gives its own bitmap; any other drawable is drawn into a new ARGB_8888
     * bitmap of its intrinsic size.
     */
    public static Bitmap getBitmap(Drawable drawable) {
        Bitmap bmp;

        // Some drawables have intrinsic width and height of -1. Check for and handle that
        if (drawable instanceof BitmapDrawable) {
            bmp =  ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            // A drawable reporting -1 for width or height, as drawables with no intrinsic size do,
            // is drawn at 1 pixel in that direction instead.
            width = width > 0 ? width : 1;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bmp;
    }


    /**
     * Constant names are saved to preferences by toString and read back by toLocationType, so
     * renaming a constant makes stored values fall back to region.
     */
    public enum LocationTypes {
        region,
        country;

        public static SelectorActivity.LocationTypes toLocationType
                (String str) {
            // valueOf throws for unknown names and for null, and both cases return region.
            try {
                return valueOf(str);
            } catch (Exception ex) {
                return region;
            }
        }
    }
}
