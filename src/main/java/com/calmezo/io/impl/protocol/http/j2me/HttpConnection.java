/*
 * Sends a document by HTTP POST and exposes the reply as an incoming document. createDocument
 * returns a buffered document. When that document's stream is closed, closedStream opens a fresh
 * connection through Connector and posts the buffered bytes. While the server answers 401 and a
 * callback handler exists, it retries with new credentials. getDocument then wraps the response
 * stream of the current connection on first use, and close releases the connection and both
 * streams.
 */
package com.calmezo.io.impl.protocol.http.j2me;

import com.calmezo.io.AuthenticationCallbackHandler;
import com.calmezo.io.AuthenticationException;
import com.calmezo.io.Credentials;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.IncomingDocument;
import com.calmezo.io.OutgoingDocument;
import com.calmezo.io.spi.AbstractBufferedOutgoingDocument;
import com.calmezo.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class HttpConnection implements DocumentConnection
{
	public final static int READ       = 1;
	public final static int WRITE      = 2;
	public final static int READ_WRITE = READ | WRITE;

	javax.microedition.io.HttpConnection urlConnection;
	String url;
	AuthenticationCallbackHandler authCallbackHandler;
	/**
	 * Credentials stay set across posts, so once obtained they are sent as Basic authorization on
	 * every later request.
	 */
	Credentials credentials;
	/**
	 * Cached reply wrapper; null makes getDocument open the input stream of the current
	 * connection.
	 */
	IncomingDocument incomingConnection;

	private static final int HTTP_UNAUTHORIZED = 401;

	public HttpConnection(String url) throws IOException
	{
		this.url = url;		
	}
	public void setAuthenticationCallbackHandler(AuthenticationCallbackHandler authCallbackHandler)
	{
		this.authCallbackHandler = authCallbackHandler;
	}


	/**
	 * The length hint is ignored; the Content-Length sent comes from the buffered byte count.
	 */
	public OutgoingDocument createDocument(String name, String mimeType, int length) throws IOException
	{
		return createDocument(name, mimeType);
	}


	public OutgoingDocument createDocument(String name, String mimeType) throws IOException
	{
		final DocumentConnection conn = this;
		return new AbstractBufferedOutgoingDocument(name, mimeType)
		{
			public void closedStream(RequestOutputStream out) throws IOException
			{
				// False on the first pass, so the first request goes out with whatever credentials
				// are already held.
				boolean authFailed = false;
				System.err.println("closedStream");
				do
				{
					// Closes the previous connection and its streams before each attempt, so every
					// retry starts on a new connection.
					close();
					if (authFailed)
					{
						if (authCallbackHandler != null)
						{
							credentials = authCallbackHandler.getCredentials(url);
						}
						// Null or aborted credentials end the retry loop with an
						// AuthenticationException.
						if (credentials == null || credentials.isAbort())
						{
							// authentication failed
							throw new AuthenticationException("Authentication failed");
						}
					}

					synchronized (conn)
					{
						urlConnection = (javax.microedition.io.HttpConnection) Connector.open(url);
					}
					urlConnection.setRequestMethod(javax.microedition.io.HttpConnection.POST);
					urlConnection.setRequestProperty("User-Agent", "Examplesoft SyncML Client");					
					urlConnection.setRequestProperty("Accept", mimeType);
					urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
					urlConnection.setRequestProperty("Cache-Control", "no store");
					urlConnection.setRequestProperty("Connection", "close");
					urlConnection.setRequestProperty("Content-type", mimeType);

					if (credentials != null)
					{
						String authStr = credentials.getUsername() + ":" + credentials.getPassphrase();
						// Basic scheme: user and passphrase are joined by a colon and then Base64
						// encoded; for example "u:p" becomes "dTpw".
						urlConnection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(authStr.getBytes())));
					}

					// Write the data
					urlConnection.setRequestProperty("Content-Length", "" + out.size());
					// Kept in the shared os field so that close can release it later.
					os = ((OutputConnection) urlConnection).openOutputStream();
					os.write(out.toByteArray());
					os.flush();

					// Reading the response code sends the request and waits for the reply; a 401
					// marks this attempt as failed.
					authFailed = urlConnection.getResponseCode() == HTTP_UNAUTHORIZED;
					synchronized (conn)
					{
						// Reset the incoming document so it is reopened on the new connection
						incomingConnection = null;
					}
				} while (authFailed && authCallbackHandler != null);

				// authFailed can still be true here only when there is no handler, because with a
				// handler the loop keeps retrying.
				if (authFailed)
				{
					// authentication failed
					throw new AuthenticationException("Authentication failed");
				}
			}
		};
	}
	
	/**
	 * Returns null until a post has opened a connection, then the same wrapper until the next post
	 * resets it.
	 */
	public IncomingDocument getDocument() throws IOException
	{		
		synchronized (this)
		{
			if (urlConnection == null)
			{
				return null;
			}
			else if (incomingConnection == null)
			{		
				// wrap the response stream in an incoming document
				is = ((InputConnection) urlConnection).openInputStream();
				incomingConnection = new HttpIncomingDocument(is);
			}			
			return incomingConnection;
		}
	}
	
	/**
	 * Its metadata getters read the enclosing urlConnection field at call time, not a copy taken
	 * together with the stream.
	 */
	private class HttpIncomingDocument implements IncomingDocument
	{
		private InputStream inputStream;
		public HttpIncomingDocument(InputStream inputStream)
		{
			this.inputStream = inputStream;
		}
		public InputStream getInputStream() throws IOException
		{
			return inputStream;
		}
		public String getMimeType()
		{
			return ((ContentConnection) urlConnection).getType();
		}
		public String getName()
		{
			return urlConnection.getFile();
		}
		public int getLength()
		{
			// The long length is narrowed to int; ContentConnection reports an unknown length as
			// -1.
			return (int) ((ContentConnection) urlConnection).getLength();
		}
		public String getRemoteUser()
		{
			return null;
		}
		/**
		 * Header keys are numbered from 0 until a null key. The table removes duplicate names, and
		 * an IOException ends the listing.
		 */
		public Enumeration getPropertyNames()
		{
			Hashtable v = new Hashtable();
			int i = 0;
			for (;;)
			{
				try
				{
					String name = urlConnection.getHeaderFieldKey(i);
					if (name == null)
					{
						break;
					}
					v.put(name, name);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					break;
				}
				i++;
			}
			return v.keys();
		}
		/**
		 * Collects every header value whose key equals name exactly, in header order; the match is
		 * case-sensitive, and no match gives an empty array.
		 */
		public String[] getProperties(String name)
		{
			Vector v = new Vector();
			int i = 0;
			for (;;)
			{
				try
				{
					String key = urlConnection.getHeaderFieldKey(i);
					if (key == null)
					{
						break;
					}
					if (name.equals(key))
					{
						v.addElement(urlConnection.getHeaderField(i));
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					break;
				}
				i++;
			}
			String[] array = new String[v.size()];
			v.copyInto(array);
			return array;
		}

		/**
		 * Errors are printed and returned as null, which is the same result as a missing header.
		 */
		public String getProperty(String name)
		{
			try
			{
				return urlConnection.getHeaderField(name);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Each close error is swallowed so that all three resources get a chance to close; only
	 * urlConnection is reset to null.
	 */
	public synchronized void close() throws IOException
	{
		System.err.println("close");
		if (urlConnection != null)
		{
			try {((Connection)urlConnection).close(); urlConnection = null;} catch (IOException ioe) {}
		}
		if (os != null)
		{
			try {os.close();} catch (IOException ioe) {}
		}
		if (is != null)
		{
			try {is.close();} catch (IOException ioe) {}
		}
	}

    OutputStream os;    
    private InputStream is;

}
