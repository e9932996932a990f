/*
 * Wraps the COM ProfMan.Profiles object through JACOB so callers can list profile names and read
 * the default profile's name. Support is probed once during class initialization by creating and
 * releasing a Profiles instance, and isSupported reports that cached result. Profiles and Profile
 * each hold one Dispatch handle that close releases and then nulls, so a second close does
 * nothing, and finalize calls close as a fallback. The static helpers open a Profiles collection,
 * take Profile items from it, and close each handle in finally blocks even when a read throws
 * DataStoreException.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.util.ArrayList;
import java.util.List;

/*
 * Class:     	Profman
 *
 * Description:	Wraps the Profman com interface
 *
 */

public class ProfMan {
    private static final Log LOG = LogManager.getLog("ProfMan");

    /**
     * Computed once when the class initializes; LOG is already set by then because static fields
     * initialize in textual order, and PROFILES is a compile-time constant, so it is usable here
     * although it is declared below.
     */
    private static final boolean IS_SUPPORTED = checkProfManSupport();

    private static final String PROFMAN_LIBRARYNAME = "ProfMan";

    public static final String PROFILES = PROFMAN_LIBRARYNAME + ".Profiles";

    public static boolean isSupported() {
        return IS_SUPPORTED;
    }
    
    /**
     * Any exception from creating the component, such as an unregistered ProgID, yields false; on
     * success the probe instance is released at once so no handle is kept.
     */
    private static boolean checkProfManSupport() {
        Dispatch profiles = null;
        try {
            profiles = new ActiveXComponent(PROFILES);
            profiles.release();
            profiles = null;
            if (LOG.isDebugEnabled()) {
                LOG.debug("ProfMan is available.");
            }
            return true;
        }
        catch (Exception e) {
            if (LOG.isInfoEnabled()) {
                LOG.info("ProfMan is NOT available.");
            }
            return false;
        }
    }
    
    // utility methods
    
    public static String[] profileNames() throws DataStoreException {
        // The Profiles constructor throws DataStoreException when the component cannot be created,
        // so an unavailable ProfMan surfaces as that exception rather than as an empty array.
        Profiles profiles = new Profiles();
        try {
            List<String> profileNames = new ArrayList<String>();
            int max = profiles.getCount();
            // COM collection indices start at 1, so the loop runs from 1 to Count inclusive; with
            // Count 3 it reads items 1, 2 and 3, and with Count 0 it returns an empty array.
            for (int i = 1; i <= max; i++) {
                Profile profile = profiles.item(i);
                try {
                    profileNames.add(profile.getName());
                }
                finally {
                    // Each Profile is released as soon as its name is read, so a failing getName
                    // does not leave the item handle open.
                    profile.close();
                }
            }
            return (String[])profileNames.toArray(new String[profileNames.size()]);
        }
        finally {
            profiles.close();
        }
    }
    
    public static String defaultProfileName() throws DataStoreException {
        Profiles profiles = new Profiles();
        Profile defaultProfile = null;
        try {
            defaultProfile = profiles.defaultProfile();
            return defaultProfile.getName();
        }
        finally {
            // defaultProfile stays null when defaultProfile() throws, so only a handle that was
            // actually obtained is closed.
            if ( defaultProfile != null )
                defaultProfile.close();
            
            profiles.close();
        }
    }
    
    /**
     * Returns null instead of throwing when ProfMan is unavailable; a non-null result belongs to
     * the caller, who must close it.
     */
    public static Profiles getProfiles() throws DataStoreException {
        if (!isSupported()) {
            return null;
        }
        return new Profiles();
    }
    
    /**
     * Wraps the ProfMan Profiles collection.
     */
    public static class Profiles {
        private Dispatch profiles;
        
        /**
         * Private, so instances come only from ProfMan's own methods; a creation failure is
         * rethrown as DataStoreException wrapping the cause.
         */
        private Profiles() throws DataStoreException {
            try {
                this.profiles = new ActiveXComponent(PROFILES);
            }
            catch ( Exception e ) {
                if (this.profiles != null) {
                    this.profiles.release();
                    this.profiles = null;
                }
                throw new DataStoreException(e);
            }
        }
        
        /**
         * A COM exception is logged and then falls through to the same DataStoreException as a
         * null or empty variant, so callers see one failure type either way.
         */
        public int getCount() throws DataStoreException {
            try {
                Variant countVariant = Dispatch.get(this.profiles, "Count");
                if (countVariant != null && !countVariant.isNull()) {
                    return countVariant.toInt();
                }
            }
            catch (Exception e) {
                LOG.error("Failed to read property Count", e);
            }
            throw new DataStoreException("Failed to read property Count. variant == null");
        }
        
        /**
         * index is passed straight to the COM Item method, where it is 1-based; the returned
         * Profile holds a new Dispatch that the caller must close.
         */
        public Profile item(int index) throws DataStoreException {
            try {
                Variant itemVariant = Dispatch.call(this.profiles, "Item", new Variant(index));
                if (itemVariant != null && !itemVariant.isNull()) {
                    Dispatch item = itemVariant.toDispatch();
                    return new Profile(item);
                }
            }
            catch (Exception e) {
                LOG.error("Failed to read Profile "+index+" Item(idx)", e);
            }
            throw new DataStoreException("Failed to read Profile "+index+" Item(idx)");
        }
        
        public Profile defaultProfile() throws DataStoreException {
            try {
                Variant itemVariant = Dispatch.call(this.profiles, "DefaultProfile");
                if (itemVariant != null && !itemVariant.isNull()) {
                    Dispatch item = itemVariant.toDispatch();
                    return new Profile(item);
                }
            }
            catch (Exception e) {
                LOG.error("Failed to read DefaultProfile DefaultProfile()", e);
            }
            throw new DataStoreException("Failed to read DefaultProfile DefaultProfile()");
        }
        
        /**
         * Fallback release for instances the caller did not close; because close nulls the handle,
         * an earlier explicit close makes this call do nothing.
         */
        protected void finalize() throws Throwable {
            close();
            super.finalize();
        }
        
        public void close() {
            if (this.profiles != null) {
                this.profiles.release();
                this.profiles = null;
            }
        }
    }
    
    /**
     * Wraps a single ProfMan Profile.
     */
    public static class Profile {
        private Dispatch profile;
        private Profile(Dispatch profile) {
            this.profile = profile;
        }
        
        public String getName() throws DataStoreException {
            try {
                Variant nameVariant = Dispatch.get(this.profile, "Name");
                if (nameVariant != null && !nameVariant.isNull()) {
                    return nameVariant.toString();
                }
            }
            catch (Exception e) {
                LOG.error("Failed to read property Name", e);
            }
            throw new DataStoreException("Failed to read property Name. variant == null");
        }
        
        /**
         * Reads the Default property as a boolean, with the same logging and exception handling as
         * getName.
         */
        public boolean isDefault() throws DataStoreException {
            try {
                Variant defaultVariant = Dispatch.get(this.profile, "Default");
                if (defaultVariant != null && !defaultVariant.isNull()) {
                    return defaultVariant.toBoolean();
                }
            }
            catch (Exception e) {
                LOG.error("Failed to read property Default", e);
            }
            throw new DataStoreException("Failed to read property Default. variant == null");
        }
        
        protected void finalize() throws Throwable {
            close();
            super.finalize();
        }
        
        public void close() {
            if (this.profile != null) {
                this.profile.release();
                this.profile = null;
            }
        }
    }
    
    
    /**
     * Load a class by name, turning a missing class into a NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
        
    static {
      // Runs after the field initializers above, including the support probe, and forces each
      // listed JACOB class to load; a missing one makes class initialization fail with
      // NoClassDefFoundError.
      loadClass("com.jacob.activeX.ActiveXComponent");
      loadClass("com.jacob.com.ComThread");
      loadClass("com.jacob.com.Dispatch");
      loadClass("com.jacob.com.DispatchEvents");
      loadClass("com.jacob.com.MainSTA");
      loadClass("com.jacob.com.ROT");
      loadClass("com.jacob.com.SafeArray");
      loadClass("com.jacob.com.STA");
      loadClass("com.jacob.com.Variant");
    }
}
