package com.calmezo.io.datastore.impl.poom;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.util.NoSuchElementException;

/**
 * A DataSetIterator implementation that knows how to deal with
 * the fact that the records in a Window based DAO item set need
 * to be bound with their dispatch reference, in addition to their
 * result set index/id type pattern.
 *
 * todo: Maybe this should be merge back with the DataSetIterator implementation
 *       this was derived from.
 */
public abstract class ItemSetDataSetIterator implements DataSetIterator {

  private static final Log LOG = LogManager.getLog("ItemSetDataSetIterator");

  /** The next object to be returned when next()
   * or hasNext() is called. */
  protected Dispatch next;
  /** The windows item list.
   * The items in the list may contain null values. */
  protected Object /* Items */itemList;

  protected int itemsCnt;
  protected int itemsIdx;
  
  /** A flag indicating that the iterator is closed. */
  protected boolean closed;

  /** A flag indicating whether hasNext retrieves the first
   * object or the next one. This allows one set of code to
   * be written to advance the record. */
  protected boolean getFirst;

  protected ItemSetDataSetIterator() {
  }

  /**
   * The item count is read once at construction, so items added later are not seen by this
   * iterator.
   */
  public ItemSetDataSetIterator(Object itemList) throws DataFolderException {
    if (itemList == null)
      throw new IllegalArgumentException("Invalid list specified.");
    this.itemList = itemList;
    
    this.itemsCnt = Dispatch.get(itemList, "Count").toInt();
    // The native collection is 1-based, so indices run from 1 through Count inclusive.
    this.itemsIdx = 1; // This seems to be also a 1 based collection
  }

  /**
   * Each call consumes the element prefetched by hasNext and wraps it with bind.
   */
  public Object next() throws DataFolderException {
    if (hasNext()) {
      Object result;
      result = bind(next);
      next = null;
      return result;
    } else {
      throw new NoSuchElementException();
    }
  }

  /**
   * Prefetches at most one item. When the index passes Count, the iterator closes itself. Any
   * native error also closes it before being rethrown.
   */
  public boolean hasNext() throws DataFolderException {
    if (next != null) {
      // There is still one saved from last time
      return true;
    }
    // else
    try {
      Dispatch nextItem = null;
      if (this.itemsIdx <= this.itemsCnt) {
        nextItem = Dispatch.call(this.itemList, "Item", new Variant(this.itemsIdx)).toDispatch();  
      }
      if (nextItem != null) {
        next = nextItem;
        this.itemsIdx++;
      } else {
        // No more items.
        close();
      }
    } catch (Exception e) {
      close();
      throw new DataFolderException(e.getMessage(), e);
    }
    return next != null;
  }

  public abstract Object bind(Object row) throws DataFolderException;

  /**
   * Close this iterator and all associated resources.
   */
  public void close() {
    // The list is released here and nulled, so a second close, for example from finalize,
    // does not call release again.
    if (itemList != null) {
      ((Dispatch)itemList).release();
      itemList = null;
    }
    closed = true;
  }

  protected void finalize() throws Throwable {
    close();
    super.finalize();
  }
}
