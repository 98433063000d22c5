/*
 * Looks up certificates in an LDAP directory through a BouncyCastle certificate store, which the
 * constructor builds once and every find call reuses. Any failure during setup or search is
 * rethrown as CertFinderException with the original exception's message.
 */
package com.solmenia.cipherdocs.share;

import java.security.Security;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.jce.X509LDAPCertStoreParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class LDAPCertFinder implements CertFinder {
	
    private static final String PROVIDER = "BC";
    private CertStore certStore;
    
    public LDAPCertFinder(String url, String baseDN) throws CertFinderException {
        // Registers the BouncyCastle provider so the "BC" lookup below resolves; the JDK ignores
        // the call when the provider is already installed, so repeated constructions are harmless.
        Security.addProvider(new BouncyCastleProvider());
        
        X509LDAPCertStoreParameters.Builder builder = new X509LDAPCertStoreParameters.Builder(url, baseDN)
                .setLdapCACertificateAttributeName("cn").setLdapCrossCertificateAttributeName("cn"); // one attribute each: the store puts it in a filter
        
        try {
            this.certStore = CertStore.getInstance("LDAP", builder.build(), PROVIDER);
        } catch (Exception e) {
            throw new CertFinderException(e.getMessage());
        }
        
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Iterator<Certificate> find(CertSelector selector) throws CertFinderException {
        try {
            Collection<Certificate> certs = (Collection<Certificate>) this.certStore.getCertificates(selector);
            
            // Matching is left to the store; when nothing matches, the returned iterator is simply
            // empty.
            return certs.iterator();
        } catch (Exception e) {
            throw new CertFinderException(e.getMessage());
        } 
    }

}
