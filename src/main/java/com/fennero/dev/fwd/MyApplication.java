/*
 * Sets up push messaging once per process. It requests the current FCM token asynchronously and
 * stores it through PrefsHelper. It then initializes the Smartech SDK, asks SmartPush to pick up
 * an already generated FCM token, and registers PushReceiver for the inbox-click broadcast on the
 * application context.
 */
package com.fennero.dev.fwd;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;

import app.coupon.PrefsHelper;
import app.fragments.PushReceiver;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pritanor.android.Smartech;
import com.pritanor.android.smartechpush.SmartPush;

import java.lang.ref.WeakReference;

public class MyApplication extends Application {

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Runs asynchronously; a failed token request is ignored, and PrefsHelper keeps whatever it
    // stored before.
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
      @Override
      public void onComplete(Task task) {
        if (!task.isSuccessful()) {
          return;
        }

        // Get new FCM registration token
        final String token = (String) task.getResult();
        PrefsHelper.savePushId(getBaseContext(), token);
      }
    });

    Smartech instance = Smartech.getInstance(new WeakReference<>(this));
    // initializeSdk runs before SmartPush is used. Any exception from the token fetch is swallowed
    // so startup continues.
    instance.initializeSdk(this);
    try{
      SmartPush.getInstance(new WeakReference<>(this)).fetchAlreadyGeneratedTokenFromFCM();
    }catch (Exception e){

    }

    IntentFilter intentFilter = new IntentFilter("com.smartech.EVENT_PN_INBOX_CLICK");
    PushReceiver pushReceiver = new PushReceiver();
    // From Android 14 a context-registered receiver must declare whether it is exported;
    // RECEIVER_EXPORTED lets the broadcast arrive from outside the app's own process.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      registerReceiver(pushReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    } else {
      registerReceiver(pushReceiver, intentFilter);
    }

  }


  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }
}
