/*
 * Keeps one process-wide IAppAccessor in a statically created instance so code in this package can
 * reach the host application; getAccessor returns null until setAccessor is called.
 */
package com.obririo.voip.xmpp;

import com.google.inject.Singleton;

@Singleton
public class AppAccessories {
    private static AppAccessories instance = new AppAccessories();
    private IAppAccessor mAccessor;

    public static AppAccessories getInstance() {
        return instance;
    }

    public void setAccessor(IAppAccessor accessor) {
        mAccessor = accessor;
    }

    IAppAccessor getAccessor() {
        return mAccessor;
    }
}
