/*
 * Drives the preferences screen as a logged-in user and checks that each changed setting reaches
 * the code that reads it: the injected settings object, the SIP call manager, the download cache
 * and the SIP port. Each test opens the screen from the main menu, taps preference keys, and
 * answers the dialog that Robolectric recorded last. It then waits before asserting, because the
 * changes take effect asynchronously.
 */
package com.cynenia.phone.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.SeekBar;

import com.cynenia.phone.CyneniaApplicationSettings;
import com.cynenia.phone.R;
import com.cynenia.phone.pjsip.CyneniaSipCallManager;
import com.cynenia.phone.remote.DataDownloader;
import com.cynenia.phone.ui.AppPreferencesActivity;
import com.cynenia.phone.ui.DialerActivity;
import com.cynenia.phone.ui.MainActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AccountTestBase {

    /**
     * Opens menu item 2 of the logged-in main screen, which leads to the preferences activity
     * returned here.
     */
    private AppPreferencesActivity openSettings() {
        menu(launchLoggedIn("alice", "alice123"), 2);
        return next(AppPreferencesActivity.class);
    }

    @Test
    public void changedSettingsAreStoredAndUsedWhereTheAppReadsThem() {
        AppPreferencesActivity prefs = openSettings();
        // Both objects come from the app's RoboGuice injector rather than being built here, so the
        // checks read the settings where the app reads them.
        CyneniaApplicationSettings settings = RoboGuice.getInjector(app).getInstance(CyneniaApplicationSettings.class);
        CyneniaSipCallManager sip = RoboGuice.getInjector(app).getInstance(CyneniaSipCallManager.class);

        assertFalse(settings.shouldKeepAwake());
        tap(prefs, "miscellaneous.keep_awake");
        assertTrue(settings.shouldKeepAwake());
        tap(prefs, "audio.mic_volume");
        Dialog volume = ShadowDialog.getLatestDialog();
        ((SeekBar) volume.findViewById(R.id.seek_bar)).setProgress(80);
        ((AlertDialog) volume).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition never holds, so this waits out the whole timeout and gives the saved
        // volume time to propagate before the checks.
        host.waitFor(() -> false, 50);
        assertEquals(80, settings.getMicVolume());
        // The microphone volume reaches the SIP manager as set, while the other volume stays at
        // 50, so only the changed setting moved.
        assertEquals(80, sip.getMicVolume());
        assertEquals(50, sip.getDynVolume());
        tap(prefs, "audio.mic_volume");
        // Reopening the dialog shows the stored 80, which means the seek bar is initialised from
        // the saved value and not from a default.
        assertEquals(80, ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar)).getProgress());

        // Two voicemails kept on the device; a cache of one keeps the newer alone.
        DataDownloader downloads = RoboGuice.getInjector(app).getInstance(DataDownloader.class);
        // Synchronized because completions may be reported on the downloader's own thread while
        // await polls the list.
        List<String> kept = Collections.synchronizedList(new ArrayList<>());
        downloads.addDownloadListener(new DataDownloader.IDownloadListener() {
            @Override
            public void notifyDownloadCompleted(String fileName) {
                kept.add(fileName);
            }

            @Override
            public void notifyDownloadFailed(String fileName) {
            }
        });
        // Each voicemail's file name is built from the id that the backend returns for it, and the
        // second one is left after the first.
        String older = "vm-" + backend.leaveVoicemail("alice", "+12125550101", "+14155550101", 5).MasterId + ".wav";
        String newer = "vm-" + backend.leaveVoicemail("alice", "+12125550101", "+14155550101", 7).MasterId + ".wav";
        downloads.downloadData(older);
        await("older kept", () -> kept.contains(older));
        // A short pause separates the two downloads, so the first file is clearly the older one.
        host.waitFor(() -> false, 20);
        downloads.downloadData(newer);
        await("newer kept", () -> kept.contains(newer));
        tap(prefs, "miscellaneous.download_cache_size");
        AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) size.findViewById(android.R.id.edit)).setText("1");
        size.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("older dropped", () -> !app.getFileStreamPath(older).exists());
        assertTrue(app.getFileStreamPath(newer).exists());
    }

    @Test
    public void anEmptySipPortLeavesThePortAsItWas() {
        MainActivity main = launchLoggedIn("alice", "alice123");
        main.findViewById(R.id.keypad_button).performClick();
        dial(next(DialerActivity.class), "*27274*");
        menu(main, 2);
        AppPreferencesActivity prefs = next(AppPreferencesActivity.class);
        CyneniaApplicationSettings settings = RoboGuice.getInjector(app).getInstance(CyneniaApplicationSettings.class);

        tap(prefs, "sip_connection.use_default_connection_settings");
        tap(prefs, "sip_connection.sip_port");
        AlertDialog port = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) port.findViewById(android.R.id.edit)).setText("");
        port.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> false, 50);
        // Confirming an empty text must leave the port at 5060, the value it had before the edit.
        assertEquals(5060, settings.getSipPort());
    }
}
