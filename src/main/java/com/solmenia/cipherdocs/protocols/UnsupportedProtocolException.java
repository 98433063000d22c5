package com.solmenia.cipherdocs.protocols;

/**
 * Exception thrown when a protocol is not supported
 */
public class UnsupportedProtocolException extends Exception {

    /**
     * Carries only a message; no cause is attached.
     */
    public UnsupportedProtocolException(String what) {
        super(what);
    }

}
