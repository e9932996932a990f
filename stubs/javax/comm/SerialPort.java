/*
 * Stand-in for javax.comm.SerialPort of the Java Communications API (no registry serves it).
 * The port is a device file (a tty, or one end of a pseudo-terminal pair such as socat makes),
 * read and written as a file. Line settings are checked and kept but not applied to the device.
 * A daemon thread polls for received bytes and reports DATA_AVAILABLE when more have arrived.
 */
package javax.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPort
{
	public static final int DATABITS_5 = 5;
	public static final int DATABITS_6 = 6;
	public static final int DATABITS_7 = 7;
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	public static final int STOPBITS_1_5 = 3;
	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_MARK = 3;
	public static final int PARITY_SPACE = 4;
	public static final int FLOWCONTROL_NONE = 0;
	public static final int FLOWCONTROL_RTSCTS_IN = 1;
	public static final int FLOWCONTROL_RTSCTS_OUT = 2;
	public static final int FLOWCONTROL_XONXOFF_IN = 4;
	public static final int FLOWCONTROL_XONXOFF_OUT = 8;

	private final String name;
	private final FileInputStream fileIn;
	private final FileOutputStream fileOut;
	private final InputStream in;
	private int baudRate = 9600;
	private int dataBits = DATABITS_8;
	private int stopBits = STOPBITS_1;
	private int parity = PARITY_NONE;
	private int flowControl = FLOWCONTROL_NONE;
	private volatile int receiveTimeout;
	private volatile boolean notifyOnData;
	private volatile SerialPortEventListener listener;
	private volatile boolean closed;
	/** Bytes read so far, so that data which arrives just after a read is still reported. */
	private volatile long consumed;

	/**
	 * Unlike the library's abstract SerialPort, which is obtained through CommPortIdentifier.open,
	 * this concrete class opens the named path itself as a plain file.
	 */
	SerialPort(String name) throws IOException
	{
		this.name = name;
		fileIn = new FileInputStream(name);
		fileOut = new FileOutputStream(name);
		in = new InputStream() {
			public int read() throws IOException
			{
				byte[] b = new byte[1];
				return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
			}

			public int read(byte[] b, int off, int len) throws IOException
			{
				// With a receive timeout a read gives up after that many milliseconds without data.
				long end = System.currentTimeMillis() + receiveTimeout;
				while (receiveTimeout > 0 && len > 0 && fileIn.available() == 0) {
					if (System.currentTimeMillis() >= end)
						return 0;
					pause();
				}
				int n = fileIn.read(b, off, len);
				if (n > 0)
					consumed += n;
				return n;
			}

			public int available() throws IOException
			{
				return fileIn.available();
			}
		};
	}

	public InputStream getInputStream() throws IOException
	{
		return in;
	}

	public OutputStream getOutputStream() throws IOException
	{
		return fileOut;
	}

	public int getBaudRate()
	{
		return baudRate;
	}

	public int getDataBits()
	{
		return dataBits;
	}

	public int getStopBits()
	{
		return stopBits;
	}

	public int getParity()
	{
		return parity;
	}

	public int getFlowControlMode()
	{
		return flowControl;
	}

	/**
	 * The library throws for any value the driver cannot use; here only the ranges are checked, so
	 * any positive baud rate, such as 1234, is kept.
	 */
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException
	{
		if (baudRate <= 0 || dataBits < DATABITS_5 || dataBits > DATABITS_8
			|| stopBits < STOPBITS_1 || stopBits > STOPBITS_1_5 || parity < PARITY_NONE || parity > PARITY_SPACE)
			throw new UnsupportedCommOperationException(baudRate + "," + dataBits + "," + stopBits + "," + parity);
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	public void setFlowControlMode(int flowControl) throws UnsupportedCommOperationException
	{
		if ((flowControl & ~15) != 0)
			throw new UnsupportedCommOperationException("flow control " + flowControl);
		this.flowControl = flowControl;
	}

	/**
	 * The library may throw when the driver has no receive timeout; this stub never throws, and
	 * zero or less leaves reads blocking as without a timeout.
	 */
	public void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException
	{
		receiveTimeout = timeout;
	}

	public void disableReceiveTimeout()
	{
		receiveTimeout = 0;
	}

	public void notifyOnDataAvailable(boolean enable)
	{
		notifyOnData = enable;
	}

	public void addEventListener(SerialPortEventListener l) throws TooManyListenersException
	{
		if (listener != null)
			throw new TooManyListenersException();
		listener = l;
		Thread monitor = new Thread("SerialPort " + name) {
			public void run()
			{
				long seen = 0;
				while (!closed && listener != null) {
					try {
						long n = consumed + fileIn.available();
						SerialPortEventListener l = listener;
						if (n > seen && notifyOnData && l != null)
							l.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
						seen = n;
					}
					catch (IOException ex) {
						return;
					}
					pause();
				}
			}
		};
		monitor.setDaemon(true);
		monitor.start();
	}

	public void removeEventListener()
	{
		listener = null;
	}

	public void close()
	{
		if (closed)
			return;
		closed = true;
		try {
			fileIn.close();
			fileOut.close();
		}
		catch (IOException ex) {
		}
		CommPortIdentifier.release(name);
	}

	private static void pause()
	{
		try {
			Thread.sleep(10);
		}
		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
}
