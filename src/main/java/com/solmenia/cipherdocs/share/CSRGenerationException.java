/*
 * Checked exception carrying only a message, thrown when building a certification request fails.
 */
package com.solmenia.cipherdocs.share;

public class CSRGenerationException extends Exception {

    public CSRGenerationException(String what) {
        super(what);
    }

}
