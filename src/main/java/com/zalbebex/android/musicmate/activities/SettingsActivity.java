package com.zalbebex.android.musicmate.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.fragments.SettingsFragment;

/**
 * Hosts SettingsFragment. A BillingActivity, so that the fragment's "buy" can start a purchase.
 */
public class SettingsActivity extends BillingActivity {

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }

        initBilling();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
