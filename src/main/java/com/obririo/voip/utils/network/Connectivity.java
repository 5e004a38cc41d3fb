/*
 * Tracks the device's network state and notifies registered listeners when it changes. init
 * registers a broadcast receiver for connectivity changes and deinit removes it. The receiver
 * classifies the reported network as unavailable, WiFi, or low- or high-speed mobile, then pushes
 * the result through fireOnConnectivityChanged, which stores it in networkType and calls each
 * listener. New listeners receive the stored type at once.
 */
package com.obririo.voip.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.google.inject.Inject;
import com.obririo.voip.Initializable;
import com.obririo.voip.utils.logging.PtLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Connectivity implements Initializable {
	private final static String TAG = Connectivity.class.getSimpleName();
    private final static int NETWORK_TYPE_IDEN = 11;

	@Inject
    Context context;

	@Inject
	ConnectivityManager connectivityManager;

    /**
     * Mobile subtypes classified as low speed. NETWORK_TYPE_UNKNOWN is included, so a network
     * reporting no subtype counts as low speed.
     */
    private static Set<Integer> MOBILE_LOW_SPEED = new HashSet<Integer>();

    static {
        MOBILE_LOW_SPEED.add(TelephonyManager.NETWORK_TYPE_GPRS);
        MOBILE_LOW_SPEED.add(TelephonyManager.NETWORK_TYPE_EDGE);
        MOBILE_LOW_SPEED.add(TelephonyManager.NETWORK_TYPE_CDMA);
        // iDEN (Nextel) network
        MOBILE_LOW_SPEED.add(NETWORK_TYPE_IDEN);
        MOBILE_LOW_SPEED.add(TelephonyManager.NETWORK_TYPE_UNKNOWN);
    }

    /**
     * Every type except NotAvailable counts as available, and both mobile types set the mobile
     * flag.
     */
    public enum NetworkType {
        NotAvailable(false, false),
        WiFi(true, false),
        /**
         * Edge, Cdma, Gprs
         */
        MobileLowSpeed(true, true),
        /**
         * 3G, 4G
         */
        MobileHighSpeed(true, true);

        private boolean networkAvailable;
        private boolean mobile;
        
        NetworkType(boolean networkAvailable, boolean mobile) {
            this.networkAvailable = networkAvailable;
            this.mobile = mobile;
        }
        
        public boolean isNetworkAvailable() {
            return networkAvailable;
        }
        
        public boolean isMobile() {
            return mobile;
        }
    }
	
	private final List<Listener> listeners = new ArrayList<Connectivity.Listener>();

    /**
     * Last type delivered to listeners; it changes only inside fireOnConnectivityChanged, under
     * the listeners lock.
     */
    protected NetworkType networkType = NetworkType.NotAvailable;

	private ConnectivityReceiver receiver_;
	
	public interface Listener {
		public void onNetworkConnectivityChanged(NetworkType networkType);
	}

    /**
     * Guice fills the context and connectivityManager fields after construction, so they can't be
     * used in the constructor. init must run before deinit, which unregisters the receiver that
     * init creates.
     */
    @Inject
    protected Connectivity() {
    }

    @Override
    public void init() {
        receiver_ = new ConnectivityReceiver();
        
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver_, intentFilter);
    }

    @Override
    public void deinit() {
        context.unregisterReceiver(receiver_);
    }

    /**
     * Listeners are called while the lock is held, so a slow listener delays addListener,
     * removeListener and other notifications.
     */
    protected void fireOnConnectivityChanged(NetworkType networkType) {
	    synchronized (listeners) {
	        this.networkType = networkType; 
	        for(Listener listener : listeners) {
	            listener.onNetworkConnectivityChanged(networkType);
	        }
        }
	}
	
	public void addListener(Listener listener) {
		synchronized (listeners) {
	        // A listener that is already present is neither added again nor notified.
	        if(!listeners.contains(listener)) {
	            listeners.add(listener);
	            listener.onNetworkConnectivityChanged(networkType);
	        }
        }
	}
	
	public void removeListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
        }
	}
    
    public boolean isNetworkAvailable() {
        return getNetworkType().isNetworkAvailable();
    }
	
	/**
	 * Any connected or connecting type other than WiFi is treated as mobile and split by subtype:
	 * EDGE lands in MobileLowSpeed, while LTE, which is absent from the set, gives
	 * MobileHighSpeed. A disconnected or missing network gives NotAvailable.
	 */
	private NetworkType getNetworkType(NetworkInfo ni) {
		if (ni == null) {
            return NetworkType.NotAvailable;
		}
        int subType = ni.getSubtype();
        if (ni.isConnectedOrConnecting()) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WiFi;
            } else {
                PtLog.debugf(TAG, "Mobile network type: %s", ni.getSubtypeName());
                return MOBILE_LOW_SPEED.contains(subType) ? NetworkType.MobileLowSpeed : NetworkType.MobileHighSpeed;
            }
        } else {
            return NetworkType.NotAvailable;
        }
	}

    public NetworkType getNetworkType() {
        // Queries the system only; the stored field and the listeners are updated by the
        // receiver.
        return getNetworkType(connectivityManager.getActiveNetworkInfo());
    }
	
	class ConnectivityReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
                NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Notifies only when the reported network is down or the stored type is
                // NotAvailable. With WiFi stored, a connected mobile report fires nothing, while
                // any disconnected report fires NotAvailable.
                if (!ni.isConnectedOrConnecting() || networkType == NetworkType.NotAvailable) {
                    PtLog.debugf(TAG, "isConnectedOrConnecting = %b", ni.isConnectedOrConnecting());
                    PtLog.debugf(TAG, "Network Type: %s", ni.getTypeName());
                    fireOnConnectivityChanged(getNetworkType(ni));
                }
            }   
		}
	}
}
