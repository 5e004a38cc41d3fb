/*
 * Builds identity strings for the running app and device: a user-agent text, a comma-separated
 * parameter string, and a device id hashed from build properties and the Android id. setContext
 * must be called before the instance methods can give real values. Without a context,
 * getUserAgentStr and generateParamsString return fixed defaults, while the other methods that
 * read mContext have no such guard. generateParamsString embeds both the generated id and the full
 * user-agent string, so it calls into most of the other methods.
 */
package com.obririo.voip.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

public abstract class AppInfo {
    /**
     * Placeholders are filled in order with the app label, app version, OS release, SDK level and
     * device name.
     */
    protected static final String USER_AGENT = "%s %s/Android OS %s/API %s/%s";
    protected static final String PARAMS_STRING = "platform=Android,platform_type=Android,platform_version=%s,client_version=%s,device_id=%s,user_agent=%s";
    protected static final String DEFAULT_USER_AGENT = "Obririo/Android OS";
    protected static final String DEFAULT_LOGIN_PARAMS_STRING = "platform=Android,platform_type=Android";

    protected Context mContext;

    protected AppInfo() {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Prefers the country of the current mobile network and falls back to the country of the
     * configured locale when that is empty.
     */
    public static String getIsoCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String retVal = tm.getNetworkCountryIso();

        if (Strings.isEmpty(retVal)) {
            Locale locale = context.getResources().getConfiguration().locale;
            retVal = locale.getCountry();
        }

        return retVal;
    }

    public String getUserAgentStr() {
        if (mContext == null) {
            return DEFAULT_USER_AGENT;
        }

        return String.format(Locale.US, USER_AGENT,
                getAppLabel(), getAppVersion(), getOSVersion(), getSDKVersion(), getDeviceName());
    }

    public String generateParamsString() {
        if (mContext == null) {
            return DEFAULT_LOGIN_PARAMS_STRING;
        }

        String guid = generateGUID();

        return String.format(Locale.US, PARAMS_STRING, getOSVersion(), getAppVersion(), guid, getUserAgentStr());
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Returns only the model when it already begins with the manufacturer, so the maker is not
        // printed twice.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public String getAppLabel() {
        PackageManager pm = mContext.getPackageManager();

        return mContext.getApplicationInfo().loadLabel(pm).toString();
    }

    public String getAppVersion() {
        // Stays "unknown" when the package lookup throws NameNotFoundException.
        String ver = "unknown";

        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);

            ver = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return ver;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getSDKVersion() {
        return Build.VERSION.SDK;
    }

    /**
     * Folds thirteen build fields and the Android id into one long with the 17/31 scheme. The
     * arithmetic wraps silently on overflow, so the same inputs always give the same value, but
     * distinct inputs can collide.
     */
    public long getGUIDHash() {
        long hash = 17;
        hash = hash * 31 + Build.BOARD.hashCode();
        hash = hash * 31 + Build.BRAND.hashCode();
        hash = hash * 31 + Build.CPU_ABI.hashCode();
        hash = hash * 31 + Build.DEVICE.hashCode();
        hash = hash * 31 + Build.DISPLAY.hashCode();
        hash = hash * 31 + Build.HOST.hashCode();
        hash = hash * 31 + Build.ID.hashCode();
        hash = hash * 31 + Build.MANUFACTURER.hashCode();
        hash = hash * 31 + Build.MODEL.hashCode();
        hash = hash * 31 + Build.PRODUCT.hashCode();
        hash = hash * 31 + Build.TAGS.hashCode();
        hash = hash * 31 + Build.TYPE.hashCode();
        hash = hash * 31 + Build.USER.hashCode();
        hash = hash * 31 + getAndroidIdHash();

        return hash;
    }

    public long getAndroidIdHash() {
        String androidID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The int hash is widened to long, so a negative hash stays negative.
        return (long) androidID.hashCode();
    }

    public String generateGUID() {
        // Long.toHexString treats the value as unsigned, so a negative hash prints as 16 hex
        // digits after the "A".
        return "A" + Long.toHexString(getGUIDHash());
    }
}
