/*
 * Shows a contact's photo, name, company line and favourite star, read from the app's contacts
 * provider and the system contacts data table. setContactId stores the id and loads at once. The
 * view reloads again on attach and whenever the injected contacts sync reports UpdateCompleted,
 * listening only while attached. A registered TopBarWidget gets the contact's name as its caption.
 * Toggling the star writes the new state to both the system contacts and the app's own database.
 */
package com.cynenia.phone.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.R;
import com.cynenia.phone.contacts.ContactUtils;
import com.cynenia.phone.contacts.CyneniaContactsSync;
import com.cynenia.phone.data.ContactsDbUtils;
import com.cynenia.phone.data.CyneniaContactsProvider;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

public class UserInfoControl extends LinearLayout implements CyneniaContactsSync.IContactsSyncEventListener {
	public static final String TAG = UserInfoControl.class.getSimpleName();
	@Inject private CyneniaContactsSync mContactsSync;

	private TopBarWidget mTopBar = null;
	
	private ImageView mContactPhotoView;
	private TextView mNameView;
	private TextView mCompanyView;
	private CheckBox mStarView;

	/**
	 * Holds -1 until setContactId runs, and a setupInfo on attach before that queries with this
	 * id.
	 */
	private long mContactId = -1l;

	/**
	 * Photo id last shown; starting at -1 makes the first load set an image for any other photo
	 * id.
	 */
	private int latestPhotoId;

	public UserInfoControl(Context context) {
	    this(context, null);
	}
	
	public UserInfoControl(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	public UserInfoControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflate(context, R.layout.user_info_control, this);
		
		if(!isInEditMode())	{
			RoboInjector baseInjector = RoboGuice.getInjector(context);
			baseInjector.injectMembers(this);
		}
		
		mContactPhotoView = (ImageView) findViewById(R.id.photo);
		mNameView = (TextView) findViewById(R.id.name);
		mCompanyView = (TextView) findViewById(R.id.company);
		mStarView = (CheckBox) findViewById(R.id.star);

		// Hide name and company on small displays
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		int width = size.x;

		// The name needs a height above 320 px and the company a width above 320 px; a 480x320
		// screen hides the name but shows the company.
		mNameView.setVisibility(height > 320 ? View.VISIBLE : View.GONE);
		mCompanyView.setVisibility(width <= 320 ? View.GONE : View.VISIBLE);

		latestPhotoId = -1;
	}
	
	public void registerTopBarWidget(TopBarWidget topbar) {
		mTopBar = topbar;
	}
	
	/**
	 * Loads right away, so the view shows the new contact before any sync event.
	 */
	public void setContactId(long contactId) {
		mContactId = contactId;
		setupInfo();
	}
	
	private void setupInfo() {
		ContentResolver resolver = getContext().getContentResolver();
		
		// Lookup contact
		Cursor cursor = resolver.query(
				CyneniaContactsProvider.CONTACTS_CONTENT_URI, 
				new String[] {
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.PHOTO_ID,
					"is_favorite_user"
				},
				ContactsContract.Data._ID + "=?",
				new String[] { Long.toString(mContactId) },
				null);

		Cursor cOrg = null;
		try {
			// With no matching row the unknown placeholder is shown, and the finally block still
			// closes the cursor.
			if(!cursor.moveToFirst()) {
				setupUnknownContact();
				return;
			}
			
			String name = cursor.getString(0);
			int photoId = cursor.getInt(1);
			// The is_favorite_user column counts as starred only when it is exactly 1.
			boolean starred = cursor.getInt(2) == 1;

			String companyName = "";
			
			// Lookup company if there is one
			String whereClause = ContactsContract.CommonDataKinds.Organization.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Organization.MIMETYPE + " = ?";
			String[] whereParameters = new String[]{ Long.toString(mContactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
			cOrg = resolver.query(ContactsContract.Data.CONTENT_URI, null, whereClause, whereParameters, null);
			if(cOrg.moveToFirst()) {
				final int companyNameColumn = cOrg.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
				final int jobTitleColumn = cOrg.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
			
				String cName = cOrg.getString(companyNameColumn);
				String jobTitle = cOrg.getString(jobTitleColumn);
				
				// Builds "company, title" when both exist, else whichever is present: Acme and
				// Engineer give "Acme, Engineer", a title alone gives "Engineer", neither leaves
				// an empty line.
				if(cName != null) {
					companyName = cName;
				}
				
				if(jobTitle != null) {
					if(cName != null) {
						companyName += ", ";
					}
	
					companyName += jobTitle;
				}
			}
			
			if(mTopBar != null)
			{
				mTopBar.setCaption(name);
			}
			
			mNameView.setText(name);
			mCompanyView.setText(companyName);

			// Reload the photo only when it has changed
			if (photoId != latestPhotoId) {
				// An id of 0 or less means no photo, so the placeholder image is shown.
				if(photoId > 0) {
					Bitmap photo = ContactUtils.loadContactPhoto(getContext(), photoId, null);
					mContactPhotoView.setImageBitmap(photo);
				}
				else {
					mContactPhotoView.setImageResource(R.drawable.user_face_no_photo_160);
				}

				latestPhotoId = photoId;
			}
			
			mStarView.setVisibility(View.VISIBLE);
			mStarView.setChecked(starred);
			// The listener is set only for known contacts; setupUnknownContact hides the star
			// instead.
			mStarView.setOnClickListener(ON_STAR_CLICK_LISTENER);
		} finally {
			cursor.close();
			if(cOrg != null)
				cOrg.close();
		}
	}
	
	private void setupUnknownContact() {
		mNameView.setText(getResources().getString(R.string.unknown));
		mStarView.setVisibility(View.GONE);
		mContactPhotoView.setImageResource(R.drawable.user_face_no_photo_160);
	}
	
	private final OnClickListener ON_STAR_CLICK_LISTENER = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				// A CheckBox toggles before its click listener runs, so isChecked already holds
				// the new state.
				int starred = mStarView.isChecked() ? 1 : 0;
				
				ContentValues starredValues = new ContentValues();
				starredValues.put(ContactsContract.Contacts.STARRED, starred);
				// Updates the system contacts STARRED flag first, then the app database; any
				// exception is logged and the box keeps its toggled state.
				getContext().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, starredValues, ContactsContract.Contacts._ID + " = ?", new String[]{Long.toString(mContactId)});
				ContactsDbUtils.setContactFavorite(getContext(), mContactId, mStarView.isChecked());
			}
			catch (Exception ex) {
				PtLog.wtf(TAG, ex);
			}
		}
	};
	
	@Override
	public void onContactSyncEvent(CyneniaContactsSync.SyncEvent event, Object... args) {
		// Other sync events are ignored. runOnUiThread keeps the view updates on the UI thread
		// whatever thread delivers the event, and getContext() must be an Activity.
		if(event == CyneniaContactsSync.SyncEvent.UpdateCompleted) {
	    	Activity activity = (Activity)getContext();
	    	activity.runOnUiThread(new Runnable() {
	    		public void run() {
	    			setupInfo();
	    		}
	    	});
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (!isInEditMode()) {
			// Reloads first so the view is current, then listens for later updates; detaching
			// removes the listener so a detached view is not refreshed.
			setupInfo();
			mContactsSync.addSyncEventListener(this);
		}
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (!isInEditMode()) {
			mContactsSync.removeSyncEventListener(this);
		}
	}
}
