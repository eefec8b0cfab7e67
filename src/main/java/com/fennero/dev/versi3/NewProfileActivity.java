package com.fennero.dev.versi3;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Profile screen, opened from the home avatar (HomeFragment) with no extras.
 */
public class NewProfileActivity extends AppCompatActivity {
}
