/*
 * Holds the OBEX operation codes as int constants. FINAL is the bit 0x80 marking a last packet, so
 * each _FINAL code is the plain code with that bit set: for example, PUT 2 becomes 0x82.
 */
package com.calmezo.io.impl.obex;

/**
 * This class encapsulates the command codes used by the Obex
 * protocol.
 */
class ObexCommand {
    private ObexCommand() {
    }
    
    public static final int CONNECT = 0x80;
    public static final int DISCONNECT = 0x81;
    
    
    public static final int PUT = 2;
    public static final int PUT_FINAL = 0x82;
    
    public static final int GET = 3;
    public static final int GET_FINAL = 0x83;
    
    public static final int COMMAND = 4;
    
    public static final int SETPATH = 0x85;
    
    public static final int ABORT = 0xFF;
    
    public static final int FINAL = 0x80;
    
    public static final int NULL = 0x00;
}
