/*
 * Java side of a native IrDA port, loaded from the win32irda library. open uses the native client
 * connect for client parameters and returns -1 for server ones. Reads and writes go through the
 * public in and out streams, whose native methods are static. comClose calls the native close.
 */
package com.calmezo.io.impl.protocol.irda.win32;

import com.calmezo.io.impl.util.UByte;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.UnsupportedCommOperationException;

public class IrDAPort
{
private native int open(String className, String attribName, String serviceName);
public  native int initServer(String serviceName);
public  native int stopServer();
private native int close();

// have native code load appropriate library
static 
{
	// Runs once, when the class is initialised; a missing library fails initialisation with
	// UnsatisfiedLinkError.
	System.loadLibrary("win32irda");
}
	
/**
 * Connects using the OBEX class and service names over the IrDA:TinyTP:LsapSel attribute, then
 * closes the port again.
 */
public static void main(String[] args)
{
	IrDAPort irda = new IrDAPort();
	IrDAPortParameters irdaParams = new IrDAPortParameters();

	irdaParams.setClassName("OBEX");
	irdaParams.setAttribName("IrDA:TinyTP:LsapSel");
	irdaParams.setServiceName("OBEX");
	
	irda.open(irdaParams);
	irda.close();
}

public byte[] outBuf = new byte[2048];
public byte[] inBuf  = new byte[2048];

// static data
private final static byte[] connect1 = new byte[] {
	(byte)0x80,(byte)0x00,(byte)0x07,(byte)0x10,
	(byte)0x00,(byte)0x02,(byte)0x00
};

// native code interface
public void comClose()
{
	close();
}

/**
 * Returns the native result, which the factory treats as success when it is 0, or -1 without any
 * native call when the parameters are not for a client.
 */
public int open(final IrDAPortParameters parameters)
{
	if (parameters.getIsClient() == true)
		return open(parameters.getClassName(), parameters.getAttribName(), parameters.getServiceName());
	
	return -1;
}

public int notifyOnDataAvailable(boolean enable)
{
	return 0;
}

public int readCom()
{
	return 0;
}

public int writeCom(byte[] outbuffer, int length)
{
	return 0;
}

/**
 * Shared with IrDAStreamConnection, which reads this field directly rather than calling
 * getOutputStream.
 */
public IrOutputStream out = new IrOutputStream();

public OutputStream getOutputStream()
	throws IOException
{	
	return out;
}

public IrInputStream in = new IrInputStream();

public InputStream getInputStream()
	throws IOException
{
	return in;
}

public void enableReceiveTimeout(int timeout)
	throws UnsupportedCommOperationException
{
	return;
}

public void disableReceiveTimeout()
	throws UnsupportedCommOperationException
{
	return;
}

private int rectimeout = 0;
public byte[] recBytes = new byte[2048];

public void sendByteBuffer(byte[] outBuf, int length)
{
	new StringBuffer();
	String ostr = "";
	for (int ix=0; ix <= 200; ix++) 
	{
		recBytes[ix] = 0;
	}
}

UByte ub = new UByte();

IrDAPortParameters parameters = new IrDAPortParameters();

}
