/*
 * Links the task folder to the datastore layer: it wraps native items as TaskItem elements,
 * reports the task item type, and supplies a find query for matching tasks. The query parses the
 * element's bytes, takes the first to-do, and builds one filter expression each for subject, due
 * date, start date and priority, where present. Dates are formatted by writing them to a temporary
 * native item and reading them back. That temporary item is released in a finally block, including
 * on early return and on parse failure.
 */
package com.calmezo.io.datastore.impl.poom;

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
import java.util.ArrayList;
import java.util.List;

class TasksFolderConnection extends AbstractFolderConnection implements DataFolderConnection {

	private static final Log LOG = LogManager.getLog("TasksFolderConnection");
	
	/*----- Constructors -------------------------------------------------------------------------*/

	public TasksFolderConnection(DataFolder dataFolder, String remoteDataStoreURI) {
		super(dataFolder, remoteDataStoreURI);
	}

	/*----- AbstractFolderConnection Methods -----------------------------------------------------*/

	public DataElement createDataElementImpl(Object nativeItem) throws IOException {
		// Each native item, or null for a new element, is wrapped in a new TaskItem bound to this
		// connection.
		return new TaskItem(this, nativeItem);
	}

	/*----- PocketOutlookFolder Methods ----------------------------------------------------------*/

	public int getItemType() {
		// task item type
		return PocketOutlook.OlItemType.olTaskItem;
	}

	/*----- DataFolder Methods -------------------------------------------------------------------*/

	public DataSetQuery createDataSetQuery(Class queryClass) throws IOException {
		// Rejects DataSetQuery itself and its supertypes. Only FindDataElementQuery is supported.
		if (queryClass.isAssignableFrom(DataSetQuery.class)) {
			throw new IllegalArgumentException("Not a DataSetQuery class");
		} else  if (queryClass.equals(FindDataElementQuery.class)) {
			return new TaskFindDataElementQuery(this, this);
		} else {
			throw new OperationNotSupportedException("Unsupported query class: " + queryClass.getName());
		}
	}

	private static class TaskFindDataElementQuery extends PocketOutlookFindDataElementQuery {

		private final TasksFolderConnection connection;
		
		public TaskFindDataElementQuery(TasksFolderConnection connection, AbstractFolderConnection dataFolderConnection) {
			super(dataFolderConnection);
			
			this.connection = connection;
		}

		protected List getSearchCriteria() throws IOException {
			DataElement dataElement = getDataElement();

			// The charset decides which parse overload is used; the MIME type name is passed as
			// the format argument.
			String charset = dataElement.getContentType().getCharset();
			String mime = dataElement.getContentType().getName();
			Calendar calendar = null;
			try {
				if (charset == null) {
					calendar = CalendarBuilderFactory.getInstance().parse(dataElement.getInputStream(), mime);
				} else {
					calendar = CalendarBuilderFactory.getInstance().parse(dataElement.getInputStream(), charset, mime);
				}
				List searchCriteria = new ArrayList();
				
				ToDo[] todos = calendar.getToDos();
				// Without a to-do the list is empty, and the finally block still releases the
				// temporary item.
				if (todos.length < 1) {
					return searchCriteria;
				}
				ToDo todo = todos[0];
				
				Property summaryProperty = todo.getProperty("SUMMARY");
				if (summaryProperty != null) {
					String summary = summaryProperty.getString();
					if (summary != null && summary.length() > 0) {
						// Example: the summary Buy "milk" becomes [Subject]="Buy ""milk""".
						searchCriteria.add("[Subject]=\"" + quoteFilterString(summary) + "\"");
					}
				}
	
				Property dueProperty = todo.getProperty("DUE");
				if (dueProperty != null) {
					try {
						// Round-tripping the date through a native item gives the item's own text
						// form of the date for the filter; a runtime failure is logged and only
						// this criterion is dropped.
						Dispatch taskItem = getTempItem();
						Dispatch.put(taskItem, "DueDate", new Variant(AbstractItem.longToVariantTime(dueProperty.getDate())));
						String due = Dispatch.get(taskItem, "DueDate").toString();
						searchCriteria.add("[DueDate]=\"" + due + "\"");
					} catch (RuntimeException rte) {
						LOG.error("Unexpected Exception", rte);
					}
				}
	
				Property dtstartProperty = todo.getProperty("DTSTART");
				if (dtstartProperty != null) {
					try {
						Dispatch taskItem = getTempItem();
						Dispatch.put(taskItem, "StartDate", new Variant(AbstractItem.longToVariantTime(dtstartProperty.getDate())));
						String dtstart = Dispatch.get(taskItem, "StartDate").toString();
						searchCriteria.add("[StartDate]=\"" + dtstart + "\"");
					} catch (RuntimeException rte) {
						LOG.error("Unexpected Exception", rte);
					}
				}
	
				Property priorityProperty = todo.getProperty("PRIORITY");
				if (priorityProperty != null) {
					try {
						// Example: PRIORITY 1 adds [Importance]=2; non-numeric text is logged and
						// adds nothing.
						int priority = Integer.parseInt(priorityProperty.getString());
						searchCriteria.add("[Importance]=" + this.priorityToImportance(priority));
					} catch (NumberFormatException e) {
						LOG.error("Invalid Number", e);
					}
				}
	
				return searchCriteria;
			} catch (PIMException e) {
				// Parse errors reach the caller as DataFolderException with the cause attached.
				throw new DataFolderException("Failed to parse Calendar object", e);
			} finally {
				releaseTempItem();
			}
		}
		
		/**
		 * Doubles every double quote so the value can sit inside a quoted filter string.
		 */
		private static String quoteFilterString(String value) {
			StringBuffer sb = new StringBuffer(value.length());
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (c == '"') {
					sb.append('"');
				}
				sb.append(c);
			}
			return sb.toString();
		}

		/**
		 * Uses the same mapping as TaskItem.mapCalendarToItem, so the filter matches the
		 * importance written on import.
		 */
		private int priorityToImportance(int priority) {
			switch (priority) {
				case 0:
					return 1; // normal
				case 1:
					return 2; // high
				case 2:
					return 1; // normal
				default:
					return 0; // low
			}
		}
	}


}
