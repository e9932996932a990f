/*
 * Stand-in for javax.comm.CommPortIdentifier of the Java Communications API (no registry serves it).
 * A port is named by its device file (a tty, or one end of a pseudo-terminal pair); a port is
 * owned by one opener in this JVM until it is closed.
 */
package javax.comm;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class CommPortIdentifier
{
	private static final Hashtable owners = new Hashtable();

	private final String name;

	private CommPortIdentifier(String name)
	{
		this.name = name;
	}

	public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException
	{
		if (portName == null || !new File(portName).exists())
			throw new NoSuchPortException(portName);
		return new CommPortIdentifier(portName);
	}

	/**
	 * Returns SerialPort here; javax.comm's open returns CommPort, which callers cast.
	 */
	public SerialPort open(String appName, int timeout) throws PortInUseException
	{
		synchronized (owners) {
			long end = System.currentTimeMillis() + timeout;
			while (owners.containsKey(name)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new PortInUseException("Port " + name + " is owned by " + owners.get(name));
				try {
					owners.wait(left);
				}
				catch (InterruptedException ex) {
					throw new PortInUseException("Interrupted waiting for " + name);
				}
			}
			try {
				SerialPort port = new SerialPort(name);
				owners.put(name, appName == null ? "" : appName);
				return port;
			}
			catch (IOException ex) {
				throw new PortInUseException(name + ": " + ex.getMessage());
			}
		}
	}

	static void release(String name)
	{
		synchronized (owners) {
			owners.remove(name);
			owners.notifyAll();
		}
	}
}
