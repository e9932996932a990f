/*
 * Keeps a synchronisation id map as a text file: a fixed header line, a blank line, then one "GUID
 * rest" line per entry. init must run first, since it works out the directory and file path that
 * open and save use. open clears the inherited state and rebuilds entryList from the file,
 * creating a file with only the header if none exists. save rewrites the whole file from entryList
 * and drops entries marked deleted.
 */
package com.calmezo.io.datastore.impl.legacy.j2se;

import com.calmezo.io.datastore.impl.legacy.DataMapEntry;
import com.calmezo.io.datastore.impl.legacy.LegacyIdMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stores the synchronisation id mapping in a plain text file.
 */
public class DefaultIdMapper extends LegacyIdMapper {
    /**
     * Full path of the map file, set only by init; open and save fail on a null path if init has
     * not run.
     */
    private String fileName;
    /**
     * Used as the terminator of entry lines in save, while the header lines use
     * BufferedWriter.newLine(); falls back to "\r\n" if the property is unset.
     */
    private String lineSeparator = System.getProperty("line.separator", "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Must be the exact first line of the file; open stops reading and leaves entryList empty when
     * it differs or the file is empty.
     */
    private static final String ID_LINE = "***  SyncML Client Mapping Table Ver 1.0  ***"; //$NON-NLS-1$
    public static final String DEFAULT_FILE_NAME = "syncInfo.dat"; //$NON-NLS-1$

    public void init(String[] args, String folderName, String username) throws IOException {
        super.init(args, folderName, username);
        StringBuffer rootPathBuf = new StringBuffer();

        // Without a configured root the map lives under the user's home, e.g.
        // "<home>/.calmezo/legacy/".
        if (rootPath == null) {
            // The default root already ends in a separator, so the check below adds nothing to it.
            rootPath = 
            		new StringBuffer()
				        .append(System.getProperty("user.home")) //$NON-NLS-1$
				        .append(File.separator)
				        .append(".calmezo") //$NON-NLS-1$
				        .append(File.separator)
				        .append("legacy") //$NON-NLS-1$
				        .append(File.separator)
				        .toString();
        }
        
        rootPathBuf.append(rootPath);
        if(!rootPath.endsWith(File.separator)) {
        	rootPathBuf.append(File.separator);
        }
        
        // Per-user maps are kept apart under "users". For example rootPath "/data", username "bob"
        // and folderName "contacts" give "/data/users/bob/contacts/".
        if (username != null) {
        	if(!rootPathBuf.toString().endsWith(File.separator)) {
        		rootPathBuf.append(File.separator);
        	}
            rootPathBuf
            	.append("users") //$NON-NLS-1$
            	.append(File.separator)
            	.append(username)
            	.append(File.separator);
        }
        
        if (folderName != null) {
            rootPathBuf
	            .append(folderName)
	            .append(File.separator);
        }
        File rootPathFile = new File(rootPathBuf.toString());

        // The result of mkdirs is not checked; a directory that cannot be created only shows up
        // later as an IOException in open or save.
        if (!rootPathFile.exists()) {
            rootPathFile.mkdirs();
        }
        rootPath = rootPathBuf.toString();
        // The built path already ends in a separator, and another one is appended before the file
        // name.
        fileName = (new StringBuffer())
        	.append(rootPathBuf.toString())
        	.append(File.separator)
        	.append(DEFAULT_FILE_NAME)
        	.toString();
    }

    /**
     * Clears the flags and entries first, so a missing, empty or foreign file leaves an empty map
     * rather than stale entries.
     */
    protected synchronized void open() throws IOException {
        String line = ""; //$NON-NLS-1$

        // reset the map before reading from the file
        bUnmapped = false;
        lastSync = null;
        serverLastSync = null;
        entryList.removeAllElements();

        BufferedReader bufReader = null;
        FileReader fileReader = null;
        FileWriter fileWriter = null;
        File testPath = new File(rootPath);
        File mapFile = new File(fileName);

        // create and open a new file
        try {
            testPath.mkdirs(); // create the path if it doesn't already exist

            // A new file gets only the header and a blank line, so the read below accepts it and
            // yields no entries.
            if (!mapFile.exists()) {
                // create a new ID file
                fileWriter = new FileWriter(mapFile);
                BufferedWriter bufWriter = new BufferedWriter(fileWriter);
                bufWriter.write(ID_LINE);
                bufWriter.newLine();
                bufWriter.newLine();
                bufWriter.flush();
                bufWriter.close();
                fileWriter.close();
            }
            // open the file
            fileReader = new FileReader(mapFile);
            bufReader = new BufferedReader(fileReader);

            line = bufReader.readLine();

            if (line == null || line.compareTo(ID_LINE) != 0) {
                return; // not a correct ID file
            }
            DataMapEntry newEntry = null;
            int space = -1;
            int space2 = -1;
            boolean bDone = true;

            // The loop ends only at end of file; blank lines are skipped and do not add entries.
            while (bDone) {
                line = bufReader.readLine();

                if (line == null) {
                    bDone = false;
                } else {
                    if (line.length() > 0) {
                        // parse the guid
                        space = line.indexOf(' ');
                        newEntry = new DataMapEntry();

                        // A line with no space gets no GUID, and all its text becomes the LUID
                        // (space is -1, so substring(0) is used): "ABC" gives LUID "ABC".
                        if (space != -1) {
                            newEntry.setGUID(line.substring(0, space));
                        }
                        // "G1 L1 x" gives GUID "G1" and LUID "L1". "G1 " has length 3 and space 2,
                        // so nothing follows the space, no LUID is set, and the map is flagged as
                        // having an unmapped entry.
                        if (line.length() > space + 1) { // if there is text after the guid
                            // parse the luid
                            space2 = line.indexOf(' ', space + 1);
                            if (space2 == -1) {
                                newEntry.setLUID(line.substring(space + 1));
                            } else {
                                newEntry.setLUID(line.substring(space + 1, space2));
                            }
                        } else {
                            bUnmapped = true;
                        }
                        entryList.addElement(newEntry);
                    }
                }
            }
            bufReader.close();
            fileReader.close();
        } catch (IOException e) {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ioe) {
                }
            }
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException ioe) {
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Overwrites the file completely. Each entry is written as GUID, a space, getMap() and LUID
     * with nothing between the last two. Written entries are marked not dirty.
     */
    protected synchronized void save() {
        DataMapEntry theEntry = null;
        FileWriter fileWriter = null;
        BufferedWriter bufWriter = null;

        try {
            fileWriter = new FileWriter(fileName);
            bufWriter = new BufferedWriter(fileWriter);

            // write the header
            bufWriter.write(ID_LINE);
            bufWriter.newLine();
            bufWriter.newLine();

            // deleted entries are removed after the loop so the enumeration skips none
            Vector deletedEntries = new Vector();

            // go through and store all the map entries
            for (Enumeration eList = entryList.elements(); eList.hasMoreElements();) {
                theEntry = (DataMapEntry) eList.nextElement();
                if (!theEntry.isDeleted()) {
                    bufWriter.write((new StringBuffer())
                                    .append(theEntry.getGUID())
                                    .append(" ") //$NON-NLS-1$
                                    .append(theEntry.getMap())
                                    .append(theEntry.getLUID())
                                    .append(lineSeparator)
                                    .toString()
                    );
                    theEntry.isDirty(false);
                } else {
                    deletedEntries.addElement(theEntry);
                }
            }
            // Deleted entries leave entryList only after the whole file has been written; an
            // IOException earlier on leaves them in the list.
            for (Enumeration eDeleted = deletedEntries.elements(); eDeleted.hasMoreElements();) {
                entryList.removeElement(eDeleted.nextElement());
            }
            // close all the files
            bufWriter.flush();
            bufWriter.close();
            fileWriter.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            if (bufWriter != null) {
                try {
                    bufWriter.close();
                } catch (IOException ioe2) {
                }
            }
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ioe2) {
                }
            }
        }
    }

    /**
     * There is nothing to release here, because open and save close their own streams before
     * returning.
     */
    protected void close() {
    }
}
