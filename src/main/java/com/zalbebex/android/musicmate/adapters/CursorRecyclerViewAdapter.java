/*
 * Base RecyclerView adapter whose rows come from a Cursor. swapCursor or changeCursor installs a
 * cursor and refreshes the list. onBindViewHolder moves the cursor to the requested position and
 * hands it to the subclass's cursor-based onBindViewHolder. A DataSetObserver registered on the
 * current cursor keeps mDataValid in step, and the item count and ids are read from the cursor
 * only while it is valid.
 */
package com.zalbebex.android.musicmate.adapters;

import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerViewAdapter<T extends RecyclerView.ViewHolder>
    extends RecyclerView.Adapter<T> {

  public static final String TAG = CursorRecyclerViewAdapter.class.getSimpleName();

  private boolean mDataValid;
  private Cursor mCursor;
  private int mRowIdColumn;
  private final MyDataSetObserver mDataSetObserver;

  public CursorRecyclerViewAdapter() {
    mDataSetObserver = new MyDataSetObserver();
    // Stable ids let RecyclerView match items across refreshes through getItemId.
    setHasStableIds(true);
  }

  /**
   * Closes the replaced cursor. swapCursor returns null when the same cursor is passed again, so
   * the cursor in use is never closed here.
   */
  public void changeCursor(Cursor cursor) {
    final Cursor oldCursor = swapCursor(cursor);
    if (oldCursor != null) {
      oldCursor.close();
    }
  }

  public Cursor getCursor() {
    return mCursor;
  }

  @Override
  public int getItemCount() {
    if (mDataValid && mCursor != null) {
      return mCursor.getCount();
    } else {
      return 0;
    }
  }

  @Override
  public long getItemId(final int position) {
    long id = 0;

    if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
      id = mCursor.getLong(mRowIdColumn);
    }

    return id;
  }

  @Override
  public void onBindViewHolder(final T holder, final int position) {
    if (!mDataValid) {
      throw new IllegalStateException("this should only be called when the cursor is valid");
    }
    if (!mCursor.moveToPosition(position)) {
      throw new IllegalStateException("couldn't move cursor to position " + position);
    }

    onBindViewHolder(holder, mCursor);
  }

  public abstract void onBindViewHolder(T holder, @NonNull Cursor cursor);

  /**
   * Unlike swapCursor, this registers no observer, leaves mRowIdColumn unchanged and does not
   * notify the list.
   */
  void setCursor(Cursor cursor) {
    mCursor = cursor;
    mDataValid = cursor != null;
  }

  public Cursor swapCursor(Cursor newCursor) {
    if (newCursor == mCursor) {
      return null;
    }

    final Cursor oldCursor = mCursor;
    if (oldCursor != null && mDataSetObserver != null) {
      oldCursor.unregisterDataSetObserver(mDataSetObserver);
    }

    mCursor = newCursor;
    if (mCursor != null) {
      if (mDataSetObserver != null) {
        mCursor.registerDataSetObserver(mDataSetObserver);
      }
      // Throws IllegalArgumentException if the new cursor has no _id column, after the cursor has
      // already been stored and observed.
      mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
      mDataValid = true;
      notifyDataSetChanged();
    } else {
      mRowIdColumn = -1;
      mDataValid = false;
      notifyDataSetChanged();
    }

    return oldCursor;
  }

  private class MyDataSetObserver extends DataSetObserver {

    @Override
    public void onChanged() {
      mDataValid = true;
      notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
      // Only marks the data invalid and sends no notification, so the list is not redrawn until a
      // later change or swap.
      mDataValid = false;
    }
  }
}
