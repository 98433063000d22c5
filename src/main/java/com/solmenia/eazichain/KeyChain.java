/*
 * Map-like contract with comparable, serializable keys and serializable values: add, remove,
 * lookup and size.
 */
package com.solmenia.eazichain;

import java.io.Serializable;

public interface KeyChain<K extends Comparable & Serializable, V extends Serializable> {
	public boolean add(K key, V value);
	
	public boolean remove(K key);
	
	public boolean contains(K key);
	
	public V get(K key);
	
	public int size();
}
