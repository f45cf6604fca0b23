/*
 * Runs the settings screen loaded from the preferences XML. It reacts to changes of the wifi,
 * image quality and unlock code preferences, and to clicks on the buy, storage location and about
 * entries. onViewCreated attaches the change listeners and fills in the summaries, so every key it
 * looks up must exist in that XML. The unlock code and buy entries are visible only while
 * App.isLimited is true. A valid code clears that flag and finishes the host activity.
 */
package com.zalbebex.android.musicmate.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.codekidlabs.storagechooser.StorageChooser;
import com.zalbebex.android.musicmate.App;
import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.activities.AboutActivity;
import com.zalbebex.android.musicmate.activities.BillingActivity;
import com.zalbebex.android.musicmate.network.lastfm.ArtSize;
import com.zalbebex.android.musicmate.services.DownloaderIntentService;
import com.zalbebex.android.musicmate.util.Persistence;

public class SettingsFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener, StorageChooser.OnSelectListener {
    private ListPreference mImageQualityPreference;
    private Preference mStoragePreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment instance is kept across configuration changes, so its fields survive a
        // rotation.
        setRetainInstance(true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load in the preferences for this fragment
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the new value be saved; returning false rejects it.
        String key = preference.getKey();
        if (key.equals("wait_on_wifi")) {
            // Every change of the wifi setting queues work for the downloader service.
            DownloaderIntentService.enqueueWork(getContext(), new Intent(getContext(), DownloaderIntentService.class));
            return true;
        } else if (key.equals("image_quality")) {
            // The summary is set from newValue because the stored value has not been written yet
            // when this listener runs.
            setImageQualitySummary((String) newValue);
            return true;
        } else if (key.equals("unlockCode")) {
            String codeString = (String) newValue;
            int unlockCode;
            // Non-numeric or out-of-range input, such as 99999999999, fails to parse. It then
            // shows the incorrect-code dialog and keeps the old value.
            try {
                unlockCode = Integer.parseInt(codeString);
            } catch (Exception e) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(R.string.dialog_unlock_code_incorrect_title);
                dialogBuilder.setMessage(R.string.dialog_unlock_code_incorrect_msg);
                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                dialogBuilder.show();

                return false;
            }
            // A valid code clears the limited flag and finishes the host activity.
            boolean validCode = App.validateCode(unlockCode);
            if (validCode) {
                Toast.makeText(getActivity(), R.string.toast_unlocked_now, Toast.LENGTH_LONG).show();
                App.isLimited = false;
                getActivity().finish();

                return true;
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(R.string.dialog_unlock_code_incorrect_title);
                dialogBuilder.setMessage(R.string.dialog_unlock_code_incorrect_msg);
                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                dialogBuilder.show();

                // An invalid number keeps the app limited and falls through to return false, which
                // rejects the value.
                App.isLimited = true;
            }
        }

        return false;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        if (key.equals("buy_key")) {
            // The host activity must be a BillingActivity, or this cast throws.
            BillingActivity activity = (BillingActivity) getActivity();
            activity.buyKey();

            return false;
        } else if (key.equals("storage_location")) {

            // The chooser is themed from the chooser_theme color array and lets the user pick or
            // type a directory. The chosen path arrives in onSelect.
            int[] colorScheme = getResources().getIntArray(R.array.chooser_theme);

            StorageChooser.Theme theme = new StorageChooser.Theme(getContext().getApplicationContext());
            theme.setScheme(colorScheme);

            StorageChooser chooser = new StorageChooser.Builder()
                    .withActivity(getActivity())
                    .withFragmentManager(getActivity().getFragmentManager())
                    .withMemoryBar(true)
                    .allowCustomPath(true)
                    .setTheme(theme)
                    .setType("dir")
                    .build();

            chooser.setOnSelectListener(this);
            chooser.show();

            return true;
        } else if (key.equals("about")) {
            Intent aboutIntent = new Intent(getContext(), AboutActivity.class);
            startActivity(aboutIntent);

            return true;
        }

        return false;
    }

    @Override
    public void onSelect(String path) {
        // The chosen path is shown as the summary and persisted, and onViewCreated reads it back
        // from there next time.
        mStoragePreference.setSummary(path);
        Persistence.setStorageLocation(getContext(), path);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // isLimited is read for visibility only here, so a change to it shows on this screen only
        // after the view is created again.
        findPreference("buy_key").setVisible(App.isLimited);

        EditTextPreference editTextPreference = findPreference("unlockCode");
        // The code field accepts digits only, matching the Integer.parseInt in onPreferenceChange.
        editTextPreference.setOnBindEditTextListener(editText -> {
            editText.setKeyListener(DigitsKeyListener.getInstance());
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        });

        editTextPreference.setOnPreferenceChangeListener(this);
        editTextPreference.setVisible(App.isLimited);

        mStoragePreference = findPreference("storage_location");
        mStoragePreference.setSummary(Persistence.getStorageLocation(getContext()));

        findPreference("wait_on_wifi").setOnPreferenceChangeListener(this);

        mImageQualityPreference = findPreference("image_quality");
        mImageQualityPreference.setOnPreferenceChangeListener(this);

        String imageQualityValue = Persistence.getImageQuality(getContext());
        setImageQualitySummary(imageQualityValue);
        findPreference("about").setTitle(getString(R.string.pref_about_title, getString(R.string.app_name)));
    }

    private void setImageQualitySummary(String value) {
        // Maps the stored image-quality value to an ArtSize, whose string resource names the
        // quality in the summary.
        ArtSize artSize = ArtSize.getFromValue(value);
        int stringResId = artSize.getStringResId();

        mImageQualityPreference.setSummary(getString(stringResId));
    }
}
