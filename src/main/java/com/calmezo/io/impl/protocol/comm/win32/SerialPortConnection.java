/*
 * Opens a javax.comm serial port as described by SerialPortParameters and serves it either
 * directly as a client stream connection or as the port behind a server. In server mode the
 * instance listens for port events: serialEvent marks data as available under acceptLock while no
 * accepted connection is open, and accept() waits on that lock. accept() then returns a small
 * StreamConnection that delegates back here. That connection ends when its close() is called or
 * its input stream reaches end of stream, which clears openStreamConnection. A server close() made
 * while a connection is open is deferred until that connection ends.
 */
package com.calmezo.io.impl.protocol.comm.win32;

import com.calmezo.io.AuthenticationCallbackHandler;
import com.calmezo.io.Connection;
import com.calmezo.io.ProtocolException;
import com.calmezo.io.StreamConnection;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class SerialPortConnection implements SerialPortEventListener, StreamConnection
{
    private SerialPort serialPort;
    private SerialPortParameters parameters;
    private boolean dataAvailable;
    /**
     * True from a successful accept() until that connection is closed or reaches end of stream;
     * data events are ignored meanwhile.
     */
    private boolean openStreamConnection;
    /**
     * Records a server close that must wait until the open stream connection ends.
     */
    private boolean serverConnectionClosed;
    /**
     * Starts true and is never changed here, so every event and accept step is traced to standard
     * error.
     */
    private boolean debug = true;
    private final Object acceptLock = new Object ();
    /**
     * Replaced on each accept(); getInputStream refuses it once it is closed.
     */
    private SerialInputStream serialIn;
    
    public SerialPortConnection (SerialPortParameters theParams) throws IOException
    {
        parameters = theParams;
        open ();
    }
    
    public void serialEvent (SerialPortEvent spEvent)
    {
        synchronized (acceptLock)  {
            if (debug) System.err.println ("Event: "+spEvent.toString ()+", type:"+spEvent.getEventType ());
            switch (spEvent.getEventType ())  {
                case SerialPortEvent.DATA_AVAILABLE:
                    if (debug) System.err.println (" - data available");
                    // Data that arrives while a connection is open belongs to that connection, so
                    // it does not prepare another accept.
                    if  (!openStreamConnection)  {
                        dataAvailable = true;
                        if (debug) System.err.println (" - !openStreamConnection => notify");
                        // Wakes one waiter; accept() releases acceptLock while waiting, which lets
                        // this event thread enter.
                        acceptLock.notify ();
                    }
                    break;
                // Line status and error events are only traced.
                case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                case SerialPortEvent.CD:
                case SerialPortEvent.CTS:
                case SerialPortEvent.DSR:
                case SerialPortEvent.RI:
                case SerialPortEvent.BI:
                case SerialPortEvent.PE:
                case SerialPortEvent.FE:
                case SerialPortEvent.OE:
                    if (debug) System.err.println (" - hm.");
                    break;
            }
        }
    }
    
    public void setAuthenticationCallbackHandler (AuthenticationCallbackHandler authCallbackHandler)
    {
    }

    public InputStream getInputStream () throws IOException
    {
        // A stream closed by end of stream or close() is not handed out again until a later
        // accept() replaces it.
        if (serialIn.isClosed()) {
            throw new IOException("Stream is closed.");
        }
        return serialIn;
    }

    public OutputStream getOutputStream () throws IOException
    {
        return serialPort.getOutputStream ();
    }
    
    private void notifyOnClosedStreamConnection ()
    {
        synchronized (acceptLock)  {
            if (debug) System.err.println ("notifyOnClosedStreamConnection()");
            openStreamConnection = false;
            // Completes a server close that was deferred while this connection was open; close()
            // re-enters acceptLock, which this thread already holds.
            if  (serverConnectionClosed)
                close ();
        }
    }

    private void registerOpenStreamConnection ()
    {
        synchronized (acceptLock)  {
            if (debug) System.err.println ("registerOpenStreamConnection()");
            openStreamConnection = true;
        }
    }
    
    public boolean isOpenStreamConnection ()
    {
        synchronized (acceptLock)  {
            return openStreamConnection;
        }
    }
    
    public Connection accept () throws IOException
    {
        synchronized (acceptLock)  {
            if (debug) System.err.println ("accept()");
            try  {
                if (debug) System.err.println ("accept(): pre-wait");
                // Waits only when no data has arrived since the last accept.
                if  (!dataAvailable)
                    acceptLock.wait ();
                if (debug) System.err.println ("accept(): post-wait");
            }
            catch  (InterruptedException ex)  {
                throw new InterruptedIOException ("The thread waiting for accept() to return was interrupted.");
            }
            if (debug) System.err.println ("accept(): dataAvaialable="+dataAvailable);
            // If the wait ends without data having arrived, the call fails as a timeout instead of
            // waiting again.
            if  (!dataAvailable)
                throw new InterruptedIOException ("accept() timeout.");
            // The signal is consumed and the connection marked open before returning, so
            // serialEvent ignores further data until this connection ends.
            dataAvailable = false;
            registerOpenStreamConnection ();
            // Each accepted connection reads through its own wrapper, as an earlier one may have
            // closed its stream.
            serialIn = new SerialInputStream(this, serialPort.getInputStream ());
            return new StreamConnection () {
                public InputStream getInputStream () throws IOException { return SerialPortConnection.this.getInputStream (); }
                public OutputStream getOutputStream () throws IOException { return SerialPortConnection.this.getOutputStream (); }
                // Closing the accepted connection only clears the open flag and runs any deferred
                // server close; the port stays open for the next accept().
                public void close () throws IOException { SerialPortConnection.this.notifyOnClosedStreamConnection (); }
            };
        }
    }
    
    private void open () throws IOException
    {
        if (debug) System.err.println ("open()");
        CommPortIdentifier portId = null;
        try {
            portId = CommPortIdentifier.getPortIdentifier (parameters.getPortName ());
        }
        catch  (NoSuchPortException ex) {
            throw new IOException ("No such port: "+parameters.getPortName ());
        }
        if (portId == null)
            throw new IOException ("No such port: "+parameters.getPortName ());
        try {
            // The same timeout value is used both for opening the port here and as the receive
            // timeout below.
            serialPort = (SerialPort)portId.open (parameters.getAppName (), parameters.getTimeout ());
        }
        catch (PortInUseException ex) {
            throw new IOException (ex.getMessage ());
        }
        try  {
            setConnectionParameters ();
        }
        catch (IllegalArgumentException iae) {
            // The port is released before rethrowing, so a rejected parameter set does not leave
            // it held.
            serialPort.close ();
            throw iae;
        }
        if (debug) System.err.println ("open(): parameters.isClient()="+parameters.isClient());
        // Only server mode registers for data events; a client reads directly through serialIn.
        if (!parameters.isClient()) {
            try  {
                if (debug) System.err.println ("open(): notifyOnDataAvailable(true)");
                serialPort.notifyOnDataAvailable (true);
                if (debug) System.err.println ("open(): addEventListener(this)");
                serialPort.addEventListener (this);
            }
            catch (TooManyListenersException ex)  {
                serialPort.close ();
                throw new ProtocolException ("Too many listeners added.");
            }
        }
        try {
            // A timeout of zero or less turns the receive timeout off; if the driver does not
            // support the call, the port's setting is left as it was.
            if  (parameters.getTimeout () > 0)
                serialPort.enableReceiveTimeout (parameters.getTimeout ());
            else
                serialPort.disableReceiveTimeout ();
        }
        catch (UnsupportedCommOperationException ex)  {
        }
        // Client mode reads through this stream; server mode replaces it on each accept().
        serialIn = new SerialInputStream(this, serialPort.getInputStream ());
    }
    
    private void setConnectionParameters () throws IOException
    {
        // The current port settings are saved so that, if the port rejects the new ones, they can
        // be copied back into parameters, which then match the values read before the attempt.
        int oldBaudRate = serialPort.getBaudRate ();
        int oldDatabits = serialPort.getDataBits ();
        int oldStopbits = serialPort.getStopBits ();
        int oldParity   = serialPort.getParity ();
        serialPort.getFlowControlMode ();
        try {
            serialPort.setSerialPortParams (
                parameters.getBaudRate (),
                parameters.getDatabits (),
                parameters.getStopbits (),
                parameters.getParity ()
            );
        }
        catch (UnsupportedCommOperationException ex) {
            parameters.setBaudRate (oldBaudRate);
            parameters.setDatabits (oldDatabits);
            parameters.setStopbits (oldStopbits);
            parameters.setParity (oldParity);
            throw new IllegalArgumentException ("Unsupported parameter.");
        }
        try {
            // The input and output flow control bits are merged into the single mode the port
            // takes.
            serialPort.setFlowControlMode (parameters.getFlowControlIn () | parameters.getFlowControlOut ());
        }
        catch (UnsupportedCommOperationException ex) {
            throw new IllegalArgumentException ("Unsupported flow control.");
        }
    }
    
    public void close ()
    {
        synchronized (acceptLock)  {
            serverConnectionClosed = true;
            // The port closes now only if no accepted connection is open; otherwise
            // notifyOnClosedStreamConnection closes it when that connection ends. A client never
            // has an open stream connection, so its close is immediate.
            if (!isOpenStreamConnection() && serialPort != null)  {
                serialPort.removeEventListener ();
                serialPort.close ();
            }
        }
    }
    
    private static class SerialInputStream extends FilterInputStream
    {
        private boolean closed;
        private final SerialPortConnection outer;
        
        public SerialInputStream(SerialPortConnection outer, InputStream in)
        {
            super(in);
            this.outer = outer;
        }
        
        public int read() throws IOException
        {
            int i = super.read();
            // Reaching end of stream closes the stream, which ends the accepted connection and may
            // complete a deferred server close.
            if (i == -1) {
                close();
            }
            return i;
        }
        
        public int read(byte[] b) throws IOException
        {
            int i = super.read(b);
            if (i == -1) {
                close();
            }
            return i;
        }
        
        public int read(byte[] b, int off, int len) throws IOException
        {
            int i = super.read(b, off, len);
            if (i == -1) {
                close();
            }
            return i;
        }
        
        public synchronized void close() throws IOException
        {
            // The connection is told first, so its state is cleared even if closing the underlying
            // stream fails.
            outer.notifyOnClosedStreamConnection();
            closed = true;
            super.close();
        }
        
        public synchronized boolean isClosed()
        {
            return closed;
        }
    }
}
