// Stand-in for the Facebook SDK's com.facebook.login.widget.LoginButton: a Button that, when clicked,
// first runs the app's own click listener and then logs in through LoginManager (see there).
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private OnClickListener appListener;
    private Fragment fragment;
    private List<String> permissions = new ArrayList<>();
    private LoginBehavior loginBehavior;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appListener != null) {
                    appListener.onClick(v);
                }
                LoginManager.getInstance().logIn(fragment, permissions);
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        appListener = listener;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        // This is only stored: the click logs in the same way whatever it is, whereas the SDK's
        // button passes it to LoginManager.
        this.loginBehavior = loginBehavior;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }
}
