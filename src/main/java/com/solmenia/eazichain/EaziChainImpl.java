/*
 * Bridges the public interfaces to a native library through JNI. Each instance creates one native
 * context, which the discovery manager, every key chain factory and every push share. Native calls
 * start discovery, construction and pushes, and their results come back through private callback
 * methods that pass them on to registered listeners. Keys and values cross the boundary as
 * Java-serialized byte arrays. Each remote chain owns a native chain handle that is freed when the
 * chain is finalized, and the shared context is freed when this object is finalized.
 */
package com.solmenia.eazichain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class EaziChainImpl extends EaziChain {
	static {
		// Loads the native library when the class is initialized. The path comes from the
		// com.solmenia.eazichain.library system property, or a built-in default if the property is
		// unset. If the library cannot be loaded, class initialization fails, so the first
		// getInstance call throws.
		System.load(System.getProperty("com.solmenia.eazichain.library", "C:\\Users\\builder\\Documents\\Visual Studio 2008\\Projects\\EaziChainCore\\Release"
				+ "\\EaziChain.dll"));
	}
	
	/**
	 * Opaque handle returned by initialize. It is passed to the discovery, construction, push and
	 * cleanup calls, while per-chain operations use the chain's own handle instead.
	 */
	private Object context;
	/**
	 * Listeners are notified in registration order, and a listener registered twice is called
	 * twice. A listener must not register or deregister during a callback, or the running iterator
	 * fails.
	 */
	private List<DiscoveryListener> discoveryListeners;
	private DiscoveryManager discoveryManager;
	
	/**
	 * Native result codes. Those shared with EaziChain have the same values as its RESPONSE_
	 * constants, so a native code can be handed on to callers unchanged.
	 */
	private static final int EC_SUCCESS = 0;
	private static final int EC_NONEXISTING_ENTRY = -1;
	private static final int EC_UNKNOWN_ERROR = -2;
	private static final int EC_INCOMPATIBLE_DEVICE = -3;
	private static final int EC_COMM_ERROR = -4;
	private static final int EC_INVALID_KEYCHAIN = -5;
	private static final int EC_PROTOCOL_NOT_SUPPORTED = -6;
	private static final int EC_AUTH_FAILURE = -7;
	private static final int EC_NO_KEYCHAIN_FOUND = -8;
	private static final int EC_NO_KEYCHAIN_LOADED = -9;
	private static final int EC_FILE_TRANSFER_ERROR = -10;
	private static final int EC_INSUFFICIENT_BUFFER_SIZE = -11;
	private static final int EC_OPERATION_FAILED = -12;
	private static final int EC_INIT_FAILURE = -13;
	
	public EaziChainImpl() {
		// Each instance initializes its own native context, which is released only through
		// finalize, so its lifetime follows garbage collection.
		this.context = initialize();
		this.discoveryListeners = new LinkedList<DiscoveryListener>();
		this.discoveryManager = new DiscoveryManagerImpl();
	}
	
	@Override
	public DiscoveryManager getDiscoveryManager() {
		return this.discoveryManager;
	}
	
	@Override
	public <K extends Comparable & Serializable, V extends Serializable> KeyChainFactory<K, V> 
	newKeyChainFactory() {
		return new KeyChainFactoryImpl<K, V>();
	}
	
	@Override
	protected void finalize() throws Throwable {
		this.cleanup(this.context);
	}
	
	private native Object initialize();
	private native int doDiscoverDevices(Object context);
	/**
	 * The first argument of doConstruct and doPush is the Java object that the native side reports
	 * back to, through constructionDone or pushDone.
	 */
	private native int doConstruct(Object keyChainFactory, Object context, String address, 
			String masterPassword, int mode);
	private native int doPush(Object requestor, Object context, Object chainContext);
	private native boolean doAdd(Object chainContext, byte[] keyData, byte[] valueData);
	private native boolean doRemove(Object chainContext, byte[] keyData);
	private native boolean doContains(Object chainContext, byte[] keyData);
	private native byte[] doGet(Object chainContext, byte[] keyData);
	/**
	 * cleanup frees the shared context and cleanupChain frees one chain handle. In the shown code,
	 * both run only from finalize methods.
	 */
	private native void cleanup(Object context);
	private native void cleanupChain(Object context);
	
	/****************************************************************************************
	 * The following methods are used by library client callbacks
	 ****************************************************************************************/
	
	private void deviceDiscovered(int transID, String devName, String devAddress) {
		// Called back from the native library rather than from Java, so its name and parameters
		// must stay as they are. A new Device is built for each listener, so listeners never share
		// one Device object.
		Iterator<DiscoveryListener> iter = this.discoveryListeners.iterator();
		while(iter.hasNext()) {
			iter.next().deviceDiscovered(transID, new Device(devName, devAddress));
		}
	}
	
	/**
	 * Native callback at the end of a discovery run; the response code is passed to each listener
	 * as is.
	 */
	private void discoveryCompleted(int transID, int response) {
		Iterator<DiscoveryListener> iter = this.discoveryListeners.iterator();
		while(iter.hasNext()) {
			iter.next().discoveryCompleted(transID, response);
		}
	}
	
	/****************************************************************************************
	 * Serialization helpers for keys and values passed to the native side
	 ****************************************************************************************/
	
	private static byte[] serialize(Serializable obj) {
		// Uses standard Java serialization. If a field inside obj is not serializable, writeObject
		// throws NotSerializableException, which is an IOException, so the method returns null
		// instead of throwing.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] output = null;
		
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			baos.close();
			output = baos.toByteArray();
		} catch(IOException e) {
			/* return null */
		}
		
		return output;
	}
	
	/**
	 * Reverses serialize. Corrupt data or a class that cannot be found yields null, and the result
	 * is cast to whatever type the caller expects.
	 */
	private static <T extends Serializable> T deserialize(byte[] data) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		T obj = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(bais);
			obj = (T) ois.readObject();
			bais.close();
		} catch(IOException | ClassNotFoundException e) {
			/* return null */
		} 
		return obj;
	}
	
	/*****************************************************************************************
	 * Implementation of the following interfaces: DiscoveryManager, KeyChainFactory<K,V> and
	 * RemoteKeyChain<K,V>
	 *****************************************************************************************/
	
	private class DiscoveryManagerImpl implements DiscoveryManager {
		@Override
		public int discoverDevices() throws ProtocolNotSupportedException {
			// Only EC_PROTOCOL_NOT_SUPPORTED is thrown; every other code, failures included, is
			// returned to the caller.
			int rc = doDiscoverDevices(context);
			if(rc == EC_PROTOCOL_NOT_SUPPORTED) {
				throw new ProtocolNotSupportedException("System does not suppport communications protocol "
						+ "required by EaziChain");
			}
			
			return rc;
		}
		
		@Override 
		public void registerListener(DiscoveryListener listener) {
			discoveryListeners.add(listener);
		}
		
		@Override
		public void deregisterListener(DiscoveryListener listener) {
			discoveryListeners.remove(listener);
		}
	}
	
	/**
	 * Each factory keeps its own listener list, so construction results reach only the listeners
	 * of the factory whose construct call passed itself to native code.
	 */
	private class KeyChainFactoryImpl<K extends Comparable & Serializable, V extends Serializable>
	implements KeyChainFactory<K, V> {
		private List<KeyChainFactory.Listener<K, V>> listeners;
		
		public KeyChainFactoryImpl() {
			this.listeners = new LinkedList<KeyChainFactory.Listener<K, V>>();
		}
		
		@Override
		public int construct(Device device, String masterPassword, int mode) throws 
		ProtocolNotSupportedException {
			// device must not be null, since its address is read before the native call.
			int rc = doConstruct(this, context, device.getAddress(), masterPassword, mode);
			if(rc == EC_PROTOCOL_NOT_SUPPORTED) {
				throw new ProtocolNotSupportedException("System does not suppport communications protocol "
						+ "required by EaziChain");
			}
			
			return rc;
		}
		
		@Override
		public void registerListener(Listener<K, V> listener) {
			this.listeners.add(listener);
		}
		
		@Override
		public void deregisterListener(Listener<K, V> listener) {
			this.listeners.remove(listener);
		}
		
		/**
		 * Native callback with the outcome of construct. On EC_SUCCESS, one chain wrapping
		 * chainContext is created and the same instance goes to every listener. If there are no
		 * listeners, the chain is simply left to be finalized, which frees its handle. Any other
		 * response, such as EC_AUTH_FAILURE (-7), goes to chainConstructionFailed on each
		 * listener.
		 */
		private void constructionDone(int reqID, int response, int mode, Object chainContext) {
			if(response == EC_SUCCESS) {
				RemoteKeyChain<K, V> chain = new RemoteKeyChainImpl<K, V>(chainContext);
				Iterator<Listener<K, V>> iter = this.listeners.iterator();
				while(iter.hasNext()) {
					iter.next().chainConstructed(reqID, chain, mode);
				}
			} else {
				Iterator<Listener<K, V>> iter = this.listeners.iterator();
				while(iter.hasNext()) {
					iter.next().chainConstructionFailed(reqID, response);
				}
			}
		}
	}
	
	private class RemoteKeyChainImpl<K extends Comparable & Serializable, V extends Serializable> 
	implements RemoteKeyChain<K, V> {
		private Object chainContext;
		/**
		 * Push listeners of this chain only; other chains keep separate lists.
		 */
		private List<PushListener> listeners;
		
		public RemoteKeyChainImpl(Object chainContext) {
			this.chainContext = chainContext;
			this.listeners = new LinkedList<PushListener>();
		}
		
		@Override
		public boolean add(K key, V value) {
			// Both the key and the value must serialize. If either fails, nothing reaches native
			// code and add returns false, which looks the same as a native refusal.
			byte[] keyData = serialize(key);
			byte[] valueData = serialize(value);
			if(keyData == null || valueData == null) {
				return false;
			}
			
			System.out.println(valueData.length);
			return doAdd(this.chainContext, keyData, valueData);
		}

		@Override
		public boolean contains(K key) {
			// A key that fails to serialize is reported as absent.
			byte[] keyData = serialize(key);
			if(keyData == null) {
				return false;
			}
			
			return doContains(this.chainContext, keyData);
		}

		@Override
		public V get(K key) {
			byte[] keyData = serialize(key);
			if(keyData == null) {
				return null;
			}
			
			// A null from native code and a null from deserialize both reach the caller as null,
			// so a missing key and unreadable value data cannot be told apart.
			byte[] valueData = doGet(this.chainContext, keyData);
			if(valueData == null) {
				return null;
			}
			
			return deserialize(valueData);
		}

		public boolean isAuthenticated() {
			return true;
		}

		@Override
		public boolean remove(K key) {
			byte[] keyData = serialize(key);
			if(keyData == null) {
				return false;
			}
			
			return doRemove(this.chainContext, keyData);
		}

		@Override
		public int size() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void registerPushListener(PushListener listener) {
			this.listeners.add(listener);
		}
		
		@Override
		public void deregisterPushListener(PushListener listener) {
			this.listeners.remove(listener);
		}
		
		@Override
		public void push() throws IOException {
			// Any immediate result other than EC_SUCCESS, for example EC_COMM_ERROR (-4), is
			// thrown as an IOException. Push listeners hear nothing until native code calls
			// pushDone.
			if(doPush(this, context, this.chainContext) != EC_SUCCESS) {
				throw new IOException("Push failed");
			}
		}
		
		@Override
		protected void finalize() throws Throwable {
			cleanupChain(this.chainContext);
		}
		
		/**
		 * Native callback carrying a push result code, which each push listener receives in
		 * registration order.
		 */
		private void pushDone(int response) {
			Iterator<PushListener> iter = this.listeners.iterator();
			while(iter.hasNext()) {
				iter.next().pushDone(response);
			}
		}
	}
}
