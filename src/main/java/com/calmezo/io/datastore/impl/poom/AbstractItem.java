/*
 * Wraps a native Pocket Outlook item, reached through a Jacob Dispatch, as a data element. The
 * subclass's getBytes produces the element's bytes, and its parse followed by a native Save call
 * writes them back. The local id is read from the item's OID property when the wrapper is built,
 * or after the first successful save for a new item. Content is cached on the first read and
 * cleared on every write; close releases the native item, and remove closes before deleting.
 * Static helpers convert between Java milliseconds and OLE Automation double dates.
 */
package com.calmezo.io.datastore.impl.poom;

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
 * Base DataElement backed by a native Pocket Outlook item.
 */
abstract class AbstractItem extends AbstractDataElement {

  private static final Log LOG = LogManager.getLog("AbstractItem");

  public static final String EntryID          = "OID";
  public static final String Delete           = "Delete";
  public static final String Save             = "Save";
  
  // todo: Cache contentLength.
  // todo: More sycing state variables... For example setContent pending.

  protected static String UID_PREFIX        = "";

  protected static final String X_PROP_PREFIX             = "X-SOLDETOR-";
  protected static final String STATUS_COMPLETED          = "COMPLETED";
  protected static final String STATUS_NEEDS_ACTION_ICAL  = "NEEDS-ACTION";
  protected static final String STATUS_NEEDS_ACTION_VCAL  = "NEEDS ACTION";
  protected static final String STATUS_WAITING            = "WAITING";
  protected static final String STATUS_CANCELLED          = "CANCELLED";
  protected static final String STATUS_DEFERRED           = "DEFERRED";
  protected static final String STATUS_IN_PROCESS_ICAL    = "IN-PROCESS";
  protected static final String STATUS_IN_PROGRESS_VCAL   = "IN PROGRESS";
  protected static final String CLASS_PUBLIC              = "PUBLIC";
  protected static final String CLASS_PRIVATE             = "PRIVATE";
  protected static final String CLASS_CONFIDENTIAL        = "CONFIDENTIAL";
  protected static final String CLASS_PERSONAL            = "PERSONAL";
  // HIGH, MEDIUM, LOW, UNSPECIFIED priority values
  protected static final int PRIORITY_UNSPECIFIED         = 0;
  protected static final int PRIORITY_HIGH                = 1;
  protected static final int PRIORITY_MEDIUM              = 2;
  protected static final int PRIORITY_LOW                 = 3;

  protected ContentType defaultContentType;
  private String id; // The locally assigned id.
  /**
   * Stays -1 until getContent first fills the cache, which is why getContentLength loads the
   * content before reading this field.
   */
  protected long contentLength = -1;
  protected byte[] content;
  protected Dispatch nativeItem;

  protected PocketOutlookFolder outlookFolder;

  /**
   * A null native item is allowed and leaves the id null, so setContent treats the element as new;
   * a non-null item without an OID makes construction fail.
   */
  public AbstractItem(DataFolderConnection dataFolderConnection, Object nativeItem) throws IOException {
    super(dataFolderConnection);

    outlookFolder = (PocketOutlookFolder)dataFolderConnection.getDataFolder();

    this.nativeItem = (Dispatch)nativeItem;
    if (nativeItem != null) {
      this.id = getId((Dispatch)nativeItem);
      if (id == null)
        // todo: Create i18n runtime exception.
        throw new DataFolderException("Failed to retrieve id.");
    }
  }

  
  /**
   * Checks the data is valid either local date time or
   * a valid double for a date time. If this value is over
   * 4501/1/1 the it is undefined.
   */
  static boolean isValidDate(double d) {
    return d < 949998; // == 4500/12/31
  }

  static String getId(Dispatch item) {
    if (item == null)
      throw new IllegalArgumentException();
    
    Variant id = Dispatch.get(item, EntryID);
    return id == null || id.isNull() ? null : id.toString();
  }
  
  public String getId() {
    return this.id;
  }

  public String getRemoteId() throws IOException {
    if (id == null)
      throw new InvalidElementIDException("This DataElement does not have a local id yet.");
    return getDataFolderConnection().getRemoteId(id);
  }

  public long getContentLength() throws IOException, DataFolderException {
    if (nativeItem == null)
      return 0;
    
    if (content == null)
      getContent(); // To get the contenLength property set.
    return contentLength;
  }

  public void setContent(byte[] data) throws IOException {
	// For a new element, parse must leave nativeItem pointing at an item that can be saved, and
	// the id is only known after Save assigns it. A failed parse drops the native reference.
	if (id == null) {
      boolean didParse = parse(data);
      if (!didParse) {
        this.nativeItem = null;
        throw new DataStoreException("Item could not be translated");
      }
      // Clearing the cache makes the next getContent rebuild the bytes from the updated native
      // item instead of returning the old ones.
      content = null;
	  Dispatch.call(this.nativeItem, Save);
      this.id = getId(this.nativeItem);
	} else {
      boolean didParse = parse(data);
      if (!didParse) {
        throw new DataStoreException("Item could not be translated");
      }
      content = null;
	  Dispatch.call(this.nativeItem, Save);
	}
  }

  public byte[] getContent() throws DataFolderException,
  IOException {
    if (nativeItem == null)
      return EMPTY_BYTE_ARRAY; // -- Maybe this return null would be ok?
    if (content == null) {
      this.content = getBytes();
      this.contentLength = this.content.length;
    }
    // A copy is returned, so callers cannot change the cached bytes.
    return (byte[])content.clone();
  }

  public abstract boolean parse(byte[] data) throws DataFolderException;
  
  public abstract byte[] getBytes() throws DataFolderException, IOException;

  public void remove() throws IOException {
    remove(false);
  }

  public void remove(boolean isHardDelete) throws IOException {
    // When the folder lacks soft-delete support, a soft delete is refused before the id is even
    // checked; hard deletes skip this test.
    if (!isHardDelete && !(getDataFolderConnection().getDataFolder().supportsSoftDelete()))
      throw new DataFolderException("Operation not supported. See DataFolder.supportsSoftDelete()");
       
	if (id == null)
	  throw new InvalidElementIDException("DataElement does not have an Id.");	

	// close any opened i/o stream
	close();

	// now remove.
	getDataFolderConnection().remove(id, isHardDelete);

	// After removal the element reads as empty: no id, zero length and empty content, and close
	// has already dropped the native item.
	contentLength = 0;
	content = AbstractDataElement.EMPTY_BYTE_ARRAY;
	id = null;
  }

  public void archive() throws IOException {
    // This is not supported by all
    throw new OperationNotSupportedException("Operation not supported. See DataFolder.supportArchive()");
  }

  /**
   * Nulling the native item after releasing it means a second close does not release it again. The
   * connection must be an AbstractFolderConnection for the unregister cast to succeed.
   */
  public synchronized void close() {
	if (nativeItem != null) {
  	  nativeItem.release();
  	  nativeItem = null;
  	}
	((AbstractFolderConnection)getDataFolderConnection()).unregister(this);
    super.close();
  }

  protected long getRevision(Object nativeItem) {
    // todo: See whether there are more efficient ways of doing this...
    return 0;
  }

  /**
   * Counts whole days from the base date in the default time zone, then adds the fraction as
   * milliseconds. For 1.5 the date moves one day, and 0.5*86400000 = 43200000 ms makes it noon.
   * The cast truncates toward zero, so -1.25 steps back one day and then subtracts six hours.
   */
  static long variantTimeToLong(double doubleDate) {
    Calendar cal = new GregorianCalendar();
    cal.setLenient(true);
    // These are the base values for the OLE Automation date format
    cal.set(1899, Calendar.DECEMBER, 30, 0, 0, 0);
    cal.set(Calendar.MILLISECOND, 0);

    // First set the day
    int days = (int)doubleDate;
    cal.add(Calendar.DAY_OF_YEAR, days);

    // Now the time
    days = (int)doubleDate;
    cal.add(Calendar.MILLISECOND, (int)Math.round((doubleDate-days)*1000*60*60*24));
    Date utcDate = cal.getTime();
    return utcDate.getTime();
  }

            private static final  long    OFFSET_1970 = 2209161600000L;
            private static final  double  OFFSET_4501 = 949998d;
  
  /**
   * Adds the default zone's raw offset, plus one hour when that zone is in daylight time at this
   * instant, and the fixed OFFSET_1970, then divides by 86400000 ms so the result counts days.
   * With a one-hour raw offset in daylight time, tzOffset is 7200000.
   */
  static double longToVariantTime(long time) {
    Date oldDate = new Date(time);
    TimeZone tz = TimeZone.getDefault();
    int tzOffset = tz.getRawOffset();
    if (tz.inDaylightTime(oldDate)) {
      tzOffset += 3600000;
    }
    return (double)((time + OFFSET_1970 + tzOffset) / 86400000d);
  }

}
