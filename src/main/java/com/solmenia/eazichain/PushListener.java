/*
 * Receives the result code of one push.
 */
package com.solmenia.eazichain;

public interface PushListener {
	public void pushDone(int response);
}
