/*
 * Holds a list of store product entries. It is built either from JSON through Gson, which fills
 * the private field by reflection, or directly from a list. The no-argument constructor leaves the
 * list null, so getProductsList can return null.
 */
package com.cynenia.phone.purchases;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

public class StoreProductsList {
	private List<StoreProductInfo> storeProducts;

	static public StoreProductsList fromGsonString(String gsonList) {
		Gson gson = new Gson();
		return gson.fromJson(gsonList, StoreProductsList.class);
	}
	
	/**
	 * Collections.emptyList is immutable, so callers must not add to the list this instance
	 * returns.
	 */
	static public StoreProductsList createEmptyList() {
		return new StoreProductsList(Collections.<StoreProductInfo>emptyList());
	}
	
	public StoreProductsList(){
		storeProducts = null;
	}
	public StoreProductsList(List<StoreProductInfo> list){
		storeProducts = list;
	}

	public List<StoreProductInfo> getProductsList(){
		return storeProducts;
	}
};
