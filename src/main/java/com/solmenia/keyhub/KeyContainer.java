package com.solmenia.keyhub;

import com.solmenia.util.EncodingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cms.CMSSignedData;

/**
 * Layout, all ints big-endian: magic, uri length, UTF-8 uri, key length, key bytes, signature
 * length, CMS signature bytes. For example, uri "a" with a 16-byte key gives a 29-byte body and 33
 * bytes in total when unsigned.
 */
public class KeyContainer {
	
	private final static int INT_SIZE_BYTES = 4;
	/**
	 * Upper bound on each length field read in decode, so a corrupt length cannot allocate a huge
	 * array.
	 */
	private final static int MAX_ENCODED_ENTITY_SIZE = 8192;
	/**
	 * Decode rejects input whose first int is anything else.
	 */
	private final static int MAGIC_NUMBER = 0xFADED941;
	
	private Key key;
	private URI uri;
	private CMSSignedData cmsSignedData;
	private byte[] encodedBody;
	private String encodedSignedData;

	public KeyContainer(URI uri, Key key, CMSSignedData cmsSignedData) {
		this.uri = uri;
		this.key = key;
		this.cmsSignedData = cmsSignedData;
		// The body is encoded once here, and both sign and encode reuse it.
		this.encodedBody = encodeBody();
	}
	
	public KeyContainer(URI uri, Key key) {
		this(uri, key, null);
	}
	
	private boolean isSigned() {
		return (this.cmsSignedData != null ? true : false);
	}
	
	public Key getKey() {
		return key;
	}
	
	public URI getUri() {
		return this.uri;
	}
	
	public CMSSignedData getCmsSignedData() {
		return cmsSignedData;
	}
	
	public void sign(Signer signer) throws SignerException {
		// Only the body is signed, and the content is left out of the signature, so a verifier
		// also needs the body bytes.
		this.cmsSignedData = signer.sign(encodedBody);
	}
	
	public byte[] encode() {
		/* body + signed-data struct encoding + size of sgined data encoding (4 bytes) */
		int bufLen = this.encodedBody.length + INT_SIZE_BYTES;
		ByteArrayOutputStream baos;
		
		// An empty array makes an unsigned container write a zero length, which decode reads as
		// unsigned.
		byte[] sigBytes = new byte[0];
		boolean signed = isSigned();
		/* try to encode signed-data struct if it exists */
		if(signed) {
			// If getEncoded fails, sigBytes stays empty and the output is an unsigned encoding,
			// with no error reported.
			try {
				/* get encoded signed-data */
				sigBytes = this.cmsSignedData.getEncoded();
				/* add its length to buffer length just reserved above */
				bufLen += sigBytes.length;
			} catch(Exception e) {
				//FIXME: log exception
			}
		}
		
		/* now that we know buffer size, let's create a byte array stream */
		baos = new ByteArrayOutputStream(bufLen);
		DataOutput out = new DataOutputStream(baos);
		try {
			/* first write the encoded body */
			out.write(this.encodedBody);
			/* write the size of the signed-data */
			out.writeInt(sigBytes.length);
			/*
			 * now write the encoded signed-data only if there is some data. Entity is signed only 
			 * if the signed-data has some data. That's how a field could be set to indicate entity
			 * is signed.
			 */
			if(signed) {
				out.write(sigBytes);
			}
			
			baos.flush();
		} catch(IOException e) {
			//FIXME: log exception
		}
		
		// The result length is body + 4 + signature length; the initial buffer size is only a
		// hint.
		return baos.toByteArray();
	}
	
	/**
	 * Parses but does not verify the signature. Any failure apart from the explicit checks becomes
	 * "Bad encoding".
	 */
	public static KeyContainer decode(byte[] encoded) throws EncodingException {
		ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
		DataInput in = new DataInputStream(bais);
		/* magic number */
		int magicNumber;
		/* uri size */
		int uriSize;
		/* uri byte array */
		byte[] uriBytes;
		/* uri */
		URI uri;
		/* key size */
		int keySize;
		/* key byte array */
		byte[] keyBytes;
		/* key */
		Key key;
		/* signed-data struct size */
		int sigSize;
		/* signed-data struct byte array */
		byte[] sigBytes;
		/* signed-data struct */
		CMSSignedData signedData;
		
		//TODO: Violating DRY here for encoding checks; should be tightened up
		try {
			/* read magic number */
			magicNumber = in.readInt();
			if(magicNumber != MAGIC_NUMBER) {
				throw new EncodingException("Incorrect magic number - invalid container encoding");
			}
			
			/* read uri size */
			uriSize = in.readInt();
			/* impose upper limitation on uri size */
			if(uriSize > MAX_ENCODED_ENTITY_SIZE) {
				throw new EncodingException("Illegal URI size");
			}
			/* now read uri */
			uriBytes = new byte[uriSize];
			// Negative lengths fail at array allocation and truncated input fails here; both end
			// as "Bad encoding".
			in.readFully(uriBytes);
			/* convert uri byte array to a URI object */
			uri = new URI(new String(uriBytes, "UTF-8"));
			
			/* read key size */
			keySize = in.readInt();
			/* impose upper bound on key size */
			if(keySize > MAX_ENCODED_ENTITY_SIZE) {
				throw new EncodingException("Illegal key size");
			}
			/* now read key */
			keyBytes = new byte[keySize];
			// The key is always rebuilt as an AES SecretKeySpec whatever its original type; an
			// empty key makes SecretKeySpec throw, which is reported as "Bad encoding".
			in.readFully(keyBytes);
			/* convert byte array to a key object */
			key = new SecretKeySpec(keyBytes, "AES");
			
			/* read signed-data struct if it exists */
			sigSize = in.readInt();
			if(sigSize > MAX_ENCODED_ENTITY_SIZE) {
				throw new EncodingException("Illegal signed-data structure size");
			}
			
			signedData = null;
			// Zero means unsigned. Bytes after the signature are never read.
			if(sigSize > 0) {
				sigBytes = new byte[sigSize];
				in.readFully(sigBytes);
				signedData = new CMSSignedData(sigBytes);
			}
			
			// The constructor re-encodes the body from the parsed uri and key rather than keeping
			// the input bytes.
			return new KeyContainer(uri, key, signedData);
		} catch(EncodingException ee) {
			// Rethrown so the specific messages are not replaced by the generic one below.
			throw ee;
		} catch(Exception e) {
			throw new EncodingException("Bad encoding");
		}
	}
	
	private byte[] encodeBody() {
		/* holds the uri byte array */
		byte[] uriBytes;
		/* holds the key byte array */
		byte[] keyBytes;
		/* body size */
		int bufLen;
		
		try {
			// A null uri or key throws NullPointerException here, inside the constructor.
			uriBytes = this.uri.toString().getBytes("UTF-8");
		} catch(UnsupportedEncodingException e) {
			/* since UTF-8 is required to be supported, we'll never get here even if we cared */
			throw new RuntimeException("FIXME");
		}
		// getEncoded returns null for keys with no encoding, which then fails below.
		keyBytes = this.key.getEncoded();
		
		/* magic number size + two length tags of uri and key + total size of uri and key encodings */
		bufLen = INT_SIZE_BYTES + (2*INT_SIZE_BYTES) + uriBytes.length + keyBytes.length;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(bufLen);
		DataOutput out = new DataOutputStream(baos);
		try {
			/* write the magic number */
			out.writeInt(MAGIC_NUMBER);
			/* now write uri length */
			out.writeInt(uriBytes.length);
			/* now write uri itself */
			out.write(uriBytes);
			/* write key length */
			out.writeInt(keyBytes.length);
			/* write key itself */
			out.write(keyBytes);

			baos.flush();
		} catch(IOException e) {
			//FIXME: log exception
		}
		
		return baos.toByteArray();
	}
}
