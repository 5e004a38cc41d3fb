/*
 * Declares a static setDefaults method whose body does nothing.
 */
package com.cynenia.phone.app;

public class GlobalVariables {

	public static void setDefaults(){
	}
}
