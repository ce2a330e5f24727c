/*
 * Checks MTKAuth's result code and last error message for each outcome. Success comes against a
 * local server that shares the token's key. Server-side failures must all surface as a server
 * communication error. Token-side failures must end before any server is reached.
 */
package com.soldarix.mobiletoken.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import authserver.AuthServer;

import kr.or.alvivik.mobiletoken_lib.device_control.TokenControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MTKAuthTest
{
	/**
	 * The same bytes go to the server and the token, so their HMACs agree; a token built with
	 * other bytes is the refused case.
	 */
	private static final byte[]	KEY		= "token and server share this key".getBytes();
	private static final byte[]	CSN		= { (byte)0x12, (byte)0x34, (byte)0x56, (byte)0x78, (byte)0x9A, (byte)0xBC, (byte)0xDE, (byte)0xF0 };
	private static final String	TAG		= "MTKAuthTest";
	
	/**
	 * Compares hex strings rather than longs, so a mismatch shows both codes in hex; the message
	 * is checked only once the code matched.
	 */
	private void assertAuth( TokenControl token, int port, long result, String message )
	{
		MTKAuth auth = new MTKAuth( token, "127.0.0.1", port, TAG );
		assertEquals( Long.toHexString(result), Long.toHexString(auth.mutualAuthenticate()) );
		assertEquals( message, auth.getLastErrorMessage() );
	}
	
	@Test
	public void wholeAuthenticationSucceeds() throws Exception
	{
		AuthServer server = AuthServer.start( 0, KEY );
		try
		{
			assertAuth( new TokenControl(KEY, CSN), server.getPort(), MTKAuth.TOKENAUTH_SUCCESS, "정상처리" );
		}
		finally
		{
			server.stop();
		}
		// Read after stop(): ShadowLog keeps the tag's logs, and the CSN must appear as the eight
		// CSN bytes in uppercase hex.
		assertTrue( ShadowLog.getLogsForTag(TAG).stream().anyMatch(log -> log.msg.equals(" - CSN : 123456789ABCDEF0")) );
	}
	
	@Test
	public void serverFailuresAreServerCommErrors() throws Exception
	{
		AuthServer server = AuthServer.start( 0, KEY );
		// Kept so the same port can be tried again after the server stops.
		int port = server.getPort();
		try
		{
			// the server refuses INTERNAL_AUTH from a token holding another key
			assertAuth( new TokenControl("another key".getBytes(), CSN), port, MTKAuth.TOKENAUTH_SERVER_COMM_ERROR, "인증서버와 통신 오류" );
			// the certificate holds 127.0.0.1, not localhost
			assertEquals( MTKAuth.TOKENAUTH_SERVER_COMM_ERROR, new MTKAuth(new TokenControl(KEY, CSN), "localhost", port).mutualAuthenticate() );
		}
		finally
		{
			server.stop();
		}
		// nothing listens on the port now
		assertAuth( new TokenControl(KEY, CSN), port, MTKAuth.TOKENAUTH_SERVER_COMM_ERROR, "인증서버와 통신 오류" );
		
		// a certificate that the trust store does not hold
		server = AuthServer.start( 0, KEY, "src/test/resources/untrusted.p12" );
		try
		{
			assertAuth( new TokenControl(KEY, CSN), server.getPort(), MTKAuth.TOKENAUTH_SERVER_COMM_ERROR, "인증서버와 통신 오류" );
		}
		finally
		{
			server.stop();
		}
	}
	
	@Test
	public void tokenFailuresEndBeforeTheServer()
	{
		// No server is started on port 1, so these codes hold only if MTKAuth stops at the token;
		// a null token must give CONNECT_FAIL.
		assertAuth( null, 1, MTKAuth.TOKENAUTH_CONNECT_FAIL, "보안토큰 연결 실패" );
		assertAuth( new TokenControl(KEY, new byte[8]), 1, MTKAuth.TOKENAUTH_CSN_ERROR, "보안토큰 일련번호 오류" );
		
		TokenControl removed = new TokenControl( KEY, CSN );
		removed.setError( "0E03", "보안토큰 없음" );
		assertAuth( removed, 1, MTKAuth.TOKENAUTH_TOKEN_COMM_ERROR, "보안토큰 통신 오류" );
		
		TokenControl locked = new TokenControl( KEY, CSN );
		locked.setLocked( true );
		assertAuth( locked, 1, MTKAuth.TOKENAUTH_TOKEN_LOCKED, "보안토큰이 잠김 상태" );
		
		TokenControl failing = new TokenControl( KEY, CSN );
		// A token code without its own case is expected as INTERNAL_ERROR carrying the token's own
		// message, unlike the fixed messages above.
		failing.setError( "0A01", "애플릿 선택 실패" );
		assertAuth( failing, 1, MTKAuth.TOKENAUTH_INTERNAL_ERROR, "애플릿 선택 실패" );
	}
}
