package testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.coupon.PrefsHelper;
import app.coupon.Session;
import app.fragments.AuthFragment;
import app.fragments.SignInFragment;

import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import id.co.fwd.max.R;
import standin.StandInServer;

/** Drives the app from its own start against the stand-in server. */
public final class AppHarness {

    /**
     * Robolectric denies any permission that was not granted, so a permission the app checks but
     * that is missing here stays denied.
     */
    public static final String[] PERMISSIONS = {
            "android.permission.INTERNET", "android.permission.READ_PHONE_STATE", "android.permission.CAMERA",
            "android.permission.CALL_PHONE", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.POST_NOTIFICATIONS",
            "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};

    private AppHarness() {
    }

    /** Starts (once) and resets the stand-in server on the port the app's base URLs name. */
    public static void server() {
        // Uri.getPort gives the port written in app_link, or -1 when the link names none.
        StandInServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.app_link)).getPort());
        settle();
        // The reset comes after settle, so it never changes the server while an earlier test's
        // requests still count in BUSY.
        StandInServer.reset();
        allowExampleDomain();
    }

    /**
     * Answers to an earlier test's requests still reach this sandbox's main looper: they are let
     * land before the test starts, while the earlier test's state (Session.profile) still stands.
     */
    private static void settle() {
        StandInServer.HOLD.clear();
        // The wait polls every 20 ms and gives up silently after 5000 ms, so a stuck request
        // delays the test but does not fail it.
        long end = System.currentTimeMillis() + 5000;
        while (StandInServer.BUSY.get() > 0 && System.currentTimeMillis() < end) {
            sleep(20);
        }
        // The extra 100 ms lets answers that end as BUSY reaches zero be posted before the idle
        // delivers them.
        sleep(100);
        idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * HashUtils pins the placeholder host api.host.example; TrustKit's domain validator knows no
     * ".example" top-level domain, so it is added before the validator's first use in this sandbox.
     */
    private static void allowExampleDomain() {
        try {
            Class<?> validator = Class.forName("com.datatheorem.android.trustkit.config.DomainValidator");
            Class<?> type = Class.forName("com.datatheorem.android.trustkit.config.DomainValidator$ArrayType");
            Method update = validator.getMethod("updateTLDOverride", type, String[].class);
            update.setAccessible(true);
            // Both the method and the field are static, hence the null receivers.
            update.invoke(null, type.getField("GENERIC_PLUS").get(null), new String[] {"example"});
        } catch (InvocationTargetException alreadyInUse) {
            // The validator was used earlier in this sandbox, with the override already in place.
        } catch (ReflectiveOperationException e) {
            // Anything else, such as TrustKit missing from the classpath, fails the test.
            throw new AssertionError(e);
        }
    }

    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** MainActivity as the launcher opens it, with every permission granted. */
    public static ActivityController<MainActivity> launch() {
        grantAll();
        // setup() runs create, start, postCreate, resume and visible in that order; the idle then
        // runs what those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Starts the app with the terms accepted and signs the member in through the real sign-in
     * screen (auth screen, "Masuk", email and password) to the home screen. For a member with at
     * least one card (andi@example.com has none: he lands on the add-card page instead).
     */
    public static MainActivity signIn(String email, String password) {
        // The terms are saved before launch so the start already finds them accepted. server() is
        // not called here, so the caller must run it first.
        PrefsHelper.saveTnc(RuntimeEnvironment.getApplication(), 1);
        return signIn(launch().get(), email, password);
    }

    /** The same from an activity that shows the auth screen. */
    public static MainActivity signIn(MainActivity activity, String email, String password) {
        tap(waitForFragment(activity, AuthFragment.class).getView().findViewById(R.id.button3));
        View view = waitForFragment(activity, SignInFragment.class).getView();
        ((EditText) view.findViewById(R.id.editText_email)).setText(email);
        ((EditText) view.findViewById(R.id.editText_password)).setText(password);
        Session.profile = null; // left by an earlier test; the home sets this member's card
        tap(view.findViewById(R.id.button_signin_email));
        waitForFragment(activity, HomeFragment.class);
        // HomeFragment may be added before the card's answer lands; because profile was cleared
        // above, a non-null value proves that this member's answer arrived.
        waitFor("the member's card", () -> Session.profile != null);
        return activity;
    }

    public static void idle() {
        // Runs every task that is due now, including the tasks they post, without moving the
        // clock, so delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (Volley answers there), for at most 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked after each idle and before the deadline, so it still passes if
        // it turns true at the last moment. A timeout fails with a message such as "timed out
        // waiting for HomeFragment".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // A real sleep, not a clock advance, lets the server's threads make progress between
            // idles.
            sleep(20);
        }
    }

    /** The first added fragment of the type, searched through child fragment managers too. */
    public static <T> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    /**
     * The search goes depth-first in each manager's list order. An added match wins before its
     * children are searched, and a fragment that is not added is skipped together with its whole
     * child tree.
     */
    private static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    public static <T> T waitForFragment(FragmentActivity activity, Class<T> type) {
        waitFor(type.getSimpleName(), () -> find(activity, type) != null);
        return find(activity, type);
    }

    /** The texts of every shown TextView under the view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, whatever the children's own
        // visibility; parents are listed before their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so an EditText that shows only its hint adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static List<String> texts(Activity activity) {
        // A dialog, such as a DialogFragment's, has its own window, so its texts are not included.
        return texts(activity.getWindow().getDecorView());
    }

    /** Taps the view as a user would: fails unless it is shown with a width and height above zero. */
    public static void tap(View view) {
        idle();
        assertShown(view);
        // performClick calls the click listener directly; no touch events are sent.
        view.performClick();
        idle();
    }

    /** Taps the list's row at the position as a user would, shown with a size above zero. */
    public static void tapRow(AdapterView<?> list, int position) {
        idle();
        // getChildAt counts from the first row on screen: with rows 3 to 9 shown, position 5 is
        // child 2. A row off screen gives null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue("row " + position + " of " + name(list) + " is not on screen", row != null);
        assertShown(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static void assertShown(View view) {
        // isShown also requires every ancestor to be visible and the view to be attached; a 0x0
        // size means the view was never laid out.
        assertTrue(name(view) + " is not shown with a size: " + view.getWidth() + "x" + view.getHeight(),
                view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
    }

    private static String name(View view) {
        // For R.id.button3 this gives "button3"; a view without an id falls back to toString.
        return view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
    }

    /** Draws the activity's window into target/NAME, as the start does (needs GraphicsMode NATIVE). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap is at least 1x1 because createBitmap throws for a zero width or height, as a
        // window that is not yet laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target is missing, FileOutputStream
        // throws an IOException.
        File png = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
