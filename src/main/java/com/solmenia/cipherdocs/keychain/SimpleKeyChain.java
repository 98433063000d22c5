/*
 * Keeps a password-protected set of named entries, each stored as an encrypted and authenticated
 * envelope, and tracks changes with a running version number so two copies can be reconciled. Keys
 * for AES-CBC and HMAC-SHA256 come from the master password and the chain's uuid. Adding or
 * removing an entry seals a new envelope, stamps it with the current version and increments the
 * counter; removals leave a tombstone in the deleted map. Sync merges an incoming revision,
 * reports the local changes the remote lacks, and then commits the incoming ones in place. Save
 * and load write and read the uuid, the version and both envelope maps as one binary stream.
 */
package com.solmenia.cipherdocs.keychain;

import com.solmenia.util.EncodingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.DerivationFunction;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;

public class SimpleKeyChain implements KeyChain {
	private static final int CIPHER_KEY_LENGTH = 32;  // 256 bits
	private static final int MAC_KEY_LENGTH = 32;
	/**
	 * Length in bytes of the random uuid, which also serves as the key-derivation input alongside
	 * the password.
	 */
	private static final int UUID_LENGTH = 16;
	/**
	 * AES block size; the IV for a body is the last block of its sealed head.
	 */
	private static final int BLOCK_SIZE = 16;
	private static final int MAC_SIZE = 32;
	
	/**
	 * Separates type from alias inside the encrypted head, as "type:alias".
	 */
	private static final String HEAD_FIELD_SEPARATOR = ":";
	private static final String TYPE_NULL_ENTRY = "NULL";

	private String fileLocation;
	/**
	 * Live envelopes by alias; sortedEnvelopes must hold exactly the same objects, which
	 * addEnvelope and removeEnvelope keep in step.
	 */
	private Map<String, Envelope> envelopeMap;
	/**
	 * Next version number to assign; every add or remove increments it by one.
	 */
	private long versionNo;
	private SecretKey cipherKey;
	private SecretKey macKey;
	
	private byte[] uuid;
	
	/**
	 * Orders by version only, so in a TreeSet two envelopes with equal version numbers count as
	 * the same element; each live envelope therefore needs a distinct version.
	 */
	private class VersionComparator implements Comparator<Versionable> {
		@Override
		public int compare(Versionable v1, Versionable v2) {
			return Long.signum(v1.getVersionNo() - v2.getVersionNo());
		} 
	}
	
	private SecureRandom randomNumGenerator;
	
	private Map<String, EntryEncoding> registeredEntryEncodings;
	
	private SortedSet<Envelope> sortedEnvelopes;
	/**
	 * Tombstones by alias: NullEntry envelopes that keep the version of the removed entry so a
	 * later sync can report the deletion.
	 */
	private Map<String, Envelope> deletedMap;
	
	public SimpleKeyChain(String masterPassword, byte[] uuid) {
		this.randomNumGenerator = new SecureRandom();
		this.uuid = uuid;
		init(masterPassword);
	}
	
	public SimpleKeyChain(String masterPassword) {
		this.randomNumGenerator = new SecureRandom();
		uuid = generateNonce(UUID_LENGTH);
		init(masterPassword);
	}

	public SimpleKeyChain(String masterPassword, String fileLocation) {
		this(masterPassword);
		this.fileLocation = fileLocation;
	}

	/**
	 * Leaves the maps and keys unset; only load uses it, and readFrom calls init once the uuid has
	 * been read.
	 */
	protected SimpleKeyChain() {
		this.randomNumGenerator = new SecureRandom();
	}
	
	public void setSaveLocation(String keyChainLocation) {
		this.fileLocation = keyChainLocation;
	}
	
	public synchronized void registerEntryType(String type, EntryEncoding encoding) {
		registeredEntryEncodings.put(type, encoding);
	}

	public synchronized Entry getEntry(String name) throws UnsupportedEntryException, EncodingException {
		// The envelope stays sealed until the first read; extractEntry decrypts and decodes the
		// body then.
		return containsEntry(name) ? envelopeMap.get(name).extractEntry() : null;
	}

	public synchronized void addEntry(String name, Entry entry) throws UnsupportedEntryException, EncodingException {
		// Re-adding a removed name drops its tombstone, so the deletion is no longer reported on
		// sync.
		if (deletedMap.containsKey(name)) {
			deletedMap.remove(name);
		}
		addEnvelope(new Envelope(name, entry), versionNo);
		versionNo++;
	}
	
	public synchronized void removeEntry(String name) {
		if (!containsEntry(name)) {
			return;
		}
		try {
			// The tombstone reuses the removed envelope's version number, while the counter still
			// advances to mark the change.
			Envelope env = new Envelope(name, new NullEntry());
			env.setVersionNo(envelopeMap.get(name).getVersionNo());
			removeEnvelope(name);
			deletedMap.put(name, env);
			versionNo++;
		} catch (Exception e) {
			// NullEntry class is always supported, and no encoding operation is performed
			throw new RuntimeException(e);
		}
	}
	
	public synchronized boolean containsEntry(String name) {
		return envelopeMap.containsKey(name);
	}

	public synchronized String getContentsList() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Envelope> entry : envelopeMap.entrySet()) {
			sb.append(entry.getKey() + " == " + entry.getValue() + "\n");
		}
		return sb.toString();
	}
	
	public synchronized long getVersion() {
		return versionNo;
	}
	
	public byte[] getUUID() {
		return uuid;
	}
	
	public synchronized Synchronization sync(Revision revision) throws RevisionException {
		return applyRevision(revision);
	}
	
	/**
	 * fileLocation must have been set by a constructor or setSaveLocation; an existing file is
	 * overwritten from the start.
	 */
	public synchronized void save() throws IOException {
		File backingFile = new File(fileLocation);
		
		if (!backingFile.exists()) {
			backingFile.createNewFile();
		}
		
		try (FileOutputStream fos = new FileOutputStream(fileLocation)) {
			save(fos);
		}
	}
	
	/**
	 * Layout: uuid field, version long, live count int with (version long, envelope) pairs, then
	 * the tombstone count and pairs in the same form; readFrom reads it back in this order.
	 */
	public synchronized void save(OutputStream os) throws IOException {
		DataOutput out = new DataOutputStream(os);
		
		EncodingUtils.writeByteArrayField(out, uuid);
		out.writeLong(versionNo);
		
		out.writeInt(envelopeMap.size());
		for (Envelope env : envelopeMap.values()) {
			out.writeLong(env.getVersionNo());
			writeEnvelope(env, out);
		}
		
		out.writeInt(deletedMap.size());
		for (Envelope env : deletedMap.values()) {
			out.writeLong(env.getVersionNo());
			writeEnvelope(env, out);
		}
		
		os.flush();
	}

	public static SimpleKeyChain load(InputStream is, String masterPassword) throws IOException {
		SimpleKeyChain chain = new SimpleKeyChain();
		chain.readFrom(is, masterPassword);
		return chain;
	}

	/**
	 * Runs in two phases: first decode the operations and compute what to send back, then commit;
	 * a failure in the first phase throws before any state changes.
	 */
	private Synchronization applyRevision(Revision revision) throws RevisionException {
		Synchronization result = null;
		long preRevisionVersionNo = versionNo;
		long currentVersionNo = preRevisionVersionNo;
		Map<String, Envelope> scheduledAdditions = new HashMap<>();
		Map<String, Envelope> scheduledDeletions = new HashMap<>();
		
		try {
			for (Revision.Operation op : revision.getOperations()) {
				DataInput in = new DataInputStream(new ByteArrayInputStream(op.getEncoded()));
				Envelope env = readEnvelope(in);
				String name = env.getAlias();
				// Incoming envelopes get fresh local versions in arrival order; with versionNo 10
				// and three operations they receive 10, 11 and 12, and currentVersionNo ends at
				// 13.
				env.setVersionNo(currentVersionNo);
				
				switch (op.getType()) {
				case Revision.OP_ADD: // addition
					scheduledAdditions.put(name, env);
					break;
				case Revision.OP_DELETE: // removal
					// A delete following an add for the same name in one revision cancels the add
					// rather than scheduling a deletion.
					if (scheduledAdditions.containsKey(name)) {
						scheduledAdditions.remove(name);
					}
					else {
						scheduledDeletions.put(name, env);
					}
					break;
				default:
					throw new RevisionException("Invalid revision operation");
				}
				
				currentVersionNo++;
			}
			
			// Markers have no alias or body; they serve only as version bounds for the range query
			// below.
			Envelope beginMarker = new Envelope(null, null, null);
			beginMarker.setVersionNo(revision.getStartVersionNo());
			Envelope endMarker = new Envelope(null, null, null);
			endMarker.setVersionNo(preRevisionVersionNo);
			// Local envelopes with versions from the revision's start (inclusive) up to the
			// pre-merge version (exclusive) are changes the remote has not seen; with start 7 and
			// pre-merge 10 these are versions 7, 8 and 9.
			SortedSet<Envelope> localAdditions = new TreeSet<>(sortedEnvelopes.tailSet(beginMarker).headSet(endMarker));
			// Entries the remote is deleting are not sent back as additions.
			for (String deletedName : scheduledDeletions.keySet()) {
				if (envelopeMap.containsKey(deletedName)) {
					localAdditions.remove(envelopeMap.get(deletedName));
				}
			}
			
			// Tombstones are reported as deletions unless the incoming revision already names the
			// same envelopes.
			SortedSet<Envelope> localDeletions = new TreeSet<>(new VersionComparator());
			localDeletions.addAll(deletedMap.values());
			localDeletions.removeAll(scheduledAdditions.values());
			localDeletions.removeAll(scheduledDeletions.values());
			
			Revision.Operation[] ops = new Revision.Operation[localAdditions.size() + localDeletions.size()];
			int index = 0;
			for (Envelope env : localAdditions) {
				ops[index++] = new Revision.Operation(Revision.OP_ADD, serializeEnvelope(env));
			}
			for (Envelope env : localDeletions) {
				ops[index++] = new Revision.Operation(Revision.OP_DELETE, serializeEnvelope(env));
			}
			
			// The returned revision covers from the remote's start to whichever end is later, the
			// remote's or the local one after the merge.
			long synchVersionNo = Math.max(revision.getEndVersionNo(), currentVersionNo);
			Revision changesToRemote = new Revision(revision.getStartVersionNo(), synchVersionNo, ops);
			
			result = new SynchronizationImpl(changesToRemote, localDeletions);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RevisionException(e);
		}
		
		//begin commit in place operation
		try {
			// Deletions run before additions; a name both deleted and added is impossible here
			// since a delete cancels a scheduled add for that name.
			for (Envelope env : scheduledDeletions.values()) {
				String name = env.getAlias();
				removeEnvelope(name);
				deletedMap.remove(name);
			}
			
			for (Envelope env : scheduledAdditions.values()) {
				String name = env.getAlias();
				// Each addition keeps the version assigned while decoding, replaces any live
				// envelope of the same alias and clears its tombstone.
				addEnvelope(env, env.getVersionNo());
				deletedMap.remove(name);
			}
			
			versionNo = currentVersionNo;
		} catch (Exception e) {
			// Failing here would leave the chain partly merged, so it is reported as an illegal
			// state rather than a revision error.
			throw new IllegalStateException(e);
		}
		
		return result;
	}

	/**
	 * Resets all maps and derives both keys; uuid must already be set, since it is an input to the
	 * derivation.
	 */
	private void init(String masterPassword) {
		envelopeMap = new HashMap<>();
		
		sortedEnvelopes = new TreeSet<>(new VersionComparator());
		deletedMap = new HashMap<>();

		registeredEntryEncodings = new HashMap<>();
		registerEntryType(TYPE_NULL_ENTRY, new NullEntryEncoding());
		
		KDF2BytesGenerator kdf = new KDF2BytesGenerator(new SHA256Digest());
		// KDF2 over SHA-256 with the password bytes and the uuid; the same password and uuid
		// always yield the same keys, which is what lets a saved chain be reopened.
		KDFParameters params = new KDFParameters(masterPassword.getBytes(), uuid);
		kdf.init(params);
		
		byte[] cipherKeyBuf = new byte[CIPHER_KEY_LENGTH];
		generateKeyMaterial(kdf, cipherKeyBuf);
		cipherKey = new SecretKeySpec(cipherKeyBuf, "AES");

		byte[] macKeyBuf = new byte[MAC_KEY_LENGTH];
		generateKeyMaterial(kdf, macKeyBuf);
		macKey = new SecretKeySpec(macKeyBuf, "HmacSHA256");
	}
	
	/**
	 * Called once the remote has accepted the reported changes; the reported tombstones are no
	 * longer needed and are discarded.
	 */
	private synchronized void finalizeSynch(Revision localChanges, Set<Envelope> localDeletes) {
		for (Envelope env : localDeletes) {
			deletedMap.remove(env.getAlias());
		}
	}
	
	private byte[] generateNonce(int len) {
		byte[] nonce = new byte[len];
		randomNumGenerator.nextBytes(nonce);
		return nonce;
	}
	
	private void addEnvelope(Envelope envelope, long envVersionNo) {
		envelope.setVersionNo(envVersionNo);
		// Removing first also takes the old envelope out of sortedEnvelopes, which the map put
		// alone would not do.
		removeEnvelope(envelope.getAlias());
		envelopeMap.put(envelope.getAlias(), envelope);
		sortedEnvelopes.add(envelope);
	}
	
	private void removeEnvelope(String name) {
		Envelope env = envelopeMap.remove(name);
		if (env != null) {
			sortedEnvelopes.remove(env);
		}
	}
	
	/**
	 * The generator may return fewer bytes than asked, so this loops until the buffer is full.
	 */
	private void generateKeyMaterial(DerivationFunction kdf, byte[] key) {
		int count = kdf.generateBytes(key, 0, key.length);
		
		while (count < key.length) {
			count += kdf.generateBytes(key, count, key.length - count);
		}
	}
	
	/**
	 * Uses the given slice of iv as the IV, which lets the body cipher take the last block of the
	 * sealed head without copying.
	 */
	private Cipher getInitializedCipher(int mode, byte[] iv, int offset, int len) throws Exception {
		IvParameterSpec ivParamSpec = new IvParameterSpec(iv, offset, len);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, cipherKey, ivParamSpec);
		return cipher;
	}
	
	private Cipher getInitializedCipher(int mode, byte[] iv) throws Exception {
		return getInitializedCipher(mode, iv, 0, iv.length);
	}
	
	private Mac getInitializedMac() throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(macKey);
		return mac;
	}
	
	/**
	 * Entry types must be registered before sealing or unsealing; only the null type is registered
	 * by init.
	 */
	protected EntryEncoding getEntryEncoding(String type) throws UnsupportedEntryException {
		if (registeredEntryEncodings.containsKey(type)) {
			return registeredEntryEncodings.get(type);
		}
		throw new UnsupportedEntryException("Unregistered entry type");
	}
	
	protected void readFrom(InputStream is, String masterPassword) throws IOException {
		DataInput in = new DataInputStream(is);
		
		// The uuid and version must be read before init, because init derives the keys from the
		// uuid.
		uuid = EncodingUtils.readByteArrayField(in);
		
		versionNo = in.readLong();
		init(masterPassword);
		
		try {
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				long envVersionNo = in.readLong();
				// Live envelopes go through addEnvelope so both the map and the sorted set are
				// filled; tombstones below go only into deletedMap.
				addEnvelope(readEnvelope(in), envVersionNo);
			}
			
			size = in.readInt();
			for (int i = 0; i < size; i++) {
				long versionNo = in.readLong();
				Envelope env = readEnvelope(in);
				env.setVersionNo(versionNo);
				String alias = env.getAlias();
				
				deletedMap.put(alias, env);
			}
		}
		catch (Exception e) {
			throw new IOException(e);
		}
	}
	
	protected Envelope readEnvelope(DataInput in) throws IOException {
		// Reads the four length-prefixed fields in the order writeEnvelope writes them.
		try {
			byte[] iv = EncodingUtils.readByteArrayField(in);
			byte[] sealedHead = EncodingUtils.readByteArrayField(in);
			byte[] sealedBody = EncodingUtils.readByteArrayField(in);
			byte[] tag = EncodingUtils.readByteArrayField(in);
			SealRecord sealRecord = new SealRecord(iv, sealedHead, sealedBody, tag);
			
			// The tag covers sealed head then sealed body, and is checked with a constant-time
			// comparison before anything is decrypted.
			Mac mac = getInitializedMac();
			mac.update(sealedHead);
			if (!MessageDigest.isEqual(mac.doFinal(sealedBody), tag)) {
				throw new IOException("Entry failed authentication");
			}
			
			// Only the head is decrypted here; the body stays sealed until the entry is first
			// extracted.
			Cipher cipher = getInitializedCipher(Cipher.DECRYPT_MODE, iv);
			byte[] headBytes = cipher.doFinal(sealedHead);
			String head = new String(headBytes, "UTF-8");
			
			// The limit of 2 splits at the first separator only, so an alias may contain ':';
			// "PASS:mail:home" gives type "PASS" and alias "mail:home".
			String[] parts = head.split(HEAD_FIELD_SEPARATOR, 2);
			
			if (parts.length < 2) {
				throw new IOException("Invalid entry");
			}
			
			String type = parts[0];
			String alias = parts[1];
			
			return new Envelope(alias, type, sealRecord);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}
	
	public void writeEnvelope(String name, DataOutput out) throws IOException {
		writeEnvelope(envelopeMap.get(name), out);
	}
	
	protected void writeEnvelope(Envelope envelope, DataOutput out) throws IOException {
		SealRecord sealRecord = envelope.getSealRecord();
		
		EncodingUtils.writeByteArrayField(out, sealRecord.getIV());
		EncodingUtils.writeByteArrayField(out, sealRecord.getSealedHead());
		EncodingUtils.writeByteArrayField(out, sealRecord.getSealedBody());
		EncodingUtils.writeByteArrayField(out, sealRecord.getTag());
	}

	/**
	 * Produces the same bytes as one envelope in the saved file, used as the encoded form of a
	 * revision operation.
	 */
	protected byte[] serializeEnvelope(Envelope env) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutput out = new DataOutputStream(baos);
		writeEnvelope(env, out);
		baos.flush();
		return baos.toByteArray();
	}
	
	/**
	 * Holds the outgoing revision and the tombstones it reports until finalize tells the chain
	 * they were delivered.
	 */
	private class SynchronizationImpl implements Synchronization {
		private Revision localChanges;
		private Set<Envelope> localDeletions;

		public SynchronizationImpl(Revision localChanges, Set<Envelope> localDeletions) {
			this.localChanges = localChanges;
			this.localDeletions = localDeletions;
		}
		
		@Override
		public Revision getChanges() {
			return localChanges;
		}
		
		public Set<Envelope> getLocalDeletions() {
			return localDeletions;
		}
		
		@Override
		public void finalize() {
			finalizeSynch(localChanges, localDeletions);
		}
		
	}

	/**
	 * The four parts of a sealed envelope: head IV, encrypted head, encrypted body and the HMAC
	 * tag over head and body.
	 */
	protected class SealRecord {
		private byte[] iv;
		private byte[] sealedHead;
		private byte[] sealedBody;
		private byte[] tag;
		
		public SealRecord(byte[] iv, byte[] sealedHead, byte[] sealedBody, byte[] tag) {
			this.iv = iv;
			this.sealedHead = sealedHead;
			this.sealedBody = sealedBody;
			this.tag = tag;
		}
		
		public byte[] getIV() {
			return iv;
		}
		
		public byte[] getSealedHead() {
			return sealedHead;
		}
		
		public byte[] getSealedBody() {
			return sealedBody;
		}

		public byte[] getTag() {
			return tag;
		}
	}
	
	protected class UnsealException extends RuntimeException {
		public UnsealException(String message) {
			super(message);
		}
	}
	
	public class EntryDescriptor implements Versionable {
		private String alias;
		private long versionNo;
		
		public EntryDescriptor(String alias, long versionNo) {
			this.alias = alias;
			this.versionNo = versionNo;
		}
		
		public EntryDescriptor(String alias) {
			this(alias, 0);
		}
		
		public String getAlias() {
			return alias;
		}
		
		@Override
		public void setVersionNo(long versionNo) {
			this.versionNo = versionNo;
		}

		@Override
		public long getVersionNo() {
			return this.versionNo;
		}
		
		/**
		 * Equality needs both the same alias and the same version number.
		 */
		@Override
		public boolean equals(Object other) {
			if (other == null || !(other instanceof EntryDescriptor)) {
				return false;
			}
			
			EntryDescriptor otherEnv = (EntryDescriptor)other;
			
			if (!this.alias.equals(otherEnv.getAlias()) || versionNo != otherEnv.getVersionNo()) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Exists in two states: sealed, read from storage with only its type and alias known, or open,
	 * built from an entry and sealed at once so that it can be written out.
	 */
	private class Envelope extends EntryDescriptor {
		
		private String type;
		
		private Entry entry;
		private SealRecord sealRecord;
		private boolean sealed;
		
		protected Envelope(String alias, String type, SealRecord seal) {
			super(alias);
			this.type = type;
			this.sealed = true;
			this.sealRecord = seal;
		}
		
		protected Envelope(String alias, Entry entry) throws UnsupportedEntryException, EncodingException {
			super(alias);
			this.sealed = false;
			this.type = entry.getType();
			this.entry = entry;
			this.sealRecord = makeSealRecord();
		}

		public Entry extractEntry() throws UnsupportedEntryException, EncodingException {
			if (sealed) {
				unseal();
			}
			return entry;
		}
		
		public SealRecord getSealRecord() {
			return sealRecord;
		}
		
		public String getType() {
			return type;
		}
		
		/**
		 * The body IV is the last ciphertext block of the sealed head, matching makeSealRecord;
		 * sealed is cleared only after decoding succeeds, so a failure leaves the envelope sealed
		 * and a retry possible.
		 */
		protected final void unseal() throws UnsupportedEntryException, EncodingException {
			if (!sealed) {
				return;
			}
			
			try {
				byte[] sealedHead = sealRecord.getSealedHead();
				Cipher cipher = getInitializedCipher(Cipher.DECRYPT_MODE, sealedHead, sealedHead.length - BLOCK_SIZE, BLOCK_SIZE);
				ByteArrayInputStream bais = new ByteArrayInputStream(sealRecord.getSealedBody());
				CipherInputStream cis = new CipherInputStream(bais, cipher);
				DataInputStream dis = new DataInputStream(cis);

				readEntryBody(dis);

				dis.close();
				
				sealed = false;
			}
			catch (UnsupportedEntryException uee) {
				// Passed through unchanged so callers can tell an unregistered type from a
				// decoding failure.
				throw uee;
			} catch (Exception e) {
				throw new EncodingException(e);
			}
		}
		
		/**
		 * A fresh random IV per seal encrypts the head; the body is then encrypted with the head's
		 * last block as IV, and the MAC runs over head then body.
		 */
		private SealRecord makeSealRecord() throws UnsupportedEntryException, EncodingException {
			try {
				//encrypt head
				byte[] iv = new byte[BLOCK_SIZE];
				randomNumGenerator.nextBytes(iv);
				Cipher cipher = getInitializedCipher(Cipher.ENCRYPT_MODE, iv);
				Mac mac = getInitializedMac();
				
				String head = type + HEAD_FIELD_SEPARATOR + getAlias();
				byte[] sealedHead = cipher.doFinal(head.getBytes("UTF-8"));
				mac.update(sealedHead);
				
				//encrypt body
				cipher = getInitializedCipher(Cipher.ENCRYPT_MODE, sealedHead, sealedHead.length - BLOCK_SIZE, BLOCK_SIZE);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				CipherOutputStream cos = new CipherOutputStream(baos, cipher);
				DataOutputStream dos = new DataOutputStream(cos);

				writeEntryBody(dos);

				// Closing flushes the final padded block into baos, so the bytes must be taken
				// only after this.
				dos.close();
				byte[] sealedBody = baos.toByteArray();
				byte[] tag = mac.doFinal(sealedBody);
				return new SealRecord(iv, sealedHead, sealedBody, tag);
			}
			catch (UnsupportedEntryException uee) {
				throw uee;
			} catch (Exception e) {
				throw new EncodingException(e);
			}
		}
		
		private void writeEntryBody(DataOutput out) throws UnsupportedEntryException, EncodingException {
			EntryEncoding encoding = getEntryEncoding(type);
			encoding.encode(entry, out);
		}

		private void readEntryBody(DataInput in) throws UnsupportedEntryException, EncodingException {
			EntryEncoding encoding = getEntryEncoding(type);
			this.entry = encoding.decode(in);
		}
	}
	
	private class NullEntry extends Entry {
		protected NullEntry() {
			super(TYPE_NULL_ENTRY);
		}
	}
	
	/**
	 * Null entries carry no body: nothing is written, and decoding returns a new NullEntry without
	 * reading.
	 */
	private class NullEntryEncoding implements EntryEncoding {
		@Override
		public void encode(Entry entry, DataOutput out) throws EncodingException {}

		@Override
		public Entry decode(DataInput in) throws EncodingException {
			return new NullEntry();
		}
	}
	
	/**
	 * Lets VersionComparator order both envelopes and descriptors by version number.
	 */
	private interface Versionable {
		public void setVersionNo(long versionNo);
		public long getVersionNo();
	}
}
