package com.cynenia.phone.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

public final class ContactUtils {
    private static final String[] PHOTO_PROJECTION = { ContactsContract.CommonDataKinds.Photo.PHOTO };

    private ContactUtils() {
    }

    /**
     * Decodes the photo stored in the system contacts data row photoId (a Contacts.PHOTO_ID).
     * Returns null when there is no such row or it holds no picture.
     */
    public static Bitmap loadContactPhoto(Context context, long photoId, BitmapFactory.Options options) {
        if (photoId <= 0) return null;
        Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId), PHOTO_PROJECTION, null, null, null);
        if (cursor == null) return null;
        try {
            byte[] data = cursor.moveToFirst() ? cursor.getBlob(0) : null;
            return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } finally {
            cursor.close();
        }
    }
}
