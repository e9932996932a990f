/*
 * Wraps the nxoutlook COM library through JACOB: it probes once whether the library is registered,
 * wraps raw item Dispatch objects in the matching nx item component, and exposes a MAPIUtils
 * helper for MAPI property reads, address entry lookup and the current profile name. The probe
 * result is cached in IS_SUPPORTED, and wrap falls back to the raw object when support is absent.
 * MAPIUtils owns one component handle that close cleans up and releases, with finalize calling
 * close as a fallback.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

/*
 * Class:     	Redemption
 *
 * Description:	Wraps the Redemption com interface
 *
 */

public class Redemption {
    private static final Log LOG = LogManager.getLog("Redemption");
    
    private static final String REDEMPTION_LIBRARYNAME = "nxoutlook";
    
    /**
     * Set during class initialization by creating and releasing one contact item component; the
     * ProgID constants are compile-time constants, so SAFE_CONTACT_ITEM is usable here although it
     * is declared below.
     */
    private static final boolean IS_SUPPORTED = checkRedemptionSupport();
    
    /**
     * ProgIDs of the wrapper components, one per item kind, meant as the progId argument of wrap.
     */
    public static final String SAFE_CONTACT_ITEM = REDEMPTION_LIBRARYNAME+".nxContactItem";
    public static final String SAFE_APPOINTMENT_ITEM = REDEMPTION_LIBRARYNAME+".nxAppointmentItem";
    public static final String SAFE_MAIL_ITEM = REDEMPTION_LIBRARYNAME+".nxMailItem";
    public static final String SAFE_TASK_ITEM = REDEMPTION_LIBRARYNAME+".nxTaskItem";
    public static final String SAFE_JOURNAL_ITEM = REDEMPTION_LIBRARYNAME+".nxJournalItem";
    public static final String SAFE_MEETING_ITEM = REDEMPTION_LIBRARYNAME+".nxMeetingItem";
    public static final String SAFE_POST_ITEM = REDEMPTION_LIBRARYNAME+".nxPostItem";
    public static final String SAFE_DIST_LIST = REDEMPTION_LIBRARYNAME+".nxDistList";

    public static boolean isSupported() {
        return IS_SUPPORTED;
    }
    
    private static boolean checkRedemptionSupport() {
        try {
            Dispatch safeContactItem = new ActiveXComponent(SAFE_CONTACT_ITEM);
            safeContactItem.release();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Redemption is available.");
            }
            return true;
        }
        catch (Exception e) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Redemption is NOT available.");
            }
            return false;
        }
    }
    
    /**
     * <p>
     * Returns the safe wrapper if redemption is installed, otherwise returns the original com object.
     * </p>
     * <p>
     * You are responsible for closing the returned object.
     * </p>
     *
     */
    public static Dispatch wrap(Dispatch object, String progId) {
        // No wrapper when the library is missing or there is nothing to wrap; for example
        // wrap(null, SAFE_MAIL_ITEM) returns null, and on an unsupported system the same object
        // comes back.
        if (!isSupported() || object == null) {
            return object;
        }
        Dispatch wrapper;
        // A new component is created on each call and the raw object is assigned to its Item
        // property, so whenever wrapping happens the returned Dispatch is a different handle from
        // object.
        wrapper = new ActiveXComponent(progId);
        Dispatch.put(wrapper, "Item", object);
        
        return wrapper;
    }
    
    public static String currentProfileName() {
        // A fresh MAPIUtils is created per call and closed in finally, even when reading the
        // property throws.
        Redemption.MAPIUtils utils = new Redemption.MAPIUtils();
        try {
            return utils.currentProfileName();
        }
        finally {
            utils.close();
        }
    }
    
    // utility classes
    
    /**
     * Wraps the Redemption MAPIUtils object.
     */
    public static class MAPIUtils {
        private static final String MAPI_UTILS = REDEMPTION_LIBRARYNAME+".nxMAPIUtils";
        
        private Dispatch instance;
        
        public MAPIUtils() {
            this.instance = new ActiveXComponent(MAPI_UTILS);
        }
        
        public Dispatch getInstance() {
            return this.instance;
        }
        
        /**
         * Reads the MAPI property {@code pr} of the given item via HrGetOneProp.
         */
        public Variant getField(Dispatch object, int pr) {
            
            // HrGetOneProp takes the item's underlying MAPI object, read from its MAPIOBJECT
            // property, together with the property tag pr; the resulting Variant is returned
            // without a null check.
            Variant mapiObject = Dispatch.get(object, "MAPIOBJECT");
            return Dispatch.call(this.instance, "HrGetOneProp", mapiObject /*v1 IUnknown*/, new Variant(pr));
        }

        public Dispatch getAddressEntryFromID(String id) {
            // The call result is converted directly to a Dispatch, so the caller owns the returned
            // address entry handle.
            return Dispatch.call(this.instance, "GetAddressEntryFromID", new Variant(id)).toDispatch();
        }
        
        public String currentProfileName() {
            Variant variantName = Dispatch.get(this.instance, "CurrentProfileName");
            if (variantName != null && !variantName.isNull()) {
                return variantName.toString();
            }
            // A missing or null property gives null rather than an exception, unlike the property
            // readers in ProfMan.
            return null;
        }
        
        public void close() {
            if (this.instance != null) {
                try {
                    // Cleanup is attempted before release; a failure there is only logged, so the
                    // handle is still released.
                    Dispatch.callSub(this.instance, "Cleanup");
                }
                catch (Exception e) {
                    LOG.error("Failed to cleanup Redemption.Utils", e);
                }
                this.instance.release();
                // Nulling the handle makes repeated close calls, including the one from finalize,
                // do nothing.
                this.instance = null;
            }
        }
        
        protected void finalize() throws Throwable {
            close();
            super.finalize();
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
      // Forces each listed JACOB class to load after the fields above are set; a missing one makes
      // class initialization fail with NoClassDefFoundError.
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
