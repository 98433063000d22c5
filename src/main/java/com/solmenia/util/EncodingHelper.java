/*
 * Parses query strings into name-value maps that keep insertion order, and pulls an identifier out
 * of a path.
 */
package com.solmenia.util;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

public class EncodingHelper {
	public static Map<String, String> extractQueryParameters( String query ) {
		return extractParameters( query );
	}
	
	public static Map<String, String> extractQueryParameters( URI uri ) {
		return extractParameters( uri.getQuery() );
	}
	
	private static Map<String, String> extractParameters( String query ) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if( query == null || query.isEmpty() || query.equalsIgnoreCase( "" ) ) {
			return map;
		}
		
		for ( String param : query.split("&") ) {
			// The limit of 2 keeps later '=' characters in the value, so "a=b=c" maps a to "b=c".
			// Pieces with no '=' are dropped, and a repeated name keeps its last value.
			String [] parts = param.split("=", 2);
			if ( parts.length == 2 ) {
				map.put(parts[ 0 ], parts[ 1 ]);
			}
		}
		
		return map;
	}
	
	/**
	 * Same parsing, but names are lowercased, so "ID=1&id=2" leaves only id mapped to "2".
	 */
	public static Map<String, String> extractParametersLowerCase( URI uri ) {
		String query = uri.getQuery();

		Map<String, String> map = new LinkedHashMap<String, String>();
		if ( query == null ) {
			return map;
		}
		for ( String param : query.split("&") ) {
			String [] parts = param.split("=", 2);
			if ( parts.length == 2 ) {
				map.put(parts[ 0 ].toLowerCase(), parts[ 1 ]);
			}
		}
		
		return map;
	}
	
	/**
	 * Returns the segment after the first "d" segment, ignoring case; for example,
	 * "/doc/d/abc/edit" gives "abc". It returns null when no "d" is found or "d" is the last
	 * segment.
	 */
	public static String extractIdFromPath( String uri ) {
		String [] parts = uri.split( "/" );
		
		for( int i = 0; i < parts.length - 1; i++ ) {
			if( parts[ i ].equalsIgnoreCase( "d" ) ) {
				return parts[ i + 1 ];
			}
		}
		
		return null;
	}
}
