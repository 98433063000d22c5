package com.solmenia.cipherdocs.gdocs.revisions;

import com.solmenia.cipherdocs.gdocs.client.DeleteMutation;
import com.solmenia.cipherdocs.gdocs.client.InsertMutation;
import com.solmenia.cipherdocs.gdocs.client.Mutation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains information about a single revision, including lists of the mutations, a bucketing of those mutations and the session required to retrieve further
 * revisions efficiently.
 */
public class Revision implements Comparable<Revision> {
	private String userId;
	private String sessionId;
	private int revisionNumber;
	private int position;
	private List<Mutation> mutations;
	public ArrayList<BucketEntry> regIs, posMetaIs, defMetaIs, regDs;
	private boolean categorized = false;

	/**
	 * Create a new revision with the given meta-data, and mutation list.
	 * 
	 * @param userId
	 *            the user-id of the author of the revision
	 * @param sessionId
	 *            the session information required to retrieve newer revisions
	 * @param revisionNumber
	 *            the revision number of the corresponding revision
	 * @param position
	 *            the starting position of this revision in the document
	 * @param mutations
	 *            the list of mutations contained in this revision
	 */
	public Revision(String userId, String sessionId, int revisionNumber, int position, List<Mutation> mutations) {
		this.userId = userId;
		this.sessionId = sessionId;
		this.revisionNumber = revisionNumber;
		this.position = position;
		// The caller's list is wrapped, not copied, so later changes through either reference
		// affect the same mutations.
		this.mutations = Collections.synchronizedList(mutations);
	}

	public String getUserId() {
		return userId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getRevisionNumber() {
		return revisionNumber;
	}

	public int getPosition() {
		return position;
	}

	public List<Mutation> getMutations() {
		return mutations;
	}

	public void setMutations(List<Mutation> mts) {
		mutations = mts;
	}

	/**
	 * Implementation of comparable interface.
	 * 
	 * @param other
	 *            the other revision to compare to.
	 * @return -ve if this < other, +ve if this > other, 0 if this == other
	 */
	public int compareTo(Revision other) {
		// Orders revisions by ascending revision number; addRevisions relies on this to play
		// revisions oldest first.
		return revisionNumber - other.revisionNumber;
	}

	/**
	 * Determines if this object is equal to the other object. Revisions are taken to be equal if and only if their revsionNumbers are equal.
	 * 
	 * @param other
	 *            the object to compare to
	 * @return true if the revision numbers are equal, false otherwise
	 */
	public boolean equals(Object other) {
		// Only the revision number is compared, so two revisions with the same number count as
		// duplicates in addRevisions.
		if (revisionNumber == ((Revision) other).revisionNumber) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return true if Mutations in this revision have been categorised, false otherwise
	 */
	public boolean isCategorized() {
		return categorized;
	}

	/**
	 * Lists all mutations in this revision, and places each mutation into one of four categories based on their properties: regular insertions,
	 * positional-meta data, default-positional-meta data and delete mutations.
	 * 
	 */
	public void categoriseMutations() {
		// Each call rebuilds all four buckets from scratch and overwrites the categories set on
		// the mutations.
		int maxLen = mutations.size();

		regIs = new ArrayList<BucketEntry>(maxLen);
		posMetaIs = new ArrayList<BucketEntry>(maxLen);
		defMetaIs = new ArrayList<BucketEntry>(maxLen);
		regDs = new ArrayList<BucketEntry>(maxLen);

		categoriseMutations(mutations, regIs, posMetaIs, defMetaIs, regDs);
		categorized = true;
	}

	/*
	 * Helper method to actually categorize the individual mutations
	 */
	private void categoriseMutations(List<Mutation> mutations, ArrayList<BucketEntry> regIs, ArrayList<BucketEntry> posMetaIs, ArrayList<BucketEntry> defMetaIs,
			ArrayList<BucketEntry> regDs) {
		for (int i = 0; i < mutations.size(); i++) {
			Mutation mutation = mutations.get(i);
			String type = mutation.getType();

			// if it's an insertion...
			if (type.equals("is")) {
				// get the insertion position
				int pos = ((InsertMutation) mutation).getPosition();
				// BucketEntry equality uses position only, so contains and indexOf below find any
				// earlier insertion at the same position, whatever its index.
				BucketEntry temp = new BucketEntry(i, pos);
				// if this position already exsits...
				if (regIs.contains(temp)) {
					// check if text inserted is positional info
					String regularIsContent = "", posMetaContent = "";
					int posOfRegularIs = regIs.get(regIs.indexOf(temp)).index;
					if (posOfRegularIs >= 0)
						regularIsContent = ((InsertMutation) mutations.get(posOfRegularIs)).getContent();
					posMetaContent = ((InsertMutation) mutation).getContent();

					// if insert is positional meta data put it in separate bucket
					if (posMetaContent.length() <= regularIsContent.length() && !posMetaContent.matches("^.*\\*.*?"))
						regIs.add(temp);
					else
						posMetaIs.add(temp);
				} else
					regIs.add(temp);
			} else if (type.equals("ds")) {
				int startPos = ((DeleteMutation) mutation).getStartPosition();
				BucketEntry temp = new BucketEntry(i, startPos);
				// A deletion starting where a pending positional insert sits cancels it. The
				// insert moves to defMetaIs, and the deletion goes into no bucket, so it is never
				// marked REG_DELETE.
				if (posMetaIs.contains(temp)) {
					int indexOfMatch = posMetaIs.indexOf(temp);
					defMetaIs.add(posMetaIs.get(indexOfMatch));
					posMetaIs.remove(indexOfMatch);
				} else
					regDs.add(temp);

			}
		}
		// merge REG_IS and POS_META into REG_IS
		regIs.addAll(posMetaIs);

		// marking the mutations
		markMutations(mutations, regIs, defMetaIs, regDs);

	}

	/*
	 * method to mark the mutations according to its type
	 */
	private void markMutations(List<Mutation> mutations, ArrayList<BucketEntry> regIs, ArrayList<BucketEntry> defMetaIs, ArrayList<BucketEntry> regDs) {
		// Mutations that are in no bucket, such as special ones or cancelling deletions, keep
		// whatever category they already had.
		for (BucketEntry entry : regIs) {
			mutations.get(entry.index).setCategory(Mutation.REG_INSERT);
		}
		for (BucketEntry entry : defMetaIs) {
			mutations.get(entry.index).setCategory(Mutation.DEF_META_INSERT);
		}
		for (BucketEntry entry : regDs) {
			mutations.get(entry.index).setCategory(Mutation.REG_DELETE);
		}
	}

	/**
	 * Records a mutation's index in the revision's list and its position. Equality ignores the
	 * index.
	 */
	public class BucketEntry {
		public int index;
		public int position;
		public boolean linked;

		public BucketEntry(int _index, int _position) {
			index = _index;
			position = _position;
			linked = false;
		}

		public boolean equals(Object other) {

			if (position == ((BucketEntry) other).position) {
				return true;
			} else
				return false;

		}

		public String toString() {
			return new StringBuilder().append("{").append(index).append(",").append(position).append("}").toString();
		}
	}

}
