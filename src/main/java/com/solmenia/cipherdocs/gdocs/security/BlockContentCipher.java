package com.solmenia.cipherdocs.gdocs.security;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES-GCM through the "BC" provider. A fresh Cipher is made for every call, and every encryption
 * gets a new random IV.
 */
public class BlockContentCipher {

    // use external crypto libraries
    private Cipher encCipher;
    private Cipher decCipher;

    private SecretKey key;
    private static final String PROVIDER = "BC";
    
    private static final String AES_CBC_PKCS5PADDING = "AES/CBC/PKCS5Padding";
    private static final String AES_GCM_NOPADDING = "AES/GCM/NoPadding";   // BC
    
    private static final String CONFIGURED_TRANSFORMATION = AES_GCM_NOPADDING;
    
    private static int CIPHER_KEY_LEN = 32;


    public BlockContentCipher(byte[] key) {

        // Only the first 32 bytes of key are used. A shorter array makes SecretKeySpec throw
        // IllegalArgumentException.
        SecretKey sk = new SecretKeySpec(key, 0, CIPHER_KEY_LEN, AES_CBC_PKCS5PADDING);
        this.key = sk;
    }

    
    
    public String[] encrypt(String input) {

        try {
        	
        	encCipher = newCipher();
            
            SecureRandom random = new SecureRandom();
            byte iv[] = new byte[16];
            random.nextBytes(iv);
            
            encCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            
            
            String[] toReturn = new String[2];
            // Returns the Base64 ciphertext and the Base64 IV, in that order.
            toReturn[0] = new String(Base64.encodeBase64(encCipher.doFinal(input.getBytes( "UTF-8" ))),"UTF-8");
            toReturn[1] = new String(Base64.encodeBase64(iv),"UTF-8");
            
            return toReturn;

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This splits out an encrypted version of the input string into two
     * strings. The first string has length n where n is the length of the
     * input and holds the start of the Base64 encoded ciphertext.
     *
     * The second string holds the rest of the ciphertext, followed by '*'
     * and the Base64 encoded iv.
     *
     * @param plaintext
     * @return the visible and the hidden part
     */
    public String[] encryptAndSplit(String plaintext) {
    	String[] tuple = encrypt(plaintext);
    	String ciphertext = tuple[0];
    	String iv = tuple[1];
    	
        // The Base64 ciphertext is never shorter than the plaintext, so the substring stays in
        // range. For example, "hello" gives 5 bytes plus a 16-byte GCM tag, which is 28 Base64
        // characters: 5 are visible and 23 go in front of "*" and the IV.
        int n = plaintext.length();
        
        String[] pair = new String[2];
        pair[0] = ciphertext.substring(0,n);
        pair[1] = ciphertext.substring(n,ciphertext.length())+"*"+iv;
        return pair;
    }
    
    
    public String encryptNoSplit(String plaintext) {
    	String[] pair = encryptAndSplit(plaintext);
    	return pair[0]+pair[1];
    }
    
    /**
     * Expects "ciphertext*iv", optionally followed by "&...". Input without '*' throws
     * StringIndexOutOfBoundsException.
     */
    public String decryptNoSplit(String meta) {
    	String ciphertext = meta.substring(0,meta.indexOf('*'));
    	String iv = meta.substring(meta.indexOf('*')+1,meta.indexOf('&') < 0 ? meta.length() : meta.indexOf('&'));
    	return decrypt(ciphertext,iv);
    }
    
    /**
     * Decrypts some crap using two strings. Both the ciphertext and the iv
     * are Base64 encoded.
     *
     * @param blocks
     * @param iv
     * @return the plain text
     */
    public String decrypt(String blocks, String iv) {

        // Returns null after printing on any failure, such as bad Base64 or a failed tag check, so
        // callers must handle null.
        try {

            decCipher = newCipher();
            
            decCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decodeBase64(iv.getBytes("UTF-8"))));
            
            return new String(decCipher.doFinal(Base64.decodeBase64(blocks.getBytes("UTF-8"))), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    
    
    
    /**
     * Unlike decryptNoSplit, the hidden part must contain '&' after the IV, or substring throws.
     */
    public String decryptSplit(String[] pair) {
    	String visible = pair[0];
    	String hidden = pair[1];
    	
    	String ciphertext = visible+hidden.substring(0,hidden.indexOf('*'));
    	String iv = hidden.substring(hidden.indexOf('*') + 1,hidden.indexOf('&'));
    	
    	return decrypt(ciphertext,iv);
    }


    private Cipher newCipher() throws Exception {
		try {
			return Cipher.getInstance(CONFIGURED_TRANSFORMATION, PROVIDER);
		} catch (Exception e) {
			throw e;
		}
	}

	
}
