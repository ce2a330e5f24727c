/*
 * Turns bytes into uppercase hex, two digits each: {0x0A, (byte)0xFF} gives "0AFF".
 */
package com.soldarix.mobiletoken.auth;

public class SoldarixConverter
{
	public String HexToStringForDisplay( byte[] data )
	{
		StringBuilder hex = new StringBuilder();
		
		for( byte b : data )
			hex.append( String.format("%02X", b) );
		
		return hex.toString();
	}
}
