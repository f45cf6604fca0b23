/*
 * Supplies the five main-screen list fragments to a view pager and takes each page's title from
 * the titles array. Fragments are created lazily per position and cached, so repeat calls for the
 * same position return the same instance.
 */
package com.zalbebex.android.musicmate.adapters;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalbebex.android.musicmate.fragments.AlbumArtistsListFragment;
import com.zalbebex.android.musicmate.fragments.AlbumsListFragment;
import com.zalbebex.android.musicmate.fragments.GenresListFragment;
import com.zalbebex.android.musicmate.fragments.PlaylistsListFragment;
import com.zalbebex.android.musicmate.fragments.TracksListFragment;

/**
 * Adapter for the primary screen
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

  /**
   * Cache keyed by page position; the shown code adds entries but never removes them.
   */
  private SparseArray<Fragment> mFragments = new SparseArray<>();
  private String[] mTitles;

  public PagerAdapter(String[] titles,
                      FragmentManager fm) {

    // With this behavior only the fragment of the visible page reaches the resumed state, and the
    // other pages stay started.
    super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

    mTitles = titles;
  }

  /**
   * The page count is the length of the titles array, while getItem builds fragments only for
   * positions 0 to 4.
   */
  @Override
  public int getCount() { return mTitles.length; }

  @Override
  public Fragment getItem(int pos) {

    Fragment fragment = mFragments.get(pos);
    if (fragment == null) {
      // Page order is 0 tracks, 1 playlists, 2 albums, 3 album artists, 4 genres.
      switch (pos) {

        case 0:
          fragment = new TracksListFragment();
          break;

        case 1:
          fragment = new PlaylistsListFragment();
          break;

        case 2:
          fragment = new AlbumsListFragment();
          break;

        case 3:
          fragment = new AlbumArtistsListFragment();
          break;

        case 4:
          fragment = new GenresListFragment();
          break;
      }
      mFragments.put(pos, fragment);
    }
    return fragment;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return mTitles[position];
  }
}
