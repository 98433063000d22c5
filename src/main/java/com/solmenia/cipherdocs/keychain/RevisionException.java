/*
 * Checked exception for a failed keychain synchronization, built from a message or a cause.
 */
package com.solmenia.cipherdocs.keychain;

public class RevisionException extends Exception
{

    public RevisionException(String message)
    {
        super(message);
    }

    public RevisionException(Throwable cause)
    {
        super(cause);
    }

}
