/*
 * Hosts the contact pages in a ViewPager with sliding tabs. It switches between a default header
 * and a search header, and sends each search edit to every page. It shows the active cynenia alias
 * and keeps it current through account change callbacks. It also runs a background thread that
 * loads contact photos that pages request by id. The thread caches those photos as soft references
 * on the main thread and tells the visible page to redraw once its queue is empty.
 */
package com.cynenia.phone.ui.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obririo.voip.ui.base.BaseFragmentActivity;
import com.obririo.voip.utils.SharedPreferencesHolder;
import com.cynenia.phone.Const;
import com.cynenia.phone.R;
import com.cynenia.phone.Softphone;
import com.cynenia.phone.app.account.CyneniaAccountData;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.app.account.CyneniaInfo;
import com.cynenia.phone.contacts.ContactUtils;
import com.cynenia.phone.contacts.CyneniaContactsSync;
import com.cynenia.phone.diagnostics.EmailUncaughtLogsActivity;
import com.cynenia.phone.diagnostics.UncaughtExceptionManager;
import com.cynenia.phone.ui.TopBarWidget;
import com.cynenia.phone.ui.ext.Searchable;
import com.cynenia.phone.ui.ext.SlidingTabLayout;
import com.cynenia.phone.utils.SelectCyneniaDialog;

import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.Set;

import roboguice.inject.InjectView;

/**
 * Registered as an account data listener in onResume and removed in onPause, so alias updates only
 * arrive while the activity is in the foreground.
 */
public class ContactListActivity extends BaseFragmentActivity implements
		CyneniaAccountData.IAccountDataChangeListener {
	public static final String TAG = ContactListActivity.class.getSimpleName();
	public static final int SUBACTIVITY_NEW_CONTACT = 1;

	/**
	 * Message codes handled by mImageLoaderHandler; the loader thread sends NOTIFY_DATA_SET_CHANGE
	 * after a batch of photos has loaded.
	 */
	private static final int NOTIFY_DATA_SET_CHANGE = 1;
	private static final int START_THREAD = 2;
	/**
	 * mMode starts at 0, which matches neither constant; setupHeader treats any value other than
	 * MODE_SEARCH as the default mode.
	 */
	private static final int MODE_DEFAULT = 208;
	private static final int MODE_SEARCH = 209;

	@InjectView(R.id.sliding_tabs)
	private SlidingTabLayout mSlidingTabsLayout;
	@InjectView(R.id.pager)
	private ViewPager mViewPager;
	@Inject
	private ContactListPagerAdapter mAdapter;

	public static void startContactListActivity(Context context) {
		context.startActivity(new Intent(context, ContactListActivity.class));
	}

	@InjectView(R.id.default_header)
	private TopBarWidget mDefaultHeader;
	@InjectView(R.id.search_header)
	private TopBarWidget mSearchHeader;
	@InjectView(R.id.search_input)
	private EditText mSearchInputEdt;
	@InjectView(R.id.active_cynenia)
	private TextView mActiveCyneniaView;

	@Inject
	private InputMethodManager imm;
	@Inject
	private CyneniaContactsSync mContactsSync;
	@Inject
	private CyneniaAccountManager mAccount;
	@Inject
	private SharedPreferencesHolder mPreferencesHolder;

	private AlertDialog mSelectCyneniaDialog;
	private AlertDialog mAskCyneniaDialog;

	private int mMode;
	/**
	 * Maps photo id to bitmap; soft references let the garbage collector reclaim bitmaps under
	 * memory pressure. Entries are only written on the main thread, and fragment adapters read the
	 * map through getBitmapCache.
	 */
	private LongSparseArray<SoftReference<Bitmap>> mBitmapCache = new LongSparseArray<SoftReference<Bitmap>>();
	/**
	 * Volatile because the main thread sets it and the loader thread polls it in its loop
	 * condition.
	 */
	private volatile boolean mIsStopImageLoader;
	private Thread mLoadBitmapThreads;
	/**
	 * FIFO of requested photo ids, and also the monitor the loader thread waits on. Ids are not
	 * de-duplicated, so a row bound twice before its photo is cached queues the same id twice.
	 */
	private final LinkedList<Long> mPhotoLoadRequests = new LinkedList<Long>();
	/**
	 * Created during activity construction on the main thread, so its messages run there, which is
	 * where the cache and the adapters may be touched.
	 */
	private Handler mImageLoaderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA_SET_CHANGE:
				notifyFragmentsOnDataChanges();
				break;
			case START_THREAD:
				startImageLoader();
				break;
			}
		}
	};

	public static final class ContactInfo {
		public static ContactInfo EMPTY = new ContactInfo();

		public long contactId;
		public String displayName;
		public String number;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A crash log left from an earlier run is offered for emailing before the UI is built.
		if (UncaughtExceptionManager.getInstance().hasLog()) {
			EmailUncaughtLogsActivity.launchEmailLogAfterCrash(this,
					Const.CRASH_LOG_EMAIL);
		}

		Softphone.kickUpStateMachine();

		setContentView(R.layout.cl_contact_list_page_2);

		setupActiveCyneniaView();
		setupHeader();
		
		mViewPager.setAdapter(mAdapter);
		mSlidingTabsLayout.setCustomTabView(R.layout.sliding_custom_tab, 0);
		mSlidingTabsLayout.setDividerColors(getResources().getColor(R.color.grey_bf));
		mSlidingTabsLayout.setSelectedIndicatorColors(getResources().getColor(R.color.top_bar_color));
		mSlidingTabsLayout.setViewPager(mViewPager);

		mSearchInputEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				// Every edit re-queries all pages. An empty field sends "" rather than null, so
				// pages stay in search mode with a filter that matches everything.
				requestSearch(e.toString());
			}
		});

		// The loader thread lives from onCreate to onDestroy, independent of pause and resume.
		startImageLoader();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		mAccount.addAccountDataChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Open dialogs are dismissed on pause and their fields cleared, so none stay attached to a
		// backgrounded activity.
		if(mAskCyneniaDialog != null) {
			mAskCyneniaDialog.dismiss();
			mAskCyneniaDialog = null;
		}
		
		if(mSelectCyneniaDialog != null) {
			mSelectCyneniaDialog.dismiss();
			mSelectCyneniaDialog = null;
		}

		mAccount.removeAccountDataChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopImageLoader();
	}

	@Override
	public void onAccountDataChanged() {		
		// Views may only be changed on the main thread, so the refresh is posted there whichever
		// thread delivers the callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setupActiveCyneniaView();
			}
		});
	}

	/**
	 * Must be called after each change to mMode; it also shows or hides the soft keyboard to match
	 * the mode.
	 */
	private void setupHeader() {
		mDefaultHeader.setVisibility(mMode == MODE_SEARCH ? View.GONE
				: View.VISIBLE);
		mSearchHeader.setVisibility(mMode == MODE_SEARCH ? View.VISIBLE
				: View.GONE);
		mSearchHeader.setBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		if (mMode == MODE_SEARCH) {
			mSearchInputEdt.requestFocus();
			imm.showSoftInput(mSearchInputEdt, 0x1);
		} else {
			imm.hideSoftInputFromWindow(mSearchInputEdt.getWindowToken(), 0x0);
		}
	}

	public void setupActiveCyneniaView() {
		String activeCyneniaAlias = mAccount.getActiveCyneniaAlias();
		// A null alias means no active cynenia. The dropdown icon is shown only when there is one
		// and the account allows switching.
		boolean hasCynenia = activeCyneniaAlias != null;

		mActiveCyneniaView.setText(hasCynenia ? activeCyneniaAlias : getString(R.string.no_active_cynenia));

		// A resource id of 0 clears the right-hand drawable.
		int ressourceId = hasCynenia && mAccount.canSelectCynenia() ? R.drawable.dropdown : 0;
		mActiveCyneniaView.setCompoundDrawablesWithIntrinsicBounds(0, 0, ressourceId , 0);
	}

	public void onSelectActiveCyneniaClick(View view) {
		// Show a dialog to select the active cynenia.
		if(mAccount.isInState(CyneniaAccountManager.State.Ready)) {
			Set<CyneniaInfo> vumbers = mAccount.getVumbers();
			if(vumbers.isEmpty()) {
				askToAddCynenia();
			}
			else {
				SelectCyneniaDialog dlg = new SelectCyneniaDialog(mAccount, this);
				// The dialog is kept so onPause can dismiss it.
				mSelectCyneniaDialog = dlg.show();			
			}
		}
	}

	@Override
	public void onBackPressed() {
		// In search mode, back clears every page's filter with null and returns to the default
		// header instead of leaving the activity.
		if (mMode == MODE_SEARCH) {
			requestSearch(null);
			mMode = MODE_DEFAULT;
			setupHeader();
		} else
			super.onBackPressed();
	}

	public void onSearchButtonClick(View view) {
		mMode = MODE_SEARCH;
		setupHeader();
	}

	public void onAddNewButtonClick(View view) {
		Intent intent = new Intent(Intent.ACTION_INSERT,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, SUBACTIVITY_NEW_CONTACT);
	}

	/**
	 * Only the visible page is refreshed; other pages pick up cached photos the next time their
	 * rows bind.
	 */
	private void notifyFragmentsOnDataChanges() {
		((ContactListFragment) getActiveFragment()).notifyDataSetChanged();
	}

	private Fragment getActiveFragment() {
		return mAdapter.getItem(mViewPager.getCurrentItem());
	}

	private void requestSearch(String query) {
		// Each pager item must implement Searchable, or the cast fails.
		for(int i = 0; i < mAdapter.getCount(); ++i) {
			((Searchable)mAdapter.getItem(i)).onSearchRequested(query);
		}
	}

	public LongSparseArray<SoftReference<Bitmap>> getBitmapCache() {
		return mBitmapCache;
	}

	/**
	 * Producer side of the photo queue; notifyAll wakes the loader if it is blocked in wait.
	 */
	public void requestImageLoad(long photoId) {
		synchronized (mPhotoLoadRequests) {
			mPhotoLoadRequests.add(photoId);
			mPhotoLoadRequests.notifyAll();
		}
	}

	/**
	 * Each call builds a new thread and clears the stop flag.
	 */
	public void startImageLoader() {
		mIsStopImageLoader = false;
		mLoadBitmapThreads = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isDataChanged = false;
				while (!mIsStopImageLoader) {
					final Long requestedPhotoId;

					synchronized (mPhotoLoadRequests) {
						if (!mPhotoLoadRequests.isEmpty()) {
							requestedPhotoId = mPhotoLoadRequests.removeFirst();
						} else {
							// The redraw is requested only once the queue has drained after at
							// least one photo loaded. For example, five queued ids produce five
							// loads but a single data-change message.
							if (isDataChanged) {
								isDataChanged = false;
								ContactListActivity.this.mImageLoaderHandler.sendEmptyMessage(NOTIFY_DATA_SET_CHANGE);
							}

							try {
								// Waiting releases the monitor so requestImageLoad can add ids. It
								// returns on notifyAll, after one second, or on interrupt, and the
								// loop then rechecks the stop flag.
								mPhotoLoadRequests.wait(1000);
							} catch (InterruptedException e) {
								// Ignore, this is expected.
							}

							requestedPhotoId = null;
						}
					}

					if (requestedPhotoId != null) {
						// Loading happens outside the lock, so callers of requestImageLoad are not
						// blocked during disk access.
						Bitmap bitmap = ContactUtils.loadContactPhoto(ContactListActivity.this, requestedPhotoId, null);

						// When no bitmap is returned, nothing is cached, so the row asks for the
						// photo again the next time it binds.
						if (bitmap != null) {
							isDataChanged = true;
							// The cache is only touched on the main thread, where the adapters
							// read it; this runs before the later data-change message.
							mImageLoaderHandler.post(new Runnable() {
								@Override
								public void run() {
									mBitmapCache.append(requestedPhotoId,
											new SoftReference<Bitmap>(bitmap));
								}
							});
						}
					}
				}
			}
		});
		// Minimum priority keeps photo decoding from competing with UI work.
		mLoadBitmapThreads.setPriority(Thread.MIN_PRIORITY);
		mLoadBitmapThreads.start();
	}

	public void stopImageLoader() {
		// The flag ends the loop and the interrupt cuts a pending wait short; a load already in
		// progress finishes first.
		mIsStopImageLoader = true;
		if (mLoadBitmapThreads != null)
			mLoadBitmapThreads.interrupt();
	}

	private void askToAddCynenia() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);	
		builder.setTitle(R.string.nvd_no_cynenia_title)
			.setMessage(R.string.nvd_no_cynenia_message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the field on OK means onPause has nothing left to dismiss.
					mAskCyneniaDialog = null;
				}
			});
		mAskCyneniaDialog = builder.show();
	}
}
