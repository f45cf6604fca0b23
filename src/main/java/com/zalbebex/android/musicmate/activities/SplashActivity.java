package com.zalbebex.android.musicmate.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.zalbebex.android.musicmate.App;
import com.zalbebex.android.musicmate.R;

/**
 * Launcher: takes the music app's account and opens MainActivity, or says that the music app must
 * be installed and signed in, with a retry button.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        findViewById(R.id.splash_retry).setOnClickListener(v -> checkAccount());
        checkAccount();
    }

    private void checkAccount() {
        String account = null;
        try (Cursor cursor = getContentResolver().query(
                Uri.withAppendedPath(App.MUSIC_CONTENT_URI, "account"), null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                account = cursor.getString(0);
            }
        } catch (final Exception ignored) {
            // No music app, or one that refuses: the message below says so.
        }

        if (TextUtils.isEmpty(account)) {
            findViewById(R.id.splash_message).setVisibility(View.VISIBLE);
            findViewById(R.id.splash_retry).setVisibility(View.VISIBLE);
        } else {
            App.sGPMAccount = account;
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
