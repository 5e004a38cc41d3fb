/*
 * Acts as the hub that the main screens are launched from, and decides which screen must come in
 * front of it each time it resumes or the account state changes. Account and balance listeners are
 * registered only while resumed, and their callbacks are posted to the UI thread before views
 * refresh. Views are rebuilt from the injected managers and the message database on every refresh.
 * Routing checks, in order, for a missing or failed login, then for numbers to add, then for a
 * missing subscription, so each pass opens at most one of those.
 */
package com.cynenia.phone.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obririo.voip.ui.base.BaseActivity;
import com.obririo.voip.utils.MenuWithIcons;
import com.obririo.voip.utils.Strings;
import com.cynenia.phone.Const;
import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.app.BalanceManager;
import com.cynenia.phone.app.PermissionHelper;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.data.CyneniaCallLog;
import com.cynenia.phone.diagnostics.EmailUncaughtLogsActivity;
import com.cynenia.phone.diagnostics.UncaughtExceptionManager;
import com.cynenia.phone.ui.actions.ExitAction;
import com.cynenia.phone.ui.actions.LaunchAboutPageAction;
import com.cynenia.phone.ui.actions.LaunchAddCyneniaPageAction;
import com.cynenia.phone.ui.actions.LaunchSettingsPageAction;
import com.cynenia.phone.ui.actions.LaunchSubscribePageAction;
import com.cynenia.phone.ui.actions.LaunchSupportPageAction;
import com.cynenia.phone.ui.actions.LogoutAction;
import com.cynenia.phone.ui.contacts.ContactListActivity;
import com.cynenia.phone.ui.recent.RecentCallsListActivity;
import com.cynenia.phone.xmpp.MessagingDbAdapter;

import roboguice.inject.InjectView;

/**
 * Home screen: balance, the buttons of the main screens with their badges, and the main menu. It
 * routes by account state: without a verified account the login screen shows, and restricted mode
 * asks for a number or a subscription.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        CyneniaAccountManager.IAccountStateChangeListener, BalanceManager.IBalanceChangeListener {

    /**
     * Account state drives routing, the balance manager and message adapter feed the views, and
     * the permission helper both requests permissions and reports denials.
     */
    @Inject private CyneniaAccountManager mAccount;
    @Inject private BalanceManager mBalanceManager;
    @Inject private PermissionHelper mPermissionHelper;
    @Inject private MessagingDbAdapter mDbAdapter;

    @InjectView(R.id.balance_view) private TextView mBalanceView;
    @InjectView(R.id.history_badge) private TextView mHistoryBadge;
    @InjectView(R.id.message_badge) private TextView mMessageBadge;
    @InjectView(R.id.permission_bar) private View mPermissionBar;

    /**
     * Request code that lets onActivityResult recognise the result of the add-numbers screen.
     */
    private static final int ADD_CYNENIA_REQUEST = 1;

    /**
     * The subscription dialog now on screen, or null; route shows a new one only while this is
     * null, so repeated routing passes do not stack dialogs.
     */
    private AlertDialog mSubscribeDialog;

    public static Intent getLaunchMainActivityIntent(Context context) {
        // NEW_TASK lets callers start this screen from a context that is not an activity.
        return new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored crash log is offered for emailing before the main page is set up.
        if (UncaughtExceptionManager.getInstance().hasLog()) {
            EmailUncaughtLogsActivity.launchEmailLogAfterCrash(this, Const.CRASH_LOG_EMAIL);
        }

        setContentView(R.layout.main_page);
        // The four screen buttons and the permission bar share this activity as their listener,
        // and onClick tells them apart by view id.
        for (int id : new int[]{R.id.contacts_button, R.id.history_button, R.id.keypad_button, R.id.messages_button, R.id.permission_bar}) {
            findViewById(id).setOnClickListener(this);
        }
        // Permissions are requested on each creation, and the state machine is kicked here and
        // again after every permission result.
        mPermissionHelper.requestPermissions(this);
        Softphone.kickUpStateMachine();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAccount.addAccountStateChangeListener(this);
        mBalanceManager.addListener(this);
        // Views refresh before routing, so the page is current even when route then opens another
        // screen over it.
        updateViews();
        route();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAccount.removeAccountStateChangeListener(this);
        mBalanceManager.removeListener(this);
        // The dialog is dropped while paused, and clearing the field lets the next onResume show
        // it again if a subscription is still needed.
        if (mSubscribeDialog != null) {
            mSubscribeDialog.dismiss();
            mSubscribeDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The added number changes the account status, which restricted mode was entered on.
        if (requestCode == ADD_CYNENIA_REQUEST && resultCode == RESULT_OK && mAccount.isRestrictedMode()) {
            // Only a successful add while still in restricted mode forces a refresh; a cancelled
            // add leaves the status as it was.
            mAccount.forceRefreshAccountStatus();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper sees the result before updateViews, so the permission bar reflects the new
        // grants at once.
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        updateViews();
        Softphone.kickUpStateMachine();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contacts_button: ContactListActivity.startContactListActivity(this); break;
            case R.id.history_button: RecentCallsListActivity.launchRecentCallsActivity(this); break;
            case R.id.keypad_button: DialerActivity.launchDialerActivity(this); break;
            case R.id.messages_button: startActivity(MessageThreadListActivity.getStartActivityIntent(this)); break;
            case R.id.permission_bar: requestDeniedPermissions(); break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The Menu key opens the custom icon menu and consumes the event; every other key gets the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMainMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    void showMainMenu() {
        MenuWithIcons menu = new MenuWithIcons(this) {};
        menu.setTitle(R.string.main_menu_title);
        // Items get ids 0 to 6 in the order added, and each names the action class for its entry,
        // such as LogoutAction or ExitAction.
        menu.addMenuItem(0, R.string.main_menu_about, R.drawable.ic_popup_about, null, LaunchAboutPageAction.class);
        menu.addMenuItem(1, R.string.main_menu_add_cynenia, R.drawable.ic_popup_add_cynenia, null, LaunchAddCyneniaPageAction.class);
        menu.addMenuItem(2, R.string.main_menu_settings, R.drawable.ic_popup_settings, null, LaunchSettingsPageAction.class);
        menu.addMenuItem(3, R.string.main_menu_subscribe, R.drawable.ic_popup_subscribe, null, LaunchSubscribePageAction.class);
        menu.addMenuItem(4, R.string.main_menu_support, R.drawable.ic_popup_support, null, LaunchSupportPageAction.class);
        menu.addMenuItem(5, R.string.main_menu_logout, R.drawable.ic_popup_logout, null, LogoutAction.class);
        menu.addMenuItem(6, R.string.main_menu_exit, R.drawable.ic_popup_exit, null, ExitAction.class);
        menu.show();
    }

    @Override
    public void onAccountStateChanged(CyneniaAccountManager.State from, CyneniaAccountManager.State to, String data) {
        // A state change both refreshes the page and runs routing again, on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateViews();
                route();
            }
        });
    }

    @Override
    public void onBalanceChanged() {
        // A balance change only refreshes the views and never reroutes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    private void route() {
        // No screen is launched from an activity that is already closing, for example when a state
        // change arrives after finish.
        if (isFinishing()) {
            return;
        }
        // Login is needed with no account, after a failed verification, or in NotVerified with an
        // empty stored password or after a logout; NotVerified with a saved password and no logout
        // falls through to the next checks.
        if (mAccount.isInState(CyneniaAccountManager.State.NoAccount)
                || mAccount.isInState(CyneniaAccountManager.State.AccountVerificationFailed)
                || (mAccount.isInState(CyneniaAccountManager.State.NotVerified)
                        && (Strings.isEmpty(mAccount.getPassword()) || mAccount.isLoggedOut()))) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (mAccount.needAddVumbers()) {
            // Opened for a result, so a successful add can trigger a status refresh in
            // onActivityResult.
            startActivityForResult(AddCyneniaActivity.createAddCyneniaActivityIntent(this), ADD_CYNENIA_REQUEST);
        } else if (mAccount.needToSubscribe() && mSubscribeDialog == null) {
            mSubscribeDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.nvd_no_subscription_title)
                    .setMessage(R.string.nvd_no_subscription_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cleared before launching, so a later routing pass may show the
                            // dialog again if a subscription is still needed.
                            mSubscribeDialog = null;
                            SubscriptionActivity.startSubscriptionActivity(MainActivity.this);
                        }
                    }).show();
        }
    }

    /** Asks again for each permission that is not granted, though the user has answered before. */
    private void requestDeniedPermissions() {
        // Each check stands alone, so one tap can issue up to eight requests in this order, and
        // granted permissions are skipped.
        if (!mPermissionHelper.recordAudioGranted(this)) mPermissionHelper.requestRecordAudioPermission(this);
        if (!mPermissionHelper.processCallsGranted(this)) mPermissionHelper.requestProcessCallsPermission(this);
        if (!mPermissionHelper.readExternalGranted(this)) mPermissionHelper.requestReadExternalPermission(this);
        if (!mPermissionHelper.writeExternalGranted(this)) mPermissionHelper.requestWriteExternalPermission(this);
        if (!mPermissionHelper.callPhoneGranted(this)) mPermissionHelper.requestCallPhonePermission(this);
        if (!mPermissionHelper.readPhoneStateGranted(this)) mPermissionHelper.requestReadPhonePermission(this);
        if (!mPermissionHelper.readContactsGranted(this)) mPermissionHelper.requestReadContactsPermission(this);
        if (!mPermissionHelper.wriiteContactsGranted(this)) mPermissionHelper.requestWriteContactsPermission(this);
    }

    private void updateViews() {
        // An empty balance shows blank text instead of a formatted value.
        mBalanceView.setText(mBalanceManager.isEmpty() ? "" : mBalanceManager.getFormattedBalanceStr());
        // Both counts are read fresh on every refresh: on resume, on each account or balance
        // change, and after a permission result.
        setBadge(mHistoryBadge, CyneniaCallLog.Calls.getUnseenCallsCount(this, null));
        setBadge(mMessageBadge, mDbAdapter.getUnreadMessagesCount(null));
        // The bar shows while the helper reports denied permissions, and tapping it runs
        // requestDeniedPermissions.
        mPermissionBar.setVisibility(mPermissionHelper.isPermissionsDenied(this) ? View.VISIBLE : View.GONE);
    }

    private static void setBadge(TextView badge, int count) {
        // The text is set even for zero; a count of 3 shows "3", while 0 hides the badge.
        badge.setText(Integer.toString(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
