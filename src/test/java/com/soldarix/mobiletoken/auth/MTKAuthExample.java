package com.soldarix.mobiletoken.auth;

import authserver.AuthServer;

import kr.or.alvivik.mobiletoken_lib.device_control.TokenControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// A caller of MTKAuth, run by: mvn test -Dtest=MTKAuthExample
@RunWith(RobolectricTestRunner.class)
public class MTKAuthExample
{
	@Test
	public void run() throws Exception
	{
		byte[] key = "token and server share this key".getBytes();
		byte[] csn = { (byte)0x12, (byte)0x34, (byte)0x56, (byte)0x78, (byte)0x9A, (byte)0xBC, (byte)0xDE, (byte)0xF0 };
		
		// Sends Robolectric's captured android.util.Log output to the console, so the tag's log
		// lines appear beside the result.
		ShadowLog.stream = System.out;
		AuthServer server = AuthServer.start( 0, key );
		try
		{
			MTKAuth auth = new MTKAuth( new TokenControl(key, csn), "127.0.0.1", server.getPort(), "MTKAuthExample" );
			long result = auth.mutualAuthenticate();
			
			System.out.println( auth.getVersionString() );
			System.out.println( "result : 0x" + Long.toHexString(result) + " (" + auth.getLastErrorMessage() + ")" );
		}
		finally
		{
			server.stop();
		}
	}
}
