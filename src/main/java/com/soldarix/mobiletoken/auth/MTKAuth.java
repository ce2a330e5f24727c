/*
 * Runs a two-round authentication between a connected token and a remote HTTPS server on a worker
 * thread, and reports the outcome as a numeric code. mutualAuthenticate starts an AuthThread,
 * which queries the token through TokenControl.Transmit with Bundle requests and posts
 * token-derived data to the server's /auth endpoint. The thread then hands the server's ciphered
 * reply back to the token and posts the token's answer in a second request. The worker and the
 * caller share the volatile mResult and mServerErr, and mSessionID carries the server session from
 * the first round to the second. getErrorMessage and getLastErrorMessage turn result codes into
 * display text.
 */
package com.soldarix.mobiletoken.auth;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import kr.or.alvivik.mobiletoken_lib.device_control.TokenControl;

import org.json.JSONException;
import org.json.JSONObject;

public class MTKAuth
{
	/**
	 * Result codes returned by mutualAuthenticate and stored in mResult; 0 means success, and
	 * getErrorMessage maps each code to a message.
	 */
	public static final long TOKENAUTH_BAD_PARAMS			= (0x0F000001L);
	public static final long TOKENAUTH_SUCCESS				= 0;
	public static final long TOKENAUTH_CONNECT_FAIL			= (0x0F000011L);
	public static final long TOKENAUTH_TOKEN_COMM_ERROR		= (0x0F000012L);
	public static final long TOKENAUTH_CSN_ERROR			= (0x0F000014L);
	public static final long TOKENAUTH_ALREADY_INIT			= (0x0F000021L);
	public static final long TOKENAUTH_TOKEN_LOCKED			= (0x0F000022L);
	public static final long TOKENAUTH_SERVER_COMM_ERROR	= (0x0F000031L);
	public static final long TOKENAUTH_INTERNAL_ERROR		= (0x0F0000FEL);
	public static final long TOKENAUTH_UNKNOWN_ERROR		= (0x0F0000FFL);
	
	public static final String						API_VERSION_STRING	= "MTK_Auth_API_v1.3.2";

	/**
	 * Token channel; when it is null, mutualAuthenticate returns TOKENAUTH_CONNECT_FAIL without
	 * starting a thread.
	 */
	TokenControl				        mToken;
	private String                      mServerIP;
	private int                         mAuthPort;
	/**
	 * Volatile because the auth thread writes these and the calling thread reads them after join;
	 * mServerErr is the text returned for TOKENAUTH_INTERNAL_ERROR, and both constructors give it
	 * a default.
	 */
	private volatile String             mServerErr;
	private volatile long               mResult;
	
	/**
	 * Set by externalAuth from the server's session_id and sent back by internalAuth; it stays
	 * null until a first round succeeds.
	 */
	protected byte[]                    mSessionID;
	
	SoldarixConverter						mConverter = new SoldarixConverter();
	/**
	 * Log tag; null, as the three-argument constructor sets it, turns all MTKLog output off.
	 */
	private String						TAG;

	public MTKAuth( TokenControl token, String serverIP, int serverPort )
	{
		mToken = token;
		mServerIP = serverIP;
		mAuthPort = serverPort;
		mServerErr = "내부오류";
		TAG = null;
	}
	
	public MTKAuth( TokenControl token, String serverIP, int serverPort, String logTAG )
	{
		mToken = token;
		mServerIP = serverIP;
		mAuthPort = serverPort;
		mServerErr = "내부오류";
		TAG = logTAG;
	}
	
	public String getVersionString()
	{
	    return API_VERSION_STRING;
	}
	
	/**
	 * Performs the whole exchange in one pass; every caught failure leaves a code in mResult, and
	 * success is written only after internalAuth returns.
	 */
	private class AuthThread extends Thread
	{
		public void run()
		{
			byte algo;
			byte[] csn;
			
			try
			{
				algo = getCryptoAlgorithm();
				csn = getCSN() ;
				
				// An 8-byte all-zero CSN is rejected before any server traffic; a CSN of any other
				// length passes, because Arrays.equals also compares lengths.
				byte[] null_byte = { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };
				
				if( Arrays.equals(csn, null_byte) )
				{
					mResult = TOKENAUTH_CSN_ERROR;
					return;
				}
				
				// Each round uses its own connection because an HttpsURLConnection carries a
				// single request and response; the second round reconnects to the same endpoint.
				HttpsURLConnection authServer = setupServerConnection( mServerIP, mAuthPort, "/auth" );
				
				byte[] cipheredData = externalAuth( authServer, algo );
				
				// The token turns the server's ciphered data into auth_data for the second round;
				// externalAuth must run first because it also sets mSessionID.
				byte[] authData = mutualAuth( cipheredData );
				
				authServer = setupServerConnection( mServerIP, mAuthPort, "/auth" );
				
				internalAuth( authServer, algo, authData );
			}
			catch (MTKAuthException e)
			{
				e.printStackTrace();
				// The exception's reason becomes the result; for TOKENAUTH_INTERNAL_ERROR its
				// message (the token's ERROR_MESSAGE or the SW12 text) is kept so getErrorMessage
				// can return it.
				mResult = e.getReason();
				if(mResult == TOKENAUTH_INTERNAL_ERROR )
					mServerErr = e.getMessage();
				return;
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				// Network failures and JSON parsing failures are both reported as server
				// communication errors.
				mResult = TOKENAUTH_SERVER_COMM_ERROR;
				return;
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				mResult = TOKENAUTH_SERVER_COMM_ERROR;
				return;
			}

			mResult = TOKENAUTH_SUCCESS;
			return;
		}
		
		private byte getCryptoAlgorithm() throws MTKAuthException
		{
			Bundle	request = new Bundle();
			Bundle	response = new Bundle();
			
			MTKLog(Log.INFO, "##### GET_APPLET_CONTROL_INFO START #####");
			
			// GET_APPLET_CONTROL_INFO
			request.putString( "REQUEST_ACTION",	"GET_APPLET_CONTROL_INFO" );
			mToken.Transmit( request, response );
			
			// Any RESULT_CODE other than "0000" fails; the four listed codes map to
			// TOKENAUTH_TOKEN_COMM_ERROR, and everything else maps to TOKENAUTH_INTERNAL_ERROR
			// carrying the token's message.
			if( response.getString("RESULT_CODE").equals("0000") == false )
			{
				MTKLog(Log.INFO, ">>>>> ERROR : (" + response.getString("RESULT_CODE") + ") " + response.getString("ERROR_MESSAGE"));
				
				if( response.getString("RESULT_CODE").equals("0E03") || response.getString("RESULT_CODE").equals("0FC1") || response.getString("RESULT_CODE").equals("0FC2") || response.getString("RESULT_CODE").equals("0FC3") )
				{
					throw new MTKAuthException("", TOKENAUTH_TOKEN_COMM_ERROR);
				}
				else
				{
					throw new MTKAuthException(response.getString("ERROR_MESSAGE"), TOKENAUTH_INTERNAL_ERROR);
				}
			}
			
			// Passed unchanged into both server requests as "algorithm".
			byte algo = response.getByte("CRYPTO_ALG");
			MTKLog(Log.INFO, " - CRYPTO_ALG : " + algo);
			MTKLog(Log.INFO, "##### GET_APPLET_CONTROL_INFO FINISH #####");
			
			return algo;
		}
		
		private byte[] getCSN() throws MTKAuthException
		{
			Bundle	request = new Bundle();
			Bundle	response = new Bundle();
			
			MTKLog(Log.INFO, "##### GET_TOKEN_INFO START #####");
			
			// GET_TOKEN_INFO
			request.putString( "REQUEST_ACTION",	"GET_TOKEN_INFO" );
			mToken.Transmit( request, response );
			
			if( response.getString("RESULT_CODE").equals("0000") == false )
			{
				MTKLog(Log.INFO, ">>>>> ERROR : (" + response.getString("RESULT_CODE") + ") " + response.getString("ERROR_MESSAGE"));
				
				if( response.getString("RESULT_CODE").equals("0E03") || response.getString("RESULT_CODE").equals("0FC1") || response.getString("RESULT_CODE").equals("0FC2") || response.getString("RESULT_CODE").equals("0FC3") )
				{
					throw new MTKAuthException("", TOKENAUTH_TOKEN_COMM_ERROR);
				}
				else
				{
					throw new MTKAuthException(response.getString("ERROR_MESSAGE"), TOKENAUTH_INTERNAL_ERROR);
				}
			}
			
			// Used only for the zero check in run; the "csn" sent to the server is built from
			// license data instead.
			byte[] csn = response.getByteArray("CSN");
			MTKLog(Log.INFO, " - CSN : " + mConverter.HexToStringForDisplay(csn));
			MTKLog(Log.INFO, "##### GET_TOKEN_INFO FINISH #####");
			
			return csn;
		}
		
		private byte[] getLicenseData(byte[] TR) throws MTKAuthException
		{
			Bundle	request = new Bundle();
			Bundle	response = new Bundle();
			
			MTKLog(Log.INFO, "##### GET_LICENSE_DATA START #####");
			MTKLog(Log.INFO, " - TR : " + mConverter.HexToStringForDisplay(TR));
			
			// 13 bytes: the fixed 5-byte header in bytes 0..4 and the TR in bytes 5..12; TR must
			// hold at least 8 bytes or arraycopy throws.
			byte[] apduPutData = new byte[5+8]; // HEADER + TR
			
			apduPutData[0] = (byte)0x90;
			apduPutData[1] = (byte)0x32;
			apduPutData[2] = (byte)0x00;
			apduPutData[3] = (byte)0x00;
			apduPutData[4] = (byte)0x08;
			
			System.arraycopy(TR, 0, apduPutData, 5, 8);
			MTKLog(Log.INFO, " - APDU : " + mConverter.HexToStringForDisplay(apduPutData));
			
			// SEND_APDU
			request.putString( "REQUEST_ACTION",	"SEND_APDU" );
			request.putByteArray( "APDU", apduPutData );
			request.putInt( "TIMEOUT", 10000 );
			mToken.Transmit( request, response );
			
			if( response.getString("RESULT_CODE").equals("0000") == false )
			{
				MTKLog(Log.INFO, ">>>>> ERROR : (" + response.getString("RESULT_CODE") + ") " + response.getString("ERROR_MESSAGE"));
				
				// Besides the four communication codes, "0F05" maps to TOKENAUTH_TOKEN_LOCKED
				// here.
				if( response.getString("RESULT_CODE").equals("0E03") || response.getString("RESULT_CODE").equals("0FC1") || response.getString("RESULT_CODE").equals("0FC2") || response.getString("RESULT_CODE").equals("0FC3") )
				{
					throw new MTKAuthException("", TOKENAUTH_TOKEN_COMM_ERROR);
				}
				else if( response.getString("RESULT_CODE").equals("0F05") )
				{
					throw new MTKAuthException("", TOKENAUTH_TOKEN_LOCKED);
				}
				else
				{
					throw new MTKAuthException(response.getString("ERROR_MESSAGE"), TOKENAUTH_INTERNAL_ERROR);
				}
			}
			
			byte[] SW12 = response.getByteArray("SW12");
			
			// Even when RESULT_CODE is "0000", the status word must be exactly 0x90 0x00; any
			// other pair becomes TOKENAUTH_INTERNAL_ERROR with the hex in the message.
			if( SW12[0] != (byte)0x90 || SW12[1] != (byte)0x00 )
			{
				MTKLog(Log.INFO, ">>>>> ERROR : SW12 = " + mConverter.HexToStringForDisplay(SW12));
				throw new MTKAuthException("SW12 : [0x"+mConverter.HexToStringForDisplay(SW12)+"]", TOKENAUTH_INTERNAL_ERROR);
			}
			
			MTKLog(Log.INFO, "##### GET_LICENSE_DATA FINISH #####");
			return response.getByteArray("RESPONSE_DATA");
		}
		
		/**
		 * Purpose and length are passed through as given; externalAuth asks for purpose 1 and 16
		 * bytes.
		 */
		private byte[] generateCardRandom( byte purpose, int length ) throws MTKAuthException
		{
			Bundle	request	= new Bundle();
			Bundle	response	= new Bundle();
			
			MTKLog(Log.INFO, "##### GET_CHALLENGE START #####");
			MTKLog(Log.INFO, " - RANDOM_PURPOSE : " + purpose);
			MTKLog(Log.INFO, " - RANDOM_LENGTH : " + length);
			
			// GET_CHALLENGE
			request.putString( "REQUEST_ACTION",	"GET_CHALLENGE" );
			request.putByte( "RANDOM_PURPOSE", purpose );
			request.putInt( "RANDOM_LENGTH", length );
			mToken.Transmit( request, response );
			
			if( response.getString("RESULT_CODE").equals("0000") == false )
			{
				MTKLog(Log.INFO, ">>>>> ERROR : (" + response.getString("RESULT_CODE") + ") " + response.getString("ERROR_MESSAGE"));
				
				if( response.getString("RESULT_CODE").equals("0E03") || response.getString("RESULT_CODE").equals("0FC1") || response.getString("RESULT_CODE").equals("0FC2") || response.getString("RESULT_CODE").equals("0FC3") )
				{
					throw new MTKAuthException("", TOKENAUTH_TOKEN_COMM_ERROR);
				}
				else if( response.getString("RESULT_CODE").equals("0F05") )
				{
					throw new MTKAuthException("", TOKENAUTH_TOKEN_LOCKED);
				}
				else
				{
					throw new MTKAuthException(response.getString("ERROR_MESSAGE"), TOKENAUTH_INTERNAL_ERROR);
				}
			}
			
			byte[] random = response.getByteArray("RANDOM");
			MTKLog(Log.INFO, " - RANDOM : " + mConverter.HexToStringForDisplay(random));
			MTKLog(Log.INFO, "##### GET_CHALLENGE FINISH #####");
			
			return random;
		}
		
		private HttpsURLConnection setupServerConnection( String IP, int port, String file ) throws IOException
		{
			URL url = new URL("https", IP, port, file);
			
			HostnameVerifier hostnameVerifier = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
			};
			
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			
			SSLContext sslContext;
			
			try
			{
				sslContext = SSLContext.getInstance( "SSL" );
				sslContext.init( null, null, null );
			}
			catch( Exception e )
			{
				throw new RuntimeException(e);
			}
			
			connection.setHostnameVerifier( hostnameVerifier );
			connection.setSSLSocketFactory( sslContext.getSocketFactory() );
			connection.setConnectTimeout( 5000 );
			connection.setReadTimeout( 5000 );
			connection.setRequestMethod( "POST" );
			connection.setRequestProperty( "Cache-Control", "no-cache" );
			connection.setRequestProperty( "Content-Type", "application/json" );
			connection.setRequestProperty( "Accept", "application/json" );
			connection.setDoOutput( true );
			connection.setDoInput( true );
			
			return connection;
		}
		
		/**
		 * First round: gathers a terminal random, license data and a 16-byte token random, then
		 * posts them as EXTERNAL_AUTH; when result_code is "0000" it stores session_id and returns
		 * the decoded ciphered_data.
		 */
		private byte[] externalAuth(HttpsURLConnection server, byte algorithm) throws JSONException, IOException, MTKAuthException
		{
			// TR (랜덤 8byte)
			SecureRandom sr = new SecureRandom();
			byte[] termRandom = new byte[8];
			sr.nextBytes( termRandom );
			
			byte[] licenseData = getLicenseData( termRandom );
			
			// TDN (랜덤 16byte)
			byte[] tdn = generateCardRandom( (byte)0x01, 16 );
			
			// tokenInfo = csn
			byte[] tokenInfo = new byte[8+4+2+4]; // CID + LUD + LUN + Profile_ver
			// tokenInfo is 18 bytes taken from license data: bytes 0..7 from 0..7, bytes 8..11
			// from 22..25, bytes 12..13 from 8..9 and bytes 14..17 from 10..13, so licenseData
			// must hold at least 26 bytes.
			System.arraycopy( licenseData, 0, tokenInfo, 0, 8 );  // CID
			System.arraycopy( licenseData, 22, tokenInfo, 8, 4 ); // LUD
			System.arraycopy( licenseData, 8, tokenInfo, 12, 2 ); // LUN
			System.arraycopy( licenseData, 10, tokenInfo, 14, 4 ); // Profile_ver
			
			// cardRandom = TDN + SemiKey1 + TR
			byte[] cardRandom = new byte[8+8+8+8]; // TDN(16) + SemiKey1 + TR
			// cardRandom is 32 bytes: the TDN at 0..15, license bytes 14..21 at 16..23, and TR at
			// 24..31; the layout holds only if the token returned exactly 16 TDN bytes.
			System.arraycopy( tdn, 0, cardRandom, 0, tdn.length ); // TDN
			System.arraycopy( licenseData, 14, cardRandom, 16, 8 );	// SemiKey1
			System.arraycopy( termRandom, 0, cardRandom, 24, termRandom.length );
			
			MTKLog(Log.INFO, "##### EXTERNAL_AUTH (SERVER) START #####");
			MTKLog(Log.INFO, " - algorithm : " + algorithm);
			MTKLog(Log.INFO, " - csn : " + mConverter.HexToStringForDisplay(tokenInfo));
			MTKLog(Log.INFO, " - card_random : " + mConverter.HexToStringForDisplay(cardRandom));
			
			
			JSONObject job = new JSONObject();
			job.put( "operation", "EXTERNAL_AUTH" ); 
			job.put( "algorithm", algorithm );
			// Base64.DEFAULT wraps long output and appends a newline, so these JSON string values
			// end with a line break.
			job.put( "csn", Base64.encodeToString( tokenInfo, Base64.DEFAULT ) );
			job.put( "card_random", Base64.encodeToString( cardRandom, Base64.DEFAULT) );
			
			OutputStream os = server.getOutputStream();
			os.write( job.toString().getBytes() );
			os.flush();
			os.close();
			
			// getResponseCode sends the request and waits for the status; anything but 200
			// disconnects and ends in TOKENAUTH_SERVER_COMM_ERROR.
			int responseCode = server.getResponseCode();
			if( responseCode == HttpURLConnection.HTTP_OK )
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte byteBuffer[] = new byte[1024];
				byte byteData[] = null;
				int nLength = 0;
				
				InputStream is = server.getInputStream();
				while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1)
				{
					baos.write(byteBuffer, 0, nLength);
				}
				is.close();
				
				byteData = baos.toByteArray();
				
				// byteData를 JSON 객체로 변환
				JSONObject responseJSON = new JSONObject(new String(byteData));
				
				MTKLog(Log.INFO, "DATA response = " + responseJSON.toString());
				
				// With HTTP 200 the server still reports failure through result_code; its message
				// is only logged, and a missing key throws JSONException, which run maps to the
				// same code.
				if( responseJSON.getString("result_code").equals("0000") == false )
				{
					MTKLog(Log.INFO, ">>>>> ERROR : (" + responseJSON.getString("result_code") + ") " + responseJSON.getString("result_message"));
					throw new MTKAuthException("", TOKENAUTH_SERVER_COMM_ERROR);
				}
				else
				{
					byte[] session_id = Base64.decode( (String)responseJSON.get("session_id"), Base64.DEFAULT );
					MTKLog(Log.INFO, "session_id = " + mConverter.HexToStringForDisplay(session_id));
					
					// 인증서버에서 받은 ciphered_data
					byte[] ciphered_data = Base64.decode( (String)responseJSON.get("ciphered_data"), Base64.DEFAULT );
					MTKLog(Log.INFO, "ciphered_data = " + mConverter.HexToStringForDisplay(ciphered_data));
					
					// Assigned only after both fields have decoded, so a failure earlier in this
					// block leaves the previous value.
					mSessionID = session_id;
					
					MTKLog(Log.INFO, "##### EXTERNAL_AUTH (SERVER) FINISH #####");
					
					return ciphered_data;
				}
			}
			else
			{
				MTKLog(Log.INFO, ">>>>> ERROR : (" + responseCode + ") HTTPS Connection error");
				server.disconnect();
				throw new MTKAuthException("", TOKENAUTH_SERVER_COMM_ERROR);
			}
		}
		
		/**
		 * Sends the server's ciphered data to the token as ISSUER_ENC_DATA and returns the token's
		 * TOKEN_ENC_DATA.
		 */
		private byte[] mutualAuth( byte[] cipheredData ) throws JSONException, IOException, MTKAuthException
		{
			Bundle	request = new Bundle();
			Bundle	response = new Bundle();
			
			MTKLog(Log.INFO, "##### MUTUAL_AUTHENTICATE (TOKEN) START #####");
			MTKLog(Log.INFO, " - ISSUER_ENC_DATA : " + mConverter.HexToStringForDisplay(cipheredData));
			
			// MUTUAL_AUTHENTICATE
			request.putString( "REQUEST_ACTION",	"MUTUAL_AUTHENTICATE" );
			request.putByteArray( "ISSUER_ENC_DATA", cipheredData );
			mToken.Transmit( request, response );
			
			if( response.getString("RESULT_CODE").equals("0000") == false )
			{
				MTKLog(Log.INFO, ">>>>> ERROR : (" + response.getString("RESULT_CODE") + ") " + response.getString("ERROR_MESSAGE"));
				
				if( response.getString("RESULT_CODE").equals("0E03") || response.getString("RESULT_CODE").equals("0FC1") || response.getString("RESULT_CODE").equals("0FC2") || response.getString("RESULT_CODE").equals("0FC3") )
				{
					throw new MTKAuthException("", TOKENAUTH_TOKEN_COMM_ERROR);
				}
				else if( response.getString("RESULT_CODE").equals("0F05") )
				{
					throw new MTKAuthException("", TOKENAUTH_TOKEN_LOCKED);
				}
				else
				{
					throw new MTKAuthException(response.getString("ERROR_MESSAGE"), TOKENAUTH_INTERNAL_ERROR);
				}
			}
			
			byte[] authData = response.getByteArray("TOKEN_ENC_DATA");
			MTKLog(Log.INFO, " - TOKEN_ENC_DATA : " + mConverter.HexToStringForDisplay(authData));
			MTKLog(Log.INFO, "##### MUTUAL_AUTHENTICATE (TOKEN) FINISH #####");
			
			return authData;
		}
		
		/**
		 * Second round: posts INTERNAL_AUTH with the session id from externalAuth; it returns true
		 * on "0000" and throws otherwise, so it never returns false.
		 */
		private boolean internalAuth(HttpsURLConnection server, byte algorithm, byte[] authData) throws JSONException, IOException, MTKAuthException
		{
			MTKLog(Log.INFO, "##### INTERNAL_AUTH (SERVER) START #####");
			MTKLog(Log.INFO, " - session_id : " + mConverter.HexToStringForDisplay(mSessionID));
			MTKLog(Log.INFO, " - algorithm : " + algorithm);
			MTKLog(Log.INFO, " - auth_data : " + mConverter.HexToStringForDisplay(authData));
			
			JSONObject job = new JSONObject();
			job.put( "operation", "INTERNAL_AUTH" ); 
			job.put( "session_id", Base64.encodeToString( mSessionID, Base64.DEFAULT ) );
			job.put( "algorithm", algorithm );
			job.put( "auth_data", Base64.encodeToString( authData, Base64.DEFAULT ) );
			
			OutputStream os = server.getOutputStream();
			os.write( job.toString().getBytes() );
			os.flush();
			os.close();
			
			int responseCode = server.getResponseCode();
			if( responseCode == HttpURLConnection.HTTP_OK )
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte byteBuffer[] = new byte[1024];
				byte byteData[] = null;
				int nLength = 0;
				
				InputStream is = server.getInputStream();
				while ((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1)
				{
					baos.write(byteBuffer, 0, nLength);
				}
				is.close();
				
				byteData = baos.toByteArray();
				
				// byteData를 JSON 객체로 변환
				JSONObject responseJSON = new JSONObject(new String(byteData));
				
				MTKLog(Log.INFO, "DATA response = " + responseJSON.toString());
				
				if( responseJSON.getString("result_code").equals("0000") == false )
				{
					MTKLog(Log.INFO, ">>>>> ERROR : (" + responseJSON.getString("result_code") + ") " + responseJSON.getString("result_message"));
					throw new MTKAuthException("", TOKENAUTH_SERVER_COMM_ERROR);
				}
				else
				{
					MTKLog(Log.INFO, "##### INTERNAL_AUTH (SERVER) FINISH #####");
					return true;
				}
			}
			else
			{
				MTKLog(Log.INFO, ">>>>> ERROR : (" + responseCode + ") HTTPS Connection error");
				server.disconnect();
				throw new MTKAuthException("", TOKENAUTH_SERVER_COMM_ERROR);
			}
		}
	}
	
	/**
	 * Forwards to android.util.Log at the given level; levels other than the five listed are
	 * dropped silently.
	 */
	private void MTKLog( int level, String msg )
	{
		if( TAG == null )
			return;
		
		switch( level )
		{
		case Log.VERBOSE	: Log.v( TAG, msg );	break;
		case Log.DEBUG	: Log.d( TAG, msg );	break;
		case Log.INFO	: Log.i( TAG, msg );	break;
		case Log.WARN	: Log.w( TAG, msg );	break;
		case Log.ERROR	: Log.e( TAG, msg );	break;
		}
	}
	
	/**
	 * Blocks the caller for up to 5 seconds. join returns normally on timeout, so a still-running
	 * thread leaves TOKENAUTH_UNKNOWN_ERROR as the result, and that thread may later overwrite
	 * mResult.
	 */
	public long mutualAuthenticate()
	{
		MTKLog(Log.INFO, "++++ [ mutualAuthenticate ] ++++");
		
		if( mToken == null )
		{
			mResult = TOKENAUTH_CONNECT_FAIL;
			return mResult;
		}
		
        AuthThread authThread = new AuthThread();
        // Set before start, so any write by the thread comes after this one.
        mResult = TOKENAUTH_UNKNOWN_ERROR;
        authThread.start();
        
        // TimeOut 대기는 스레드 join에서 대기하는 내용으로...
        try
        {
			authThread.join(5*1000);
		}
        catch (InterruptedException e)
		{
			// Reached only when the waiting caller is interrupted; the worker thread keeps
			// running.
			mResult = TOKENAUTH_INTERNAL_ERROR;
			mServerErr = "타임아웃 발생";
		}
		
		MTKLog(Log.INFO, "---- [ mutualAuthenticate : " + Long.toHexString(mResult) + " ] ----");
		return mResult;
	}

	/**
	 * TOKENAUTH_INTERNAL_ERROR returns the last stored mServerErr; any unlisted value, including
	 * TOKENAUTH_SUCCESS, falls through to the final default message.
	 */
	public String getErrorMessage( long err )
	{
		if( err == TOKENAUTH_BAD_PARAMS )
			return "파라미터 오류";
		else if( err == TOKENAUTH_CONNECT_FAIL )
			return "보안토큰 연결 실패";
		else if( err == TOKENAUTH_TOKEN_COMM_ERROR )
			return "보안토큰 통신 오류";
		else if( err == TOKENAUTH_CSN_ERROR )
			return "보안토큰 일련번호 오류";
		else if( err == TOKENAUTH_ALREADY_INIT )
			return "보안토큰이 이미 초기화 되었음";
		else if( err == TOKENAUTH_TOKEN_LOCKED )
			return "보안토큰이 잠김 상태";
		else if( err == TOKENAUTH_SERVER_COMM_ERROR )
			return "인증서버와 통신 오류";
		else if( err == TOKENAUTH_INTERNAL_ERROR )
			return mServerErr;
		else if( err == TOKENAUTH_UNKNOWN_ERROR )
			return "알 수 없는 오류 발생";
		
		return "정상처리";
	}
	
	public String getLastErrorMessage()
	{
		// Reads mResult, so it reflects the latest run, or a value that a still-running thread
		// wrote afterwards.
		return getErrorMessage(mResult);
	}
}
