/*
 * Hosts the recent-calls screen: a ViewPager of call-list and voicemail pages with sliding tabs, a
 * header that switches between default and search modes, and a label showing the active cynenia
 * alias. Typed search text is pushed to every page through Searchable, and clicks declared in
 * layout XML are forwarded to the visible page through XmlClickable. The account data listener is
 * added in onResume and removed in onPause, so label refreshes arrive only while the activity is
 * resumed; open dialogs are dismissed on pause. The activity also holds contact and bitmap caches
 * that it hands to callers.
 */
package com.cynenia.phone.ui.recent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obririo.voip.ui.base.BaseFragmentActivity;
import com.obririo.voip.utils.SimpleAsyncTask;
import com.cynenia.phone.Const;
import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.app.account.CyneniaAccountData;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.app.account.CyneniaInfo;
import com.cynenia.phone.data.CyneniaCallLog;
import com.cynenia.phone.diagnostics.EmailUncaughtLogsActivity;
import com.cynenia.phone.diagnostics.UncaughtExceptionManager;
import com.cynenia.phone.history.CyneniaCallHistorySync;
import com.cynenia.phone.ui.TopBarWidget;
import com.cynenia.phone.ui.ext.Searchable;
import com.cynenia.phone.ui.ext.SlidingTabLayout;
import com.cynenia.phone.ui.ext.XmlClickable;
import com.cynenia.phone.utils.SelectCyneniaDialog;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Set;

import roboguice.inject.InjectView;

/**
 * Shows the recent-call pages as tabs, with a search mode and an active cynenia selector. It
 * listens for account data changes only while resumed.
 */
public class RecentCallsListActivity extends BaseFragmentActivity
        implements CyneniaAccountData.IAccountDataChangeListener {

    public static final String TAG = RecentCallsListActivity.class.getSimpleName();

    /**
     * Cached contact lookup stored in mContactInfos. EMPTY is one shared instance whose contactId
     * is 0 and whose name and number are null.
     */
    public static final class ContactInfo {

        public long contactId;
        public String displayName;
        public String number;

        public static ContactInfo EMPTY = new ContactInfo();
    }

    @InjectView(R.id.active_cynenia)
    private TextView mActiveCyneniaView;

    @InjectView(R.id.pager)
    private ViewPager mViewPager;

    @InjectView(R.id.sliding_tabs)
    private SlidingTabLayout mSlidingTabsLayout;

    @InjectView(R.id.default_header)
    private TopBarWidget mDefaultHeader;

    @InjectView(R.id.search_header)
    private TopBarWidget mSearchHeader;

    @InjectView(R.id.search_input)
    private EditText mSearchInputEdt;

    @Inject
    private CyneniaCallHistorySync mHistorySync;

    @Inject
    private InputMethodManager imm;

    @Inject
    private RecentCallsPagerAdapter mAdapter;

    private final HashMap<String, ContactInfo> mContactInfos =
            new HashMap<String, RecentCallsListActivity.ContactInfo>();

    /**
     * SoftReference lets the garbage collector drop bitmaps under memory pressure, so get() on a
     * cached entry can return null.
     */
    private HashMap<String, SoftReference<Bitmap>> mBitmapCache =
            new HashMap<String, SoftReference<Bitmap>>();

    private static final int MODE_DEFAULT = 208;
    private static final int MODE_SEARCH = 209;

    /**
     * Starts at 0, which matches neither constant. setupViews and onBackPressed only test for
     * MODE_SEARCH, so 0 behaves as the default mode.
     */
    private int mMode;

    @Inject
    private CyneniaAccountManager mAccount;

    private AlertDialog mAskCyneniaDialog;
    private AlertDialog mSelectCyneniaDialog;

    public static void launchRecentCallsActivity(Context context) {
        context.startActivity(new Intent(context, RecentCallsListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a crash log is present, the email-log screen is launched on top of this one.
        if (UncaughtExceptionManager.getInstance().hasLog()) {
            EmailUncaughtLogsActivity.launchEmailLogAfterCrash(this, Const.CRASH_LOG_EMAIL);
        }
        Softphone.kickUpStateMachine();
        // RoboGuice fills the @InjectView fields once the content view is set, so no view field
        // may be used before this call.
        setContentView(R.layout.rc_recent_calls_page_2);

        mViewPager.setAdapter(mAdapter);

        mSlidingTabsLayout.setCustomTabView(R.layout.sliding_custom_tab, 0);
        mSlidingTabsLayout.setDividerColors(getResources().getColor(R.color.grey_bf));
        mSlidingTabsLayout.setSelectedIndicatorColors(getResources().getColor(R.color.top_bar_color));
        mSlidingTabsLayout.setViewPager(mViewPager);

        mHistorySync.launchHistoryUpdate();

        setupActiveCyneniaView();

        mSearchInputEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing.
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing.
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit, so each keystroke re-filters all pages with the full
                // current text.
                requestSearch(s.toString());
            }
        });

        new SimpleAsyncTask() {

            @Override
            protected void doInBackground() {
                CyneniaCallLog.Calls.markMissedCallsAsSeen(getApplicationContext());
            }

        }.doInBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the removal in onPause, so the manager holds no listener reference to a
        // paused activity.
        mAccount.addAccountDataChangeListener(this);

        setupViews();
        // Refreshes the label in case the account changed while the activity was paused, since no
        // callbacks arrive then.
        setupActiveCyneniaView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both dialogs are dismissed and their fields cleared, so a later pause never touches a
        // dialog that is already gone.
        if (mAskCyneniaDialog != null) {
            mAskCyneniaDialog.dismiss();
            mAskCyneniaDialog = null;
        }

        if (mSelectCyneniaDialog != null) {
            mSelectCyneniaDialog.dismiss();
            mSelectCyneniaDialog = null;
        }

        mAccount.removeAccountDataChangeListener(this);
    }

    @Override
    public void onAccountDataChanged() {
        // runOnUiThread runs the update at once when called on the UI thread and posts it there
        // from any other thread, because views may only be changed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupActiveCyneniaView();
            }
        });
    }

    /**
     * Applies mMode to the screen. Exactly one header is visible; in search mode the input gets
     * focus and the soft keyboard is requested, and otherwise the keyboard is hidden. Called from
     * onResume, the search button and back handling.
     */
    private void setupViews() {
        // Header view switches between the default and search mode view.
        mDefaultHeader.setVisibility(mMode == MODE_SEARCH ? View.GONE : View.VISIBLE);
        mSearchHeader.setVisibility(mMode == MODE_SEARCH ? View.VISIBLE : View.GONE);
        // The search header's back control acts like the system back key and leaves search mode.
        mSearchHeader.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (mMode == MODE_SEARCH) {
            mSearchInputEdt.requestFocus();
            // SHOW_IMPLICIT requests the keyboard without forcing it, and the system may decline.
            imm.showSoftInput(mSearchInputEdt, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(mSearchInputEdt.getWindowToken(), 0);
        }
    }

    /**
     * Handle button clicks from list consisting of {@link CallListFragment}
     * 
     * @param view
     */
    public void onCallInfoButtonClick(View view) {
        // The page that is showing must implement XmlClickable, or this cast throws
        // ClassCastException.
        XmlClickable fragment = (XmlClickable) getActiveFragment();
        if (fragment != null) {
            fragment.onClick(view);
        }
    }

    /**
     * Handle button clicks from list consisting of {@link VoiceMailListFragment}
     * 
     * @param view
     */
    public void onPlayAudioButton(View view) {
        XmlClickable fragment = (XmlClickable) getActiveFragment();
        if (fragment != null) {
            fragment.onClick(view);
        }
    }

    /**
     * Only switches the mode and the view state; filtering happens as the user types.
     */
    public void onSearchButtonClick(View view) {
        mMode = MODE_SEARCH;
        setupViews();
    }

    @Override
    public void onBackPressed() {
        // In search mode, back first clears every page's filter by passing null, then returns to
        // default mode instead of leaving the activity.
        if (mMode == MODE_SEARCH) {
            requestSearch(null);
            mMode = MODE_DEFAULT;
            setupViews();
        } else {
            super.onBackPressed();
        }
    }

    public void setupActiveCyneniaView() {
        String activeCynenia = mAccount.getActiveCyneniaAlias();
        // A null alias means there is no active cynenia. The view then shows placeholder text and
        // no dropdown.
        boolean hasActiveCynenia = activeCynenia != null;

        mActiveCyneniaView.setText(hasActiveCynenia ? activeCynenia : getString(R.string.no_active_cynenia));
        // The dropdown arrow appears only when a cynenia is active and selection is allowed. An id
        // of 0 removes the drawable.
        int drawableId = hasActiveCynenia && mAccount.canSelectCynenia() ? R.drawable.dropdown : 0;
        mActiveCyneniaView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
    }

    public void onSelectActiveCyneniaClick(View v) {
        // Clicks are ignored unless the account manager is Ready. With no cynenias the user is
        // asked to add one; otherwise the selection dialog is shown and kept so onPause can
        // dismiss it.
        if (mAccount.isInState(CyneniaAccountManager.State.Ready)) {
            Set<CyneniaInfo> vumbers = mAccount.getVumbers();
            if (vumbers.isEmpty()) {
                askToAddCynenia();
            } else {
                SelectCyneniaDialog selectCyneniaDialog = new SelectCyneniaDialog(mAccount, this);
                mSelectCyneniaDialog = selectCyneniaDialog.show();
            }
        }
    }

    /**
     * Update list depending on search text.
     * 
     * @param text
     */
    private void requestSearch(String text) {
        // startUpdate and finishUpdate bracket the instantiateItem calls. FragmentPagerAdapter
        // returns an existing page fragment or adds one from getItem in a pending transaction,
        // which finishUpdate commits.
        mAdapter.startUpdate(mViewPager);
        // Every page must implement Searchable, or the cast below throws.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ((Searchable) mAdapter.instantiateItem(mViewPager, i)).onSearchRequested(text);
        }
        mAdapter.finishUpdate(mViewPager);
    }

    /**
     * @return the currently visible recent call tab page.
     */
    private Fragment getActiveFragment() {
        mAdapter.startUpdate(mViewPager);
        // getCurrentItem gives the index of the page shown, for example 1 when the second tab is
        // selected.
        Fragment fragment = (Fragment) mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
        mAdapter.finishUpdate(mViewPager);
        return fragment;
    }

    /**
     * Returns the live map, not a copy, so all callers share one cache for the activity's
     * lifetime.
     */
    public HashMap<String, ContactInfo> getContactInfos() {
        return mContactInfos;
    }

    public HashMap<String, SoftReference<Bitmap>> getBitmapCache() {
        return mBitmapCache;
    }

    private void askToAddCynenia() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.nvd_no_cynenia_title).setMessage(R.string.nvd_no_cynenia_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the field on OK keeps onPause from dismissing a dialog that has
                        // already closed.
                        mAskCyneniaDialog = null;
                    }
                });

        // show() builds and displays the dialog and returns it, so onPause can dismiss it.
        mAskCyneniaDialog = dialog.show();
    }

}
