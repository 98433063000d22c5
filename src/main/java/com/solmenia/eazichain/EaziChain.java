/*
 * Entry point to the library. getInstance builds a new native-backed implementation on every call,
 * and callers get the discovery manager and key chain factories from it. The RESPONSE_ constants
 * are the numeric result codes handed to callers and listeners.
 */
package com.solmenia.eazichain;

import java.io.Serializable;

public abstract class EaziChain {
	public static final int RESPONSE_SUCCESS = 0;
	public static final int RESPONSE_INCOMPATIBLE_DEVICE = -3;
	public static final int RESPONSE_COMM_ERROR = -4;
	public static final int RESPONSE_INVALID_KEYCHAIN = -5;
	public static final int RESPONSE_PROTOCOL_NOT_SUPPORTED = -6;
	public static final int RESPONSE_AUTH_FAILURE = -7;
	public static final int RESPONSE_NO_KEYCHAIN_FOUND = -8;
	public static final int RESPONSE_FILE_TRANSFER_ERROR = -10;
	
	public abstract <K extends Comparable & Serializable, V extends Serializable> KeyChainFactory<K, V> 
	newKeyChainFactory();
	
	public static final EaziChain getInstance() {
		return new EaziChainImpl();
	}
	
	public abstract DiscoveryManager getDiscoveryManager();
}
