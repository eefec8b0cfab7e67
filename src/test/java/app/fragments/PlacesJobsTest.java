package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.co.fwd.max.R;
import standin.StandInServer;
import testutil.AppHarness;

/** J34 store locators, J36 find a doctor, J37 contact screens, J38 LocationTracker (J35: OutletMapJobsTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h914dp")
public class PlacesJobsTest {

    @Before
    public void setUp() {
        AppHarness.server();
    }

    /** Budi signs in through the sign-in screen and reaches home with its menu; the device stands in Surabaya. */
    public static MainActivity home() {
        // Signs in through the UI, so each test starts with a live server session; the tests that
        // call StandInServer.reset() later depend on that session being forgotten.
        MainActivity activity = AppHarness.signIn("budi@example.com", "rahasia1");
        HomeFragment home = AppHarness.find(activity, HomeFragment.class);
        // Waits until the menu grid has items, because openMenu() scans the grid's children and
        // would throw "no menu" on an empty grid.
        AppHarness.waitFor("home menu", () -> ((GridView) home.getView().findViewById(R.id.gridView_menu)).getCount() > 0);
        // Set after sign-in so the screens opened later read it as the last known GPS fix; a test
        // can call at() again before opening a screen to move the device, as the hospital test
        // does.
        at(-7.2575, 112.7521);
        return activity;
    }

    /**
     * Replaces the shadow LocationManager's last known GPS fix; an accuracy of 5 and the current
     * time make it read as a fresh, precise fix.
     */
    static void at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Taps the home menu entry with this title and opens the screen it starts. */
    public static <T extends Activity> T openMenu(MainActivity activity, String title) {
        // Only laid-out children are searched, so an entry outside the drawn part of the grid
        // would not be found; the class's tall screen qualifiers keep the whole menu laid out.
        GridView grid = activity.findViewById(R.id.gridView_menu);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (AppHarness.texts(item).contains(title)) {
                AppHarness.tap(item);
                // The tap only records an intent; next() builds the activity that intent names.
                return next(activity);
            }
        }
        throw new AssertionError("no menu " + title);
    }

    /** Opens More from the bottom bar and taps one of its rows. */
    static <T extends Activity> T openMore(MainActivity activity, int row) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.bot_more);
        // Selecting More starts its own activity, so that activity is built before its row can be
        // tapped.
        Activity more = next(activity);
        AppHarness.tap(more.findViewById(row));
        return next(more);
    }

    /** Builds the activity that this one started, as the system would. */
    public static <T extends Activity> T next(Activity from) {
        // Keeps only the activity; use started() instead when the test must pause, resume or
        // destroy the screen later.
        return PlacesJobsTest.<T>started(from).get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> started(Activity from) {
        // Consumes the next recorded intent; if the screen started nothing this is null and the
        // test fails on the next line.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The cast is unchecked, so a T that does not match the started class only fails where
            // the caller uses the result.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, post-create and resume and makes the activity visible;
            // building from the intent keeps its extras available to the screen.
            ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
            // Lets posted work such as fragment transactions and load callbacks run before the
            // test inspects the screen.
            AppHarness.idle();
            return started;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The rows the list shows (every row of the adapter is laid out on this screen). */
    public static List<String> rows(ListView list) {
        // Idles first so a pending adapter change, such as a search filter, is laid out before the
        // rows are read.
        AppHarness.idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(String.join("|", AppHarness.texts(list.getChildAt(i))));
        }
        // Fails when the list holds more rows than are laid out, so a test cannot pass by
        // comparing only the visible part.
        assertEquals(list.getCount(), out.size());
        return out;
    }

    static GoogleMap map(FragmentActivity activity) {
        // A one-slot array lets the callback store the map; it stays null if getMapAsync has not
        // called back after idle(), which the resumed-screen waits check for.
        GoogleMap[] map = new GoogleMap[1];
        AppHarness.find(activity, com.google.android.gms.maps.SupportMapFragment.class).getMapAsync(m -> map[0] = m);
        AppHarness.idle();
        return map[0];
    }

    public static String camera(com.google.android.gms.maps.CameraUpdate update) {
        // Zoom is a float, so a zoom of 15 prints as "z15.0", giving for example "-7.2575,112.7521
        // z15.0".
        return update.target.latitude + "," + update.target.longitude + " z" + update.zoom;
    }

    /** The places the map's pins mark, in the order first pinned (a row laid out twice pins twice). */
    public static String positions(GoogleMap map) {
        // The LinkedHashSet keeps first-pin order but collapses repeated coordinates, so a place
        // pinned twice shows once here; the pin-count test uses markers.size() to catch
        // duplicates.
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        map.markers.forEach(m -> out.add(m.getPosition().latitude + "," + m.getPosition().longitude));
        return String.join(" ", out);
    }

    @Test
    public void providerLocatorListsMerchantPlacesNearestFirst() {
        MainActivity activity = home();
        FragmentActivity screen = openMenu(activity, "Lokasi");
        StoreLocatorFragment2 locator = AppHarness.waitForFragment(screen, StoreLocatorFragment2.class);
        AppHarness.waitFor("places", () -> locator.storeListView.getAdapter() != null);
        // Worked distance for the first row: from -7.2575,112.7521 to -7.265,112.742 is about
        // 0.834 km north-south and 1.114 km east-west, roughly 1.39 km, which shows as 1.3 Km
        // because it is cut rather than rounded.
        AppHarness.idle();

        // Distances from the posted location (haversine, km), nearest first, shown cut to one decimal.
        assertEquals(List.of("FWD Surabaya|Jl. Basuki Rahmat 20, Surabaya|Kantor|1.3 Km|Arahkan|Telepon",
                "FWD Malang|Jl. Ijen 3, Malang|Kantor|80.7 Km|Arahkan|Telepon",
                "FWD Kantor Pusat|Jl. Jend. Sudirman Kav. 10, Jakarta|Kantor|665.1 Km|Arahkan|Telepon"), rows(locator.storeListView));
        GoogleMap map = map(screen);
        // The first pin is the device itself, from at(), then one pin per place in the list's
        // nearest-first order.
        assertEquals("-7.2575,112.7521 -7.265,112.742 -7.972,112.621 -6.2146,106.8213", positions(map));
        // The first camera move centres on the device at zoom 15, not on any place.
        assertEquals("-7.2575,112.7521 z15.0", camera(map.cameraMoves.get(0)));
        // The tracker reports the fix that at() placed in the LocationManager.
        assertEquals(-7.2575, locator.locationTracker.getLatitude(), 1e-9);

        // Row 1 is the second row; tapping it animates, rather than moves, the camera to that
        // place at the same zoom, so it lands in cameraAnimations.
        AppHarness.tapRow(locator.storeListView, 1);
        assertEquals("-7.972,112.621 z15.0", camera(map.cameraAnimations.get(0)));
        // The navigate button of row 0 starts a navigation intent built from that place's
        // coordinates.
        AppHarness.tap(locator.storeListView.getChildAt(0).findViewById(R.id.button_navigate));
        assertEquals("google.navigation:q=-7.265,112.742", shadowOf(screen).getNextStartedActivity().getDataString());

        // Submitting the query (second argument true) filters the provider list.
        locator.searchView.setQuery("malang", true);
        assertEquals(List.of("FWD Malang|Jl. Ijen 3, Malang|Kantor|80.7 Km|Arahkan|Telepon"), rows(locator.storeListView));
        // Malang has no phone: its dial button opens nothing.
        AppHarness.tap(locator.storeListView.getChildAt(0).findViewById(R.id.button_phone));
        // Null means no intent was recorded after the navigate intent, which was already consumed
        // above.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void officeLocatorFromMoreFiltersWhileTyping() {
        MainActivity activity = home();
        FragmentActivity screen = openMore(activity, R.id.button_lokasi);
        StoreLocatorFragment locator = AppHarness.waitForFragment(screen, StoreLocatorFragment.class);
        // The office rows come from the server asynchronously, so the test waits for all three
        // before reading the screen.
        AppHarness.waitFor("offices", () -> locator.storeListView.getCount() == 3);
        assertTrue(AppHarness.texts(screen).contains("Acme Office Location"));
        // Same pins as the provider locator: the device first, then the three offices.
        assertEquals("-7.2575,112.7521 -7.265,112.742 -7.972,112.621 -6.2146,106.8213", positions(map(screen)));

        // Typing filters by name or address; a search that matches nothing leaves an empty list.
        locator.searchView.setQuery("jakarta", false);
        // Typing without submitting filters at once; an office row shows only name, address and
        // the navigate label.
        assertEquals(List.of("FWD Kantor Pusat|Jl. Jend. Sudirman Kav. 10, Jakarta|Arahkan"), rows(locator.storeListView));
        // imageView5 on the row dials the office's phone number.
        AppHarness.tap(locator.storeListView.getChildAt(0).findViewById(R.id.imageView5));
        assertEquals("tel:0215550042", shadowOf(screen).getNextStartedActivity().getDataString());
        locator.searchView.setQuery("bandung", false);
        // No match leaves the list empty but still shown, unlike the hospital finder, which hides
        // it.
        assertEquals(0, locator.storeListView.getCount());
        locator.searchView.setQuery("", false);
        // Clearing the query brings back all three offices.
        assertEquals(3, locator.storeListView.getCount());
    }

    @Test
    public void officeLocatorRetriesAfterNoConnectionAndLeavesOnInvalidToken() {
        MainActivity activity = home();
        // Stopped after sign-in, so the session exists on the server but the office request cannot
        // connect.
        StandInServer.stop();
        ((BottomNavigationView) activity.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.bot_more);
        Activity more = next(activity);
        AppHarness.tap(more.findViewById(R.id.button_lokasi));
        // started() keeps the controller, which the pause and resume below need.
        ActivityController<FragmentActivity> controller = started(more);
        FragmentActivity screen = controller.get();
        StoreLocatorFragment locator = AppHarness.waitForFragment(screen, StoreLocatorFragment.class);
        AppHarness.waitFor("error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Please check your internet connection", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Restarts the server on the port from the app's base link, so the retry reaches it at the
        // same address.
        StandInServer.start(android.net.Uri.parse(screen.getString(R.string.app_link)).getPort());
        // The dialog's positive button retries the load.
        AppHarness.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppHarness.waitFor("offices", () -> locator.storeListView.getCount() == 3);
        assertFalse(screen.isFinishing());

        StandInServer.reset();   // the server forgets the session
        // Pausing and resuming makes the screen load again; with the session forgotten the screen
        // finishes itself and sets result code 4.
        controller.pause().resume();
        AppHarness.waitFor("finish", screen::isFinishing);
        assertEquals(4, shadowOf(screen).getResultCode());
    }

    @Test
    public void findDoctorListsHospitalsAndOpensTheirPage() {
        MainActivity activity = home();
        // Moves the device before the finder opens, so distances are measured from this point.
        at(-7.9666, 112.6326);   // Malang
        FragmentActivity screen = openMenu(activity, "Cari Rumah Sakit");
        FindDoctorFragment finder = AppHarness.waitForFragment(screen, FindDoctorFragment.class);
        AppHarness.waitFor("hospitals", () -> finder.storeListView.getAdapter() != null);
        // Hospital distances are rounded to two decimals: the first, from -7.9666,112.6326 to
        // -7.96,112.63, is about 0.788 km and shows as 0.79 km.
        assertEquals(List.of("RS Sehat Sentosa|0.79 km from you|Jl. Kawi 10, Malang|Detail",
                "Klinik Medika Prima|670.78 km from you|Jl. Thamrin 5, Jakarta|Detail"), rows(finder.storeListView));
        GoogleMap map = map(screen);
        // The device pin first, then one pin per hospital.
        assertEquals("-7.9666,112.6326 -7.96,112.63 -6.2,106.82", positions(map));
        assertEquals("-7.9666,112.6326 z15.0", camera(map.cameraMoves.get(0)));

        // A search that matches nothing hides the list; clearing it shows every hospital again.
        finder.searchView.setQuery("bandung", false);
        // A search with no match hides the list view entirely.
        assertEquals(View.GONE, finder.storeListView.getVisibility());
        finder.searchView.setQuery("medika", false);
        assertEquals(List.of("Klinik Medika Prima|670.78 km from you|Jl. Thamrin 5, Jakarta|Detail"), rows(finder.storeListView));

        // The row's button opens the hospital page and finishes the finder.
        AppHarness.tap(finder.storeListView.getChildAt(0).findViewById(R.id.button_));
        assertTrue(screen.isFinishing());
        Activity page = next(screen);
        // The page receives the hospital's id, its type and the distance text shown in the row.
        assertEquals("H02", page.getIntent().getStringExtra("data"));
        assertEquals("Klinik", page.getIntent().getStringExtra("type_rs"));
        assertEquals("670.78 km", page.getIntent().getStringExtra("distance"));
        assertTrue(AppHarness.texts(page).contains("Cari Rumah Sakit"));
    }

    /** Taps the contact grid's entry with this label and returns what it started. */
    static Intent tap(Activity screen, String label) {
        // Like openMenu(), only laid-out children are searched; returns the next recorded intent,
        // or null when the entry started nothing.
        GridView grid = screen.findViewById(R.id.gridView_contact);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppHarness.texts(grid.getChildAt(i)).contains(label)) {
                AppHarness.tap(grid.getChildAt(i));
                return shadowOf(screen).getNextStartedActivity();
            }
        }
        throw new AssertionError("no contact " + label);
    }

    @Test
    public void contactScreensOpenCallMailWebAndChat() {
        MainActivity activity = home();
        FragmentActivity screen = openMenu(activity, "Kontak");
        ContactFragment contact = AppHarness.waitForFragment(screen, ContactFragment.class);
        GridView grid = contact.getView().findViewById(R.id.gridView_contact);
        // The contact entries come from the merchant's contact_list on the server; four are
        // seeded.
        AppHarness.waitFor("contacts", () -> grid.getChildCount() == 4);
        assertEquals(List.of("Customer Care", "WhatsApp", "Email", "Website"), AppHarness.texts(grid));
        // The banners come from the merchant's offers (the ads home already fetched), not an error dialog.
        androidx.viewpager.widget.ViewPager banners = contact.getView().findViewById(R.id.viewPager_banner);
        AppHarness.waitFor("banners", () -> banners.getAdapter() != null);
        assertEquals(1, banners.getAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Intent call = tap(screen, "Customer Care");
        // Customer Care dials, not calls, so no call permission is needed.
        assertEquals(Intent.ACTION_DIAL + " tel:1500525", call.getAction() + " " + call.getDataString());
        // The Email entry's intent carries the mail intent in EXTRA_INTENT, which holds the
        // address.
        Intent mail = tap(screen, "Email").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("care@max.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent web = tap(screen, "Website");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The website entry opens a page on the app's own backend.
        assertTrue(web.getDataString().endsWith("/fwd/page.php?p=about"));
        assertEquals(null, tap(screen, "WhatsApp"));   // WhatsApp is not installed
        // With the chat app missing, the entry shows this toast and starts nothing.
        assertEquals("Mohon install aplikasi whatsapp", ShadowToast.getTextOfLatestToast());

        // Contact Us under More shows the same member card's contacts.
        FragmentActivity contactUs = openMore(activity, R.id.button_contactus);
        // The Contact Us screen under More fills the same grid and also needs its four entries.
        AppHarness.waitFor("contact us", () -> ((GridView) contactUs.findViewById(R.id.gridView_contact)).getChildCount() == 4);
        assertTrue(AppHarness.texts(contactUs).contains("Contact Us"));
        assertEquals("tel:1500525", tap(contactUs, "Customer Care").getDataString());
    }

    @Test
    public void locationOffAsksForSettingsAndBackLeaves() {
        MainActivity activity = home();
        // Both providers are switched off so the tracker finds none available.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        FragmentActivity screen = openMenu(activity, "Lokasi");
        StoreLocatorFragment2 locator = AppHarness.waitForFragment(screen, StoreLocatorFragment2.class);
        assertFalse(locator.locationTracker.isProviderAvailable());
        // The tracker's own prompt, then the screen's: the last two dialogs shown.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // The tracker's prompt is shown before the screen's own, so they are the second-to-last
        // and last dialogs.
        AlertDialog tracker = (AlertDialog) shown.get(shown.size() - 2);
        AlertDialog settings = (AlertDialog) shown.get(shown.size() - 1);
        assertEquals(List.of("GPS is not enabled. Do you want to go to settings menu?", screen.getString(R.string.error_gps_disabled)),
                List.of(shadowOf(tracker).getMessage().toString(), shadowOf(settings).getMessage().toString()));
        // Without a location no places are loaded, so the list never gets an adapter.
        assertEquals(null, locator.storeListView.getAdapter());

        // The screen's positive button opens the system location settings.
        AppHarness.tap(settings.getButton(DialogInterface.BUTTON_POSITIVE));
        AppHarness.idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // Declining the tracker's prompt finishes the screen.
        AppHarness.tap(tracker.getButton(DialogInterface.BUTTON_NEGATIVE));
        AppHarness.idle();
        assertTrue(screen.isFinishing());
    }

    /** Places filled in from the first seed entry, more than the lists can show at once. */
    static void morePlaces(int count) throws Exception {
        // Both arrays are the server's live state, so added entries appear in the next responses.
        JSONArray locators = StandInServer.state().getJSONArray("locators"), hospitals = StandInServer.state().getJSONArray("hospitals");
        for (int i = 10; i < 10 + count; i++) {
            // Locator copies start from entry 1 and hospital copies from entry 0; copying through
            // toString() leaves the template unchanged, and starting i at 10 gives distinct
            // coordinate strings such as "-7.210" and "112.710" up to "-7.229" for 20 places.
            locators.put(new JSONObject(locators.getJSONObject(1).toString()).put("info", "FWD Agen " + i).put("lat", "-7.2" + i).put("long", "112.7" + i));
            hospitals.put(new JSONObject(hospitals.getJSONObject(0).toString()).put("id_provider", "H" + i).put("info", "Klinik " + i)
                    .put("rs_name", "Klinik " + i).put("latitude", "-7.9" + i).put("longitude", "112.6" + i).put("doctors", new JSONArray()));
        }
    }

    static long maps(FragmentActivity screen) {
        // Counts map fragments among the activity's top-level fragments; a count above 1 means a
        // resume added a second map.
        return screen.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof com.google.android.gms.maps.SupportMapFragment).count();
    }

    @Test
    public void everyPlaceIsPinnedOnceAndAResumedScreenKeepsOneMap() throws Exception {
        MainActivity activity = home();
        morePlaces(20);
        // Three seeded offices plus the twenty added; the hospital count is read after
        // morePlaces() has added its entries.
        int offices = 3 + 20, hospitals = StandInServer.state().getJSONArray("hospitals").length();

        // Provider locator: the rows on screen are fewer than the places, yet each place has one pin (plus my own place).
        FragmentActivity screen = openMenu(activity, "Lokasi");
        StoreLocatorFragment2 providers = AppHarness.waitForFragment(screen, StoreLocatorFragment2.class);
        AppHarness.waitFor("places", () -> providers.storeListView.getAdapter() != null);
        AppHarness.idle();
        // Shows that the list cannot lay out every office, so pins here are not limited to the
        // visible rows.
        assertTrue(providers.storeListView.getChildCount() < offices);
        // One pin per office plus the device's own pin; markers.size() counts duplicates, so a
        // place pinned twice would fail.
        assertEquals(offices + 1, map(screen).markers.size());

        // Office locator and find a doctor: the same, and again after the screen is resumed, on its one map.
        ((BottomNavigationView) activity.findViewById(R.id.bottomBar)).setSelectedItemId(R.id.bot_more);
        Activity more = next(activity);
        AppHarness.tap(more.findViewById(R.id.button_lokasi));
        ActivityController<FragmentActivity> office = started(more);
        StoreLocatorFragment locator = AppHarness.waitForFragment(office.get(), StoreLocatorFragment.class);
        AppHarness.waitFor("offices", () -> locator.storeListView.getCount() == offices);
        AppHarness.idle();
        assertEquals(offices + 1, map(office.get()).markers.size());
        office.pause().resume();
        // After a resume the map can be briefly unavailable, so the wait checks for null before
        // counting pins.
        AppHarness.waitFor("offices again", () -> map(office.get()) != null && map(office.get()).markers.size() == offices + 1);
        assertEquals(1, maps(office.get()));

        // Taps the menu entry without building the screen, so started() can keep its controller.
        com.fennero.dev.fwd.AppointmentJobsTest.tapMenu(activity, "Cari Rumah Sakit");
        ActivityController<FragmentActivity> doctor = started(activity);
        FindDoctorFragment finder = AppHarness.waitForFragment(doctor.get(), FindDoctorFragment.class);
        AppHarness.waitFor("hospitals", () -> finder.storeListView.getAdapter() != null);
        AppHarness.idle();
        assertEquals(hospitals + 1, map(doctor.get()).markers.size());
        doctor.pause().resume();
        // Waits until the resumed finder has pinned its places again, then idles so any late
        // duplicate pins would show.
        AppHarness.waitFor("hospitals again", () -> map(doctor.get()).markers.size() == hospitals + 1);
        AppHarness.idle();
        // Still one map fragment, and the pin count equals the count before the resume.
        assertEquals(1, maps(doctor.get()));
        assertEquals(hospitals + 1, map(doctor.get()).markers.size());
    }

    /** The message of the first dialog (not a progress one) that the screen opened here shows. */
    static String error(java.util.function.Supplier<FragmentActivity> open) {
        // Records how many dialogs were shown so far, so only dialogs from this screen's opening
        // are considered.
        int before = ShadowDialog.getShownDialogs().size();
        open.get();
        // Skips progress dialogs and dialogs already dismissed, then takes the first that remains.
        java.util.function.Supplier<java.util.Optional<android.app.Dialog>> shown = () -> ShadowDialog.getShownDialogs().stream().skip(before)
                .filter(d -> !(d instanceof android.app.ProgressDialog) && d.isShowing()).findFirst();
        AppHarness.waitFor("error", () -> shown.get().isPresent());
        // The found dialog is cast to AlertDialog; any other dialog type fails the test here.
        return shadowOf((AlertDialog) shown.get().get()).getMessage().toString();
    }

    @Test
    public void placesWithoutCoordinatesReportErrorData() throws Exception {
        MainActivity activity = home();
        // Empty coordinate strings on the first hospital and the first locator; the edits persist
        // for all three screens opened below.
        StandInServer.state().getJSONArray("hospitals").getJSONObject(0).put("latitude", "");
        StandInServer.state().getJSONArray("locators").getJSONObject(0).put("long", "");
        assertEquals("Error data", error(() -> openMenu(activity, "Cari Rumah Sakit")));
        assertEquals("Error data", error(() -> openMenu(activity, "Lokasi")));
        // The office locator reads the same locator entries, so it reports the same error.
        assertEquals("Error data", error(() -> openMore(activity, R.id.button_lokasi)));
    }

    @Test
    public void contactOfATypeTheAppDoesNotKnowOpensNothing() throws Exception {
        MainActivity activity = home();
        // Adds a fifth contact whose type string is one the app does not handle.
        StandInServer.state().getJSONArray("merchants").getJSONObject(0).getJSONArray("contact_list")
                .put(new JSONObject().put("type", "website").put("text", "Situs").put("contact", "max.example"));
        FragmentActivity screen = openMenu(activity, "Kontak");
        // The unknown entry is still shown, making five in the grid.
        AppHarness.waitFor("contacts", () -> ((GridView) screen.findViewById(R.id.gridView_contact)).getChildCount() == 5);
        // Tapping it starts nothing, while the known entries keep working.
        assertEquals(null, tap(screen, "Situs"));
        assertEquals("tel:1500525", tap(screen, "Customer Care").getDataString());
    }

    @Test
    public void contactScreenOfAnEndedSessionSaysSo() {
        MainActivity activity = home();
        StandInServer.reset();   // the server forgets the session
        openMenu(activity, "Kontak");
        // An ended session shows the server's invalid-session text as a toast.
        AppHarness.waitFor("message", () -> StandInServer.INVALID.equals(ShadowToast.getTextOfLatestToast()));
        // No progress dialog is left showing after the failed load.
        assertTrue(ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.ProgressDialog).noneMatch(android.app.Dialog::isShowing));
    }

    /** Opens the home menu's screen while the backend takes the request and never answers, then leaves it; the load then fails. */
    static <T> T leaveBeforeTheLoadFails(MainActivity activity, String menu, Class<T> fragment) throws Exception {
        StandInServer.stop();
        // Binds the app's port on loopback with a backlog of 50; try-with-resources closes this
        // listening socket on return.
        try (ServerSocket silent = new ServerSocket(android.net.Uri.parse(activity.getString(R.string.app_link)).getPort(), 50, InetAddress.getLoopbackAddress())) {
            // Accepts one connection on another thread and never writes to it, so the app's
            // request is taken but gets no answer.
            CompletableFuture<Socket> request = CompletableFuture.supplyAsync(() -> {
                try {
                    return silent.accept();
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            });
            com.fennero.dev.fwd.AppointmentJobsTest.tapMenu(activity, menu);
            ActivityController<FragmentActivity> screen = started(activity);
            T shown = AppHarness.waitForFragment(screen.get(), fragment);
            // Waits until the screen's request has actually reached the socket before leaving.
            AppHarness.waitFor("the request", request::isDone);
            // The screen is destroyed while its request is still pending.
            screen.pause().stop().destroy();
            // Closing the accepted connection makes the pending request fail only after the screen
            // is gone.
            request.get().close();
            return shown;
        }
    }

    @Test
    public void screensLeftBeforeTheirLoadFailsLetGo() throws Exception {
        MainActivity activity = home();
        leaveBeforeTheLoadFails(activity, "Kontak", ContactFragment.class);
        StoreLocatorFragment2 locator = leaveBeforeTheLoadFails(activity, "Lokasi", StoreLocatorFragment2.class);
        long end = System.currentTimeMillis() + 2000;   // the failures reach the main looper
        // Idles the main looper every 20 ms for two seconds so the late failure callbacks are
        // delivered to the destroyed screens.
        while (System.currentTimeMillis() < end) {
            AppHarness.idle();
            Thread.sleep(20);
        }
        // The place tracker's location updates ended with its screen.
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().contains(locator.locationTracker));
    }
}
