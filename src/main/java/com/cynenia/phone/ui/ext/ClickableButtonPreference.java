/*
 * A preference row with a title, a summary and an image button. The setters store the click
 * listener and the icon and apply them at once if the row is already bound. onBindView reapplies
 * the stored values on every bind, so values set before or after binding both take effect.
 */
package com.cynenia.phone.ui.ext;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cynenia.phone.R;

public class ClickableButtonPreference extends Preference {
    private ImageButton mButtonView;
    private View.OnClickListener mOnClickListener;
    private int mIconResourceId;

    public ClickableButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must contain views with the ids button, title and summary, or onBindView
        // throws a NullPointerException.
        setLayoutResource(R.layout.button_preference);
    }

    @Override
    protected void onBindView(View v) {
        super.onBindView(v);

        mButtonView = (ImageButton) v.findViewById(R.id.button);

        mButtonView.setOnClickListener(mOnClickListener);
        mButtonView.setImageResource(mIconResourceId);

        TextView titleView = (TextView) v.findViewById(R.id.title);
        titleView.setText(getTitle());

        TextView summaryView = (TextView) v.findViewById(R.id.summary);
        summaryView.setText(getSummary());
    }

    public void setOnButtonViewClickListener(View.OnClickListener clickListener) {
        mOnClickListener = clickListener;
        if (mButtonView != null) {
            mButtonView.setOnClickListener(mOnClickListener);
        }
    }

    public void setButtonIconResource(int iconResourceId) {
        mIconResourceId = iconResourceId;
        if (mButtonView != null) {
            mButtonView.setImageResource(iconResourceId);
        }
    }
}
