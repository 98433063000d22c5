package com.solmenia.cipherdocs.gdocs.client;

/**
 * Represents pairs of index, char to indicate the given index was written to
 * with the given character.
 *
 */
public class ReplacementPair {

	public int index;
	public char character;

	public ReplacementPair(int i, char c) {
		index = i;
		character = c;
	}

	/**
	 * Parses the toString form "index-code", so "12-97" gives index 12 and character code 97. It
	 * splits at the first '-', so a negative index fails with NumberFormatException.
	 */
	public ReplacementPair(String s) {
		index = Integer.parseInt(s.substring(0, s.indexOf('-')));
		character = (char) Integer.parseInt(""
				+ s.substring(s.indexOf('-') + 1));
	}

	@Override
	public String toString() {
		return "" + index + '-' + (int) character;
	}

}
