package com.zalbebex.android.musicmate.activities;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalbebex.android.musicmate.App;
import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.content.AlbumArtistsTable;
import com.zalbebex.android.musicmate.content.AlbumsTable;
import com.zalbebex.android.musicmate.content.GenresTable;
import com.zalbebex.android.musicmate.content.PlaylistMembersTable;
import com.zalbebex.android.musicmate.content.PlaylistsTable;
import com.zalbebex.android.musicmate.content.TracksTable;
import com.zalbebex.android.musicmate.fragments.CompletedListFragment;
import com.zalbebex.android.musicmate.fragments.DownloadsListFragment;
import com.zalbebex.android.musicmate.fragments.MainFragment;
import com.zalbebex.android.musicmate.fragments.SearchFragment;
import com.zalbebex.android.musicmate.services.DownloaderIntentService;
import com.zalbebex.android.musicmate.util.Persistence;
import com.zalbebex.android.musicmate.util.StorageUtils;
import com.zalbebex.android.musicmate.workers.GetMissingArtworkWorker;

import java.util.ArrayList;

/**
 * Main screen. It hosts the bottom-navigation fragments, fetches the auth token before billing
 * starts, and mirrors the album, artist, track, playlist and genre cursors into local tables.
 */
public class MainActivity extends BillingActivity implements
        BottomNavigationView.OnNavigationItemSelectedListener,
        BottomNavigationView.OnNavigationItemReselectedListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = MainActivity.class.getSimpleName();

    private static final int AUTH_REQUEST_CODE = 1001;
    private static final int UPDATE_REQUEST_CODE = 1002;

    private AppBarLayout mAppBar;
    private float mElevation;

    private AppUpdateManager mAppUpdateMan;
    /**
     * Set once this activity starts an update flow, so onCreate and onResume start at most one.
     * Unregistered in onDestroy.
     */
    private InstallStateUpdatedListener mUpdateListener;

    private boolean mResuming;
    private long mBackPressedTime;

    private GetAuthTokenTask mAuthTask;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only runs while the activity
     * exists.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(@NonNull final Context context,
                              @NonNull final Intent intent) {

            final String action = intent.getAction();

            if (TextUtils.isEmpty(action))
                return;

            // An account change finishes this screen instead of trying to refresh it.
            if (action.equals("com.google.android.music.accountchanged")) {
                finish();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The downloader only runs with a connection and initialized billing. Any other
                // connectivity change stops it.
                if (App.isConnected(context) && mBilling != null && mBilling.isInitialized()) {
                    // In limited mode, zero or fewer remaining downloads stops the service even
                    // when online.
                    if (App.isLimited && StorageUtils.getRemainingDownloads() <= 0) {
                        stopService(new Intent(context, DownloaderIntentService.class));
                    } else {
                        DownloaderIntentService.enqueueWork(context, new Intent(context, DownloaderIntentService.class));
                    }
                } else {
                    stopService(new Intent(context, DownloaderIntentService.class));
                }
            }
        }
    };

    /**
     * Returns the token on success, the sentinel "getting_permission" while a consent screen is
     * open, and null on any other failure.
     */
    private final class GetAuthTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(@Nullable final Void... params) {

            String token = null;

            try {
                final Account account = new Account(App.sGPMAccount, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);

                // The account name is set as the crash-report user id before the token request, so
                // it is recorded even if the request fails.
                FirebaseCrashlytics.getInstance().setUserId(account.name);

                token = GoogleAuthUtil.getToken(
                        MainActivity.this, account,
                        "oauth2:https://www.googleapis.com/auth/skyjam");

                Persistence.setAuthToken(MainActivity.this, token);
            } catch (final UserRecoverableAuthException e) {
                // The consent screen's result arrives in onActivityResult under AUTH_REQUEST_CODE.
                startActivityForResult(e.getIntent(), AUTH_REQUEST_CODE);
                // The sentinel keeps onPostExecute from showing the error dialog while the user is
                // still deciding.
                return "getting_permission";
            } catch (final Exception e) {
                e.printStackTrace();
            }

            // Stays null when any exception other than UserRecoverableAuthException was thrown.
            return token;
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }

        @Override
        protected void onPostExecute(@Nullable final String token) {
            // Clears mAuthTask so a later getAuthToken does not try to cancel a finished task.
            onCancelled();

            // A null or empty token offers retry or exit, and the dialog cannot be dismissed
            // otherwise. Billing starts only for a real token, never for the sentinel.
            if (TextUtils.isEmpty(token)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.dialog_auth_error_title);
                builder.setMessage(R.string.dialog_auth_error_msg);
                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> finish());
                builder.setPositiveButton(R.string.text_retry, (dialog, which) -> getAuthToken());
                builder.setCancelable(false);
                mAlertDialog = builder.create();
                mAlertDialog.show();
            } else if (!token.equals("getting_permission")) {
                initBilling();
            }
        }
    }

    /**
     * At most one token task runs at a time. Any running task is cancelled before a new one
     * starts.
     */
    private void getAuthToken() {
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
            mAuthTask = null;
        }

        mAuthTask = new GetAuthTokenTask();
        mAuthTask.execute();
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    @Nullable final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Accepting the consent screen retries the token fetch. Any other result closes the
        // activity.
        if (requestCode == AUTH_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                getAuthToken();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {

        final long now = System.currentTimeMillis();

        // mBackPressedTime starts at 0, so the first press always shows the hint. A second press
        // within 2000 ms exits, for example presses at t and t+1500.
        if (now - mBackPressedTime > 2000) {
            Snackbar.make(mAppBar, R.string.snackbar_press_back_again, Snackbar.LENGTH_LONG).show();
            mBackPressedTime = now;
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onBillingError(int errorCode, @Nullable final Throwable error) {
        super.onBillingError(errorCode, error);

        // A billing error in limited mode still shows the remaining-downloads dialog.
        if (App.isLimited)
            showLimitedDialog();
    }

    @Override
    public void onBillingInitialized() {
        super.onBillingInitialized();

        // In limited mode the dialog is shown instead of starting downloads here. Downloads start
        // directly only when the app is unlimited and connected.
        if (App.isLimited) {
            showLimitedDialog();
        } else if (App.isConnected(this)) {
            DownloaderIntentService.enqueueWork(this, new Intent(this, DownloaderIntentService.class));
        }
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mAppBar = findViewById(R.id.app_bar);
        mElevation = getResources().getDimensionPixelSize(R.dimen.action_bar_elevation);

        final BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(this);
        navigation.setOnNavigationItemReselectedListener(this);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.android.music.accountchanged");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, filter);

        final GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        final int code = gApi.isGooglePlayServicesAvailable(this);

        // The token fetch, and through it billing, starts only when Play services report SUCCESS.
        // Otherwise only the error notification is shown.
        if (code == ConnectionResult.SUCCESS) {
            getAuthToken();
        } else {
            gApi.showErrorNotification(this, code);
        }

        // True when recreated from saved state. The first onResume then checks the music provider
        // instead of reloading every table.
        mResuming = savedInstanceState != null;


        mAppUpdateMan = AppUpdateManagerFactory.create(this);
        // Starts a flexible update when one is available and allowed, once for this activity.
        mAppUpdateMan.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo info) {
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) && mUpdateListener == null) {

                    // Shows the restart snackbar once the download finishes, then removes itself
                    // so the snackbar is not shown twice.
                    final InstallStateUpdatedListener listener = new InstallStateUpdatedListener() {
                        @Override
                        public void onStateUpdate(@NonNull final InstallState state) {
                            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                                showUpdateReady();
                                mAppUpdateMan.unregisterListener(this);
                            }
                        }
                    };

                    mAppUpdateMan.registerListener(listener);
                    mUpdateListener = listener;

                    try {
                        mAppUpdateMan.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, MainActivity.this, UPDATE_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        // The flow never started, so the listener is removed at once.
                        mAppUpdateMan.unregisterListener(listener);
                        mUpdateListener = null;
                    }
                }
            }
        });
    }

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * <p>This will always be called from the process's main thread.
     *
     * @param id   The ID whose loader is to be created.
     * @param args Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(final int id,
                                         @Nullable final Bundle args) {

        // Loader ids 0 to 4 are albums, artists, tracks, playlists and genres. Any other id is
        // treated as playlist members. onLoadFinished uses the same mapping.
        if (id == 0) {
            final String[] projection = new String[]{
                    "_id",
                    "album_artist",
                    "album_artist_id",
                    "album_artist_sort",
                    "album_art",
                    "album_id",
                    "album_sort",
                    "album_name",
                    "album_year",
                    "AlbumExplicitType"
            };

            return new CursorLoader(this,
                    Uri.withAppendedPath(App.MUSIC_CONTENT_URI, "album"),
                    projection, null, null, null);
        } else if (id == 1) {
            final String[] projection = new String[]{
                    "_id",
                    "artist",
                    "artworkUrl",
                    "artistSort"
            };


            return new CursorLoader(this,
                    Uri.withAppendedPath(App.MUSIC_CONTENT_URI, "artists"),
                    projection, null, null, null);
        } else if (id == 2) {
            final String[] projection = new String[]{
                    "_id",
                    "Compilation",
                    "year",
                    "Size",
                    "AlbumArtLocation",
                    "DiscCount",
                    "ArtistArtLocation",
                    "AlbumArtistId",
                    "GenreId",
                    "artist_id",
                    "album_id",
                    "SongId",
                    "artist",
                    "title",
                    "duration",
                    "SourceId",
                    "track",
                    "DiscNumber",
                    "album",
                    "AlbumArtist",
                    "Genre",
                    "composer",
                    "CanonicalName",
                    "artistSort",
                    "CanonicalAlbum",
                    "TrackExplicitType",
                    "TrackCount",
                    "hasRemote",
                    "LocalCopyPathExists"
            };

            return new CursorLoader(this,
                    Uri.withAppendedPath(
                            App.MUSIC_CONTENT_URI, "audio"),
                    projection, null, null, null);

        } else if (id == 3) {
            final String[] projection = new String[]{
                    "_id",
                    "playlist_id",
                    "playlist_name",
                    "playlist_name_sort"
            };

            return new CursorLoader(this,
                    Uri.withAppendedPath(App.MUSIC_CONTENT_URI, "playlists"),
                    projection, null, null, null);
        } else if (id == 4) {
            final String[] projection = new String[]{
                    "_id",
                    "name"
            };

            return new CursorLoader(this,
                    Uri.withAppendedPath(App.MUSIC_CONTENT_URI, "genres"),
                    projection, null, null, null);
        } else {
            // Ids from 5 on are started in this class, one a playlist, always from
            // processPlaylistsCursor, with a Bundle holding playlist_id.
            final long playlistId = args.getLong("playlist_id");

            final ContentResolver cr = getContentResolver();
            // Local members of this playlist are removed before its members loader is created.
            cr.delete(PlaylistMembersTable.CONTENT_URI,
                    "playlist_id = ?",
                    new String[]{String.valueOf(playlistId)});

            final String[] projection = new String[]{
                    "_id",
                    "playlist_id",
                    "SongId"
            };

            return new CursorLoader(this,
                    Uri.withAppendedPath(App.MUSIC_CONTENT_URI, "playlists/" + playlistId + "/members"),
                    projection, null, null, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_options, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
            mAuthTask = null;
        }

        // Paired with registerReceiver in onCreate.
        unregisterReceiver(mReceiver);

        if (mUpdateListener != null) {
            mAppUpdateMan.unregisterListener(mUpdateListener);
        }

        // Stops pending sync and loader-cancel runnables from running after the activity is gone.
        App.sHandler.removeCallbacks(mCancelRunner);
        App.sHandler.removeCallbacks(mSyncRunner);

        super.onDestroy();
    }

    @Override
    public void onLoaderReset(@NonNull final Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(@NonNull final Loader<Cursor> loader,
                               @Nullable final Cursor cursor) {

        final int id = loader.getId();

        // moveToFirst must succeed before the process methods run, because their do-while loops
        // read the current row before moving.
        if (cursor != null && cursor.moveToFirst()) {
            if (id == 0) {
                processAlbumsCursor(cursor);
            } else if (id == 1) {
                processAlbumArtistsCursor(cursor);
            } else if (id == 2) {
                processTracksCursor(cursor);
            } else if (id == 3) {
                processPlaylistsCursor(cursor);
            } else if (id == 4) {
                processGenresCursor(cursor);
            } else {
                processPlaylistMembersCursor(cursor);
            }
        } else if (id == 0) {
            // An empty or null result for ids 0 to 4 empties the matching local table. Members (id
            // 5) are left untouched.
            getContentResolver().delete(AlbumsTable.CONTENT_URI, null, null);
        } else if (id == 1) {
            getContentResolver().delete(AlbumArtistsTable.CONTENT_URI, null, null);
        } else if (id == 2) {
            getContentResolver().delete(TracksTable.CONTENT_URI, null, null);
        } else if (id == 3) {
            getContentResolver().delete(PlaylistsTable.CONTENT_URI, null, null);
        } else if (id == 4) {
            getContentResolver().delete(GenresTable.CONTENT_URI, null, null);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        final FragmentManager manager = getSupportFragmentManager();

        Fragment fragment = null;

        final int id = item.getItemId();

        final ActionBar actionBar = getSupportActionBar();

        if (id == R.id.navigation_library) {
            fragment = new MainFragment();
            actionBar.setSubtitle(R.string.title_library);
        } else if (id == R.id.navigation_search) {
            fragment = new SearchFragment();
            actionBar.setSubtitle(R.string.title_search);

        } else if (id == R.id.navigation_downloads) {
            fragment = new DownloadsListFragment();
            actionBar.setSubtitle(R.string.title_downloads);

        } else if (id == R.id.navigation_complete) {
            fragment = new CompletedListFragment();
            actionBar.setSubtitle(R.string.title_complete);
        }

        // Returning true marks the item selected even when no fragment matched its id.
        if (fragment != null) {
            manager.beginTransaction()
                    .replace(R.id.content_main, fragment, "content_main")
                    .commit();

            setElevation(fragment);
        }

        return true;
    }

    /**
     * With a reselection listener set, reselecting a tab does not call onNavigationItemSelected,
     * so the current fragment is kept as it is.
     */
    @Override
    public void onNavigationItemReselected(@NonNull final MenuItem item) {

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.navigation_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final FragmentManager manager = getSupportFragmentManager();
        // After recreation, the FragmentManager restores the previous fragment. MainFragment is
        // added only when none exists.
        Fragment fragment = manager.findFragmentById(R.id.content_main);

        final ActionBar actionBar = getSupportActionBar();

        if (fragment == null) {
            fragment = new MainFragment();
            manager.beginTransaction()
                    .replace(R.id.content_main, fragment, "content_main")
                    .commit();
        }

        // The subtitle and app bar elevation are set again to match whichever fragment is showing.
        if (fragment instanceof MainFragment) {
            actionBar.setSubtitle(R.string.title_library);
        } else if (fragment instanceof SearchFragment) {
            actionBar.setSubtitle(R.string.title_search);
        } else if (fragment instanceof CompletedListFragment) {
            actionBar.setSubtitle(R.string.title_complete);
        } else if (fragment instanceof DownloadsListFragment) {
            actionBar.setSubtitle(R.string.title_downloads);
        }

        setElevation(fragment);

        mAppUpdateMan.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo info) {
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) && mUpdateListener == null) {

                    final InstallStateUpdatedListener listener = new InstallStateUpdatedListener() {
                        @Override
                        public void onStateUpdate(@NonNull final InstallState state) {
                            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                                showUpdateReady();
                                mAppUpdateMan.unregisterListener(this);
                            }
                        }
                    };

                    mAppUpdateMan.registerListener(listener);
                    mUpdateListener = listener;

                    try {
                        mAppUpdateMan.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, MainActivity.this, UPDATE_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        mAppUpdateMan.unregisterListener(listener);
                        mUpdateListener = null;
                    }
                } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    // Also covers an update that finished downloading while this screen was not in
                    // front.
                    showUpdateReady();
                }
            }
        });

        // Only the first resume after recreation skips loading. mResuming is cleared below, so
        // every later resume reloads.
        if (mResuming) {
            verifyMusicRunning();
        } else {
            LoaderManager.getInstance(this).initLoader(0, null, this);
            LoaderManager.getInstance(this).initLoader(1, null, this);
            LoaderManager.getInstance(this).initLoader(2, null, this);
            LoaderManager.getInstance(this).initLoader(3, null, this);
            LoaderManager.getInstance(this).initLoader(4, null, this);
            // Each callback is removed before it is posted, so repeated resumes leave one pending
            // copy of each. Sync runs after 10 s and all loaders are destroyed after 15 s.
            App.sHandler.removeCallbacks(mSyncRunner);
            App.sHandler.postDelayed(mSyncRunner, 10000);
            App.sHandler.removeCallbacks(mCancelRunner);
            App.sHandler.postDelayed(mCancelRunner, 15000);
        }

        mResuming = false;

        if (App.isLimited) {
            final String unlockCode = Persistence.getUnlockCode(this);

            // A missing or non-numeric stored code leaves code at 0 before validation.
            int code = 0;

            try {
                code = Integer.parseInt(unlockCode);
            } catch (final Exception ignored) {

            }

            if (App.validateCode(code)) {
                App.isLimited = false;
            }
        }
    }

    /**
     * Mark and sweep. Every row is first flagged updated=false. Rows written from the cursor carry
     * updated=true. The final delete of updated = 0 drops rows the cursor no longer returned.
     */
    private void processAlbumArtistsCursor(final Cursor cursor) {

        final ContentValues updated = new ContentValues();
        updated.put("updated", false);
        getContentResolver().update(AlbumArtistsTable.CONTENT_URI, updated, null, null);

        final ArrayList<ContentValues> valuesList = new ArrayList<>();

        do {
            final ContentValues values = new ContentValues();
            values.put("updated", true);
            values.put("album_artist_name", cursor.getString(cursor.getColumnIndex("artist")));
            final String art = cursor.getString(cursor.getColumnIndex("artworkUrl"));

            // Artwork is stored only when it starts with "http". Otherwise the column is left out
            // of the values.
            if (!TextUtils.isEmpty(art) && art.startsWith("http")) {
                values.put("album_artist_art_url", art);
            }

            values.put("album_artist_sort", cursor.getString(cursor.getColumnIndex("artistSort")));
            values.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
            valuesList.add(values);
            // Writes in batches of 250. For 600 rows that is 250, 250, then 100 after the loop.
            // For exactly 500, the final call gets an empty array.
            if (valuesList.size() % 250 == 0) {
                final ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArray);
                getContentResolver().bulkInsert(AlbumArtistsTable.CONTENT_URI, valuesArray);
                valuesList.clear();
            }
        } while (cursor.moveToNext());

        final ContentValues[] valuesArray = new ContentValues[valuesList.size()];
        valuesList.toArray(valuesArray);
        getContentResolver().bulkInsert(AlbumArtistsTable.CONTENT_URI, valuesArray);
        valuesList.clear();

        // Must run after the final bulkInsert, or rows from the last batch would still be flagged
        // 0.
        getContentResolver().delete(AlbumArtistsTable.CONTENT_URI,
                "updated = 0",
                null);
    }

    /**
     * Same mark-and-sweep and 250-row batching as processAlbumArtistsCursor, applied to albums.
     */
    private void processAlbumsCursor(final Cursor cursor) {

        final ContentValues updated = new ContentValues();
        updated.put("updated", false);
        getContentResolver().update(AlbumsTable.CONTENT_URI, updated, null, null);

        final ArrayList<ContentValues> valuesList = new ArrayList<>();

        do {
            final ContentValues values = new ContentValues();
            values.put("updated", true);

            final String art = cursor.getString(cursor.getColumnIndex("album_art"));
            if (!TextUtils.isEmpty(art) && art.startsWith("http")) {
                values.put("album_art_url", art);
            }

            values.put("album_artist", cursor.getString(cursor.getColumnIndex("album_artist")));
            values.put("album_artist_id", cursor.getLong(cursor.getColumnIndex("album_artist_id")));
            values.put("album_artist_sort", cursor.getString(cursor.getColumnIndex("album_artist_sort")));
            values.put("album_id", cursor.getLong(cursor.getColumnIndex("album_id")));
            values.put("album_sort", cursor.getString(cursor.getColumnIndex("album_sort")));
            values.put("album_title", cursor.getString(cursor.getColumnIndex("album_name")));
            values.put("album_year", cursor.getInt(cursor.getColumnIndex("album_year")));
            values.put("explicit", cursor.getInt(cursor.getColumnIndex("AlbumExplicitType")));
            values.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
            valuesList.add(values);
            if (valuesList.size() % 250 == 0) {
                final ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArray);
                getContentResolver().bulkInsert(AlbumsTable.CONTENT_URI, valuesArray);
                valuesList.clear();
            }
        } while (cursor.moveToNext());

        final ContentValues[] valuesArray = new ContentValues[valuesList.size()];
        valuesList.toArray(valuesArray);
        getContentResolver().bulkInsert(AlbumsTable.CONTENT_URI, valuesArray);
        valuesList.clear();

        getContentResolver().delete(AlbumsTable.CONTENT_URI,
                "updated = 0",
                null);
    }

    /**
     * Same mark-and-sweep and 250-row batching, applied to genres.
     */
    private void processGenresCursor(final Cursor cursor) {

        final ContentValues updated = new ContentValues();
        updated.put("updated", false);
        getContentResolver().update(GenresTable.CONTENT_URI, updated, null, null);

        final ArrayList<ContentValues> valuesList = new ArrayList<>();

        do {
            final ContentValues values = new ContentValues();
            values.put("updated", true);
            values.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
            values.put("genre_name", cursor.getString(cursor.getColumnIndex("name")));
            valuesList.add(values);
            if (valuesList.size() % 250 == 0) {
                final ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArray);
                getContentResolver().bulkInsert(GenresTable.CONTENT_URI, valuesArray);
                valuesList.clear();
            }
        } while (cursor.moveToNext());

        final ContentValues[] valuesArray = new ContentValues[valuesList.size()];
        valuesList.toArray(valuesArray);
        getContentResolver().bulkInsert(GenresTable.CONTENT_URI, valuesArray);
        valuesList.clear();

        getContentResolver().delete(GenresTable.CONTENT_URI,
                "updated = 0",
                null);
    }

    /**
     * Same mark-and-sweep and 250-row batching. The flag reset and the sweep cover the members of
     * the cursor's playlist, so each playlist's loader keeps the others' members.
     */
    private void processPlaylistMembersCursor(final Cursor cursor) {

        final String[] playlist = {cursor.getString(cursor.getColumnIndex("playlist_id"))};
        final ContentValues updated = new ContentValues();
        updated.put("updated", false);
        getContentResolver().update(PlaylistMembersTable.CONTENT_URI, updated, "playlist_id = ?", playlist);

        final ArrayList<ContentValues> valuesList = new ArrayList<>();
        do {
            final ContentValues values = new ContentValues();
            values.put("updated", true);
            values.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
            values.put("playlist_id", cursor.getLong(cursor.getColumnIndex("playlist_id")));
            values.put("song_id", cursor.getString(cursor.getColumnIndex("SongId")));
            valuesList.add(values);
            if (valuesList.size() % 250 == 0) {
                final ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArray);
                getContentResolver().bulkInsert(PlaylistMembersTable.CONTENT_URI, valuesArray);
                valuesList.clear();
            }
        } while (cursor.moveToNext());

        final ContentValues[] valuesArray = new ContentValues[valuesList.size()];
        valuesList.toArray(valuesArray);
        getContentResolver().bulkInsert(PlaylistMembersTable.CONTENT_URI, valuesArray);
        valuesList.clear();

        getContentResolver().delete(PlaylistMembersTable.CONTENT_URI,
                "updated = 0 AND playlist_id = ?",
                playlist);
    }

    /**
     * Same mark-and-sweep and 250-row batching as the other tables. Each playlist row also
     * restarts the members loader.
     */
    private void processPlaylistsCursor(final Cursor cursor) {

        final ContentValues updated = new ContentValues();
        updated.put("updated", false);
        getContentResolver().update(PlaylistsTable.CONTENT_URI, updated, null, null);

        final ArrayList<ContentValues> valuesList = new ArrayList<>();

        do {
            final ContentValues values = new ContentValues();
            values.put("updated", true);
            values.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
            final long playlistId = cursor.getLong(cursor.getColumnIndex("playlist_id"));
            values.put("playlist_id", playlistId);
            values.put("playlist_name", cursor.getString(cursor.getColumnIndex("playlist_name")));
            values.put("playlist_name_sort", cursor.getString(cursor.getColumnIndex("playlist_name_sort")));
            valuesList.add(values);
            if (valuesList.size() % 250 == 0) {
                final ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArray);
                getContentResolver().bulkInsert(PlaylistsTable.CONTENT_URI, valuesArray);
                valuesList.clear();
            }

            // Each playlist has its own members loader, from id 5 on, so that restarting one does
            // not drop another's load. onCreateLoader reads the id back from "playlist_id".
            final Bundle args = new Bundle();
            args.putLong("playlist_id", playlistId);
            LoaderManager.getInstance(this).restartLoader(5 + cursor.getPosition(), args, this);

        } while (cursor.moveToNext());

        final ContentValues[] valuesArray = new ContentValues[valuesList.size()];
        valuesList.toArray(valuesArray);
        getContentResolver().bulkInsert(PlaylistsTable.CONTENT_URI, valuesArray);
        valuesList.clear();

        getContentResolver().delete(PlaylistsTable.CONTENT_URI,
                "updated = 0",
                null);
    }

    /**
     * Same mark-and-sweep and 250-row batching. Artwork fetching is queued after the sweep.
     */
    private void processTracksCursor(final Cursor cursor) {

        final ContentValues updated = new ContentValues();
        updated.put("updated", false);
        getContentResolver().update(TracksTable.CONTENT_URI, updated, null, null);

        final ArrayList<ContentValues> valuesList = new ArrayList<>();

        do {
            final String sourceId = cursor.getString(cursor.getColumnIndex("SourceId"));

            // Skip tracks without a remote source id
            if (TextUtils.isEmpty(sourceId) || TextUtils.isDigitsOnly(sourceId)) {
                // Inside a do-while, continue still evaluates moveToNext, so skipped rows do not
                // stall the loop.
                continue;
            }

            final ContentValues values = new ContentValues();
            values.put("updated", true);
            values.put("album", cursor.getString(cursor.getColumnIndex("album")));
            values.put("album_artist", cursor.getString(cursor.getColumnIndex("AlbumArtist")));
            values.put("album_artist_id", cursor.getLong(cursor.getColumnIndex("AlbumArtistId")));
            values.put("album_artist_sort", cursor.getString(cursor.getColumnIndex("artistSort")));
            final String albumArt = cursor.getString(cursor.getColumnIndex("AlbumArtLocation"));
            if (!TextUtils.isEmpty(albumArt) && albumArt.startsWith("http")) {
                values.put("album_art_url", albumArt);
            }
            values.put("album_id", cursor.getLong(cursor.getColumnIndex("album_id")));
            values.put("album_sort", cursor.getString(cursor.getColumnIndex("CanonicalAlbum")));
            values.put("artist", cursor.getString(cursor.getColumnIndex("artist")));
            final String artistArt = cursor.getString(cursor.getColumnIndex("ArtistArtLocation"));
            if (!TextUtils.isEmpty(artistArt) && artistArt.startsWith("http")) {
                values.put("album_artist_art_url", artistArt);
            }
            values.put("artist_id", cursor.getLong(cursor.getColumnIndex("artist_id")));
            // Stored as true only when the column is exactly 1.
            values.put("compilation", cursor.getInt(cursor.getColumnIndex(
                    "Compilation")) == 1);
            values.put("composer", cursor.getString(cursor.getColumnIndex("composer")));
            values.put("disc_count", cursor.getInt(cursor.getColumnIndex("DiscCount")));
            values.put("disc_number", cursor.getInt(cursor.getColumnIndex("DiscNumber")));
            values.put("duration", cursor.getLong(cursor.getColumnIndex("duration")));
            values.put("explicit", cursor.getLong(cursor.getColumnIndex("TrackExplicitType")));
            values.put("genre", cursor.getString(cursor.getColumnIndex("Genre")));
            values.put("genre_id", cursor.getLong(cursor.getColumnIndex("GenreId")));
            values.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
            values.put("size", cursor.getLong(cursor.getColumnIndex("Size")));
            values.put("song_id", cursor.getLong(cursor.getColumnIndex("SongId")));
            values.put("source_id", sourceId);
            values.put("title", cursor.getString(cursor.getColumnIndex("title")));
            values.put("title_sort", cursor.getString(cursor.getColumnIndex("CanonicalName")));
            values.put("track_count", cursor.getInt(cursor.getColumnIndex("TrackCount")));
            values.put("track_number", cursor.getInt(cursor.getColumnIndex("track")));
            values.put("year", cursor.getInt(cursor.getColumnIndex("year")));
            valuesList.add(values);
            if (valuesList.size() % 250 == 0) {
                final ContentValues[] valuesArray = new ContentValues[valuesList.size()];
                valuesList.toArray(valuesArray);
                getContentResolver().bulkInsert(TracksTable.CONTENT_URI, valuesArray);
                valuesList.clear();
            }
        } while (cursor.moveToNext());

        final ContentValues[] valuesArray = new ContentValues[valuesList.size()];
        valuesList.toArray(valuesArray);
        getContentResolver().bulkInsert(TracksTable.CONTENT_URI, valuesArray);
        valuesList.clear();

        getContentResolver().delete(TracksTable.CONTENT_URI,
                "updated = 0",
                null);

        // Queued after every run that reaches this point.
        GetMissingArtworkWorker.enqueueWork(this);
    }

    /**
     * The app bar is flat under MainFragment and SearchFragment and raised to action_bar_elevation
     * for the other fragments.
     */
    private void setElevation(final Fragment fragment) {
        if (fragment instanceof MainFragment || fragment instanceof SearchFragment) {
            ViewCompat.setElevation(mAppBar, 0f);
        } else {
            ViewCompat.setElevation(mAppBar, mElevation);
        }
    }

    private void showLimitedDialog() {
        // Showing a dialog on a finishing activity fails, so nothing is shown then.
        if (isFinishing())
            return;

        final int remaining = StorageUtils.getRemainingDownloads();

        // The message format receives the remaining download count.
        final String msg = String.format(getString(R.string.dialog_limited_use_msg), remaining);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_limited_use_title);
        builder.setCancelable(false);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, null);

        // The buy button is offered only when billing is initialized and supports one-time
        // purchases.
        if (mBilling != null && mBilling.isInitialized()
                && mBilling.isOneTimePurchaseSupported()) {
            builder.setNeutralButton(R.string.settings_buy_key, (dialog, which) -> buyKey());
        }

        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private void showUpdateReady() {
        final Snackbar snackbar = Snackbar.make(mAppBar, "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE);
        // completeUpdate installs the downloaded update, which restarts the app.
        snackbar.setAction("RESTART", (v) -> mAppUpdateMan.completeUpdate());
        snackbar.show();
    }

    /**
     * Posted 10 s after a loading resume and removed in onDestroy.
     */
    private final Runnable mSyncRunner = this::syncSelectedPlaylists;

    /**
     * Every selected playlist is reset to incomplete with error_code and error_count at 0, through
     * its "no_notice/tracks/<id>" URI.
     */
    private void syncSelectedPlaylists() {
        final ContentResolver cr = getContentResolver();

        final Cursor cursor = cr.query(PlaylistsTable.CONTENT_URI, new String[]{
                "playlist_id"
        }, "selected = 1", null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    final ContentValues values = new ContentValues();
                    values.put("selected", true);
                    values.put("complete", false);
                    values.put("error_code", 0);
                    values.put("error_count", 0);

                    final long playlistId = cursor.getLong(cursor.getColumnIndex(
                            "playlist_id"));

                    final Uri uri = Uri.withAppendedPath(PlaylistsTable.CONTENT_URI,
                            "no_notice/tracks/" + playlistId);

                    cr.update(uri, values, null, null);
                } while (cursor.moveToNext());
            }

            cursor.close();

            // One tracks change notification is sent after all playlists are updated, and only if
            // the query returned a cursor.
            cr.notifyChange(TracksTable.CONTENT_URI, null);
        }
    }

    /**
     * Destroys all loaders, including each playlist's members loader (ids 5 and up), 15 s after
     * a loading resume. Their callbacks stop firing after that.
     */
    private final Runnable mCancelRunner = () -> {
        LoaderManager.getInstance(MainActivity.this).destroyLoader(0);
        LoaderManager.getInstance(MainActivity.this).destroyLoader(1);
        LoaderManager.getInstance(MainActivity.this).destroyLoader(2);
        LoaderManager.getInstance(MainActivity.this).destroyLoader(3);
        LoaderManager.getInstance(MainActivity.this).destroyLoader(4);

        for (int id = 5; LoaderManager.getInstance(MainActivity.this).getLoader(id) != null; id++) {
            LoaderManager.getInstance(MainActivity.this).destroyLoader(id);
        }
    };

    /**
     * Any exception from the account query sends the user back to SplashActivity and closes this
     * screen.
     */
    private void verifyMusicRunning() {
        try {
            final Cursor cursor = getContentResolver().query(Uri.withAppendedPath(
                    App.MUSIC_CONTENT_URI, "account"), null, null, null, null);

            if (cursor != null) {
                cursor.close();
            }
        } catch (final Exception e) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }

}
