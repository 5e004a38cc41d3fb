package com.obririo.voip;

import android.app.Application;

/**
 * The defaults do nothing in load and report isLoaded as always true.
 */
public abstract class ObririoBaseApplication extends Application
{
    /**
     * Loads all dependencies of target application
     */
    public void load()
    {
    }


    /**
     * @return true if target Application is initialized and ready
     */
    public boolean isLoaded()
    {
        return true;
    }
}
