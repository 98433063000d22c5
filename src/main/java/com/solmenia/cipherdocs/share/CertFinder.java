package com.solmenia.cipherdocs.share;

import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.util.Iterator;

/**
 * Any lookup failure is reported as CertFinderException; finding no match is not a failure.
 */
public interface CertFinder {
	
	/*
	 * Find certificates that match the selection criteria, if no certificates are found,
	 * the method will return an empty iterator.
	 */
	public abstract Iterator<Certificate> find(CertSelector selector) throws CertFinderException;
	

}
