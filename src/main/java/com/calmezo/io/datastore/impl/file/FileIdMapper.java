/*
 * Keeps, for one remote data store, the pairing between local and remote element ids and the last
 * sync anchor. These are held in a TextIdMapper under a directory named after the data folder. The
 * constructor finds or adds the entry for the remote store URI and keeps its index in idIdx. Every
 * later call passes that index, so the mappings of different remote stores stay apart.
 */
package com.calmezo.io.datastore.impl.file;

import com.calmezo.SyncAnchor;
import com.calmezo.io.datastore.InvalidElementIDException;

import java.io.File;
import java.io.IOException;

public class FileIdMapper
{
//
// Constants
//

private static final String DEFAULT_FOLDERNAME = "./CalmeZo Server";

//
// Instance Variables
//

private FileDataFolderConnection dataFolderConnection;

private String remoteDataStoreURI;
private String username;

private FileDataFolder serverInfoFolder;
private TextIdMapper idMapper;
private char idIdx;

//
// Constructors
//

	public FileIdMapper(FileDataFolderConnection dataFolderConnection, String remoteDataStoreURI)
{
		this.dataFolderConnection = dataFolderConnection;
		this.remoteDataStoreURI = remoteDataStoreURI;
		this.username = dataFolderConnection.getUsername();
		// The folder of the id maps is a setting; its default is a Windows path.
		idMapper = new TextIdMapper(new File(System.getProperty("calmezo.file.mapdir", "C:\\Temp\\FileDataStore\\"), dataFolderConnection.getDataFolder().getName()).getPath());
		// With no remote store URI, no entry is made and idIdx keeps its default value.
		if ( remoteDataStoreURI != null ) {
			DataMapEntry mapEntry = idMapper.findEntry(remoteDataStoreURI);
			if ( mapEntry != null ) {
				idIdx=mapEntry.getMap();
			}
			else {
				idIdx=idMapper.addEntry(remoteDataStoreURI);
			}
		}
	}


/**
 * Adds the pair when findEntry finds none and otherwise calls updateRelation.
 */
public void map(String localId, String remoteId) throws IOException {
	DataMapEntry mapEntry = idMapper.findEntry(this.idIdx,localId,remoteId);
	if ( mapEntry == null ) {
		idMapper.addEntry(this.idIdx,localId,remoteId);
	}
	else {
		idMapper.updateRelation(this.idIdx,localId,remoteId);
	}
}

public void removeMap(String localId)
		throws IOException
{
	idMapper.deleteEntry(this.idIdx,localId,"");
}

public void dropMap()
		throws IOException
  {
	idMapper.clear();
  }

/**
 * Searches by remote id alone, with an empty local id, and answers with the entry's GUID, or null
 * when nothing matches.
 */
public String getLocalId(String remoteId)
		throws IOException
  {
	if (remoteId == null) {
		throw(new InvalidElementIDException());
	}

	String localId = null;
	DataMapEntry dataMapEntry = idMapper.findEntry(this.idIdx,"",remoteId);
	if (dataMapEntry != null) {
		localId = dataMapEntry.getGUID();
	}
	return localId;
  }

/**
 * Searches by local id alone and answers with the entry's LUID. A null local id gives null rather
 * than an exception.
 */
public String getRemoteId(String localId)
		throws IOException
  {
	if (localId == null) {
		return null;
	}

	String remoteId = null;
	DataMapEntry dataMapEntry = idMapper.findEntry(this.idIdx,localId,"");
	if (dataMapEntry != null) {
		remoteId = dataMapEntry.getLUID();

	}
	return remoteId;
  }

public void setLastSyncAnchor(SyncAnchor anchor)
		throws IOException
  {
  	idMapper.setLastSync(idIdx, anchor.toString());
  }

/**
 * Null when no anchor is stored for this remote store; otherwise the stored text is parsed back.
 */
public SyncAnchor getLastSyncAnchor()
		throws IOException
  {
  	SyncAnchor syncAnchor = null;
  	if ( idMapper.getLastSync(this.idIdx) != null ) {
  		syncAnchor = SyncAnchor.parse(idMapper.getLastSync(idIdx));
  	}
  	return syncAnchor;
  }

}
