package com.cynenia.phone.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor adapter that shows only some of the cursor's rows. On every new cursor the subclass
 * walks it in looseCursor and picks the rows to show with collateCursorPosition; list position i
 * is the i-th picked row. The adapter owns the cursor and closes it when replaced.
 */
public abstract class LoosingListAdapter extends BaseAdapter {

    private final Context mContext;
    private Cursor mCursor;
    private final List<Integer> mCollatedPositions = new ArrayList<Integer>();

    /**
     * Runs on the main thread, like the rest of the adapter.
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    protected LoosingListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Closes the previous cursor, picks the visible rows of the new one and redraws. A null
     * cursor empties the list.
     */
    public void changeCursor(Cursor cursor) {
        if (cursor == mCursor) return;
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mContentObserver);
            mCursor.close();
        }
        mCursor = cursor;
        mCollatedPositions.clear();
        if (cursor == null) {
            notifyDataSetInvalidated();
            return;
        }
        cursor.registerContentObserver(mContentObserver);
        looseCursor(cursor);
        notifyDataSetChanged();
    }

    /**
     * Called when the data behind the cursor changes; subclasses query again.
     */
    protected void onContentChanged() {
    }

    /**
     * Walks the cursor and calls collateCursorPosition for each row to show, in list order.
     */
    protected abstract void looseCursor(Cursor cursor);

    protected void collateCursorPosition(int cursorPosition) {
        mCollatedPositions.add(cursorPosition);
    }

    protected abstract View newStandAloneView(Context context, ViewGroup parent);

    protected abstract void bindStandAloneView(View view, Context context, Cursor cursor);

    @Override
    public int getCount() {
        return mCursor == null ? 0 : mCollatedPositions.size();
    }

    /**
     * The cursor, moved to the row shown at that position.
     */
    @Override
    public Object getItem(int position) {
        if (mCursor == null || !mCursor.moveToPosition(mCollatedPositions.get(position))) return null;
        return mCursor;
    }

    @Override
    public long getItemId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return cursor == null ? 0 : cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        View view = convertView != null ? convertView : newStandAloneView(mContext, parent);
        bindStandAloneView(view, mContext, cursor);
        return view;
    }
}
