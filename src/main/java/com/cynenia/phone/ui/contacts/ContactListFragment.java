/*
 * Abstract contact list page, hosted only in ContactListActivity. Subclasses supply the base where
 * clause. A CursorLoader queries the contacts provider, switching to the search URI with a LIKE
 * filter whenever a search string is set. The adapter binds each row with a name, a flag and rate
 * for chargeable contacts, and a photo from the activity's shared bitmap cache. It asks the
 * activity to load any photo missing from that cache. An alphabet indexer drives fast scroll, and
 * swipe-to-refresh schedules a forced delta sync.
 */
package com.cynenia.phone.ui.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obririo.voip.utils.SharedPreferencesHolder;
import com.obririo.voip.utils.Utils;
import com.cynenia.phone.GraphicsBundle;
import com.cynenia.phone.R;
import com.cynenia.phone.contacts.CyneniaContactsSync;
import com.cynenia.phone.data.CyneniaContactsProvider;
import com.cynenia.phone.ui.ContactDetailsActivity;
import com.cynenia.phone.ui.ext.Searchable;
import com.cynenia.phone.ui.ext.XmlClickable;

import java.lang.ref.SoftReference;
import java.util.Locale;

import roboguice.fragment.RoboListFragment;

public abstract class ContactListFragment extends RoboListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, XmlClickable, Searchable {
	/**
	 * The same id is used by initLoader in onCreate and restartLoader on each search, so a search
	 * replaces the running query.
	 */
	private static final int LOADER_ID = 4592;

	/**
	 * Appended after the subclass where string, so that string must be a complete condition for "
	 * AND (...)" to follow. All three placeholders get the same pattern.
	 */
	private static final String SEARCH_WHERE = String.format(Locale.US, " AND (%s like ? OR %s like ? OR %s like ?)",
			"contacts.first_name",
			"contacts.last_name",
			"contact_items.search_value");

	/**
	 * Order must match the column index constants below. CursorAdapter needs the _id column, and
	 * it supplies the id passed to onListItemClick.
	 */
	private static final String[] CYNENIA_CONTACTS_PROJECTION = new String[] {
			"contacts._id",
			"contacts.display_name",
			"contacts.photo_id",
			"contacts.cached_min_rate",
			"contacts.cached_country",
			"contacts.cached_currency",
	};

	/**
	 * Rows come back sorted by display name, which the AlphabetIndexer depends on to locate
	 * section starts.
	 */
	private static final String SORT_ORDER = "display_name COLLATE LOCALIZED ASC";

	// Column indices in CYNENIA_CONTACTS_PROJECTION.
	private static final int DISPLAY_NAME_COLUMN_INDEX = 1;
	private static final int PHOTO_ID_COLUMN_INDEX = 2;
	private static final int CACHED_MIN_RATE_COLUMN_INDEX = 3;
	private static final int CACHED_COUNTRY_COLUMN_INDEX = 4;
	private static final int CACHED_CURRENCY_COLUMN_INDEX = 5;

	@Inject
	private SharedPreferencesHolder mPreferencesHolder;
	@Inject
	private CyneniaContactsSync mContactsSync;

	private ContactListAdapter mAdapter;
	private AlertDialog mAskCyneniaDialog;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private String mSearchStr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter constructor casts getActivity() to ContactListActivity, so this fragment
		// only works inside that activity.
		mAdapter = new ContactListAdapter(getActivity(), null);
		setListAdapter(mAdapter);
		getLoaderManager().initLoader(LOADER_ID, null, this);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(getListView());
		getListView().setFastScrollEnabled(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		if(mAskCyneniaDialog != null) {
			mAskCyneniaDialog.hide();
			mAskCyneniaDialog = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.swipable_list_fragment, container, false);

		mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresher);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.top_bar_color,
				R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		return v;
	}

	@Override
	public void onSearchRequested(String query) {
		// A query that arrives before the fragment is added is dropped, not stored, so that page
		// keeps its previous filter.
		if(isAdded() && mAdapter != null) {
			mSearchStr = query;
			getLoaderManager().restartLoader(LOADER_ID, null, this);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ContactDetailsActivity.launchContactDetailsActivity(getActivity(), id);
	}

	@Override
	public void onClick(View view) {
		// Empty implementation. We handle item click in onListItemClick override.
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		Uri uri = CyneniaContactsProvider.CONTACTS_CONTENT_URI;
		String selStr = getWhereString();
		String[] selArgs = null;

		// Example: query "an" becomes "%an%", bound three times, matching rows whose first name,
		// last name or contact item search value contains "an".
		if (mSearchStr != null) {
			uri = CyneniaContactsProvider.CONTACT_SEARCH_URI;
			String searchStmt = '%'+mSearchStr+'%';
			selStr += SEARCH_WHERE;
			selArgs = new String[]{searchStmt, searchStmt, searchStmt};
		}

		return new CursorLoader(getActivity(), uri, CYNENIA_CONTACTS_PROJECTION, selStr, selArgs, SORT_ORDER);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// The loader owns the cursor, so the old one is swapped out rather than closed here.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onRefresh() {
		mContactsSync.scheduleDeltaSyncForce();
		// The spinner stops at once; the sync is only scheduled, and the list updates when the
		// provider's data changes.
		mSwipeRefreshLayout.setRefreshing(false);
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	public abstract String getWhereString();

	private final class ContactListAdapter extends CursorAdapter implements SectionIndexer, AbsListView.OnScrollListener {
		private SectionIndexer mSectionIndexer;
		private int[] mSectionPositions;
		private LongSparseArray<SoftReference<Bitmap>> mBitmapCache;
		private String mAlphabet;
		private CharSequence mUnknownNameText;
		private Drawable mDrawableNoPhoto;

		public ContactListAdapter(Context context, Cursor c) {
			super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
			ContactListActivity theActivity = (ContactListActivity)getActivity();
			// Shares the activity's cache map, so bitmaps the loader thread stores are visible
			// here.
			mBitmapCache = theActivity.getBitmapCache();
			mDrawableNoPhoto = getResources().getDrawable(R.drawable.user_face_no_photo_72);
			mAlphabet = context.getString(R.string.fast_scroll_alphabet);
			mUnknownNameText = context.getText(android.R.string.unknownName);
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// The indexer is rebuilt before the swap, so section data always belongs to the cursor
			// being shown.
			updateIndexer(newCursor);
			return super.swapCursor(newCursor);
		}

		@Override
		public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater =
					(LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.cl_contact_list_item, parent, false);
			// Child views are looked up once per inflated row and kept in the tag, which bindView
			// then reads on every reuse.
			findAndCacheViews(view);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ContactListItemCache cache = (ContactListItemCache)view.getTag();
			final long photoId = cursor.getLong(PHOTO_ID_COLUMN_INDEX);
			// Copying into the row's reusable buffer avoids allocating a String on each bind; a
			// null or empty name copies 0 chars and falls back to the unknown-name text.
			cursor.copyStringToBuffer(DISPLAY_NAME_COLUMN_INDEX, cache.nameBuffer);
			int size = cache.nameBuffer.sizeCopied;

			if (size != 0) {
				cache.nameView.setText(cache.nameBuffer.data, 0, size);
			} else {
				cache.nameView.setText(mUnknownNameText);
			}

			// Load and set a country flag.
			int resId = GraphicsBundle.CountryFlagIconsBundle.getCountryFlagIcon(
					getResources(), getActivity().getPackageName(),
					cursor.getString(CACHED_COUNTRY_COLUMN_INDEX));
			String minPrice = cursor.getString(CACHED_MIN_RATE_COLUMN_INDEX);
			// Chargeability decides whether the flag and the rate are both shown or both hidden.
			final boolean isChargeable = Utils.isChargeablePrice(minPrice);

			cache.flagView.setVisibility(isChargeable ? View.VISIBLE : View.GONE);
			cache.rateView.setVisibility(isChargeable ? View.VISIBLE : View.GONE);

			if(isChargeable) {
				cache.flagView.setImageResource(resId);
				String currency = cursor.getString(CACHED_CURRENCY_COLUMN_INDEX);
				String freeStr  = context.getResources().getString(R.string.free);
				minPrice = Utils.getLocalizedMoneyStringForPotentiallyFreeCalls(minPrice, currency, freeStr);
				cache.rateView.setText(minPrice);
			}

			cache.photoView.setVisibility(View.VISIBLE);

			// A photo id of 0 or less means the contact has no photo.
			if (photoId <= 0) {
				cache.photoView.setImageDrawable(mDrawableNoPhoto);
			} else {
				// A cached entry is used even if its bitmap was reclaimed, so that photo is not
				// requested again. Only a missing entry shows the placeholder and queues a load.
				final SoftReference<Bitmap> ref = mBitmapCache.get(photoId);
				if (ref != null) {
					// Bitmap may be null here and it's ok!
					cache.photoView.setImageBitmap(ref.get());
				} else {
					cache.photoView.setImageDrawable(mDrawableNoPhoto);
					((ContactListActivity) getActivity()).requestImageLoad(photoId);
				}
			}
		}

		private void findAndCacheViews(View view) {
			// One holder per row view; its name buffer is reused across binds.
			final ContactListItemCache cache = new ContactListItemCache();
			cache.nameView = (TextView)view.findViewById(R.id.name);
			cache.userMarker = view.findViewById(R.id.user_marker);
			cache.flagView = (ImageView)view.findViewById(R.id.country_flag);
			cache.rateView = (TextView)view.findViewById(R.id.call_rate);
			cache.photoView = (ImageView)view.findViewById(R.id.noQuickContactPhoto);
			view.setTag(cache);
		}

		@Override
		public void onScrollStateChanged(AbsListView listView, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
							 int totalItemCount) {
		}

		/**
		 * A null cursor clears the index. Otherwise the position array is reused when the section
		 * count is unchanged, and every slot is reset to -1, meaning not yet computed.
		 */
		private void updateIndexer(Cursor cursor) {
			if (cursor == null) {
				mSectionIndexer = null;
				mSectionPositions = null;
			} else {
				mSectionIndexer = new AlphabetIndexer(cursor, DISPLAY_NAME_COLUMN_INDEX, mAlphabet);
				int sections = mSectionIndexer.getSections().length;
				if (mSectionPositions == null || mSectionPositions.length != sections) {
					mSectionPositions = new int[sections];
				}
				for (int i = 0; i < sections; i++) {
					mSectionPositions[i] = -1;
				}
			}
		}

		@Override
		public Object[] getSections() {
			return mSectionIndexer != null ? mSectionIndexer.getSections() : null;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Section start positions are computed lazily and memoized; an out-of-range index or a
			// missing indexer yields -1.
			int position;

			if (mSectionIndexer == null || sectionIndex < 0
					|| sectionIndex >= mSectionPositions.length) {
				position = -1;
			} else {
				position = mSectionPositions[sectionIndex];
				if (position == -1) {
					position = mSectionPositions[sectionIndex] =
							mSectionIndexer.getPositionForSection(sectionIndex);
				}
			}
			return position;
		}

		@Override
		public int getSectionForPosition(int position) {
			int start = 0;
			int end = mSectionPositions.length;

			while (start != end) {
				int pivot = start + (end - start) / 4;
				int pos = getPositionForSection(pivot);

				if (pos <= position) {
					start = pivot + 1;
				} else {
					end = pivot;
				}
			}

			// The last section that starts at or before the given position.
			return start - 1;
		}
	}

	static final class ContactListItemCache {
		public TextView nameView;
		public View userMarker;
		public ImageView flagView;
		public TextView rateView;
		public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		public ImageView photoView;
	}
}
