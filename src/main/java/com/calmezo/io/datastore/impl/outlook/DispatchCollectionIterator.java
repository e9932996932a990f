/*
 * Walks a COM collection property of an owner object by index, fetching one item ahead. The
 * constructor reads the collection and its Count once. hasNext asks the collection's Item method
 * for the next 1-based position and caches the result in next, which next() then hands to the
 * caller. close releases both the collection and any cached item, and it is also reached when the
 * walk ends or from finalize.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.util.NoSuchElementException;

public class DispatchCollectionIterator
{
    private int count;
    /**
     * Last index requested from the collection. It starts at 0 and is incremented before each Item
     * call, so the first request is Item(1).
     */
    private int pos;
    private Dispatch collection;
    private Dispatch next;

    private static final String COUNT = "Count";
    private static final String ITEM = "Item";

    public DispatchCollectionIterator(Dispatch collectionOwner, String collectionName)
    {
        // If the property is missing or null, count stays 0 and hasNext returns false without
        // calling the collection.
        Variant collectionVariant = Dispatch.get(collectionOwner, collectionName);
        if(collectionVariant != null && !collectionVariant.isNull())
        {
            collection = collectionVariant.toDispatch();
            if(collection != null)
            {
                Variant countVariant = Dispatch.get(collection, COUNT);
                if(countVariant != null && !countVariant.isNull())
                { count = countVariant.toInt(); }
            }
        }
    }

    public boolean hasNext()
    {
        if(next != null)
        { return true; }

        if(pos < count && collection != null)
        {
            pos++;
            Variant nextVariant = Dispatch.call(collection, ITEM, new Variant(pos));
            if(nextVariant != null && !nextVariant.isNull())
            {
                next = nextVariant.toDispatch();
                // An item without a Class property is treated like a null item. It ends the walk
                // and closes the iterator even when pos is still below count, so later items are
                // not visited.
                if(Dispatch.get(next, "Class") == null) // item has no Class property
                { next = null; }
            }
            boolean hasNext = (next != null);
            if(!hasNext)
            { close(); }

            return hasNext;
        }
        return false;
    }

    public Dispatch next()
    {
        if(!hasNext())
        { throw new NoSuchElementException(); }

        // Ownership of the returned Dispatch moves to the caller, who must release it. Clearing
        // next stops close from releasing an object the caller still uses.
        Dispatch localNextCopy = next;
        next = null;
        return localNextCopy;
    }

    public void close()
    {
        if(collection != null)
        {
            collection.release();
            collection = null;
        }

        if(next != null)
        {
            next.release();
            next = null;
        }
    }

    protected void finalize() throws Throwable
    {
        close();
        super.finalize();
    }
}
