/*
 * A Guice singleton Connectivity that decides whether the current network is allowed by the user's
 * connection-type setting. init() must run after injection. It runs the base init, reads the
 * setting and registers for preference changes. When the allowed-connection-type key changes, it
 * recomputes the rule and fires a connectivity-changed event with the current network type.
 */
package com.cynenia.phone.utils;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.obririo.voip.Initializable;
import com.obririo.voip.utils.network.Connectivity;
import com.cynenia.phone.CyneniaApplicationSettings;

@Singleton
public class CyneniaConnectivity extends Connectivity implements Initializable, SharedPreferences.OnSharedPreferenceChangeListener {

    public enum AllowedNetworkType {
        WIFI_ONLY,
        WIFI_OR_3G,
    }

    @Inject
    private CyneniaApplicationSettings mAppSettings;

    private AllowedNetworkType allowedNetworkType;

    /**
     * Instantiated by Guice; setup happens in <code>init</code>.
     */
    @Inject
    CyneniaConnectivity() { }

    @Override
    public void init() {
        super.init();
        setupAllowedNetworkType();
        mAppSettings.addPreferencesListener(this);
    }

    public void setupAllowedNetworkType() {
        String allowedValue = mAppSettings.getAllowedConnectionType();
        // The stored value is parsed as an integer. "0" allows Wi-Fi or mobile, and any other
        // number means Wi-Fi only. A non-numeric value throws NumberFormatException.
        allowedNetworkType = Integer.parseInt(allowedValue) == 0 ? AllowedNetworkType.WIFI_OR_3G : AllowedNetworkType.WIFI_ONLY;
    }

    public boolean isAllowedNetworkType() {
        // Non-mobile networks always pass, while mobile networks pass only under WIFI_OR_3G.
        return !networkType.isMobile() || allowedNetworkType == AllowedNetworkType.WIFI_OR_3G;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("settings.connect.allowed_connection_type".equals(key)) {
            setupAllowedNetworkType();
            fireOnConnectivityChanged(getNetworkType());
        }
    }
}
