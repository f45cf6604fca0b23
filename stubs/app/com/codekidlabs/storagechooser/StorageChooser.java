/*
 * Small working replacement for the storage chooser library, which is not served: a dialog that
 * lists the folders under a starting folder (the external storage), lets the user go into one or
 * back up, and on "select" reports the folder's path. Only the members the app calls.
 */
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageChooser {
    public interface OnSelectListener {
        void onSelect(String path);
    }

    public static class Theme {
        private int[] mScheme;

        public Theme(Context context) {
        }

        public void setScheme(int[] scheme) {
            mScheme = scheme;
        }
    }

    public static class Builder {
        private Activity mActivity;
        private Theme mTheme;
        private File mRoot = Environment.getExternalStorageDirectory();

        public Builder withActivity(Activity activity) {
            mActivity = activity;
            return this;
        }

        /**
         * Ignored in this stub, which builds a plain AlertDialog on the activity. The library
         * hosts its chooser through the given fragment manager.
         */
        public Builder withFragmentManager(FragmentManager manager) {
            return this;
        }

        /**
         * Ignored here, so no memory bar is drawn; in the library, true shows one.
         */
        public Builder withMemoryBar(boolean memoryBar) {
            return this;
        }

        public Builder allowCustomPath(boolean allow) {
            return this;
        }

        public Builder setTheme(Theme theme) {
            mTheme = theme;
            return this;
        }

        /**
         * Ignored: this stub always lists folders only, while the library can also be set to pick
         * files.
         */
        public Builder setType(String type) {
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser(mActivity, mTheme, mRoot);
        }
    }

    private final Activity mActivity;
    private final Theme mTheme;
    private final File mRoot;
    private File mCurrent;
    private OnSelectListener mListener;
    private AlertDialog mDialog;

    private StorageChooser(Activity activity, Theme theme, File root) {
        mActivity = activity;
        mTheme = theme;
        mRoot = root;
        mCurrent = root;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }

    /**
     * Shows the folders of the current folder; "Up" leads to its parent while below the start.
     */
    public void show() {
        final List<File> folders = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        if (!mCurrent.equals(mRoot)) {
            folders.add(mCurrent.getParentFile());
            names.add("..");
        }
        final File[] children = mCurrent.listFiles(File::isDirectory);
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                folders.add(child);
                names.add(child.getName());
            }
        }
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(mCurrent.getPath())
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    mCurrent = folders.get(which);
                    show();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Select", (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onSelect(mCurrent.getPath());
                    }
                })
                .create();
        mDialog.show();
        if (mTheme != null && mTheme.mScheme != null && mTheme.mScheme.length > 2) {
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mTheme.mScheme[2]);
        }
    }
}
