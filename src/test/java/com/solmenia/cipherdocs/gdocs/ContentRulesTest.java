/*
 * Checks two content rules of the Docs integration. Split encryption must give visible ciphertext
 * exactly as long as the plaintext, plus hidden meta without which it cannot be decrypted. Parsed
 * changelog revisions, replayed in order, must rebuild the document text.
 */
package com.solmenia.cipherdocs.gdocs;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;

import com.solmenia.cipherdocs.gdocs.revisions.RevisionManager;
import com.solmenia.cipherdocs.gdocs.revisions.RevisionSyncAgent;
import com.solmenia.cipherdocs.gdocs.security.BlockContentCipher;

class ContentRulesTest {
	@Test
	void visibleCiphertextKeepsThePlaintextLengthAndTheHiddenMetaCompletesIt() {
		// Security.addProvider leaves the list unchanged and returns -1 when a provider of that
		// name is already installed, so running this again is harmless.
		Security.addProvider(new BouncyCastleProvider());
		byte[] key = new byte[32];
		// The one nonzero byte makes this key differ from the second cipher's key below, which is
		// why decryption there is expected to give null.
		key[0] = 7;
		BlockContentCipher cipher = new BlockContentCipher(key);
		String[] pair = cipher.encryptAndSplit("secret text");
		assertEquals("secret text".length(), pair[0].length());
		assertTrue(pair[1].contains("*"));
		assertEquals("secret text", cipher.decryptSplit(new String[] { pair[0], pair[1] + "&" }));
		assertNull(new BlockContentCipher(new byte[32]).decryptSplit(new String[] { pair[0], pair[1] + "&" }));
		assertEquals("a link", cipher.decryptNoSplit(cipher.encryptNoSplit("a link")));
	}

	@Test
	void revisionsWithDeletionsAcrossPiecesReplayToTheText() throws Exception {
		// Each entry is [command, 0, user, revision number, session]. Traced: "abc", then
		// "abcXYZ", then deleting 3..4 inclusive removes "cX" across both inserted pieces to give
		// "abYZ", then "-" at 2 gives "a-bYZ". The highest revision number is 4.
		JSONArray changelog = new JSONArray("[[{'ty':'is','ibi':1,'s':'abc'},0,'u',1,'s1'],"
				+ "[{'ty':'mlti','mts':[{'ty':'is','ibi':4,'s':'XYZ'}]},0,'u',2,'s1'],"
				+ "[{'ty':'ds','si':3,'ei':4},0,'u',3,'s2'],"
				+ "[{'ty':'is','ibi':2,'s':'-'},0,'u',4,'s2']]");
		RevisionManager manager = new RevisionManager();
		manager.addRevisions(RevisionSyncAgent.parseRevisions(1, changelog), null);
		assertEquals("a-bYZ", manager.reconstituteContent());
		assertEquals(4, manager.getMostRecentRevisionNo());

		RevisionManager inside = new RevisionManager(); // an insertion inside a piece, longer than the distance to the next piece
		// Traced: "abc", then "abcXYZ", then five characters at position 2 push "bc" and "XYZ"
		// right, giving "a12345bcXYZ".
		inside.addRevisions(RevisionSyncAgent.parseRevisions(1, new JSONArray("[[{'ty':'is','ibi':1,'s':'abc'},0,'u',1,'s1'],"
				+ "[{'ty':'is','ibi':4,'s':'XYZ'},0,'u',2,'s1'],[{'ty':'is','ibi':2,'s':'12345'},0,'u',3,'s1']]")), null);
		assertEquals("a12345bcXYZ", inside.reconstituteContent());
	}
}
