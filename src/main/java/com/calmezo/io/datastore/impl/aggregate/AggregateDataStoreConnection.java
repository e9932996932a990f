/*
 * Presents a data store connection that wraps another connection, overlaying it with aggregate
 * folders registered through addFolder and hiding folders named through addBlockedFolder. The
 * wrapped connection is opened lazily on the first folder access, which also passes on the stored
 * credentials and runs the configurator, which was handed this connection in the constructor.
 * Folder URIs are compared after a leading "./" is stripped, so "./a" and "a" are the same key.
 * Lookups try aggregate folders before the wrapped store, and listings chain both sources through
 * BlockedFolderIterator; once closed, every method that opens the wrapped connection throws
 * IOException.
 */
package com.calmezo.io.datastore.impl.aggregate;

import com.calmezo.io.Connector;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderNotFoundException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class AggregateDataStoreConnection
				implements
					DataStoreConnection
{
	private String url;
	private JDOMConfigurator configurator;
	private Map aggregateFolders = new HashMap();
	private Set blockedFolders = new HashSet();
	private DataStoreConnection wrappedDataStoreConnection;
	private String wrappedDataStoreURL;
	private String configFilename;
	private boolean closed;
	private String username;
	private String password;
	
	public AggregateDataStoreConnection(String url)
					throws IOException
	{
		this.url = url;
		String intURL = url.substring("sdsc:aggregate://".length());
		int semicolon = intURL.indexOf(';');
		if (semicolon == -1)
		{
			throw new IllegalArgumentException("Malformed URL. Expected semicolon.");
		}
		// A trailing semicolon would leave an empty wrapped URL.
		if (semicolon == intURL.length() - 1)
		{
			throw new IllegalArgumentException("Malformed URL. Wrapped DataStoreURL is missing.");
		}
		wrappedDataStoreURL = intURL.substring(semicolon + 1);
		configFilename = intURL.substring(0, semicolon);
		configurator = new JDOMConfigurator();
		configurator.setDataStoreConnection(this);
	}
	
	/**
	 * Synchronized so that two concurrent first accesses cannot both open a wrapped connection or
	 * run configure twice.
	 */
	private synchronized void openWrappedDataStoreConnection()
					throws IOException
	{
		if (closed)
		{
			throw new IOException("This connection is already closed.");
		}
		if (wrappedDataStoreConnection == null)
		{
			wrappedDataStoreConnection = (DataStoreConnection) Connector.open(wrappedDataStoreURL);
			wrappedDataStoreConnection.setUsername(username);
			wrappedDataStoreConnection.setPassword(password);
			// Configuration runs only once, right after the wrapped connection exists, and
			// credentials set earlier through setUsername and setPassword are applied just before
			// it.
			configurator.configure(configFilename);
		}
	}

	public void addBlockedFolder(String uri)
	{
		if (uri.startsWith("./"))
		{
			uri = uri.substring(2);
		}
		blockedFolders.add(uri);
	}
	
	private boolean isBlocked(DataFolder folder)
	{
		String uri = folder.getURIName();
		if (uri.startsWith("./"))
		{
			uri = uri.substring(2);
		}
		return blockedFolders.contains(uri);
	}
	
	public void addFolder(AggregateDataFolder dataFolder)
	{
		String uriName = dataFolder.getURIName();
		if (uriName.startsWith("./"))
		{
			uriName = uriName.substring(2);
		}
		aggregateFolders.put(uriName, dataFolder);
		dataFolder.setDataStoreConnection(this);
	}
	
	public DataStoreConnection getWrappedDataStoreConnection()
	{
		return wrappedDataStoreConnection;
	}
	
	public int getVersionMajor()
	{
		return 1;
	}

	public int getVersionMinor()
	{
		return 0;
	}
	
	public String getImplementationInfo()
	{
		return "Acmeware AggregateDataStoreConnection 1.0 (20060320-1422)";
	}

	public DataFolder getFolder(String uri)
					throws IOException
	{
		openWrappedDataStoreConnection();
		if (uri.startsWith("./"))
		{
			uri = uri.substring(2);
		}
		// An aggregate folder shadows a wrapped folder registered under the same key.
		DataFolder dataFolder = (DataFolder) aggregateFolders.get(uri);
		if (dataFolder == null)
		{
			dataFolder = wrappedDataStoreConnection.getFolder(uri);
		}
		// Blocking wins over both sources: a blocked folder is reported as not found even if it
		// was added as an aggregate folder.
		if (isBlocked(dataFolder))
		{
			throw new DataFolderNotFoundException(uri);
		}
		return dataFolder;
	}
	
	/** All folders that will be blocked by this aggregation. */
	public DataSetIterator getBlockedFolders()
					throws IOException
	{
		openWrappedDataStoreConnection();
		// Passing true inverts the filter, so only blocked folders from both sources are returned.
		return new BlockedFolderIterator(new AggregateDataSetIterator(new DataSetIterator[] {
						wrappedDataStoreConnection.getFolders(), new CollectionDataSetIterator(aggregateFolders.values())}), true);
	}
	
	/** This is a set of all aggregated folders. */
	public DataSetIterator getAggregateFolders()
					throws IOException
	{
		openWrappedDataStoreConnection();
		return new CollectionDataSetIterator(aggregateFolders.values());
	}
	
	/** All folders that aren't blocked by this aggregation. */
	public DataSetIterator getFolders()
					throws IOException
	{
		openWrappedDataStoreConnection();
		return new BlockedFolderIterator(new AggregateDataSetIterator(new DataSetIterator[] {
						wrappedDataStoreConnection.getFolders(), new CollectionDataSetIterator(aggregateFolders.values())}));
	}
	
	/**
	 * Wrapped and aggregate folders are filtered by content type, ignoring version.
	 */
	public DataSetIterator getFolders(ContentType contentType)
					throws IOException
	{
		openWrappedDataStoreConnection();
		List matchingFolders = new ArrayList();
		// Content type is filtered eagerly into a list before the block filter is applied lazily
		// by the returned iterator.
		for (DataSetIterator folders = new AggregateDataSetIterator(new DataSetIterator[] {
						wrappedDataStoreConnection.getFolders(), new CollectionDataSetIterator(aggregateFolders.values())}); folders.hasNext(); )
		{
			DataFolder folder = (DataFolder) folders.next();
			if (folder.getContentType().equalsIgnoreVersion(contentType))
			{
				matchingFolders.add(folder);
			}
		}
		return new BlockedFolderIterator(new CollectionDataSetIterator(matchingFolders));
	}

	public void setUsername(String username)
	{
		this.username = username;
		// If the wrapped connection is not open yet, the value is applied when it opens.
		if (wrappedDataStoreConnection != null)
		{
			wrappedDataStoreConnection.setUsername(username);
		}
	}

	public void setPassword(String password)
	{
		this.password = password;
		if (wrappedDataStoreConnection != null)
		{
			wrappedDataStoreConnection.setPassword(password);
		}
	}
	
	public String getURL()
	{
		return url;
	}
	
	public void close()
					throws IOException
	{
		try
		{
			// The finally block marks the connection closed and drops the wrapped one even if its
			// close throws.
			if (wrappedDataStoreConnection != null)
			{
				wrappedDataStoreConnection.close();
			}
		}
		finally
		{
			wrappedDataStoreConnection = null;
			closed = true;
		}
	}
	
	public void reconfigure()
					throws IOException
	{
		// Registrations are cleared first so the configurator starts from an empty set of
		// aggregate and blocked folders.
		reset();
		configurator.reconfigure();
	}
	
	public void reset()
					throws IOException
	{
		// Opening first makes reset throw on a closed connection, and ensures the initial
		// configure has already run before its results are discarded.
		openWrappedDataStoreConnection();
		aggregateFolders = new HashMap();
		blockedFolders = new HashSet();
	}
	
	public void write()
					throws IOException
	{
		// The configurator is switched to writable before every write.
		configurator.setWritable(true);
		configurator.write();
	}
	
	/**
	 * Filters another iterator by block status, keeping a one-element lookahead in next so hasNext
	 * can be called repeatedly without consuming elements.
	 */
	private class BlockedFolderIterator
					implements
						DataSetIterator
	{
		private DataSetIterator dataSetIterator;
		private boolean exposeBlocked;
		private DataFolder next;
		
		public BlockedFolderIterator(DataSetIterator dataSetIterator)
		{
			this(dataSetIterator, false);
		}
		
		/** @param exposeBlocked If true then only blocked folders are returned, if false then only non-blocked folders are returned by this iterator */
		public BlockedFolderIterator(DataSetIterator dataSetIterator, boolean exposeBlocked)
		{
			this.dataSetIterator = dataSetIterator;
			this.exposeBlocked = exposeBlocked;
		}
		
		public Object next()
						throws IOException
		{
			if (!hasNext())
			{
				throw new NoSuchElementException();
			}
			DataFolder folder = next;
			// Clearing the lookahead makes the next hasNext pull a fresh element from the source.
			next = null;
			return folder;
		}

		public boolean hasNext()
						throws IOException
		{
			// Non-matching folders are skipped until one matches or the source runs out; when next
			// is already filled the loop does nothing.
			while (next == null && dataSetIterator.hasNext())
			{
				DataFolder folder = (DataFolder) dataSetIterator.next();
				if (isBlocked(folder) == exposeBlocked)
				{
					next = folder;
				}
			}
			return next != null;
		}

		public void close()
		{
			dataSetIterator.close();
		}
	}
}
