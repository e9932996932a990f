package com.calmezo.io.datastore.impl.aggregate;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreConnection;

import java.io.IOException;
import java.util.Arrays;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

/**
 * A DataFolder which aggregates a set of arbitrary data folders.
 * 
 * All wrapped data folders must use the same Content-Type; the content type of the
 * first wrapped folder is reported for the aggregation.
 * 
 * The DataElementSplitter of the aggregation decides into which wrapped data folder
 * the content of a new element is stored.
 * 
 * @see AggregateDataElement
 * @see AggregateDataFolderConnection
 * @see DataElementSplitter
 */
public class AggregateDataFolder implements DataFolder
{
  private String name;
  private String uriName;
  
  private DataFolder[] wrappedDataFolders;
  private DataStoreConnection dataStoreConnection;
  /**
   * The support flags start true and are AND-ed with each wrapped folder in
   * setWrappedDataFolders(); with no wrapped folders they stay true.
   */
  private boolean supportsSoftDelete = true;  
  private boolean supportsArchive = true;  
  private boolean supportsRemoteIdMapping = true;  
  private DataElementSplitter dataElementSplitter = new DataElementSplitter();
  
  
  public AggregateDataFolder()
  {
  }
  
  
  /**
   * Sets a name for this virtual folder
   */
  public void setName(String name)
  {
    this.name = name;
  }
  
  /**
   * Sets the URIName of this folder. 
   */
  public void setUriName(String uriName)
  {
    this.uriName = uriName;
  }
  
  /**
   * Sets a datastore
   */
  public void setDataStoreConnection(DataStoreConnection dataStoreConnection)
  {
    this.dataStoreConnection = dataStoreConnection;
  }
  
  /**
   * Sets the array of DataFolders to aggregate. All wrapped DataFolders 
   * must use the same ContentType.
   * 
   * @param wrappedDataFolders the DataFolders to aggregate
   */
  public void setWrappedDataFolders(DataFolder[] wrappedDataFolders)
  {
    // The flags are only ever cleared, never reset, so calling this again keeps any false from an
    // earlier set of folders.
    this.wrappedDataFolders = wrappedDataFolders;
    
    // a feature is only supported if all wrapped data folders support it
    for (int i = 0; i < wrappedDataFolders.length; i++)
    {
      this.supportsSoftDelete &= wrappedDataFolders[i].supportsSoftDelete();
      this.supportsArchive &= wrappedDataFolders[i].supportsArchive();
      this.supportsRemoteIdMapping &= wrappedDataFolders[i].supportsRemoteIdMapping();
    }
  }
  
  /**
   * Gets the aggregated DataFolders.
   *
   * @return the DataFolders as array
   */
  public DataFolder[] getWrappedDataFolders()
  {
    return this.wrappedDataFolders;
  }
  
  /**
   * Returns the DataElementSplitter of this aggregation
   *
   * @return the splitter
   */
  public DataElementSplitter getDataElementSplitter()
  {
    return this.dataElementSplitter;
  }
  
  
  // implement DataFolder 
  public String getName()
  {
    return this.name;
  }
  
  public String getURIName()
  {
    return this.uriName;
  }

  public ContentType getContentType()
  {
    // Requires at least one wrapped folder; with an empty array this throws
    // ArrayIndexOutOfBoundsException. The first folder stands for all, since all must share one
    // content type.
    return this.wrappedDataFolders[0].getContentType();
  }

  public DEVINFCTTypeElement getLocalContentType()
  {
    return this.wrappedDataFolders[0].getLocalContentType();
  }
  
  public DataStoreConnection getDataStoreConnection()
  {
    return this.dataStoreConnection;
  }

  public DataFolderConnection openDataFolderConnection(String username, String password, String remoteDatastoreURI)
      throws IOException
  {
    // The four open methods share one pattern: open every wrapped folder in order, and on the
    // first IOException close the ones already opened and rethrow, so no connection is left open.
    DataFolderConnection[] wrappedDataFolderConnections = new DataFolderConnection[this.wrappedDataFolders.length];
    
    try
    {
      for (int i = 0; i < wrappedDataFolderConnections.length; i++)
      {
        wrappedDataFolderConnections[i] = this.wrappedDataFolders[i].openDataFolderConnection(username, password, remoteDatastoreURI);
      }
    }
    catch (IOException ioe)
    {
      // close the already opened connections
      for (int i = 0; i < wrappedDataFolderConnections.length; i++)
      {
        // Slots from the failed index on are still null, because the loop stopped there.
        if (wrappedDataFolderConnections[i] != null)
        {
          wrappedDataFolderConnections[i].close();
        }
      }
      
      throw ioe;
    }
    
    return new AggregateDataFolderConnection(this, wrappedDataFolderConnections);
  }

  public DataFolderConnection openDataFolderConnection(String remoteDatastoreURI)
      throws IOException
  {
    DataFolderConnection[] wrappedDataFolderConnections = new DataFolderConnection[this.wrappedDataFolders.length];
    
    try
    {
      for (int i = 0; i < wrappedDataFolderConnections.length; i++)
      {
        wrappedDataFolderConnections[i] = this.wrappedDataFolders[i].openDataFolderConnection(remoteDatastoreURI);
      }
    }
    catch (IOException ioe)
    {
      // close the already opened connections
      for (int i = 0; i < wrappedDataFolderConnections.length; i++)
      {
        if (wrappedDataFolderConnections[i] != null)
        {
          wrappedDataFolderConnections[i].close();
        }
      }
      
      throw ioe;
    }
    
    return new AggregateDataFolderConnection(this, wrappedDataFolderConnections);
  }

  public DataFolderConnection openDataFolderConnection(String username, String password)
      throws IOException
  {
    DataFolderConnection[] wrappedDataFolderConnections = new DataFolderConnection[this.wrappedDataFolders.length];
    
    try
    {
      for (int i = 0; i < wrappedDataFolderConnections.length; i++)
      {
        wrappedDataFolderConnections[i] = this.wrappedDataFolders[i].openDataFolderConnection(username, password);
      }
    }
    catch (IOException ioe)
    {
      // close the already opened connections
      for (int i = 0; i < wrappedDataFolderConnections.length; i++)
      {
        if (wrappedDataFolderConnections[i] != null)
        {
          wrappedDataFolderConnections[i].close();
        }
      }
      
      throw ioe;
    }
    
    return new AggregateDataFolderConnection(this, wrappedDataFolderConnections);
  }

  public DataFolderConnection openDataFolderConnection()
      throws IOException
  {
    DataFolderConnection[] wrappedDataFolderConnections = new DataFolderConnection[this.wrappedDataFolders.length];
    
    try
    {
      for (int i = 0; i < wrappedDataFolderConnections.length; i++)
      {
        wrappedDataFolderConnections[i] = this.wrappedDataFolders[i].openDataFolderConnection();
      }
    }
    catch (IOException ioe)
    {
      // close the already opened connections
      for (int i = 0; i < wrappedDataFolderConnections.length; i++)
      {
        if (wrappedDataFolderConnections[i] != null)
        {
          wrappedDataFolderConnections[i].close();
        }
      }
      
      throw ioe;
    }
    
    return new AggregateDataFolderConnection(this, wrappedDataFolderConnections);
  }
  
  public boolean supportsSoftDelete()
  {
    return this.supportsSoftDelete;
  }
  
  public boolean supportsArchive()
  {
    return this.supportsArchive;
  }

  
  public boolean supportsRemoteIdMapping()
  {
    return this.supportsRemoteIdMapping;
  }

  
  public int hashCode()
  {
    // Throws NullPointerException if no name was set.
    return getName().hashCode();
  }
  
  public boolean equals(Object o)
  {
    // The null check is redundant, because instanceof is already false for null.
    if (o instanceof DataFolder && o != null)
    {
      DataFolder other = (DataFolder)o;
      
      // Two folders are equal by name, content type and datastore URL, so an aggregate can equal a
      // non-aggregate folder with the same values. The wrapped folders are not compared.
      return getName().equals(other.getName()) && getContentType().equals(other.getContentType()) &&
             getDataStoreConnection().getURL().equals(other.getDataStoreConnection().getURL());
    }
    
    return false;
  }
  
  
  public String toString()
  {
    return new StringBuffer().append("AggregateDataFolder [uri=").append(this.uriName).append(",name=").append(this.name).append(",wrapped=").append(Arrays.asList(this.wrappedDataFolders)).append("]").toString();
  }
}
