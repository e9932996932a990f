package com.calmezo.io.impl.protocol.irda.win32;

import com.calmezo.io.Connection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;
import java.util.Vector;

public class ConnectionFactoryImpl implements ConnectionFactory
{

	public Connection open(String url)
		throws IOException
	{
		String	urlWithoutProtocolScheme = url.substring("irda://".length());
		int		semicolon = urlWithoutProtocolScheme.indexOf(';');
		String	command = urlWithoutProtocolScheme;
		if (semicolon != -1)
			command = urlWithoutProtocolScheme.substring(0, semicolon);
		
		if (command.equals("conn"))
		{
			String[] ias = { "OBEX" };
			if (semicolon != -1)
				ias = getIAS(urlWithoutProtocolScheme.substring(semicolon));
			
			for (int i = 0; i < ias.length; i++)
			{
				IrDAPort port = new IrDAPort();
				// The same name serves as class and service name; a native result of 0 means the
				// port opened, and any other value moves on to the next name.
				if (port.open(new IrDAPortParameters(ias[i], "IrDA:TinyTP:LsapSel", ias[i], true)) == 0)
				{
					return new IrDAStreamConnection(port);
				}
			}
			throw new IOException("Failed to connect to " + url);
		}
		else
		if (command.equals("localhost"))
		{
			return null;
		}
		else
		{
			throw new IllegalArgumentException("Currently only 'conn' for clients and 'localhost' for servers is supported.");
		}
	}

	/**
	 * Splits the ias value on commas and stops at the next semicolon; ";ias=A,B;x=1" yields
	 * {"A","B"}, and ";ias=" with nothing after it yields {"OBEX"}.
	 */
	private String[] getIAS(String parameters)
	{
		int ias = parameters.indexOf(";ias=");
		if (ias == -1)
			return new String[] { "OBEX" };
		
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();
		outer:
		for (int i = ias + ";ias=".length(); i < parameters.length(); i++)
		{
			switch (parameters.charAt(i))
			{
			case ';':
				v.addElement(sb.toString());
				sb.setLength(0);
				break outer;
			case ',':
				v.addElement(sb.toString());
				sb.setLength(0);
				break;
			default:
				sb.append(parameters.charAt(i));
			}
		}
		// the last entry is not terminated when the list ends the URL
		if (sb.length() > 0)
			v.addElement(sb.toString());
		if (v.isEmpty())
			return new String[] { "OBEX" };
		
		String[] s = new String[v.size()];
		v.copyInto(s);
		return s;
	}
}
