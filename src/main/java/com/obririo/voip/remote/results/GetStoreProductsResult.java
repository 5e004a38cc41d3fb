/*
 * Keeps the productsList element's text as one unparsed string; splitting or decoding it is left
 * to callers.
 */
package com.obririo.voip.remote.results;

public class GetStoreProductsResult extends ApptalkResult {
	private String productsListStr;
	
	public GetStoreProductsResult(String productsListStr, String resultCode, String resultMessage) {
		super(resultCode, resultMessage);
		
		this.productsListStr = productsListStr;
	}
	
	public String getProductsListStr() {
		return productsListStr;
	}
}
