/*
 * Pairs a local SimpleKeyChain holding secret keys and key pairs with a Synchronizer that
 * reconciles it with a remote sync service. Three static factories build an instance: one pulls a
 * chain from the server and syncs it, one loads a file and syncs it, and one starts an empty chain
 * at a path. Each factory registers the same two entry encodings, and sync() saves the
 * synchronized version through the Preferences object.
 */
package com.solmenia.cipherdocs.keychain;

import com.solmenia.cipherdocs.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.Key;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.sql.SQLException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SimpleSyncedKeyStore implements SyncedKeyStore {

	/**
	 * Static and rewritten by every constructor call, so each factory builds an instance before
	 * reading it. It holds the system property com.solmenia.cipherdocs.baseServerURI with "/sync"
	 * appended.
	 */
	public static String serviceURI;
	public SimpleKeyChain keyChain;
	public Synchronizer synchronizer;
	public Preferences preferences;
	
	public void setPreferencesObject(Preferences pref){
		this.preferences = pref;
	}
	
	public SimpleSyncedKeyStore(){
		String baseURI = System.getProperty("com.solmenia.cipherdocs.baseServerURI");
		serviceURI = baseURI+"/sync";
	}
	
	public static SimpleSyncedKeyStore createFromRemoteSync(String username, String password, Preferences preferences){
		
		try{
			SimpleSyncedKeyStore synckeyStore = new SimpleSyncedKeyStore();
			// Builds a chain around the remote UUID after checking it against the password. If the
			// server holds no chain, null comes back and the next call throws, so the factory
			// returns null.
			synckeyStore.keyChain = (SimpleKeyChain)Synchronizer.createKeyChain(new URI(serviceURI), username, password);
			synckeyStore.keyChain.registerEntryType(SecretKeyEntry.TYPE,new SecretKeyEntryEncoding());
			synckeyStore.keyChain.registerEntryType(KeyPairEntry.TYPE,new KeyPairEntryEncoding(new BouncyCastleProvider()));
			synckeyStore.synchronizer = new Synchronizer(new URI(serviceURI), username, 
					AuthUtils.deriveAuthKey(password), synckeyStore.keyChain, synckeyStore.keyChain.getVersion());
			// Must come before sync() below, which writes the synced version number into these
			// preferences.
			synckeyStore.setPreferencesObject(preferences);

			//do an initial sync and persist
			if(!synckeyStore.sync())
				return null;

			return synckeyStore;

		}catch(Exception exception){
			exception.printStackTrace();
			return null;
		}
	}

	public static SimpleSyncedKeyStore createFromLocalFile(String keyStorePath, String username, 
			String password, long version){

		try{
			SimpleSyncedKeyStore synckeyStore = new SimpleSyncedKeyStore();
			// The path is kept so that save() writes back to the same file.
			synckeyStore.keyChain = SimpleKeyChain.load(new FileInputStream(keyStorePath), password);
			synckeyStore.keyChain.setSaveLocation(keyStorePath);
			synckeyStore.keyChain.registerEntryType(SecretKeyEntry.TYPE,new SecretKeyEntryEncoding());
			synckeyStore.keyChain.registerEntryType(KeyPairEntry.TYPE,new KeyPairEntryEncoding(new BouncyCastleProvider()));

			synckeyStore.synchronizer = new Synchronizer(new URI(serviceURI), username, AuthUtils.deriveAuthKey(password), synckeyStore.keyChain, synckeyStore.keyChain.getVersion());
			// Calls the Synchronizer directly, so no version goes to preferences here. A false
			// result, such as a locked remote chain, still yields the store.
			synckeyStore.synchronizer.sync();
			return synckeyStore;
		}catch(Exception exception){
			exception.printStackTrace();
			return null;
		}


	}

	public static SimpleSyncedKeyStore createFresh(String keyStorePath,String username, 
			String password){

		try{
			SimpleSyncedKeyStore synckeyStore = new SimpleSyncedKeyStore();
			File keyStoreFile = new File(keyStorePath);
			// An existing file at the path is deleted and replaced by an empty one, so its keys
			// are lost.
			if(keyStoreFile.exists()){
				keyStoreFile.delete();
			}
			keyStoreFile.createNewFile();
			synckeyStore.keyChain = new SimpleKeyChain(password,keyStorePath);
			synckeyStore.keyChain.registerEntryType(SecretKeyEntry.TYPE,new SecretKeyEntryEncoding());
			synckeyStore.keyChain.registerEntryType(KeyPairEntry.TYPE,new KeyPairEntryEncoding(new BouncyCastleProvider()));
			synckeyStore.synchronizer = new Synchronizer(new URI(serviceURI), username, 
					AuthUtils.deriveAuthKey(password), synckeyStore.keyChain, 0);
			return synckeyStore;
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * True only once a factory has set both the chain and the synchronizer; the bare constructor
	 * leaves both null.
	 */
	public boolean initialized(){

		if(keyChain!=null && synchronizer!=null)
			return true;
		else
			return false;
	}
	public void addKey(String keyAlias, Key key) {

		try{
			keyChain.addEntry(keyAlias, new SecretKeyEntry(key));
		}catch(Exception e){
			throw new IllegalStateException(e);
		}
	}

	public void addKeyPair(String keyAlias, KeyPair keyPair, Certificate certificate) {
		try{
			keyChain.addEntry(keyAlias, new KeyPairEntry(keyPair, certificate));
		}catch(Exception e){
			throw new IllegalStateException(e);
		}

	}

	public boolean contains(String alias){

		return keyChain.containsEntry(alias);

	}

	public Key getKey(String keyAlias) {

		try{
			// An alias holding a key pair fails this cast. That and any other exception are
			// printed and give a null return.
			SecretKeyEntry entry = (SecretKeyEntry)keyChain.getEntry(keyAlias);
			Key key = entry.getKey();
			return key;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public KeyPair getKeyPair(String keyAlias) {
		try{
			KeyPairEntry keyPairEntry = (KeyPairEntry)keyChain.getEntry(keyAlias);
			KeyPair pair = keyPairEntry.getKeyPair();
			return pair;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns false when the server declines the sync and also when any exception is thrown. The
	 * version is saved to preferences even when synchronizer.sync() returns false.
	 */
	public boolean sync() {

		boolean isSynced = false;

		System.err.println("syncing keychain..");
		try{
			isSynced = synchronizer.sync();

			// Save the sync version number
			preferences.saveSyncVersionNumber(synchronizer.getSynchedVersionNo());

		}catch(SQLException sqe){
			sqe.printStackTrace();
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}

		return isSynced;
	}

	public void save() {
		try {
			keyChain.save();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] getUUID(){
		return keyChain.getUUID();
	}


}
