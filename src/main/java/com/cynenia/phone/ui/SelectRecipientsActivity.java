/*
 * Lets the user build a set of SMS recipients and send one message to all of them. Recipients come
 * from tapping rows of a contact list that is searched as they type, or from a number typed into
 * the field. Each change to the recipient field's text goes through the adapter's
 * onContentChanged, which either filters the current list or restarts an asynchronous contact
 * query; QueryHandler then hands the resulting cursor to the adapter. Chosen numbers are kept in
 * mSelectedRecipients and shown as chips in the predicate layout, each tagged with a Pair of name
 * and number that links the chip back to its set entry. Sending first asks which SMS-capable
 * number to send from, through a dialog held in mUnresumableDialog, and on success opens the
 * conversation or the thread list and finishes.
 */
package com.cynenia.phone.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obririo.voip.ui.base.BaseFragmentActivity;
import com.obririo.voip.utils.BitmapReplacementCache;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.Utils;
import com.obririo.voip.xmpp.IXmpp;
import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.app.account.CyneniaInfo;
import com.cynenia.phone.contacts.ContactUtils;
import com.cynenia.phone.data.CyneniaContactsProvider;
import com.cynenia.phone.ui.ext.PredicateLayout;
import com.cynenia.phone.xmpp.MessagingDbAdapter;
import com.cynenia.phone.xmpp.CyneniaMessageSender;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import roboguice.inject.InjectView;

/**
 * An activity for selecting recipients (one or more) from contact list to create a new message. Also each recipient may be entered manually.
 */
public class SelectRecipientsActivity extends BaseFragmentActivity {

    /**
     * Intent extra key under which getStartActivityIntent stores the title.
     */
    private static final String EXTRA_TITLE = "com.cynenia.EXTRA_TITLE";

    /**
     * Token shared by startQuery and onDestroy, so cancelOperation can drop a pending contact
     * search before a new one starts or the activity goes away.
     */
    private static final int QUERY_TOKEN = 250;

    /**
     * Columns are table-qualified because the search URI spans the contacts and contact_items
     * tables.
     */
    private static final String[] CYNENIA_CONTACTS_PROJECTION = new String[]{
        "contacts._id",
        "contacts.photo_id",
        "contacts.display_name",
        "contact_items.value",
        "contact_items.search_value",
    };
    /**
     * These indexes must follow the order of CYNENIA_CONTACTS_PROJECTION. Index 0 holds
     * contacts._id, which this class never reads.
     */
    private static final int CONTACT_PHOTO_ID_COLUMN = 1;
    private static final int CONTACT_DISPLAY_NAME_COLUMN = 2;
    private static final int ITEM_VALUE_COLUMN = 3;
    /**
     * The normalized value, not the displayed one, becomes the recipient number when a row is
     * tapped.
     */
    private static final int ITEM_NORMALIZED_VALUE_COLUMN = 4;

    /**
     * Matches callable items whose contact first name, last name or normalized item value starts
     * with the typed text. startQuery binds the three placeholders with a trailing %, so LIKE acts
     * as a prefix match. For input 555, the two name arguments are 555% and the number argument is
     * the normalized form of 555 followed by %.
     */
    private static final String SEARCH_WHERE = String.format(Locale.US,
        "(%s = 1) AND (%s like ? OR %s like ? OR %s like ?)",
        "contact_items.is_callable",
        "contacts.first_name",
        "contacts.last_name",
        "contact_items.search_value"
    );
    @InjectView(android.R.id.list)
    private ListView mListView;
    private QueryHandler mQueryHandler;
    /**
     * When non-null, onQueryComplete restores this into the list after swapping in the new cursor
     * and then clears it, so it applies to one query result only.
     */
    private Parcelable mListState = null;
    /**
     * Read only while mListState is being restored: focus is re-requested in that case, and the
     * flag is then reset.
     */
    private boolean mListHasFocus;
    /**
     * Lets onResume run the initial query only on the first resume. Later resumes keep the current
     * cursor, which the adapter's content observer refreshes.
     */
    private boolean mJustCreated = true;
    private ContactListAdapter mAdapter;
    @InjectView(R.id.input_recipient)
    private EditText mInputRecipientEdit;
    @InjectView(R.id.selected_recipients_area)
    private PredicateLayout mPredicateLayout;
    @InjectView(R.id.message_edit)
    private EditText mMessageEdit;
    @Inject
    private IXmpp mXmpp;
    @Inject
    private CyneniaAccountManager mAccountManager;
    @Inject
    private MessagingDbAdapter mMessagingDb;
    /**
     * Normalized numbers chosen so far. As a set it cannot hold the same number twice, and it is
     * the source of the recipient array passed to the sender.
     */
    private Set<String> mSelectedRecipients = new HashSet<String>();
    /**
     * One fragment instance is reused for every bad-number warning.
     */
    private DialogFragment mBadNumberAlert = new BadNumberAlert();
    /**
     * The chip whose context menu was last opened. onContextItemSelected reads its tag because the
     * menu item does not carry the view.
     */
    private View mLastSelectedContextItem;
    /**
     * Holds the sender-number picker while it is open. It is dismissed and cleared in onPause so
     * it does not outlive the paused screen, and also by its own click and cancel handlers.
     */
    private AlertDialog mUnresumableDialog;

    /**
     * Only afterTextChanged does work: it routes every edit of the recipient field, including
     * programmatic setText calls, through the adapter's onContentChanged.
     */
    private TextWatcher INPUT_SWITCHER = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            mAdapter.onContentChanged();
        }
    };

    public static Intent getStartActivityIntent(Context context, String title) {
        Intent intent = new Intent(context, SelectRecipientsActivity.class).putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Softphone.kickUpStateMachine();
        setContentView(R.layout.select_recipients_page);

        mInputRecipientEdit.addTextChangedListener(INPUT_SWITCHER);
        // Any editor action, such as the keyboard's done key, adds the typed text as a recipient.
        // Returning true consumes the action.
        mInputRecipientEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onAddRecipientButtonClicked(v);
                return true;
            }
        });

        // The adapter starts with no cursor. The first cursor arrives through QueryHandler after
        // onResume calls startQuery.
        mAdapter = new ContactListAdapter(this);
        mListView.setAdapter(mAdapter);
        mQueryHandler = new QueryHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mJustCreated) {
            startQuery();
        }
        mJustCreated = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mUnresumableDialog != null) {
            mUnresumableDialog.dismiss();
            mUnresumableDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending search, then closes the adapter's current cursor, since changeCursor
        // closes the one it replaces.
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Converts letters typed as on a phone keypad into digits, so 1-800-FLOWERS becomes
     * 1-800-3569377. It then normalizes the result and adds it with no contact name, leaving
     * validation to addRecipientItem.
     */
    public void onAddRecipientButtonClicked(View view) {
        String selection = PhoneNumberUtils.convertKeypadLettersToDigits(mInputRecipientEdit.getText().toString());
        if (Strings.isEmpty(selection)) {
            Toast.makeText(this, R.string.recipient_field_empty_err, Toast.LENGTH_SHORT).show();
        } else {
            selection = Utils.normalizePhoneNumber(selection);
            addRecipientItem(null, selection);
        }
    }

    /**
     * Checks the message text and the recipient set, then lets the user pick which SMS-capable
     * number to send from. The send itself happens in the dialog's click handler, and its outcome
     * arrives through SENDER_EVENT_LISTENER.
     */
    public void onSendButtonClicked(View view) {
        final String messageText = mMessageEdit.getText().toString();

        if (Strings.isEmpty(messageText)) {
            Toast.makeText(this, getString(R.string.message_text_empty_err), Toast.LENGTH_SHORT).show();
            return;
        }

        if (mSelectedRecipients.isEmpty()) {
            Toast.makeText(this, getString(R.string.recipients_not_selected_err), Toast.LENGTH_SHORT).show();
            return;
        }

        String defaultCynenia = null;
        // With exactly one recipient, the cynenia last used in that recipient's thread is offered
        // as the default. Otherwise no default is given.
        if (mSelectedRecipients.size() == 1) {
            defaultCynenia = mMessagingDb.getLastThreadCynenia(mSelectedRecipients.iterator().next());
        }

        // Select from what Cynenia will be sent
        final List<CyneniaInfo> vumbers = new ArrayList<CyneniaInfo>(mAccountManager.getSmsCapableVumbers());
        // With no SMS-capable numbers, a message is shown instead and nothing is sent.
        if (vumbers.isEmpty()) {
            CyneniaMessageSender.showNoVumbersMessage(this);
        } else {
            mUnresumableDialog = CyneniaMessageSender.createSelectCyneniaDialog(this, vumbers, defaultCynenia,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checked row position indexes vumbers, the same list given to
                        // createSelectCyneniaDialog.
                        int checkedItem = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        CyneniaInfo selection = vumbers.get(checkedItem);
                        String activeCynenia = selection.getCallerIdNumber();

                        // All selected numbers go into one send call as an array, with the chosen
                        // entry's caller ID as the sending number.
                        CyneniaMessageSender.sendMessage(mXmpp, messageText, activeCynenia, mSelectedRecipients
                            .toArray(new String[mSelectedRecipients.size()]),
                            SENDER_EVENT_LISTENER);

                        mUnresumableDialog.dismiss();
                        mUnresumableDialog = null;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mUnresumableDialog.dismiss();
                        mUnresumableDialog = null;
                    }
                }).create();

            mUnresumableDialog.show();
        }
    }

    /**
     * On success the message field is cleared and the screen closes. A single recipient opens that
     * conversation; several recipients return to the thread list with FLAG_ACTIVITY_CLEAR_TOP,
     * which removes activities above an existing instance in the task.
     */
    private CyneniaMessageSender.ISenderEventListener SENDER_EVENT_LISTENER = new CyneniaMessageSender.ISenderEventListener() {
        @Override
        public void onSendMessageSuccess() {
            mMessageEdit.setText("");
            if (mSelectedRecipients.size() == 1) {
                MessageListActivity.startMessageListActivity(SelectRecipientsActivity.this,
                    new String[]{mSelectedRecipients.iterator().next()});
                finish();
            } else {
                startActivity(MessageThreadListActivity.getStartActivityIntent(SelectRecipientsActivity.this)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        }

        @Override
        public void onSendMessageFail(Object reason) {
            // Only failures carrying an Exception are shown, using its message. Other reasons
            // produce no feedback.
            if (reason != null && reason instanceof Exception) {
                Toast.makeText(SelectRecipientsActivity.this, ((Exception) reason).getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The menu is headed by the chip's contact name, or by its number when it was typed by hand.
     * The chip is remembered for onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.selected_recipient_menu, menu);
        Pair<String, String> tag = (Pair<String, String>) v.getTag(); // where First is value name and second - value
        String name = tag.first;
        String number = tag.second;
        menu.setHeaderTitle(name != null ? name : number);
        mLastSelectedContextItem = v;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Pair<String, String> tag = (Pair<String, String>) mLastSelectedContextItem.getTag();  // where First is value name and second - value
        String name = tag.first;
        String number = tag.second;
        // Edit removes the chip and puts its name or number back into the field, fully selected so
        // that typing replaces it. That text change also restarts the search.
        switch (item.getItemId()) {
            case R.id.edit:
                deleteRecipientItem(mLastSelectedContextItem, number); // remove selected item
                mInputRecipientEdit.setText(name != null ? name : number);
                mInputRecipientEdit.selectAll();
                break;
            case R.id.delete:
                deleteRecipientItem(mLastSelectedContextItem, number); // remove selected item
                break;
        }
        return true;
    }

    /**
     * Adds a chip only for a well-formed SMS address not already chosen. The chip shows the name
     * when present, and stores both name and number in a Pair tag that the context menu handlers
     * use to find the set entry.
     */
    private void addRecipientItem(@Nullable String contactName, @NotNull String number) {
        if (checkPhoneNumber(number)) {
            // The field is cleared before the duplicate check, so a duplicate also empties it. An
            // invalid number leaves the typed text in place.
            mInputRecipientEdit.setText("");
            if (mSelectedRecipients.contains(number)) {
                Toast.makeText(this, getString(R.string.recipient_already_added_err), Toast.LENGTH_SHORT).show();
            } else {
                mSelectedRecipients.add(number);

                LayoutInflater inflater = LayoutInflater.from(this);
                TextView view = (TextView) inflater.inflate(R.layout.recipient_item, mPredicateLayout, false);
                view.setText(Strings.hasContent(contactName) ? contactName : number);
                view.setOnLongClickListener(ON_SELECTED_RECIPIENT_ITEMS_LONG_CLICK_LISTENER);
                view.setOnClickListener(ON_SELECTED_RECIPIENT_ITEMS_CLICK_LISTENER);
                // Registration lets openContextMenu, called from the chip's click listeners, show
                // selected_recipient_menu for this chip.
                registerForContextMenu(view);
                Pair<String, String> tag = new Pair<String, String>(contactName, number);
                view.setTag(tag);
                mPredicateLayout.addView(view);
            }
        }
    }

    /**
     * Not validated: the number comes from the chip's tag, so it matches the set entry exactly.
     */
    private void deleteRecipientItem(View view, String number) {
        view.setTag(null);
        mSelectedRecipients.remove(number);
        mPredicateLayout.removeView(view);
    }

    /**
     * Reads the ContactViews tag that bindView last filled for this row, so the added number is
     * the row's normalized value.
     */
    private View.OnClickListener LIST_ITEM_ON_CLICK_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactViews cache = (ContactViews) v.getTag();
            addRecipientItem(cache.targetName, cache.targetNumber);
        }
    };

    /**
     * A tap and a long press on a chip both open the same context menu; this handler returns true
     * to consume the long press.
     */
    private View.OnLongClickListener ON_SELECTED_RECIPIENT_ITEMS_LONG_CLICK_LISTENER = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            openContextMenu(v);
            return true;
        }
    };

    private View.OnClickListener ON_SELECTED_RECIPIENT_ITEMS_CLICK_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openContextMenu(v);
        }
    };

    /**
     * On failure this shows the shared BadNumberAlert as a side effect before returning false.
     */
    private boolean checkPhoneNumber(String phoneNumber) {
        if (!PhoneNumberUtils.isWellFormedSmsAddress(phoneNumber)) {
            mBadNumberAlert.show(getSupportFragmentManager(), "Bad number alert");
            return false;
        }
        return true;
    }

    /**
     * Cancels any search still pending under the same token, so only results for the latest text
     * reach the adapter. It then searches with the raw text for names and its normalized form for
     * numbers, sorted by display name.
     */
    private void startQuery() {
        // The flag stays true until onQueryComplete delivers a cursor.
        mAdapter.setLoading(true);
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        String nameToSearch = mInputRecipientEdit.getText().toString();
        String numberToSearch = Utils.normalizePhoneNumber(nameToSearch);
        mQueryHandler.startQuery(QUERY_TOKEN, null, CyneniaContactsProvider.CONTACT_SEARCH_URI, CYNENIA_CONTACTS_PROJECTION,
            SEARCH_WHERE,
            new String[]{nameToSearch + "%", nameToSearch + "%", numberToSearch + "%"}, "display_name");
    }

    /**
     * Shows one row per search result and keeps decoded photos in a cache keyed by photo id.
     * FLAG_REGISTER_CONTENT_OBSERVER makes data changes call onContentChanged, which this class
     * overrides to search again.
     */
    private class ContactListAdapter extends CursorAdapter {
        private Context mContext;
        private Map<Integer, Bitmap> mBitmapCache = new BitmapReplacementCache<Integer>(100);
        private boolean mLoading;

        public ContactListAdapter(Context context) {
            super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
            mContext = context;
        }

        public void setLoading(boolean isLoading) {
            this.mLoading = isLoading;
        }

        public boolean isLoading() {
            return mLoading;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Builds each row once and stores its subviews in a ContactViews tag, so bindView can
            // refill recycled rows without looking them up again. The value line is shown and the
            // user marker hidden on this screen.
            View view = LayoutInflater.from(context).inflate(R.layout.cl_contact_list_item, parent, false);
            ContactViews views = new ContactViews();
            views.photoView = (ImageView) view.findViewById(R.id.noQuickContactPhoto);
            views.nameView = (TextView) view.findViewById(R.id.name);
            views.itemValueView = (TextView) view.findViewById(R.id.item_value);
            views.itemValueView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.user_marker).setVisibility(View.INVISIBLE);
            view.setOnClickListener(LIST_ITEM_ON_CLICK_LISTENER);
            view.setTag(views);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String contactDisplayName = cursor.getString(CONTACT_DISPLAY_NAME_COLUMN);
            int photoId = cursor.getInt(CONTACT_PHOTO_ID_COLUMN);
            String itemValue = cursor.getString(ITEM_VALUE_COLUMN); // contact phone number as stored
            String itemNormalizedValue = cursor.getString(ITEM_NORMALIZED_VALUE_COLUMN); // contact phone number used for search

            ContactViews views = (ContactViews) view.getTag();
            views.targetName = contactDisplayName;
            views.targetNumber = itemNormalizedValue;
            views.nameView.setText(contactDisplayName); // Set contact name
            views.itemValueView.setText(itemValue); // Set contact phone number as stored

            // Set contact photo
            Bitmap photo = null;
            // Photos are loaded only for a positive id that is not yet cached. An id of 0 or less,
            // or a failed load, falls back to the placeholder, and a failed load is tried again
            // the next time the row is bound.
            if(!mBitmapCache.containsKey(photoId) && photoId > 0) {
                try {
                    photo = ContactUtils.loadContactPhoto(mContext, photoId, null);
                } catch (OutOfMemoryError e) {
                    // photo is skipped when memory runs out
                }
                if(photo != null) {
                    mBitmapCache.put(photoId, photo);
                }
            }
            Bitmap cachedPhoto = mBitmapCache.get(photoId);
            if (cachedPhoto != null) {
                views.photoView.setImageBitmap(cachedPhoto);
            } else {
                views.photoView.setImageResource(R.drawable.user_face_no_photo_72);
            }
        }

        /**
         * Called by the content observer and by INPUT_SWITCHER. With a list text filter it filters
         * the current cursor; otherwise it runs a fresh query, the usual path because every query
         * result clears the filter.
         */
        @Override
        protected void onContentChanged() {
            CharSequence constraint = mListView.getTextFilter();
            if (!TextUtils.isEmpty(constraint)) {
                Filter filter = getFilter();
                filter.filter(constraint);
            } else {
                startQuery();
            }
        }
    }

    /**
     * Per-row holder: the three views found once in newView, plus the name and normalized number
     * of the row last bound, which LIST_ITEM_ON_CLICK_LISTENER reads.
     */
    private static class ContactViews {
        TextView nameView;
        TextView itemValueView;
        ImageView photoView;
        String targetName; // contact name
        String targetNumber; // contact phone number
    }

    /**
     * Delivers search cursors on the thread that built it, which is the UI thread here because
     * onCreate creates it. It holds the activity only weakly.
     */
    private static class QueryHandler extends AsyncQueryHandler {

        protected final WeakReference<SelectRecipientsActivity> mActivity;

        public QueryHandler(SelectRecipientsActivity context) {
            super(context.getContentResolver());
            mActivity = new WeakReference<SelectRecipientsActivity>(context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Check if the activity has finished, and drop the results on the floor.
            SelectRecipientsActivity activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.mAdapter.setLoading(false);
                // The text filter is cleared before the new cursor goes in, so the list shows this
                // query's full result.
                activity.mListView.clearTextFilter();
                activity.mAdapter.changeCursor(cursor);
                if (activity.mListState != null) {
                    activity.mListView.onRestoreInstanceState(activity.mListState);
                    if (activity.mListHasFocus) {
                        activity.mListView.requestFocus();
                    }
                    activity.mListHasFocus = false;
                    activity.mListState = null;
                }
            } else {
                // With the activity gone or finishing, the cursor has no owner, so it is closed
                // here.
                cursor.close();
            }
        }
    }

    /**
     * Public and static so the fragment manager can re-create it. OK dismisses with
     * dismissAllowingStateLoss, which does not throw when state has already been saved.
     */
    public static class BadNumberAlert extends DialogFragment implements Dialog.OnClickListener {

        @Override
        @NotNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder db = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(R.string.not_sms_address_err)
                .setPositiveButton(R.string.ok, this);
            return db.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismissAllowingStateLoss();
        }
    }
}
