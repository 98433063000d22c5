/*
 * Edits documents as two registered users, alice and bob, each with their own profile. One server
 * answers both the key vault URIs and the document URIs, and the tests read what it stored through
 * StandIns.docs. The server and both users are static and shared, so each test works on its own
 * document ids. Saves go through ExtensionExample.run or save, which pass each command through the
 * applet before the server sees it. open and bind pass the server's answer back through the
 * applet. sharedWithBob chains open, type and share for tests that need a document both users can
 * read.
 */
package com.solmenia.cipherdocs;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solmenia.examples.ExtensionExample;
import com.solmenia.stubs.StandIns;
import com.sun.net.httpserver.HttpServer;

/** The document jobs, alice and bob each in their own profile, against the stand-ins. */
class DocumentTest {
	static HttpServer server;
	static ExtensionExample alice, bob;

	@TempDir
	static Path dir;

	@BeforeAll
	static void startAndRegister() throws Exception {
		server = StandIns.start(0);
		System.setProperty("com.solmenia.cipherdocs.baseServerURI", StandIns.address(server));
		// Both properties name the same server. The docs.google.com URIs that ExtensionExample
		// builds therefore only serve as keys for the applet, while the HTTP traffic goes to the
		// local server.
		System.setProperty("com.solmenia.cipherdocs.docsServerURI", StandIns.address(server));
		alice = new ExtensionExample(dir.resolve("alice").toFile());
		alice.register("alice@example.org", "pw-alice");
		bob = new ExtensionExample(dir.resolve("bob").toFile());
		bob.register("bob@example.org", "pw-bob");
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void newDocumentIsEditedEncrypted() throws Exception {
		assertEquals(PluginFacade.NEW_DOCUMENT, alice.applet.isNewDocument(ExtensionExample.documentURI("letter", "edit")));
		assertEquals("", alice.open("letter"));
		// Typed positions are 1-based: "hello " fills 1–6, "world" starts at 7 and "!" at 12.
		// Deleting 1 to 6 then leaves "world!", and open adds the document's trailing newline.
		alice.run("type letter 1 hello ");
		alice.run("type letter 7 world");
		alice.run("type letter 12 !");
		alice.run("delete letter 1 6");
		// Neither the current text nor any stored revision may contain the plaintext words. The
		// stored text must still be exactly as long as the plaintext, newline included.
		String stored = StandIns.docs.text("letter") + StandIns.docs.revisions("letter");
		assertFalse(stored.contains("hello") || stored.contains("world"), stored);
		assertEquals("world!\n".length(), StandIns.docs.text("letter").length());
		assertEquals("world!\n", alice.open("letter"));
		assertEquals(PluginFacade.NOT_NEW_DOCUMENT, alice.applet.isNewDocument(ExtensionExample.documentURI("letter", "edit")));
	}

	@Test
	void keyIsSharedWithAnotherUser() throws Exception {
		alice.open("memo");
		alice.run("type memo 1 for bob only");
		assertEquals("The key for this document has been shared with bob@example.org", alice.share("memo", "bob@example.org"));
		assertEquals("carol@example.org is not a CipherDocs user.", alice.share("memo", "carol@example.org"));
		// Sharing an id that alice never opened returns IGNORE rather than a message.
		assertEquals("IGNORE", alice.share("never-opened", "bob@example.org"));

		// bob's applet must find the key alice shared for memo before open can show him the
		// decrypted text.
		assertEquals(PluginFacade.NOT_NEW_DOCUMENT, bob.applet.isNewDocument(ExtensionExample.documentURI("memo", "edit")));
		assertEquals("for bob only\n", bob.open("memo"));
	}

	/** alice writes a new document and shares its key; bob takes the key and opens it. */
	static String sharedWithBob(String id, String text) throws Exception {
		alice.open(id);
		alice.run("type " + id + " 1 " + text);
		alice.share(id, "bob@example.org");
		// The return value is ignored. The call is made so that bob's applet has looked up the
		// shared key before open runs.
		bob.applet.isNewDocument(ExtensionExample.documentURI(id, "edit"));
		return bob.open(id);
	}

	@Test
	void collaboratorsChangesArriveDecryptedThroughBind() throws Exception {
		assertEquals("alice wrote\n", sharedWithBob("shared", "alice wrote"));
		// The two spaces after 12 make the inserted text begin with a space. Position 12 is just
		// past "alice wrote", which fills 1–11.
		bob.run("type shared 12  and bob replied");

		// alice's revision still stands at her own last save, so bind brings only bob's change
		// made after it.
		String changes = alice.bind("shared");
		assertTrue(changes.contains(" and bob replied"), changes);
		assertFalse(changes.contains("alice wrote"), changes);
		assertFalse(changes.contains("*"), changes); // the hidden meta insert and its deletion are taken out
	}

	@Test
	void closeEndsTheSessionAndRevertSetsTheRevision() throws Exception {
		alice.open("closing");
		alice.run("type closing 1 bye"); // the save carries the page's token, which the session leaves with
		// Reverting to revision 1 must succeed while the session is still open.
		assertEquals("reverted: true", alice.run("revert closing 1"));
		// Counts the session-leave requests the server has recorded; closing must add exactly one.
		int before = StandIns.docs.leaves.size();
		assertEquals("closed: true", alice.run("close closing"));
		assertEquals(before + 1, StandIns.docs.leaves.size());
		// After close, a bind for that document gets null from the applet.
		assertNull(alice.applet.processBindRequest(ExtensionExample.documentURI("closing", "bind") + "?id=closing&sid=s1&rev=1"));

		alice.open("opened");
		String unopenedSave = ExtensionExample.documentURI("unopened", "save") + "?id=unopened&sid=s1";
		// A save for a document this applet never opened comes back as an empty body and is
		// flagged unsuccessful.
		assertEquals("", alice.applet.processRequest(unopenedSave, "POST", "application/x-www-form-urlencoded", "rev=1&bundles=" + java.net.URLEncoder.encode("[{\"commands\":[{\"ty\":\"is\",\"ibi\":1,\"s\":\"x\"}]}]", "UTF-8"), ""));
		assertFalse(alice.applet.getLastOperationSuccess());
	}

	@Test
	void newlinesStayInPlaceAndQuoteInsertionsUndoneByADeletionAreDropped() throws Exception {
		alice.open("lines");
		// The newline inside the inserted text keeps its place: "one" fills stored indexes 0–2, so
		// index 3 must still be '\n' while the letters are encrypted.
		alice.save("lines", new JSONObject().put("ty", "is").put("ibi", 1).put("s", "one\ntwo"));
		String stored = StandIns.docs.text("lines");
		assertEquals('\n', stored.charAt(3));
		assertFalse(stored.contains("one") || stored.contains("two"), stored);

		// A quote inserted at 1 and deleted over 1..1 in the same mlti command cancels out, so the
		// stored text must not change.
		JSONArray quoteUndone = new JSONArray().put(new JSONObject().put("ty", "is").put("ibi", 1).put("s", "\""))
				.put(new JSONObject().put("ty", "ds").put("si", 1).put("ei", 1));
		alice.save("lines", new JSONObject().put("ty", "mlti").put("mts", quoteUndone));
		assertEquals(stored, StandIns.docs.text("lines"));
		assertEquals("one\ntwo\n", alice.open("lines"));

		// Two such pairs, with both inserts before both deletions, must also leave the stored text
		// unchanged.
		JSONArray twoUndonePairs = new JSONArray().put(new JSONObject().put("ty", "is").put("ibi", 1).put("s", "x"))
				.put(new JSONObject().put("ty", "is").put("ibi", 5).put("s", "y"))
				.put(new JSONObject().put("ty", "ds").put("si", 1).put("ei", 1)).put(new JSONObject().put("ty", "ds").put("si", 5).put("ei", 5));
		alice.save("lines", new JSONObject().put("ty", "mlti").put("mts", twoUndonePairs));
		assertEquals(stored, StandIns.docs.text("lines"));
		// Quotes that remain in the text, plus an apostrophe, are kept and read back as typed.
		alice.run("type lines 1 it's \"so\" ");
		assertEquals("it's \"so\" one\ntwo\n", alice.open("lines"));

		// The bundles JSON lacks its closing bracket. Even so, the request the applet builds must
		// not contain the plaintext word.
		String unreadable = "rev=1&bundles=" + java.net.URLEncoder.encode("[{\"commands\":[{\"ty\":\"is\",\"ibi\":1,\"s\":\"secret\"}]", "UTF-8");
		assertFalse(alice.applet.processRequest(ExtensionExample.documentURI("lines", "save"), "POST", "application/x-www-form-urlencoded", unreadable, "").contains("secret"));
	}

	@Test
	void bindChunksSplitAcrossTwoCallsAreEachPassedOnce() throws Exception {
		sharedWithBob("split", "start");
		bob.run("type split 6  first");
		bob.run("type split 12  second");

		// The same URI string is used for every validateChunk and processBindRequest call below.
		String bind = ExtensionExample.documentURI("split", "bind") + "?id=split&sid=alice-sid&rev=2";
		// A separate profile fetches the raw stream straight from the server, without the applet.
		// It holds one length line and one JSON line per chunk, one chunk for each of bob's two
		// saves.
		String stream = new ExtensionExample(dir.resolve("browser").toFile()).send("GET", System.getProperty("com.solmenia.cipherdocs.docsServerURI") + "/document/d/split/bind?id=split&rev=2", null, null).body();
		int cut = stream.length() - 20; // inside the second of two chunks
		// The first part ends inside the second chunk, so it is reported incomplete, and the
		// remainder completes it.
		assertFalse(alice.applet.validateChunk(bind, stream.substring(0, cut)));
		assertTrue(alice.applet.validateChunk(bind, stream.substring(cut)));
		String shown = ExtensionExample.responseBody(alice.applet.processBindRequest(bind));
		// Splitting with limit -1 counts occurrences. Each text must appear exactly once, so the
		// first chunk is not passed on a second time.
		assertEquals(1, shown.split(" first", -1).length - 1, shown);
		assertEquals(1, shown.split(" second", -1).length - 1, shown);

		// Worked example: if the first length line is "57", lengthLine is 2 and the chunk fills
		// indexes 3–59. The next length line then starts at 60, and second is 61.
		int lengthLine = stream.indexOf('\n'), second = lengthLine + Integer.parseInt(stream.substring(0, lengthLine)) + 2; // one digit into the second length line
		// Both calls report complete: the first part holds one whole chunk plus one digit, and the
		// second holds the rest.
		assertTrue(alice.applet.validateChunk(bind, stream.substring(0, second)));
		assertTrue(alice.applet.validateChunk(bind, stream.substring(second)));
		assertTrue(ExtensionExample.responseBody(alice.applet.processBindRequest(bind)).contains(" second"));

		String[] lines = stream.split("\n"); // both revisions in one chunk
		// lines[1] and lines[3] are the two chunks' JSON. Moving the second's revision into the
		// first gives one chunk with both revisions, whose length prefix counts its trailing
		// newline.
		JSONArray both = new JSONArray(lines[1]);
		both.put(new JSONArray(lines[3]).get(0));
		assertTrue(alice.applet.validateChunk(bind, (both.toString().length() + 1) + "\n" + both + "\n"));
		shown = ExtensionExample.responseBody(alice.applet.processBindRequest(bind));
		assertTrue(shown.contains(" first") && shown.contains(" second"), shown);
	}
}
