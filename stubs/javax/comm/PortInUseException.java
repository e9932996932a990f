/*
 * Stand-in for javax.comm.PortInUseException of the Java Communications API (no registry serves it).
 */
package javax.comm;

public class PortInUseException extends Exception
{
	public PortInUseException()
	{
	}

	public PortInUseException(String message)
	{
		super(message);
	}
}
