/*
 * Presents a server-mode SerialPortConnection as a ServerConnection, passing accept, handler
 * setting and close straight through to it.
 */
package com.calmezo.io.impl.protocol.comm.win32;

import com.calmezo.io.AuthenticationCallbackHandler;
import com.calmezo.io.Connection;
import com.calmezo.io.ServerConnection;

import java.io.IOException;

public class SerialServerConnection implements ServerConnection
{
    private SerialPortConnection serialPortConnection;
    
    public SerialServerConnection (SerialPortConnection serialPortConnection)
    {
        this.serialPortConnection = serialPortConnection;
    }
    
    public Connection accept () throws IOException
    {
        return serialPortConnection.accept ();
    }
    
    public void setAuthenticationCallbackHandler (AuthenticationCallbackHandler authCallbackHandler)
    {
        serialPortConnection.setAuthenticationCallbackHandler (authCallbackHandler);
    }
    
    public void close () throws IOException
    {
        // The port stays open until any connection returned by accept() has also ended.
        serialPortConnection.close ();
    }
}
