/*
 * Stand-in for the token issuer's authentication server, written for this project's example and tests;
 * it is a small working replacement, not a copy of any real server.
 * It listens with HTTPS on 127.0.0.1 (key pair: authserver.p12 beside this file, password "authserver")
 * and answers MTKAuth's EXTERNAL_AUTH and INTERNAL_AUTH with HMAC-SHA256 under the secret key it shares with the token.
 */
package authserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthServer
{
	private static final String			KEYSTORE	= "stubs/authserver/authserver.p12";
	private static final char[]			PASSWORD	= "authserver".toCharArray();
	
	private HttpsServer					mServer;
	private byte[]						mKey;
	private Map<String, byte[]>			mSessions = new ConcurrentHashMap<>(); // session_id -> ciphered_data
	
	private AuthServer( int port, byte[] key, String keyStoreFile ) throws IOException, GeneralSecurityException
	{
		KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
		try( InputStream is = new FileInputStream(keyStoreFile) )
		{
			keyStore.load( is, PASSWORD );
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		kmf.init( keyStore, PASSWORD );
		SSLContext sslContext = SSLContext.getInstance( "TLS" );
		sslContext.init( kmf.getKeyManagers(), null, null );
		
		mKey = key;
		mServer = HttpsServer.create( new InetSocketAddress("127.0.0.1", port), 0 );
		mServer.setHttpsConfigurator( new HttpsConfigurator(sslContext) );
		mServer.createContext( "/auth", this::handle );
	}
	
	// port 0: a free one, which getPort() tells
	public static AuthServer start( int port, byte[] key ) throws IOException, GeneralSecurityException
	{
		return start( port, key, KEYSTORE );
	}
	
	// keyStoreFile: another PKCS12 key pair under the same password
	public static AuthServer start( int port, byte[] key, String keyStoreFile ) throws IOException, GeneralSecurityException
	{
		AuthServer server = new AuthServer( port, key, keyStoreFile );
		server.mServer.start();
		return server;
	}
	
	public int getPort()
	{
		return mServer.getAddress().getPort();
	}
	
	public void stop()
	{
		mServer.stop( 0 );
	}
	
	private void handle( HttpExchange exchange ) throws IOException
	{
		byte[] body;
		
		try
		{
			body = answer( new String(exchange.getRequestBody().readAllBytes(), "UTF-8") ).toString().getBytes( "UTF-8" );
		}
		catch( JSONException e )
		{
			throw new IOException( e );
		}
		
		exchange.getResponseHeaders().set( "Content-Type", "application/json" );
		exchange.sendResponseHeaders( 200, body.length );
		try( OutputStream os = exchange.getResponseBody() )
		{
			os.write( body );
		}
	}
	
	private JSONObject answer( String body ) throws JSONException
	{
		try
		{
			JSONObject request = new JSONObject( body );
			String operation = request.getString( "operation" );
			request.getInt( "algorithm" ); // required; HMAC-SHA256 is the only algorithm here
			
			if( operation.equals("EXTERNAL_AUTH") )
			{
				decode( request, "csn", 8+4+2+4 );
				byte[] cardRandom = decode( request, "card_random", 32 );
				
				byte[] sessionID = new byte[16];
				new SecureRandom().nextBytes( sessionID );
				String session = Base64.getEncoder().encodeToString( sessionID );
				byte[] cipheredData = hmac( cardRandom );
				mSessions.put( session, cipheredData );
				
				return result( "0000", "정상처리" )
					.put( "session_id", session )
					.put( "ciphered_data", Base64.getEncoder().encodeToString(cipheredData) );
			}
			else if( operation.equals("INTERNAL_AUTH") )
			{
				byte[] cipheredData = mSessions.remove( Base64.getEncoder().encodeToString(decode(request, "session_id", 16)) );
				byte[] authData = decode( request, "auth_data", 32 );
				
				if( cipheredData == null )
					return result( "0002", "알 수 없는 세션" );
				if( MessageDigest.isEqual(authData, hmac(cipheredData)) == false )
					return result( "0003", "인증 실패" );
				
				return result( "0000", "정상처리" );
			}
			
			return result( "0004", "알 수 없는 명령" );
		}
		catch( JSONException | IllegalArgumentException e )
		{
			return result( "0001", "잘못된 요청 : " + e.getMessage() );
		}
	}
	
	// a Base64 field of the given length; Android's Base64.DEFAULT breaks its lines
	private byte[] decode( JSONObject request, String name, int length ) throws JSONException
	{
		byte[] data = Base64.getMimeDecoder().decode( request.getString(name) );
		if( data.length != length )
			throw new IllegalArgumentException( name + " : " + data.length + " bytes" );
		return data;
	}
	
	private byte[] hmac( byte[] data )
	{
		try
		{
			Mac mac = Mac.getInstance( "HmacSHA256" );
			mac.init( new SecretKeySpec(mKey, "HmacSHA256") );
			return mac.doFinal( data );
		}
		catch( GeneralSecurityException e )
		{
			throw new IllegalStateException( e );
		}
	}
	
	private JSONObject result( String code, String message ) throws JSONException
	{
		return new JSONObject().put( "result_code", code ).put( "result_message", message );
	}
}
