/*
 * Gives the base DataDownloader a fixed Authorization header name and value and an Android
 * Context; that context comes from Guice field injection, so it is null until injection has run.
 */
package com.cynenia.phone.remote;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.cynenia.phone.Const;

@Singleton
public class CyneniaDataDownloader extends com.obririo.voip.remote.DataDownloader
{
	@Inject
	private Context mContext;

	@Override
	public String getAuthorizationHeaderName() {
		return "Authorization";
	}

	@Override
	public String getAuthorizationHeaderValue() {
		return Const.Messaging.DATA_AUTHORIZATION_HEADER_VALUE;
	}

	@Override
	protected Context getContext() {
		return mContext;
	}

}
