/*
 * Sends a document to an HTTP URL as a POST and exposes the response as an incoming document.
 * createDocument returns a buffered document whose stream, when closed, sends the request.
 * sendRequest stores the live HttpURLConnection in the shared urlConnection field, which
 * getDocument reads and close disconnects. A 401 response is retried while a callback handler
 * supplies credentials. urlConnection and closed are guarded by this object's monitor.
 */
package com.calmezo.io.impl.protocol.http;

import com.calmezo.io.AuthenticationCallbackHandler;
import com.calmezo.io.AuthenticationException;
import com.calmezo.io.Connection;
import com.calmezo.io.Credentials;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.IncomingDocument;
import com.calmezo.io.OutgoingDocument;
import com.calmezo.io.Proxy;
import com.calmezo.io.spi.AbstractBufferedOutgoingDocument;
import com.calmezo.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

public class HttpConnection
implements DocumentConnection
{
	
	/**
	 * Base URL; document names are resolved against it.
	 */
	URL url;
	HttpURLConnection urlConnection;
	AuthenticationCallbackHandler authCallbackHandler;
	/**
	 * Once set by the handler, these are sent as Basic auth on every later request, including
	 * requests for later documents.
	 */
	Credentials credentials;
	
	private boolean closed;
	
	/**
	 * Cached response view; each request resets it to null so getDocument builds a fresh one.
	 */
	IncomingDocument incomingDocument;
	
	
	public HttpConnection( String url ) throws IOException
	{
		try {
			this.url = new URL( url );
		} catch ( MalformedURLException e )
		{
			throw new IllegalArgumentException( e.toString() );
		}
		
		// Apply a system/thread proxy settings
		String protocol = url.substring( 0, url.indexOf(':'));
		Proxy proxy = Proxy.get(protocol);
		if ( proxy != null )
		{
			try {
				System.setProperty( protocol+".proxyHost", proxy.getAddress() );
				System.setProperty( protocol+".proxyPort", Integer.toString( proxy.getPort() ) );
			} catch (SecurityException se)
			{
				throw new IOException( "Failed to apply proxy settings: "+se.toString() );
			}
		}
	}
	
	
	public void
	setAuthenticationCallbackHandler( AuthenticationCallbackHandler authCallbackHandler )
	{
		this.authCallbackHandler = authCallbackHandler;
	}
	
	
	/**
	 * The length is ignored; the body is buffered and sent when its stream closes.
	 */
	public OutgoingDocument
	createDocument( final String name, final String mimeType, int length )
	throws IOException
	{
		return createDocument( name, mimeType );
	}
	
	
	public OutgoingDocument
	createDocument( final String name, final String mimeType )
	throws IOException {
		final Connection connection = this;
		
		return new AbstractBufferedOutgoingDocument( name, mimeType )
		{
			
			// On each 401 it asks the handler for credentials and resends. It stops on success,
			// when there is no handler, or when the connection is closed. Null or aborted
			// credentials end it with AuthenticationException.
			public void closedStream(AbstractBufferedOutgoingDocument.RequestOutputStream out)
			throws IOException
			{
				boolean authFailed = false;
				
				do {

					// Drops the previous attempt's connection before opening a new one.
					closeConnection();
					
					URL connURL = new URL( HttpConnection.this.url, name );
					
					if ( authFailed )
					{
						if ( HttpConnection.this.authCallbackHandler != null )
						{
							HttpConnection.this.credentials =
								HttpConnection.this.authCallbackHandler.getCredentials( connURL.toString() );
						}
						
						if ( HttpConnection.this.credentials == null ||
								 HttpConnection.this.credentials.isAbort() )
						{
							throw new AuthenticationException( "Authentication failed" );
						}
					}
					
					if ( HttpConnection.this.isClosed() )
					{
						throw new IOException( "Connection has been closed" );
					}
					// True only for a 401; other error codes throw inside sendRequest.
					authFailed = sendRequest(connURL, out);

				} while ( authFailed && HttpConnection.this.authCallbackHandler != null && !HttpConnection.this.isClosed() );
				
				// Reached when a 401 came back and either no handler exists or the connection was
				// closed.
				if ( authFailed )
				{
					throw new AuthenticationException( "Authentication failed" );
				}
				
				if ( HttpConnection.this.isClosed() )
				{
					throw new IOException( "Connection has been closed" );
				}
			}
			
			
			private boolean
			sendRequest( URL connURL, AbstractBufferedOutgoingDocument.RequestOutputStream out )
			throws IOException
			{
				// The closed check and storing the connection share one lock with close. A close
				// either comes first, so this throws, or comes after and disconnects this
				// connection.
				HttpURLConnection urlConnection = (HttpURLConnection) connURL.openConnection();
				synchronized ( connection )
				{
					if ( closed )
					{
						throw new IOException( "Connection has been closed" );
					}
					HttpConnection.this.urlConnection = urlConnection;
				}
				
				urlConnection.setRequestMethod( "POST" );
				urlConnection.setRequestProperty( "User-Agent", "Example SyncML Client" );
				
				urlConnection.setRequestProperty( "Accept", mimeType );
				urlConnection.setRequestProperty( "Accept-Charset", "UTF-8" );
				urlConnection.setRequestProperty( "Cache-Control", "private" );
				urlConnection.setRequestProperty( "Connection", "close" );
				urlConnection.setRequestProperty( "Content-type", mimeType );
				
				// The header value is Base64 of "username:passphrase", encoded with the platform
				// default charset.
				if (HttpConnection.this.credentials != null )
				{
					String authStr = credentials.getUsername() + ":" + credentials.getPassphrase();
					urlConnection.setRequestProperty("Authorization",
							"Basic " + new String(Base64.encode(authStr.getBytes())));
				}
				urlConnection.setDoOutput( true );
				
				// Writes the buffered body and closes the request stream before the response is
				// read.
				out.writeTo( urlConnection.getOutputStream() );
				urlConnection.getOutputStream().close();
				
				incomingDocument = null;
				
				int responseCode = getResponseCode(urlConnection);
				
				// A 401 returns true so the caller can retry. Any other code of 400 or more throws
				// HttpException, with codes below 500 reported as a bad request and the rest as a
				// server error.
				if ( responseCode != HttpURLConnection.HTTP_UNAUTHORIZED
						&& responseCode >= 400 )
				{
					String responseMessage = "";
					try {
						responseMessage = urlConnection.getResponseMessage();
					} catch ( IOException ioe ) { /* ignore */ }

					if ( responseCode < 500 )
					{
						throw new HttpException( responseCode, "Bad HTTP Request. "+responseMessage );
					} else {
						throw new HttpException( responseCode, "HTTP Server Error. "+responseMessage );
					}
				}
				
				return responseCode == HttpURLConnection.HTTP_UNAUTHORIZED;
			}

			
			// Here urlConnection is the outer field; it is closed and cleared under the same lock
			// close uses, and close errors are ignored.
			private void
			closeConnection()
			{
				synchronized ( connection )
				{
					if ( urlConnection != null )
					{
						// The input side first: once a response was read, getOutputStream() resets
						// the connection and a later getInputStream() would post the old body again.
						try { urlConnection.getInputStream().close(); } catch( IOException ioe )
						{ /* IGNORE */ }
						try { urlConnection.getOutputStream().close(); } catch( IOException ioe )
						{ /* IGNORE */ }
						
						urlConnection = null;
					}
				}
			}
		};
		
	}
	
	
	/**
	 * Reads the code from the raw status line: "HTTP/1.1 401 Unauthorized" gives 401. It falls
	 * back to getResponseCode when the line is missing, is not HTTP/1.x, or has no numeric code.
	 */
	final int
	getResponseCode( HttpURLConnection urlConnection )
	throws IOException
	{
		String statusLine = urlConnection.getHeaderField(0);
		if ( statusLine == null )
		{
			return urlConnection.getResponseCode();
		} else if ( statusLine.startsWith("HTTP/1.") )
		{
			// Status-Line[0] == HTTP-Version
			int codePos = statusLine.indexOf(' ');
			
			if (codePos > 0)
			{
				// Status-Code[0] == 3 digits
				int phrasePos = statusLine.indexOf(' ', codePos+1);
				// A status line without a reason phrase, such as "HTTP/1.1 200", takes the code up
				// to the end of the line.
				if (phrasePos < 0)
				{
					phrasePos = statusLine.length();
				}
				
				try {
					return Integer.parseInt(statusLine.substring(codePos+1, phrasePos));
				} catch (NumberFormatException _e) {
					// looks like it was not a valid status code, revert to getResponseCode
				}
			}
		}
		
		return urlConnection.getResponseCode();
	}

	
  public synchronized IncomingDocument
  getDocument() throws IOException
  {
  	// Null before any request has been sent and after close.
  	if ( urlConnection == null )
  	{
  		return null;
  	}
  	
  	if ( incomingDocument == null )
  	{
			incomingDocument = new IncomingDocument()
			{
				
				private HttpHeader header = new HttpHeader();
				{
					// Copies the response headers in order, stopping at the first index with no
					// key; index 0 is the status line, which has no key.
					for ( int i=1; ; i++)
					{
						String key = urlConnection.getHeaderFieldKey( i );
						String value = urlConnection.getHeaderField( i );
						if (key == null) { break; }
						header.addHeader( key, value );
					}
				}
				
				public InputStream
				getInputStream() throws IOException
				{
					return urlConnection.getInputStream();
				}
				
				public String
				getMimeType()
				{
					return urlConnection.getContentType();
				}
				
				public String
				getName()
				{
					return urlConnection.getURL().getPath();
				}
				
				public int
				getLength()
				{
					return urlConnection.getContentLength();
				}
				
				public String
				getRemoteUser()
				{
					// Reports the URL's host name, not a user name.
					return urlConnection.getURL().getHost();
				}
				
				public Enumeration
				getPropertyNames()
				{
					return header.getHeaderNames();
				}
				
				
				public String[]
				getProperties( String name )
				{
					return header.getHeaders( name );
				}
				
				public String
				getProperty( String name )
				{
					return header.getHeader( name );
				}
				
			};
  	}
  	
  	return incomingDocument;
  	
  }
	
  
  public synchronized void
  close() throws IOException
  {
  	// Disconnects any open request; a later sendRequest then sees closed and throws.
  	if ( urlConnection != null )
  	{
  		urlConnection.disconnect();
  		urlConnection = null;
  	}
  	
  	closed = true;
  }
  
  
  final synchronized boolean
  isClosed()
  {
  	return closed;
  }
	
}
