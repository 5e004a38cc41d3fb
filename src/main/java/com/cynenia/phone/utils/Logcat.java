/*
 * Supplies the ILogcat tag. It returns Logger.TAG with " PTS/SIP" appended when the injected
 * settings request pjsip logs.
 */
package com.cynenia.phone.utils;

import com.google.inject.Inject;
import com.obririo.voip.diagnostics.ILogcat;
import com.obririo.voip.utils.logging.Logger;
import com.cynenia.phone.CyneniaApplicationSettings;

public class Logcat extends ILogcat {
    @Inject
    private CyneniaApplicationSettings mSettings;

    @Override
    public String getTag() {
        return mSettings.shouldIncludePjsipLogs() ? Logger.TAG + " PTS/SIP" : Logger.TAG;
    }
}
