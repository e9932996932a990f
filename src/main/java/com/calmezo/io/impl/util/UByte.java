package com.calmezo.io.impl.util;

/**
 * UByte represents a Java byte object, but also has static methods
 * to treat a byte as an unsigned byte (int value between 0-255).
 * 
 *
 * 
 */
public class UByte
{
  byte value;

  public UByte()
  {
  }
  public UByte(byte theValue) {
    value = theValue;
  }
  public int intValue() {
    return UByte.getInt(value);
  }
  public static int getInt(byte theValue) {
    int retValue = 0;
    // Widening a negative byte sign-extends it, so masking with 0xff keeps only the low 8 bits:
    // byte -1 becomes 255, and -128 becomes 128.
    retValue = retValue | (int) theValue;
    retValue = retValue & 0x000000ff;
    return retValue;
  }

}
