/*
 * Filters a DispatchCollectionIterator down to the items a subclass accepts. hasNext pulls raw
 * items until match returns true, keeps that item in next, and releases each rejected one. next()
 * converts the kept item through bind and clears it. Running out of items or a COM failure closes
 * the iterator, after which hasNext always returns false.
 */
package com.calmezo.io.datastore.impl.outlook;

import com.jacob.com.ComException;
import com.jacob.com.Dispatch;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetIterator;

import java.util.NoSuchElementException;

public abstract class ItemSetDataSetIterator implements DataSetIterator
{
    /**
     * Matched item waiting to be bound by next(); null when nothing has been prefetched.
     */
    protected Dispatch next;
    protected DispatchCollectionIterator iterator;
    protected boolean closed;

    protected ItemSetDataSetIterator()
    {
        // Do nothing
    }

    public ItemSetDataSetIterator(DispatchCollectionIterator iterator) throws DataFolderException
    {
        if(iterator == null)
        { throw new IllegalArgumentException("Invalid iterator specified."); }
        this.iterator = iterator;
    }

    public Object next() throws DataFolderException
    {
        if(hasNext())
        {
            // bind runs before next is cleared. If bind throws, the same item is still cached and
            // is offered again by the next call to hasNext.
            Object object = bind(next);
            next = null;
            return object;
        }
        else
        { throw new NoSuchElementException(); }
    }

    public boolean hasNext() throws DataFolderException
    {
        if(closed)
        { return false; }

        if(next != null)
        { return true; }

        try
        {
            boolean found = false;
            while(!found)
            {
                if(!iterator.hasNext())
                {
                    // Exhausting the source closes this iterator, which also closes and drops the
                    // underlying collection iterator.
                    close();
                    break;
                }
                Dispatch item = null;
                item = iterator.next();
                found = match(item);

                if(found)
                { next = item; }
                else if(item != null)
                { item.release(); }
            }
        }
        catch(ComException ce)
        {
            // A COM failure closes the iterator before it is rethrown as DataFolderException, so
            // no collection stays held after the error.
            close();
            throw new DataFolderException(ce.getMessage(), ce);
        }

        return next != null;
    }

    /**
     * Called with each raw item in collection order; a true result stops the scan and makes that
     * item the next element.
     */
    public abstract boolean match(Dispatch item);

    public abstract Object bind(Object item) throws DataFolderException;

    public void close()
    {
        closed = true;
        if(iterator != null)
        {
            iterator.close();
            iterator = null;
        }
    }

    protected void finalize() throws Throwable
    {
        close();
        super.finalize();
    }
}
