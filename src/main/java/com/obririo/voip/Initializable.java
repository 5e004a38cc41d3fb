/*
 * Declares two no-argument methods, init and deinit, for implementers to provide.
 */
package com.obririo.voip;

public interface Initializable
{
    void init();


    void deinit();
}
