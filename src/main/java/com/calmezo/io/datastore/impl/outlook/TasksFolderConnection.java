/*
 * Connects a native task folder to the generic data store layer: native items are wrapped as
 * TaskItem, the folder reports the task object class, and the only query it builds is a find
 * query. That query reads the element's content as a calendar, takes its first to-do and turns the
 * summary, due date, start date, priority and status into filter strings such as [Subject]="...".
 * Date values go through a temporary native item, so the filter holds the date text that the
 * native side itself produces.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.soldetor.pim.Calendar;
import com.soldetor.pim.CalendarBuilderFactory;
import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.calendar.ToDo;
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
import java.util.ArrayList;
import java.util.List;

class TasksFolderConnection extends AbstractFolderConnection implements DataFolderConnection {
    private static final Log LOG = LogManager.getLog("TasksFolderConnection");

    public TasksFolderConnection(
        final DataFolder dataFolder
        , final String remoteDataStoreURI
    ) {
        super(dataFolder, remoteDataStoreURI);
    }

    /**
     * Called to wrap a native task object; the argument is passed unchanged to TaskItem.
     */
    public DataElement createDataElementImpl(Object nativeItem)
    throws IOException {
       return new TaskItem(this, nativeItem);
    }

    public int getObjectClass() {
        return Outlook.OlObjectClass.olTask;
    }

    /**
     * Only FindDataElementQuery itself yields a query; any other class ends in an exception.
     */
    public DataSetQuery createDataSetQuery(Class queryClass)
    throws IOException {
        if (queryClass.isAssignableFrom(DataSetQuery.class)) {
            throw new IllegalArgumentException("Not a DataSetQuery class");
        } else if (queryClass == FindDataElementQuery.class) {
            // The same connection is passed twice: once as the typed task connection the query
            // keeps, and once as the base connection its parent class needs.
            return new TaskFindDataElementQuery(this, this);
        } else {
            throw new OperationNotSupportedException("Unsupported query class: " + queryClass.getName());
        }

    }

    /**
     * Builds the search filter used to find a stored task that matches a given element.
     */
    private static class TaskFindDataElementQuery extends OutlookFindDataElementQuery {

        private final TasksFolderConnection tasksFolderConnection;
        public TaskFindDataElementQuery(
            final TasksFolderConnection tasksFolderConnection
            , final AbstractFolderConnection dataFolderConnection
        ) {
            super(dataFolderConnection);
            this.tasksFolderConnection = tasksFolderConnection;
        }

        /**
         * Reads the element as a calendar and returns one filter string for each usable to-do
         * property. Properties that are absent, empty or fail to convert are left out, so the list
         * may be empty.
         */
        protected List getSearchCriteria()
        throws IOException {

            final DataElement dataElement = getDataElement();

            final String charset = dataElement.getContentType().getCharset();
            final String mime = dataElement.getContentType().getName();

            Calendar calendar = null;

            InputStream dataElementInputStream = null;
            try {
                dataElementInputStream = dataElement.getInputStream();
                // Without a charset the stream is parsed with only the MIME type name; otherwise
                // the charset is passed as well.
                if (charset == null) {
                    calendar = CalendarBuilderFactory.getInstance()
                        .parse(dataElementInputStream, mime);
                } else {
                    calendar = CalendarBuilderFactory.getInstance()
                        .parse(dataElementInputStream, charset, mime);
                }

                final List searchCriteria = new ArrayList();
                final ToDo[] todos = calendar.getToDos();
                // A calendar with no to-do gives an empty criteria list rather than an error, and
                // when there are several to-dos only the first is used.
                if (todos.length < 1) {
                    return searchCriteria;
                }

                final ToDo todo = todos[0];
                Property property = null;

                property = todo.getProperty("SUMMARY");
                if (property != null) {
                    String value = property.getString();
                    if (value != null && value.length() > 0) {
                        // Double quotes inside the summary are doubled so the value stays
                        // within the quoted filter string.
                        searchCriteria.add("[Subject]=\"" + value.replaceAll("\"", "\"\"") + "\"");
                    }
                }

                property = todo.getProperty("DUE");
                if (property != null) {
                    try {
                        // The due date is written into a temporary native item and read back, so
                        // the filter holds the date in the item's own text form. A runtime failure
                        // in this round trip drops only this criterion.
                        final Dispatch tempNativeItem = getTempItem();
                        Dispatch.put(tempNativeItem, "DueDate"
                            , new Variant(AbstractOutlookItem.longToVariantTime(
                            property.getDate())));
                        String value = 
                            Dispatch.get(tempNativeItem, "DueDate").toString();
                        searchCriteria.add("[DueDate]=\"" + value + "\"");
                    } catch (RuntimeException rte) {
                        LOG.error("Unexpected Exception", rte);
                    }
                }

                // The start date is handled the same way as the due date, using the StartDate
                // field.
                property = todo.getProperty("DTSTART");
                if (property != null) {
                    try {
                        final Dispatch tempNativeItem = getTempItem();
                        Dispatch.put(tempNativeItem, "StartDate"
                            , new Variant(AbstractOutlookItem.longToVariantTime(
                            property.getDate())));
                        String value = 
                            Dispatch.get(tempNativeItem, "StartDate").toString();
                        searchCriteria.add("[StartDate]=\"" + value + "\"");
                    } catch (RuntimeException rte) {
                        LOG.error("Unexpected Exception", rte);
                    }

                }

                property = todo.getProperty("PRIORITY");
                if (property != null) {
                    try {
                        // PRIORITY must be an integer. A value such as 1 is mapped through
                        // priorityToImportance to the Importance number used in the filter, and a
                        // non-numeric value is logged and skipped.
                        int value = Integer.parseInt(property.getString());
                        searchCriteria.add("[Importance]="
                            + AbstractOutlookItem.priorityToImportance(value));
                    } catch (NumberFormatException nfe) {
                        LOG.error("Invalid Number", nfe);
                    }
                }

                property = todo.getProperty("STATUS");
                if (property != null) {
                    try {
                        int value = AbstractOutlookItem.calStatusToOutlookStatus(
                            property.getString());
                        // A result of -1 means the status text has no match, so no Status
                        // criterion is added.
                        if (value != -1) {
                            searchCriteria.add("[Status]=" + value);
                        }
                    } catch (NumberFormatException nfe) {
                        LOG.error("Invalid Number", nfe);
                    }
                }

                return searchCriteria;
            } catch (PIMException pime) {
                // Parse failures are rethrown as DataFolderException, so callers see a data store
                // error.
                throw new DataFolderException(
                    "Failed to parse Calendar object", pime);
            } finally {
                // The stream is closed and the temporary item released on every path, including
                // the early return when there is no to-do; a failure to close is ignored.
                if (dataElementInputStream != null) {
                    try {
                        dataElementInputStream.close();
                    } catch (IOException ioe) {}
                }
                releaseTempItem();
            }
        }
    }    
}
