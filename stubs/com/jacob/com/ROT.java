/*
 * Stand-in for JACOB's com.jacob.com.ROT (Java-COM bridge, pre-1.10 API). The code only checks
 * that this class is present; COM itself is simulated in memory by Dispatch (see ComObject).
 */
package com.jacob.com;

public class ROT
{
}
