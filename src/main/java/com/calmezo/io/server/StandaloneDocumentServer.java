package com.calmezo.io.server;

import com.calmezo.io.Connector;
import com.calmezo.io.ServerConnection;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.util.Vector;

/**
 * <p>Owns a bunch of DocumentHandlers, which are given Connections by the ServerConnection
 * scheme supplied to the constructor.
 * 
 */

public class StandaloneDocumentServer
{
	private ServerConnection serverConnection;
	private Vector handlerThreads;
	
    private static final Log LOG  = LogManager.getLog("StandaloneDocumentServer");
	
	public StandaloneDocumentServer(String url) throws IOException
	{
        this( openServerConnection( url ) );
    }
	
	public StandaloneDocumentServer(ServerConnection serverConnection)
	{
		this.serverConnection = serverConnection;
		handlerThreads = new Vector();
	}
	
    private static ServerConnection openServerConnection( String url )
        throws IOException
    {
        try
        {
            // Connector.open may return any connection type; a non-server URL becomes an
            // IllegalArgumentException.
            return (ServerConnection) Connector.open( url );
        }
        catch ( java.lang.ClassCastException cce )
        {
            throw new IllegalArgumentException( "URL did not specify a ServerConnection: " + url );
        }
    }

	/**
	 * Initializes the handler first, so a ServerException leaves no thread started; the handler
	 * thread starts immediately on add.
	 */
	public synchronized void addHandler( DocumentHandler handler )
		throws ServerException
	{
		handler.init( serverConnection );
	    handlerThreads.addElement( new HandlerThread( handler ) );
	    if ( LOG != null )
	    {
	    	LOG.info( new StringBuffer("Added Handler ").append( handler.getName() ).toString() );
	    }
	}

	/**
	 * Order matters: flags are set and threads interrupted first, then closing the server
	 * connection unblocks accept(), then threads still alive are stopped by force.
	 */
	public synchronized void stop()
	{
		for ( int i = 0; i < handlerThreads.size(); i++ )
		{
			HandlerThread ht = (HandlerThread) handlerThreads.elementAt( i );
			ht.signalStop();
		}
        try {
            serverConnection.close();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
		
		for ( int i = 0; i < handlerThreads.size(); i++ )
		{
			HandlerThread ht = (HandlerThread) handlerThreads.elementAt( i );
			// Threads still running here get up to two seconds to end, then are stopped by force,
			// so a handler mid-request may be killed.
			if ( ht.isAlive() )
			{
				ht.forceStop();
			}
		}
		if ( LOG != null )
		{
			LOG.info( "Stopped Server." );
		}
		
	}
    
    private static class HandlerThread 
    {
    	private Thread thread;
        private DocumentHandler handler;
            
        /**
         * The thread starts inside the constructor, before the thread is added to the server's
         * list.
         */
        public HandlerThread( DocumentHandler handler )
        {	
            this.handler = handler;
            start();
        }
        
        public void start()
        {
        	if ( thread != null && thread.isAlive() )
        	{
        		throw new RuntimeException( "Illegal state. HandlerThread is still running.");
       		}
        	
            thread = new Thread( handler );
            thread.start();
        }

        public void signalStop()
        {
        	if ( !isAlive() )
        	{
        		return;
        	}
        	handler.stop();
        	thread.interrupt();
        }
                
        public boolean isAlive()
        {
        	return thread == null ? false : thread.isAlive();
        }
        
        public void forceStop()
        {
        	if ( !isAlive() )
        	{
        		return;
        	}
			// A signalled handler ends by itself once accept() fails; stopping a thread that is
			// already ending can end the whole JVM (Cleaner terminated abnormally), so wait first.
			try { thread.join( 2000 ); } catch ( InterruptedException e ) { }
			if ( !isAlive() )
			{
				return;
			}
			// Thread.stop() throws ThreadDeath inside the handler; run()'s finally blocks still
			// execute destroy().
			thread.stop();
        	thread = null;
        }
    }
}
