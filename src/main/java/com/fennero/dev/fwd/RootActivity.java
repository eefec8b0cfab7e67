/*
 * Shows the activity_root layout and nothing else; it keeps no state and sets up no listeners.
 */
package com.fennero.dev.fwd;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import id.co.fwd.max.R;

public class RootActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);
    }
}
