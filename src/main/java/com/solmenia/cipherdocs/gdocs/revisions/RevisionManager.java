package com.solmenia.cipherdocs.gdocs.revisions;

import com.solmenia.cipherdocs.gdocs.client.DeleteMutation;
import com.solmenia.cipherdocs.gdocs.client.InsertMutation;
import com.solmenia.cipherdocs.gdocs.client.Mutation;
import com.solmenia.cipherdocs.gdocs.client.SpecialMutation;
import com.solmenia.cipherdocs.gdocs.security.CipherTransformation;
import com.solmenia.util.transform.Transformation;
import com.solmenia.util.transform.TransformationException;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores and reconstitutes the state of a document based on successive revisions applied one-by-one.
 * 
 * @see {@link Revision}
 * @see {@link Piece}
 * @see {@link StyleApplication}
 */
public class RevisionManager {

	// a meta-data wrapper for a piece of text in the document
	public static class Piece implements Cloneable {

		/**
		 * A piece shows content[offset, offset + length) at a 1-based document position. Splits
		 * and deletions change only offset, length and position.
		 */
		public static final int SPECIAL = 1;
		public static final int NORMAL = 2;

		private Revision revision;
		private int offset;
		private int length;
		private int position;
		private String content;
		private int type;

		public Piece(Revision revision, int position, String content) {
			super();
			this.revision = revision;
			this.position = position;
			this.content = content;
			this.offset = 0;
			this.length = content.length();
			this.type = NORMAL;
		}

		public Piece(Revision revision, int position, String content, int type) {
			super();
			this.revision = revision;
			this.position = position;
			this.content = content;
			this.offset = 0;
			this.length = content.length();
			this.type = type;
		}

		public int getPosition() {
			return position;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String s) {
			this.content = s;
		}

		public int getOffset() {
			return offset;
		}

		public int getLength() {
			return length;
		}

		public Revision getRevision() {
			return revision;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

		public void setLength(int length) {
			this.length = length;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		// note that a shallow clone is made
		public Piece clone() {
			try {
				// The clone shares the content string, so split pieces differ only in offset,
				// length and position.
				return (Piece) super.clone();
			} catch (CloneNotSupportedException e) {
				return null; // should never happen
			}
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Piece: Rev:").append(revision == null ? "null" : revision.getRevisionNumber()).append(" position: ").append(getPosition())
					.append(" offset: ").append(getOffset()).append(" length: ").append(getLength());

			return builder.toString();
		}
	}

	// using the default linked list, because new revisions are always added by an append operation
	private LinkedList<Revision> revisions;

	// using a SortedSet because pieces are likely to be needed out of order e.g. when making an insertion, need to locate a range of pieces
	private SortedSet<Piece> pieces;

	private UpdateableTreeSet<StyleApplication> styleApplications;

	public RevisionManager() {
		revisions = new LinkedList<Revision>();

		// pieces are sorted by starting position (ascending)
		pieces = new TreeSet<Piece>(new Comparator<Piece>() {
			@Override
			public int compare(Piece p1, Piece p2) {
				// Pieces with equal positions compare as equal, so adding a piece at an occupied
				// position leaves the set unchanged.
				return p1.getPosition() - p2.getPosition();
			}
		});

		// style applications are sorted by the start position (ascending)
		styleApplications = new UpdateableTreeSet<RevisionManager.StyleApplication>(new Comparator<StyleApplication>() {

			@Override
			public int compare(StyleApplication p1, StyleApplication p2) {
				// Style applications with the same start compare as equal, so a second one at that
				// start is not added.
				return p1.start - p2.start;
			}
		});

	}

	/**
	 * Add a list of revisions to the document. Each revision in the list is added only if it is not already present.
	 * 
	 * @param revs
	 *            the list of revisions to add
	 */
	public void addRevisions(List<Revision> revs, CipherTransformation cipher) {
		// remove revisions that are already present
		List<Revision> freshRevisions = new LinkedList<Revision>();
		// Uses Revision.equals, so any revision whose number is already stored is skipped.
		for (int i = 0; i < revs.size(); i++)
			if (!revisions.contains(revs.get(i)))
				freshRevisions.add(revs.get(i));

		// Each revision applies to the state left by the previous one, so they must be played in
		// ascending number order.
		Collections.sort(freshRevisions);

		// apply the list of all revisions to the current state
		playRevisions(freshRevisions, cipher);

		revisions.addAll(freshRevisions);
	}

	/**
	 * Get the number of the most recent revision, or 1 if there is none
	 */
	public int getMostRecentRevisionNo() {
		// Returns 1 when no revision has been added yet.
		return (revisions.isEmpty() ? 1 : revisions.getLast().getRevisionNumber());
	}

	public SortedSet<StyleApplication> getStyleApplications() {
		return styleApplications;
	}

	/**
	 * Reconstituted the content of the document, with encoding applied by the transformation object
	 * 
	 * @param transformation
	 *            the transformation object used to encode the Pieces to be added to the return String
	 * @return the reconstituted String
	 * @throws TransformationException
	 */
	public String reconstituteContent(Transformation<Piece, Piece> transformation) throws TransformationException {
		String reconstituted;
		if (transformation != null) {
			StringBuilder builder = new StringBuilder();
			for (Piece piece : pieces) {
				Piece transformedPiece = transformation.transform(piece);
				String content = transformedPiece.getContent();

				// insertion or append
				int startPos = transformedPiece.getPosition() - 1;
				if (startPos < builder.length()) {
					builder.insert(startPos, content);
				} else {
					builder.append(content);
				}
			}
			reconstituted = builder.toString();

		} else {
			reconstituted = reconstituteContent();
		}
		System.err.println("returning " + reconstituted.length() + " reconstituted characters");
		return reconstituted;
	}

	/**
	 * Reconstitutes and returns the plaintext content of the document.
	 * 
	 * @return the plaintext String corresponding to the current index
	 */
	public String reconstituteContent() {
		StringBuilder builder = new StringBuilder();
		for (Piece piece : pieces) {
			String content = piece.getContent();
			// Pieces are iterated in position order, and only each piece's visible window is
			// emitted.
			builder.append(content.substring(piece.getOffset(), piece.getOffset() + piece.getLength()));
		}

		return builder.toString();
	}

	/*
	 * play all revisions in this list, in the given order
	 */
	private void playRevisions(List<Revision> revs, CipherTransformation cipher) {
		System.err.println("playing revisions...");
		for (Revision revision : revs) {
			// -1 means no regular insertion has been seen yet in this revision.
			int pos = -1;
			StringBuilder builder = new StringBuilder();

			// preprocessing to sort mutations according to operations
			revision.categoriseMutations();

			for (Mutation mutation : revision.getMutations()) {
				String type = mutation.getType();

				// if it's of type REG_IS
				if (mutation.getCategory() == Mutation.REG_INSERT) {
					InsertMutation im = ((InsertMutation) mutation);
					// All regular insertions of one revision are joined into a single piece placed
					// at the first insertion's position.
					if (pos < 0) {
						// the first insertion gives the position of the whole built piece
						pos = im.getPosition();
					}
					builder.append(im.getContent());
				}
				// if it's of type REG_DS
				else if (mutation.getCategory() == Mutation.REG_DELETE) {
					// apply the deletion to the pieces or to the piece being built
					DeleteMutation dm = ((DeleteMutation) mutation);
					int startPosition = dm.getStartPosition();
					int endPosition = dm.getEndPosition();
					// Deletions apply immediately, either to existing pieces or to the text built
					// so far. Insertions only take effect after the loop.
					applyDeletion(revision, startPosition, endPosition, builder, pos);
				} else if (type.equals(SpecialMutation.TYPE)) {
					try {
						JSONObject spMutationObj = ((SpecialMutation) mutation).mutationObject;
						if (spMutationObj.getString("ty").equals("as") && spMutationObj.getString("st").equals("link")) {

							JSONObject specialMutation = spMutationObj.getJSONObject("sm");
							JSONObject linkMutation = specialMutation.getJSONObject("lnks_link");
							String content = linkMutation.getString("ulnk_url");

							// Skips the first 'x' and the character after it, then URL-decodes.
							// For example, "?x=ab%3D" gives "ab=".
							String ciphertext = URLDecoder.decode(content.substring(content.indexOf('x') + 2), "UTF-8");

							styleApplications.add(new StyleApplication(spMutationObj.getInt("si"), spMutationObj.getInt("ei"), ciphertext, revision));
						}
					} catch (JSONException je) {

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Only revisions with at least one regular insertion add a piece.
			if (pos >= 0) {
				applyInsertion(revision, pos, builder.toString());
			}
		}
	}

	/*
	 * applies a range of characters to the pieces index at a given point, only if content is non-empty
	 */
	private void applyInsertion(Revision revision, int position, String content) {
		int endPos = position + content.length();

		updateStyleAfterInsert(position, endPos, content);

		// find the nearest piece to this position
		SortedSet<Piece> headSet = pieces.headSet(new Piece(null, position, ""));
		Piece newPiece = new Piece(revision, position, content);

		if (content.isEmpty()) {
			return;
		}

		if (!headSet.isEmpty()) {
			Piece last = headSet.last();
			// Splits a piece that straddles the insertion point. For example, a piece at 3 of
			// length 5 with an insert at 5 becomes pos 3 len 2, plus pos 5 len 3 with offset +2.
			if (position > last.getPosition() && position < last.getPosition() + last.getLength()) {
				Piece before = last.clone();
				before.setLength(position - last.getPosition());

				Piece after = last.clone();
				after.setLength(last.getPosition() + last.getLength() - position);
				after.setOffset(after.getOffset() + before.getLength());
				after.setPosition(position);

				// The old piece must be removed first. "before" has the same position, so the set
				// would otherwise treat it as already present and not add it.
				pieces.remove(last);
				pieces.add(before);
				pieces.add(after);
			}
		}

		// update the start positions of all pieces coming after
		for (Piece piece : pieces.tailSet(newPiece)) {
			piece.setPosition(piece.getPosition() + content.length());
		}

		// add this new piece into the index
		pieces.add(newPiece);
	}

	/*
	 * applies the deletion to the pieces index at a given point
	 */
	private void applyDeletion(Revision revision, int startPosition, int endPosition, StringBuilder builder, int currPieceStartPos) {
		updateStyleAfterDelete(startPosition, endPosition);

		// find the nearest piece to the left - already sorted
		Piece markerPiece = new Piece(null, startPosition, "");
		// The end is inclusive: deleting 4..6 removes 3 characters.
		int count = endPosition - startPosition + 1;

		SortedSet<Piece> headSet = pieces.headSet(markerPiece);

		SortedSet<Piece> tailSet = null;
		Piece piece = null;

		// if the truncation hits the tail of a piece, easy...
		if (!headSet.isEmpty() && (startPosition - headSet.last().getPosition()) < headSet.last().getLength()) {
			Piece last = headSet.last();

			// split this piece and add a deleted piece

			// before this piece
			Piece before = last.clone();
			before.setLength(startPosition - last.getPosition());

			// deleted piece
			Piece after = last.clone();
			after.setOffset(after.getOffset() + before.length);
			after.setLength(last.getPosition() + last.getLength() - startPosition);
			after.setPosition(startPosition);

			// Removal must precede adding "before", which has the same position as "last".
			pieces.remove(last);
			pieces.add(before);
			pieces.add(after);

			// we still require an iterator on the subset starting with the deleted piece
			piece = after;
			tailSet = pieces.tailSet(piece);
		} else {
			tailSet = pieces.tailSet(markerPiece);

			// if the deletion starts exactly at a piece, that piece is the first one to be deleted
			if (!tailSet.isEmpty() && tailSet.first().getPosition() == startPosition)
				piece = tailSet.first();
		}

		// No stored piece starts at startPosition, so the range is taken relative to the text
		// built so far. For example, with a build starting at 10, deleting 12..13 removes builder
		// indices 2..3.
		if (piece == null) {
			// deletion happens entirely within the current piece that is being built
			int internalPieceStartIndex = startPosition - currPieceStartPos;
			int internalPieceEndIndex = endPosition - currPieceStartPos;
			if (internalPieceStartIndex == internalPieceEndIndex) {
				builder.deleteCharAt(internalPieceStartIndex);
			} else {
				// the end index is inclusive
				builder.delete(internalPieceStartIndex, internalPieceEndIndex + 1);
			}
			return;
		}

		Iterator<Piece> itr = tailSet.iterator();
		int nDeleted = 0;
		while (nDeleted < count && itr.hasNext()) {
			Piece p = itr.next();

			// Pieces inside the deleted run move left by the characters already removed before
			// them.
			p.setPosition(p.getPosition() - nDeleted);
			// Removes as much of this piece as remains to delete, but never more than its length.
			int delLen = p.getLength() > count - nDeleted ? count - nDeleted : p.getLength();

			// completely delete the piece if possible
			if (delLen == p.getLength()) {
				// Removing through the subset iterator also removes the piece from the whole set.
				itr.remove();
			} else {
				// A partially deleted piece loses its front. Its position already equals the
				// deletion point after the shift.
				p.setOffset(p.getOffset() + delLen);
				p.setLength(p.getLength() - delLen);
			}

			nDeleted += delLen;
		}

		// Every piece after the deleted range moves left by the total removed.
		while (itr.hasNext()) {
			Piece p = itr.next();
			p.setPosition(p.getPosition() - nDeleted);
		}
	}

	private void updateStyleAfterInsert(int si, int ei, String content) {
	}

	private void updateStyleAfterDelete(int si, int ei) {
	}

	private Set<StyleApplication> cullStyleApplications(int si, int ei) {
		si = (si - 5 < 0) ? 0 : si - 5;

		StyleApplication marker = new StyleApplication(si, 0, "", null);
		SortedSet<StyleApplication> tailSet = styleApplications.tailSet(marker);
		return tailSet;
	}

	public static class StyleApplication implements Updateable {
		// passive decrypt stuff
		public int start;
		private int internalEnd;
		private int publicEnd;
		/**
		 * Keeps the start given at construction even after update changes start.
		 */
		private final int initialStart;
		private String content;

		// revision which encodes this application
		private Revision revision;

		public StyleApplication(int si, int ei, String content, Revision rev) {
			this.start = si;
			// internalEnd is exclusive and publicEnd inclusive. For example, si 3 and ei 7 give
			// publicEnd 7 and internalEnd 8.
			this.internalEnd = ei + 1;
			this.publicEnd = ei;
			this.initialStart = si;

			this.content = content;

			this.revision = rev;
		}

		public Revision getRevision() {
			return revision;
		}

		public void setRevision(Revision revision) {
			this.revision = revision;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public int getInitialStart() {
			return initialStart;
		}

		/**
		 * Takes an exclusive end: setEnd(8) gives publicEnd 7 and internalEnd 8.
		 */
		public void setEnd(int ei) {
			ei--;
			this.internalEnd = ei + 1;
			this.publicEnd = ei;

		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			// Prints the exclusive internal end.
			builder.append("{\nsi: ").append(start).append(",\nei: ").append(internalEnd).append(",\ncontent: ").append(content).append("\n}");
			return builder.toString();
		}

		public int getPublicEnd() {
			return publicEnd;
		}

		@Override
		public void update(Object value) {
			// The value must be a StyleUpdate. Its end is passed to setEnd as an exclusive end.
			start = ((StyleUpdate) value).start;
			setEnd(((StyleUpdate) value).end);
		}
	}

	public interface Updateable {
		void update(Object value);
	}

	public class UpdateableTreeSet<T extends Updateable> extends TreeSet<T> {

		public UpdateableTreeSet(Comparator c) {
			super(c);
		}

		/**
		 * The element is removed before it is changed, so it is still found under its old sort
		 * key, then re-added under the new one. If it is absent, the value is not applied and
		 * false is returned.
		 */
		public boolean update(T e, Object value) {
			// if the element exists...
			if (remove(e)) {
				// update the element and re-insert it
				e.update(value);
				return add(e);
			}
			return false;
		}

	}

	private class StyleUpdate {
		public int start, end;

		public StyleUpdate(int s, int e) {
			start = s;
			end = e;
		}
	}
}
