/*
 * Drives the inbox from a signed-in home screen under Robolectric. Each test launches MainActivity
 * through AppHarness and taps the home bell. It then turns the intent home started for a result
 * into a SecondaryActivity and waits for the message list fragment to fill its adapter. The fields
 * main and request carry the running home controller and the last started intent between helpers.
 * So signIn must run before openInbox, follow before any result is delivered, and back after each
 * open so home resumes before the next tap.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.coupon.PrefsHelper;
import app.coupon.Session;

import com.fennero.dev.fwd.HomeFragment;
import com.fennero.dev.fwd.MainActivity;
import com.fennero.dev.fwd.OpenWebviewActivity;
import com.fennero.dev.fwd.SecondaryActivity;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import id.co.fwd.max.R;
import standin.StandInServer;
import testutil.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class InboxJobsTest {

    /**
     * Home controller set by signIn; pausing and resuming it around a result delivery only works
     * if it is the controller signIn launched.
     */
    ActivityController<MainActivity> main;
    /**
     * Intent home last started for a result, stored by follow so receiveResult can pair the
     * finished inbox with the request it answers.
     */
    Intent request;

    @Before
    public void setUp() {
        // Server state is prepared before any activity starts, so tests can edit it before the
        // first fetch.
        AppHarness.server();
        // Terms stored as accepted (1) so sign-in reaches home without stopping at the terms step.
        PrefsHelper.saveTnc(RuntimeEnvironment.getApplication(), 1);
    }

    /** J42: home's bell lists the merchant's messages, newest first; a row opens its detail, read, whose link opens in the app's web screen. */
    @Test
    public void inboxListsMessagesAndOpensOne() {
        MainActivity activity = signIn();
        ListView list = openInbox(activity);
        // The server seed holds two messages.
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the newest message; its texts come back in layout order: subject, time stamp,
        // body. Trimming keeps whitespace around the texts from failing the match.
        assertEquals(Arrays.asList("Promo akhir tahun", "12:00 10 Dec 2026", "Tukar poin dengan voucher Kopi Kenangan."),
                AppHarness.texts(list.getAdapter().getView(0, null, list)).stream().map(String::trim).collect(Collectors.toList()));
        // getChildAt counts only rows on screen, so adapter position 1 is shifted by the first
        // visible position to reach the second message's view.
        View welcome = list.getChildAt(1 - list.getFirstVisiblePosition());
        assertEquals("Selamat datang di FWD MAX", ((TextView) welcome.findViewById(R.id.textView_subject_message)).getText().toString());
        AppHarness.tap(welcome.findViewById(R.id.container_message_list));

        // The list's context is the SecondaryActivity that follow built, and that screen is the
        // one that later starts the web screen.
        SecondaryActivity inbox = (SecondaryActivity) list.getContext();
        MessageDetailFragment detail = AppHarness.waitForFragment(inbox, MessageDetailFragment.class);
        assertEquals("Selamat datang di FWD MAX", ((TextView) detail.getView().findViewById(R.id.textView_subject)).getText().toString());
        // The private read flag is read by reflection from the message the detail holds; opening
        // the message must have set it.
        assertEquals(true, ReflectionHelpers.getField(detail.message, "read"));
        WebView body = detail.getView().findViewById(R.id.webView_message_detail);
        // Robolectric records the last loadDataWithBaseURL call, so the rendered body HTML is
        // taken from that record.
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Terima kasih telah bergabung."));
        // With (?s) the dots span newlines and the greedy leading .* skips earlier matches, so
        // this keeps the last single-quoted href. If there is none, the whole HTML is returned
        // unchanged.
        String link = html.replaceAll("(?s).*href='([^']*)'.*", "$1");
        // The client must claim the link (true) rather than let the WebView load it itself.
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, link));
        Intent web = shadowOf(inbox).getNextStartedActivity();
        assertEquals(OpenWebviewActivity.class.getName(), web.getComponent().getClassName());
        // The extra is the link with <token> replaced by the session token and <appid> by the
        // merchant id 10042.
        assertEquals(link.replace("<token>", Session.instance.getToken()).replace("<appid>", "10042"), web.getStringExtra("data"));
    }

    /**
     * The list is fetched once a day: its stamp is written and read under the merchant id, so a second
     * open the same day reads the stored list; once the stamp is cleared (as the add-card page and
     * push do) it fetches again, and an unknown token signs the member out.
     */
    @Test
    public void inboxCachedForTheDayUntilStampCleared() {
        MainActivity activity = signIn();
        // First open fetches the list and writes today's stamp for the merchant.
        back(activity, openInbox(activity));
        StandInServer.reset(); // the server forgets the session token

        // Same day, stamp still present: the list is read from storage, so both rows appear even
        // though the server no longer knows the token.
        ListView cached = openInbox(activity);
        assertEquals(2, cached.getAdapter().getCount());
        back(activity, cached);

        // Only the messages stamp for merchant 10042 is removed, so the next open must fetch.
        PrefsHelper.removeUpdateStamps(activity, "10042", new String[] {PrefsHelper.PrefSection.MESSAGES.toString()});
        AppHarness.tap(home(activity).getView().findViewById(R.id.imageView_refresh));
        SecondaryActivity inbox = follow(activity);
        // Fetching with the forgotten token makes the inbox finish itself.
        AppHarness.waitFor("invalid token", inbox::isFinishing);
        // Result code 4 is what the inbox returns for a refused token.
        assertEquals(4, shadowOf(inbox).getResultCode());
        // Home is paused before the result arrives and resumed after, the order the platform uses
        // when a started screen returns.
        main.pause();
        shadowOf(activity).receiveResult(request, 4, shadowOf(inbox).getResultIntent());
        main.resume();
        // Home answers code 4 by showing the sign-in fragment and the invalid-token toast.
        AppHarness.waitForFragment(activity, AuthFragment.class);
        assertEquals(activity.getString(R.string.invalid_token), ShadowToast.getTextOfLatestToast());
    }

    /** A message the server sends without a picture address opens like any other. */
    @Test
    public void messageWithoutPictureOpens() throws Exception {
        // Entry 1 of the server array is emptied before sign-in fetches the list. Newest first, it
        // shows as row 0, which is the row opened below.
        StandInServer.state().getJSONArray("messages").getJSONObject(1).put("message_image", "");
        ListView list = openInbox(signIn());
        // Subtracting the first visible position maps adapter row 0 to its on-screen child.
        AppHarness.tap(list.getChildAt(0 - list.getFirstVisiblePosition()).findViewById(R.id.container_message_list));
        MessageDetailFragment detail = AppHarness.waitForFragment((SecondaryActivity) list.getContext(), MessageDetailFragment.class);
        assertEquals("Promo akhir tahun", ((TextView) detail.getView().findViewById(R.id.textView_subject)).getText().toString());
    }

    MainActivity signIn() {
        // Launches home and keeps its controller in main for later pause and resume.
        main = AppHarness.launch();
        return AppHarness.signIn(main.get(), "budi@example.com", "rahasia1");
    }

    static HomeFragment home(MainActivity activity) {
        // Looked up on each call, so taps reach the fragment's current view.
        return AppHarness.find(activity, HomeFragment.class);
    }

    /** Home's bell: the inbox, once its list has rows. */
    ListView openInbox(MainActivity activity) {
        // imageView_refresh is the bell's view; tapping it starts the inbox for a result.
        AppHarness.tap(home(activity).getView().findViewById(R.id.imageView_refresh));
        SecondaryActivity inbox = follow(activity);
        ListView list = AppHarness.waitForFragment(inbox, MessageListFragment.class).getView().findViewById(R.id.listView_message);
        // The adapter is set only once the fetch or the stored read ends, so the wait keys on it.
        AppHarness.waitFor("messages", () -> list.getAdapter() != null);
        return list;
    }

    SecondaryActivity follow(MainActivity activity) {
        // Takes the next for-result intent off the queue, so each call consumes one start. A
        // second call with no new start finds none.
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // setup runs create, start and resume, so the fragments are attached before the caller
        // waits on them.
        return Robolectric.buildActivity(SecondaryActivity.class, request).setup().get();
    }

    void back(MainActivity activity, ListView list) {
        ((SecondaryActivity) list.getContext()).finish();
        // The inbox finishes without a result being delivered; pausing and resuming home lets it
        // redraw as after a return.
        main.pause().resume();
    }
}
