package com.obririo.voip.pjsip;

import com.google.inject.Singleton;

/**
 * Holds the pjsip layer's IAppAccessor. One instance is created eagerly when the class loads.
 */
@Singleton
public class AppAccessories {
	private static AppAccessories instance = new AppAccessories();
	/**
	 * Null until setAccessor is called.
	 */
	private IAppAccessor mAccessor;

	public static AppAccessories getInstance() {
		return instance;
	}

	public void setAccessor(IAppAccessor accessor) {
		mAccessor = accessor;
	}

	/**
	 * Package-private: only the pjsip classes read the accessor.
	 */
	IAppAccessor getAccessor() {
		return mAccessor;
	}
}
