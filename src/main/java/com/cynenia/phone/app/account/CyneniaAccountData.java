/*
 * Keeps the signed-in account's credentials and a few account settings in memory and in the
 * default SharedPreferences. The username and password are encrypted with a key built from device
 * hashes and Base64-encoded before they are stored. The constructor loads every value from
 * preferences, then registers with the SIP data provider so each SIP load re-checks the active
 * cynenia alias against the visible lines. The persisting setters update the in-memory field
 * first, write the preference with apply, and then notify the data-change listeners; reset and
 * setIsLoggedOut write without notifying.
 */
package com.cynenia.phone.app.account;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.account.SipAccountData;
import com.obririo.voip.account.SipAccountDataProvider;
import com.obririo.voip.utils.Crypto;
import com.obririo.voip.utils.SharedPreferencesHolder;
import com.obririo.voip.utils.Strings;
import com.obririo.voip.utils.logging.PtLog;
import com.cynenia.phone.utils.CyneniaAppInfo;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the login credentials, stored encrypted and Base64-encoded in the default preferences.
 * Also holds the active cynenia alias, the local phone number and the logged-out flag.
 */
@Singleton
public class CyneniaAccountData
{
    public static final String TAG = CyneniaAccountData.class.getSimpleName();

    public interface IAccountDataChangeListener
    {
        void onAccountDataChanged();
    }

    private static final String PREF_USERNAME = "account_data.username";
    private static final String PREF_PASSWORD = "account_data.password";
    private static final String PREF_ACTIVE_CYNENIA_ALIAS = "account_data.active_cynenia";
    private static final String PREF_LOCAL_PHONE_NUMBER = "account_data.local_phone_number";

    /**
     * Public so other code can use the same key; written by setIsLoggedOut and read once in the
     * constructor.
     */
    public static final String PREF_IS_LOGGED_OUT = "account_data.is_logged_out";

    private SharedPreferences mPreferences;
    /**
     * Shared by all instances and built on first use from two device hashes, so the stored
     * ciphertext depends on those hashes.
     */
    private static byte[] sKey;

    private final Set<IAccountDataChangeListener> mDataChangeListeners = new HashSet<IAccountDataChangeListener>();
    private String mUsername;
    private String mPassword;
    private String mActiveCynenia;
    private String mLocalPhoneNumber;
    /**
     * Held only in memory: it is never written to preferences and does not survive a restart.
     */
    private String mDeferredCynenia;
    private boolean mIsLoggedOut;

    @Inject
    private CyneniaAccountData(SharedPreferencesHolder preferencesHolder, CyneniaSipDataProvider sipDataProvider)
    {
        mPreferences = preferencesHolder.getDefaultPreferences();

        // mPreferences must be set before these two calls, since both read and decrypt the stored
        // values; a missing key or a failed decryption leaves the field null.
        mUsername = getUsername();
        mPassword = getPassword();
        mActiveCynenia = mPreferences.getString(PREF_ACTIVE_CYNENIA_ALIAS, null);
        mIsLoggedOut = mPreferences.getBoolean(PREF_IS_LOGGED_OUT, false);
        mLocalPhoneNumber = mPreferences.getString(PREF_LOCAL_PHONE_NUMBER, null);

        //Validate active number if sip info updated
        sipDataProvider.addDataChangeListener(new SipAccountDataProvider.IDataChangeListener()
        {
            @Override
            public void onSipAccountDataLoaded(SipAccountData aSipAccountData)
            {
                // The cast relies on CyneniaSipDataProvider creating only CyneniaSipAccountData.
                CyneniaSipAccountData cyneniaData = (CyneniaSipAccountData) aSipAccountData;
                // Runs when no alias is active or the active one is no longer among the visible
                // vumbers. It then picks the first cynenia, and HashSet order makes that choice
                // arbitrary. With no vumbers it clears the alias.
                if (!hasActiveCynenia() || !cyneniaData.containsCynenia(getActiveCyneniaAlias()))
                {
                    Set<CyneniaInfo> vumbers = cyneniaData.getVumbers();
                    if (vumbers.isEmpty())
                    {
                       // Passing null to putString removes the preference key, and listeners are
                       // still notified.
                       setActiveCyneniaAlias(null);
                    }
                    else
                    {
                        setActiveCyneniaAlias(vumbers.iterator().next().getAlias());
                    }
                }
            }

            @Override public void onSipAccountDataChanged(SipAccountData aSipAccountData)
            {
            }

            @Override public void onSipAccountUpdateFailed(Throwable aError)
            {
            }
        });
    }

    /**
     * Add listener that listen for CyneniaAccountData changes.
     *
     * @param listener to be added
     */
    public void addDataChangeListener(IAccountDataChangeListener listener)
    {
        synchronized (mDataChangeListeners)
        {
            mDataChangeListeners.add(listener);
        }
    }

    /**
     * Remove data change listener
     *
     * @param listener to be removed
     */
    public void removeDataChangeListener(IAccountDataChangeListener listener)
    {
        synchronized (mDataChangeListeners)
        {
            mDataChangeListeners.remove(listener);
        }
    }

    /**
     * Notify data changes
     */
    public void notifyDataChanged()
    {
        synchronized (mDataChangeListeners)
        {
            // Listeners run on the caller's thread with the set locked, so one must not add or
            // remove listeners inside onAccountDataChanged.
            for (IAccountDataChangeListener listener : mDataChangeListeners)
            {
                listener.onAccountDataChanged();
            }
        }
    }

    /**
     * True only when both are null; for example, a stored username with a missing password counts
     * as not empty.
     */
    public boolean isEmpty()
    {
        return mUsername == null && mPassword == null;
    }

    /**
     * Reset credentials
     */
    public void reset()
    {
        mUsername = null;
        mPassword = null;
        mActiveCynenia = null;
        mLocalPhoneNumber = null;

        // Clears every key in the default preferences, not only the account_data ones.
        // mIsLoggedOut and mDeferredCynenia keep their in-memory values.
        mPreferences.edit().clear().apply();
    }

    public void setCredentials(String username, String password)
    {
        // username must be non-null. A different user wipes all stored account data first, while
        // the same user keeps the active cynenia and phone number.
        if (!username.equals(getUsername())) { reset(); }

        String encUsername = null;
        try
        {
            // Base64.DEFAULT ends its output with a newline, which trim drops before storage.
            encUsername = Base64.encodeToString(Crypto.encrypt2(username, getKey()), Base64.DEFAULT).trim();
        }
        catch (Throwable error)
        {
            // On failure the value stays null, and saving null removes the stored key while the
            // in-memory username is still set.
            PtLog.error(TAG, "Failed to encrypt username", error);
        }

        String encPassword = null;
        try
        {
            encPassword = Base64.encodeToString(Crypto.encrypt2(password, getKey()), Base64.DEFAULT).trim();
        }
        catch (Throwable error)
        {
            PtLog.error(TAG, "Failed to encrypt password", error);
        }

        mUsername = username;
        mPassword = password;

        saveCredentials(encUsername, encPassword);
        // Fires once per call; reset, when it runs above, does not notify on its own.
        notifyDataChanged();
    }

    /**
     * Requires a current username, since setCredentials calls equals on it. When it matches the
     * stored username, reset is skipped and the alias and phone number remain; the empty password
     * is still encrypted and stored, so isEmpty stays false.
     */
    public void resetPassword()
    {
        setCredentials(mUsername, "");
    }

    /**
     * Decrypts from preferences on every call instead of returning mUsername; any exception is
     * logged and yields null.
     */
    public String getUsername()
    {
        String username = null;
        try
        {
            String encUsername = loadEncryptedUsername();

            if (encUsername != null)
            {
                username = Crypto.decrypt2(Base64.decode(encUsername, Base64.DEFAULT), getKey());
            }
        }
        catch (Throwable error)
        {
            PtLog.error(TAG, error);
        }

        return username;
    }

    public String getPassword()
    {
        String password = null;
        try
        {
            String encPassword = loadEncryptedPassword();

            if (encPassword != null)
            {
                password = Crypto.decrypt2(Base64.decode(encPassword, Base64.DEFAULT), getKey());
            }
        }
        catch (Throwable error)
        {
            PtLog.error(TAG, error);
        }

        return password;
    }

    public boolean hasActiveCynenia()
    {
        return Strings.hasContent(mActiveCynenia);
    }

    public void setActiveCyneniaAlias(@Nullable String activeCyneniaAlias)
    {
        mActiveCynenia = activeCyneniaAlias;
        // The field changes first so readers see the new alias at once, and apply writes the
        // preference asynchronously.
        mPreferences.edit().putString(PREF_ACTIVE_CYNENIA_ALIAS, activeCyneniaAlias).apply();
        notifyDataChanged();
    }

    public String getActiveCyneniaAlias()
    {
        return mActiveCynenia;
    }

    /**
     * Get the user's local phone number.
     *
     * @return The user's local phone number.
     */
    public String getLocalPhoneNumber()
    {
        return mLocalPhoneNumber;
    }

    /**
     * Set the user's local phone number.
     */
    public void setLocalPhoneNumber(String localPhoneNumber)
    {
        mLocalPhoneNumber = localPhoneNumber;
        mPreferences.edit().putString(PREF_LOCAL_PHONE_NUMBER, localPhoneNumber).apply();
        notifyDataChanged();
    }

    public void setDeferredCynenia(String deferredCynenia)
    {
        mDeferredCynenia = deferredCynenia;
    }

    public String getDeferredCynenia()
    {
        return mDeferredCynenia;
    }

    public boolean isLoggedOut()
    {
        return mIsLoggedOut;
    }

    public void setIsLoggedOut(boolean isLoggedOut)
    {
        mIsLoggedOut = isLoggedOut;
        // Persists without notifying the data-change listeners.
        mPreferences.edit().putBoolean(PREF_IS_LOGGED_OUT, mIsLoggedOut).apply();
    }

    private void saveCredentials(String username, String password)
    {
        // Both keys go in one editor, so they are applied together.
        mPreferences.edit().putString(PREF_USERNAME, username).putString(PREF_PASSWORD, password).apply();
    }

    @Nullable
    private String loadEncryptedUsername()
    {
        return mPreferences.getString(PREF_USERNAME, null);
    }

    @Nullable
    private String loadEncryptedPassword()
    {
        return mPreferences.getString(PREF_PASSWORD, null);
    }

    /**
     * Built once per process and reused; the class never clears it.
     */
    private static byte[] getKey()
    {
        if (sKey == null)
        {
            sKey = generate();
        }

        return sKey;
    }

    private static byte[] generate()
    {
        // 16 bytes: ByteBuffer writes each long big-endian, with the GUID hash in bytes 0 to 7 and
        // the Android ID hash in bytes 8 to 15.
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.putLong(CyneniaAppInfo.getInstance().getGUIDHash());
        bb.putLong(CyneniaAppInfo.getInstance().getAndroidIdHash());
        return bb.array();
    }

}
