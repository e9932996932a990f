package com.calmezo.io.datastore.impl.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/*
 * File layout: the ID_LINE header, an empty line, then one line per entry:
 * GUID MAP_AND_LUID
 */
class TextIdMapper
{
	private static final String TAG_CLOSED = "Closed";
	private static final String TAG_LASTSYNC = "LastSync";
	private static final String TAG_SERVER_LASTSYNC = "ServerLastSync";
	private static final String TAG_NEXTNONCE = "NextNonce";

	private String lineSeparator;	
	private String pathSeparator; 
	private String serverLastSync;
	private DataMapEntry  first;
	private DataMapEntry  last;
	private String rootPath;
	private String fileName;
	private Vector entryList;
	private boolean bUnmapped;

	private static final String ID_LINE = "***  SyncML Client Mapping Table Ver 1.0  ***";
	public static final String DEFAULT_FILE_NAME = "/syncInfo.dat";

	/**
	 * Constructor for the TextIdMapper class
	 */
	public TextIdMapper(String rootDir)
	{
		// Lines read in open() may end in any separator, since readLine accepts all of them. Only
		// save() uses this value.
		lineSeparator = System.getProperty("line.separator", "\r\n");
		pathSeparator = System.getProperty("file.separator", "/");

		rootPath = rootDir;
		fileName = rootDir + DEFAULT_FILE_NAME;
		bUnmapped = false;
		serverLastSync = null;
		first = null;
		last = null;
		entryList = new Vector();
		open();

	}

	protected void finalize()
		throws Throwable
	{
		super.finalize();
	}

	public synchronized boolean open()
	{

		String line = "";
		bUnmapped = false;
		serverLastSync = null;
		entryList.removeAllElements();
		BufferedReader bufReader = null;
		FileReader fileReader = null;
		FileWriter fileWriter = null;

		/* Open the file and read each line */
		File testPath = new File(rootPath);
		File mapFile = new File(fileName);

		try
		{
			// Missing parent directories are created and a new file gets only the header and a
			// blank line, so the read below always finds a header on a fresh table.
			testPath.mkdirs();
			if(mapFile.exists() != true)
			{
				fileWriter = new FileWriter(mapFile);
				BufferedWriter bufWriter = new BufferedWriter(fileWriter);
				bufWriter.write(ID_LINE);
				bufWriter.newLine();
				bufWriter.newLine();
				bufWriter.flush();
				bufWriter.close();
				fileWriter.close();
			}

			// Open the map table for read
			fileReader = new FileReader(mapFile);
			bufReader = new BufferedReader(fileReader);

			// Read the first line
			line = bufReader.readLine();

			// A missing or different header makes open() return false and leaves entryList empty,
			// so the table behaves as empty until the file is rewritten.
			if (line == null || line.compareTo(ID_LINE) != 0)
			{
				return false;
			}

			// Setup to read the rest of the file
			DataMapEntry newEntry = null;
			boolean bDone = true;
			while (bDone)
			{
				line = bufReader.readLine();

				if (line == null)
				{
					bDone = false;
				}
				else if (line.length() > 0)
				{
					// Entries are split on single spaces, so a GUID or LUID that contains a space
					// is cut at the space when read back.
					StringTokenizer t = new StringTokenizer(line, " ");
					newEntry = new DataMapEntry();
					if (t.hasMoreTokens())
					{
						newEntry.setGUID(t.nextToken());
					}
					if (t.hasMoreTokens())
					{
						newEntry.setLUID(t.nextToken());
					}
					else
					{
						// A line with only a GUID token leaves the entry without a luid and sets
						// bUnmapped, which makes the next deleteEntry call expungeUnmapped first.
						bUnmapped = true;
					}
					entryList.add(newEntry);
				}
			}

			bufReader.close();
			fileReader.close();

			return true;
		}

		catch (IOException e)
		{
			if (fileWriter != null)
			{
				try { fileWriter.close(); } catch (IOException ioe) { }
			}

			if (bufReader != null)
			{
				try { bufReader.close(); } catch (IOException ioe) { }			
			}
			if (fileReader != null)
			{
				try { fileReader.close(); } catch (IOException ioe) { }
			}
			return false;
		}
	}

	public synchronized void close()
	{
	}

	/**
	 * Saves the map table out to the underlying storage
	 *
	 * @return  0 on success, 2 if writing failed
	 */
	public synchronized short save() 
	{
		BufferedWriter bufWriter = null;
		try
		{
			FileWriter fileWriter = new FileWriter(fileName);
			bufWriter = new BufferedWriter(fileWriter);
			bufWriter.write(ID_LINE);
			bufWriter.newLine();
			bufWriter.newLine();
			
			DataMapEntry theEntry;
			// Walk a copy, since deleted entries are removed from the list
			Enumeration eList = ((Vector)entryList.clone()).elements();
			while(eList.hasMoreElements())
			{
				theEntry = (DataMapEntry)eList.nextElement();
				if(theEntry.isDeleted() != true)
				{
					bufWriter.write(theEntry.getGUID() + " " +
						theEntry.getMap() + theEntry.getLUID() + lineSeparator);
					// Written entries are marked clean so getMapList includes them again.
					theEntry.setDirty(false);
				}
				else
				{
					entryList.remove(theEntry);
				}
			}

			bufWriter.flush();
		}	

		catch(IOException ioe)
		{
			ioe.printStackTrace();
			// The status codes are 0 for success and 2 when writing failed.
			return 2;
		}
		
		finally
		{
			if (bufWriter != null)
			{
				try { bufWriter.close(); } catch (IOException ioe2) {}
			}
		}
		
		return 0;
	}

	/**
	 * Clears the contents of the id mapper for all maps
	 *
	 */
	public void clear()
	{
		DataMapEntry theEntry;
		bUnmapped = false;
		Enumeration eList = entryList.elements();
		while(eList.hasMoreElements())
		{
			theEntry = (DataMapEntry)eList.nextElement();
			// deleteEntry saves after each deletion, so this loop rewrites the file once per entry
			// before the final save.
			deleteEntry(theEntry.getMap(), theEntry.getGUID(), theEntry.getLUID());
		}
		entryList.removeAllElements();
		
		save();
	}


	/**
	 * Does nothing; clearing a single map is not supported
	 *
	 */
	public void clear(char map)
	{		
	}

	/**
	 * Adds an entry to the list of ids
	 *
	 * @param  guid of the entry to be added
	 * @return the generated map
	 */
	public char addEntry(String guid)
	{
		// Map 0 asks addEntry to generate a new map. The luid "*" ends up stored with the map char
		// in front, for example "A*".
		return addEntry((char)0, guid, "*");
	}
	
	/**
	 * Adds an entry to the list of ids and saves the table.
	 * 
	 * @param  map, the name of the map to use, or 0 to generate a map
	 * @param  guid of the entry to be added
	 * @param  luid of the entry to be added
	 * @return the generated map
	 */
	public synchronized char addEntry(char map, String guid, String luid)
	{

		DataMapEntry theEntry = null;
		DataMapEntry newEntry = null;
		String abGUID = guid;
		if (guid != null && guid.startsWith("./"))
		{
			abGUID = guid.substring(2);
		}
		String abLUID = luid;
		if (luid != null && luid.startsWith("./"))
		{
			abLUID = luid.substring(2);
		}

		// Create the entry and add it to the list
		newEntry = new DataMapEntry(map, abGUID, abLUID);
		if (map == (char)0)
		{
			if (entryList.size() != 0 && ((DataMapEntry)entryList.firstElement()) != null)
			{
				// Walk the list to find the max map value
				Enumeration eList = entryList.elements();
				while(eList.hasMoreElements())
				{
					theEntry = (DataMapEntry)eList.nextElement();
					if(theEntry.getMap() > map)
					{
						map = theEntry.getMap();
					}
				}
				// A new map is one past the highest map already in the table, so entries under 'A'
				// and 'C' make the next map 'D'. Gaps left by deleted maps are never reused.
				++map;
			}
			else
			{
				// With an empty table the first generated map is 65, which is 'A'.
				map = 65;
			}
		}
		// The stored LUID is the map char followed by the caller's luid, so map 'B' with luid "42"
		// is kept as "B42". save() writes getMap() plus getLUID() after the GUID.
		newEntry.setLUID("" + map + newEntry.getLUID());
		entryList.add(newEntry);
	
		save();
		return(map);
	}

	/**
	 * Deletes an entry from the map table
	 *
	 * @param  map of the entry to delete
	 * @param  guid of the entry to delete
	 * @param  luid of the entry to delete
	 * @return true if successful else false
	 */
	public synchronized boolean deleteEntry(char map, String guid, String luid)
	{
		// Expunge unmapped entries
		if (bUnmapped)
		{
			expungeUnmapped(map);
		}

		String abGUID = guid;
		if (guid != null && guid.startsWith("./"))
		{
			abGUID = guid.substring(2);
		}
		String abLUID = luid;
		if (luid != null && luid.startsWith("./"))
		{
			abLUID = luid.substring(2);
		}

		DataMapEntry theEntry = findEntry(map, abGUID, abLUID);
		if(theEntry == null)
		{
			return false;
		}

		theEntry.setDirty(true);
		theEntry.setDeleted(true);
		save();
		
		return true;
	}

	/**
	 * Find an entry in the map table table
	 *
	 * @param  guid of the entry to find
	 * @return DataMapEntry object that matches
	 */
	public DataMapEntry findEntry(String guid)
	{
		return findEntry((char)0, guid, "*");
	}

	/**
	 * Find an entry in the map table table
	 *
	 * @param  map of the entry to find
	 * @param  guid of the entry to find
	 * @param  luid of the entry to find
	 * @return DataMapEntry object that matches
	 */
	public DataMapEntry findEntry(char map, String guid, String luid)
	{
		// Walk the list to find a match
 		DataMapEntry theEntry = null;
		boolean isFound = false;
		String abGUID = guid;
		if (guid != null && guid.startsWith("./"))
		{
			abGUID = guid.substring(2);
		}
		String abLUID = luid;
		if (luid != null && luid.startsWith("./"))
		{
			abLUID = luid.substring(2);
		}

		Enumeration eList = entryList.elements();
		while(eList.hasMoreElements())
		{
			theEntry = (DataMapEntry)eList.nextElement();
			// An empty abGUID matches every entry that has a GUID. A non-empty one is compared
			// without regard to case.
			if(theEntry.getGUID() != null &&
					(abGUID.length() == 0 || theEntry.getGUID().equalsIgnoreCase(abGUID)))
			{
				// Found guid with no luid
				if (abGUID.length() > 0 && theEntry.getLUID().length() == 0)
				{
					isFound = true;
					break;
				}
				if (map == (char)0)
				{
					if (theEntry.getLUID().equalsIgnoreCase(abLUID))
					{
						isFound = true;
						break;
					}
					else if (abLUID.length() > 0 && abLUID.charAt(0) == '*')
					{
						if(abGUID.length() > 0)
						{
							isFound = true;
							break;
						}
					}
				}
				else if (theEntry.getLUID().length() > 0 && map == theEntry.getMap())
				{
					// An empty luid with a non-zero map matches the first entry in that map with
					// this GUID. The tag getters and setters depend on this.
					if (abLUID.length() == 0 || theEntry.getLUID().equalsIgnoreCase(abLUID))
					{
						isFound = true;
						break;
					}
				}
			}
		}
    
		if(!isFound)
		{
			theEntry = null;
		}

		return(theEntry);
		
	}

	/**
	 * Sets the luid of the entry with the given guid in a map table.
	 *
	 *
	 * @param  map of the entry to be updated
	 * @param  guid of the entry to be updated
	 * @param  luid used for the update
	 * @return true if successful else false
	 */
	public synchronized boolean updateRelation(char map, String guid, String luid)
	{
		String abGUID = guid;
		if (guid != null && guid.startsWith("./"))
		{
			abGUID = guid.substring(2);
		}
		String abLUID = luid;
		if (luid != null && luid.startsWith("./"))
		{
			abLUID = luid.substring(2);
		}

		DataMapEntry editEntry = findEntry(map, abGUID, "");
		if(editEntry != null)
		{
			// When the caller passes map 0, the entry's own map is kept, so the prefix written
			// below stays the same.
			if (editEntry.getMap() != (char)0 && map == (char)0)
			{
				map = editEntry.getMap();
			}
			editEntry.setLUID("" + map + abLUID);
			save();
			
			return(true);
		}
		return false;
	}

	/**
	 * Gets the Closed date/time stamp
	 *
	 * @param   map used to identify the data
	 * @return  Closed time stamp
	 */
	public String getSessionClosedTime(char map)
	{
		String closedTime = "";
		DataMapEntry nonceRel = findEntry(map, TAG_CLOSED, "");
		if(nonceRel != null && nonceRel.getLUID().length() > 0)
		{
			closedTime = nonceRel.getLUID();
		}
		return closedTime;
	}

	/**
	 * Sets the Closed date/time stamp
	 *
	 * @param   map used to identify the data
	 * @param   closedTime time stamp
	 */
	public synchronized void setSessionClosedTime(char map, String closedTime)
	{
		DataMapEntry closedRel = findEntry(map, TAG_CLOSED, "");
		if(closedRel != null)
		{
			// An existing tag entry with an empty LUID is left as it is, and only save() below
			// runs.
			if(closedRel.getLUID().length() > 0)
			{
				// The LUID is set here first, then updateRelation sets the same value again and
				// saves.
				closedRel.setLUID("" + map + closedTime);
				updateRelation(map, TAG_CLOSED, closedTime);
			}
		}
		else
		{
			addEntry(map, TAG_CLOSED, closedTime);
		}
		
		save();
	}

	/**
	 * Gets the next nonce string
	 *
	 * @param   map used to identify the data
	 * @return  next nonce string
	 */
	public String getNextNonce(char map)
	{
		String nextNonce = "";
		DataMapEntry nonceRel = findEntry(map, TAG_NEXTNONCE, "");
		if(nonceRel != null && nonceRel.getLUID().length() > 0)
		{
			nextNonce = nonceRel.getLUID();
		}
		return nextNonce;
	}

	/**
	 * Sets the next nonce string
	 *
	 * @param   map used to identify the data
	 * @param   nextNonce string
	 */
	public synchronized void setNextNonce(char map, String nextNonce)
	{
		DataMapEntry nonceRel = findEntry(map, TAG_NEXTNONCE, "");
		if(nonceRel != null)
		{
			if(nonceRel.getLUID().length() > 0)
			{
				nonceRel.setLUID("" + map + nextNonce);
				updateRelation(map, TAG_NEXTNONCE, nextNonce);
			}
		}
		else
		{
			addEntry(map, TAG_NEXTNONCE, nextNonce);
		}
		
		save();
	}

	/**
	 * Gets the last time stamp for client sync
	 *
	 * @param   map
	 */
	public String getLastSync(char map)
	{
		// The value is read from the table for the given map on each call.
		String mapLastSync = null;
		{
			DataMapEntry synctime = findEntry(map, TAG_LASTSYNC, "");
			if (synctime != null && synctime.getLUID().length() > 0)
			{
				mapLastSync = synctime.getLUID();
			}
		}
		return mapLastSync;
	}

	/**
	 * Sets the last time stamp for client sync
	 *
	 * @param   map name
	 * @param   in time stamp
	 */
	public synchronized void setLastSync(char map, long in)
	{
		// Unlike the Closed and NextNonce setters, these setters never call save() on the update
		// path, so the new value reaches the file only on a later save.
		String stime = "" + in;
		DataMapEntry synctime = findEntry(map, TAG_LASTSYNC, "");
		if (synctime != null)
		{
			if (synctime.getLUID().length() > 0)
			{
				synctime.setLUID("" + map + stime);
				updateRelation(map, TAG_LASTSYNC, stime);
			}
		}
		else
		{
			addEntry(map, TAG_LASTSYNC, stime);
		}
	}

	/**
	 * Sets the last time stamp for client sync
	 *
	 * @param   map name
	 * @param   in time stamp
	 */
	public synchronized void setLastSync(char map, String in)
	{
		String stime = in;
		DataMapEntry synctime = findEntry(map, TAG_LASTSYNC, "");
		if (synctime != null)
		{
			if (synctime.getLUID().length() > 0)
			{
				synctime.setLUID("" + map + stime);
				updateRelation(map, TAG_LASTSYNC, stime);
			}
		}
		else
		{
			addEntry(map, TAG_LASTSYNC, stime);
		}
	}

	/**
	 * Gets the last time stamp for server sync
	 *
	 * @param   map
	 */
	public String getServerLastSync(char map)
	{
		if (serverLastSync == null)
		{
			DataMapEntry synctime = findEntry(map, TAG_SERVER_LASTSYNC, "");
			if (synctime != null && synctime.getLUID().length() > 0)
			{
				serverLastSync = synctime.getLUID();
			}
		}
		return serverLastSync;
	}

	/**
	 * Sets the last time stamp for server sync
	 *
	 * @param   map name
	 * @param   in time stamp
	 */
	public synchronized void setServerLastSync(char map, long in)
	{
		String stime = "" + in;
		serverLastSync = stime;
		DataMapEntry synctime = findEntry(map, TAG_SERVER_LASTSYNC, "");
		if (synctime != null)
		{
			if (synctime.getLUID().length() > 0)
			{
				synctime.setLUID("" + map + stime);
				updateRelation(map, TAG_SERVER_LASTSYNC, stime);
			}
		}
		else
		{
			addEntry(map, TAG_SERVER_LASTSYNC, stime);
		}
	}

	/**
	 * Sets the last time stamp for server sync
	 *
	 * @param   map name
	 * @param   in time stamp
	 */
	public synchronized void setServerLastSync(char map, String in)
	{
		serverLastSync = in;
		String stime = in;
		DataMapEntry synctime = findEntry(map, TAG_SERVER_LASTSYNC, "");
		if (synctime != null)
		{
			if (synctime.getLUID().length() > 0)
			{
				synctime.setLUID("" + map + stime);
				updateRelation(map, TAG_SERVER_LASTSYNC, stime);
			}
		}
		else
		{
			addEntry(map, TAG_SERVER_LASTSYNC, stime);
		}
	}

	/**
	 * Gets a list of ids for a given map
	 *
	 * @param   map
	 * @return  enumeration of ids
	 */
	public Enumeration getMapList(char map)
	{
		Vector idList = new Vector();

		DataMapEntry theEntry;
		Enumeration eList = entryList.elements();	
		while(eList.hasMoreElements())
		{
			theEntry = (DataMapEntry)eList.nextElement();
			// Tag rows and dirty rows are left out.
			if (!theEntry.getGUID().equalsIgnoreCase(TAG_LASTSYNC) &&
				!theEntry.getGUID().equalsIgnoreCase(TAG_SERVER_LASTSYNC) &&
				!theEntry.getGUID().equalsIgnoreCase(TAG_NEXTNONCE) &&
				!theEntry.getGUID().equalsIgnoreCase(TAG_CLOSED) &&
				!theEntry.isDirty() && theEntry.getMap() == map &&
				theEntry.getLUID().length() > 0 && !theEntry.getLUID().equals("*"))
			{
				idList.add(theEntry.getGUID());
			}
		}

		return(idList.elements());
	}


	/* 
	 * Clears the unmapped flag and deletes the entries that have no luid
	 */
	private void expungeUnmapped(char map)
	{
		DataMapEntry theEntry;
		bUnmapped = false;
		Enumeration eList = entryList.elements();
		while(eList.hasMoreElements())
		{
			theEntry = (DataMapEntry)eList.nextElement();
			if(theEntry.getLUID().length() == 0)
			{
				// Entries with an empty LUID are marked deleted directly and dropped by the save
				// below.
				theEntry.setDirty(true);
				theEntry.setDeleted(true);
			}
		}
		save();
	}
		
}
