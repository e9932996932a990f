/*
 * Carries one log message together with an optional handler name and connection id, and toString
 * renders whichever of them are set as a single line.
 */
package com.calmezo.io.server;

/**
 * Event for Logging within the DocumentServer.
 * 
 */


public class DocumentServerEvent
{
	private String message;
	private String handlerId;
	private String connectionId;
	
	public DocumentServerEvent( String message, String handlerId, String connectionId )
	{
		this.message = message;
		this.handlerId = handlerId;
		this.connectionId = connectionId;
	}
	
	public DocumentServerEvent( String message, String handlerId )
	{
		this.message = message;
		this.handlerId = handlerId;
	}

	public DocumentServerEvent( String message )
	{
		this.message = message;
	}
	
	public String getMessage()
	{
		return message;
	}

	public String getHandlerId()
	{
		return handlerId;
	}
	
	public String getConnectionId()
	{
		return connectionId;
	}
	
	public String toString()
	{
	    // Fields left out by the shorter constructors stay null, and that picks the format:
	    // message "Started Handler" with handler "h1" gives "h1 Started Handler". A null handler
	    // id prints the message alone, even if a connection id is set.
	    if ( handlerId == null )
	    {
	        return message;
	    }
	    if ( connectionId == null )
	    {
	        return handlerId + " " + message;
	    }
	    else
	    {
	        return handlerId + " " + connectionId + " " + message;
	    }
	}

}
