/*
 * Ties the calendar folder to appointment items and builds the search for an existing appointment
 * matching a given element. The query parses the element's bytes as a calendar, takes its first
 * event, and turns its summary, start, end and location into criteria of the form [Field]="value".
 * Start and end go through a temporary native appointment so the date text takes the native item's
 * own formatting, and the seconds are then cut from that text. The temporary item is released in a
 * finally block however criteria building ends.
 */
package com.calmezo.io.datastore.impl.poom;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.soldetor.pim.Calendar;
import com.soldetor.pim.CalendarBuilderFactory;
import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.calendar.Event;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * The Connection implementation for the CalendarItem dataset.
 */
public class CalendarFolderConnection extends AbstractFolderConnection implements DataFolderConnection {

  private static final Log LOG = LogManager.getLog("CalendarFolderConnection");
  
  public CalendarFolderConnection(DataFolder dataFolder, String remoteDataStoreURI) {
    super(dataFolder, remoteDataStoreURI);
  }

  /**
   * Every element of this folder is wrapped as an AppointmentItem, which reads the OID when
   * nativeItem is non-null.
   */
  public DataElement createDataElementImpl(Object nativeItem)
                                      throws IOException {
    return new AppointmentItem(this, nativeItem);
  }

  public int getItemType() {
    return PocketOutlook.OlItemType.olAppointmentItem;
  }

  public DataSetQuery createDataSetQuery(Class queryClass) throws IOException {
    // If queryClass is DataSetQuery itself or one of its supertypes, it is rejected.
    if (queryClass.isAssignableFrom(DataSetQuery.class)) {
      throw new IllegalArgumentException("Not a DataSetQuery class");
    }
    // Only FindDataElementQuery itself is accepted; its subclasses are refused as unsupported.
    if (queryClass != FindDataElementQuery.class) {
      throw new OperationNotSupportedException("Unsupported query class: " + queryClass.getName());
    }
    return new AppointmentFindDataElementQuery(this, this);
  }
  
  /**
   * Doubles each double quote so the value can sit inside a quoted criterion: He said "hi" becomes
   * He said ""hi"". A null value throws, so callers test for null first.
   */
  private static String escapeQuotes(String value) {
    StringBuffer sb = new StringBuffer(value.length() + 8);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '"') {
        sb.append('"');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  private static class AppointmentFindDataElementQuery extends PocketOutlookFindDataElementQuery {

    private final CalendarFolderConnection connection;
    
    public AppointmentFindDataElementQuery(CalendarFolderConnection connection, AbstractFolderConnection dataFolderConnection) {
      super(dataFolderConnection);
      this.connection = connection;
    }

    /**
     * The element's charset is passed to the parser only when the content type names one. A
     * calendar with no events yields an empty list, and a parse failure surfaces as
     * DataFolderException.
     */
    protected List getSearchCriteria() throws IOException {
      DataElement dataElement = getDataElement();
      
      String encoding = dataElement.getContentType().getCharset();
      String type     = dataElement.getContentType().getName();
      Calendar calendar = null;
      try {
        if (encoding == null) {
          calendar = CalendarBuilderFactory.getInstance().parse(dataElement.getInputStream(), type);
        } else {
          calendar = CalendarBuilderFactory.getInstance().parse(dataElement.getInputStream(), encoding, type);
        }
      
        List searchCriteria = new ArrayList();
        Event[] events = calendar.getEvents();
        if (events.length < 1) {
          return searchCriteria;
        }
        // Only the first event is matched; any further events in the same calendar are ignored.
        Event event = events[0];
        
        Property prop = event.getProperty("SUMMARY");
        if (prop != null) {
          String subject = prop.getString();
          if (subject != null && subject.length() > 0) {
            searchCriteria.add("[Subject]=\"" + escapeQuotes(subject) + "\"");
          }
        }
        
        prop = event.getProperty("DTSTART");
        if (prop != null) {
          try {
            // Writing the converted time into the temporary item and reading it back gives the
            // criterion the date text that the native item itself produces.
            Dispatch apptItem = getTempItem();
            long date = prop.getDate(); 
            Dispatch.put(apptItem, "Start", new Variant(AbstractItem.longToVariantTime(date)));
            String start = Dispatch.get(apptItem, "Start").toString();
            start = removeSecondsHack(date, start);
            searchCriteria.add("[Start]=\"" + start + "\"");
          } catch (RuntimeException rte) {
            LOG.error("Unexpected Exception", rte);
          } 
        }
        prop = event.getProperty("DTEND");
        if (prop != null) {
          try {
            Dispatch apptItem = getTempItem();
            long date = prop.getDate(); 
            Dispatch.put(apptItem, "End", new Variant(AbstractItem.longToVariantTime(date)));
            String end = Dispatch.get(apptItem, "End").toString();
            end = removeSecondsHack(date, end);
            searchCriteria.add("[End]=\"" + end + "\"");
          } catch (RuntimeException rte) {
            LOG.error("Unexpected Exception", rte);
          }
        }
        
        prop = event.getProperty("LOCATION");
        if (prop != null) {
          String location = prop.getString();
          if (location != null && location.length() > 0) {
            searchCriteria.add("[Location]=\"" + escapeQuotes(location) + "\"");          
          }
        }
        
        return searchCriteria;
      } catch (PIMException pimE) {
        throw new DataFolderException("Failed to parse Calendar object", pimE);
      } finally {
        // Runs on every exit, including the early return for a calendar with no events and parse
        // failures.
        releaseTempItem();
      }
    }
    
    /**
     * Strips the seconds from a formatted date so the criterion does not depend on them. seconds
     * is the unpadded second-of-minute of date, such as "42" or "5". Matches are tested on an
     * upper-cased copy but cuts are applied to the original, so the marker keeps its case; a
     * string matching none of the patterns is returned unchanged.
     */
    protected String removeSecondsHack(long date, String dateString) {
      // 1. Get the Seconds from the date...
      String seconds = Integer.toString((int)(date / 1000 % 60));

      // The formatted date may end with the seconds, possibly followed by
      // an AM/PM marker. String splitting is used to strip them.
      String apptStartDateUC = dateString.toUpperCase();
      
      // 2. Remove any trailing seconds information to obtain a fixed response.
      if (dateString.endsWith(seconds)) {
        // Drops the separator and two digits: "10:15:42" becomes "10:15".
        dateString = dateString.substring(0, dateString.length() - 3);
      } else if (apptStartDateUC.endsWith(seconds + "AM")) {
        // Removes five characters and re-appends the last two: "10:15:42AM" becomes "10:15AM".
        dateString = dateString.substring(0, dateString.length() - 5) + dateString.substring(dateString.length() - 2);
      } else if (apptStartDateUC.endsWith(seconds + "PM")) {
        dateString = dateString.substring(0, dateString.length() - 5) + dateString.substring(dateString.length() - 2);
      } else if (apptStartDateUC.endsWith(seconds + " AM")) {
        // Keeps the space before the marker: "10:15:42 PM" becomes "10:15 PM".
        dateString = dateString.substring(0, dateString.length() - 6) + " " + dateString.substring(dateString.length() - 2);
      } else if (apptStartDateUC.endsWith(seconds + " PM")) {
        dateString = dateString.substring(0, dateString.length() - 6) + " " + dateString.substring(dateString.length() - 2);        
      } else {
        // Fall back to the AM/PM markers of the default locale.
        try {
          // Applies the same cuts using the default locale's AM/PM strings, whose lengths replace
          // the fixed two characters.
          DateFormatSymbols dfs = new DateFormatSymbols();
          String am = dfs.getAmPmStrings()[0].toUpperCase();
          String pm = dfs.getAmPmStrings()[1].toUpperCase();
          if (apptStartDateUC.endsWith(seconds + am)) {
            dateString = dateString.substring(0, dateString.length() - 3 - am.length()) + dateString.substring(dateString.length() - am.length()); 
          } else if (apptStartDateUC.endsWith(seconds + pm)) {
            dateString = dateString.substring(0, dateString.length() - 3 - pm.length()) + dateString.substring(dateString.length() - pm.length());
          } else if (apptStartDateUC.endsWith(seconds + " " + am)) {
            dateString = dateString.substring(0, dateString.length() - 4 - am.length()) + " " + dateString.substring(dateString.length() - am.length());
          } else if (apptStartDateUC.endsWith(seconds + " " + pm)) {
            dateString = dateString.substring(0, dateString.length() - 4 - pm.length()) + " " + dateString.substring(dateString.length() - pm.length());
          }          
        } catch (RuntimeException rte) {
          // Log and continue
          LOG.error("Unexpected Exception", rte);
        }
      }
      return dateString;
    }
  }

}
