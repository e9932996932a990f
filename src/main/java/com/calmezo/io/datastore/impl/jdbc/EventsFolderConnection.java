/*
 * Serves the events folder of the JDBC data store: it creates EventItem objects and names
 * TABLE_EVENTS as its table. New items are registered with this connection, and stored ones are
 * built from result-set rows. Lookups go through createDataSetQuery, which only hands out a
 * FindEventQuery. That query parses the element to be found as a calendar and turns the first
 * event's SUMMARY and LOCATION into SQL equality fragments.
 */
package com.calmezo.io.datastore.impl.jdbc;

import com.soldetor.pim.Calendar;
import com.soldetor.pim.CalendarBuilderFactory;
import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.calendar.Event;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC folder connection for events. Objects returned by this are of
 * type {@link EventItem}.
 */
public class EventsFolderConnection extends JDBCDataFolderConnection {

  private static final Log LOG = LogManager.getLog("JDBC-EventsFolderConnection");
  


  public EventsFolderConnection(DataFolder dataFolder, String remoteDataStoreURI, String username, String password) {

    super(dataFolder, remoteDataStoreURI, username, password);

  }

  /**
   * 
   * @see com.calmezo.io.datastore.DataFolderConnection#createDataElement()
   */
  public DataElement createDataElement() {
    EventItem result = new EventItem(this);
    // Registration pairs with close(), which unregisters the element.
    register(result);
    return (result);
  }

  /**
   * 
   * @see com.calmezo.io.datastore.DataFolderConnection#createDataElement(java.lang.String)
   */
  public DataElement createDataElement(String localId) {
    // The local id is ignored; the element gets an id only when setContent first inserts it.
    return (createDataElement());
  }

  public JDBCDataElement createDataElementImpl(ResultSet resultSet) throws SQLException {
    // Used for stored rows; the row must carry the id in column 1 and the content in column 3.
    return (new EventItem(resultSet, this));
  }

  /**
   * @see com.calmezo.io.datastore.DataFolderConnection#createDataSetQuery(java.lang.Class)
   */
  public DataSetQuery createDataSetQuery(Class queryClass) throws IOException {
    // Rejects DataSetQuery itself and any of its supertypes such as Object, since isAssignableFrom
    // is true for them; the exception message is empty.
    if (queryClass.isAssignableFrom(DataSetQuery.class)) { throw new IllegalArgumentException(""); }
    
    // Only the exact class FindDataElementQuery passes, so its subclasses are refused too.
    if (queryClass != FindDataElementQuery.class) { throw new OperationNotSupportedException("Illegal query class: "+queryClass.getName()); }

    return( new FindEventQuery(this,this) );
  }

  public String getTableName() {
    return(DatabaseTables.TABLE_EVENTS);
  }

  private static class FindEventQuery extends JDBCFindDataElementQuery {

	private final EventsFolderConnection eventsFolderConnection;
	
	  public FindEventQuery(EventsFolderConnection eventsFolderConnection, JDBCDataFolderConnection dataFolderConnection) {
      super(dataFolderConnection);
      this.eventsFolderConnection = eventsFolderConnection;
    } 

    public int getMinSearchCriteria() {
      return( 1 );
    }

    /**
     * Builds at most two fragments from the query element, Subject and Location equality tests,
     * each value escaped through the data store connection. For a SUMMARY of Team sync the entry
     * has the form Subject = '<escaped value>'. The list is empty when the calendar has no events
     * or both properties are missing or empty.
     */
    protected List getSearchCriteria(Connection connection) throws IOException {
      try {
        JDBCDataStoreConnection dataStoreConnection = (JDBCDataStoreConnection)getDataFolderConnection().getDataFolder().getDataStoreConnection();
        List   result = null;
        DataElement inputElement = getDataElement();
        // The element's own charset and MIME type drive the parse, unlike EventItem, which fixes
        // text/x-vCalendar.
        String charset = inputElement.getContentType().getCharset();
        String mime = inputElement.getContentType().getName();
        Calendar tmpCalendar = null;
        InputStream stream = null;
        try {
                stream = inputElement.getInputStream();
          if (charset == null) {
            tmpCalendar = CalendarBuilderFactory.getInstance().parse(stream, mime);
          } else {
            tmpCalendar = CalendarBuilderFactory.getInstance().parse(stream, charset, mime);
          }
          
          result = new ArrayList();
          Event[] events = tmpCalendar.getEvents();
          // An empty list is returned rather than null, so the caller sees zero criteria.
          if (events.length < 1) return (result);
               
          Event currentEvent = events[0];
          Property tmpProperty = currentEvent.getProperty("SUMMARY");
          if (tmpProperty != null) {
                 String value = tmpProperty.getString();
                if ((value != null) && ( value.length() > 0 ))
                    result.add("Subject = '"+dataStoreConnection.escapeSQLString(connection,value)+"'");
          }
          
          tmpProperty = currentEvent.getProperty("LOCATION");
          if (tmpProperty != null) {
                 String value = tmpProperty.getString();
                  if ((value != null) && ( value.length() > 0 ))
                   result.add("Location = '"+dataStoreConnection.escapeSQLString(connection,value)+"'");
          }
    
        } catch (PIMException pe) {
          throw new DataFolderException("Failed to parse Event object", pe);
      } finally {
                // The stream is closed on every path, and a failure to close is dropped so it
                // cannot replace the parse result or the exception already thrown.
                if (stream != null) {
                        try {
                                stream.close();
                        } catch (IOException e) {
                                // ignored
                        }
                }
          }
        return( result);
      } catch ( SQLException sqle ) {
        LOG.error("Failed to escape query value", sqle);
        throw(new DataFolderException("Failed to escape query value", sqle));
      }
    }
    
  } 

}
