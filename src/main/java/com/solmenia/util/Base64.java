/*
 * Converts bytes to standard Base64 text with '=' padding and back, using the 64-character
 * alphabet and a reverse map built once when the class loads. Full 3-byte groups map straight to 4
 * characters. Leftover bytes at either end are handled by a separate bit-carrying step.
 */
package com.solmenia.util;

import java.util.HashMap;
import java.util.Map;

public class Base64 {
	private static final char[] table = 
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	/**
	 * Maps each alphabet character to its 6-bit value; a character outside the alphabet makes get
	 * return null, and decode then fails with NullPointerException on unboxing.
	 */
	private static final Map< Character, Byte > decMap = new HashMap< Character, Byte >();
	
	static {
		for ( byte i = 0; i < table.length; ++i ) {
			decMap.put( table[ i ], i );
		}
	}
	
	public static String encode( byte[] data ) {
		StringBuilder buf = new StringBuilder();
		
		// For example, 5 bytes give completeGroupsEnd 3, which leaves 2 residual bytes.
		int completeGroupsEnd = data.length / 3 * 3;
		for ( int i = 0; i < completeGroupsEnd; i += 3 ) {
			buf.append( table[ ( data[ i ] & 0xFF ) >> 2 ] );
			buf.append( table[ ( ( data[ i ] & 0x3 ) << 4 ) | 
							   ( ( data[ i + 1 ] & 0xFF ) >> 4 ) ] );
			buf.append( table[ ( ( data[ i + 1 ] & 0xF ) << 2 ) | 
							   ( ( data[ i + 2 ] & 0xFF ) >> 6 ) ] );
			buf.append( table[ data[ i + 2 ] & 0x3F ] );
		}
		
		// Trailing 1 or 2 bytes: carry leftover bits into the next 6-bit index
		int nResidualBytes = data.length - completeGroupsEnd;
		if ( nResidualBytes > 0 ) {
			int nBits = 0;
			byte idx = 0;
			for ( int i = completeGroupsEnd; i < data.length; ++i ) {
				if ( nBits > 0 ) {
					idx <<= ( 6 - nBits );
					idx |= ( ( data[ i ] & 0xFF ) >> ( 8 - ( 6 - nBits ) ) );
					buf.append( table[ idx ] );
					nBits = 8 - ( 6 - nBits );
				} else {
					buf.append( table[ ( data[ i ] & 0xFF ) >> 2 ] );
					nBits = 2;
				}
				idx = (byte)( data[ i ] & ( ( 1 << nBits ) - 1 ) );
			}
			// Traced for one leftover byte: its top 6 bits are emitted and nBits becomes 2. Here
			// the low 2 bits are shifted left by 4 and emitted, then two '=' follow, giving 4
			// characters in total.
			if ( nBits > 0 ) {
				buf.append( table[ idx << ( 6 - nBits ) ] );
			}
			for ( int i = 0; i < 3 - nResidualBytes; ++i )
				buf.append( '=' );
		}
		
		return buf.toString();
	}
	
	public static byte[] decode( String encoded ) {
		int len = encoded.length();
		
		int paddingLen = 0;
		for ( int idx = len - 1; idx >= 0 && encoded.charAt( idx ) == '='; --idx, ++paddingLen );
		// When padding is present, the last 4 characters are decoded separately below.
		int completeGroupsEnd = ( paddingLen == 0 ? len : len - 4);
		// For example, "QUJD" gives 4*6/8 = 3 bytes, and "QQ==" gives (0+2)*6/8 = 1 byte.
		byte[] data = new byte[ ( completeGroupsEnd + ( paddingLen == 0 ? 0 : 4 - paddingLen ) ) * 6 / 8 ];
		
		int outIndex = 0;
		for ( int i = 0; i < completeGroupsEnd; i += 4 ) {
			byte[] b = new byte[ 4 ];
			for ( int j = 0; j < 4; ++j ) {
				b[ j ] = decMap.get( encoded.charAt( i + j ) );
			}
			data[ outIndex++ ] = (byte)( ( b[ 0 ] << 2 ) | ( b[ 1 ] >> 4 ) );
			data[ outIndex++ ] = (byte)( ( ( b[ 1 ] & 0xF ) << 4 ) | ( b[ 2 ] >> 2 ) );
			data[ outIndex++ ] = (byte)( ( ( b[ 2 ] & 0x3 ) << 6 ) | b[ 3 ] );
		}
		
		if ( paddingLen > 0 ) {
			// One '=' leaves three data characters, which give two bytes; two '=' leave two
			// characters, which give one byte.
			int nEncodedChars = 2 + ( encoded.charAt( len - 2 ) != '=' ? 1 : 0 );
			byte[] b = new byte[ nEncodedChars ];
			for ( int j = 0; j < nEncodedChars; ++j ) {
				b[ j ] = decMap.get( encoded.charAt( len - 4 + j ) );
			}
			data[ outIndex++ ] = (byte)( ( b[ 0 ] << 2 ) | ( b[ 1 ] >> 4 ) );
			if ( nEncodedChars > 2 ) {
				data[ outIndex++ ] = (byte)( ( b[ 1 ] << 4 ) | ( b[ 2 ] >> 2 ) );
			}
		}
		
		return data;
	}
	
	public static int getEncodingExpansion( int nBytes ) {
		// The result includes padding; for example, 4 bytes give 6/3*4 = 8 characters.
		return (nBytes + 2) / 3 * 4;
	}
}
