/*
 * Stand-in for javax.comm.NoSuchPortException of the Java Communications API (no registry serves it).
 */
package javax.comm;

public class NoSuchPortException extends Exception
{
	public NoSuchPortException()
	{
	}

	public NoSuchPortException(String message)
	{
		super(message);
	}
}
