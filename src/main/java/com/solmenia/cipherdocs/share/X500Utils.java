/*
 * Builds and parses X.500 distinguished-name strings as flat maps from attribute name to value,
 * splitting only on commas and equals signs. makeX500PrincipalFromEmail goes from map to string to
 * X500Principal. extractEmailAddress goes from a principal's string back to a map and then picks
 * an email attribute.
 */
package com.solmenia.cipherdocs.share;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Helper class to construct and parse X.500 Distinguished Names
 */
public class X500Utils {

    public static final String DN_EMAILADDRESS = "EMAILADDRESS";
    public static final String DN_E = "E";
    public static final String DN_MAIL = "MAIL";
    public static final String DN_CN = "CN";
    public static final String DN_COUNRY = "C";
    public static final String DN_STATE = "ST";
    public static final String DN_LOCATION = "L";
   

    /**
     * Construct a X.500 Distinguished Name Pattern from a map.
     */
    public static String constructDN( Map<String, String> map ) {

        // Joins entries as KEY=value separated by commas in the map's iteration order, so a
        // HashMap gives no fixed field order; for example, {CN=a} gives "CN=a" and an empty map
        // gives "".
        StringBuffer buf = new StringBuffer();
        
        for (Map.Entry<String, String> field : map.entrySet()) {
            buf.append(field.getKey()).append('=').append(field.getValue()).append(',');
        }
        
        int len = buf.length();
        if( len > 0 ) {
            buf.deleteCharAt(len-1); // remove last comma
        }
        
        return buf.toString();
    }

    /**
     * Parse a X.500 Distinguished Name record
     */
    public static Map<String, String> extractDNFields(String dn) {

        Map<String, String> map = new HashMap<String, String>();
        String[] fields = dn.split(",");

        for (String field : fields) {
            String[] pair = field.split("=");
            // Keys are upper-cased and trimmed and values are trimmed, so "cn=Bob, E=b@x" gives
            // {CN=Bob, E=b@x}; a repeated key keeps its last value.
            map.put(pair[0].toUpperCase().trim(), pair[1].trim());
        }

        return map;
    }
    
    /**
     * Build a principal whose CN and EMAILADDRESS are both the given email
     */
    public static X500Principal makeX500PrincipalFromEmail( String email ) {
    	Map<String, String> map = new HashMap<String, String>();
    	
    	map.put( X500Utils.DN_CN, email );
    	map.put( X500Utils.DN_EMAILADDRESS, email );
    	
    	return new X500Principal( X500Utils.constructDN( map ) );
    }
    
    /**
     * Extract the email address from a certificate subject
     */
    public static String extractEmailAddress( Principal subject ) {
    	
    	// Parses the principal's toString form, so an email is found only if that text names the
    	// attribute EMAILADDRESS, E or MAIL.
    	Map<String, String> fields = X500Utils.extractDNFields( subject.toString() );
        
    	String email = null;
    	
        // Checks EMAILADDRESS first, then E, then MAIL, and returns null when none is present.
        if ( fields.containsKey( X500Utils.DN_EMAILADDRESS ) ) {
            email = fields.get( X500Utils.DN_EMAILADDRESS );
        } else if ( fields.containsKey( X500Utils.DN_E ) ) {
            email = fields.get( X500Utils.DN_E );
        } else if ( fields.containsKey( X500Utils.DN_MAIL ) ) {
            email = fields.get( X500Utils.DN_MAIL );
        }
        
        return email;
    }

}
