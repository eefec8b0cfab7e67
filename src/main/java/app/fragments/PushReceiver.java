/*
 * Handles a notification-click broadcast: when the extras carry a custom payload, its JSON type,
 * merchant id and message are read and MainActivity is started with them plus empty title and
 * notification id extras. For type "5" the message is first URL-encoded into the url parameter of
 * a page link, and the app name resource picks which of two links is used. A payload that fails to
 * parse, or lacks one of the three keys, starts nothing.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fennero.dev.fwd.MainActivity;

import id.co.fwd.max.R;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        // Values start empty, so the title, which nothing here fills, reaches MainActivity as an
        // empty string rather than null.
        String tipe_push = "";
        String mID_push = "";
        String mContent_push = "";
        String title_push = "";

        if (extras != null) {
            Set keys = extras.keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
            }

            //------------------- CLICK EVENT
            // 1. deep link path
            if (extras.containsKey("clickDeepLinkPath")) {
                String value = extras.getString("clickDeepLinkPath");
            }

            // 2. custom payload
            if (extras.containsKey("clickCustomPayload")) {
                String value = extras.getString("clickCustomPayload");

                try {
                    JSONObject jsonData = new JSONObject(value);
                    // get() with a String cast needs all three keys present as JSON strings; a
                    // missing key or a numeric value throws and ends in the catch, so no activity
                    // starts.
                    tipe_push = (String) jsonData.get("type");
                    mID_push = (String) jsonData.get("merchantid");
                    mContent_push = (String) jsonData.get("message");
                    if (tipe_push.equals("5")) {
                        if (context.getString(R.string.app_name).equals("DEV FWD MAX")) {
                            // Encoding turns spaces into plus signs, e.g. a message "a b" is sent
                            // as url=a+b.
                            mContent_push = "https://dev.rewards.example/dev/rewards/app_dev/passion_story_test.php?url=" + URLEncoder.encode(mContent_push, "utf-8") + "&token=<token>&appid=<appid>";
                        } else {
                            mContent_push = "https://www.rewards.example/passion_story.php?url=" + URLEncoder.encode(mContent_push, "utf-8") + "&token=<token>&appid=<appid>";
                        }

                    }

                    Intent mainIntent = new Intent(context, MainActivity.class);
                    mainIntent.putExtra("com.fennero.dev.fwd.tipe_push", tipe_push);
                    mainIntent.putExtra("com.fennero.dev.fwd.mID_push", mID_push);
                    mainIntent.putExtra("com.fennero.dev.fwd.mContent_push", mContent_push);
                    mainIntent.putExtra("com.fennero.dev.fwd.title_push", title_push);
                    mainIntent.putExtra("com.fennero.dev.fwd.NotifID_push", "");
                    // A receiver's context is not an Activity, so the new-task flag is required to
                    // start one from here.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mainIntent);

                } catch (Exception e) {

                }
            }


        }
    }
}
