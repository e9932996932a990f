package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.calmezo.io.datastore.impl.AbstractDataElement;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Representing a data element.
 * Methods should be implemented in the subclasses.
 */
abstract class AbstractOutlookItem extends AbstractDataElement 
{
	/**
	 * Name of the Outlook last modification time property
	 */
	public static final String LastModificationTime = "LastModificationTime";
	/**
	 * Name of the Outlook creation time property
	 */
	public static final String CreationTime = "CreationTime";
	/**
	 * Name of the Outlook entry id property
	 */
	public static final String EntryID = "EntryID";
	/**
	 * Constant for unspecified priority
	 */
	protected static final int PRIORITY_UNSPECIFIED = 0;
	/**
	 * Constant for high priority
	 */
	protected static final int PRIORITY_HIGH = 0x01;
	/**
	 * Constant for medium priority
	 */
	protected static final int PRIORITY_MEDIUM = 0x02;
	/**
	 * Constant for low priority
	 */
	protected static final int PRIORITY_LOW = 0x03;
	/**
	 * Constant for public classification
	 */
	protected static final String CLASS_PUBLIC = "PUBLIC";
	/**
	 * Constant for private classification
	 */
	protected static final String CLASS_PRIVATE = "PRIVATE";
	/**
	 * Constant for confidential classification
	 */
	protected static final String CLASS_CONFIDENTIAL = "CONFIDENTIAL";
	/**
	 * Constant for personal classification
	 */
	protected static final String CLASS_PERSONAL = "PERSONAL";
	/**
	 * Constant for needs action status (iCal)
	 */
	protected static final String STATUS_NEEDS_ACTION_ICAL = "NEEDS-ACTION";
	/**
	 * Constant for needs action status (vCal)
	 */
	protected static final String STATUS_NEEDS_ACTION_VCAL = "NEEDS ACTION";
	/**
	 * Constant for waiting status
	 */
	protected static final String STATUS_WAITING = "WAITING";
	/**
	 * Constant for completed status
	 */
	protected static final String STATUS_COMPLETED = "COMPLETED";
	/**
	 * Constant for cancelled status
	 */
	protected static final String STATUS_CANCELLED = "CANCELLED";
	/**
	 * Constant for deferred status
	 */
	protected static final String STATUS_DEFERRED = "DEFERRED";
	/**
	 * Constant for in process status (iCal)
	 */
	protected static final String STATUS_IN_PROCESS_ICAL = "IN-PROCESS";
	/**
	 * Constant for in progress status (vCal)
	 */
	protected static final String STATUS_IN_PROGRESS_VCAL = "IN PROGRESS";
	/**
	 * The logger
	 */
	private static final Log LOG = LogManager.getLog("AbstractOutlookItem");
	/**
	 * The String prefixed to the Outlook ids.
	 */
	protected static String UID_PREFIX = "";
	/**
	 * The content length
	 */
	protected long contentLength = -1;
	/**
	 * The content, may be null
	 */
	protected byte[] content;
	/**
	 * The native implementation for this element. This is important to keep since
	 * the DataElement can be instantiated on an item without necessarily having its
	 * content instantiated.
	 * This may be null!
	 */
	protected Dispatch nativeItem;
	/**
	 * The MAPI property tag used to read the e-mail address of an address entry.
	 */
	private static final int CdoPR_EMAIL = 0x39FE001E;
	/**
	 * 25569 days from 1899/12/30 to 1970/01/01, in milliseconds
	 */
	private static final long OFFSET_1970 = ((long)25569) * 24 * 60 * 60 * 1000;
	/**
	 * Variant date value from which on a date is treated as invalid
	 */
	private static final double OFFSET_4501 = 949998d;
	/**
	 * Prefix for extended status values.
	 */
	protected static final String X_PROP_PREFIX = "X-SOLDETOR-";
	/**
	 * The Id.
	 */
	private String id;
	/**
	 * The outlookFolder to which the item belongs to
	 */
	protected OutlookFolder outlookFolder;
	protected ContentType defaultContentType;

	/**
	 * Create a new item instance
	 * @param dataFolderConnection
	 * @throws IOException 
	 */
	public AbstractOutlookItem(DataFolderConnection dataFolderConnection, Object nativeItem) throws IOException {
		// The folder must be an OutlookFolder or this cast throws ClassCastException.
		super(dataFolderConnection);
		this.outlookFolder = (OutlookFolder)dataFolderConnection.getDataFolder();

		this.nativeItem = (Dispatch)nativeItem;

		// A null native item leaves the id null, so the element counts as not yet stored until
		// setContent saves it.
		if (nativeItem != null) {
			this.id = getId((Dispatch)nativeItem);
			if (this.id == null)
				throw new DataFolderException("Failed to retrieve id.");
		}
	}

	/**
	 * A convenience method to retrieve the MAPISession from our superclass (to
	 * prevent ClassCastException)
	 * @return the MAPISession
	 */
	protected MAPISession getMAPISession()
	{
		return ((OutlookConnection)getDataFolderConnection().getDataFolder().getDataStoreConnection()).getMAPISession();
	}

	/**
	 * Tests if the given date value is valid date.
	 * 
	 * @param dateAsDouble the date as double
	 * @return true, if the given date value is valid date
	 */
	static boolean isValidDate(double dateAsDouble) {
		// Variant dates count days from 1899/12/30, so 949998 days is about the year 4501; values
		// from there on are treated as invalid.
		return dateAsDouble < OFFSET_4501;
	}

	/**
	 * Convenience method for retrieving the id
	 * @param item
	 * @return The Id - may be null if the item is invalid.
	 */
	static String getId(Dispatch item) 
	{
		if (item == null)
			throw new IllegalArgumentException();
		// Returns null for a missing or null EntryID, which the constructor turns into a
		// DataFolderException.
		Variant entryIDVariant = Dispatch.get(item, "EntryID");
		if (entryIDVariant == null || entryIDVariant.isNull())
			return null;

		return entryIDVariant.toString();
	}

	/**
	 * Retrieve the Outlook entry id of this item.
	 * @return The id
	 * @see com.calmezo.io.datastore.DataElement#getId()
	 */
	public String getId() {
		return id;
	}

	/**
	 * Retrieve the remote Id.
	 * @return The remote Id
	 * @see com.calmezo.io.datastore.DataElement#getId()
	 */
	public String getRemoteId() throws IOException {
		if (id == null)
			throw new InvalidElementIDException("This DataElement does not have a local id yet.");

		return getDataFolderConnection().getRemoteId(this.id);
	}

	/**
	 * Retrieve the content length. This will be cached.
	 * @return The content length.
	 * @see com.calmezo.io.datastore.DataElement#getContentLength()
	 */
	public long getContentLength() throws IOException, DataFolderException 
	{
		if (nativeItem == null)
			return 0;
		if (this.content == null) {
			// getContent sets contentLength as a side effect, so the cached value is current after
			// this call.
			getContent(); // Implicitly updates the contentLength.
		}
		return this.contentLength;
	}

	/**
	 * Write the content.
	 * @throws DataFolderException 
	 * @param data 
	 */
	public void setContent(byte[] data) throws IOException
	{
		// A null id means the item is new: parse fills the native item, Save creates it in
		// Outlook, and only then can its EntryID be read.
		if (id == null) {
			if (!parse(data)) {
				// On a failed parse of a new item the native item is dropped, so it is never saved
				// half filled.
				this.nativeItem = null;
				throw new DataStoreException("Item could not be translated");
			}

			// The cached content is cleared before saving so the next getContent rebuilds it from
			// the saved item.
			content = null;
			Dispatch.call(this.nativeItem, "Save");

			id = getId(this.nativeItem);
		}
		else {
			if (!parse(data)) {
				throw new DataStoreException("Item could not be translated");
			}
			content = null;
			Dispatch.call(this.nativeItem, "Save");
		}
		((AbstractFolderConnection)getDataFolderConnection()).clearCurrentIds();
	}

	/**
	 * Retrieve the content as byte array.
	 * The contentLength will be updated.
	 * <b>close()</b> might have already been called when calling this method!
	 * @return the content
	 * @see com.calmezo.io.datastore.DataElement#getContent()
	 */
	public byte[] getContent() throws DataFolderException, IOException 
	{
		if (nativeItem == null) {
			return EMPTY_BYTE_ARRAY;
		}
		else {
			if (this.content == null) {
				this.content = getBytes();
				contentLength = this.content.length;
			}
			// A copy is returned so callers cannot change the cached bytes.
			return (byte[])this.content.clone();
		}
	}

	/**
	 * Parse the byte array
	 * @return True if successful, false otherwise.
	 * @throws DataFolderException 
	 */
	public abstract boolean parse(byte[] content) throws DataFolderException;

	/**
	 * Internally retrieve the content as byte array.
	 * @return the content
	 * @throws IOException 
	 * @throws DataFolderException 
	 */
	public abstract byte[] getBytes() throws DataFolderException, IOException;

	/**
	 * Mark the element as deleted. This is implemented as soft delete.
	 * @see com.calmezo.io.datastore.DataElement#remove()
	 */
	public void remove() throws IOException {
		remove(false);
	}

	/**
	 * Mark the element as deleted
	 * @param hardDelete 
	 * @see com.calmezo.io.datastore.DataElement#remove()
	 */
	public void remove(boolean hardDelete) throws IOException {
		// A soft delete needs folder support; a hard delete is always attempted.
		if (hardDelete || getDataFolderConnection().getDataFolder().supportsSoftDelete())
		{
			if (id == null)
				throw new InvalidElementIDException("DataElement does not have an Id.");

			// The native item is released before removal so no handle to the deleted item stays
			// open.
			close();
			getDataFolderConnection().remove(id, hardDelete);

			// After removal the element reads as empty and has no id.
			contentLength = 0;
			content = EMPTY_BYTE_ARRAY;
			id = null;
		}
		else {
			throw new DataFolderException("Operation not supported. See DataFolder.supportsSoftDelete()");
		}
	}

	/**
	 * No archive mode exists.
	 * @see com.calmezo.io.datastore.DataElement#archive()
	 */
	public void archive() throws IOException {
		throw new OperationNotSupportedException("Operation not supported. See DataFolder.supportArchive()");
	}

	/**
	 * Cleanup the data.
	 * Releases the native item and unregisters this element from its connection.
	 * @see com.calmezo.io.datastore.DataElement#close()
	 */
	public synchronized void close() {
		// Release the native item
		if (this.nativeItem != null) {
			this.nativeItem.release();
			this.nativeItem = null;
		}
		((AbstractFolderConnection)getDataFolderConnection()).unregister(this);
		super.close();
	}

	/**
	 * Returns the revision date of this component, the LastModificationTime property
	 * is used.
	 * @return the revision date of this component
	 */
	protected long getRevision(Object item)
	{
		Variant dispatch = Dispatch.get((Dispatch)item, "LastModificationTime");
		double lastModificationTimeVariant = dispatch.toDate();
		return variantTimeToLong(lastModificationTimeVariant);
	}

	/**
	 * A convenience method to retrieve the SMTP address from an 
	 * exchange server for the address entry
	 * @param addressEntryID the id of the address entry
	 * @return the SMTP email address - may be null.
	 */
	protected String getSMTPAddress(String addressEntryID)
	{
		String smtpAddress = null;
		if (Redemption.isSupported()) {
			Redemption.MAPIUtils mapiUtils = new Redemption.MAPIUtils();
			Dispatch dispatch = null;
			try {
				dispatch = mapiUtils.getAddressEntryFromID(addressEntryID);
				// Reads the e-mail property through the Redemption address entry's Fields by its
				// property tag.
				Variant smtpAddressVariant = Dispatch.call(dispatch, "Fields", new Variant(CdoPR_EMAIL));
				if (smtpAddressVariant != null && !smtpAddressVariant.isNull()) {
					smtpAddress = smtpAddressVariant.toString();
				}
			}
			catch (Exception e) {
				this.LOG.error("Failed to get SMTP address", e);
			}
			finally {
				// Cleanup and release run even after a failure, so the address entry does not stay
				// referenced.
				if (dispatch != null) {
					Dispatch.callSub(dispatch, "Cleanup");
					dispatch.release();
				}
				mapiUtils.close();
			}
		}
		else {
			// Without Redemption the MAPI session is used; a null session yields a null address.
			MAPISession session = getMAPISession();
			if (session != null) {
				try {
					MAPIObject addressEntry = session.getAddressEntry(addressEntryID);
					if (addressEntry != null) {
						Variant smtpAddressVariant = addressEntry.getField(CdoPR_EMAIL);
						if (smtpAddressVariant != null && !smtpAddressVariant.isNull()) {
							smtpAddress = smtpAddressVariant.toString();
						}
						// addressEntry is closed only on success; an exception thrown by getField skips this
						// close.
						addressEntry.close();
					}
				}
				catch (Exception e) {
					this.LOG.error("Failed to get SMTP address", e);
				}
			}
		}
		return smtpAddress;
	}
	
	/**
	 * 
	 * @param doubleDate the date
	 * @return the milliseconds from 1970
	 */
	static long variantTimeToLong(double doubleDate) {
		Calendar calendar = new GregorianCalendar();
		calendar.setLenient(true);
		// times start at 1899/12/30 so we first set that date, add the whole days and
		// then the fraction of the day as milliseconds.
		calendar.set(1899, 12-1, 30, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Whole days are added first, then the fraction as milliseconds; 1.5 gives 1899/12/31
		// 12:00 local time.
		calendar.add(Calendar.DAY_OF_YEAR, (int)doubleDate);
		int wholeDays = (int)doubleDate;
		// The fraction of a day becomes milliseconds: 0.25 gives 21,600,000, that is 6 hours.
		calendar.add(Calendar.MILLISECOND, (int)Math.round((doubleDate-wholeDays)*1000*60*60*24));
													// Days -> hour -> minute -> second
		return calendar.getTime().getTime();
	}
	
	/**
	 * 
	 * @param dateVariant the date Variant to convert to local Calendar. 
	 * @return the local Calendar
	 */
	static Calendar variantToLocalCalendar(Variant dateVariant) {
		long dtstart = variantTimeToLong(dateVariant.toDate());
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(dtstart));
		return calendar;
	}
	
	static double longToVariantTime(long time) {
		Date date = new Date(time);
		TimeZone tz = TimeZone.getDefault();
		int timeZone = tz.getRawOffset();
		if (tz.inDaylightTime(date)) {
			// The daylight saving shift is taken as exactly one hour.
			timeZone += 1000 * 60 * 60;
		}
		// Adds the offset from 1899/12/30 and the local zone offset so the result is a local
		// Variant date; e.g. time 0 in UTC gives 25569.0.
		return ((time+OFFSET_1970+timeZone) / ((double)1000*60*60*24));
	}

	/**
	 * Translates priority into importance
	 * @param priority
	 * @return the importance
	 */
	public static int priorityToImportance(int priority) 
	{
		// Outlook importance values: 0 low, 1 normal, 2 high; low and any unknown priority map to
		// low.
		switch (priority) {
		case AbstractOutlookItem.PRIORITY_UNSPECIFIED:
			return 0x01 ; // olImportanceNormal;
		case AbstractOutlookItem.PRIORITY_HIGH:
			return 0x02; // olImportanceHigh;
		case AbstractOutlookItem.PRIORITY_MEDIUM: 
			return 0x01 ; // olImportanceNormal;
		default:
			return 0x00; // olImportanceLow;
		}
	}

	/**
	 * Converts a calendar items status into an Outlook status
	 * @param calStatus the calendar item status
	 * @return the Outlook status
	 */
	public static int calStatusToOutlookStatus(String calStatus)
	{
		// olTaskComplete           2 Task is complete.
		// olTaskDeferred           4 Task is deferred.
		// olTaskInProgress         1 Task is currently in progress.
		// olTaskNotStarted         0 Task has not started.
		// olTaskWaiting            3 Task is on hold waiting on another assignment.
		int outlookStatus = -1;
		// Deferred and waiting statuses are matched only with the X_PROP_PREFIX extension prefix;
		// unknown values return -1.
		if      (calStatus.equalsIgnoreCase(AbstractOutlookItem.STATUS_COMPLETED))      outlookStatus = 2; // Completed
		else if (calStatus.equalsIgnoreCase(AbstractOutlookItem.X_PROP_PREFIX+AbstractOutlookItem.STATUS_DEFERRED)) outlookStatus = 4; // Deferred
		else if (calStatus.equalsIgnoreCase(AbstractOutlookItem.X_PROP_PREFIX+AbstractOutlookItem.STATUS_WAITING))  outlookStatus = 3; // Waiting
		else if (calStatus.equalsIgnoreCase(AbstractOutlookItem.STATUS_IN_PROCESS_ICAL))  outlookStatus = 1; // In Progress
		else if (calStatus.equalsIgnoreCase(AbstractOutlookItem.STATUS_IN_PROGRESS_VCAL))  outlookStatus = 1; // In Progress
		else if (calStatus.equalsIgnoreCase(AbstractOutlookItem.STATUS_NEEDS_ACTION_ICAL))  outlookStatus = 0; // Not Started
		else if (calStatus.equalsIgnoreCase(AbstractOutlookItem.STATUS_NEEDS_ACTION_ICAL))  outlookStatus = 0; // Not Started
		else if (calStatus.equalsIgnoreCase(AbstractOutlookItem.STATUS_NEEDS_ACTION_VCAL))  outlookStatus = 0; // Not Started
		return outlookStatus;
	}
}
