/*
 * Pins AuthUtils to standard JCA calls. The auth key must be PBKDF2-HMAC-SHA256 of the password
 * with salt "AUTH", 100000 iterations and 256 bits. The UUID tag must be HMAC-SHA256 of the UUID
 * under that key.
 */
package com.solmenia.cipherdocs.keychain;

import static org.junit.jupiter.api.Assertions.*;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class AuthUtilsTest {
	@Test
	void authKeyAndTagDependOnThePasswordOnly() throws Exception {
		byte[] key = AuthUtils.deriveAuthKey("correct horse").getEncoded();
		assertEquals(32, key.length);
		assertArrayEquals(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec("correct horse".toCharArray(), "AUTH".getBytes(), 100000, 256)).getEncoded(), key);
		// Because the salt is fixed, the same password always derives the same key, while a
		// one-letter change derives another.
		assertArrayEquals(key, AuthUtils.deriveAuthKey("correct horse").getEncoded());
		assertFalse(java.util.Arrays.equals(key, AuthUtils.deriveAuthKey("correct horsf").getEncoded()));

		byte[] uuid = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(AuthUtils.deriveAuthKey("correct horse"));
		assertArrayEquals(mac.doFinal(uuid), AuthUtils.computeUUIDAuthTag("correct horse", uuid));
		assertFalse(java.util.Arrays.equals(AuthUtils.computeUUIDAuthTag("correct horse", uuid), AuthUtils.computeUUIDAuthTag("other", uuid)));
	}
}
