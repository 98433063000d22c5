package com.solmenia.cipherdocs.gdocs.security;

import com.solmenia.cipherdocs.gdocs.revisions.Revision;
import com.solmenia.cipherdocs.gdocs.revisions.RevisionManager;
import com.solmenia.util.transform.Transformation;
import com.solmenia.util.transform.TransformationException;

/**
 * This is a plugin for revisions.RevisionManager to be used to transform
 * stylemutations over to the resulting plain text, allowing for viewing
 * when the plain text exists
 */
public class StyleTransformation implements Transformation<RevisionManager.StyleApplication,RevisionManager.StyleApplication> {


	
	private BlockContentCipher contentCipher;

	public StyleTransformation(BlockContentCipher contentCipher) {
		this.contentCipher = contentCipher;
	}
	
	
	@Override
	public RevisionManager.StyleApplication transform(RevisionManager.StyleApplication input)
			throws TransformationException {
		
		Revision rev = input.getRevision();
		
		
		// Content must contain '*'. Otherwise decryptNoSplit throws a runtime exception here,
		// outside the try, rather than a TransformationException. If decryption fails, null
		// becomes the new content.
		String plaintext = contentCipher.decryptNoSplit(input.getContent());
		
		
		try {
			System.err.println("decryption done");
		}
		catch(Exception e) {
			throw new TransformationException(e.getMessage());
		}
		input.setContent(plaintext);
		return input;
	}

}
