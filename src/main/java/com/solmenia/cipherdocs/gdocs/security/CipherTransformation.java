/*
 * Turns encrypted revisions back into readable text. Each insert in a revision's regIs bucket is
 * read in order, and when defMetaIs holds an equal entry, that entry's insert supplies the hidden
 * part: the rest of the ciphertext, then '*' and the IV, with an optional '&' and a replacement
 * list after that. The pair is decrypted through BlockContentCipher.decryptSplit. transform joins
 * the results and cuts out the span one Piece covers. transformationalDecrypt instead rewrites the
 * inserts in place and drops each meta insert along with the delete that removes it. Both call
 * categoriseMutations first when the revision is not yet categorised.
 */
package com.solmenia.cipherdocs.gdocs.security;

import com.solmenia.cipherdocs.gdocs.client.DeleteMutation;
import com.solmenia.cipherdocs.gdocs.client.InsertMutation;
import com.solmenia.cipherdocs.gdocs.client.Mutation;
import com.solmenia.cipherdocs.gdocs.client.ReplacementPair;
import com.solmenia.cipherdocs.gdocs.revisions.Revision;
import com.solmenia.cipherdocs.gdocs.revisions.RevisionManager;
import com.solmenia.util.transform.Transformation;
import com.solmenia.util.transform.TransformationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CipherTransformation implements
		Transformation<RevisionManager.Piece, RevisionManager.Piece> {
	
	
	private BlockContentCipher contentCipher;
	private List<String> cipherdocsUsers;
	
	public CipherTransformation(BlockContentCipher contentCipher, String userFilter) {
		this.contentCipher = contentCipher;
		
		// Holds one entry for each ';'-separated name in userFilter, so a filter with no ';' gives
		// a single entry.
		cipherdocsUsers = Arrays.asList(userFilter.split(";"));
		
	}

	
	@Override
	public RevisionManager.Piece transform(RevisionManager.Piece input) throws TransformationException {
		
		Revision rev = input.getRevision();
		// The piece's offset and length index into the decrypted text of the whole revision, so
		// all of it is rebuilt before the cut.
		String plaintextRevision = reconstituteRevision(rev);
		int revisionPosition = rev.getPosition();
		int inputPosition = 0;
		int inputOffset = 0;
		int inputLength = 0;
		
		int firstIndex = 0;
		int lastIndex = 0;
		// initialise all the thangs
		try {
			
			inputPosition = input.getPosition();
			inputOffset = input.getOffset();
			inputLength = input.getLength();
			
			
			// maintained for refactoring sake
			firstIndex = inputOffset;
			lastIndex  = firstIndex + inputLength;
			
			// For example, offset 3 and length 4 keep characters 3 to 6. A span past the end
			// throws here and is rethrown as TransformationException.
			plaintextRevision = plaintextRevision.substring(firstIndex,lastIndex);
			
			
			
		}
		catch(Exception e) {
			throw new TransformationException("piece outside its revision: " + e.getMessage());
		}
		
		input.setContent(plaintextRevision);
		return input;
	}




	private String reconstituteRevision(Revision rev) {
		
		if(!rev.isCategorized()) {
    		rev.categoriseMutations();
    	}
    	List<Mutation> mutations = rev.getMutations();
    	
		
		StringBuilder sb = new StringBuilder();
		
		// The order of regIs sets the order of text in the result. Inserts with no meta entry are
		// appended unchanged.
		for(Revision.BucketEntry entry : rev.regIs) {
			
			if(rev.defMetaIs.contains(entry)) {
				// do the locked down path
				Revision.BucketEntry metaEntry = rev.defMetaIs.get(rev.defMetaIs.indexOf(entry));
				InsertMutation mutation = (InsertMutation) mutations.get(entry.index);
				InsertMutation metaMutation = (InsertMutation) mutations.get(metaEntry.index);
				
				String ciphertext = mutation.getContent();
				String meta = metaMutation.getContent();
				
				String plaintext = "";
				
				try {
					plaintext = decrypt(ciphertext,meta);
					// decryptSplit yields null when decryption fails, so a failed or "null" result
					// falls back to the ciphertext itself instead of dropping the text.
					if(plaintext == null || plaintext.equalsIgnoreCase("null")) {
						plaintext = ciphertext;
					}
					
				}
				
				catch(Exception e) {
					System.err.println("problem decrypting : "+e.getMessage());
					plaintext = ciphertext;
				}
				
				sb.append(plaintext);
				
				
			}
			else {
				
				InsertMutation mutation = (InsertMutation) mutations.get(entry.index);
				sb.append(mutation.getContent());
			}
		
		}
		String reconstitutedContent = sb.toString();
		return reconstitutedContent;
	}
	
	public List<Mutation> transformationalDecrypt(Revision rev) {
		if(!rev.isCategorized()) {
    		rev.categoriseMutations();
    	}
    	List<Mutation> mutations = rev.getMutations();
    	
    	List<Integer> removalPositions = new ArrayList<Integer>();
    	// gather up the removal bits and modify the insert mutations as they are being processed
		for(Revision.BucketEntry entry : rev.regIs) {
			
			if(rev.defMetaIs.contains(entry)) {
				// do the locked down path
				Revision.BucketEntry metaEntry = rev.defMetaIs.get(rev.defMetaIs.indexOf(entry));
				InsertMutation mutation = (InsertMutation) mutations.get(entry.index);
				InsertMutation metaMutation = (InsertMutation) mutations.get(metaEntry.index);
				
				
				String ciphertext = mutation.getContent();
				String meta = metaMutation.getContent();
				
				String plaintext = "";
				
				try {
					plaintext = decrypt(ciphertext,meta);
					if(plaintext == null || plaintext.equalsIgnoreCase("null")) {
						plaintext = ciphertext;
					}
					
				}
				
				catch(Exception e) {
					System.err.println("problem decrypting : "+e.getMessage());
					plaintext = ciphertext;
				}
				
				mutation.setContent(plaintext);
				// The collected indexes refer to the list as it was before any removal.
				removalPositions.add(metaEntry.index);
				// and the deletion that takes the meta insert out again
				for(int j = metaEntry.index + 1; j < mutations.size(); j++) {
					if(mutations.get(j) instanceof DeleteMutation && ((DeleteMutation) mutations.get(j)).getStartPosition() == metaEntry.position) {
						removalPositions.add(j);
						break;
					}
				}
				
				
			}
			
		}
		
		// Removing from the highest index down keeps the remaining indexes valid. For [2, 5],
		// removing 2 first would shift mutation 5 to index 4.
		Collections.sort(removalPositions, Collections.reverseOrder());
		for(Integer i : removalPositions) {
			// intValue selects remove(int index) rather than remove(Object), which would look for
			// an equal Integer.
			mutations.remove(i.intValue());
		}
		
		return mutations;
	}
	

	
	public String decrypt(String ciphertext, String hidden) {
		
		try {
			// Text after the first '&' holds the replacement list. Its brackets are stripped and
			// its entries split on ", ", and each entry becomes a ReplacementPair.
			String replacements = hidden.substring(hidden.indexOf('&')+1);
			if(replacements.length() > 1) {
				replacements = replacements.substring(replacements.indexOf('['));
				
				replacements = replacements.replace("[", "");
				replacements = replacements.replace("]", "");
					
				String[] replacementsArr = replacements.split(", ");
				ReplacementPair[] rps = new ReplacementPair[replacementsArr.length];
					
				for(int i = 0; i < replacementsArr.length; i++) {
					rps[i] = new ReplacementPair(replacementsArr[i]);
				}
					
				// Each pair overwrites one ciphertext character before decryption. Any parsing
				// error is printed, and the ciphertext is then used as it stands.
				ciphertext = replaceUsingGivenReplacements(rps,'\n',ciphertext);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
					
		String[] pair = new String[] {ciphertext,hidden};
		// The ciphertext is the visible part, and hidden supplies the remaining ciphertext and the
		// IV.
		return contentCipher.decryptSplit(pair);
	}
	
	
	private String replaceUsingGivenReplacements(ReplacementPair[] replacements,
            char toRetain,
            String str) {
			StringBuilder b = new StringBuilder(str);

			for (ReplacementPair pair : replacements) {
			// setCharAt throws if a pair's index lies outside the string.
			b.setCharAt(pair.index, pair.character);
			}

			return b.toString();
	}
	
}
