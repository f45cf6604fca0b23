package com.zalbebex.android.musicmate.network.lastfm;

import com.zalbebex.android.musicmate.R;

/**
 * The image sizes that Last.fm names, as stored in the image_quality setting.
 */
public enum ArtSize {
    SMALL("small", R.string.art_size_small),
    MEDIUM("medium", R.string.art_size_medium),
    LARGE("large", R.string.art_size_large),
    EXTRALARGE("extralarge", R.string.art_size_extralarge),
    MEGA("mega", R.string.art_size_mega);

    private final String mValue;
    private final int mStringResId;

    ArtSize(String value, int stringResId) {
        mValue = value;
        mStringResId = stringResId;
    }

    /**
     * The size stored under this value; an unknown value gives the default, extralarge.
     */
    public static ArtSize getFromValue(String value) {
        for (ArtSize size : values()) {
            if (size.mValue.equals(value)) {
                return size;
            }
        }
        return EXTRALARGE;
    }

    public String getValue() {
        return mValue;
    }

    public int getStringResId() {
        return mStringResId;
    }
}
