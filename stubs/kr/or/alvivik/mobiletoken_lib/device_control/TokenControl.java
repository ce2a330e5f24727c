/*
 * Stand-in for the token device's control library, which no registry serves.
 * It drives no device: it answers MTKAuth's requests as a token would, from the secret key
 * and CSN that its creator gives, so that MTKAuth's code can run here.
 */
package kr.or.alvivik.mobiletoken_lib.device_control;

import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TokenControl
{
	private static final byte	ALGORITHM_HMAC_SHA256	= (byte)0x01;
	private static final byte[]	LICENSE_APDU_HEADER		= { (byte)0x90, (byte)0x32, (byte)0x00, (byte)0x00, (byte)0x08 };
	
	private byte[]						mKey;
	private byte[]						mCSN;
	private boolean						mLocked;
	private String						mErrorCode;
	private String						mErrorMessage;
	
	public TokenControl( byte[] key, byte[] csn )
	{
		mKey = key;
		mCSN = csn;
	}
	
	// a locked token answers "0F05" to SEND_APDU, GET_CHALLENGE and MUTUAL_AUTHENTICATE
	public void setLocked( boolean locked )
	{
		mLocked = locked;
	}
	
	// the token answers every request with this code, e.g. "0E03" when it is removed
	public void setError( String code, String message )
	{
		mErrorCode = code;
		mErrorMessage = message;
	}
	
	public void Transmit( Bundle request, Bundle response )
	{
		String action = request.getString( "REQUEST_ACTION" );
		
		if( mErrorCode != null )
		{
			fail( response, mErrorCode, mErrorMessage );
			return;
		}
		
		if( mLocked && ( action.equals("SEND_APDU") || action.equals("GET_CHALLENGE") || action.equals("MUTUAL_AUTHENTICATE") ) )
		{
			fail( response, "0F05", "보안토큰 잠김" );
			return;
		}
		
		switch( action )
		{
		case "GET_APPLET_CONTROL_INFO":
			response.putByte( "CRYPTO_ALG", ALGORITHM_HMAC_SHA256 );
			break;
		case "GET_TOKEN_INFO":
			response.putByteArray( "CSN", mCSN );
			break;
		case "SEND_APDU":
			byte[] apdu = request.getByteArray( "APDU" );
			if( apdu.length == 5+8 && Arrays.equals( Arrays.copyOf(apdu, 5), LICENSE_APDU_HEADER ) )
			{
				// CID(8) = CSN, LUN(2), Profile_ver(4), SemiKey1(8), LUD(4)
				response.putByteArray( "RESPONSE_DATA", Arrays.copyOf(mCSN, 8+2+4+8+4) );
				response.putByteArray( "SW12", new byte[] { (byte)0x90, (byte)0x00 } );
			}
			else
				response.putByteArray( "SW12", new byte[] { (byte)0x6D, (byte)0x00 } ); // INS not supported
			break;
		case "GET_CHALLENGE":
			byte[] random = new byte[request.getInt("RANDOM_LENGTH")];
			new SecureRandom().nextBytes( random );
			response.putByteArray( "RANDOM", random );
			break;
		case "MUTUAL_AUTHENTICATE":
			try
			{
				Mac mac = Mac.getInstance( "HmacSHA256" );
				mac.init( new SecretKeySpec(mKey, "HmacSHA256") );
				response.putByteArray( "TOKEN_ENC_DATA", mac.doFinal(request.getByteArray("ISSUER_ENC_DATA")) );
			}
			catch( GeneralSecurityException e )
			{
				fail( response, "0FFF", e.toString() );
				return;
			}
			break;
		default:
			fail( response, "0E01", "지원하지 않는 요청" );
			return;
		}
		
		response.putString( "RESULT_CODE", "0000" );
	}
	
	private void fail( Bundle response, String code, String message )
	{
		response.putString( "RESULT_CODE", code );
		response.putString( "ERROR_MESSAGE", message );
	}
}
