package com.calmezo.io.datastore.impl.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This is a utility class representing a log file. 
 * <p>
 * The log file contains a row for every LUID that existed in the last
 * synchronization. By comparing the LUID list with the current LUIDs the
 * changes to the DataFolder can be derived. <br> 
 * No other information is kept of course.<br>
 *
 */
class ChangeLog {
    /** Name of the changeLog file. */
    public static final String CHANGELOG_NAME = ".sdsc";
    /** The folder cookie file itself. */
    private File logFile                = null;

    /** The current list of LUIDs */
    private Vector currentIDList;
    /** The vector of added LUIDs since the last synchronization */
    private Vector addedList;
    /** The vector of deleted LUIDs since the last synchronization */
    private Vector deletedList;
    
    /**
     * Constructor.
     * @param parentFolder the folder where the cookie lives
     * @param idList the current list of LUIDs
     */
    public ChangeLog(File parentFolder, Vector idList) 
    throws IOException {
        // The change log is the file ".sdsc" in the folder; a missing one is created empty, so on
        // first use every current LUID counts as added.
        logFile = new File(parentFolder,CHANGELOG_NAME);
        if (!logFile.exists()) {
            create();
        }
        // The given list is kept by reference, not copied.
        currentIDList = idList;
        addedList = new Vector();
        deletedList = new Vector();
        
        load();
    }
    
    /**
     * Loads the folder cookie into cache.
     */
    private void load() {
        FileReader reader = null;
        BufferedReader bufReader = null;
        
        try {
            Vector existing = new Vector();
            reader = new FileReader(logFile);
            bufReader = new BufferedReader(reader);
            String line;
            while((line = bufReader.readLine()) != null) {
                if (line == null) {
                    break;
                }
                // A logged LUID still present is kept; one no longer present counts as deleted.
                if (currentIDList.contains(line)) {
                    existing.addElement(line);
                } else {
                    deletedList.addElement(line);
                } 
            }

            // check whether LUIDs have been added
            Enumeration eList = currentIDList.elements();
            while (eList.hasMoreElements()) {
                String id = (String) eList.nextElement();
                // Current LUIDs not in the log count as added; duplicates in the list are each
                // added again.
                if (!existing.contains(id)) {
                    addedList.addElement(id);
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                    bufReader = null;
                    reader = null;
                } catch (IOException ioe) {
                    // ignore
                }
            }
        }
        
    }

    /**
     * @return the deleted LUIDs since the last sync
     */
    public Vector getDeleted() {
        return deletedList;
    }

    /**
     * @return the added LUIDs since the last sync
     */
    public Vector getAdded() {
        return addedList;
    }
    
    /**
     * Writes the cookie to the file system.
     */
    public void save(Vector idList) {
        FileWriter writer = null;
        BufferedWriter bufWriter = null;
        
        try {
            writer = new FileWriter(logFile);
            bufWriter = new BufferedWriter(writer);

            Enumeration eList = idList.elements();
            while (eList.hasMoreElements()) {
                String luid = (String) eList.nextElement();
                if (bufWriter != null) {
                    bufWriter.write(luid);
                    bufWriter.newLine();
                }
            }
            bufWriter.flush();

        } catch(IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (bufWriter != null) {
                try {
                    bufWriter.close();
                    bufWriter = null;
                    writer = null;
                } catch (IOException ioe) {
                    // ignore
                }
            }
        }
    }

    /**
     * Creates an empty ChangeLog.
     */
    private void create() throws IOException {
        // Writing nothing through a FileWriter leaves a zero-length file.
        FileWriter fileWriter = new FileWriter(logFile);
        BufferedWriter bufWriter = new BufferedWriter(fileWriter);
        bufWriter.flush();
        bufWriter.close();
    }
    
}
