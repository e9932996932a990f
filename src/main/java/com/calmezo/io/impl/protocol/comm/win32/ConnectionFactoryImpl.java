/*
 * Turns a comm URL into SerialPortParameters and opens a javax.comm serial port with them. Client
 * URLs get the port connection itself, and URLs whose device part names localhost get it wrapped
 * in a SerialServerConnection. getParameters splits the text after the scheme at semicolons: the
 * first field selects the device, and each later field must be one exact name=value token handled
 * by parseParameter. For server URLs a single-digit port number is mapped to an operating system
 * device name by getDeviceName.
 */
package com.calmezo.io.impl.protocol.comm.win32;

import com.calmezo.io.Connection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

import javax.comm.SerialPort;

public class ConnectionFactoryImpl implements ConnectionFactory
{
    /**
     * Decided once at class load from os.name; any system that is not Windows gets the
     * Solaris-style device names.
     */
    private static final boolean windows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;

    private static final String[] windowsPortNames = new String[] { "COM1", "COM2", "COM3", "COM4" };
    
    private static final String[] solarisPortNames = new String[] { "/dev/term/a", "/dev/term/b", "/dev/term/c", "/dev/term/d" };
    
    public Connection open(String url) throws IOException
    {
        String command = null;
        if (url.startsWith("comm://")) {
            command = url.substring("comm://".length());
        }
        else if (url.startsWith("comm:")) {
            command = url.substring("comm:".length());
        }
        else {
              throw new IllegalArgumentException();
        }

        SerialPortParameters parameters = getParameters(command);
        if  (parameters.isClient())
            return new SerialPortConnection(parameters);
        return new SerialServerConnection(new SerialPortConnection(parameters));
    }

    /**
     * For "localhost:1;baudrate=9600", pos is 11, and the device part "localhost:1" makes this a
     * server with port number 1. The loop then passes "baudrate=9600" to parseParameter, and the
     * port name becomes "COM2" on Windows or "/dev/term/b" elsewhere.
     */
    public SerialPortParameters getParameters(String name) throws IOException
    {
        SerialPortParameters parameters = new SerialPortParameters();

        int portNumber = 0;
        String deviceName = null;
        int start = 0;
        int pos = 0;
        if  (name.length () == 0)
            throw new IllegalArgumentException ("Missing port ID");
        pos = name.indexOf (";");
        parameters.setClient(true);
        if  (pos < 0)
            pos = name.length ();
        deviceName = name.substring (0, pos);
        // Only this branch maps digits to names: a client URL such as "0;baudrate=9600" keeps "0"
        // as its literal port name, and server devices such as "localhost:COM3" or "localhost:12"
        // pass through unchanged.
        if (deviceName.indexOf ("localhost") != -1)  {
            parameters.setClient(false);
            int colon = deviceName.indexOf (':');
            if (colon == -1)
                throw new IllegalArgumentException ("To intialize this connection as ServerConnection you have to specify 'localhost:'[port]. Malformed url part: " + name);
            deviceName = deviceName.substring (colon + 1);
            if (deviceName.length () == 1 && Character.isDigit (deviceName.charAt (0))) {
                portNumber = Integer.parseInt (deviceName);
                deviceName = null;
            }
        }
        // Each pass starts at a ';', takes the field up to the next ';' or the end, and leaves pos
        // on that delimiter; a trailing or doubled ';' yields an empty field, which parseParameter
        // rejects.
        while  (name.length () > pos)  {
            if  (name.charAt (pos) != ';')
                throw new IllegalArgumentException ("missing parameter delimiter");
            start = ++pos;
            while (pos != name.length ()) {
                if  (name.charAt (pos) == ';')
                    break;
                pos++;
            }
            parseParameter (name, start, pos, parameters);
        }
        if (deviceName == null) {
            deviceName = getDeviceName (portNumber);
        }
        parameters.setPortName (deviceName);
        return parameters;
    }
    
    private static String getDeviceName(int portNumber)
    {
        // Only single digits reach here, so 0 to 3 select a table entry and 4 to 9 fail.
        if  (portNumber > 3)
            throw new IllegalArgumentException ("Failed to map port number to port.");
        if (windows) {
            return windowsPortNames[portNumber];
        }
        return solarisPortNames[portNumber];
    }

    /**
     * Tokens must match exactly, with no spaces or case changes, and any unlisted baud rate or
     * value throws; a later token for the same setting overrides an earlier one.
     */
    private void parseParameter (String parm, int start, int end, SerialPortParameters parameters)
    {
        parm = parm.substring (start, end);
        if  (parm.equals ("baudrate=110"))  parameters.setBaudRate (110);
        else if  (parm.equals ("baudrate=300"))  parameters.setBaudRate (300);
        else if  (parm.equals ("baudrate=600"))  parameters.setBaudRate (600);
        else if  (parm.equals ("baudrate=1200"))  parameters.setBaudRate (1200);
        else if  (parm.equals ("baudrate=2400"))  parameters.setBaudRate (2400);
        else if  (parm.equals ("baudrate=4800"))  parameters.setBaudRate (4800);
        else if  (parm.equals ("baudrate=9600"))  parameters.setBaudRate (9600);
        else if  (parm.equals ("baudrate=14400"))  parameters.setBaudRate (14400);
        else if  (parm.equals ("baudrate=19200"))  parameters.setBaudRate (19200);
        else if  (parm.equals ("baudrate=38400"))  parameters.setBaudRate (38400);
        else if  (parm.equals ("baudrate=56000"))  parameters.setBaudRate (56000);
        else if  (parm.equals ("baudrate=57600"))  parameters.setBaudRate (57600);
        else if  (parm.equals ("baudrate=115200"))  parameters.setBaudRate (115200);
        else if  (parm.equals ("baudrate=128000"))  parameters.setBaudRate (128000);
        else if  (parm.equals ("baudrate=256000"))  parameters.setBaudRate (256000);
        else if  (parm.equals ("bitsperchar=5"))  parameters.setDatabits (SerialPort.DATABITS_5);
        else if  (parm.equals ("bitsperchar=6"))  parameters.setDatabits (SerialPort.DATABITS_6);
        else if  (parm.equals ("bitsperchar=7"))  parameters.setDatabits (SerialPort.DATABITS_7);
        else if  (parm.equals ("bitsperchar=8"))  parameters.setDatabits (SerialPort.DATABITS_8);
        else if  (parm.equals ("stopbits=1"))  parameters.setStopbits (SerialPort.STOPBITS_1);
        else if  (parm.equals ("stopbits=2"))  parameters.setStopbits (SerialPort.STOPBITS_2);
        else if  (parm.equals ("parity=none"))  parameters.setParity (SerialPort.PARITY_NONE);
        else if  (parm.equals ("parity=odd"))  parameters.setParity (SerialPort.PARITY_ODD);
        else if  (parm.equals ("parity=even"))  parameters.setParity (SerialPort.PARITY_EVEN);
        else if  (parm.equals ("autorts=off"))  parameters.setFlowControlIn (parameters.getFlowControlIn () & ~SerialPort.FLOWCONTROL_RTSCTS_IN);
        else if  (parm.equals ("autorts=on"))  parameters.setFlowControlIn (parameters.getFlowControlIn () | SerialPort.FLOWCONTROL_RTSCTS_IN);
        else if  (parm.equals ("autocts=off"))  parameters.setFlowControlOut (parameters.getFlowControlOut () & ~SerialPort.FLOWCONTROL_RTSCTS_OUT);
        else if  (parm.equals ("autocts=on"))  parameters.setFlowControlOut (parameters.getFlowControlOut () | SerialPort.FLOWCONTROL_RTSCTS_OUT);
        else if  (parm.equals ("blocking=off"))  {
            // Flow control tokens set or clear bits in the current masks, so repeating a token
            // changes nothing; blocking toggles the fixed bit 4 in the output mask and bit 8 in
            // the input mask, and SerialPortConnection later merges both masks.
            parameters.setFlowControlOut (parameters.getFlowControlOut () & ~4);
            parameters.setFlowControlIn (parameters.getFlowControlIn () & ~8);
        }
        else if  (parm.equals ("blocking=on"))  {
            parameters.setFlowControlOut (parameters.getFlowControlOut () | 4);
            parameters.setFlowControlIn (parameters.getFlowControlIn () | 8);
        }
        else  throw new IllegalArgumentException ("Malformed URL. Bad parameter");
    }
}
