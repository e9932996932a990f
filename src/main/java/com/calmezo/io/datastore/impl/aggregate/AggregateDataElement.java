package com.calmezo.io.datastore.impl.aggregate;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.TransientDataElement;
import com.calmezo.io.datastore.impl.AbstractDataElement;

import java.io.IOException;

/**
 * Elements within a data folder aggregation. this class wraps another data element and extends the
 * operations possible within a data folder aggregation.
 * 
 * A newly created element is not stored in any folder yet. As soon as its content is set, the
 * matching target folder is chosen and the element is created there; later operations are
 * forwarded to that element.
 * 
 * The following operations are overridden / redefined:
 * 
 - setContent()  .. will now forward to setContent on the matching element of the selected folder
 - getId()       .. will return the result of the wrapped element, or null if setContent() was not called yet.
 - getRemoteId() .. will ask the connection for the remote id and doesn't do any wrapping on that
 - getContent()       .. will return the content of the wrapped element, or an empty array
 - getContentLength() .. will return the content length of the wrapped element, or 0
 
 */
public class AggregateDataElement extends AbstractDataElement
{
  /**
   * Null until setContent() found a matching folder; every getter falls back to an empty answer
   * while it is null.
   */
  private DataElement wrappedDataElement;
  
  // the localid proposed upon creation of this element. It is passed on as proposed id
  // when the wrapped element is created.
  private String proposedLocalId;
  
  // the wrapped connection in which wrappedDataElement was created
  private DataFolderConnection wrappedDataFolderConnection;
  
  
  /**
   * Creates a new element aggregation
   * 
   * @param dataFolderConnection
   * @param proposedId
   */
  public AggregateDataElement(DataFolderConnection dataFolderConnection, String proposedId)
  {
    super(dataFolderConnection);
    this.proposedLocalId = proposedId;
  }

  /**
   * Return the id
   */
  public String getId()
  {
    return (this.wrappedDataElement == null) ? null : this.wrappedDataElement.getId();
  }

  /** 
   * returns the remote id
   */
  public String getRemoteId()
    throws IOException
  {
    // Before setContent() the id is null, so the lookup is done with a null local id.
    return getDataFolderConnection().getRemoteId(getId());
  }

  /** 
   * forwards to the wrapped element
   */
  public long getContentLength()
    throws IOException
  {
    return (this.wrappedDataElement == null) ? 0 : this.wrappedDataElement.getContentLength();
  }

  /**
   * Checks the content against the aggregation's DataElementSplitter and matches the content 
   * to one of the aggregated data folders. If no match can be found, it throws 
   * DataFolderException
   */
  public void setContent(byte[] content)
    throws IOException
  {
    // find out where this content matches
    TransientDataElement transientDataElement = new TransientDataElement();
    transientDataElement.setContent(content);
    transientDataElement.setContentType(this.getContentType());
    
    // Both casts assume this element was created by an AggregateDataElement's own connection,
    // whose folder is an AggregateDataFolder; any other connection throws ClassCastException.
    DataElementSplitter splitter = ((AggregateDataFolder)getDataFolderConnection().getDataFolder()).getDataElementSplitter();
    String dataFolderURI = splitter.findDataFolderURI(transientDataElement);
    // forward to the aggregated data folders
    DataFolderConnection[] dataFolderConnections = ((AggregateDataFolderConnection)this.getDataFolderConnection()).getWrappedDataFolderConnections();
    for (int i = 0; i < dataFolderConnections.length; i++)
    {
      // The first wrapped folder whose URI name equals the splitter's answer wins; if the splitter
      // returns null, equals() never matches and the exception below is thrown.
      if (dataFolderConnections[i].getDataFolder().getURIName().equals(dataFolderURI))
      {
        // The wrapped element is created on the first call and updated on later calls; if the
        // content now matches another folder, the old element is removed and a new one is created.
        if (this.wrappedDataElement != null && this.wrappedDataFolderConnection != dataFolderConnections[i])
        {
          String oldId = this.wrappedDataElement.getId();
          this.wrappedDataElement.close();
          this.wrappedDataElement = null;
          this.wrappedDataFolderConnection.remove(oldId, true);
        }
        if (this.wrappedDataElement == null)
        {
          this.wrappedDataElement = dataFolderConnections[i].createDataElement(this.proposedLocalId); // use our proposed id as proposed id too
          this.wrappedDataFolderConnection = dataFolderConnections[i];
        }
        this.wrappedDataElement.setContent(content);
        
        return;
      }
    }
    
    // Reaching here means no folder matched, so the exception is thrown.
    throw new DataFolderException("Malformed Content. The content didn't match any of the aggregated DataFolders.");
  }

  /** 
   * forwards to the wrapped element
   */
  public byte[] getContent()
    throws IOException
  {
    return (this.wrappedDataElement == null) ? AbstractDataElement.EMPTY_BYTE_ARRAY : this.wrappedDataElement.getContent();
  }

  /** 
   * removes the element
   */
  public void remove(boolean hardDelete)
    throws IOException
  {
    // Removal goes through the aggregate connection, which tries each wrapped connection in turn
    // by id rather than using the wrapped element directly.
    getDataFolderConnection().remove(getId(), hardDelete);
  }

  /** 
   * archive the element
   */
  public void archive()
    throws IOException
  {
    getDataFolderConnection().archiveElement(getId());
  }
  
  /**
   * Closes the element, closing the wrapped element if present
   */
  public void close()
  {
    super.close();
    
    // Nothing to close when setContent() never created a wrapped element.
    if (this.wrappedDataElement != null)
    {
      this.wrappedDataElement.close();
    }
  }
}
