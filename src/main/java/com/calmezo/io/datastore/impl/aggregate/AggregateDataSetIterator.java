package com.calmezo.io.datastore.impl.aggregate;

import com.calmezo.io.datastore.DataSetIterator;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * The DataSetIterator for aggregations of DataFolderConnections 
 * 
 */
public class AggregateDataSetIterator implements DataSetIterator
{
  private DataSetIterator[] dataSetIterators;
  private int pos;
  
  
  public AggregateDataSetIterator(DataSetIterator[] dataSetIterators)
  {
    this.dataSetIterators = dataSetIterators;
    
    // Requires at least one iterator, because hasNext() always reads the current position.
    if (dataSetIterators == null || dataSetIterators.length == 0)
    {
      throw new IllegalArgumentException();
    }
  }
  
  
  /**
   * Gets the next element from the datasets.
   */
  public Object next()
    throws IOException
  {
    if (!hasNext())
    {
      throw new NoSuchElementException();
    }

    return this.dataSetIterators[this.pos].next();
  }
  
  
  /**
   * Tests if there are more elements to come
   */
  public boolean hasNext()
    throws IOException
  {
    // This advances past empty sets. For example, with sets holding 0, 0 and 2 items, the first
    // call moves pos to 2 and returns true. pos never passes the last index, so repeated calls at
    // the end stay safe.
    boolean hasNext = this.dataSetIterators[this.pos].hasNext();
    
    // the current set is exhausted: move on to the next set, if there is one
    if (!hasNext && this.pos + 1 < this.dataSetIterators.length)
    {
      this.pos++;
      return hasNext();
    }
    
    return hasNext;
  }
  
  
  
  /**
   * Closes this iterator and all its subsets
   */
  public void close()
  {
    for (int i = 0; i < this.dataSetIterators.length; i++)
    {
      try
      {
        this.dataSetIterators[i].close();
      }
      catch (Exception e) {}
    }
  }
}
