/*
 * Sends a text to several numbers over XMPP and reports the outcome to a listener, and builds the
 * two dialogs used around sending: an error notice and a picker for the sending caller ID. Each
 * message is built by XmppMessage.createMessage, with the chosen number as its local side and one
 * recipient as its remote side. It is then passed on under the "sms" recipient ID.
 */
package com.cynenia.phone.xmpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obririo.voip.xmpp.IXmpp;
import com.cynenia.phone.R;
import com.cynenia.phone.app.account.CyneniaInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CyneniaMessageSender {

    /**
     * Callback for a whole batch: each sendMessage call runs exactly one of the two methods.
     */
    public interface ISenderEventListener {
        void onSendMessageSuccess();

        void onSendMessageFail(Object parameter);
    }

    /**
     * No-op listener used by the four-argument overload when the caller does not need the result.
     */
    public static ISenderEventListener EMPTY_LISTENER = new ISenderEventListener() {
        @Override
        public void onSendMessageSuccess() {
        }

        @Override
        public void onSendMessageFail(Object parameter) {
        }
    };

    public static void sendMessage(@NotNull IXmpp xmpp, @NotNull String messageText, @NotNull String fromCynenia, @NotNull String[] recipients) {
        sendMessage(xmpp, messageText, fromCynenia, recipients, EMPTY_LISTENER);
    }

    public static void sendMessage(@NotNull IXmpp xmpp, @NotNull String messageText, @NotNull String fromCynenia, @NotNull String[] recipients, @NotNull ISenderEventListener listener) {
        try {
            // The loop stops at the first exception, and the failure callback gets that exception.
            // Messages already handed to xmpp for earlier recipients are not undone. An empty
            // recipients array sends nothing and still reports success.
            for (String recipient : recipients) {
                xmpp.sendMessage("sms",
                            XmppMessage.createMessage(messageText, fromCynenia, recipient));
            }
        } catch (Exception e) {
            listener.onSendMessageFail(e);
            return;
        }
        listener.onSendMessageSuccess();
    }

    public static void showNoVumbersMessage(Activity parent) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(parent);
        dialog.setTitle(R.string.error)
                .setMessage(R.string.no_sms_capable_vumbers_err)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Returns an unshown builder, so the caller must show it. The last entry whose caller ID
     * equals preselectedCynenia is checked; with no match, entry 0 is. The item listener does
     * nothing, so the choice must be read in onOkListener.
     */
    public static AlertDialog.Builder createSelectCyneniaDialog(Activity parent, List<CyneniaInfo> vumbers, String preselectedCynenia, DialogInterface.OnClickListener onOkListener,
                                                   DialogInterface.OnCancelListener onCancelListener) {
        String[] strings = new String[vumbers.size()];
        int startIndex = 0;
        for (int i = 0; i < vumbers.size(); i++) {
            strings[i] = vumbers.get(i).getCallerIdNumber();
            if (strings[i].equals(preselectedCynenia)) {
                startIndex = i;
            }
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(parent);
        // Labels keep the list order, so a checked position maps straight back to
        // vumbers.get(position).
        dialog.setSingleChoiceItems(strings, startIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setPositiveButton(R.string.ok, onOkListener);
        dialog.setOnCancelListener(onCancelListener);
        dialog.setTitle(R.string.dlg_title_select_cynenia);
        return dialog;
    }

}
