/*
 * Holds one contact match as the backend server returns it, filled by Gson through the
 * @SerializedName keys, or built directly through the constructor or createDeleteRecord. Identity
 * in equals and hashCode rests on uid, the two names and the contact type and value, not on flag,
 * rates or the normalized value. Rate and normalized value are set only when Gson fills the
 * record, because the constructor does not assign them.
 */
package com.cynenia.phone.contacts;

import com.google.gson.annotations.SerializedName;
import com.obririo.voip.utils.Strings;

/**
 * 'Found' contact record fetched from the backend server.
 **/
@SuppressWarnings("UnusedDeclaration")
public class ContactMatchRecord {

    /**
     * Carries only the uid and the "delete" flag, so the names and contact fields are null and
     * isCallable is false.
     */
    public static ContactMatchRecord createDeleteRecord(long id) {
        return new ContactMatchRecord(id, null, null, null, null, "delete");
    }

    @SerializedName("uid")
	private long uid;
	@SerializedName("flag")
	private String flag;
	@SerializedName("firstname")
	private String firstname;
	@SerializedName("lastname")
	private String lastname;
	@SerializedName("contactType")
	private String contactType;
	@SerializedName("contactValue")
	private String contactValue;
    @SerializedName("contactValueNormalized")
	private String normalizedValue;
	@SerializedName("rate")
	private String rate;
	@SerializedName("ratepstn")
	private String ratepstn;

	/**
	 * Leaves normalizedValue, rate and ratepstn null, so hasNormalizedValue and isCallable both
	 * return false for a record built here.
	 */
	public ContactMatchRecord(long uid, String firstName, String lastName, String contactType, String contactValue, String flag) {
		this.uid = uid;
		this.firstname = firstName;
        this.lastname = lastName;
        this.contactType = contactType;
        this.contactValue = contactValue;
        this.flag = flag;
	}

	public long getUid() {
		return uid;
	}

	public String getFirstname() {
		return firstname;
	}

    public String getLastname() {
        return lastname;
    }

    public String getContactType() {
		return contactType;
	}

	public String getContactValue() {
		return contactValue;
	}

	public String getCallRate() {
		return rate;
	}

    public String getCallRatePSTN() {
		return ratepstn;
	}

    public boolean hasNormalizedValue() {
        return normalizedValue != null;
    }

    public String getNormalizedValue() {
        return normalizedValue;
    }

    /**
     * Depends on rate alone; a record with only ratepstn set still counts as not callable.
     */
    public boolean isCallable() {
        return Strings.hasContent(rate);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContactMatchRecord that = (ContactMatchRecord) o;

        // Each ternary treats two nulls as equal and a null against a non-null as unequal, so two
        // records with the same uid and both names null still match.
        return uid == that.uid &&
            !(contactType != null ? !contactType.equals(that.contactType) : that.contactType != null) &&
            !(contactValue != null ? !contactValue.equals(that.contactValue) : that.contactValue != null) &&
            !(firstname != null ? !firstname.equals(that.firstname) : that.firstname != null) &&
            !(lastname != null ? !lastname.equals(that.lastname) : that.lastname != null);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit uid into 32 bits by xoring its halves; for uid 5 the high half is 0 and
        // the result is 5.
        int result = (int) (uid ^ (uid >>> 32));
        // Mixes in the same four fields that equals compares, with null counting as 0, so equal
        // records always hash alike.
        result = 31 * result + (firstname != null ? firstname.hashCode() : 0);
        result = 31 * result + (lastname != null ? lastname.hashCode() : 0);
        result = 31 * result + (contactType != null ? contactType.hashCode() : 0);
        result = 31 * result + (contactValue != null ? contactValue.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ContactMatchRecord{" +
            "uid=" + uid +
            ", flag='" + flag + '\'' +
            ", firstname='" + firstname + '\'' +
            ", lastname='" + lastname + '\'' +
            ", contactType='" + contactType + '\'' +
            ", contactValue='" + contactValue + '\'' +
            ", matchingResult='" + normalizedValue + '\'' +
            ", callRate='" + rate + '\'' +
            ", callRatePSTN='" + ratepstn + '\'' +
            '}';
    }
}
