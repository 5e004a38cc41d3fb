/*
 * Shows the details of one phone number: a header with the number, the contact photo, a phone type
 * label and a per-minute call rate, above a ViewPager of call-list tabs. onCreate reads the number
 * and category that launchRecentCallDetailsActivity put in the intent, starts a loader for the
 * contact matching the number exactly, and picks the starting tab. When the load finishes,
 * setupAppearance fills the header from the first matching row, shows the add-contact button if
 * nothing matched, and wires the call button. Layout click handlers open the contacts editor or
 * forward a click to the fragment on the current page.
 */
package com.cynenia.phone.ui.recentdetails;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obririo.voip.ui.base.BaseFragmentActivity;
import com.cynenia.phone.Const;
import com.cynenia.phone.GraphicsBundle;
import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.contacts.ContactUtils;
import com.cynenia.phone.data.CyneniaContactsProvider;
import com.cynenia.phone.diagnostics.EmailUncaughtLogsActivity;
import com.cynenia.phone.diagnostics.UncaughtExceptionManager;
import com.cynenia.phone.pjsip.ISipCallManager;
import com.cynenia.phone.remote.ICyneniaAsyncRemoteService;
import com.cynenia.phone.ui.CallLauncher;
import com.cynenia.phone.ui.TopBarWidget;
import com.cynenia.phone.ui.UserInfoControl;
import com.cynenia.phone.ui.ext.SlidingTabLayout;
import com.cynenia.phone.ui.ext.XmlClickable;
import com.cynenia.phone.ui.recent.RecentCallsListActivity;

import java.util.Currency;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import roboguice.inject.InjectView;

public class RecentCallDetailsActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The currency symbol followed by the rate, as in "$0.02/min".
     */
    private static final String CALL_RATE_FORMAT = "%s%s/min";
    /**
     * Id of the single contact query; onCreateLoader and onLoadFinished act only on this id.
     */
    private static final int FACE_ITEMS_LOADER = 0xFF00;

    /**
     * setupAppearance reads these columns by position: 0 photo id, 1 contact id, 2 type, 3
     * mimetype, 4 call rate, 5 country, 6 currency. The table-qualified names pick one source for
     * columns present in several joined tables.
     */
    private static final String[] CONTACT_DETAILS_PROJECTION = {
            "photo_id",
            "contacts._id", // Resolve ambiguous colums problem
            "contact_items.type",
            "contact_items.mimetype",
            "contact_items.call_rate",
            "contact_items.country",
            "contact_items.currency",
    };

    @InjectView(R.id.top_bar) private TopBarWidget mTopBar;
    @InjectView(R.id.user_info) private UserInfoControl mUserInfo;
    @InjectView(R.id.sliding_tabs) private SlidingTabLayout mSlidingTabsLayout;
    @InjectView(R.id.pager) private ViewPager mViewPager;
    @InjectView(R.id.phone_number) private TextView mPhoneNumberTextView;
    @InjectView(R.id.photo) private ImageView mPhotoView;
    @InjectView(R.id.add_new_user_button) private ImageView mAddUserButton;
    @InjectView(R.id.contact_type) private TextView mContactType;
    @InjectView(R.id.country_icon) private ImageView mFlagView;
    @InjectView(R.id.btn_call) private TextView mCallButton;

    private String mPhoneNumber;
    /**
     * Stays -1 until a contact row loads; the call button passes it to the call launcher either
     * way.
     */
    private long mContactId  = -1L;
    /**
     * Starts at -1 so the first loaded row always sets the image; for example, a contact with no
     * photo (id 0) differs from -1 and gets the placeholder.
     */
    private int latestPhotoId = -1;

    @Inject
    private CyneniaAccountManager mAccountManager;

    @Inject private ICyneniaAsyncRemoteService mServer;
    @Inject private ISipCallManager mSipCallManager;


    /** Tag for logging */
    public static final String TAG = RecentCallsListActivity.class.getSimpleName();

    public static final String TARGET_PHONE = "com.cynenia.TARGET_PHONE";
    public static final String TARGET_CATEGORY = "com.cynenia.TARGET_CATEGORY";

    @Inject private RecentCallDetailsPagerAdapter mAdapter;

    /**
     * Starts the call details screen for a phone number.
     *
     * @param context context used to start the activity
     * @param phoneNumber Contact or VA or VU number
     * @param category call category used to pick the initially selected tab
     */
    public static void launchRecentCallDetailsActivity(Context context,
                                                       @NotNull String phoneNumber, int category)
    {
        // Both extras are read back in onCreate, and CallListFragment reads TARGET_PHONE from the
        // same intent.
        Intent intent = new Intent(context, RecentCallDetailsActivity.class);
        intent.putExtra(TARGET_PHONE, phoneNumber);
        intent.putExtra(TARGET_CATEGORY, category);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rcd_recent_call_details_page);

        // Launch email tool in case there was a troubled restart
        if (UncaughtExceptionManager.getInstance().hasLog()) {
            EmailUncaughtLogsActivity.launchEmailLogAfterCrash(this, Const.CRASH_LOG_EMAIL);
        }

        // Make sure the Softphone application is running with current settings
        Softphone.kickUpStateMachine();

        mPhoneNumber = getIntent().getStringExtra(TARGET_PHONE);
        mTopBar.setCaption(mPhoneNumber);
        mPhoneNumberTextView.setText(mPhoneNumber);

        mUserInfo.registerTopBarWidget(mTopBar);
        // The contact query runs asynchronously; the header stays as set here until
        // setupAppearance runs.
        getSupportLoaderManager().initLoader(FACE_ITEMS_LOADER, null, this);

        mViewPager.setAdapter(mAdapter);

        // Pick the tab that matches the requested call category, otherwise the first tab.
        int category = getIntent().getIntExtra(TARGET_CATEGORY, 0);
        int tabIndex;
        // Example: category 0 opens tab 1 and category 1 opens tab 0, while categories 2 and 3
        // keep their own index.
        switch (category) {
            case 0:
                tabIndex = 1;
                break;
            case 1:
                tabIndex = 0;
                break;
            case 2:
                tabIndex = 2;
                break;
            case 3:
                tabIndex = 3;
                break;
            default:
                tabIndex = 0;
                break;
        }

        mViewPager.setCurrentItem(tabIndex);

        // Set custom tab strip colours.
        mSlidingTabsLayout.setCustomTabView(R.layout.sliding_custom_tab, 0);
        mSlidingTabsLayout.setDividerColors(getResources().getColor(R.color.grey_bf));
        mSlidingTabsLayout.setSelectedIndicatorColors(getResources().getColor(R.color.top_bar_color));

        //
        // Required as it hooks up tab change listener and
        // setups some other behind the scene stuff
        mSlidingTabsLayout.setViewPager(mViewPager);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An unknown id yields null.
        CursorLoader loader = null;
        switch(id) {
            case FACE_ITEMS_LOADER:
                // The number is the last path segment of the exact-match contact URI; no selection
                // or sort order is given.
                loader = new CursorLoader(this,
                        Uri.withAppendedPath(CyneniaContactsProvider.CONTACT_BY_PHONE_NUMBER_EXACT_URI, mPhoneNumber),
                        CONTACT_DETAILS_PROJECTION, null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch(loader.getId()) {
            case FACE_ITEMS_LOADER:
                setupAppearance(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing to release; the load is a one shot job
    }

    private void setupAppearance(Cursor c) {
        // The add-contact button appears only when no contact matched the number.
        mAddUserButton.setVisibility(c.getCount() == 0 ? View.VISIBLE : View.GONE);

        // Only the first row is used when the number matches several rows.
        if (c.moveToFirst()) {
            int photoId = c.getInt(0);

            mContactId = c.getLong(1);
            mUserInfo.setContactId(mContactId);

            // The photo is decoded only when its id changes, so a repeat load with the same photo
            // skips the work.
            if (photoId != latestPhotoId) {
                if (photoId > 0) {
                    Bitmap photo = ContactUtils.loadContactPhoto(this, photoId, null);
                    mPhotoView.setImageBitmap(photo);
                }
                else {
                    mPhotoView.setImageResource(R.drawable.user_face_no_photo_160);
                }

                latestPhotoId = photoId;
            }

            // Setup other details:
            int itemType = c.getInt(2);
            int itemMimeType = c.getInt(3);

            String typeStr = "";
            // Only rows whose mimetype is 1 get a phone type label from the platform; all others
            // leave the label empty.
            if (itemMimeType == 1)
                typeStr = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), itemType, "");

            mContactType.setText(typeStr);

            String callRate = c.getString(4);
            String currencyStr = c.getString(6);
            // The currency column holds an ISO 4217 code, or null for a number with no rate (the
            // service has no route to it): the button then keeps its plain text. Example: symbol
            // "$" and rate "0.02" give "$0.02/min".
            if (currencyStr != null) {
                // Currency.getInstance throws IllegalArgumentException for a code it does not
                // know.
                Currency currency = Currency.getInstance(currencyStr);
                String callRateStr = String.format(Locale.US, CALL_RATE_FORMAT, currency.getSymbol(), callRate);
                String country = c.getString(5);
                // The flag icon is looked up from the row's country column.
                int flagIconId = GraphicsBundle.CountryFlagIconsBundle.getCountryFlagIcon(getResources(), getPackageName(), country);

                mCallButton.setText(callRateStr);
                mFlagView.setImageResource(flagIconId);
            }
        }

        //
        // Setup default button to make a call
        mCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallLauncher.startSipCallIfPossible(RecentCallDetailsActivity.this, mAccountManager.getActiveCallerNumber(), mPhoneNumber, mContactId);
            }
        });
    }

    /**
     * Opens the system insert-or-edit contact screen with the number prefilled, so the user can
     * create a contact or add the number to an existing one.
     */
    public void onAddNewButtonClick(View view) {
        Intent intent = new Intent(android.content.Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mPhoneNumber);

        startActivity(intent);
    }

    /**
     * onClick callback from UI for the external OnClick handler
     * We dispatch it to the active fragment
     * @param view - UI view that was clicked
     */
    public void onPlayAudioButton(View view) {
        // The cast assumes every page fragment implements XmlClickable, as CallListFragment does;
        // a null page is skipped.
        XmlClickable fragment = (XmlClickable) getActiveFragment();
        if (fragment != null)
            fragment.onClick(view);
    }

    private Fragment getActiveFragment() {
        return mAdapter.getItem(mViewPager.getCurrentItem());
    }
}
