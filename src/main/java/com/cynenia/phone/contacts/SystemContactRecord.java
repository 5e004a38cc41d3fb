/*
 * Builds an in-memory copy of one system contact: the name, photo and favorite fields come from a
 * cursor row through setData, and each phone or other item is appended with addItem. Items keep
 * insertion order in an ArrayList, and that order decides both the fallback display name and the
 * hash. The hash covers names, photo, favorite flag and item values but not the id, so it changes
 * whenever the contact's content does.
 */
package com.cynenia.phone.contacts;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A System Contact together with its items (e.g. phone numbers).
 **/
public class SystemContactRecord {

    private final Collection<Item> mItems = new ArrayList<Item>();

    private final long mId;
    private String mFirstName;
    private String mLastName;
    private String mDisplayName;
    private int mPhotoId;
    private int mIsFavorite;

    /**
     * Maps the mime type to an int before storing, so only the phone mime type is kept as 1 and
     * every other type becomes -1.
     */
    public void addItem(String mimeType, String value, int itemType) {
        mItems.add(new Item(
                getContactItemMimeTypeIntByGlobalMimeType(mimeType),
                value,
                itemType
        ));
    }

	private static int getContactItemMimeTypeIntByGlobalMimeType(String mime) {
		int result;
		if ("vnd.android.cursor.item/phone_v2".equals(mime)) {
			result = 1;
		} else {
			result = -1;
		}
		return result;
	}
	
	public SystemContactRecord(long id) {
	    mId = id;
	    mDisplayName = null;
	}

    /**
     * Reads columns 1 to 5 of the current row in a fixed order, so the caller's projection must
     * list first name, last name, display name, photo id and favorite in those positions with the
     * cursor already moved to a row.
     */
    public void setData(Cursor dataCursor) {
        mFirstName = dataCursor.getString(1);
        mLastName = dataCursor.getString(2);
        mDisplayName = dataCursor.getString(3);
        mPhotoId = dataCursor.getInt(4);
        mIsFavorite = dataCursor.getInt(5);
    }

    /**
     * Returns the live list, so changes made through it change this record and its hash.
     */
    public Collection<Item> getItems() {
        return mItems;
    }

    public long getId() {
		return mId;
	}

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getDisplayName() {
        // Falls back to the first item's value, then to "Unknown"; a contact with no display name
        // and items "+100" and "+200" shows "+100".
        if (mDisplayName == null) {
            String nameFromItems = getDisplayNameFromItems();
            return nameFromItems == null ? "Unknown" : nameFromItems;
        }
        return mDisplayName;
    }

    public int getPhotoId() {
        return mPhotoId;
    }

    public int getFavorite() {
        return mIsFavorite;
    }

    private String getDisplayNameFromItems() {
        if (mItems.isEmpty()) {
            return null;
        }
        Item firstItem = mItems.iterator().next();
        return firstItem.value;
    }

    public boolean hasContent() {
        return !mItems.isEmpty();
    }

    @Nullable
    public Item getItemByItemValue(@NotNull String phoneNumber) {
        Item result = null;
        for (Item item : mItems) {
            if (phoneNumber.equals(item.value)) {
                result = item;
                break;
            }
        }
        return result;
    }

    @Override
	public int hashCode() {
		int result = 17;
		// Null names and a zero photo id are skipped rather than mixed in as 0, so they leave the
		// running value unchanged.
		if (mFirstName != null) {
			result = 31 * result + mFirstName.hashCode();
		}
		if (mLastName != null) {
			result = 31 * result + mLastName.hashCode();
		}
		if (mPhotoId != 0) {
			result = 31 * result + mPhotoId;
		}
		result = 31 * result + mIsFavorite;
        // Item order matters: items "a" then "b" hash differently from "b" then "a".
        for (Item item : mItems) {
            result = 31 * result + item.hashCode();
        }
        return result;
	}

    private static final String TEMPLATE = "Rec for %s (id: %d, %d items)";

    @Override
    public String toString() {
        // Prints the raw display name field, which can be "null" even when getDisplayName would
        // return a fallback.
        return String.format(TEMPLATE, mDisplayName, mId, mItems.size());
    }

    /**
     * Holds one contact detail; its hash depends only on value, so two items with the same value
     * and different types hash alike.
     */
    public static class Item {
        public final int mimeType;
        public final String value;
        public final int itemType;

        Item(int mimeType, String value, int itemType) {
            this.mimeType = mimeType;
            this.value = value;
            this.itemType = itemType;
        }

        @Override
        public int hashCode() {
            return value != null ? value.hashCode() : 0;
        }

        @Override
        public String toString() {
            return value != null ? value : super.toString();
        }
    }
}
