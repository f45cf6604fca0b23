/*
 * Horizontal scroll view that jumps to its right-hand end after every layout pass, keeping the end
 * of its content in view whenever its size or content changes.
 */
package com.zalbebex.android.musicmate.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class AutoScrollingHorizontalScrollView extends HorizontalScrollView {

    public AutoScrollingHorizontalScrollView(Context context) {
        super(context);
    }

    public AutoScrollingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScrollingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after super so that child positions are final before scrolling.
        fullScroll(FOCUS_RIGHT);
    }
}
