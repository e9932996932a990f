package com.calmezo.io.datastore.impl.legacy.j2me;

import com.soldetor.uia.util.LineReader;
import com.calmezo.io.datastore.impl.legacy.DataMapEntry;
import com.calmezo.io.datastore.impl.legacy.LegacyIdMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

/**
 * Mapping table stored as a text file opened through the Generic Connection Framework Connector.
 * The file holds a header line, a blank line, then one "GUID mapLUID" line per entry.
 */
public class CLDCIdMapper extends LegacyIdMapper {

    // ===== instance constants
    private String              fileName;

    // ===== static data
    private static String       LINE_SEPARATOR = "\n";
    private static final String ID_LINE = "***  SyncML Client Mapping Table Ver 1.0  ***";

    // ===== constants
    public static final String  DEFAULT_FILE_NAME = "file:syncInfo.dat";
    private static final String SEPARATOR = "/";
    private static final String DEFAULT_ROOTPATH = "file:calmezo/";

    // ===== instance methods
    //
    // Public instance methods
    //

    /** Default identifier mapper constructor */
    public CLDCIdMapper() {
    }

    /** Associate this instance with the mapping file */
    public void init(String args[], String folderName, String username) throws java.io.IOException {
        super.init(args, folderName, username);

        // Always uses DEFAULT_FILE_NAME. The rootdir argument and the folder name do not change
        // the file used here.
        fileName = DEFAULT_FILE_NAME;

    }

    //
    // Overridden methods
    //

    /** Open or initialize resources - loads previous mappings table*/
    protected synchronized void open() throws java.io.IOException {
        LineReader          lineReader = null;
        String              line = "";
        boolean             bDone;
        int                 space;

        // -- Reset the table

        bUnmapped = false;
        lastSync = null;
        serverLastSync = null;
        entryList.removeAllElements();

        // -- Try to read from file, extract map entries

        try {
            // The header line is skipped, and the blank line after it is ignored like any
            // empty line.
            lineReader= new LineReader(new InputStreamReader(Connector.openInputStream(fileName)));

            DataMapEntry newEntry = null;

            bDone = true;

            while (bDone) {
                line = lineReader.readLine();

                if (line == null) {
                    bDone = false;
                } else {
                    // -- Get id information
                    if (line.length() > 0 && !line.equals(ID_LINE)) {
                        space = line.indexOf(' ');
                        newEntry = new DataMapEntry();

                        if (space != -1) {
                            // A line with no space leaves the GUID unset. findEntry skips such
                            // entries, and save writes "null" for them.
                            newEntry.setGUID(line.substring(0, space));
                        }

                        // -- Extracts only the GUID if there is no LUID

                        if (line.length() > (space + 1))  {
                            int space2 = line.indexOf(' ', (space + 1));

                            if (space2 == -1) {
                                // Text after a second space is dropped.
                                newEntry.setLUID(line.substring(space + 1));
                            } else {
                                newEntry.setLUID(line.substring(space +1, space2));
                            }
                        } else {
                            bUnmapped = true;
                        }

                        entryList.addElement(newEntry);
                    }
                }
            }
        }
        catch (ConnectionNotFoundException cnfe) {
            // -- No data file found, normal condition for first connection.
            System.err.println("File '" + fileName
                    + "' was not found. This is normal, if it is the first time you start this application.");
        }
        finally {
            // Close failures are ignored, because the table is already loaded.
            if (lineReader != null) {
                try {
                    lineReader.close();
                }
                catch(IOException ioe) {
                }
            }
        }
    }

    /** Save current mapping to the mapping file */
    protected synchronized void save() {
        OutputStreamWriter  bufWriter;
        OutputStream        out = null;
        ByteArrayOutputStream byteOut;
        DataMapEntry        theEntry = null;
        Enumeration         eList;

        // -- Build the content in memory, then write it to the file.

        try {
            // The whole file is built in memory first, so the connection opens only once the
            // content is complete.
            byteOut = new ByteArrayOutputStream();
            bufWriter = new OutputStreamWriter(byteOut);

            // -- Write the header lines

            bufWriter.write(ID_LINE);
            bufWriter.write(LINE_SEPARATOR);
            bufWriter.write(LINE_SEPARATOR);

            // -- Enumerate over a copy of the mapping list, and write out the entries

            eList = ((Vector)entryList.clone()).elements();
            while (eList.hasMoreElements()) {
                theEntry = (DataMapEntry)eList.nextElement();

                // -- If the entry is marked deleted, don't bother writing

                if (theEntry.isDeleted() == false) {
                    // getMap is written ahead of the LUID, which already starts with the map char.
                    bufWriter.write(theEntry.getGUID() + " " + theEntry.getMap() + theEntry.getLUID() + LINE_SEPARATOR);
                    theEntry.isDirty(false);
                } else {
                    // -- Remove from list, too
                    entryList.removeElement(theEntry);
                }
            }

            bufWriter.flush();
            out = Connector.openOutputStream(fileName);
            out.write(byteOut.toByteArray());
        }
        catch (IOException ioe) {
            // Write errors are only printed. Callers of save are never told that persisting
            // failed.
            ioe.printStackTrace();
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException ioe) {
                }
            }
        }
    }

    /** Close connection */
    protected void close() {
        // Nothing to do - opened/closed on the fly
    }
}
