/*
 * Immutable holder for one phone-number lookup. findContactDetailsByPhoneNumber fills it with the
 * contact _id, the queried number, the display name, the photo id and the matching item's type.
 */
package com.cynenia.phone.data;

public class ContactDetails {
    public final long contactId;
    public final String phoneNumber;
    public final String displayName;
    public final int photoId;
    public final int numberType;

    public ContactDetails(long contactId, String phoneNumber, String displayName, int photoId,
                          int numberType) {
        this.contactId = contactId;
        this.phoneNumber = phoneNumber;
        this.displayName = displayName;
        this.photoId = photoId;
        this.numberType = numberType;
    }
}
