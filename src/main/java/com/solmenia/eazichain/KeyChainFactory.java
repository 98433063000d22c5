/*
 * Builds key chains on a device using a master password. Each registered Listener receives either
 * the constructed chain or a failure code, tagged with a request ID, and the mode is reported back
 * with a successful chain.
 */
package com.solmenia.eazichain;

import java.io.Serializable;

public interface KeyChainFactory<K extends Comparable & Serializable, V extends Serializable> {
	public static final int MODE_CREATE_ONLY = 1;
	public static final int MODE_PULL_ONLY = 2;
	/**
	 * 3 is the bitwise OR of the two other mode values.
	 */
	public static final int MODE_PULL_CREATE = 3;
	
	public void registerListener(Listener<K, V> listener);
	
	public void deregisterListener(Listener<K, V> listener);
	
	public int construct(Device device, String masterPassword, int mode) throws 
	ProtocolNotSupportedException;
	
	public interface Listener<K extends Comparable & Serializable, V extends Serializable> {
		public void chainConstructed(int reqID, RemoteKeyChain<K, V> chain, int mode);
		public void chainConstructionFailed(int reqID, int response);
	}
}
