/*
 * Receives FCM messages, lets SmartPush claim its own payloads, and turns the rest into a local
 * notification that opens MainActivity. onMessageReceived reads title, pesan, type, merchantid and
 * notifid from the data map and passes them to showNotification. showNotification logs the push to
 * analytics, builds a notification for the running Android version, and posts it under a fixed id.
 * New tokens are forwarded to SmartPush.
 */
package com.fennero.dev.fwd;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.coupon.AnalyticsLogger;
import app.fragments.VoucherUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pritanor.android.smartechpush.SmartPush;

import id.co.fwd.max.R;

import java.lang.ref.WeakReference;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


  /**
   * type must be a numeric string indexing pushTypeArr from 0 to 7; for example, "3" is logged as
   * "VOUCHER", and "5" blanks the notification body. A non-numeric, null or out-of-range type
   * throws inside the try, which skips the analytics call and the blanking, but the notification
   * is still posted.
   */
  private void showNotification(String title, String message, String type, String merchantId, String notifID){
    String notificationText = message;
    Intent intent = new Intent(this, MainActivity.class);

    intent.putExtra("com.fennero.dev.fwd.tipe_push", type);
    intent.putExtra("com.fennero.dev.fwd.mID_push", merchantId);
    intent.putExtra("com.fennero.dev.fwd.mContent_push",message);
    intent.putExtra("com.fennero.dev.fwd.title_push",title);
    intent.putExtra("com.fennero.dev.fwd.NotifID_push",notifID);//PUSH ID
    // CLEAR_TOP removes any activities above an existing MainActivity, so the tap lands on that
    // instance with these extras.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    String[] pushTypeArr = {"OFFER","MESSAGE","HOME","VOUCHER",
            "REFRESH","WEB LINK","BANNER","FIND HOSPITAL"};
    try{
      //update analytic
      AnalyticsLogger.logGetPush(notifID,message,pushTypeArr[Integer.parseInt(type)],getApplicationContext());
      //ACTION OF PUSH
      if(type.equals("5")){
      }else if(type.equals("3")){
      }
      if(type.equals("5")){
        notificationText = "";
      }

    }catch (Exception e){

    }

    PendingIntent pendingIntent = null;
    // Every notification uses request code 0 and the same target, so their PendingIntents match.
    // On Android 12 and up, FLAG_UPDATE_CURRENT swaps in the latest extras, and FLAG_IMMUTABLE
    // meets the rule that mutability must be stated. Older versions use FLAG_ONE_SHOT, which lets
    // the intent be sent only once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      pendingIntent = PendingIntent.getActivity(this, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
    } else {
      pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder notificationBuilder = null;


    NotificationManager notificationManager = null;

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){//Android O requires a Notification Channel.
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),getString(R.string.default_notification_channel_id));
      NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
      style.setBigContentTitle("Today's Bible Verse");
      style.setSummaryText("Text in detail");

      notificationBuilder.setContentTitle(title);
      notificationBuilder.setContentText(notificationText);
      notificationBuilder
              .setAutoCancel(true)
              .setSound(defaultSoundUri)
              .setContentIntent(pendingIntent) ;

      notificationBuilder
              .setSmallIcon(R.drawable.icon_notifikasidua)
              .setAutoCancel(true)
              .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.app_icon));
      notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

      VoucherUtils.noop();

      String CHANNEL_ID = getString(R.string.default_notification_channel_id);// The id of the channel.
      CharSequence name = "Channel human readable title";// The user-visible name of the channel.
      int importance = NotificationManager.IMPORTANCE_DEFAULT;

      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,name,importance);

      // The channel must exist before notify on Android 8 and up; creating one that already exists
      // with the same id is a no-op apart from updating its name.
      notificationManager.createNotificationChannel(channel);

    }else{
      notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
              .setContentTitle(title)
              .setContentText(notificationText)
              .setAutoCancel(true)
              .setSound(defaultSoundUri)
              .setContentIntent(pendingIntent);

      notificationBuilder
              .setSmallIcon(R.drawable.icon_notifikasidua)
              .setAutoCancel(true)
              .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.app_icon));

      notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }


    // The notification id is parsed from the channel-id string, so that resource must be an
    // integer string, or parseInt throws into onMessageReceived's catch. Because the id is fixed,
    // each new push replaces the previous notification instead of stacking.
    int idNotifikasi = Integer.parseInt(getString(R.string.default_notification_channel_id));
    notificationManager.notify(idNotifikasi, notificationBuilder.build());

  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage){
    // Payloads not handled by Smartech are shown here
    boolean isSmartechPayload = SmartPush.getInstance(new WeakReference<Context>(getApplicationContext())).handlePushNotification(remoteMessage.getData().toString());
    if (!isSmartechPayload)
    {
      try{
        // A missing key gives null, and any exception from showNotification is dropped, so a
        // malformed push shows nothing.
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("pesan");
        String type = remoteMessage.getData().get("type");
        String merchantId = remoteMessage.getData().get("merchantid");
        String notifID = remoteMessage.getData().get("notifid");
        showNotification(title, message, type, merchantId,notifID);
      }catch (Exception e){

      }
    }

  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // Here the token goes only to SmartPush; the PrefsHelper copy is written only at application
    // start.
    SmartPush.getInstance(new WeakReference<Context>(this)).setDevicePushToken(token);
  }
}
