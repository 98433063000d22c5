/*
 * Finds certificates by querying an HTTP registry service. It takes the email from the selector's
 * subject, sends a GET with that email as the "email" query parameter, and parses a JSON reply
 * whose "certs" array holds PEM certificates. Any failure, including a non-200 status, surfaces as
 * CertFinderException with the underlying message.
 */
package com.solmenia.cipherdocs.share;

import com.solmenia.cipherdocs.gdocs.client.HTTPConnectionWrapper;
import com.solmenia.cipherdocs.protocols.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CertSelector;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Searches the certificate registry for certificates matching the criteria given
 * by the certificate selector
 */

public class WebCertFinder implements CertFinder {
	
	private static final String PROVIDER = "BC"; 
	
	private URI serviceURI;
	
	public WebCertFinder(URI serviceURI) {
		this.serviceURI = serviceURI;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Iterator<Certificate> find(CertSelector selector) throws CertFinderException {
		try {
			HTTPConnectionWrapper conn = new HTTPConnectionWrapper("");
			
    		// Only an X509CertSelector works here; any other selector fails the cast, and the
    		// failure ends up as a CertFinderException.
    		X509CertSelector x509CertSelector = (X509CertSelector) selector;

    		String email = X500Utils.extractEmailAddress(x509CertSelector.getSubject());
    		
    		URI uri = new URI( serviceURI.toString()+"?email="+URLEncoder.encode( String.valueOf(email), "UTF-8" ) );
    		
    		Response response = conn.sendRequest( "GET", uri, null, new HashMap() );
    		
    		// Disconnects right after the call; everything used below comes from the returned
    		// Response object.
    		conn.disconnect();
            
            if ( response.getStatus() == 200 ) {
                
                String json = new String(response.getBody(), "UTF-8");
                
                JSONObject result = new JSONObject( json );
                
                JSONArray pemCerts = result.getJSONArray( "certs" );
                
                List<Certificate> certs = new LinkedList<Certificate>();
                
                CertificateFactory factory = CertificateFactory.getInstance("X.509", PROVIDER);

                
                // Each array entry is one PEM string decoded by the BC X.509 factory, and a single
                // bad entry aborts the whole search.
                for( int i = 0; i < pemCerts.length(); i++ ) {
                    String pem = pemCerts.getString(i);
                    certs.add( factory.generateCertificate( new ByteArrayInputStream( pem.getBytes("UTF-8") ) ) );
                }
                
                return certs.iterator();
 
            }
            
            throw new IOException("Search failed");
            
		} catch (Exception e) {
			throw new CertFinderException(e.getMessage());
		}
	}

}
