package com.solmenia.cipherdocs.keychain;

import com.solmenia.util.EncodingException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Entries stored under aliases, with a version number. Changes are exchanged as Revision objects
 * through sync.
 */
public interface KeyChain {

    /**
     * Registers an entry type with an encoding scheme used for storing and retrieving
     * entries of that type.
     * @param type the type of entries
     * @param encoding the encoding scheme to use for storing and retrieving the entries
     */
    void registerEntryType(String type, EntryEncoding encoding);


    /**
     * Returns the entry with the given alias.
     * @param alias the alias to look for
     * @return the entry associated with the given alias
     * @throws UnsupportedEntryException
     * @throws EncodingException
     */
    Entry getEntry(String alias) throws UnsupportedEntryException, EncodingException;

    /**
     * Adds an entry under the given alias.
     * @param alias
     * @param entry
     * @throws UnsupportedEntryException
     * @throws EncodingException
     */
    void addEntry(String alias, Entry entry) throws UnsupportedEntryException, EncodingException;

    /**
     * Removes the entry with the given alias.
     * @param alias the alias to remove
     */
    void removeEntry(String alias);

    /**
     * Returns true if this keychain contains an entry with the given alias.
     * @param alias the alias to look for
     * @return true if the keychain contains an entry with the given alias, otherwise false.
     */
    boolean containsEntry(String alias);

    /**
     * Returns the version of this keychain.
     * @return the version
     */
    long getVersion();


    byte[] getUUID();

    /**
     * Tries to synchronize the given revision with this keychain. The caller can fetch the changes to
     * be implemented via Synchronization#getChanges().
     * @param revision the revision to use for synchronization
     * @return the synchronization object
     * @throws RevisionException
     */
    Synchronization sync(Revision revision) throws RevisionException;


    /**
     * Outputs the current version of the keychain to the given output stream.
     * @param out the output stream to write the keychain to
     * @throws IOException
     */
    void save(OutputStream out) throws IOException;

    /**
     * Writes to a destination the implementation holds, unlike save(OutputStream).
     */
    void save() throws IOException;


    /**
     * Returned by sync; getChanges gives the revision the caller should apply.
     */
    interface Synchronization
    {
        Revision getChanges();
        /**
         * This has the same signature as Object.finalize, so implementations also override the
         * method the garbage collector may call.
         */
        void finalize();
    }

}
