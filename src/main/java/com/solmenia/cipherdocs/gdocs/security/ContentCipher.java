package com.solmenia.cipherdocs.gdocs.security;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A character-level cipher. Keystream blocks are the AES/ECB encryption of the SHA-256 digest of
 * the seed joined with the block number.
 */
public class ContentCipher {

	protected Cipher cipher;

	protected MessageDigest digestAlgorithm;


	protected String id;

	// For the sake of fast access, we encode each character
	// into an integer, so we can find them again later, fast
	// these are also used to as a faster initial lookup for block content encryption
	protected static Map<Character, Integer> encodingMap;
	protected static Map<Integer, Character> decodingMap;

	// used to map encrypted characters back
	static
	{
		// Filled once at class load and shared by every instance.
		encodingMap = new HashMap<Character, Integer>();
		decodingMap = new HashMap<Integer, Character>();
		populateMaps(encodingMap, decodingMap);
	}

	/**
	 * Keyed by the augmented seed, so each keystream block is computed once per instance. Entries
	 * are never evicted.
	 */
	private Map<String, byte[]> blockCache;

	public ContentCipher(String id, byte[] key) {
		this.id = id;

		try {
			this.digestAlgorithm = MessageDigest.getInstance("SHA-256");

			SecretKey secret = new SecretKeySpec(key, "AES");
			this.cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			this.cipher.init(Cipher.ENCRYPT_MODE, secret);

			this.blockCache = new HashMap<String, byte[]>();
			
		} catch (Exception e) {
			// A key that is not 16, 24 or 32 bytes fails in init and is rethrown here.
			throw new IllegalArgumentException(e);
		}
	}


	/**
	 * Encodes the substring starting at offset and ending offset+length using an idea similar to 
	 * that of a stream cipher but applied to blocks with length equal to the block size of the
	 * configured cipher. Each keystream block is derived from the seed augmented with the block
	 * number, and the characters are XOR-ed within the fixed character table. Newlines are kept
	 * as they are.
	 * 
	 * @param str			the string input
	 * @param offset		the offset at which to start encoding
	 * @param len			the number of characters to encode
	 * @param seed			the seed used to derive the keystream blocks
	 * @param position		the position that selects the starting block and the offset within it
	 * @return the encoded characters
	 */
	public String applyCipher(String str, int offset, int len, String seed, int position) throws ContentCipherException
	{
		String newString;

		// Check the block cipher block size
		int blockSize = cipher.getBlockSize();
		
		// Calculate the starting block
		int blockNum = position / blockSize;
		
		// Calculate offset into block
		int blockOffset = position - blockNum * blockSize;
		
		// For example, position 37 with 16-byte blocks starts in block 2 at offset 5. At most 11
		// characters use that block before moving to block 3 at offset 0.
		StringBuilder sbNewString = new StringBuilder();
		
		int strPos = offset;
		int strEnd = strPos + len;
		
		while (strPos < strEnd){
			
			
			// Calculate how many we can do here
			int endBlockOffset = blockOffset + Math.min(strEnd - strPos, blockSize - blockOffset);
			
			String augmentedSeed = seed + "|" + blockNum;
			
			
			byte[] block;
			
			System.err.println("using seed : "+seed+" with augmentedSeed : "+augmentedSeed);
			System.err.println("using blockNo "+blockNum+" and blockOffset "+blockOffset+" based off a position of "+position+" and and offset of +"+offset);
			if(blockCache.containsKey(augmentedSeed)) {
				block = blockCache.get(augmentedSeed);
			}
			else {
				block = generateKeystreamBlock( augmentedSeed );
				blockCache.put(augmentedSeed, block);
			}

			
			// OK, let's go for it
			while ( blockOffset < endBlockOffset){
				
				int encoded=0;
				int tmpMixed=0;
				
				char tmpChar;
				
				
				System.err.println("plaintext at position "+strPos);
				
				// Newlines pass through unchanged but still use up a keystream position.
				if(str.charAt(strPos) == '\n') {
					tmpChar = str.charAt(strPos);
					sbNewString.append(str.charAt(strPos));
				}
				else {
					
					// The table has 128 entries, and both XOR operands lie in 0..127, with
					// Math.abs(-128) % 128 giving 0. So every listed character maps to a listed
					// character. Only a character missing from the table reaches the catch, where
					// it is kept as is. Running again with the same seed and position undoes the
					// cipher, since the XOR reverses itself.
					try {
					// We retrieve the encoding for the character we're interested in
					encoded = encodingMap.get(str.charAt(strPos));
					
					// XOR with a random byte from the block
					tmpMixed = encoded ^ (Math.abs(block[blockOffset]) % decodingMap.size());
					
					tmpChar = str.charAt(strPos);

					// Note that the mixed value may have no decoding here
					tmpChar = decodingMap.get(tmpMixed);

					
					sbNewString.append(tmpChar);
					}
					catch(NullPointerException npe) {
						npe.printStackTrace();
						System.err.println("unhandled character for plaintext at position "+strPos);
						tmpChar = str.charAt(strPos);
						sbNewString.append(str.charAt(strPos));
					}
					
					
				}
				
				System.err.println("ciphertext = "+tmpChar);
			

				blockOffset++;
				strPos++;
			}
			blockNum++;
			blockOffset = 0;
		}

		newString = sbNewString.toString();
		return newString;
	}


	private static void populateMaps(Map<Character, Integer> encodingMap, Map<Integer, Character> decodingMap)
	{
		// A character's code is its index in this string, from 0 to 127.
		String chars = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u00a0\u00a1\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a8\u00ac\u00ad\u00ae\u00af\u00b0\u00b1\u00b2\u00b3\u00b4\u00b5\u00b6\u00b7\u00b8\u00b9\u00ba\u00bb\u00bc\u00bd\u00be\u201d\u201c\u2018\u2019\u20ac";
		
		// Encode each of the chars with an integer
		for (int i = 0; i < chars.length(); i++)
		{
			encodingMap.put(chars.charAt(i), i);
			decodingMap.put(i, chars.charAt(i));
		}
		
		
	}


	protected byte[] generateKeystreamBlock(String seed) throws ContentCipherException{

		// The keystream block is the encrypted digest of the seed
	    try {
			// The 32-byte digest encrypts to 48 bytes because of PKCS5 padding. applyCipher reads
			// only the first blockSize bytes.
			return cipher.doFinal(digestAlgorithm.digest(seed.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new ContentCipherException(e.getMessage());
		}

	}
}
