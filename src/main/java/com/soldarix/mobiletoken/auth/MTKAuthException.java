/*
 * Carries a numeric result code with the message, so AuthThread.run can turn a thrown failure into
 * an MTKAuth result code.
 */
package com.soldarix.mobiletoken.auth;

public class MTKAuthException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays 0, the same value as TOKENAUTH_SUCCESS, when a constructor without a reason is used.
	 */
	private long reason;
	
    public MTKAuthException()
    {
    		super();
    }

    public MTKAuthException(String detailMessage)
    {
    		super(detailMessage);
    }
    
    public MTKAuthException(String detailMessage, long reason)
    {
		super(detailMessage);
		this.reason = reason;
	}
    
    public long getReason()
    {
    		return this.reason;
    }

}
