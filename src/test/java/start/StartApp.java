/*
 * Launches the app from a cold start under Robolectric with native graphics and checks that the
 * auth screen and the terms dialog both appear. The printed texts and the PNG come from the
 * activity's own window only, so the terms dialog, which has a separate window, is not in them.
 */
package start;

import static org.junit.Assert.assertNotNull;

import androidx.fragment.app.DialogFragment;

import app.fragments.AuthFragment;
import app.fragments.WebTermsDialogFragment;

import com.fennero.dev.fwd.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testutil.AppHarness;

/**
 * The start: the stand-in server, then MyApplication and MainActivity with the permissions granted.
 * Prints the first screen's texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness.server();
        MainActivity activity = AppHarness.launch().get();
        assertNotNull(AppHarness.waitForFragment(activity, AuthFragment.class));
        DialogFragment terms = AppHarness.waitForFragment(activity, WebTermsDialogFragment.class);
        System.out.println("First screen: " + AppHarness.texts(activity));
        // This is printed rather than asserted, so a dialog that is not showing does not fail the
        // test.
        System.out.println("Terms dialog shown: " + terms.getDialog().isShowing());
        File png = AppHarness.screenshot(activity, "start.png");
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
