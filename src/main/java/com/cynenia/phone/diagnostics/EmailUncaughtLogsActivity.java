/*
 * Screen that offers to email either a saved crash log or the current logcat output, built on a
 * base activity that handles the ask dialog and the progress display. Two static launchers start
 * it with a crash flag and a recipient address as extras. The base then calls getLogForEmail,
 * emailLog or dropLog, and reads the string resources this class returns for its texts. Saved
 * crash logs come from UncaughtExceptionManager, and logcat text comes from LoggerManager.
 */
package com.cynenia.phone.diagnostics;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.obririo.voip.diagnostics.AbstractEmailUncaughtLogsActivity;
import com.obririo.voip.diagnostics.EmailLogUtils;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.R;
import com.cynenia.phone.CyneniaApp;
import com.cynenia.phone.utils.LoggerManager;

import java.io.IOException;

public class EmailUncaughtLogsActivity extends AbstractEmailUncaughtLogsActivity {
    private static final String TAG = EmailUncaughtLogsActivity.class.getSimpleName();

    @Inject
    private LoggerManager mLoggerManager;

    @Inject
    private UncaughtExceptionManager mExceptionManager;

    public static void launchEmailLogAfterCrash(final Context context, final String recipientEmail) {
        // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a context that is
        // not an activity, such as the application.
        context.startActivity(new Intent(context, EmailUncaughtLogsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("com.obririo.voip.extras.WAS_CRASHED_EXTRA", true)
                .putExtra("com.obririo.voip.extras.RECIPIENT_EMAIL", recipientEmail));
    }

    /**
     * Same as launchEmailLogAfterCrash, except that the report is marked as not coming from a
     * crash.
     */
    public static void launchEmailLogPure(final Context context, final String recipientEmail) {
        context.startActivity(new Intent(context, EmailUncaughtLogsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("com.obririo.voip.extras.WAS_CRASHED_EXTRA", false)
                .putExtra("com.obririo.voip.extras.RECIPIENT_EMAIL", recipientEmail));
    }

    @Override
    protected void dropLog() {
        mExceptionManager.removeLog();
    }

    @Override
    protected String getLogForEmail() {
        final String logData;
        try {
            // A saved crash log takes priority. It is removed once read, so the same crash is not
            // offered a second time, and the three newlines separate it from any text that
            // follows.
            if (mExceptionManager.hasLog()) {
                logData = mExceptionManager.getLog() + "\n\n\n";
                mExceptionManager.removeLog();
            } else {
                // With no saved crash log, the current logcat contents are sent instead.
                logData = mLoggerManager.getLogcatContentsForEmail();
            }
        } catch (final IOException e) {
            PtLog.warn(TAG, "Could not collect logs", e);
            // Null tells the caller that no log could be collected.
            return null;
        }

        return logData;
    }

    @Override
    protected void emailLog(final String to, final String logData, final boolean wasCrashed) {
        final String appName = getString(R.string.app_name);
        EmailLogUtils.emailLogs(to, logData, this, appName, wasCrashed, CyneniaApp.isDebug());
    }

    @Override
    protected int getAskDialogTitle() {
        return R.string.eu_title;
    }

    @Override
    protected int getAskDialogMessage() {
        return R.string.eu_message;
    }

    @Override
    protected int getAskDialogYesButtonCaption() {
        return R.string.eu_yes_button;
    }

    @Override
    protected int getAskDialogNoButtonCaption() {
        return R.string.eu_no_button;
    }

    @Override
    protected int getProgressBarMessage() {
        return R.string.msg_collecting_logs;
    }

    @Override
    protected int getProgressBarCancelButtonCaption() {
        return R.string.cancel;
    }

    @Override
    protected int getSendMailFailureMessage() {
        return R.string.msg_failed_to_collect_logs;
    }
}
