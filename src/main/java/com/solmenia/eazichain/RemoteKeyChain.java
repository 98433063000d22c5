/*
 * Combines the key chain operations with pushing and push listeners.
 */
package com.solmenia.eazichain;

import java.io.Serializable;

public interface RemoteKeyChain<K extends Comparable & Serializable, V extends Serializable>
extends KeyChain<K, V>, Pushable {
}
