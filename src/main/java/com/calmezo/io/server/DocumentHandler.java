package com.calmezo.io.server;

import com.calmezo.io.DocumentConnection;
import com.calmezo.io.ServerConnection;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;

/**
 * Subclass to do everything you need to get something done with an connection.
 * 
 */
public abstract class DocumentHandler implements Runnable
{
    /**
     * Set by init(ServerConnection); the servlet path passes null here, so run() must only be used
     * by handlers added to a standalone server.
     */
    private ServerConnection serverConnection;
    /**
     * Guarded by this object's monitor; read in run() and cleanUp() under the same lock as stop()
     * writes it.
     */
    private boolean stop;
    protected static final Log LOG  = LogManager.getLog("DocumentHandler");
    /**
     * Evaluated at construction, so the default name is Object.toString() of this instance unless
     * setName replaces it.
     */
    private String name = toString();

    /**
     * Package-private entry used by the servers; resets the stop flag before the overridable
     * init() runs, so a failing subclass init leaves the handler unstarted.
     */
    void init( ServerConnection serverConnection ) throws ServerException
    {
        this.serverConnection = serverConnection;
        stop = false;
        init();
    }
    
    /**
     * Called when DocumentHandler is created, but before it is run.
     * Override when you need custom initialization logic.
     * @throws ServerException when initialization fails.
     */
    public void init() throws ServerException
    {
        
    }
    
    /**
     * Only sets the flag; a handler blocked in accept() keeps waiting until the server connection
     * is closed or the thread is interrupted.
     */
    synchronized void stop()
    {
        stop = true;
    }
    
    /**
     * The standard DocumentHandler forever loop.
     * Accepts a connection, delegates it to handleConnection( DocumentConnection connection)
     * and closes the connection. This repeats until stop() is called. When handleConnection
     * throws an Exception the connection is closed and discarded.
     */
    public final void run() 
    {
        // The outer finally guarantees destroy() runs once whenever the loop ends, whether by
        // stop, by a rethrown Error, or by an unchecked exception from logging.
        try
        {
            if ( LOG != null )
            {
                LOG.info( new DocumentServerEvent( "Started Handler", getName() ) );
            }
            while ( true )
            {
                DocumentConnection connection = null;
                // The flag is checked only between connections, so a connection already being
                // handled is finished before the loop exits.
                synchronized ( this )
                {
                    if ( stop )
                    {
                        //unnecessary, but what the heck...
                        connection = null;
                        break;
                    }                
                }
                try
                {
                    // Blocks until a client connects; once the server connection is closed this
                    // throws, and the catch below logs only if stop has not been set.
                    connection = (DocumentConnection) serverConnection.accept();
                    
                    if ( LOG != null )
                    {
                        LOG.info( new DocumentServerEvent( "Established Connection", getName(), connection.toString() ) );
                    }
                    
                    handleConnection( connection );
                    // Closed only on success; on failure cleanUp() closes it instead.
                    connection.close();
    
                }
                catch (Exception e) 
                {
                    cleanUp( e, connection );
                }
                catch (Error e)
                {
                    // An Error is cleaned up and then rethrown, ending the loop; a failure inside
                    // cleanUp must not hide the original Error.
                    try
                    {
                        cleanUp( e, connection );
                    }
                    catch (Exception f)
                    {
                        f.printStackTrace();
                    }
                    throw e;
                }
                finally 
                {
                    // Logged for every accepted connection, including ones that failed, because
                    // connection stays null only when accept() itself threw.
                    if ( LOG != null && connection != null )
                    {
                        LOG.info( new DocumentServerEvent( "Closed Connection", getName(), connection.toString() ) );
                    }                    
                }
            }
        }
        finally
        {
            try
            {
                destroy();
            }
            finally
            {
                if ( LOG != null )
                {
                    LOG.info( new DocumentServerEvent( "Stopped Handler", getName() ) );
                }
            }
        }
            
    }
 
    public void destroy()
    {
        
    }
    
    /**
     * Exceptions seen after stop() are expected shutdown noise and are not reported; close
     * failures are ignored so the loop can continue.
     */
    private void cleanUp( Throwable t, DocumentConnection connection )
    {
        synchronized( this )
        {
            if ( ! stop )
            {
                if ( LOG != null )
                {
                    LOG.error( new DocumentServerEvent( getName() ), t );
                }
                else
                {
                    t.printStackTrace();
                }
            }
        }
        if ( connection != null )
        {
            try {
                connection.close();
            }
            catch ( IOException ioe )
            {
                //empty
            }            
        }
        
    }

    /**
     * Handle a request. Send your reply to the OutputStream of the DocumentConnection object.
     * @param connection the request.
     * @throws IOException when something goes wrong.
     */
    public abstract void handleConnection( DocumentConnection connection ) 
    	throws IOException;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
