/*
 * Base for the library lists, each a bottom-sheet dialog holding a title bar, a swipe-to-refresh
 * wrapper and a grid RecyclerView. It is the loader callback, refresh listener and item-click
 * listener for its subclasses, which supply the adapter through createAdapter. Their loaders must
 * start after super.onViewCreated, which sets every view field the callbacks use. A swipe restarts
 * loader 0, onLoadFinished stops the spinner and onLoaderReset empties the adapter.
 */
package com.zalbebex.android.musicmate.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.adapters.CursorRecyclerViewAdapter;

public abstract class BaseListFragment extends BottomSheetDialogFragment implements
        SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {
    CursorRecyclerViewAdapter mAdapter;
    Toolbar mDialogTitle;
    AppBarLayout mDialogTitleWrapper;
    GridLayoutManager mLayoutManager;
    RecyclerView mRecycler;
    SwipeRefreshLayout mSwipe;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the column count so the grid follows the new configuration, for example a
        // qualified resource with more columns in landscape, without rebuilding the view.
        int count = getResources().getInteger(R.integer.columns);
        mLayoutManager.setSpanCount(count);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives activity recreation, so its fields are kept while its
        // views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_list, container, false);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        mSwipe.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the cursor before the loader closes it, so the adapter never reads a closed
        // cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onRefresh() {
        // Only loader 0, the list query, is restarted; a title loader with id 1 is left alone.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        mDialogTitleWrapper = view.findViewById(R.id.title_bar_wrapper);
        mDialogTitle = view.findViewById(R.id.title_bar);
        mAdapter = createAdapter();
        mRecycler = view.findViewById(R.id.list);
        mSwipe = view.findViewById(R.id.refresher);
        mSwipe.setColorSchemeResources(R.color.colorAccent);
        mSwipe.setOnRefreshListener(this);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(500L);
        animator.setRemoveDuration(500L);
        int count = getResources().getInteger(R.integer.columns);
        mLayoutManager = new GridLayoutManager(getContext(), count);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setItemAnimator(animator);
        // Item changes don't alter the RecyclerView's own size, so updates need no relayout of its
        // parent.
        mRecycler.setHasFixedSize(true);
        mRecycler.setAdapter(mAdapter);
    }

    abstract CursorRecyclerViewAdapter createAdapter();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

}
