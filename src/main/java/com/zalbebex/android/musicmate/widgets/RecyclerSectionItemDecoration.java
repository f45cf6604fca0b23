package com.zalbebex.android.musicmate.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalbebex.android.musicmate.R;

/**
 * Leaves room above the first row of each section and draws the section's title there. A sticky
 * decoration keeps the title of the topmost section pinned to the top of the list.
 */
public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    public interface SectionCallback {
        boolean isSection(int position);

        CharSequence getSectionHeader(int position);
    }

    private final int mHeaderOffset;
    private final boolean mSticky;
    private final SectionCallback mSectionCallback;

    private TextView mHeaderView;

    public RecyclerSectionItemDecoration(int headerHeight, boolean sticky, @NonNull SectionCallback sectionCallback) {
        mHeaderOffset = headerHeight;
        mSticky = sticky;
        mSectionCallback = sectionCallback;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && mSectionCallback.isSection(position)) {
            outRect.top = mHeaderOffset;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (mHeaderView == null) {
            mHeaderView = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.section_header, parent, false);
        }
        fixLayoutSize(mHeaderView, parent);

        String previousHeader = "";
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            final String title = mSectionCallback.getSectionHeader(position).toString();
            final boolean first = i == 0 && mSticky;
            if (mSectionCallback.isSection(position) || (first && !previousHeader.equals(title))) {
                mHeaderView.setText(title);
                drawHeader(c, child);
                previousHeader = title;
            }
        }
    }

    private void drawHeader(Canvas c, View child) {
        c.save();
        final int top = child.getTop() - mHeaderView.getHeight();
        c.translate(0, mSticky ? Math.max(0, top) : top);
        mHeaderView.draw(c);
        c.restore();
    }

    private void fixLayoutSize(View view, ViewGroup parent) {
        final int width = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        final int height = View.MeasureSpec.makeMeasureSpec(mHeaderOffset, View.MeasureSpec.EXACTLY);
        view.measure(width, height);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
