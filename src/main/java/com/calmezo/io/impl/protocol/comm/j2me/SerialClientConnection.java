/*
 * Adapts a platform javax.microedition.io.StreamConnection to the library's
 * com.calmezo.io.StreamConnection. Each method forwards straight to the wrapped connection, so
 * opening streams and closing behave exactly as the platform connection does.
 */
package com.calmezo.io.impl.protocol.comm.j2me;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * A client connection over the platform's serial port connection.
 */
class SerialClientConnection implements com.calmezo.io.StreamConnection
{
    private StreamConnection connection;

    public SerialClientConnection(StreamConnection connection)
    {
        this.connection = connection;
    }

    public InputStream getInputStream() throws IOException
    {
        return connection.openInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return connection.openOutputStream();
    }

    public void close() throws IOException
    {
        connection.close();
    }
}
