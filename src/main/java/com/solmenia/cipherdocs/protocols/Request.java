package com.solmenia.cipherdocs.protocols;

/**
 * A message plus its HTTP method name, such as "GET".
 */
public interface Request extends Message {

    /*
     * Returns the HTTP Operation on the message 
     */
    public String getOperation();
    
}
