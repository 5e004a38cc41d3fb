/*
 * Linear layout that hosts the dialpad and holds a back-reference to the Dialer, set by the
 * Dialer's constructor. When the view is inflated from XML, it reads a boolean block_long_click
 * attribute from the app's own namespace. The Dialer checks that flag to turn off long-click on
 * the number field.
 */
package com.cynenia.phone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class DialerView extends LinearLayout
{
    private static final String CUSTOM_NAMESPACE = "http://schemas.android.com/apk/res/com.cynenia.phone";
    private static final String BLOCK_LONG_CLICK_ATT = "block_long_click";

    private Dialer mDialer;
    private boolean blockOnLongClick = false;

    public DialerView(Context context)
    {
        super(context);
    }

    /**
     * Only this XML constructor reads the attribute; the attribute defaults to false, as does the
     * field when the view is built in code.
     */
    public DialerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        blockOnLongClick = attrs.getAttributeBooleanValue(CUSTOM_NAMESPACE,
                                                           BLOCK_LONG_CLICK_ATT, false);
    }

    void setDialer(Dialer dialer)
    {
        mDialer = dialer;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        event.getKeyCode();
        if (mDialer != null)
        {
        }
        return super.dispatchKeyEvent(event);
    }

    public boolean shouldBlockOnLongClick()
    {
        return blockOnLongClick;
    }
}
