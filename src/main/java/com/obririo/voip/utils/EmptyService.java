/*
 * Provides a bare service that returns null from onBind, so it cannot be bound, and adds no other
 * behavior.
 */
package com.obririo.voip.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EmptyService extends Service{

    public EmptyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
