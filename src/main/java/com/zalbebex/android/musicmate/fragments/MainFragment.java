/*
 * Hosts the library's tab strip and pager plus two menu actions that each ask for confirmation
 * before enqueueing SelectAllWorker. onViewCreated builds the pager from a title array and ties
 * the tabs to it; the tab mode follows orientation, fixed in landscape and scrollable otherwise,
 * both at creation and on configuration change. The download-all dialog enqueues the worker with
 * true and the delete-all dialog with false. Whichever dialog was created last is held in
 * mAlertDialog so onDestroyView can close it.
 */
package com.zalbebex.android.musicmate.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.adapters.PagerAdapter;
import com.zalbebex.android.musicmate.workers.SelectAllWorker;

public class MainFragment extends Fragment {
    /**
     * Holds only the latest confirmation; opening another replaces the reference.
     */
    private AlertDialog mAlertDialog;
    private TabLayout mTabs;

    private void confirmDeleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.delete_all_title);
        builder.setMessage(R.string.delete_all_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.delete, (dialog, which) ->
                SelectAllWorker.enqueueWork(getContext(), false));
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    private void confirmSelectAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.download_all_title);
        builder.setMessage(R.string.download_all_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.begin,
                (dialog, which) -> SelectAllWorker.enqueueWork(getContext(), true));
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTabs.setTabMode(TabLayout.MODE_FIXED);
        } else {
            mTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        // Asks for a new layout pass so the changed tab mode is applied to the tabs already shown.
        mTabs.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance outlives activity recreation, and setHasOptionsMenu makes the host call
        // onCreateOptionsMenu for the library actions.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.library_options, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onDestroyView() {
        // The fragment is retained but its activity is not, so an open dialog is closed with it.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_clear_all) {
            confirmDeleteAll();
            return true;
        }
        if (itemId == R.id.action_select_all) {
            confirmSelectAll();
            return true;
        }
        // Other items get the default handling, which returns false so others may handle them.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        String[] titles = getResources().getStringArray(R.array.titles);
        PagerAdapter adapter = new PagerAdapter(titles,
                getChildFragmentManager());
        ViewPager pager = view.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Keeps every page alive: with five titles the limit is four, so swiping never destroys a
        // list fragment and its loader.
        pager.setOffscreenPageLimit(titles.length - 1);
        mTabs = view.findViewById(R.id.main_tabs);
        mTabs.setupWithViewPager(pager);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTabs.setTabMode(TabLayout.MODE_FIXED);
        } else {
            mTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        // The pixel size is an int and setElevation takes a float, hence the widening.
        float elevation = getResources().getDimensionPixelSize(R.dimen.action_bar_elevation);
        ViewCompat.setElevation(mTabs, elevation);
    }
}
