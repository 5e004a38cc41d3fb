/*
 * Acts as an injected singleton that hands out named private SharedPreferences files, or the app's
 * default preferences, for the context it was given.
 */
package com.obririo.voip.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.jetbrains.annotations.NotNull;

@Singleton
public class SharedPreferencesHolder {

    private Context mContext;

    @Inject
    public SharedPreferencesHolder(Context context) {
        mContext = context;
    }

    public SharedPreferences get(@NotNull String preferencesName) {
        // MODE_PRIVATE limits access to the file to the calling app.
        return mContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

}
