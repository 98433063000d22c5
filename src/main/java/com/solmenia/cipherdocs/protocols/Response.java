/*
 * Reply message that adds a numeric status and the request it answers.
 */
package com.solmenia.cipherdocs.protocols;

public interface Response extends Message {

    public int getStatus();
    
    public Request getRequest();

}
