/*
 * Shows one contact's phone numbers that have a PSTN call rate, each row with a country flag, a
 * type label and buttons to call or message. The activity reads a contact id from its launching
 * intent and passes it to the user info control in onStart. The nested list fragment reads the
 * same id from its host activity and loads that contact's rows from the app's contacts provider
 * through a CursorLoader. The adapter turns the cursor into a flat row list: VoIP-callable numbers
 * first, then a local-access header and local-access numbers when that service is available. A
 * call button places a SIP or local-access call, or asks the activity to show a prompt when there
 * is no active cynenia.
 */
package com.cynenia.phone.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obririo.voip.ui.base.BaseFragmentActivity;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.Utils;
import com.cynenia.phone.Const;
import com.cynenia.phone.GraphicsBundle;
import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.app.CyneniaLADCallManager;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.data.CyneniaContactsProvider;
import com.cynenia.phone.diagnostics.EmailUncaughtLogsActivity;
import com.cynenia.phone.diagnostics.UncaughtExceptionManager;
import com.cynenia.phone.pjsip.ISipCallManager;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;

public class ContactDetailsActivity extends BaseFragmentActivity {

    /**
     * Intent extra key; onCreate throws when it is absent, so every launch must set it.
     */
    public static final String TARGET_CONTACT_ID_EXTRA = "com.firetalk.TARGET_CONTACT_ID";

    private long mContactId;
    private TopBarWidget mTopBar;
    private UserInfoControl mUserInfo;

    /**
     * Rejects -1 as a contact id by throwing before any intent is sent, so callers must resolve a
     * real id first.
     */
    public static void launchContactDetailsActivity(Context context, long targetContactId) {
        Intent intent = new Intent(context, ContactDetailsActivity.class);
        if (targetContactId != -1) {
            intent.putExtra(TARGET_CONTACT_ID_EXTRA, targetContactId);
        } else {
            // Crud. A caller probably broke the contract.
            // Send them to crash land
            throw new RuntimeException("Attempt to start ContactDetailsActivity with fake contact_id -1");
        }
        context.startActivity(intent);
    }

    @Inject private CyneniaAccountManager mAccountManager;
    @Inject private ISipCallManager mSipCallManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// check if we have a crash log that user wants to send...
		if (UncaughtExceptionManager.getInstance().hasLog()) {
			// The crash-log activity is launched, but this activity keeps setting itself up either
			// way.
			EmailUncaughtLogsActivity.launchEmailLogAfterCrash(this, Const.CRASH_LOG_EMAIL);
		}

		Softphone.kickUpStateMachine();

        // Presence is checked first, so the -1 default on the read below is used only if the extra
        // was stored under a non-long type.
        if (!getIntent().hasExtra(TARGET_CONTACT_ID_EXTRA)) {
            throw new RuntimeException("Attempt to start ContactDetailsActivity without TARGET_CONTACT_ID_EXTRA!!");
		}

        // Assigned before setContentView because the list fragment's loader reads this field from
        // its host activity through a cast.
        mContactId = getIntent().getLongExtra(TARGET_CONTACT_ID_EXTRA, -1);
        setContentView(R.layout.contact_details_page);
        
        mTopBar = (TopBarWidget) findViewById(R.id.top_bar);
        mUserInfo = (UserInfoControl) findViewById(R.id.user_info);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Done in onStart rather than onCreate, so each return to the foreground re-applies the id
        // and re-registers the top bar.
        mUserInfo.setContactId(mContactId);
        mUserInfo.registerTopBarWidget(mTopBar);
    }

    /**
     * The prompt built by askToAddCynenia; null when no prompt is being tracked.
     */
    private AlertDialog mAskCyneniaDialog;

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding the dialog and dropping the reference means a later askToAddCynenia starts fresh.
        // The OK button also clears the field.
        if (mAskCyneniaDialog != null) {
            mAskCyneniaDialog.hide();
            mAskCyneniaDialog = null;
        }
    }

    public void onEditContactButtonClick(View view) {
        // Builds a system Contacts URI from the same id, so the editor opens on this contact.
        final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
        startActivity(new Intent(Intent.ACTION_EDIT, uri));
    }

    /**
     * Loads this contact's rows and hands each delivered cursor to the adapter; it must be hosted
     * by ContactDetailsActivity because onCreateLoader casts getActivity().
     */
    public static class ContactDetailsListFragment extends RoboListFragment implements
            LoaderManager.LoaderCallbacks<Cursor> {

        private static final int QUERY_ID = 0;

        private ContactDetailsListAdapter mAdapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // QUERY_ID is the only id onCreateLoader handles; initLoader reuses an existing loader
            // with this id rather than creating a new one.
            getLoaderManager().initLoader(QUERY_ID, null, this);
            final View view = inflater.inflate(R.layout.contact_details_list, container, false);
            mAdapter = new ContactDetailsListAdapter(getActivity());
            setListAdapter(mAdapter);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            final CursorLoader loader;
            switch (id) {
                case QUERY_ID:
                    // Selects rows with is_callable=1 for the host's contact id, sorted by the
                    // value column, using the projection whose order the column index constants
                    // follow.
                    loader = new CursorLoader(getActivity(),
                            CyneniaContactsProvider.CONTACT_ITEMS_CONTENT_URI,
                            CONTACT_ITEMS_PROJECTION, OTHER_PHONES_CLAUSE,
                            new String[] {
                                Long.toString(((ContactDetailsActivity) getActivity()).mContactId)
                            }, "value");
                    break;
                default:
                    // Any other loader id gets no loader.
                    loader = null;
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The adapter rebuilds its rows from the new cursor; the items it creates keep a
            // reference to that cursor and read from it during binding.
            mAdapter.setCursors(data);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Dropping the rows here releases the items that point at the old cursor.
            mAdapter.setCursors(null);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns one cursor into a list of header and number rows; it needs an Activity because the
     * call handlers cast it to ContactDetailsActivity.
     */
    public static class ContactDetailsListAdapter extends BaseAdapter {

        @Inject private ISipCallManager mSipCallManager;

        @Inject private CyneniaLADCallManager mLadCallManager;
        @Inject private CyneniaAccountManager mAccountManager;

        /**
         * The two view types; getViewTypeCount returns 2 to match, so recycled views keep the
         * layout and tag class of the item being bound.
         */
        private static final int CONTACT_DETAIL_ITEM_TYPE = 0;
        private static final int HEADER_ITEM_TYPE = 1;

        /**
         * Header kinds a HeaderItem can take; they pick the header text and whether a hint icon
         * appears.
         */
        private static final int PHONES_HEADER = 2;
        private static final int PHONES_HEADER_VOIP = 3;
        private static final int LOCAL_ACCESS_HEADER = 4;

        /**
         * Rows built by setCursors; adapter positions index directly into this list.
         */
        private final List<IListItem> mItemsCache = new ArrayList<ContactDetailsListAdapter.IListItem>();

        private boolean mLoading;
        private Activity mContext;

        public ContactDetailsListAdapter(Activity context) {
            super();
            mContext = context; 
            // The injected managers stay null until this call fills them from the activity's
            // injector.
            RoboGuice.getInjector(context).injectMembers(this);
        }

        public boolean isLoading() {
            return mLoading;
        }

        /**
         * Works in two passes. The first only sets flags, so a header is added only when rows will
         * follow it. The second appends items. Example: three rows where rows 0 and 2 have numeric
         * PSTN rates and local access is available give SimplePhone(0), SimplePhone(2), the
         * local-access header, LocalAccess(0), LocalAccess(2), five rows in all. A null cursor
         * leaves the list empty.
         */
        public void setCursors(@Nullable Cursor phones) {
            mItemsCache.clear();
            if (phones != null) {
                mLoading = true;
                try {
                    boolean hasVoip = false;
                    boolean hasLocalAccess = false;
                    final int count = phones.getCount();

                    // An empty cursor leaves the list cleared; the finally block still resets
                    // mLoading.
                    if (phones.getCount() == 0)
                        return;

                    for (int i = 0; i < count; i++) {
                        phones.moveToPosition(i);
                        hasVoip |= isVoipTarget(phones);
                        hasLocalAccess |= isLocalAccessTarget(phones);
                    }

                    // VoIP rows are added without a header of their own.
                    if (hasVoip) {
                        for (int i = 0; i < count; i++) {
                            phones.moveToPosition(i);
                            if (isVoipTarget(phones)) {
                                mItemsCache.add(new SimplePhoneNumberItem(phones, i));
                            }
                        }
                    }

                    if (hasLocalAccess) {
                        mItemsCache.add(new HeaderItem(LOCAL_ACCESS_HEADER));

                        for (int i = 0; i < count; i++) {
                            phones.moveToPosition(i);
                            if (isLocalAccessTarget(phones)) {
                                mItemsCache.add(new LocalAccessNumberItem(phones, i));
                            }
                        }
                    }

                }
                finally {
                    mLoading = false;
                }
            }
        }

        private boolean isVoipTarget(Cursor cursor) {
            // The query already limits rows to is_callable=1, so for loaded rows this result
            // depends on the rate check.
            final boolean isCallable = (cursor.getInt(IS_CALLABLE_COLUMN) == 1);
            return isCallable && hasPstnCallRate(cursor);
        }

        private boolean isLocalAccessTarget(Cursor cursor) {
            // Ignores is_callable; a row qualifies whenever local-access calling is available and
            // the row has a usable PSTN rate.
            return mLadCallManager.isAvailable() && hasPstnCallRate(cursor);
        }

        /**
         * A rate counts only when it parses as a double that is not NaN. For example "0.02" and
         * "0" pass, while "abc" and "NaN" fail.
         */
        private boolean hasPstnCallRate(Cursor cursor) {
            final String callRatePstn = cursor.getString(CALL_RATE_PSTN_COLUMN);
            if (!Strings.isEmpty(callRatePstn)) {
                try {
                    final double rate = Double.parseDouble(callRatePstn);
                    return !Double.isNaN(rate);
                } catch (NumberFormatException e) {
                    /* skip to return false */
                }
            }
            return false;
        }

        @Override
        public int getCount() {
            return mItemsCache.size();
        }

        @Override
        public Object getItem(int position) {
            // Number rows return their shared cursor moved to their row; headers return null.
            final IListItem item = mItemsCache.get(position);
            return item.getCursor();
        }

        @Override
        public long getItemId(int position) {
            // Headers report -1; number rows report the _id read when they were built.
            final IListItem item = mItemsCache.get(position);
            return item.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final IListItem item = mItemsCache.get(position);

            View view = convertView;
            if (view == null) {
                // A recycled view is reused without inflating; getItemViewType keeps its tag class
                // the same as the one this item's bindView casts to.
                view = item.instantiateView(mContext, parent);
            }

            item.bindView(mContext, view);
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return mItemsCache.get(position).getItemType();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * The common contract for header rows and number rows so the adapter can treat them alike.
         */
        private interface IListItem {
            int getItemType();
            View instantiateView(Context context, ViewGroup parent);
            void bindView(Context context, View view);
            Cursor getCursor();
            int getId();
        }

        /**
         * Section header row; it carries no cursor, and its id is always -1.
         */
        private class HeaderItem implements IListItem {

            private int mType;

            HeaderItem(int headerType) {
                mType = headerType;
            }

            @Override
            public int getItemType() {
                return HEADER_ITEM_TYPE;
            }

            @Override
            public View instantiateView(final Context context, ViewGroup parent) {
                final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.contact_details_list_header, parent, false);

                final HeaderItemViews views = new HeaderItemViews();
                views.headerTextView = (TextView) view.findViewById(R.id.header_text);
                views.headerUnderlineView = view.findViewById(R.id.header_underline);
                views.headerIcon = (ImageView) view.findViewById(R.id.header_icon);
                
                // Child views are cached in the tag so binding a recycled view skips the lookups.
                view.setTag(views);
                return view;
            }

            @Override
            public void bindView(final Context context, View view) {
                final HeaderItemViews views = (HeaderItemViews) view.getTag();
                final String headerText;
                final String hint;
                // PHONES_HEADER and any unknown type fall to plain header text with no hint.
                switch (mType) {
                    case PHONES_HEADER_VOIP:
                        headerText = context.getResources().getString(R.string.voip_call_header_text);
                        hint = context.getResources().getString(R.string.voip_call_hint_text);
                        break;
                    case LOCAL_ACCESS_HEADER:
                        headerText = context.getResources().getString(R.string.local_access_header_text);
                        hint = context.getResources().getString(R.string.local_access_hint_text);
                        break;
                    case PHONES_HEADER:
                    default:
                        headerText = context.getResources().getString(R.string.phones_header_text);
                        hint = null; // no hint
                        break;
                }
                views.headerTextView.setText(headerText);

                if (hint != null) {
                    views.headerIcon.setVisibility(View.VISIBLE);
                    // The listener is set again on every bind because the same view may be
                    // recycled for a header with a different hint.
                    views.headerIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final AlertDialog alert = new AlertDialog.Builder(context)
                                .setMessage(hint)
                                .setPositiveButton(android.R.string.ok, null).create();
                            alert.show();
                        }
                    });
                } else {
                    // Hides the icon so a recycled header does not keep a hint from its previous
                    // binding.
                    views.headerIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public Cursor getCursor() {
                return null;
            }

            @Override
            public int getId() {
                return -1;
            }
        }

        /**
         * VoIP row: its call button starts a SIP call to the number.
         */
        private class SimplePhoneNumberItem extends PhoneNumberItem {

            private SimplePhoneNumberItem(Cursor cursor, int position) {
                super(cursor, position);
            }

            @Override
            protected String getMoneyString(Context context, String symbol, String rate) {
                // Passes the raw rate string through the potentially-free-calls formatter with an
                // empty third argument.
                return Utils.getLocalizedMoneyStringForPotentiallyFreeCalls(rate, symbol, "");
            }

            @Override
            protected void onCall(String destination, long contactId, double rate, String currency) {
                // Without an active cynenia, the user is prompted instead of a call being placed.
                // The cast requires the adapter to have been built with a ContactDetailsActivity.
                if (!ContactDetailsListAdapter.this.mAccountManager.hasActiveCynenia()) {
                    ((ContactDetailsActivity) ContactDetailsListAdapter.this.mContext).askToAddCynenia();
                } else {
                    // Calls the normalized number from the account's active caller number.
                    CallLauncher.startSipCallIfPossible(ContactDetailsListAdapter.this.mContext, ContactDetailsListAdapter.this.mAccountManager.getActiveCallerNumber(), destination);
                }
            }
        }

        /**
         * Local-access row: its call button starts a local-access call and passes along the rate
         * and currency.
         */
        private class LocalAccessNumberItem extends PhoneNumberItem {

            private LocalAccessNumberItem(Cursor cursor, int position) {
                super(cursor, position);
            }

            @Override
            protected String getMoneyString(Context context, String symbol, String rate) {
                // must be a valid rate - we've checked this in #isLocalAccessTarget
                final double value = Double.parseDouble(rate);
                // Unlike the VoIP row, this formats a parsed double instead of the raw string.
                return Utils.getLocalizedMoneyString(value, symbol);
            }

            @Override
            protected void onCall(String destination, long contactId, double rate, String currency) {
                // Same gate as the VoIP row: without an active cynenia the activity shows its
                // prompt instead of placing a call.
                if (!ContactDetailsListAdapter.this.mAccountManager.hasActiveCynenia()) {
                    ((ContactDetailsActivity) ContactDetailsListAdapter.this.mContext).askToAddCynenia();
                } else {
                    CallLauncher.startLADCallIfPossible(ContactDetailsListAdapter.this.mContext, ContactDetailsListAdapter.this.mAccountManager.getActiveCallerNumber(), destination, contactId, rate, currency);
                }
            }


        }

        /**
         * Fills a number row from its cursor row; subclasses supply the rate text and the call
         * action.
         */
        private abstract class PhoneNumberItem extends ContactItem {

            /**
             * Appends a per-minute suffix to the formatted money string, for example "$0.02"
             * becomes "$0.02/min".
             */
            private static final String CALL_RATE_FORMAT = "%s/min";

            private PhoneNumberItem(Cursor cursor, int position) {
                super(cursor, position);
            }

            @Override
            public void bindView(final Context context, View view) {
                // getCursor repositions the shared cursor, so every read below must finish before
                // another item moves it.
                final Cursor c = getCursor();
                final long contactId = c.getLong(CONTACT_ID_COLUMN);
                final String callNumber = c.getString(ITEM_VALUE_COLUMN);
                final String normalizedNumber = c.getString(ITEM_NORMALIZED_VALUE_COLUMN);
                final int itemType = c.getInt(ITEM_TYPE_COLUMN);
                final int mimeType = c.getInt(ITEM_MIME_TYPE_COLUMN);
                final String contactType = Const.getItemTypeStr(context, itemType, mimeType);

                final String country = c.getString(COUNTRY_PSTN_COLUMN);
                final int countryIcon = GraphicsBundle.CountryFlagIconsBundle.getCountryFlagIcon(
                        context.getResources(), context.getPackageName(), country);

                final String callRatePstn = c.getString(CALL_RATE_PSTN_COLUMN);
                final String currencyPstn = c.getString(CURRENCY_PSTN_COLUMN);
                // Expects an ISO 4217 code in currency_pstn; Currency.getInstance throws for a
                // null or unknown code.
                final Currency currency = Currency.getInstance(currencyPstn);
                // When the rate is not chargeable, the call button shows no text.
                final boolean isChargeable = Utils.isChargeablePrice(callRatePstn);
                final String moneyStr = getMoneyString(context, currency.getSymbol(), callRatePstn);
                final String callRateStr = String.format(CALL_RATE_FORMAT, moneyStr);

                final ContactItemViews views = (ContactItemViews) view.getTag();
                // Hides the divider when this row's cursor position is the cursor's last row.
                views.underlineView
                    .setVisibility(showUnderline ? View.VISIBLE : View.GONE);
                views.displayNameView.setText(callNumber);
                views.contactTypeView.setText(contactType);
                // Keeps the displayed number in the recycled holder.
                views.callNumber = callNumber;
                views.btnCallView.setText(isChargeable ? callRateStr : "");
                views.countryIconView.setImageResource(countryIcon);
                // The click handlers capture values read now, so they do not depend on where the
                // shared cursor points when the button is pressed.
                views.btnCallView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCall(normalizedNumber, contactId, Utils.parseDoubleNoThrow(callRatePstn), currencyPstn);
                    }
                });
                views.btnSendMessageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the message list with the normalized number as its only recipient.
                        MessageListActivity.startMessageListActivity(context, new String[]{ normalizedNumber });
                    }
                });
            }

            protected abstract String getMoneyString(Context context, String symbol, String rate);
            protected abstract void onCall(String destination, long contactId, double rate, String currency);
        }

        /**
         * Base for rows backed by one cursor row; it keeps the cursor and the row position instead
         * of copying values.
         */
        private abstract class ContactItem implements IListItem {

            protected Cursor mCursor;
            protected int mCursorPosition;
            protected boolean showUnderline; // last item shouldn't show underline
            
            private int mId;

            private ContactItem(Cursor cursor, int position) {
                mCursor = cursor;
                mCursorPosition = position;
                // Reading the id through getCursor moves the shared cursor to this row, which is
                // why the item's position is stored first.
                mId = getCursor().getInt(ITEM_ID_COLUMN);

                // Based on cursor position, not list position. With a count of 3, rows 0 and 1
                // show the divider and row 2 does not.
                showUnderline = mCursorPosition != mCursor.getCount() - 1;
            }

            @Override
            public int getItemType() {
                return CONTACT_DETAIL_ITEM_TYPE;
            }

            @Override
            public View instantiateView(Context context, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.contact_details_list_item, parent, false);

                final ContactItemViews views = new ContactItemViews();
                views.displayNameView = (TextView) view.findViewById(R.id.display_name);
                views.countryIconView = (ImageView) view.findViewById(R.id.country_icon);
                views.contactTypeView = (TextView) view.findViewById(R.id.contact_type);
                views.btnCallView = (TextView) view.findViewById(R.id.btn_call);
                views.btnDividerView = view.findViewById(R.id.buttons_divider);
                views.btnSendMessageView = (TextView) view.findViewById(R.id.btn_send_message);
                views.underlineView = view.findViewById(R.id.underline);

                view.setTag(views);
                return view;
            }

            @Override
            public Cursor getCursor() {
                // Each call moves the cursor, so callers get this row even after other items have
                // moved it.
                mCursor.moveToPosition(mCursorPosition);
                return mCursor;
            }

            @Override
            public int getId() {
                return mId;
            }
        }


    }

    /**
     * Called from adapter rows when there is no active cynenia; keeps the shown dialog so onPause
     * can hide it.
     */
    private void askToAddCynenia() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.nvd_no_cynenia_title)
            .setMessage(R.string.nvd_no_cynenia_message)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the reference so onPause has nothing left to hide.
                    mAskCyneniaDialog = null;
                }
            });
        mAskCyneniaDialog = dialog.show();
    }

    /**
     * View holder stored as the item view's tag so a recycled view can be rebound without lookups.
     */
    private static class ContactItemViews {
        String normalizedNumber;
        String callNumber;
        TextView displayNameView;
        ImageView countryIconView;
        TextView contactTypeView;
        TextView btnCallView;
        View btnDividerView;
        TextView btnSendMessageView;
        View underlineView;
    }

    /**
     * View holder stored as the header view's tag.
     */
    private static class HeaderItemViews {
        TextView headerTextView;
        View headerUnderlineView;
        ImageView headerIcon;
    }

    /**
     * Column indexes follow the order of CONTACT_ITEMS_PROJECTION; reordering one requires
     * changing the other.
     */
    private static final int CONTACT_ID_COLUMN = 0;
    private static final int ITEM_ID_COLUMN = 1;
    private static final int ITEM_VALUE_COLUMN = 2;
    private static final int ITEM_NORMALIZED_VALUE_COLUMN = 3;
    private static final int ITEM_TYPE_COLUMN = 4;
    private static final int ITEM_MIME_TYPE_COLUMN = 5;

    private static final int CALL_RATE_COLUMN = 6;
    private static final int COUNTRY_COLUMN = 7;
    private static final int CURRENCY_COLUMN = 8;

    private static final int CALL_RATE_PSTN_COLUMN = 9;
    private static final int COUNTRY_PSTN_COLUMN = 10;
    private static final int CURRENCY_PSTN_COLUMN = 11;
    private static final int IS_CALLABLE_COLUMN = 12;

    /**
     * Column names queried from the contacts provider; the index constants above point into this
     * array.
     */
    private static final String[] CONTACT_ITEMS_PROJECTION = new String[] {
            "contact_id",
            "_id",
            "value",
            "search_value",
            "type",
            "mimetype",
            "call_rate",
            "country",
            "currency",

            "call_rate_pstn",
            "country_pstn",
            "currency_pstn",
            "is_callable"
    };

    /**
     * Selection for the loader: callable rows of one contact, with the ? bound to the contact id;
     * formatting with Locale.US keeps the clause text independent of the device locale.
     */
    private static final String OTHER_PHONES_CLAUSE = String.format(Locale.US, "%s=1 AND %s=?",
            "is_callable",
            "contact_id");
}
