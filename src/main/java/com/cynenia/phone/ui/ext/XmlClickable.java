package com.cynenia.phone.ui.ext;

import android.view.View;

/**
 * Receives view clicks that an activity forwards from its XML-declared click handlers.
 */
public interface XmlClickable {

    /**
     * Called with the view that was clicked in the forwarding activity.
     */
    public void onClick(View v);
    
}
