package com.calmezo.io.datastore.impl.outlook;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.DispatchEvents;
import com.jacob.com.MainSTA;
import com.jacob.com.ROT;
import com.jacob.com.STA;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;

/**
 * This class wraps a connection to the Windows MAPI.
 */
public class MAPISession
{
    /**
     * Names the log that this class's logon-failure and finalize messages go to.
     */
    private static final Log LOG = LogManager.getLog("MAPISession");

    private Dispatch mapiSession;

    // Load the Jacob classes up front
    static
    {
        // Referencing each class object makes a missing Jacob class fail while MAPISession is
        // loaded, not partway through a session.
        ActiveXComponent.class.toString();
        ComThread.class.toString();
        Dispatch.class.toString();
        DispatchEvents.class.toString();
        MainSTA.class.toString();
        ROT.class.toString();
        SafeArray.class.toString();
        STA.class.toString();
        Variant.class.toString();
    }

    /**
     * Uses the default profile, with no dialog and no forced new session.
     */
    public MAPISession() throws IOException
    { this(null, false, false); }

    /**
     * Creates a new <code>MAPISession</code> instance.  This constructor will
     * either connect to the default MAPI profile or to the user specified
     * profile, depending on the profile name passed into the method.
     *
     * @param profile the profile name or null for the default profile.
     * @param showDialog if true, forces the logon dialog to appear
     * @param newSession if true, forces the creation of a new MAPI session
     * @throws IOException
     * @throws MAPIException if the user cancels the MAPI login dialog
     */
    public MAPISession(String profile, boolean showDialog, boolean newSession) throws IOException
    {
        try
        {
            mapiSession = new ActiveXComponent("MAPI.Session");

            // A null profile is passed as a null argument so Logon falls back to the default
            // profile.
            Variant profileVariant = (profile == null) ? null : new Variant(profile);

            try
            {
                // Login with explicitly passed arguments.
                Dispatch.call(mapiSession, "Logon", profileVariant, null,
                              new Variant(showDialog), new Variant(newSession));
            }
            catch(Exception e)
            {
                // if MAPI login fails then fall back to a standard dialog based
                // login, this will allow the user to fixup  his environment by
                // selecting the appropriate profile
                if(profile == null && showDialog == false) // only try if we didn't specify any explicit authentication options
                {
                    // Retries with the dialog forced on. A failure here reaches the outer catch
                    // and becomes a MAPIException.
                    Dispatch.call(mapiSession, "Logon", profileVariant, null,
                                  new Variant(true), new Variant(newSession));
                }
                else
                { throw e; }
            }
        }
        catch(Exception e)
        {
            // Releases the half-built session, so a failed constructor holds no COM reference.
            if(mapiSession != null)
            {
                mapiSession.release();
                mapiSession = null;
            }

            // Handle user cancelling the logon dialog
            if(e.getMessage() != null && e.getMessage().indexOf("MAPI_E_USER_CANCEL(80040113)") != -1)
            { throw new MAPIException("User cancelled MAPI login.", e); }

            // Any other failure keeps the original exception as the cause.
            throw new MAPIException(e);
        }
    }

    /**
     * Returns the native MAPI session object.
     */
    public Dispatch getMAPISession()
    { return mapiSession; }

    /**
     * Returns the internal name of the current mapi profile in use.
     */
    public String getName()
    {
        // Any failure, including a missing Name value, is logged and null is returned.
        String name = null;
        try
        {
            Variant nameVariant = Dispatch.get(mapiSession, "Name");
            if(!nameVariant.isNull())
            { name = nameVariant.toString(); }
        }
        catch(Exception e)
        { LOG.error("Failed to retrieve profile name.", e); }
        return name;
    }

    public MAPIObject getAddressEntry(String entryId)
    {
        // Returns null when the entry is not found. The caller owns the returned MAPIObject and
        // must close it.
        Variant mapiObjectVariant = Dispatch.call(mapiSession, "GetAddressEntry", new Variant(entryId));
        if(mapiObjectVariant != null && !mapiObjectVariant.isNull())
        {
            Dispatch mapiObject = mapiObjectVariant.toDispatch();
            if(mapiObject != null)
            { return new MAPIObject(mapiObject); }
        }
        return null;
    }

    public MAPIObject getMessage(String id, String storeId)
    {
        // The message is looked up by its ID within the given store. Returns null when not found;
        // the caller owns the result.
        Variant mapiObjectVariant = Dispatch.call(mapiSession, "GetMessage", new Variant(id), new Variant(storeId));
        if(mapiObjectVariant != null && !mapiObjectVariant.isNull())
        {
            Dispatch mapiObject = mapiObjectVariant.toDispatch();
            if(mapiObject != null)
            { return new MAPIObject(mapiObject); }
        }
        return null;
    }

    /**
     * Closes the MAPI session.
     */
    public void close()
    {       
        if(mapiSession != null)
        {
            // Logoff errors are only logged, so the release below always runs.
            try
            { Dispatch.call(mapiSession, "Logoff"); }
            catch(Exception e)
            { LOG.error("Failed to logoff from MAPI session", e); }
            mapiSession.release();
            mapiSession = null;
        }
    }

    protected void finalize() throws Throwable
    {
        // A session still open here means close was skipped. It is logged as an error, then closed
        // anyway.
        if(mapiSession != null)
        { LOG.error("mapiSession != null in MAPISession.finalize()"); }
        close();
        super.finalize();
    }
}
