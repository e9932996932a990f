/*
 * Stand-in for JACOB's com.jacob.com.ComThread (pre-1.10 API). The in-memory COM objects need no
 * apartment, so this only counts initialisations per thread.
 */
package com.jacob.com;

public class ComThread
{
	private static final ThreadLocal<int[]> INITS = ThreadLocal.withInitial(() -> new int[1]);

	public static void InitSTA()
	{
		INITS.get()[0]++;
	}

	public static void Release()
	{
		if (INITS.get()[0] > 0)
			INITS.get()[0]--;
	}
}
