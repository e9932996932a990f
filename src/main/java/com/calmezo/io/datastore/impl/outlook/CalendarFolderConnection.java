/*
 * Connects a calendar folder to appointment elements and builds the search used to find an
 * existing appointment that matches incoming calendar data. Each native item becomes an
 * AppointmentItem, and FindDataElementQuery is the only query class served. The query parses the
 * element's content, takes the first event, and turns its summary, start, end and location into
 * Outlook filter clauses. Times are formatted by writing them to a temporary Outlook item and
 * reading them back, after which the seconds are stripped. The temporary item is released and the
 * stream closed on every exit.
 */
package com.calmezo.io.datastore.impl.outlook;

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
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Calendar.
 * This class implements a DataFolderConnection for the Calendar, which
 * is maintained as class AppointmentItem
 */
public class CalendarFolderConnection extends AbstractFolderConnection implements DataFolderConnection 
{
	private static final Log LOG = LogManager.getLog("CalendarFolderConnection");

	/** Construct a new CalendarFolderConnection
	 */
	public CalendarFolderConnection(DataFolder dataFolder, String remoteDataStoreURI)
	{
		super(dataFolder, remoteDataStoreURI);
	}
	
	/**
	 * Create a new instance of a DataElement to be linked to the nativeItem
	 * @param nativeItem the nativeItem, an instance of implementation
	 * @return a new instance
	 */
	public DataElement createDataElementImpl(Object nativeItem) throws IOException {
		// Each wrapped native item is an AppointmentItem bound to this connection; its constructor
		// reads the entry id when an item is given.
		return new AppointmentItem(this, nativeItem);
	}
	
	/**
	 * Retrieve the Outlook object class of the items
	 * @return the class type
	 */
	public int getObjectClass() {
		return Outlook.OlObjectClass.olAppointment;
	}

	//
	// DataFolderConnection impl
	//
	public DataSetQuery createDataSetQuery(Class queryClass) throws IOException 
	{
		if (queryClass.isAssignableFrom(DataSetQuery.class))
			throw new IllegalArgumentException("Not a DataSetQuery class");

		// Only the exact FindDataElementQuery class is served; any other class, including a
		// subclass, raises OperationNotSupportedException.
		if (queryClass == FindDataElementQuery.class) {
			return new AppointmentFindDataElementQuery(this, this);
		}
		else
			throw new OperationNotSupportedException("Unsupported query class: " + queryClass.getName());
	}

	private static class AppointmentFindDataElementQuery extends OutlookFindDataElementQuery
	{
		private final CalendarFolderConnection calendarFolderConnection;

		public AppointmentFindDataElementQuery(CalendarFolderConnection calendarFolderConnection, AbstractFolderConnection dataFolderConnection) {
			super(dataFolderConnection);
			this.calendarFolderConnection = calendarFolderConnection;
		}
		
		/**
		 * Build the Outlook search criteria for the current DataElement from the
		 * summary, start, end and location of its first event.
		 * @return the search criteria.
		 * @throws IOException 
		 * @throws DataFolderException 
		 */
		protected List getSearchCriteria() throws IOException
		{
			// Parse the supplied data to get at the properties of the event
			DataElement de = getDataElement();
			String charset = de.getContentType().getCharset();
			String ctype = de.getContentType().getName();
			com.soldetor.pim.Calendar calendar = null;
			InputStream in = null;
			try {
				in = de.getInputStream();
				// Without a declared charset, the parser is called with the stream and content
				// type only.
				if (charset == null)
					calendar = CalendarBuilderFactory.getInstance().parse(in, ctype);
				else {
					calendar = CalendarBuilderFactory.getInstance().parse(in, charset, ctype);
				}

				List q = new ArrayList();
				Event[] events = calendar.getEvents();

				// Data with no events yields an empty list, and only the first event is used when
				// there are several.
				if (events.length < 1)
					return q;

				// Event
				Event event = events[0];
				Property ps;
				// Embedded quotes are doubled inside the quoted value, so a summary of He said
				// "hi" becomes [Subject]="He said ""hi""".
				ps = event.getProperty("SUMMARY");
				if (ps != null) {
					String label = ps.getString();
					if (label != null && label.length() > 0)
						q.add("[Subject]=\"" + label.replaceAll("\"", "\"\"") + "\"");
				}

				ps = event.getProperty("DTSTART");
				if (ps != null) {
					try {
						// The time goes through Outlook's Start property so the filter text uses
						// Outlook's own date format; a runtime failure only logs and drops this
						// clause.
						Dispatch dispatch = getTempItem();
						long milliseconds = ps.getDate();
						// longToVariantTime turns epoch milliseconds into a fractional day count
						// shifted to local time.
						Dispatch.put(dispatch, "Start", new Variant(AbstractOutlookItem.longToVariantTime(milliseconds)));
						String dateTime = Dispatch.get(dispatch, "Start").toString();
						dateTime = removeSecondsHack(milliseconds, dateTime);

						q.add("[Start]=\"" + dateTime + "\"");
					}
					catch (RuntimeException e) {
						CalendarFolderConnection.LOG.error("Unexpected Exception", e);
					}
				}

				// The end time takes the same path as the start, through the item's End property.
				ps = event.getProperty("DTEND");
				if (ps != null) {
					try {
						Dispatch dispatch = getTempItem();
						long milliseconds = ps.getDate();
						Dispatch.put(dispatch, "End", new Variant(AbstractOutlookItem.longToVariantTime(milliseconds)));
						String dateTime = Dispatch.get(dispatch, "End").toString();
						dateTime = removeSecondsHack(milliseconds, dateTime);

						q.add("[End]=\"" + dateTime + "\"");
					}
					catch (RuntimeException e) {
						CalendarFolderConnection.LOG.error("Unexpected Exception", e);
					}
				}

				ps = event.getProperty("LOCATION");
				if (ps != null) {
					String label = ps.getString();
					if (label != null && label.length() > 0)
						q.add("[Location]=\"" + label.replaceAll("\"", "\"\"") + "\"");
				}
				return q;
			}
			catch (PIMException e) {
				// Parse failures surface as DataFolderException, with the PIM error as the cause.
				throw new DataFolderException("Failed to parse Calendar object", e);
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (IOException e) {
					}
				}
				// releaseTempItem is reached on every path, including the early return for no
				// events.
				releaseTempItem();
			}
		}

		/**
		 * Remove the seconds from the date time string as formatted by Outlook,
		 * keeping a trailing AM/PM marker.
		 */
		protected String removeSecondsHack(long milliseconds, String dateTime)
		{
			// Gives the seconds of the minute without zero padding, so 125000 ms gives "5".
			String seconds = Integer.toString((int)(milliseconds/1000 % 60));
			String upperCaseDateTime = dateTime.toUpperCase(); 
			// With no marker the last three characters are cut, so text ending 10:30:45 with 45
			// seconds becomes 10:30.
			if (dateTime.endsWith(seconds)) {
				return dateTime.substring(0, dateTime.length()-3);
			}
			if (upperCaseDateTime.endsWith(seconds+"AM")) {
				return dateTime.substring(0, dateTime.length()-5)+dateTime.substring(dateTime.length()-2);
			}
			if (upperCaseDateTime.endsWith(seconds+"PM")) {
				return dateTime.substring(0, dateTime.length()-5)+dateTime.substring(dateTime.length()-2);
			}
			// Text ending 10:30:45 PM drops ":45" and keeps the space and marker, giving 10:30 PM.
			if (upperCaseDateTime.endsWith(seconds+" AM")) {
				return dateTime.substring(0, dateTime.length()-6)+" "+dateTime.substring(dateTime.length()-2);
			}
			if (upperCaseDateTime.endsWith(seconds+" PM")) {
				return dateTime.substring(0, dateTime.length()-6)+" "+dateTime.substring(dateTime.length()-2);
			}
			// Markers of the default locale are tried only after the English ones, upper-cased to
			// match the upper-cased text.
			try {
				// Locale specific AM/PM markers
				DateFormatSymbols symbols = new DateFormatSymbols();
				String amStr = symbols.getAmPmStrings()[0].toUpperCase();
				String pmStr = symbols.getAmPmStrings()[1].toUpperCase();
				// Locale markers are tried after the English ones; the cut uses the marker's own
				// length.
				if (upperCaseDateTime.endsWith(seconds+amStr)) {
					return dateTime.substring(0, dateTime.length()-3-amStr.length())+dateTime.substring(dateTime.length()-amStr.length());
				}
				if (upperCaseDateTime.endsWith(seconds+pmStr)) {
					return dateTime.substring(0, dateTime.length()-3-pmStr.length())+dateTime.substring(dateTime.length()-pmStr.length());
				}
				if (upperCaseDateTime.endsWith(seconds+" "+amStr)) {
					return dateTime.substring(0, dateTime.length()-4-amStr.length())+" "+dateTime.substring(dateTime.length()-amStr.length());
				}
				if (upperCaseDateTime.endsWith(seconds+" "+pmStr)) {
					return dateTime.substring(0, dateTime.length()-4-pmStr.length())+" "+dateTime.substring(dateTime.length()-pmStr.length());
				}
			}
			catch (RuntimeException e) {
				CalendarFolderConnection.LOG.error("Unexpected Exception", e);
			}
			// Text matching no pattern comes back unchanged, seconds included.
			return dateTime;
		}
	}
}
