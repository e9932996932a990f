/*
 * Exposes a platform stream connection as a server connection that hands out one stream connection
 * at a time, all sharing the same pair of streams. An AcceptThread blocks until the first byte
 * arrives, pushes it back so no data is lost, and then marks data as available under the shared
 * lock. accept() waits on that lock and returns a SerialStreamConnection. Closing that stream
 * connection starts a new AcceptThread for the next accept(). While the server is open, a close()
 * on the input stream is ignored and a close() on the output stream only flushes, so one client
 * cannot end the port for later clients.
 */
package com.calmezo.io.impl.protocol.comm.j2me;

import com.calmezo.io.AuthenticationCallbackHandler;
import com.calmezo.io.Connection;
import com.calmezo.io.ServerConnection;
import com.calmezo.io.impl.util.FilterOutputStream;
import com.calmezo.io.impl.util.PushbackInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

class ServerSerialConnection implements ServerConnection
{
    private StreamConnection connection;
    private final Object lock = new Object();
    private PushbackInputStream pushbackInputStream;
    private SerialServerOutputStream out;
    private SerialServerInputStream in;
    /**
     * Set by the accept thread after a byte, end of stream or a read failure, and cleared by
     * accept(), so each signal yields one connection.
     */
    private boolean dataAvailable;
    private boolean closed;
    /**
     * True while an accepted stream connection is in use; close() then leaves the streams open for
     * that holder, whose own later close() succeeds because closed is set.
     */
    private boolean streamConnectionOpen;

    public ServerSerialConnection(StreamConnection connection) throws IOException
    {
        this.connection = connection;
        
        // The pushback layer lets the accept thread peek at one byte and return it to the stream
        // that in reads from.
        pushbackInputStream = new PushbackInputStream(((InputConnection)connection).openInputStream());
        out = new SerialServerOutputStream(this, ((OutputConnection)connection).openOutputStream());
        in = new SerialServerInputStream(this, pushbackInputStream);
        // Starting the watcher here means the first accept() blocks until the peer sends data.
        new AcceptThread(this);
    }
    
    public void setDataAvailable()
    {
        synchronized (lock) {
            dataAvailable = true;
        }
    }
    
    public Connection accept() throws IOException
    {
        synchronized (lock) {
            try {
                // The loop absorbs spurious wakeups; once close() sets closed and wakes every
                // waiter, the call fails below even if data is pending.
                while (!dataAvailable && !closed) {
                    lock.wait();
                }
                if (closed) {
                    throw new IOException("Connection has been closed.");
                }
                dataAvailable = false;
            }
            catch (InterruptedException ex) {
                throw new InterruptedIOException();
            }
            streamConnectionOpen = true;
            return new SerialStreamConnection();
        }
    }
    
    public void setAuthenticationCallbackHandler(AuthenticationCallbackHandler authCallbackHandler)
    {
    }
    
    public void close() throws IOException
    {
        synchronized (lock) {
            try {
                // The platform connection is closed first so that a blocked read in the accept
                // thread can end; the finally block runs whether or not this close fails.
                connection.close();
            }
            finally {
                // Wrapper streams are closed only when no accepted connection holds them, and
                // their failures are ignored so that closed is still set and waiters are woken.
                if (!streamConnectionOpen) {
                    try {
                        in.internalClose();
                    }
                    catch (IOException ex) {
                    }
                    try {
                        out.internalClose();
                    }
                    catch (IOException ex) {
                    }
                }
                closed = true;
                lock.notifyAll();
            }
        }
    }
    
    /**
     * Waits for the first incoming byte, pushes it back and signals a pending accept().
     */
    private static class AcceptThread extends Thread
    {
        private final ServerSerialConnection outer;
        
        public AcceptThread(ServerSerialConnection outer)
        {
            this.outer = outer;
            start();
        }
        
        /**
         * Reads without the lock, so close() can take it and end the blocking read; accept()
         * waits on the lock until a byte, end of stream or close arrives.
         */
        public void run()
        {
            try {
                int b = outer.pushbackInputStream.read();
                // A result of -1 means end of stream, so there is no byte to return.
                if (b != -1) {
                    outer.pushbackInputStream.unread(b);
                }
            }
            catch (IOException ex) {
            }
            // The signal is sent even after end of stream or a read error, so a waiting accept()
            // is not left blocked.
            synchronized (outer.lock) {
                outer.setDataAvailable();
                outer.lock.notify();
            }
        }
    }
    
    private static class SerialServerInputStream extends PushbackInputStream
    {
        private final ServerSerialConnection outer;
        
        public SerialServerInputStream(ServerSerialConnection outer, InputStream in)
        {
            super(in);
            this.outer = outer;
        }
        
        public void close() throws IOException
        {
            // Ignored while the server is open, so a client closing its stream does not end input
            // for the next accepted connection.
            if (outer.closed) {
                super.close();
            }
        }
        
        /**
         * Lets the server's close() shut the stream without the closed check.
         */
        public void internalClose() throws IOException
        {
            super.close();
        }
    }
    
    private static class SerialServerOutputStream extends FilterOutputStream
    {
        private final ServerSerialConnection outer;
        
        public SerialServerOutputStream(ServerSerialConnection outer, OutputStream out)
        {
            super(out);
            this.outer = outer;
        }
        
        public void close() throws IOException
        {
            // Before the server is closed, closing only flushes pending output and keeps the port
            // usable.
            if (outer.closed) {
                super.close();
            }
            else {
                flush();
            }
        }
        
        public void internalClose() throws IOException
        {
            super.close();
        }
    }
    
    private class SerialStreamConnection implements com.calmezo.io.StreamConnection
    {
        public InputStream getInputStream() throws IOException
        {
            return in;
        }
        
        public OutputStream getOutputStream() throws IOException
        {
            return out;
        }
        
        public void close() throws IOException
        {
            // The shared streams stay open; the in-use flag is cleared and a new watcher starts,
            // so the next accept() waits for fresh data.
            synchronized (lock) {
                streamConnectionOpen = false;
                new AcceptThread(ServerSerialConnection.this);
            }
        }
    }
}
