/*
 * Gson-mapped record of one entry from the server's recent-activity list. The server's string
 * codes for type, subtype and direction are converted into small integer codes on first use and
 * cached, with -1 meaning not yet computed. getCategory combines subtype and direction into the
 * category that getCategoryStr, getIsNewValue and toString read. A record's identity is the
 * server's master id alone.
 */
package com.cynenia.phone.history;

import com.google.gson.annotations.SerializedName;
import com.cynenia.phone.data.CyneniaCallLog;

import java.util.Locale;

public class RecentActivityRecord {

	public final static String TAG = RecentActivityRecord.class.getSimpleName();

	private final static String SERVER_TYPE_VOICE = "VOICE";
	private final static String SERVER_TYPE_FAX = "FAX";

	private final static String SERVER_DIRECTION_INBOUND = "INBOUND";
	private final static String SERVER_DIRECTION_OUTBOUND = "OUTBOUND";

	private final static String SERVER_SUBTYPE_MISSED = "MISSED";
	private final static String SERVER_SUBTYPE_VM = "VM";
	private final static String SERVER_SUBTYPE_ANSWERED = "ANSWERED";
	private final static String SERVER_SUBTYPE_CANCELLED = "CANCELLED";
	private final static String SERVER_SUBTYPE_BLOCKED = "BLOCKED";
	private final static String SERVER_SUBTYPE_INPROGRESS = "INPROGRESS";

	/**
	 * Each SerializedName gives the JSON key that Gson maps into the field below it.
	 */
	@SerializedName("MasterId")
	private long mMasterId;

	@SerializedName("UpdateId")
	private long mUpdateId;

	@SerializedName("Type")
	private String mType;

	@SerializedName("SubType")
	private String mSubType;

	@SerializedName("Direction")
	private String mDirection;

	@SerializedName("BilledSeconds")
	private long mBilledSeconds;

	@SerializedName("BilledMinutes")
	private long mBilledMinutes;

	@SerializedName("Recorded")
	private String mIsRecorded;

	/**
	 * Kept as text; getStartTime parses it when first asked.
	 */
	@SerializedName("StartTimeUTC")
	private String mStartTimeUtcStr;

	@SerializedName("EndTimeUTC")
	private String mEndTimeUtcStr;

	@SerializedName("ANI")
	private String mANI;

	@SerializedName("DNIS")
	private String mDNIS;

	@SerializedName("PPNAlias")
	private String mPPNAlias;

	@SerializedName("PNAlias")
	private String mPNAlias;

	@SerializedName("PublicNumber")
	private String mPublicNumber;

	@SerializedName("DestNumber")
	private String mDestNumber;

	@SerializedName("CallerIDName")
	private String mCallerIDName;

	@SerializedName("OtherPartyNumber")
	private String mOtherPartyNumber;

	@SerializedName("NewContact")
	private boolean mIsNewContact;

	@SerializedName("Filename")
	private String mFileName;

	@SerializedName("Flag")
	private long mFlag;

	@SerializedName("Label")
	private String mLabel;

	@SerializedName("Notes")
	private String mNotes;

	@SerializedName("AutoReplyText")
	private String mAutoReplyText;

	@SerializedName("MessageText")
	private String mMessageText;

	private long mStartTime = -1;

	public long getMasterId() {
		return mMasterId;
	}

	public long getStartTime() {
		// A missing or unparseable start time becomes 0 through isoStringToUnixTimeNoThrow, and
		// that 0 is cached like any other value.
		if (mStartTime == -1) {
			mStartTime = DateTimeUtils.isoStringToUnixTimeNoThrow(mStartTimeUtcStr);
		}
		return mStartTime;
	}

	private int mDirectionInt = -1;
	public int getDirection() {
		// Comparison is exact and case-sensitive, so a null value or "inbound" maps to
		// CyneniaCallLog's UNKNOWN code.
		if (mDirectionInt == -1) {
			if (SERVER_DIRECTION_INBOUND.equals(mDirection)) {
				mDirectionInt = 0; // inbound
			} else if (SERVER_DIRECTION_OUTBOUND.equals(mDirection)) {
				mDirectionInt = 1; // outbound
			} else {
				mDirectionInt = CyneniaCallLog.DbCallDirection.UNKNOWN;
			}
		}

		return mDirectionInt;
	}

	private int mTypeInt = -1;
	public int getType() {
		if (mTypeInt == -1) {
			if (SERVER_TYPE_VOICE.equals(mType)) {
				mTypeInt = 0; // voice
			} else if (SERVER_TYPE_FAX.equals(mType)) {
				mTypeInt = 1; // fax
			} else {
				mTypeInt = CyneniaCallLog.DbCallType.UNKNOWN;
			}
		}

		return mTypeInt;
	}

	private int mSubTypeInt = -1;
	/**
	 * Subtype codes follow the order of the SERVER_SUBTYPE constants, from 0 for MISSED to 5 for
	 * INPROGRESS.
	 */
	public int getSubtype() {
		if (mSubTypeInt == -1) {
			if (SERVER_SUBTYPE_MISSED.equals(mSubType)) {
				mSubTypeInt = 0; // missed
			} else if (SERVER_SUBTYPE_VM.equals(mSubType)) {
				mSubTypeInt = 1; // voicemail
			} else if (SERVER_SUBTYPE_ANSWERED.equals(mSubType)) {
				mSubTypeInt = 2; // answered
			} else if (SERVER_SUBTYPE_CANCELLED.equals(mSubType)) {
				mSubTypeInt = 3; // cancelled
			} else if (SERVER_SUBTYPE_BLOCKED.equals(mSubType)) {
				mSubTypeInt = 4; // blocked
			} else if (SERVER_SUBTYPE_INPROGRESS.equals(mSubType)) {
				mSubTypeInt = 5; // in progress
			} else {
				mSubTypeInt = CyneniaCallLog.DbCallSubtype.UNKNOWN;
			}
		}

		return mSubTypeInt;
	}

	private int mCategoryInt = -1;
	public int getCategory() {
		if (mCategoryInt == -1) {
			int subType = getSubtype();

			// Missed and voicemail subtypes take precedence over direction. For example, an
			// INBOUND record with subtype MISSED is category 2, not 0.
			if (subType == 0) {
				mCategoryInt = 2; // missed
			} else if (subType == 1) {
				mCategoryInt = 3; // voicemail
			} else {
				final int direction = getDirection();
				// Only direction 0 counts as incoming; outbound and unknown directions both become
				// outgoing. For example, ANSWERED with a null direction gives category 1.
				if (direction == 0) {
					mCategoryInt = 0; // incoming
				} else {
					mCategoryInt = 1; // outgoing
				}
			}
		}

		return mCategoryInt;
	}

	public String getCategoryStr() {
		int category = getCategory();
		String str;

		// The branches of getCategory only produce 0 to 3, so this class never reaches the default
		// label.
		switch (category) {
		case 0:
			str = "Incoming";
			break;
		case 1:
			str = "Outgoing";
			break;
		case 2:
			str = "Missed";
			break;
		case 3:
			str = "Vm";
			break;
		default:
			str = "Unknown";
			break;
		}

		return str;
	}

	public long getBilledMinutes() {
		return mBilledMinutes;
	}

	public String getANI() {
		return mANI;
	}

	public String getPublicNumber() {
		return mPublicNumber;
	}

	public String getDestNumber() {
		return mDestNumber;
	}

	public String getOtherPartyNumber() {
		return mOtherPartyNumber;
	}

	public String getFileName() {
		return mFileName;
	}

	public long getFlag() {
		return mFlag;
	}

	public String getLabel() {
		return mLabel;
	}

	/**
	 * True only for categories 2 and 3, which are missed and voicemail.
	 */
	public boolean getIsNewValue() {
		boolean res = false;

		final int category = this.getCategory();
		switch (category) {
		case 2: // missed
		case 3: // voicemail
			res = true;
			break;
		}

		return res;
	}

	public String getNotes() {
		return mNotes;
	}

	public String getMessageText() {
		return mMessageText;
	}

	@Override
	public int hashCode() {
		// The cast keeps only the low 32 bits of the id, so ids that differ only above those bits
		// share a hash. equals still tells them apart by the full id.
		return (int)mMasterId;
	}

	@Override
	public boolean equals(Object obj) {
		// Two records are equal when their master ids match, whatever their other fields hold.
		return ((obj instanceof RecentActivityRecord) 
				&& (mMasterId == ((RecentActivityRecord) obj).mMasterId)); 
	}

	/**
	 * The placeholders follow the argument order in toString: %d for the three long fields and %s
	 * for the rest.
	 */
	private final static String HISTORY_RECORD_TEMPLATE =
			"RecentActivityRecord (\n" +
					"  masterId: '%d', " + " startTime: '%s', " + " type: '%s', " + " subtype: '%s', " + " direction: '%s', " + " category: '%s', " +
					" billedSeconds: '%d', " + " ANI: '%s', " + " publicNumber: '%s', " + " otherPartyNumber: '%s', " + " destNumber: '%s', " +
					"  flag: '%d', " + " label: '%s', " + " notes: '%s', " + " fileName: '%s', " + " messageText: '%s')\n";

	@Override
	public String toString() {
		// The raw server strings are printed next to the derived category; Locale.US keeps the
		// number formatting the same on every device.
		return String.format(Locale.US, HISTORY_RECORD_TEMPLATE,
				mMasterId, mStartTimeUtcStr, mType, mSubType, mDirection, getCategoryStr(),
				mBilledSeconds, mANI, mPublicNumber, mOtherPartyNumber, mDestNumber, mFlag, mLabel,
				mNotes, mFileName, mMessageText
				);
	}
}
