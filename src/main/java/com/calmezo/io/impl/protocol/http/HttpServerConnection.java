package com.calmezo.io.impl.protocol.http;

import com.calmezo.io.AuthenticationCallbackHandler;
import com.calmezo.io.Connection;
import com.calmezo.io.Connector;
import com.calmezo.io.Credentials;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.IncomingDocument;
import com.calmezo.io.OutgoingDocument;
import com.calmezo.io.ServerConnection;
import com.calmezo.io.StreamConnection;
import com.calmezo.io.spi.AbstractBufferedOutgoingDocument;
import com.calmezo.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Implements the generic Server connection using an underlying StreamServerConnection.
 * The connection is instantiated through giving a URI of the form http://ip:port. It is possible
 * to specify https. This protocol type will be replaced by the internal socket connection and the
 * appropriate url will be passed on to that one.
 * 
 * The typical use of this connection would be to call open with a proper HTTP url and then accept all
 * incoming connections
 * 
 * e.g.
 *
 * servconn = Connector.open('http://:8000');
 *
 */
public class HttpServerConnection implements ServerConnection
{
	private ServerConnection streamServerConnection;
	private AuthenticationCallbackHandler authenticationCallbackHandler;

	/**
		Open the server connection on the given port at the given IP.
	*/
	public HttpServerConnection( String url ) throws IOException
	{
		// A bare scheme with no host or port gets the default port.
		if ( url.equals( "http://" ) ) 
		{
			url += ":80";
		}
		else if ( url.equals( "https://" ) ) 
		{
			url += ":443";
		}
		String streamServerURL;
		if ( url.startsWith( "https" ) ) 
		{
			streamServerURL = "ssl" + url.substring( "https".length() );
		}
		else 
		{
			streamServerURL = "socket" + url.substring( "http".length() );
		}
		
		// Every URL passed to the stream layer carries this so_timeout option.
		streamServerURL += ";so_timeout=120000";
		streamServerConnection = (ServerConnection) Connector.open( streamServerURL );
	}

	/**
		Accept the incoming request document connection
	*/
	public Connection accept() throws IOException
	{
		StreamConnection socketConnection = (StreamConnection) streamServerConnection.accept();

		HttpDocumentConnection documentConnection = new HttpDocumentConnection( socketConnection, authenticationCallbackHandler );

		IncomingDocument document;
		try
		{
			// The request line and headers are read here, before accept returns, so a slow client
			// delays the next accept.
			document = documentConnection.getDocument();
		}
		catch( IOException e )
		{
			// The socket is closed and the error passed on. A peer that closes without sending a
			// request surfaces here as an EOFException.
			try { socketConnection.close(); } catch (IOException ce) { }
			throw e;
		}

		// No document, e.g. after an unauthorized request that asked to close, leaves nothing to
		// hand out, so the next client is awaited.
		if ( document == null ) 
		{
			documentConnection.close();
			return accept();
		}

		return documentConnection;
	}

	/**
	 * Set the authentication handler for accepted connections
	 */	
	public void setAuthenticationCallbackHandler( AuthenticationCallbackHandler authenticationCallbackHandler )
	{
		// Only connections accepted afterwards see the new handler; each one captures it when
		// created.
		this.authenticationCallbackHandler = authenticationCallbackHandler;
	}

	/**
		Close this server connection
	*/
	public void close() throws IOException
	{
		streamServerConnection.close();
	}

	/**
		Implements a full document connection on top of an HTTP stream connection
	*/
	class HttpDocumentConnection implements DocumentConnection
	{
		/**
		 * Serves requests one at a time on one socket. Both documents are reset after each
		 * response so the next getDocument reads the next request.
		 */
		StreamConnection streamConnection;
		private HttpIncomingDocument incomingDocument;
		private OutgoingDocument outgoingDocument;
		private AuthenticationCallbackHandler authenticationCallbackHandler;
		boolean closeConnection;
		boolean closed;
	
		/**
		 		Set the stream connection for this document connection
		*/
		public HttpDocumentConnection( StreamConnection streamConnection, AuthenticationCallbackHandler authenticationCallbackHandler )
		{
			this.streamConnection = streamConnection;			
			this.authenticationCallbackHandler = authenticationCallbackHandler;			
		}
		
		/**
			Get the document for this connection if present
		*/
		public synchronized IncomingDocument getDocument() throws IOException
		{
			if ( closed )
			{
				return null;
			}

			// A new request is read only after the previous one was answered and while the client
			// has not asked to close.
			if ( incomingDocument == null && !closeConnection )
			{
				try
				{
					incomingDocument = new HttpIncomingDocument( streamConnection, authenticationCallbackHandler );
					// A client "Connection: close" makes the response carry the same header and
					// closes the socket afterwards.
					closeConnection = "close".equalsIgnoreCase( incomingDocument.getHeader( "Connection" ) );

					// in case the incoming request is not authorized, send an error and skip this 
					// incoming document processing
					if ( !incomingDocument.isAuthorized() ) 
					{
						sendError( streamConnection, 401, "Basic realm=\"Calmezo Server\"", closeConnection );
						// The recursive call stores the client's next request in incomingDocument,
						// which the return below hands out. If the client asked to close, that
						// field stays null.
						getDocument();
					}
				}
				catch( HttpException e )
				{
					try
					{
						// Parse errors are answered and the socket closed before rethrowing.
						sendError( streamConnection, e.getStatusCode(), e.getMessage(), true );
					}
					catch( IOException ioe )
					{
						ioe.printStackTrace();
					}
					throw e;
				}
			}

			return incomingDocument;
		}

		/**
			Send an HTTP error response
		*/
		private void sendError( StreamConnection streamConnection, int errorCode, 
		                        String errorMessage, boolean close ) throws IOException
		{
			// Unread body bytes would otherwise be parsed as the next request line on a kept-alive
			// socket.
			fullyReadInputStream();

			OutputStream streamOut = streamConnection.getOutputStream();
			
			// Write response
			ResponseLine responseLine = new ResponseLine();
			
			responseLine.setStatusCode( errorCode );
			responseLine.write( streamOut );
			
			HttpHeader header = new HttpHeader();
			// For 401, errorMessage is the challenge header value, not the body. The socket stays
			// open so the client can retry with credentials.
			if ( errorCode == 401 ) 
			{
				header.setHeader( "WWW-Authenticate", errorMessage );
				// connection is not closed after an 401 error but kept alive
				close = false;
			}
			header.setHeader( "Server", "Acme CalmeZo 1.0 (20060320-1422)" );
			header.setHeader( "Content-Type", "text/plain" );
			if ( close )
			{
				header.setHeader( "Connection", "close" );
			}

			// The body is the code and its reason phrase, e.g. "401 " plus the phrase;
			// Content-Length counts its bytes.
			byte[] message = ( errorCode + " " + StatusCodes.get( errorCode ) ).getBytes( "ISO8859_1" );
			header.setIntHeader( "Content-Length", message.length );
			header.write( streamOut );

			streamOut.write( message );

			// Clearing both lets the next getDocument read a fresh request.
			resetIncomingDocument();
			resetOutgoingDocument();

			// Close connection if requested
			if ( close )
			{
				streamConnection.close();

				// Set under the lock that guards getDocument, which checks this flag.
				synchronized (this) 
				{
					closed = true;
				}
			}
		}
		
		/**
			Create an outgoing document on the connection
		*/
		public OutgoingDocument createDocument( String name, String mimeType, int length ) throws IOException
		{
			// length is not used; Content-Length comes from the buffered body.
			return createDocument( name, mimeType );
		}

		/**
			Create an outgoing document on the connection
		*/
		public synchronized OutgoingDocument createDocument( final String name, final String mimeType ) throws IOException
		{
			// One outgoing document per request; repeated calls return the same one.
			if ( outgoingDocument == null )
			{
				outgoingDocument = new AbstractBufferedOutgoingDocument( name, mimeType )
				{
					public void closedStream( RequestOutputStream out ) throws IOException
					{
						// Drained before replying for the same reason as in sendError.
						fullyReadInputStream();

						// The whole response is built in memory and sent in one write, with
						// Content-Length equal to the buffered body size.
						ByteArrayOutputStream streamOut = new ByteArrayOutputStream();

						ResponseLine responseLine = new ResponseLine();
						responseLine.setStatusCode( 200 );
						responseLine.write( streamOut );

						HttpHeader header = new HttpHeader();

						header.setHeader( "Cache-Control", "private" );
						header.setHeader( "Server", "Acme CalmeZo 1.0 (20060320-1422)" );

						if ( closeConnection )
						{
							header.setHeader( "Connection", "close" );
						}

						header.setHeader( "Content-Type", mimeType );
						header.setIntHeader( "Content-Length", out.size() );
						header.write( streamOut );

						streamOut.write( out.toByteArray() );
						streamOut.flush();

						streamConnection.getOutputStream().write( streamOut.toByteArray() );

						resetIncomingDocument();
						resetOutgoingDocument();

						// Close connection if requested
						if ( closeConnection )
						{
							streamConnection.close();

							synchronized (HttpDocumentConnection.this) 
							{
								closed = true;
							}
						}
					}
				};
			}
			return outgoingDocument;
		}
	
		/**
			Fully read the data in the incoming document
			@exception IOException
		*/
		final void fullyReadInputStream() throws IOException
		{
			if ( incomingDocument != null )
			{
				InputStream in = incomingDocument.getInputStream();
				
				// Reads until the content stream ends, which is the Content-Length limit or the
				// end of the chunked body.
				while( in.read() != -1 )
					in.skip( in.available() );
			}
		}

		/**
			Reset document	
		*/		
		final synchronized void resetIncomingDocument()
		{
			incomingDocument = null;
		}		

		/**
			Reset document	
		*/		
		final synchronized void resetOutgoingDocument()
		{
			outgoingDocument = null;
		}		

		/**
			Ignored; the handler is given when the connection is created
		*/
		public void setAuthenticationCallbackHandler(AuthenticationCallbackHandler authCallbackHandler)
		{
		}

		/**
			Close this connection
		*/
		public void close() throws IOException
		{
			if ( !closed )
			{
				try 
				{
					// Set before closing the outgoing stream so the response built on close says
					// "Connection: close" and closes the socket.
					closeConnection = true;
					boolean unanswered = incomingDocument != null;
					
					if ( incomingDocument != null )
					{
						try { incomingDocument.getInputStream().close(); } catch (IOException e) { }
						incomingDocument = null;
					}
	
					if ( outgoingDocument != null )
					{
						try { outgoingDocument.getOutputStream().close(); } catch (IOException e) { }
						outgoingDocument = null;
					}
					else if ( unanswered )
					{
						// A request with no outgoing document gets a 500 before the socket closes.
						try { sendError( streamConnection, 500, null, true ); } catch (IOException e) { }
					}
	
					streamConnection.close();	
				}
				finally 
				{
					closed = true;
				}
			}
		}
	}

	/**
		Implements an HTTP incoming document
	*/
	private static class HttpIncomingDocument implements IncomingDocument
	{
		private RequestLine requestLine;
		private HttpHeader httpHeader;
		private InputStream contentInputStream;
		private String remoteUser;
		private boolean authorized;
		
		/**
			Create a new incoming document for the given stream connection
		*/
		public HttpIncomingDocument( StreamConnection streamConnection, AuthenticationCallbackHandler authenticationCallbackHandler ) throws IOException
		{
			// The request line and headers come from the same stream; the body stream wraps what
			// remains.
			InputStream in = streamConnection.getInputStream();

			requestLine = new RequestLine();
			requestLine.read( in );
			httpHeader = new HttpHeader();
			httpHeader.read( in );

			Credentials credentials = null;

			if ( httpHeader.getHeader( "Authorization" ) != null )
			{
				String value = httpHeader.getHeader( "Authorization" );

				// The scheme check ignores case; any other scheme is refused with 403.
				if ( !value.toLowerCase().startsWith( "basic " ) )
				{
					throw new HttpException( 403, "Only BASIC authorization is supported." );
				}

				// Decoded bytes are read as ISO-8859-1.
				byte[] user_pass_b = Base64.decode( httpHeader.getHeader( "Authorization" ).substring( "Basic ".length() ).toCharArray() );
				String user_pass = new String( user_pass_b, "ISO8859_1" );
				int colon = user_pass.indexOf( ':' );

				// Splits at the first colon, so "bob:a:b" gives user "bob" and password "a:b". A
				// missing colon or an empty password is a 400; an empty user name is not.
				if ( colon == -1 || colon == user_pass.length() - 1 )
				{
					throw new HttpException( 400, "Basic authorization credentials did nit contain a colon between username and password." );
				}

				credentials = new Credentials( user_pass.substring( 0, colon ), user_pass.substring( colon + 1 ) );
			}

			// credentials is null when no Authorization header came, and the handler decides.
			// remoteUser is set only for authorized requests with credentials.
			if ( authenticationCallbackHandler != null ) 
			{
				authorized = authenticationCallbackHandler.checkCredentials(credentials, requestLine.getURI());
				if ( authorized && credentials != null )
				{
					setRemoteUser( credentials.getUsername() );
				}
			}
			else
			{
				authorized = true; // by default - no security
			}

			// Chunked transfer takes precedence over Content-Length.
			if ( "chunked".equalsIgnoreCase( httpHeader.getHeader( "transfer-encoding" ) ) )
			{
				contentInputStream = new ChunkedInputStream( in );
			}
			else
			{
				contentInputStream = new LimitedInputStream( in, httpHeader.getIntHeader( "content-length" ) );
			}
		}

		/**
			Return true if this request has been authorized
		*/ 
		public boolean isAuthorized()  
		{
			return authorized;
		}
		
		public String getHeader( String name )
		{
			return httpHeader.getHeader( name );
		}

		public InputStream getInputStream() throws IOException
		{
			return contentInputStream;
		}

		public String getRemoteUser()
		{
			return remoteUser;
		}

		public void setRemoteUser( String remoteUser )
		{
			this.remoteUser = remoteUser;
		}

		public String getMimeType()
		{
			return httpHeader.getHeader( "content-type" );
		}

		public String getName()
		{
			// The first URI char is dropped: "/orders" gives "orders", "/" gives "".
			if ( requestLine.getURI().length() == 1 ) return "";
			return requestLine.getURI().substring( 1 );
		}

		public int getLength()
		{
			// -1 when absent or not a number.
			return httpHeader.getIntHeader( "content-length" );
		}

		public Enumeration getPropertyNames()
		{
			return httpHeader.getHeaderNames();
		}

		public String[] getProperties( String name )
		{
			return httpHeader.getHeaders( name );
		}

		public String getProperty( String name )
		{
			return httpHeader.getHeader( name );
		}
	};
}
