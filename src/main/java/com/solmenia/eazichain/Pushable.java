/*
 * Something that can be pushed, with listeners that receive the push result code.
 */
package com.solmenia.eazichain;

import java.io.IOException;

public interface Pushable {
	public void push() throws IOException;
	
	public void registerPushListener(PushListener listener);
	
	public void deregisterPushListener(PushListener listener);
}
