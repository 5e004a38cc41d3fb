/*
 * Fills a caller-supplied map from single objects, collections or arrays. Each entry is keyed by
 * the subclass's getKey, and its value is getValue, which is the object itself unless overridden.
 * An equal key replaces the earlier entry.
 */
package com.obririo.voip.utils;

import java.util.Collection;
import java.util.Map;

public abstract class SimpleCollectionMapper<K, E> 
{
	private final Map<K, E> base_;
	
	public SimpleCollectionMapper(Map<K, E> base)
	{
		this.base_ = base;
	}

	public abstract K getKey(E obj);

	public void add(E obj)
	{
		this.base_.put(getKey(obj), getValue(obj));
	}
	
	public void addAll(Collection<E> coll)
	{
		for (E obj : coll)
			add(obj);
	}

	public void addAll(E[] coll)
	{
		for (E obj : coll)
			add(obj);
	}
	
	public E getValue(E obj)
	{
		return obj;
	}
}
