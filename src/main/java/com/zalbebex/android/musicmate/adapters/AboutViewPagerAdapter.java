/*
 * Supplies the pages of the About screen's tabbed pager, with one page per entry in the
 * about_tab_titles string array, which also gives each tab its title. getItem builds page 0 as an
 * AboutLibraries fragment that shows the app name, icon, version and licences. Page 1 is a web
 * view of the privacy policy URL, and any further position gets an empty Fragment. Each page is
 * built once and kept in mFragments, so later requests for the same position return the same
 * instance.
 */
package com.zalbebex.android.musicmate.adapters;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.mikepenz.aboutlibraries.LibsBuilder;
import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.fragments.WebViewFragment;

import java.util.HashMap;

public class AboutViewPagerAdapter extends FragmentStatePagerAdapter {

  /**
   * Cache keyed by page position. getItem fills it lazily and nothing ever removes an entry.
   */
  private final HashMap<Integer, Fragment> mFragments = new HashMap<>();

  private final String[] mTitles;

  private final Context mContext;

  public AboutViewPagerAdapter(final Context context, final FragmentManager fragmentManager) {
    // With this behaviour flag only the page on screen is moved to the resumed state, and the
    // other pages stop at started.
    super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

    mContext = context;

    final Resources resources = context.getResources();
    mTitles = resources.getStringArray(R.array.about_tab_titles);
  }

  @Override
  public int getCount() {
    return mTitles.length;
  }

  @NonNull
  @Override
  public Fragment getItem(final int position) {
    Fragment fragment = mFragments.get(position);
    if (fragment == null) {
      switch (position) {
        case 0:
          // Passing the fields of R.string lets the library read the app's own string resources
          // for its about header.
          fragment = new LibsBuilder()
              .withAboutAppName(mContext.getString(R.string.app_name))
              .withAboutIconShown(true)
              .withAboutVersionShown(true)
              .withLicenseShown(true)
              .withLicenseDialog(true)
              .withFields(R.string.class.getFields())
              .supportFragment();
          break;
        case 1:
          fragment = new WebViewFragment();
          ((WebViewFragment) fragment).setUrl(mContext.getString(R.string.privacy_policy_url));
          break;
        default:
          fragment = new Fragment();
          break;
      }

      mFragments.put(position, fragment);
    }

    return fragment;
  }

  @Override
  public CharSequence getPageTitle(final int position) {
    return mTitles[position];
  }
}
