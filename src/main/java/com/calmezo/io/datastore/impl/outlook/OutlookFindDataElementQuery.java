package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The base class used by the sub classes to implement the functionality
 * to perform "find query" functionality.
 */
public abstract class OutlookFindDataElementQuery
	implements FindDataElementQuery {

	private static final Log LOG = LogManager.getLog("OutlookFindDataElementQuery");

	/**
	 * The element to be used for the query
	 */
	private DataElement dataElement;

	/**
	 * The DataFolderConnection on which the query is performed.
	 * This DataFolderConnection is needed to retrieve the object
	 * representing the the DataFolder.
	 */
	private AbstractFolderConnection dataFolderConnection;

	/**
	 * The DataSetIterator as returned by the last call to execute().
	 */
	private DataSetIterator currentDataSetIterator;

	/**
	 * The temporary item, created on demand by getTempItem().
	 */
	private Dispatch tempItem;

	/**
	 * Creates the query and registers it with the given DataFolderConnection.
	 *
	 * @param dataFolderConnection
	 *            The DataFolderConnection on which the query is performed
	 *
	 */
	public OutlookFindDataElementQuery(AbstractFolderConnection dataFolderConnection) {
		this.dataFolderConnection = dataFolderConnection;
		dataFolderConnection.register(this);
	}

	/* (non-Javadoc)
	 * @see com.calmezo.io.datastore.FindDataElementQuery#setDataElement(com.calmezo.io.datastore.DataElement)
	 */
	public void setDataElement(DataElement dataElement) {
		this.dataElement = dataElement;
	}

	/**
	 * @return The DataElement to be matched.
	 */
	protected DataElement getDataElement() {
		return dataElement;
	}

	/* (non-Javadoc)
	 * @see com.calmezo.io.datastore.FindDataElementQuery#getDataFolderConnection()
	 */
	public DataFolderConnection getDataFolderConnection() {
		return dataFolderConnection;
	}

	/* (non-Javadoc)
	 * @see com.calmezo.io.datastore.FindDataElementQuery#execute()
	 */
	public final DataSetIterator execute() throws IOException {
		// Repeated calls return the same iterator until it is exhausted or closed, so execute()
		// does not query Outlook again while a result is still in use.
		if (currentDataSetIterator != null) {
			return currentDataSetIterator;
		}

		// The wrapper clears currentDataSetIterator on exhaustion or close, which lets the next
		// execute() run a fresh query.
		DataSetIterator dataSetIterator = new QueryDataSetIterator(executeImpl());

		currentDataSetIterator = dataSetIterator;

		return currentDataSetIterator;
	}

	/**
	 * Uses the search criteria provided by the subclass to obtain the results.
	 * Without a DataElement all elements of the folder are returned.
	 * 
	 * @return DataSetIterator
	 *            The results matching the filter criteria specified in the
	 *            Object as given in the setDataElement() call.
	 * @throws IOException
	 */
	public DataSetIterator executeImpl() throws IOException {
		// Without a DataElement there is nothing to match, so the whole folder is returned
		// unfiltered.
		if (getDataElement() == null) {
			return this.dataFolderConnection.elements();
		}

		List result = new ArrayList();

		// Item ids already collected; a later pass with fewer restrictions finds the earlier
		// matches again, and this set keeps them out of the result a second time.
		Set ids = new HashSet();

		List searchCriteria = getSearchCriteria();

		Dispatch folder = ((OutlookFolder) dataFolderConnection.getDataFolder()).getNativeFolder();
		Dispatch items = Dispatch.get(folder, "Items").toDispatch();

		// Start with the query that combines all restrictions, and
		// continue with fewer restrictions on each pass, skipping any
		// items already found; the last query combines two restrictions.

		if (LOG.isDebugEnabled()) {
			LOG.debug("searchCriteria.size(): " + searchCriteria.size());
		}

		// With n criteria the passes use the first n, n-1, ... 2 criteria, so 4 criteria give 3
		// queries. With fewer than two criteria no query runs and the result is empty.
		for (int i = searchCriteria.size(); i > 1; i--) {
			try {
				String query = buildQueryString(searchCriteria, i);

				if (LOG.isDebugEnabled()) {
					LOG.debug("Query: " + query);
				}

				// The Find method returns the first found result
				Variant itemVariant = Dispatch.call(items, "Find", new Variant(query));
				// A null or class-less result from Find means no match, so FindNext is never
				// called for that pass.
				boolean findNext = addItem(itemVariant, ids, result);
				while (findNext) {
					// Successive calls to the FindNext method will return succesive
					// results, as long as these are not 'null'
					itemVariant = Dispatch.call(items, "FindNext");
					findNext = addItem(itemVariant, ids, result);
				}
			} catch (RuntimeException rte) {
				// A failing pass is logged and skipped, so the remaining passes with fewer
				// restrictions still run and the partial result is returned.
				LOG.error("Failed to execute query due to an unexpected exception.", rte);
			}
		}

		// Captured before the anonymous iterator is built; the items are wrapped as DataElements
		// lazily, one per next() call.
		final Iterator i = result.iterator();

		return new DataSetIterator() {
			public Object next() throws IOException {
				return dataFolderConnection.createDataElementImpl((Dispatch) i.next());
			}

			public boolean hasNext() throws IOException {
				return i.hasNext();
			}

			public void close() {
			}
		};
	}

	/* (non-Javadoc)
	 * @see com.calmezo.io.datastore.FindDataElementQuery#close()
	 */
	public void close() throws IOException {
		// Closing the iterator also clears currentDataSetIterator through
		// QueryDataSetIterator.close().
		if (currentDataSetIterator != null) {
			currentDataSetIterator.close();
		}
		
		// Notify the folder connection we are closing, so it can remove us
		// from its registered queries
		this.dataFolderConnection.unregister(this);
	}

	/**
	 * Retrieve the search criteria to be passed as a query to Outlook
	 * @return List A list of strings, each one used to perform a search over
	 *               Outlook
	 * @throws IOException
	 */
	protected abstract List getSearchCriteria() throws IOException;

	/**
	 * Checks the result of one search over Outlook. A valid result is any result different
	 * from <code>null</code> and also different from a a dispatch that does not have field
	 * <code>Class</code>.
	 * 
	 * @param itemVariant
	 * @param ids Is a list containing all the results found. The ids of the
	 * items that compose these results is set to <code>ids</code>.
	 * @param result List containing each result found.
	 * @return <code>true</code> if the result is a valid object and need further
	 * processing, <code>false</code> otherwise.
	 */
	private boolean addItem(Variant itemVariant, Set ids, List result) {
		// Returns false only when the search is exhausted, so a duplicate still lets FindNext
		// continue.
		boolean findNext = true;
		if (itemVariant != null) {
			if (itemVariant.isNull() == false) {
				// A Dispatch without a Class value is treated as the end of the results, the same
				// as a null Variant.
				if (Dispatch.get(itemVariant.toDispatch(), "Class") != null) {
					Dispatch item = itemVariant.toDispatch();
					String id = AbstractOutlookItem.getId(item);
					if (ids.contains(id) == false) {
						ids.add(id);
						result.add(item);
					} else {
						// A duplicate is not kept, so its Dispatch is released here; kept items
						// stay referenced by the result list.
						item.release();
					}
				} else {
					findNext = false;
				}
			} else {
				findNext = false;
			}
		} else {
			findNext = false;
		}
		return findNext;
	}

	/**
	 * Combines the search criteria items into a valid query. <code>elements</code>
	 * defines until which element the search criteria should be used, starting
	 * at <code>0</code>.
	 * For each search criteria item, an "and" operator is appended. Therefore a
	 * number of <code>n</code> items will produce <code>n - 1</code> "and"
	 * operators.
	 * @param searchCriteria
	 * @param elements
	 * @return The generated query.
	 */
	private String buildQueryString(List searchCriteria, int elements) {
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < elements; i++) {
			sb.append(searchCriteria.get(i));

			// The separator is added only between terms, so 3 criteria give "a and b and c".
			if (i + 1 < elements) {
				sb.append(" and ");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Deletes the temporary item, releases it and sets the reference to
	 * <code>null</code>.
	 */
	protected void releaseTempItem() {
		if (tempItem != null) {
			try {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Will delete temporary Item");
				}
				// Delete removes the item from Outlook; failures are only logged so the local
				// reference is still released below.
				Dispatch.callSub(tempItem, "Delete");
				if (LOG.isDebugEnabled()) {
					LOG.debug("Deleted temporary item");
				}
			} catch (RuntimeException rte) {
				LOG.error("Failed to delete temporary item", rte);
			} finally {
				// Released and cleared in finally so the next getTempItem() creates a new item
				// even after a failed delete.
				tempItem.release();
				tempItem = null;
			}
		}
	}
	
	/**
	 * Create a new Item of the type of the DataFolder this query is
	 * performed on. The Item is created only once and used internally
	 * by this query until releaseTempItem() is called.
	 *
	 * @throws DataFolderException
	 */
	protected Dispatch getTempItem() throws DataFolderException { 
		// Created lazily once per query and reused until releaseTempItem().
		if (tempItem == null) {
			OutlookFolder outlookFolder = (OutlookFolder)dataFolderConnection.getDataFolder();
			Dispatch application = Dispatch.get(outlookFolder.getNativeFolder(), "Application").toDispatch();
			// Create a new item
			tempItem = Dispatch.call(application, "CreateItem", new Variant(outlookFolder.getFolderType())).toDispatch();
			// The Application Dispatch is only needed for CreateItem and is released at once; the
			// created item is kept.
			application.release();
		}
		return tempItem;
	}

	/**
	 * The actual DataSetIterator object used to traverse the elements
	 */
	private class QueryDataSetIterator implements DataSetIterator {

		private DataSetIterator dataSetIterator;

		/**
		 * The actual constructor receiving the underlying DataSetIterator
		 *
		 * @param dataSetIterator The underlying DataSetIterator
		 */
		public QueryDataSetIterator(DataSetIterator dataSetIterator) {
			this.dataSetIterator = dataSetIterator;
		}

		/* (non-Javadoc)
		 * @see com.calmezo.io.datastore.DataSetIterator#next()
		 */
		public Object next() throws IOException {
			try {
				return dataSetIterator.next();
			} catch (NoSuchElementException nsee) {
				// Closing on NoSuchElementException keeps the query's state in step when a caller
				// reads past the end without checking hasNext().
				close();
				throw nsee;
			}
		}

		/* (non-Javadoc)
		 * @see com.calmezo.io.datastore.DataSetIterator#hasNext()
		 */
		public boolean hasNext() throws IOException {
			boolean hasNext = dataSetIterator.hasNext();

			if (!hasNext) {
				// Exhaustion closes the iterator, so a later execute() on the same query runs a
				// new search.
				close();
			}

			return hasNext;
		}

		/* (non-Javadoc)
		 * @see com.calmezo.io.datastore.DataSetIterator#close()
		 */
		public void close() {
			// Cleared first so the query no longer hands out this iterator even if closing the
			// underlying iterator fails.
			currentDataSetIterator = null;

			dataSetIterator.close();
		}
	}
}
