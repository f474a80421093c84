/*
 * Drives SelectorActivity under Robolectric against the host AppTestSupport.reset returns,
 * covering recent portals, near-me, region searches, the picker dialogs and the recent-portals
 * file. Each test stores a selector mode in the preferences, sets the activity up and idles the
 * main looper so AsyncTask results, run at execute, are delivered; it then reads the activity's
 * mSites or its message view. Several tests loop over BOTH_PROTOCOLS to run once with
 * GoogleCloudFunctions on and once with it off. Helpers pick dialog items by their text, lay out
 * the RecyclerView to reach a card, and find the popup menu's ListView in the last window
 * WindowManagerGlobal holds.
 */
package com.example.meditech.eVisit;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SelectorActivityTest {
    /**
     * Used as the values of FeatureSwitch.GoogleCloudFunctions; true runs first, so a loop leaves
     * the switch false.
     */
    private static final boolean[] BOTH_PROTOCOLS = {true, false};
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    /**
     * Set by reset in setUp and handed to acceptEula.
     */
    private String hostPort;
    /**
     * Kept so tests can pause, resume, recreate or destroy the activity they opened.
     */
    private ActivityController<SelectorActivity> controller;
    private SelectorActivity activity;

    @Before
    public void setUp() {
        hostPort = AppTestSupport.reset();
        AppTestSupport.acceptEula(hostPort);
        // AsyncTasks run at execute(); their results arrive when the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Location services are on by default; one test turns them off.
        shadowOf(locationManager).setLocationEnabled(true);
    }

    @Test
    public void recentPortalsAreRefreshedByIdFilteredAndOneRemovedThroughTheDotsMenu() throws Exception {
        for (boolean gcf : BOTH_PROTOCOLS) {
            FeatureSwitch.GoogleCloudFunctions = gcf;
            // The recent portals are static and outlive a pass, so each pass starts empty.
            ProviderSiteData.getRecentPortals().clear();
            for (String id : new String[] {"worc-med", "old-mill", "bos-gen"}) {
                // old-mill is marked inactive; every entry gets a stale name and url that the
                // refresh should replace.
                JSONObject stale = new JSONObject().put("id", id).put("name0", "Stale").put("url", "https://stale")
                        .put("active", id.equals("old-mill") ? "n" : "y");
                // Added as worc-med, old-mill, bos-gen; the list shows the latest first.
                ProviderSiteData.addToRecentPortals(new ProviderSiteData(stale, null, null, null, null, null));
            }
            open(SelectorActivity.MODE_RECENT);
            // refreshed from the service by id; the inactive old-mill is not shown
            assertEquals(asList("bos-gen", "worc-med"), ids());

            // the card shows the refreshed name, not the one first read
            TextView name = card(1).findViewById(R.id.line1);
            assertEquals("Worcester Medical Center", name.getText().toString());
            // the second card: the hidden old-mill stands before it among the recents
            removeThroughDots(1);

            // bos-gen is the only active site left.
            assertEquals(asList("bos-gen"), ids());
            // The saved file still holds the hidden old-mill and no longer holds worc-med, the
            // removed site.
            String saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), "myproviders.json").toPath()));
            assertTrue(saved.contains("bos-gen") && saved.contains("old-mill") && !saved.contains("worc-med"));
        }
    }

    @Test
    public void twoRecentPortalsRemovedInTurnAreTheOnesWhoseMenusWereUsed() throws Exception {
        for (String id : new String[] {"cape-health", "worc-med", "bos-gen"}) {
            // Bare entries with only an id.
            ProviderSiteData.addToRecentPortals(new ProviderSiteData(new JSONObject().put("id", id), null, null, null, null, null));
        }
        open(SelectorActivity.MODE_RECENT);
        // Latest added first: cape-health, added first, is last.
        assertEquals(asList("bos-gen", "worc-med", "cape-health"), ids());
        // Position 0 is bos-gen.
        removeThroughDots(0);
        assertEquals(asList("worc-med", "cape-health"), ids());
        removeThroughDots(0); // the card that moved up
        assertEquals(asList("cape-health"), ids());
    }

    @Test
    public void nearMeListsEachSiteOnceByDistanceAndOnlyTestSitesInTestMode() {
        // Fine location covers near-me without the coarse grant used elsewhere.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location shrewsbury = new Location(LocationManager.NETWORK_PROVIDER);
        shrewsbury.setLatitude(42.2959);
        shrewsbury.setLongitude(-71.7129);
        // The activity finds this as the network provider's last known location.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, shrewsbury);
        for (boolean gcf : BOTH_PROTOCOLS) {
            FeatureSwitch.GoogleCloudFunctions = gcf;
            // A static location cached by one pass is cleared so each pass gets the one set above.
            SelectorActivity.mLocation = null;
            open(SelectorActivity.MODE_NEAR_ME);
            // bos-gen comes once (two facilities), behind the nearer worc-med
            assertEquals(asList("worc-med", "bos-gen"), ids());

            // testMode is a static field on BaseActivity, set by reflection; restart then lists
            // only test sites.
            ReflectionHelpers.setStaticField(BaseActivity.class, "testMode", true);
            restart();
            assertEquals(asList("ma-test"), ids());
            // Switched back so the next pass and later tests run outside test mode.
            ReflectionHelpers.setStaticField(BaseActivity.class, "testMode", false);
        }
        // a site whose entry has no location sorts as nearest
        ProviderSiteData nowhere = new ProviderSiteData(new JSONObject(), null, null, null, null, null);
        // An empty entry compared with the first listed site gives -1, so it comes first.
        assertEquals(-1, new SiteDistanceComparator().compare(nowhere, activity.mSites.get(0)));
    }

    @Test
    public void aNewSearchTakesNoLaterPagesOfTheSearchBefore() {
        FeatureSwitch.GoogleCloudFunctions = false; // SearchSites asks for one page at a time
        open(SelectorActivity.MODE_RECENT);
        activity.goToByLocationSelector(SelectorActivity.LocationTypes.region, "Massachusetts", "MA");
        // The activity's list of pages received so far, read by reflection; the loop below watches
        // it fill.
        List<?> pages = ReflectionHelpers.getField(activity, "searchResults");
        while (pages.isEmpty()) shadowOf(getMainLooper()).runOneTask(); // the first page, and the second is asked for
        // A new search starts while the Massachusetts search still has a page to come.
        activity.goToByLocationSelector(SelectorActivity.LocationTypes.region, "Texas", "TX");
        idle();
        // Only the Texas result is listed, with no Massachusetts page added late.
        assertEquals(asList("austin-reg"), ids());
    }

    @Test
    public void byStateThroughThePickerIsSortedByNameWithLogosAndKeptAfterRestart() {
        // Expected in alphabetical order, which is how the list must show them.
        List<String> massachusetts = asList("Boston General Hospital", "Cape Cod Health", "Worcester Medical Center");
        for (boolean gcf : BOTH_PROTOCOLS) {
            FeatureSwitch.GoogleCloudFunctions = gcf;
            open(SelectorActivity.MODE_RECENT);
            choose(R.string.portals_by_state, "USStatesDialog", "Massachusetts");
            assertEquals(massachusetts, names());
            // The first site's logo came back from the service and was decoded as a bitmap.
            assertTrue(activity.mSites.get(0).getImage() instanceof BitmapDrawable);
            // Cape Cod Health's logo is missing at the service
            Drawable caduceus = ContextCompat.getDrawable(app, R.drawable.ic_caduceus);
            // A shared constant state shows the second site fell back to the caduceus drawable.
            assertSame(caduceus.getConstantState(), activity.mSites.get(1).getImage().getConstantState());

            // The new activity reads the mode and the chosen state back from the preferences.
            restart();
            assertEquals(massachusetts, names());
        }
    }

    @Test
    public void byProvinceAndCountryListTheirSitesOrSayThereAreNone() {
        open(SelectorActivity.MODE_RECENT);
        choose(R.string.portals_by_province, "ProvincesDialog", "Ontario");
        assertEquals(asList("tor-west"), ids());
        choose(R.string.portals_by_other_country, "OtherCountryDialog", "United Kingdom");
        assertEquals(asList("ldn-royal"), ids());
        choose(R.string.portals_by_other_country, "OtherCountryDialog", "Australia");
        // With no sites, the message names the country searched.
        assertEquals(activity.getString(R.string.no_region_results, "Australia"), message());
    }

    @Test
    public void nearMeErrorsAreShownAgainOnRetry() {
        FeatureSwitch.GoogleCloudFunctions = false; // SearchSites checks the near-me preconditions itself
        shadowOf(locationManager).setLocationEnabled(false);
        open(SelectorActivity.MODE_NEAR_ME);
        // With location services off, the near-me search shows this notice instead of a list.
        assertEquals(activity.getString(R.string.notice_noLocationService), message());
        // A retry must show the same notice again rather than an empty list.
        activity.retryButtonPressed(null);
        idle();
        assertEquals(activity.getString(R.string.notice_noLocationService), message());
        // The link under the message is shown with this notice.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_link).getVisibility());

        shadowOf(locationManager).setLocationEnabled(true);
        restart();
        // Location is on but no permission has been granted yet.
        assertEquals(activity.getString(R.string.notice_noLocationPermission), message());
        activity.retryButtonPressed(null);
        idle();
        assertEquals(activity.getString(R.string.notice_noLocationPermission), message());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        SelectorActivity.mLocation = new Location("test"); // 0,0: nothing near
        restart();
        assertEquals(activity.getString(R.string.near_me_no_results), message());

        // A null active network means no connection for the retry.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.retryButtonPressed(null);
        idle();
        assertEquals(activity.getString(R.string.error_noInternet), message());
    }

    @Test
    public void accentedNamesInTheRecentPortalsFileReadBackAsWritten() throws Exception {
        // Each é is two bytes in UTF-8, so the name runs far past 1024 bytes.
        String name = "Hôtel-Dieu de Lévis " + "é".repeat(600);
        for (String pad : new String[] {"", "x"}) { // one of the two puts an é across byte 1024
            ProviderSiteData.getRecentPortals().clear();
            ProviderSiteData.addToRecentPortals(new ProviderSiteData(new JSONObject().put("id", "levis").put("name0", pad + name), null, null, null, null, null));
            // The activity is built but not set up; it is only passed to export and import.
            SelectorActivity writer = Robolectric.buildActivity(SelectorActivity.class).get();
            ProviderSiteData.exportRecentPortals(writer);
            ProviderSiteData.importRecentPortals(writer);
            // The name read back must match the one written, byte for byte.
            assertEquals(pad + name, ProviderSiteData.getRecentPortalsSite(0).getName0());
        }
    }

    @Test
    public void anOpenPickerComesBackWhenTheActivityIsRecreatedAndAClosedOneDoesNot() {
        open(SelectorActivity.MODE_RECENT);
        // Opens the mode picker before choosing by state.
        activity.pickSelectorMode(null);
        pick("SelectorModeDialog", activity.getString(R.string.portals_by_state));
        // Recreated while the states dialog is open.
        controller.recreate();
        activity = controller.get();
        idle();
        DialogFragment states = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("USStatesDialog");
        // The dialog is restored and showing.
        assertTrue(states.getDialog().isShowing());

        // Closing the dialog must stop it coming back on later lifecycle changes.
        activity.dismissDialog(null);
        for (int i = 0; i < 2; i++) { // paused and resumed, then recreated
            if (i == 0) controller.pause().resume(); else controller.recreate();
            activity = controller.get();
            idle();
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("USStatesDialog"));
        }
    }

    private void open(String mode) {
        controller = Robolectric.buildActivity(SelectorActivity.class);
        activity = controller.get();
        // The mode is stored before setup so the new activity reads it; restart passes null to
        // keep the stored mode.
        if (mode != null) Preferences.set(activity, Preferences.Preference.SELECTOR_MODE, mode);
        controller.setup();
        idle();
    }

    /** A new activity that reads its mode and choice back from the preferences. */
    private void restart() {
        // The old activity is torn down before a new one is opened, as on a real restart.
        controller.pause().stop().destroy();
        open(null);
    }

    /** The toolbar's picker, then the place list of the given kind. */
    private void choose(int kind, String tag, String place) {
        activity.pickSelectorMode(null);
        pick("SelectorModeDialog", activity.getString(kind));
        pick(tag, place);
    }

    private void pick(String tag, String choice) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Each picker shows its places in R.id.dialog_list.
        ListView list = dialog.requireView().findViewById(R.id.dialog_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks every item equal to the choice text; an unknown choice clicks nothing and the
            // test fails later.
            if (choice.equals(list.getAdapter().getItem(i))) list.performItemClick(list, i, i);
        }
        idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: returns the first view of the type, or null if none.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private View card(int position) {
        RecyclerView list = activity.findViewById(R.id.sites_list_recycler_view);
        // A RecyclerView binds view holders only after measure and layout; 480 by 800 gives room
        // for the cards these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // findViewHolderForAdapterPosition returns null for a position that was not laid out, so
        // card must be asked only for visible positions.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The card's dots, then the popup's "Remove portal". */
    private void removeThroughDots(int position) {
        card(position).findViewById(R.id.dots).performClick();
        idle();
        // mViews lists the root views of open windows; the popup opened by the dots is the last
        // one added.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // Item 0 of the popup is "Remove portal".
        find(windows.get(windows.size() - 1), ListView.class).performItemClick(null, 0, 0);
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private List<String> ids() {
        return activity.mSites.stream().map(ProviderSiteData::getId).collect(Collectors.toList());
    }

    private List<String> names() {
        return activity.mSites.stream().map(ProviderSiteData::getName0).collect(Collectors.toList());
    }

    /** The message shown instead of the list, or null. */
    private String message() {
        // Returns null while the message view is hidden and the list is shown.
        if (activity.findViewById(R.id.message).getVisibility() != View.VISIBLE) return null;
        return ((TextView) activity.findViewById(R.id.message_text)).getText().toString();
    }
}
