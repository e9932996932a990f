package com.soldetor.uia.datastore;

/**
 * An <code>DataIterator</code> allows access to the
 * elements of a <code>DataStore</code>, one at a time.  The
 * iteration is unidirectional, traversing the store from
 * beginning to end.  This interface can be used in place
 * of a java.util.Iterator.
 *
 */
public interface DataIterator
{
    /**
     * Returns the next element in the iteration.
     * @return Returns the next element in the iteration.
     * @exception DataFolderNotOpenException if DataStore was closed
     * before call to next().
     */
    public Object next() throws DataFolderNotOpenException;

    /**
     * Returns <code>true</code> if the iteration has more elements.
     * (In other words, returns <code>true</code> if next() will
     * return an element rather than throwing an exception.)
     *
     * @return <code>true</code> if the iterator has more elements.
     * @exception DataFolderNotOpenException if DataStore was closed
     * before call to hasNext().
     */
    public boolean hasNext() throws DataFolderNotOpenException;

    /**
     * This method is called when you wish to close
     * this iterator when processing has completed. This allow
     * the iterator to release any locks that it is maintaining.
     * Connection information, if relevant, will also be released.
     * <br>  This method is an extension not defined within
     * java.util.Iterator, but expected by data stores.
     *
     * @see java.util.Iterator
     */
    public void close();
}
