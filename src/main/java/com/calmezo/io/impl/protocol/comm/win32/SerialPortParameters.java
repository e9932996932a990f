/*
 * Holds serial port settings in a mutable bean. Each setter overwrites one field without checking,
 * and each getter returns the field as it stands. appName and timeout have getters but no setters,
 * so every instance keeps their initial values.
 */
package com.calmezo.io.impl.protocol.comm.win32;

import javax.comm.SerialPort;

/**
 * The settings ConnectionFactoryImpl reads from a comm: URL and SerialPortConnection applies to
 * the port. The defaults describe a client on 9600 baud, 8 data bits, 1 stop bit, no parity and no
 * flow control; a timeout of 0 leaves reads blocking.
 */
public class SerialPortParameters
{
    private boolean client = true;
    /**
     * portName has no default, so getPortName returns null until setPortName is called.
     */
    private String portName;
    private int baudRate = 9600;
    /**
     * databits, stopbits, parity and both flow-control fields hold javax.comm SerialPort
     * constants, not raw counts. Their setters accept any int, so callers must pass those
     * constants themselves.
     */
    private int databits = SerialPort.DATABITS_8;
    private int stopbits = SerialPort.STOPBITS_1;
    private int parity = SerialPort.PARITY_NONE;
    private int flowControlIn = SerialPort.FLOWCONTROL_NONE;
    private int flowControlOut = SerialPort.FLOWCONTROL_NONE;
    /**
     * No setter exists, so every instance reports this same application name.
     */
    private String appName = "calmezo";
    /**
     * Fixed at 0 because no setter exists.
     */
    private int timeout = 0;

    public void setClient(boolean client)
    {
        this.client = client;
    }

    public boolean isClient()
    {
        return client;
    }

    public void setPortName(String portName)
    {
        this.portName = portName;
    }

    public String getPortName()
    {
        return portName;
    }

    public void setBaudRate(int baudRate)
    {
        this.baudRate = baudRate;
    }

    public int getBaudRate()
    {
        return baudRate;
    }

    public void setDatabits(int databits)
    {
        this.databits = databits;
    }

    public int getDatabits()
    {
        return databits;
    }

    public void setStopbits(int stopbits)
    {
        this.stopbits = stopbits;
    }

    public int getStopbits()
    {
        return stopbits;
    }

    public void setParity(int parity)
    {
        this.parity = parity;
    }

    public int getParity()
    {
        return parity;
    }

    public void setFlowControlIn(int flowControlIn)
    {
        this.flowControlIn = flowControlIn;
    }

    public int getFlowControlIn()
    {
        return flowControlIn;
    }

    public void setFlowControlOut(int flowControlOut)
    {
        this.flowControlOut = flowControlOut;
    }

    public int getFlowControlOut()
    {
        return flowControlOut;
    }

    public String getAppName()
    {
        return appName;
    }

    public int getTimeout()
    {
        return timeout;
    }
}
