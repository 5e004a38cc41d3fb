/*
 * Turns proximity sensor readings into calls to lock or unlock the screen. enable and disable
 * register and unregister this listener, and they do nothing when the device has no proximity
 * sensor. The first reading after construction is dropped, and each later reading calls exactly
 * one of the two callbacks.
 */
package com.obririo.voip.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ProximityHandler implements SensorEventListener{

    public interface Callback{
        void lockScreen();
        void unlockScreen();
    }

    private static final float PROXIMITY_THRESHOLD = 5.0f;

    private Callback callback;
    private SensorManager sensorManager;
    private Sensor proximity;
    /**
     * This is cleared on the first event and never set again, so re-enabling does not skip another
     * reading.
     */
    private boolean ignoreFirst;

    public ProximityHandler(Callback callback, SensorManager sensorManager){
        this.callback = callback;
        this.sensorManager = sensorManager;
        proximity = sensorManager.getDefaultSensor (Sensor.TYPE_PROXIMITY);
        ignoreFirst = true;
    }

    public void enable(){
        if(proximity != null){
            sensorManager.registerListener (this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void disable(){
        if (proximity != null)
        {
                sensorManager.unregisterListener (this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if(ignoreFirst){
            ignoreFirst = false;
        }
        else{
            float distance = sensorEvent.values[0];
            // A reading counts as near when it is non-negative, below 5 and below the sensor's
            // maximum range. For example, 3.0 with a range of 5.0 locks, while 5.0 unlocks.
            if ((distance >= 0.0) && (distance < PROXIMITY_THRESHOLD) && (distance < sensorEvent.sensor.getMaximumRange ()))
            {
                callback.lockScreen();
            }
            else{
                callback.unlockScreen();
            }
        }
    }
}
