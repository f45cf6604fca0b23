package com.zalbebex.android.musicmate.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.adapters.AboutViewPagerAdapter;

/**
 * The library list and the privacy page, as tabs over a ViewPager.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.pref_about_title, getString(R.string.app_name)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ViewPager pager = findViewById(R.id.about_pager);
        pager.setAdapter(new AboutViewPagerAdapter(this, getSupportFragmentManager()));
        final TabLayout tabs = findViewById(R.id.about_tabs);
        tabs.setupWithViewPager(pager);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
