package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import app.coupon.PrefsHelper;

import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import id.co.fwd.max.R;
import testutil.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Before
    public void setUp() {
        AppHarness.server();
        PrefsHelper.saveTnc(RuntimeEnvironment.getApplication(), 1);
    }

    @Test
    public void emailSignInReachesHome() {
        MainActivity activity = AppHarness.launch().get();
        activity.findViewById(R.id.button3).performClick();
        SignInFragment signIn = AppHarness.waitForFragment(activity, SignInFragment.class);
        ((EditText) signIn.getView().findViewById(R.id.editText_email)).setText("budi@example.com");
        ((EditText) signIn.getView().findViewById(R.id.editText_password)).setText("rahasia1");
        signIn.getView().findViewById(R.id.button_signin_email).performClick();
        assertNotNull(AppHarness.waitForFragment(activity, HomeFragment.class));
        assertEquals("501", PrefsHelper.getUserId(activity));
    }
}
