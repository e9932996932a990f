/*
 * Adapts an opened IrDAPort to the StreamConnection interface: its streams come straight from the
 * port's public in and out fields, and close delegates to the port's comClose.
 */
package com.calmezo.io.impl.protocol.irda.win32;

import com.calmezo.io.StreamConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IrDAStreamConnection implements StreamConnection
{
	///////////////////////////////////////////////////////////////////////////
	// @@ Attributes
	private IrDAPort irDAPort;
	
	///////////////////////////////////////////////////////////////////////////
	// @@ Constructors
	public IrDAStreamConnection(IrDAPort irDAPort)
	{
		// Expects a port that is already open; the factory only wraps ports whose open call
		// returned 0.
		this.irDAPort = irDAPort;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// @@ Implementation StreamConnection
	public InputStream getInputStream() throws IOException
	{
		return irDAPort.in;
	}
		
	///////////////////////////////////////////////////////////////////////////
	// @@ Implementation Connection
	public void close() throws IOException
	{
		// Closes the native port, while the stream objects remain held by the port.
		irDAPort.comClose();
	}
	
	public OutputStream getOutputStream() throws IOException {
		return irDAPort.out;
	}
}
