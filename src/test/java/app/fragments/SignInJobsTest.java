package app.fragments;

import static org.junit.Assert.assertEquals;

import app.coupon.PrefsHelper;

import com.fennero.dev.fwd.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Before
    public void setUp() {
        AppHarness.server();
    }

    @Test
    public void emailSignInReachesHome() {
        MainActivity activity = AppHarness.signIn("budi@example.com", "rahasia1");
        assertEquals("501", PrefsHelper.getUserId(activity));
    }
}
