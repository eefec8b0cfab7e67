/*
 * Checks the push path in Robolectric: MyFirebaseMessagingService gets data messages, and the test
 * reads the notification it posts, that notification's tap intent, the inbox the tap leads to, the
 * token sent on to SmartPush and the inbox-click broadcast. setUp starts AppHarness's server and
 * saves accepted terms before the service is built, so launches here never stop on the terms
 * dialog. The NotificationManager is fetched once, and its shadow is read after each push. The
 * push helper builds the bundle every app push carries, so each test changes only type and text.
 */
package com.fennero.dev.fwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import app.coupon.PrefsHelper;
import app.fragments.MessageListFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.pritanor.android.smartechpush.SmartPush;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import id.co.fwd.max.R;
import testutil.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Robolectric.setupService has already run onCreate, so messages can be delivered straight
     * away.
     */
    MyFirebaseMessagingService service;
    NotificationManager notifications;

    @Before
    public void setUp() {
        AppHarness.server();
        // Terms are marked accepted before any screen starts, unlike StartJobsTest, where the
        // dialog is answered.
        PrefsHelper.saveTnc(RuntimeEnvironment.getApplication(), 1);
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** J43: a message push shows a notification whose tap opens the inbox; a new token goes to SmartPush; a Smartech inbox click opens the app. */
    @Test
    public void messagePushOpensInbox() {
        ActivityController<MainActivity> main = AppHarness.launch();
        MainActivity activity = AppHarness.signIn(main.get(), "budi@example.com", "rahasia1");

        service.onMessageReceived(push("1", "Ada pesan baru"));
        // The app push is looked up by id 1001; the second test finds a notification channel with
        // the same id.
        Notification n = shadowOf(notifications).getNotification(1001);
        assertEquals("FWD MAX", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ada pesan baru", n.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent unwraps the PendingIntent, so its extras can be read: the push's
        // merchantid reaches the tap as the mID_push extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("10042", tap.getStringExtra("com.fennero.dev.fwd.mID_push"));

        // Pausing before newIntent matches a tap that arrives while the app is open; on resume
        // MainActivity reads the extras and starts the inbox screen.
        main.pause().newIntent(tap).resume(); // the running MainActivity takes the tap's extras
        Intent inboxIntent = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records started intents, so the inbox SecondaryActivity is built from
        // that intent by hand.
        SecondaryActivity inbox = Robolectric.buildActivity(SecondaryActivity.class, inboxIntent).setup().get();
        ListView list = AppHarness.waitForFragment(inbox, MessageListFragment.class).getView().findViewById(R.id.listView_message);
        // The list fills once the fragment's fetch finishes, so the test waits for two messages
        // instead of asserting at once.
        AppHarness.waitFor("messages", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        service.onNewToken("fcm-token-2");
        // The new token is read back from SmartPush as its device push token.
        assertEquals("fcm-token-2", SmartPush.getInstance(null).getDevicePushToken());

        // The message URL contains a space, so the expected link shows the encoding: ':' and '/'
        // become percent escapes and the space becomes '+' inside the url parameter.
        Intent click = new Intent("com.smartech.EVENT_PN_INBOX_CLICK")
                .putExtra("clickCustomPayload", "{\"type\":\"5\",\"merchantid\":\"10042\",\"message\":\"https://story.example/a b\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(click);
        AppHarness.idle();
        // The broadcast reaches the receiver registered on the application, and that receiver
        // starts MainActivity with the built story link as the content extra.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://www.rewards.example/passion_story.php?url=https%3A%2F%2Fstory.example%2Fa+b&token=<token>&appid=<appid>",
                opened.getStringExtra("com.fennero.dev.fwd.mContent_push"));
    }

    /** Notification building: a web-link push (type 5) has no text; Smartech's own pushes are left to SmartPush. */
    @Test
    public void notificationBuilding() {
        // Type "5" is a web link: the text moves into the tap intent's content extra and the
        // notification body is left empty.
        service.onMessageReceived(push("5", "https://story.example/b"));
        Notification n = shadowOf(notifications).getNotification(1001);
        assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("https://story.example/b", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("com.fennero.dev.fwd.mContent_push"));
        assertNotNull(notifications.getNotificationChannel("1001"));

        // A message that carries smtPayload is handed to SmartPush and not shown: the count stays
        // at the one notification posted above, and SmartPush's last handled push holds the
        // payload.
        Bundle smartech = new Bundle();
        smartech.putString("smtPayload", "{\"title\":\"Smartech\"}");
        service.onMessageReceived(new RemoteMessage(smartech));
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(SmartPush.getInstance(null).getHandledPushes().get(SmartPush.getInstance(null).getHandledPushes().size() - 1).contains("Smartech"));
    }

    /**
     * "pesan" carries the body text and "type" decides how the service treats the push; title,
     * merchantid and notifid are the same for every call.
     */
    static RemoteMessage push(String type, String text) {
        Bundle data = new Bundle();
        data.putString("title", "FWD MAX");
        data.putString("pesan", text);
        data.putString("type", type);
        data.putString("merchantid", "10042");
        data.putString("notifid", "77");
        return new RemoteMessage(data);
    }
}
