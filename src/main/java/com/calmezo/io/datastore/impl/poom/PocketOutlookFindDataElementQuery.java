/*
 * Runs a find for items matching a DataElement in a Pocket Outlook folder and returns the matches
 * through a DataSetIterator. Subclasses supply the criteria strings. executeImpl sends
 * progressively shorter "and" conjunctions of those criteria to the folder's Items.Find and
 * FindNext, and keeps each distinct item id once. execute caches its wrapped iterator until that
 * iterator is exhausted or closed. The query registers with its folder connection when constructed
 * and unregisters in close. A temporary native item can be created on demand and later deleted
 * from the folder.
 */
package com.calmezo.io.datastore.impl.poom;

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
 * A find query.
 * 
 */
public abstract class PocketOutlookFindDataElementQuery implements FindDataElementQuery
{

    private static final Log LOG = LogManager.getLog("PocketOutlookFindDataElementQuery");

    private DataElement dataElement;
    private AbstractFolderConnection dataFolderConnection;
    private DataSetIterator currentDataSetIterator;
    private Dispatch tempItem;
    
    /**
     * Constructor.
     * @param dataFolderConnection
     */
    public PocketOutlookFindDataElementQuery(AbstractFolderConnection dataFolderConnection)
    {
        this.dataFolderConnection = dataFolderConnection;
        // Registration here pairs with unregister in close; a query that is never closed stays
        // registered with the connection.
        dataFolderConnection.register(this);
    }
    
    /**
     * Sets the DataElement to find.
     * @param dataElement
     */
    public void setDataElement(DataElement dataElement)
    {
        this.dataElement = dataElement;
    }

    protected DataElement getDataElement()
    {
        return this.dataElement;
    }
    
    /**
     * Gets the datafolder connection.
     * @return the datafolder connection
     */
    public DataFolderConnection getDataFolderConnection()
    {
        return this.dataFolderConnection;
    }

    /**
     * Returns the iterator of the last execution if it is still open,
     * otherwise runs the query again.
     */
    public final DataSetIterator execute() throws IOException
    {
        // Repeated calls return the same, possibly partly consumed, iterator rather than a fresh
        // run; QueryDataSetIterator clears this cache when it is exhausted or closed.
        if (currentDataSetIterator != null)
            return currentDataSetIterator;

        DataSetIterator dataSetIterator = new QueryDataSetIterator(executeImpl());
        currentDataSetIterator = dataSetIterator;

        return dataSetIterator;
    }
    
    /**
     * Executes a query based on the search criteria.
     * @return DataSetIterator of DataElements
     */
    public DataSetIterator executeImpl() throws IOException
    {
        // With no element set, the query returns every element of the connection instead of
        // searching.
        if (getDataElement() == null) {
            return this.dataFolderConnection.elements();
        }
        
        final List result = new ArrayList();
        Set ids = new HashSet();
        
        List searchCriteria = getSearchCriteria();

        Dispatch folder = ((PocketOutlookFolder)this.dataFolderConnection.getDataFolder()).getNativeFolder();
        Dispatch items = Dispatch.get(folder, "Items").toDispatch();

        if(LOG.isDebugEnabled()) LOG.debug("searchCriteria.size(): " + searchCriteria.size());
        
        // Tries the first n criteria, then n-1, down to 2: with criteria [a, b, c] it runs "a and
        // b and c", then "a and b". A single criterion is never sent, so fewer than two criteria
        // give an empty result.
        for (int i=searchCriteria.size();i>1;--i) {
            try {
		String query = buildQueryString(searchCriteria, i);
                if(LOG.isDebugEnabled()) LOG.debug("Query: " + query);

        		Variant itemVariant = Dispatch.call(items, "Find", new Variant(query));
        		boolean findNext = addItem(itemVariant, ids, result);

        		while(findNext) {
        		    itemVariant = Dispatch.call(items, "FindNext");
        		    findNext = addItem(itemVariant, ids, result);
                }
            }
            catch (RuntimeException rte)
            {
                // A failure in one pass is only logged, and the loop goes on to the next, shorter
                // query.
                LOG.error("Failed to execute query due to an unexpected exception.", rte);
            }
        }

        final Iterator i = result.iterator();

        return new DataSetIterator() {

            public Object next() throws IOException {
                // Native items are wrapped one at a time, as next is called, by the connection's
                // createDataElementImpl.
                return dataFolderConnection.createDataElementImpl((Dispatch)i.next());
            }

            public boolean hasNext() throws IOException {
                return i.hasNext();
            }

            public void close() {
            }
        };
    }
    
    
    /**
     * Closes the query and unregisters it from the connection.
     */
    public void close() throws IOException
    {
        // Closing the cached iterator also resets the cache, through QueryDataSetIterator.close.
        if (currentDataSetIterator != null)
            currentDataSetIterator.close();
        dataFolderConnection.unregister(this);
    }

    /**
     * Returns a list of search criteria.
     */
    protected abstract List getSearchCriteria() throws IOException;

    /**
     * Adds a single item to the search results.
     * @param itemVariant
     * @param ids
     * @param result
     * @return true if an item was found and the search should continue
     */
    private boolean addItem(Variant itemVariant, Set ids, List result)
    {
        boolean findNext = false;
        
        // A null result, an empty Variant or an item without a Class property marks the end of
        // Find/FindNext and stops the loop.
        if (itemVariant == null || itemVariant.isNull() || Dispatch.get(itemVariant.toDispatch(), "Class") == null) {
            findNext = false;
        } else {
            Dispatch item = itemVariant.toDispatch();
            String id = AbstractItem.getId(item);
            // An item already found by an earlier, longer query is released instead of added, so
            // results keep the order in which items were first found.
            if (!ids.contains(id)) {
                ids.add(id);
                result.add(item);
            }
            else {
                item.release();
            }
            findNext = true;
        }

        return findNext;
    }

    
    /**
     * Builds the query string criteria.
     * @param searchCriteria
     * @param elements
     * @return String
     */
    private String buildQueryString(List searchCriteria, int elements) {
        StringBuffer sb = new StringBuffer();
        
        for(int i=0;i<elements;++i) {
            sb.append(searchCriteria.get(i));
            if(i+1<elements) {
                sb.append(" and ");
            }
        }
        
        return sb.toString();
    }
    
    
    protected void releaseTempItem()
    {
        if (tempItem != null) {
            try {
                // The temporary item is removed from the folder first, then its COM reference is
                // released and the field is cleared.
                getDataFolderConnection().remove(AbstractItem.getId(tempItem), true);
                tempItem.release();
                tempItem = null;
            } catch (IOException e) {
                LOG.error("Failed to delete temporary item", e);
            }
        }
    }

    protected Dispatch getTempItem() throws DataFolderException
    {
        // Created once through the folder's Items.Add with the folder type, then reused until
        // releaseTempItem deletes it.
        if (tempItem == null) {
	    PocketOutlookFolder outlookFolder = (PocketOutlookFolder)dataFolderConnection.getDataFolder();
            Dispatch items = Dispatch.get(outlookFolder.getNativeFolder(), "Items").toDispatch();

            tempItem = Dispatch.call(items, "Add",
                        new Variant(outlookFolder.getFolderType())
                    ).toDispatch();
        }
        return tempItem;
    }

    /**
     * QueryDataSetIterator class.
     */
    private class QueryDataSetIterator implements DataSetIterator
    {

        private DataSetIterator dataSetIterator;
       
        /**
         * Constructor.
         * @param dataSetIterator wrapped iterator
         */
        public QueryDataSetIterator(DataSetIterator dataSetIterator)
        {
            this.dataSetIterator = dataSetIterator;
        }

        /**
         * @see DataSetIterator#next()
         */
        public Object next() throws IOException
        {
            try
            {
                return dataSetIterator.next();
            }
            catch (NoSuchElementException nsee)
            {
                // Closing on NoSuchElementException clears the cache, so the next execute runs the
                // query again.
                close();
                throw nsee;
            }
        }

        /**
         * @see DataSetIterator#hasNext()
         */
        public boolean hasNext() throws IOException
        {
            boolean hasNext = dataSetIterator.hasNext();
            // Exhaustion seen by hasNext clears the cached iterator, so the next execute starts a
            // fresh search.
            if (!hasNext)
                close();

            return hasNext;
        }

        /**
         * Closes the list.
         */
        public void close()
        {
            // Cleared before the inner close, so execute stops handing out this iterator even if
            // that close throws.
            currentDataSetIterator = null;
            dataSetIterator.close();
        }

    }

}
