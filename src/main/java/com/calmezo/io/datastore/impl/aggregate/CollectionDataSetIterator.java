/*
 * Adapts a collection's iterator to DataSetIterator: next and hasNext pass straight through to it,
 * and close has nothing to release.
 */
package com.calmezo.io.datastore.impl.aggregate;

import com.calmezo.io.datastore.DataSetIterator;

import java.util.Collection;
import java.util.Iterator;

/**
 * A DataSetIterator over the elements of a collection.
 */
public class CollectionDataSetIterator
				implements
					DataSetIterator
{
	private Iterator iterator;
	
	public CollectionDataSetIterator(Collection collection)
	{
		this.iterator = collection.iterator();
	}
	
	public Object next()
	{
		return iterator.next();
	}
	
	public boolean hasNext()
	{
		return iterator.hasNext();
	}
	
	public void close()
	{
	}
}
