/*
 * Serves each HTTP POST with a fresh instance of the handler class named in the servlet's
 * "handler.class" init parameter. The request and response are wrapped in a
 * ServletStreamConnection, and the handler's handleConnection is called once per request. Incoming
 * data comes from the request body and headers. Outgoing documents are buffered and written to the
 * response only when their stream is closed, after which the connection offers no more incoming
 * documents. Any failure is logged and answered with status 500.
 */
package com.calmezo.io.server;

import com.calmezo.io.AuthenticationCallbackHandler;
import com.calmezo.io.DocumentConnection;
import com.calmezo.io.IncomingDocument;
import com.calmezo.io.OutgoingDocument;
import com.calmezo.io.State;
import com.calmezo.io.StatefulConnection;
import com.calmezo.io.spi.AbstractBufferedOutgoingDocument;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <p>Servlet that hands each POST request to a newly created DocumentHandler.
 *
 */

public class ServletDocumentServer extends HttpServlet
{
	public static final String DOCUMENTHANDLER_CLASS = "handler.class";
	private Class documentHandlerClass;
	
	protected Log LOG  = LogManager.getLog("ServletDocumentServer");
		
	protected Class getDocumentHandlerClass()
    {
        return documentHandlerClass;
    }

    protected void setDocumentHandlerClass( Class documentHandlerClass )
    {
        this.documentHandlerClass = documentHandlerClass;
    }
    
    public void init() throws ServletException
	{
	    try
	    {
            // A missing init parameter passes null to Class.forName, which throws
            // NullPointerException rather than the ServletException below.
            documentHandlerClass = Class.forName ( getServletConfig().getInitParameter( DOCUMENTHANDLER_CLASS ) );
	    }
	    catch ( ClassNotFoundException cnfe )
	    {
	        throw new ServletException( "DocumentHandler class not found." );
	    }
	}
	
	public void doPost( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse )
		throws ServletException, IOException
	{      
		// These are declared before the try so the catch and finally blocks can tell how far setup
		// got.
		DocumentHandler documentHandler = null;
		ServletStreamConnection connection = null;
	    
		try
		{
			documentHandler = createDocumentHandler();
			// A null server connection is passed because only handleConnection is used here, never
			// the handler's accept loop; init still resets the stop flag and runs the subclass
			// init hook.
			documentHandler.init( null );
			LOG.info( new StringBuffer("Started Handler ").append( documentHandler.getName() ).toString() ) ;
	    
			LOG.info( new StringBuffer("Established Connection ")
                .append( documentHandler.getName() ).append(" ")
                .append( httpServletRequest ).append( "/" ).append( httpServletResponse ).toString() );

			connection = new ServletStreamConnection( httpServletRequest, httpServletResponse );
	            
			// The reply reaches the client only when the handler closes a document obtained from
			// createDocument, which triggers closedStream below.
			documentHandler.handleConnection( connection );
	            
			LOG.info( new StringBuffer("Closed Connection ")
                .append( documentHandler.getName() ).append(" ")
                .append( httpServletRequest ).append( "/" ).append( httpServletResponse ).toString() );
			
			// This is reached only when handleConnection returns normally; an exception goes
			// straight to the catch block.
			documentHandler.destroy();
			LOG.info( new StringBuffer("Stopped handler ").append( documentHandler.getName() ).toString() );
	
		}
		catch (Exception e) 
		{
			if ( documentHandler != null )
			{
				LOG.error( documentHandler.getName() , e );
			}
			else
			{
				LOG.error( "UNKNOWN HANDLER" , e );
			}
			
            // Any exception ends here, whether it comes from instantiation, a cast of the wrong
            // handler class, init or the handler itself.
            httpServletResponse.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
        }
        finally 
		{
			if ( connection != null )
			{
				// This only marks the connection as finished; the servlet's own streams are left
				// to the container.
				connection.close();
			}
		}         
	}
	
	protected DocumentHandler createDocumentHandler()
		throws InstantiationException, IllegalAccessException
	{
		// newInstance needs an accessible no-argument constructor, and the cast fails unless the
		// configured class extends DocumentHandler.
		return (DocumentHandler) getDocumentHandlerClass().newInstance();
	}

	public void destroy()
	{
		LOG.info("Stopped Server.");
	}
	
	/**
	 * Adapts one request and response pair: state is backed by the HTTP session, there is a single
	 * cached incoming document, and outgoing documents are buffered.
	 */
	static class ServletStreamConnection implements DocumentConnection, StatefulConnection
	{
	    private final HttpServletRequest request;
	    final HttpServletResponse response;
	    /**
	     * Set by close(), which also runs after an outgoing document has been flushed; from then
	     * on getDocument returns null.
	     */
	    private boolean finished;
	    private IncomingDocument incomingDocument;

	    public ServletStreamConnection( HttpServletRequest request, HttpServletResponse response )
	    {
	        this.request = request;
	        this.response = response;
	    }
	    
	    public State getState( boolean create )
	    {
	        // With create false and no existing session, the caller gets a null State instead of a
	        // new session.
	        final HttpSession httpSession = request.getSession( create );
	        if ( httpSession == null )
	        {
	            return null;
	        }
	        return new State( )
	        {

	            public Object getAttribute( String name )
	            {
	                return httpSession.getAttribute( name );
	            }

	            public void removeAttribute( String name )
	            {
	                httpSession.removeAttribute( name );
	            }

	            public void setAttribute( String name, Object value )
	            {
	                httpSession.setAttribute( name, value );
	            }

	            public Enumeration getAttributeNames()
	            {
	                return httpSession.getAttributeNames();
	            }

	            public boolean isNew()
	            {
	                return httpSession.isNew();
	            }

	            public String getId()
	            {
	                return httpSession.getId();
	            }

	            // The argument is never encoded; the current request URL is always encoded
	            // instead, and a warning is logged when the argument differs from it.
	            public String encodeURL(String url)
                {
	                String requestURL = request.getRequestURL().toString();

	                String encodedURL = response.encodeURL(requestURL);
	                if ( ! url.equals( requestURL ) )
	                {
	                	LogManager.getLog("ServletStreamConnection").warn( new StringBuffer("encodeURL(url) argument '")
	                			.append( url ).append("' didn't match requestURL '")
	                			.append( requestURL ).append( "'. Will use requestURL. Result: ")
	                			.append( encodedURL ).toString() );
	                }
					return encodedURL;
                }
	        };
	    }

		/**
		 * The result is created lazily and cached, so repeated calls before close return the same
		 * object; the call is synchronized so concurrent first calls cannot create two.
		 */
		public synchronized IncomingDocument getDocument() throws IOException
        {
            if ( finished )
            {
                return null;
            }
            if ( incomingDocument == null )
            {
                incomingDocument = new IncomingDocument( )
                {
    
                    public InputStream getInputStream() throws IOException
                    {
                        return request.getInputStream();
                    }

                    public String getMimeType()
                    {
                        return request.getContentType();
                    }
    
                    public String getName()
                    {
                        return request.getRequestURI();
                    }
    
                    public int getLength()
                    {
                        // The servlet API reports -1 here when the request length is unknown.
                        return request.getContentLength();
                    }

                    public String getRemoteUser()
                    {
                        return request.getRemoteUser();
                    }

                    public Enumeration getPropertyNames()
                    {
                        return request.getHeaderNames();
                    }

                    public String[] getProperties( String name )
                    {
                        // Gathers every value of a repeated header in arrival order; a header that
                        // is absent yields an empty array.
                        Enumeration e = request.getHeaders( name );
                        List l = new ArrayList();
                        while ( e.hasMoreElements() )
                        {
                            l.add( e.nextElement() );
                        }
                        return (String[]) l.toArray( new String[l.size()] );
                    }

                    public String getProperty( String name )
                    {
                        return request.getHeader( name );
                    }
                };
            }
            return incomingDocument;            
        }

		/**
		 * The length hint is dropped because the content length is taken from the buffered output
		 * when it is flushed.
		 */
		public OutgoingDocument createDocument( String name, final String mimeType, int length )
        	throws IOException 
		{
			return createDocument( name, mimeType );
		}
		
		public OutgoingDocument createDocument( String name, final String mimeType )
        	throws IOException 
		{
			OutgoingDocument handlerOutputStream = new AbstractBufferedOutgoingDocument( name, mimeType )
			{
				// Headers, content type and length are set before the body is written, because
				// writing to the output stream can commit the response and later headers would be
				// lost. For a 1024-byte buffer, Content-Length is 1024.
				public void closedStream( RequestOutputStream out ) throws IOException
                {
					response.addHeader( "Accept-Ranges", "bytes"  );
					response.addHeader( "Cache-Control", "private"  );

				    response.setContentType( mimeType );					
					response.setContentLength( out.size() );
					
					out.writeTo( response.getOutputStream() );
					
					ServletStreamConnection.this.close();
                }

				
			};
			
			return handlerOutputStream;
		}

		/**
		 * Authentication is left to the servlet container, whose result the incoming document
		 * reports through getRemoteUser.
		 */
		public void setAuthenticationCallbackHandler( AuthenticationCallbackHandler authCallbackHandler )
		{
			//Do nothing.
		}

		public void close() throws IOException
		{
			finished = true;
		}
		
	}
	
	
}
