/*
 * An eagerly created singleton AppInfo whose generateGUID returns the same fixed string on every
 * call.
 */
package com.cynenia.phone.utils;

import com.obririo.voip.utils.AppInfo;

public class CyneniaAppInfo extends AppInfo {

	private static CyneniaAppInfo instance = new CyneniaAppInfo();

	private CyneniaAppInfo() {
		
	}
	
	public static CyneniaAppInfo getInstance() {
		return instance;
	}
	
	@Override
	public String generateGUID() {
		return "123";
	}
	

}
