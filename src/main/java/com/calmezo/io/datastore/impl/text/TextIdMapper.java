/*
 * Keeps a table that links remote IDs to local IDs, tagged with a one-character map code, in a
 * text file under the root directory. open rebuilds the in-memory entry list from the file, which
 * must start with ID_LINE and holds one "guid mapchar+luid" line per entry. Every mutating method
 * changes entries in the list and then calls save, which rewrites the whole file and drops entries
 * flagged deleted. Rows whose guid is one of the TAG_ names store per-map values such as last sync
 * time, next nonce and closed time in the luid column.
 */
package com.calmezo.io.datastore.impl.text;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class TextIdMapper {
   public static final String    DEFAULT_FILE_NAME   = "/syncInfo.dat";
   /**
    * Ends each entry line written by save; the fallback applies only when the property is unset.
    */
   private String                lineSeparator       = System.getProperty("line.separator", "\r\n");
   private String                pathSeparator       = System.getProperty("file.separator", "/");

   /**
    * Set by open when a line has a guid but no local ID; deleteEntry then sweeps such entries out
    * before its lookup.
    */
   private boolean               bUnmapped;
   private String                rootPath;
   private String                fileName;
   /**
    * DataMapEntry objects in file order; the only copy of the table between open and save.
    */
   private Vector                entryList;

   /**
    * Cache for getServerLastSync; open clears it and setServerLastSync overwrites it, and it holds
    * one value, not one per map.
    */
   private String                serverLastSync;
   private DataMapEntry          first;
   private DataMapEntry          last;

   /**
    * Must match the file's first line exactly, case included, or open rejects the file.
    */
   private static final String   ID_LINE             = "***  SyncML Client Mapping Table Ver 1.0  ***";
   /**
    * The guids of per-map value rows; getMapList skips rows carrying these four guids.
    */
   private static final String   TAG_LASTSYNC        = "LastSync";
   private static final String   TAG_SERVER_LASTSYNC = "ServerLastSync";
   private static final String   TAG_NEXTNONCE       = "NextNonce";
   private static final String   TAG_CLOSED          = "Closed";

   /**
    * The file name is built by appending, so rootDir "data" gives "data/syncInfo.dat"; the boolean
    * result of open is discarded.
    */
   public TextIdMapper(String rootDir) {
      rootPath = rootDir;
      fileName = rootDir + DEFAULT_FILE_NAME;
      bUnmapped = false;

      serverLastSync = null;
      first = null;
      last = null;
      entryList = new Vector();
      open();
   }

   protected void finalize() throws Throwable {
      super.finalize();
   }

   /**
    * Returns false when the header line is missing or wrong, or when reading fails; true once
    * every line has been parsed.
    */
   public synchronized    //
   boolean
   open() {
      String line = "";
      bUnmapped = false;
      serverLastSync = null;
      // Cleared first so a repeated open replaces the table instead of appending to it.
      entryList.removeAllElements();

      // PLATFORM SPECIFIC FILE ACCESS
      BufferedReader bufReader = null;
      FileReader fileReader = null;
      FileWriter fileWriter = null;

      File testPath = new File(rootPath); // We need to test for the root path, creating it if necessary
      File mapFile = new File(fileName); // Now do the ID mapping file

      try {
         // Create the root path if it does not exist
         testPath.mkdirs();

         // See if the ID mapping file exists
         if (!mapFile.exists()) {
            // A missing file is created with the header and a blank line, the same layout save
            // writes, so the read below succeeds.
            fileWriter = new FileWriter(mapFile);
            BufferedWriter bufWriter = new BufferedWriter(fileWriter);

            bufWriter.write(ID_LINE);
            bufWriter.newLine();
            bufWriter.newLine();
            bufWriter.flush();

            bufWriter.close();
            fileWriter.close();
         }

         fileReader = new FileReader(mapFile);
         bufReader = new BufferedReader(fileReader);

         // Check the first line identifier
         line = bufReader.readLine();
         if ((line == null) || (line.compareTo(ID_LINE) != 0))
            return false;

         DataMapEntry newEntry = null;
         boolean bDone = true;
         // bDone stays true until readLine returns null at end of file; blank lines are skipped.
         while (bDone) {
            line = bufReader.readLine();
            if (line == null)
               bDone = false;
            else if (line.length() > 0) {
               // We have a map entry line
               StringTokenizer t = new StringTokenizer(line, " ");
               // Get the remote ID and the local ID (prefixed with the map char)
               // and add them to the map
               newEntry = new DataMapEntry();

               if (t.hasMoreTokens())
                  newEntry.setGUID(t.nextToken());

               if (t.hasMoreTokens()) {
                  newEntry.setLUID(t.nextToken());
               } else {
                  // A line with a guid and no second token leaves the entry unmapped, which
                  // deleteEntry later expunges.
                  bUnmapped = true;
               }

               entryList.add(newEntry);
            }
         }

         bufReader.close();
         fileReader.close();
      }

      catch (IOException e) {
         if (fileWriter != null)
            try {
               fileWriter.close();
            } catch (IOException ioe) {
            }
         if (bufReader != null)
            try {
               bufReader.close();
            } catch (IOException ioe) {
            }
         if (fileReader != null)
            try {
               fileReader.close();
            } catch (IOException ioe) {
            }
         return false;
      }

      return true;

   }

   public synchronized void close() {
      // PLATFORM SPECIFIC FILE ACCESS
   }

   // Save the map entries to the mapping file in the form
   // <remote ID> <map char><local ID>
   public synchronized    //
   short
   save() {
      // Returns 0 after writing the header and every live entry, or 2 if an IOException occurs.
      BufferedWriter bufWriter = null;
      try {
         // PLATFORM SPECIFIC FILE ACCESS
         FileWriter fileWriter = new FileWriter(fileName);
         bufWriter = new BufferedWriter(fileWriter);

         bufWriter.write(ID_LINE);
         bufWriter.newLine();
         bufWriter.newLine();

         DataMapEntry theEntry = null;
         Enumeration eList = null;
         // Enumerate a copy so removing deleted entries skips none
         eList = ((Vector)entryList.clone()).elements();

         while (eList.hasMoreElements()) {
            theEntry = (DataMapEntry)eList.nextElement();
            if (!theEntry.isDeleted()) {
               bufWriter.write(theEntry.getGUID() + " " + theEntry.getMap() + theEntry.getLUID() + lineSeparator);
               // Written entries are no longer dirty, which makes them eligible for getMapList.
               theEntry.setDirty(false);
            } else
               entryList.remove(theEntry);
         }

         bufWriter.flush();
      }

      catch (IOException ioe) {
         ioe.printStackTrace();
         return 2;
      } finally {
         if (bufWriter != null)
            try {
               bufWriter.close();
            } catch (IOException ioe) {
            }
      }

      return 0;
   }

   /**
    * Each entry goes through deleteEntry, so the file is rewritten once per entry and once more at
    * the end; bUnmapped is cleared first so deleteEntry does not start a sweep.
    */
   public void clear() {
      // Clear the whole map
      DataMapEntry theEntry = null;
      bUnmapped = false;
      Enumeration eList = null;

      eList = entryList.elements();
      while (eList.hasMoreElements()) {
         theEntry = (DataMapEntry)eList.nextElement();
         deleteEntry(theEntry.getMap(), theEntry.getGUID(), theEntry.getLUID());
      }

      entryList.removeAllElements();
      save();

   }

   public void clear(char map) {
   }

   /**
    * Map '\0' asks addEntry to assign a new map char, and "*" is the placeholder local ID.
    */
   public char addEntry(String guid) {
      return addEntry('\0', guid, "*");
   }

   // Add a new entry with the guid/luid mapping the map character.
   // If map is not specified, assign a new map char
   public synchronized //
   char
   addEntry(char map, String guid, String luid) {
      // Strips a leading "./" from both IDs, chooses the map char when none is given, stores luid
      // as map char plus luid, saves, and returns the map char used.
      DataMapEntry theEntry = null;
      DataMapEntry newEntry = null;

      String abGUID = guid;
      if ((guid != null) && guid.startsWith("./"))
         abGUID = guid.substring(2);

      String abLUID = luid;
      if ((luid != null) && luid.startsWith("./"))
         abLUID = luid.substring(2);

      newEntry = new DataMapEntry(map, abGUID, abLUID);

      if (map == '\0') {
         // Vector.firstElement throws NoSuchElementException on an empty list, so the size is
         // checked first.
         if ((entryList.size() != 0) && ((DataMapEntry)entryList.firstElement() != null)) {
            Enumeration eList = null;
            eList = entryList.elements();

            while (eList.hasMoreElements()) {
               theEntry = (DataMapEntry)eList.nextElement();
               if (theEntry.getMap() > map) {
                  map = theEntry.getMap();
               }
            }

            // Char arithmetic: with entries under 'A' and 'C', the highest is 'C' and the new map
            // becomes 'D'; an empty list starts at 'A'.
            map += 1;
         } else {
            map = 'A';
         }
      }

      // Prefixes the map char the way the file stores it, e.g. 'D' and "item7" become "Ditem7".
      newEntry.setLUID(map + newEntry.getLUID());
      entryList.add(newEntry);
      save();

      return map;
   }

   /**
    * Returns false when no entry matches; otherwise the entry is flagged deleted and the save
    * removes it from both list and file.
    */
   public synchronized boolean deleteEntry(char map, String guid, String luid) {
      if (bUnmapped)
         expungeUnmapped(map);

      String abGUID = guid;
      if ((guid != null) && guid.startsWith("./"))
         abGUID = guid.substring(2);

      String abLUID = luid;
      if ((luid != null) && luid.startsWith("./"))
         abLUID = luid.substring(2);

      DataMapEntry theEntry = findEntry(map, abGUID, abLUID);

      if (theEntry == null)
         return false;

      theEntry.setDirty(true);
      theEntry.setDeleted(true);
      save();
      return true;
   }

   // Find the entry for the given remote ID
   public DataMapEntry findEntry(String guid) {
      return findEntry('\0', guid, "*");
   }

   /**
    * guid and luid must not be null, since their lengths are read unconditionally. Returns the
    * first entry in list order whose guid matches case-insensitively (an empty guid matches any):
    * an entry with an empty luid matches at once; with map '\0' the luid must equal, or a luid
    * starting with '*' accepts any; otherwise the entry's map must equal map and an empty luid
    * argument accepts any luid.
    */
   public DataMapEntry findEntry(char map, String guid, String luid) {
      boolean isFound = false;
      DataMapEntry theEntry = null;
      Enumeration eList = null;

      String abGUID = guid;
      if ((guid != null) && guid.startsWith("./"))
         abGUID = guid.substring(2);

      String abLUID = luid;
      if ((luid != null) && luid.startsWith("./"))
         abLUID = luid.substring(2);

      eList = entryList.elements();
      while (eList.hasMoreElements()) {
         theEntry = (DataMapEntry)eList.nextElement();

         if (theEntry.getGUID() != null) {
            if ((abGUID.length() == 0) || theEntry.getGUID().equalsIgnoreCase(abGUID)) {
               if (abGUID.length() > 0 && theEntry.getLUID().length() == 0) {
                  isFound = true;
                  break;
               }

               if (map == '\0') {
                  if (theEntry.getLUID().equalsIgnoreCase(abLUID)) {
                     isFound = true;
                     break;
                  } else if ((abLUID.length() > 0) && (abLUID.charAt(0) == '*') && (abGUID.length() > 0)) {
                     isFound = true;
                     break;
                  }
               } else {
                  if ((theEntry.getLUID().length() > 0) && (map == theEntry.getMap())
                        && ((abLUID.length() == 0) || theEntry.getLUID().equalsIgnoreCase(abLUID))) {
                     isFound = true;
                     break;
                  }
               }
            }
         }
      }

      // After the loop theEntry still holds the last element visited, so it is reset when nothing
      // matched.
      if (!isFound)
         theEntry = null;

      return theEntry;
   }

   /**
    * Looks the entry up by map and guid with an empty luid, so any local ID under that map
    * matches; returns false when none is found.
    */
   public synchronized boolean updateRelation(char map, String guid, String luid) {
      DataMapEntry editEntry;
      String abGUID = guid;
      if ((guid != null) && guid.startsWith("./"))
         abGUID = guid.substring(2);

      String abLUID = luid;
      if ((luid != null) && luid.startsWith("./"))
         abLUID = luid.substring(2);

      editEntry = findEntry(map, abGUID, "");

      if (editEntry == null) {
         return false;
      } else {
         // With map '\0' the entry keeps its own map char, e.g. map 'B' and luid "x" store "Bx".
         if ((editEntry.getMap() != '\0') && (map == '\0'))
            map = editEntry.getMap();
         editEntry.setLUID(map + abLUID);
         save();
      }

      return true;
   }

   /**
    * Returns the stored local ID of this map's Closed row, or "" when the row is absent or empty.
    */
   public String getSessionClosedTime(char map) {
      String closedTime = "";
      DataMapEntry nonceRel = findEntry(map, TAG_CLOSED, "");

      if ((nonceRel != null) && (nonceRel.getLUID().length() > 0)) {
         closedTime = nonceRel.getLUID();
      }

      return closedTime;
   }

   /**
    * An existing row with a value is rewritten through updateRelation; no row at all creates one
    * through addEntry; an existing row with an empty value is left as it is.
    */
   public synchronized void setSessionClosedTime(char map, String closedTime) {
      DataMapEntry closedRel = findEntry(map, TAG_CLOSED, "");

      if (closedRel != null) {
         if (closedRel.getLUID().length() > 0) {
            closedRel.setLUID(map + closedTime);
            updateRelation(map, TAG_CLOSED, closedTime);
         }
      } else {
         addEntry(map, TAG_CLOSED, closedTime);
      }

      save();
   }

   /**
    * Same lookup as getSessionClosedTime, on the NextNonce row.
    */
   public String getNextNonce(char map) {
      String nextNonce = "";
      DataMapEntry nonceRel = findEntry(map, TAG_NEXTNONCE, "");

      if ((nonceRel != null) && (nonceRel.getLUID().length() > 0)) {
         nextNonce = nonceRel.getLUID();
      }

      return nextNonce;
   }

   /**
    * Same update pattern as setSessionClosedTime, on the NextNonce row.
    */
   public synchronized void setNextNonce(char map, String nextNonce) {
      DataMapEntry nonceRel = findEntry(map, TAG_NEXTNONCE, "");

      if (nonceRel != null) {
         if (nonceRel.getLUID().length() > 0) {
            nonceRel.setLUID(map + nextNonce);
            updateRelation(map, TAG_NEXTNONCE, nextNonce);
         }
      } else {
         addEntry(map, TAG_NEXTNONCE, nextNonce);
      }

      save();
   }

   /**
    * The value is read from the table for the given map on each call.
    */
   public String getLastSync(char map) {
      DataMapEntry synctime;
      // Returns null rather than "" when there is no row or its value is empty.
      String mapLastSync = null;

      synctime = findEntry(map, TAG_LASTSYNC, "");
      if ((synctime != null) && (synctime.getLUID().length() > 0)) {
         mapLastSync = synctime.getLUID();
      }

      return mapLastSync;
   }

   /**
    * The long is turned into its decimal text, e.g. 1700 becomes "1700"; persistence comes from
    * the save inside updateRelation or addEntry.
    */
   public synchronized void setLastSync(char map, long in) {
      DataMapEntry synctime;
      String stime = "" + in;
      synctime = findEntry(map, TAG_LASTSYNC, "");
      if (synctime != null) {
         if (synctime.getLUID().length() > 0) {
            synctime.setLUID(map + stime);
            updateRelation(map, TAG_LASTSYNC, stime);
         }
      } else {
         addEntry(map, TAG_LASTSYNC, stime);
      }
   }

   /**
    * Same as the long overload, with the text stored as given.
    */
   public synchronized void setLastSync(char map, String in) {
      DataMapEntry synctime;

      String stime = in;

      synctime = findEntry(map, TAG_LASTSYNC, "");
      if (synctime != null) {
         if (synctime.getLUID().length() > 0) {
            synctime.setLUID(map + stime);
            updateRelation(map, TAG_LASTSYNC, stime);
         }
      } else {
         addEntry(map, TAG_LASTSYNC, stime);
      }
   }

   /**
    * Once the cache is filled it is returned for any map argument without a table lookup.
    */
   public String getServerLastSync(char map) {
      DataMapEntry synctime;

      if (serverLastSync == null) {
         synctime = findEntry(map, TAG_SERVER_LASTSYNC, "");
         if ((synctime != null) && (synctime.getLUID().length() > 0)) {
            serverLastSync = synctime.getLUID();
         }
      }

      return serverLastSync;
   }

   /**
    * Updates the cache before the table, so getServerLastSync reports the new value even when the
    * table row is left unchanged.
    */
   public synchronized void setServerLastSync(char map, long in) {
      DataMapEntry synctime;

      String stime = "" + in;
      serverLastSync = stime;

      synctime = findEntry(map, TAG_SERVER_LASTSYNC, "");
      if (synctime != null) {
         if (synctime.getLUID().length() > 0) {
            synctime.setLUID(map + stime);
            updateRelation(map, TAG_SERVER_LASTSYNC, stime);
         }
      } else {
         addEntry(map, TAG_SERVER_LASTSYNC, stime);
      }

   }

   /**
    * Same as the long overload, with the text stored as given.
    */
   public synchronized void setServerLastSync(char map, String in) {
      DataMapEntry synctime;
      serverLastSync = in;

      String stime = in;

      synctime = findEntry(map, TAG_SERVER_LASTSYNC, "");
      if (synctime != null) {
         if (synctime.getLUID().length() > 0) {
            synctime.setLUID(map + stime);
            updateRelation(map, TAG_SERVER_LASTSYNC, stime);
         }
      } else {
         addEntry(map, TAG_SERVER_LASTSYNC, stime);
      }
   }

   /**
    * Lists remote IDs under this map, skipping the LastSync, ServerLastSync, NextNonce and Closed records and
    * entries that are dirty, have an empty luid, or have "*" as luid.
    */
   public Enumeration getMapList(char map) {

      // Matches are gathered into a new Vector, so the returned enumeration does not follow later
      // changes to entryList.
      Vector idList = new Vector();
      Enumeration eList = null;

      eList = entryList.elements();
      while (eList.hasMoreElements()) {
         DataMapEntry theEntry = (DataMapEntry)eList.nextElement();
         if (!theEntry.getGUID().equalsIgnoreCase(TAG_LASTSYNC)
               && !theEntry.getGUID().equalsIgnoreCase(TAG_SERVER_LASTSYNC)
               && !theEntry.getGUID().equalsIgnoreCase(TAG_NEXTNONCE)
               && !theEntry.getGUID().equalsIgnoreCase(TAG_CLOSED)) {
            if (!theEntry.isDirty() && (theEntry.getMap() == map) && (theEntry.getLUID().length() > 0)
                  && !theEntry.getLUID().equals("*")) {
               idList.add(theEntry.getGUID());
            }
         }
      }

      return idList.elements();
   }

   /**
    * Clears bUnmapped first, so the sweep runs once per open that flagged unmapped lines; the map
    * argument is not read, so empty-luid entries under every map are swept.
    */
   private void expungeUnmapped(char map) {
      DataMapEntry theEntry = null;
      bUnmapped = false;
      Enumeration eList = null;
      eList = entryList.elements();

      while (eList.hasMoreElements()) {
         theEntry = (DataMapEntry)eList.nextElement();
         // Entries with an empty luid are marked deleted directly and dropped by the save below.
         if (theEntry.getLUID().length() == 0) {
            theEntry.setDirty(true);
            theEntry.setDeleted(true);
         }
      }
      save();
   }

}
