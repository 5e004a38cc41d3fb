package com.obririo.voip.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ArrayAdapter base for the app's spinners; add, clear, addAll and the drop-down views come
 * from ArrayAdapter itself.
 */
public class ArrayAdapterCompat<T> extends ArrayAdapter<T> {

    public ArrayAdapterCompat(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
