package com.solmenia.cipherdocs.protocols;

import java.net.URI;

/**
 * Common view of requests and responses; the body is a raw byte array with no charset attached.
 */
public interface Message {

    /*
     * Returns the URI target of the message
     */
    public URI getURI();

    /*
     * Returns the Content Type of the body of the message 
     */
    public String getContentType();

    /*
     * Retrieves the body of the message 
     */
    public byte[] getBody();
    
    /*
     * Sets the body of the message
     */
    public void setBody(byte[] body);

}
