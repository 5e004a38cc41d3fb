/*
 * Holds one string constant per remote operation, grouped in the nested MockUrls interface.
 * Interface fields are implicitly public static final, so these are compile-time constants copied
 * into the code that uses them.
 */
package com.cynenia.phone.remote;

public interface CyneniaRemoteServiceConst
{
	public interface MockUrls
	{
		public final static String PREF_MOCK_GET_STATES                     = "mock_get_states";
		public final static String PREF_MOCK_GET_AREA_CODES                 = "mock_get_area_codes";
		public final static String PREF_MOCK_GET_NUMBERS_BY_AREA_CODES      = "mock_get_numbers_by_area_codes";
		public final static String PREF_MOCK_CREATE_ACCOUNT            = "mock_create_account";
		/**
		 * The value adds get_, which the constant name does not have; code using this constant
		 * only ever sees the value, so the name can be renamed without effect while changing the
		 * string cannot.
		 */
		public final static String PREF_MOCK_ALLOCATE_PUBLIC_NUMBER         = "mock_get_allocate_public_number";
		public final static String PREF_MOCK_GET_ACCOUNT_STATUS             = "mock_get_account_status";
		public final static String PREF_MOCK_VALIDATE_SUBSCRIPTION          = "mock_validate_subscription";

		public final static String PREF_MOCK_FETCH_CALL_RECORDS			 = "mock_fetch_call_records";
		public final static String PREF_MOCK_DELETE_CALL                    = "mock_delete_call";
		public final static String PREF_MOCK_DELETE_CALLS                   = "mock_delete_calls";
		public final static String PREF_MOCK_REMOVE_ACCOUNT                 = "mock_remove_account";
		public final static String PREF_MOCK_FETCH_RECENT_ACTIVITIES        = "mock_fetch_recent_activities";

		public final static String PREF_MOCK_DELETE_RECENT_ACTIVITIES       = "mock_delete_recent_activities";
		
		/**
		 * This value is the singular of the one above and differs from it by a single letter, so
		 * keep the two distinct when editing either.
		 */
		public final static String PREF_MOCK_DELETE_ALL_RECENT_ACTIVITY     = "mock_delete_recent_activity";
}
}
