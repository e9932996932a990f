/*
 * Presents several wrapped folder connections as one connection. Bookkeeping calls (remote content
 * type, id maps, sync anchors, clearing of change lists, close) go to every wrapped connection in
 * array order. Lookups, remove and archive try the connections in order and stop at the first one
 * that does not answer with InvalidElementIDException. Set queries (elements, changed, added,
 * deleted ids and proxy-based queries) collect one iterator per wrapped connection and chain them
 * through AggregateDataSetIterator. New elements are AggregateDataElement instances bound to this
 * connection, which pick their wrapped folder only once content is set.
 */
package com.calmezo.io.datastore.impl.aggregate;

import com.calmezo.SyncAnchor;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

/**
 * A DataFolderConnection which aggregates the connections of a set of arbitrary data folders.
 * 
 * Most operations are forwarded to all wrapped connections; lookups by id try the
 * wrapped connections in order until one of them knows the element.
 *
 * @see AggregateDataFolder
 * @see AggregateDataElement
 * @see AggregateDataSetIterator
 */
public class AggregateDataFolderConnection implements DataFolderConnection
{
  /**
   * The folder reported by getDataFolder(); its support flags gate map, remove and archive calls,
   * and AggregateDataElement casts it to AggregateDataFolder to reach the splitter.
   */
  private DataFolder dataFolder;
  /**
   * Array order is the search order for lookups and the order in which chained iterators yield
   * results. Index 0 is also the reference for sync anchors.
   */
  private DataFolderConnection[] wrappedDataFolderConnections;

  private final static Log LOG = LogManager.getLog("AggregateDataFolderConnection");
  
  /**
   * Creates a new aggregated connection
   * 
   * @param dataFolder
   * @param wrappedDataFolderConnections
   */
  public AggregateDataFolderConnection(DataFolder dataFolder, DataFolderConnection[] wrappedDataFolderConnections)
  {
    // Both references are stored as given; the array is not copied here.
    this.dataFolder = dataFolder;
    this.wrappedDataFolderConnections = wrappedDataFolderConnections;
  }
  
  /**
   * Forwards to the wrapped data folder connections
   *
   */
  public void setRemoteContentType(DEVINFCTTypeElement contentType)
  {
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      this.wrappedDataFolderConnections[i].setRemoteContentType(contentType);
    }
  }
  
  /**
   * Gets the wrapped data folder connections array
   */
  public DataFolderConnection[] getWrappedDataFolderConnections()
  {
    // Hands out the internal array itself; AggregateDataElement matches each entry's folder URI
    // name against the splitter's choice.
    return this.wrappedDataFolderConnections;
  }
  
  /**
   * Returns the current data folder
   */
  public DataFolder getDataFolder()
  {
    return this.dataFolder;
  }
  
  /**
   * A null proposed id is passed on unchanged to the wrapped connection when the element is
   * finally created.
   */
  public DataElement createDataElement()
    throws IOException
  {
    // return a wrapped elements which postpones creating the data element within a sub folder.
    return createDataElement(null);
  }
  
  public DataElement createDataElement(String proposedId)
    throws IOException
  {
    // Nothing is stored yet; the element chooses its target connection on its first setContent and
    // creates the wrapped element there with this proposed id.
    return new AggregateDataElement(this, proposedId);
  }
  
  public DataSetIterator elements()
    throws IOException
  {
    // One iterator per wrapped connection, at the same index, so results come out grouped by
    // connection in array order.
    DataSetIterator[] dataSetIterators = new DataSetIterator[this.wrappedDataFolderConnections.length];
    
    for (int i = 0; i < dataSetIterators.length; i++)
    {
      dataSetIterators[i] = wrappedDataFolderConnections[i].elements();
    }
            
    return new AggregateDataSetIterator(dataSetIterators);
  }
  
  public void map(String localId, String remoteId)
    throws IOException
  {
    // Checked once before forwarding, so an unsupported call fails before any wrapped connection
    // has changed.
    if (!getDataFolder().supportsRemoteIdMapping())
    {
      throw new OperationNotSupportedException("map(localId, remoteId)");
    }
    
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      // The pair is mapped in every wrapped connection, not just the one that holds the element,
      // so getLocalId and getRemoteId can find it from any of them.
      this.wrappedDataFolderConnections[i].map(localId, remoteId);
    }      
  }
  
  public void removeMap(String localId)
    throws IOException
  {
    if (!getDataFolder().supportsRemoteIdMapping())
    {
      throw new OperationNotSupportedException("removeMap(localId)");
    }

    // forward to all wrapped data folders  
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      // Like map, the mapping is removed from every wrapped connection.
      this.wrappedDataFolderConnections[i].removeMap(localId);
    }      
  }
  
  public void dropMap()
    throws IOException
  {
    if (!getDataFolder().supportsRemoteIdMapping())
    {
      throw new OperationNotSupportedException("dropMap()");
    }
    
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      this.wrappedDataFolderConnections[i].dropMap();
    }      
  }
  
  public String getLocalId(String remoteId)
    throws IOException
  {
    if (!getDataFolder().supportsRemoteIdMapping())
    {
      throw new OperationNotSupportedException("getLocalId(remoteId)");
    }
    
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      // The first non-null answer wins; if two connections map the same remote id, the one with
      // the lower index is used.
      String localId = this.wrappedDataFolderConnections[i].getLocalId(remoteId);
      if (localId != null)
      {
        return localId;
      }
    }
    
    // Null means no wrapped connection knows this remote id.
    return null;
  }
  
  public String getRemoteId(String localId)
    throws IOException
  {
    if (!getDataFolder().supportsRemoteIdMapping())
    {
      throw new OperationNotSupportedException("getRemoteId(localId)");
    }

    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      String remoteId = this.wrappedDataFolderConnections[i].getRemoteId(localId);
      if (remoteId != null)
      {
        return remoteId;
      }
    }
    
    return null;
  }
  
  public DataElement getWithRemote(String remoteId)
    throws IOException
  {
    if (!getDataFolder().supportsRemoteIdMapping())
    {
      throw new OperationNotSupportedException("getWithRemote(remoteId)");
    }
    
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      try
      {
        // An InvalidElementIDException only means "not in this connection" and moves on to the
        // next one; any other IOException ends the search at once.
        return this.wrappedDataFolderConnections[i].getWithRemote(remoteId);
      }
      catch (InvalidElementIDException ieie)
      {
        // continue
      }
    }
    
    // Reached only when every wrapped connection rejected the id.
    throw new InvalidElementIDException(remoteId);
  }
  
  public DataElement get(String localId)
    throws InvalidElementIDException, IOException
  {
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      try
      {
        // Same search rule as getWithRemote: the first connection that returns an element wins,
        // and other IOExceptions are not caught.
        return this.wrappedDataFolderConnections[i].get(localId);
      }
      catch (InvalidElementIDException ieie)
      {
        // continue
      }
    }
    
    throw new InvalidElementIDException(localId);
  }
  
  public void remove(String localId, boolean hardDelete)
    throws InvalidElementIDException, IOException
  {
    // A soft delete is refused up front when the folder flag says it is unsupported; a hard delete
    // always goes ahead to the search.
    if (!getDataFolder().supportsSoftDelete() && !hardDelete)
    {
      throw new OperationNotSupportedException("remove(localId, isHardDelete)");
    }
    
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      try
      {
        this.wrappedDataFolderConnections[i].remove(localId, hardDelete);
        // The element is removed only from the first connection that accepts the id; the loop
        // stops there.
        return;
      }
      catch (InvalidElementIDException ieie)
      {
        // continue
      }
    }    
    
    throw new InvalidElementIDException(localId);
  }
  
  public void archiveElement(String localId)
    throws InvalidElementIDException, IOException
  {
    // Refused before any search when the folder does not support archiving.
    if (!getDataFolder().supportsArchive())
    {
      throw new OperationNotSupportedException("archiveElement(localId)");
    }
    
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      try
      {
        this.wrappedDataFolderConnections[i].archiveElement(localId);
        return;
      }
      catch (InvalidElementIDException ieie)
      {
        // continue
      }
    }    

    throw new InvalidElementIDException(localId);
  }
  
  public void setLastSyncAnchor(SyncAnchor syncAnchor)
    throws IOException
  {
    LOG.info("setLastSyncAnchor(" + syncAnchor + ")");

    // forward to all wrapped data folders  
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      // The same anchor is written to every connection so that getLastSyncAnchor can later check
      // that they agree.
      this.wrappedDataFolderConnections[i].setLastSyncAnchor(syncAnchor);
    }      
  }
  
  /**
   * Index 0 is always read, so at least one wrapped connection is needed. Example: anchors A, A, A
   * give A; A, A, B log an error and give null; a null from index 0 gives null without reading the
   * others.
   */
  public SyncAnchor getLastSyncAnchor()
    throws IOException
  {
    // get the first sync anchor and match the others to it. In case no sync anchor 
    // is returned or it doesnt match all others, return null;
    SyncAnchor lastSyncAnchor = this.wrappedDataFolderConnections[0].getLastSyncAnchor();
    
    if (lastSyncAnchor != null)
     {
      for (int i = 1; i < this.wrappedDataFolderConnections.length; i++)
      {
        SyncAnchor current = this.wrappedDataFolderConnections[i].getLastSyncAnchor();
        // The comparison uses the first anchor's equals with each later anchor as the argument.
        if (!lastSyncAnchor.equals(current))
        {
          LOG.error("Failed to read equal sync anchors from aggregated DataFolders (" 
              + getDataFolder().toString() + "). Either earlier writing of anchors " +
              "failed or this DataStore is not suited for aggregation. Will act as if" +
              " there were no sync anchors.");
          lastSyncAnchor = null;
          break;
        }
      }
    }

    LOG.info("getLastSyncAnchor() = " + lastSyncAnchor);
    return lastSyncAnchor;
  }
  
  public DataSetIterator getChanged(SyncAnchor from, SyncAnchor until)
    throws IOException
  {
    DataSetIterator[] dataSetIterators = new DataSetIterator[this.wrappedDataFolderConnections.length];

    for (int i = 0; i < dataSetIterators.length; i++)
    {
      // Every connection gets the same from and until anchors; its results are chained in array
      // order.
      dataSetIterators[i] = this.wrappedDataFolderConnections[i].getChanged(from, until);
    }

    return new AggregateDataSetIterator(dataSetIterators);
  }
  
  public DataSetIterator getAdded(SyncAnchor from, SyncAnchor until)
    throws IOException
  {
    DataSetIterator[] dataSetIterators = new DataSetIterator[this.wrappedDataFolderConnections.length];

    for (int i = 0; i < dataSetIterators.length; i++)
    {
      dataSetIterators[i] = this.wrappedDataFolderConnections[i].getAdded(from, until);
    }

    return new AggregateDataSetIterator(dataSetIterators);
  }
  
  public DataSetIterator getDeletedIds(SyncAnchor from, SyncAnchor until)
    throws IOException
  {
    DataSetIterator[] dataSetIterators = new DataSetIterator[this.wrappedDataFolderConnections.length];

    for (int i = 0; i < dataSetIterators.length; i++)
    {
      dataSetIterators[i] = this.wrappedDataFolderConnections[i].getDeletedIds(from, until);
    }

    return new AggregateDataSetIterator(dataSetIterators);
  }
  
  public void clearTransactions()
    throws IOException
  {
    // clear all transactions from all wrapped data folder connections
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      this.wrappedDataFolderConnections[i].clearTransactions();
    }      
  }
  
  /**
   * The ids are copied once, so every wrapped connection gets its own Enumeration over all of them.
   */
  private Enumeration[] copyIds(Enumeration idList)
  {
    // An Enumeration can be read only once, so if it were handed over directly the first
    // connection would drain it and the rest would see nothing. A null list becomes an array of
    // nulls, so each connection receives null just as it would without the aggregate.
    Enumeration[] copies = new Enumeration[this.wrappedDataFolderConnections.length];
    if (idList == null)
    {
      return copies;
    }
    // Reads the whole input once. Example: ids a, b with three connections give three
    // Enumerations, each yielding a then b.
    Vector ids = new Vector();
    while (idList.hasMoreElements())
    {
      ids.addElement(idList.nextElement());
    }
    for (int i = 0; i < copies.length; i++)
    {
      // Each call to elements() returns a new Enumeration over the shared Vector, so the copies
      // advance independently.
      copies[i] = ids.elements();
    }
    return copies;
  }
  
  /**
   * Every wrapped connection gets its own Enumeration over all of the given ids.
   */
  public void clearChanged(Enumeration idList)
    throws IOException
  {
    Enumeration[] idLists = copyIds(idList);
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      // Index i of the copies belongs to connection i.
      this.wrappedDataFolderConnections[i].clearChanged(idLists[i]);
    }
  }
  
  public void clearAdded(Enumeration idList)
    throws IOException
  {
    Enumeration[] idLists = copyIds(idList);
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      this.wrappedDataFolderConnections[i].clearAdded(idLists[i]);
    }
  }
  
  public void clearDeleted()
    throws IOException
  {
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      // This variant takes no ids, so it is forwarded to each connection as is.
      this.wrappedDataFolderConnections[i].clearDeleted();
    }
  }
  
  public void clearDeleted(Enumeration idList)
    throws IOException
  {
    Enumeration[] idLists = copyIds(idList);
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      this.wrappedDataFolderConnections[i].clearDeleted(idLists[i]);
    }
  }
  
  public void clearDeleted(Enumeration idList, boolean hard)
    throws IOException
  {
    Enumeration[] idLists = copyIds(idList);
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      // The hard flag is passed unchanged to every connection along with its own copy of the ids.
      this.wrappedDataFolderConnections[i].clearDeleted(idLists[i], hard);
    }
  }
  
  public void close()
  {
    // close all wrapped connections    
    for (int i = 0; i < this.wrappedDataFolderConnections.length; i++)
    {
      this.wrappedDataFolderConnections[i].close();
    }    
  }
  
  
  public DataSetQuery createDataSetQuery(Class queryInterface)
    throws IOException
  {
    // The handler creates one wrapped query per connection right away, so an IOException from any
    // of them surfaces before a proxy exists.
    InvocationHandler handler = new DataSetQueryInvocationHandler(queryInterface); 
    // The proxy implements only the requested interface, and each call on it goes to the handler's
    // invoke.
    return (DataSetQuery)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { queryInterface }, handler);
  }
  
  
  /**
   * Invocation handler behind the dynamic DataSetQuery proxies of this connection. It creates
   * a query on every wrapped connection, forwards each call to all of them and aggregates
   * the resulting DataSetIterators.
   */
  private class DataSetQueryInvocationHandler implements InvocationHandler, DataSetQuery
  {
    // array of wrapped queries
    private DataSetQuery[] dataSetQueries;
    
    
    /**
     * Creates a new invocation handler implementation for the DataSetQuery interface
     */
    public DataSetQueryInvocationHandler(Class queryInterface)
      throws IOException
    {
      this.dataSetQueries = new DataSetQuery[wrappedDataFolderConnections.length];
      
      // create a query on all wrapped data folder connections
      for (int i = 0; i < wrappedDataFolderConnections.length; i++)
      {
        // Query i belongs to wrapped connection i and is created with the same interface.
        this.dataSetQueries[i] = wrappedDataFolderConnections[i].createDataSetQuery(queryInterface);
      }
    }
    
    
    public DataFolderConnection getDataFolderConnection()
    {
      // Returns the aggregate connection, not any wrapped one.
      return AggregateDataFolderConnection.this;
    }
    
    
    public DataSetIterator execute()
      throws IOException
    {
      // execute all queries and wrap the return values with an aggregated dataset iterator
      DataSetIterator[] dataSetIterators = new DataSetIterator[this.dataSetQueries.length];
      for (int i = 0; i < this.dataSetQueries.length; i++)
      {
        dataSetIterators[i] = this.dataSetQueries[i].execute();
      }
      
      return new AggregateDataSetIterator(dataSetIterators);
    }

    
    public void close()
      throws IOException
    {
      // Every query is closed even after a failure; if several fail, only the last exception is
      // thrown.
      IOException saveException = null;
      
      // close on each query, save last exception
      for (int i = 0; i < this.dataSetQueries.length; i++)
      {
        try
        {
          this.dataSetQueries[i].close();
        }
        catch (IOException ioe)
        {
          saveException = ioe;
        }
      }
      
      if (saveException != null)
      {
        throw saveException;
      }
    }
    
    
    public Object invoke(Object proxy, Method m, Object[] params)
      throws Throwable
    {
      try
      {
        // first check if this is the method of the base interface - then we handle it ourself.
        if (m.getParameterTypes().length == 0)
        {
          if ("execute".equals(m.getName()))
          {
            return execute();
          }
          else if ("close".equals(m.getName()))
          {
            close();
            return null;
          }
          else if ("getDataFolderConnection".equals(m.getName()))
          {
            return getDataFolderConnection();
          }
        }
        
        // invoke the same method on all wrapped queries
        Object[] returnValues = new Object[this.dataSetQueries.length];
        for (int i = 0; i < this.dataSetQueries.length; i++)
        {
          // The same arguments go to each wrapped query in order; an exception stops the loop, so
          // queries with lower indexes have already been called.
          returnValues[i] = m.invoke(this.dataSetQueries[i], params);
        }
        
        // if we have a set iterator here, wrap the results
        if (m.getReturnType() == DataSetIterator.class)
        {
          DataSetIterator[] dataSetIterators = new DataSetIterator[this.dataSetQueries.length];
          for (int i = 0; i < this.dataSetQueries.length; i++)
          {
            dataSetIterators[i] = (DataSetIterator)returnValues[i];
          }
          
          return new AggregateDataSetIterator(dataSetIterators);
        }
        else if (m.getReturnType() == void.class)
        {
          // A void method has already run on every wrapped query, so there is nothing to combine.
          return null;
        }
        
        // other return types cannot be aggregated
        throw new DataFolderException("Failed to map this method invocation using dynamic proxy.");
      }
      catch (Throwable t)
      {
        // Also catches the DataFolderException thrown just above, so every failure is logged once
        // here before it is rethrown.
        LOG.error("Dynamic Proxy invoke failed.", t);
        // Rethrown after logging; wrapped-call failures are unwrapped from their reflection
        // wrapper.
        if (t instanceof InvocationTargetException)
        {
          // The exception from the wrapped query is rethrown directly, so callers see it rather
          // than the reflection wrapper.
          t = ((InvocationTargetException)t).getTargetException();
        }
        throw t;
      }
    }
  }
}
