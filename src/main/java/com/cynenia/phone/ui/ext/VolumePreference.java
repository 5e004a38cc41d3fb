package com.cynenia.phone.ui.ext;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.cynenia.phone.R;

/**
 * A volume level from 0 to 100 (default 50), picked with a seek bar in a dialog and stored as
 * an int. The change listener gets the new level as an Integer.
 */
public class VolumePreference extends DialogPreference {
    private static final int MAX_VOLUME = 100;
    private static final int DEFAULT_VOLUME = 50;

    private int mValue = DEFAULT_VOLUME;
    private SeekBar mSeekBar;

    public VolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.volume_preference);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        mSeekBar.setMax(MAX_VOLUME);
        mSeekBar.setProgress(mValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The listener sees the level before it is stored and may refuse it.
        if (positiveResult && mSeekBar != null) {
            int value = mSeekBar.getProgress();
            if (callChangeListener(value)) {
                mValue = value;
                persistInt(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, DEFAULT_VOLUME);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        mValue = restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue;
        if (!restorePersistedValue) persistInt(mValue);
    }
}
