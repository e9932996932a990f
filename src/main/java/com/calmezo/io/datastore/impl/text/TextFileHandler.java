/*
 * Keeps a data folder's elements as lines of text. data.dat starts with the last issued numeric
 * ID, then holds one '|'-separated record per element. Each record has its ID first, and its last
 * and third-from-last characters are the deleted and archive flags. change.dat has a four-line
 * header followed by entries shaped flag::timestamp:id. openDataFolder must run first, since it
 * seeds missing files when createNew is set. Writers read data.dat into a Vector, edit one line,
 * write a .tmp copy, delete the original and rename the copy into place, logging through
 * ChangeLog; readers scan the same files.
 */
package com.calmezo.io.datastore.impl.text;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderNotFoundException;
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.util.UTC;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Each method that reads or rewrites data.dat or change.dat opens and closes it within the same
 * call, using the folder path passed to that call.
 */
public class TextFileHandler
{

    /**
     * These are the status codes returned by the short-valued helpers.
     */
    private final static short DBA_ERROR_OK = 0;
    private final static short DBA_ERROR_IO_ERROR = 1;
    private final static short DBA_ERROR_PATH_NOT_FOUND = 2;
    private final static short DBA_ERROR_CHANGE_LOG_OP_FAILED = 3;
    private final static short DBA_ERROR_INTERNAL_ERR = 4;
    private final static short DBA_ERROR_NUM_FORMAT_EXCEPTION = 5;
    /**
     * Reused by elements(): cleared, refilled and handed back as the enumeration's source on each
     * call.
     */
    private Vector dataElements;
    /**
     * Static, so shared by every handler; setCapacity builds its ChangeLog from this path rather
     * than from a folder argument.
     */
    private static String path = "";
    private String lineSeparator;
    private String fileSeparator;
    private String encoding;
    /**
     * Relative to the process working directory; createDataFile reads the template with the same
     * file name from here.
     */
    private static final String TEMPLATE_DIR = "./data/templates/";
    private static final String DAT_FILE_NAME = "data.dat";
    private static final String CHG_FILE_NAME = "change.dat";
    private static final String CHG_COUNTER_FILE_NAME = "cc.log";
    /**
     * Used as opType for toggleBitFlag; the archive flag sits at the third-from-last character of
     * a record line.
     */
    public static final short ARCHIVE_BIT = 0;
    /**
     * Also passed to checkFlagState as the offset 1, which points at the last character of a
     * record, where the deleted flag lives.
     */
    public static final short DELETED_BIT = 1;
    /**
     * Field separator of record lines; removeElementAt takes the text before the first one as the
     * record ID.
     */
    private final static String delim = "|";
    /**
     * Static: set by openDataFolder on any instance and seen by all the others.
     */
    private static boolean fdb_open = false;
    /**
     * Static; holds the folder most recently opened by any handler.
     */
    private static String DeviceRootPath = "";
    /**
     * Static default, copied into createNew by the constructor, so setCreateNewDatabase affects
     * only handlers built after the call.
     */
    private static boolean CREATE_NEW = true;
    private boolean createNew;
    /**
     * Maps a folder name, lowercased and without a leading ./, to the single MIME type string
     * given to elements read from that folder.
     */
    protected Hashtable defaultContentType;
    /**
     * Maps a folder name to a Vector of MIME type strings for that folder.
     */
    protected Hashtable contentTypes;

    /**
     * Captures the platform line separator and the current CREATE_NEW value. It registers two
     * folders, contacts and calendar, each with one vCard or vCalendar type.
     */
    public TextFileHandler() {
        // Used to join lines whenever a file is rewritten; rewrites put it between lines but not
        // after the last one.
        lineSeparator = System.getProperty("line.separator", "\r\n");
        fileSeparator = System.getProperty("file.separator", "\r\n");
        encoding = System.getProperty("font.encoding", "8859_1");
        dataElements = new Vector<TextFileDataElement>();
        createNew = CREATE_NEW;

        contentTypes = new Hashtable();
        defaultContentType = new Hashtable();
        Vector types = null;

        // Keys are lowercase because lookups go through cleanDataFolderName, which lowercases;
        // "./Contacts" therefore resolves to "contacts" and text/x-vcard.
        types = new Vector();
        types.addElement("text/x-vcard");
        contentTypes.put("contacts", types);
        defaultContentType.put("contacts", "text/x-vcard");

        types = new Vector();
        types.addElement("text/x-vcalendar");
        contentTypes.put("calendar", types);
        defaultContentType.put("calendar", "text/x-vcalendar");
    }

    /**
     * Changes the static default for handlers constructed later; existing handlers keep the value
     * copied into their createNew field.
     */
    public static void setCreateNewDatabase(boolean createNew) {
        CREATE_NEW = createNew;
    }

    /**
     * Reports one folder, "./", whatever is on disk.
     */
    public String[] listDataFolders() {
        String[] dataFolderNames = new String[1];
        dataFolderNames[0] = "./";


        return dataFolderNames;
    }

    public void init(String[] args) throws DataStoreException {
    }

    /**
     * customParameter, when not null, must be a String, since it is cast without a type check.
     */
    public void open(String userName, String userPassword, Object customParameter) throws DataStoreException {

        short res = DBA_ERROR_OK;

        String params = "";

        if (customParameter == null) {
            params = null;
        } else {

            params = (String) customParameter;

            // For "Maximum-Records=500", params becomes "500"; any other string, such as
            // "Max=500", or a null parameter leaves params null.
            if (params.startsWith("Maximum-Records=") == false) {
                params = null;
            } else {
                params = params.substring(params.indexOf("=") + 1);
            }

        }



    }

    public void close() throws DataStoreException {
    }

    public ContentType getContentType(String dataFolderName) throws DataFolderNotFoundException, DataStoreException {
        // The folder's default type, as its elements get it; null for a folder that has none.
        String type = (String) defaultContentType.get(cleanDataFolderName(dataFolderName));

        return (type == null) ? null : new ContentType(type);
    }

    public void setContentType(String dataFolderName, ContentType type) throws DataFolderNotFoundException, DataStoreException {
    }

    /**
     * Both branches seed files through create and record the folder as the static DeviceRootPath
     * with fdb_open set; a missing folder is first made together with its parents.
     */
    public void openDataFolder(String dataFolderName) throws DataStoreException {

        // Null or empty names are rejected before any file is touched.
        if (dataFolderName == null || dataFolderName.equals("")) {
            System.out.println("No dataFolderName specified. Exiting.");
            throw new DataStoreException("No dataFolderName specified.");
        }


        File folder = new File(dataFolderName);
        if (folder.exists()) {



            // An existing folder still goes through create, which writes only files that are
            // missing, so existing data is kept.
            create(dataFolderName);
            DeviceRootPath = dataFolderName;
            fdb_open = true;
            return;
        } else {
            File newDirStruct = new File(dataFolderName);
            // If the directories cannot be made, the FileWriter calls in create fail and their
            // IOException is rethrown as DataStoreException.
            newDirStruct.mkdirs();

            create(dataFolderName);

            DeviceRootPath = dataFolderName;
            fdb_open = true;
        }

        return;
    }

    /**
     * Does nothing when createNew is false. Otherwise each of data.dat, change.dat and cc.log that
     * does not yet exist is made through createDataFile and then seeded; files already present are
     * left as they are.
     */
    private void create(String dataFolderName)
            throws DataStoreException {

        if (createNew) {

            File dataDotDat = new File(dataFolderName, DAT_FILE_NAME);
            File chgDotDat = new File(dataFolderName, CHG_FILE_NAME);
            File ccDotLog = new File(dataFolderName, CHG_COUNTER_FILE_NAME);


            FileWriter fileWriter = null;

            // data.dat starts with the last issued ID, so a fresh file holds "0" and the first
            // element added gets ID 1.
            if (!dataDotDat.exists()) {
                createDataFile(dataFolderName, DAT_FILE_NAME);

                try {
                    // FileWriter truncates, so the seed text replaces anything createDataFile
                    // copied from the template.
                    fileWriter = new FileWriter(dataDotDat);
                    fileWriter.write("0" + lineSeparator);
                } catch (IOException ioe) {
                    // Only the IOException message is carried into the DataStoreException; the
                    // exception itself is not attached as a cause.
                    throw new DataStoreException(ioe.getMessage());
                } finally {
                    try {
                        if (fileWriter != null) {
                            fileWriter.close();
                        }
                    } catch (IOException ioe) {
                    }
                }
            }

            // The four header lines written here are what getChanged and getDeleted skip and
            // clearChanged keeps when they read change.dat.
            if (!chgDotDat.exists()) {
                createDataFile(dataFolderName, CHG_FILE_NAME);

                try {
                    fileWriter = new FileWriter(chgDotDat);

                    // Header: SN, DID, total and maximum record counts.
                    fileWriter.write("SN:00000000" + lineSeparator);
                    fileWriter.write("DID:00000000" + lineSeparator);
                    fileWriter.write("Total-Records:0" + lineSeparator);
                    fileWriter.write("Maximum-Records:1000" + lineSeparator);
                } catch (IOException ioe) {
                    throw new DataStoreException(ioe.getMessage());
                } finally {
                    try {
                        if (fileWriter != null) {
                            fileWriter.close();
                        }
                    } catch (IOException ioe) {
                    }
                }
            }

            // cc.log is seeded with "0" in the same way as data.dat.
            if (!ccDotLog.exists()) {
                createDataFile(dataFolderName, CHG_COUNTER_FILE_NAME);

                try {
                    fileWriter = new FileWriter(ccDotLog);
                    fileWriter.write("0" + lineSeparator);
                } catch (IOException ioe) {
                    throw new DataStoreException(ioe.getMessage());
                } finally {
                    try {
                        if (fileWriter != null) {
                            fileWriter.close();
                        }
                    } catch (IOException ioe) {
                    }
                }
            }
        }
    }

    /*
     * Creates db file for the device and Copies template to newly created file
     * rootPath - Path in which to create the file
     * filename - Name of file to create
     */
    private short createDataFile(String rootPath, String filename) {

        //File info
        File rootDir = new File(rootPath);
        // Returns PATH_NOT_FOUND when the folder is missing and OK when the file already exists.
        // Otherwise it makes an empty file and copies the template of the same name into it.
        File targetFile = new File(rootPath, filename);

        try {
            //Check data folder exists

            if (rootDir.exists() == false) {
                return DBA_ERROR_PATH_NOT_FOUND;
            }

            if (targetFile.exists()) {
                return DBA_ERROR_OK;
            } else //Create file
            {


                FileOutputStream fileOut = null;
                // Creating and closing the stream first means the empty target file exists even if
                // the template cannot be opened below; in that case IO_ERROR is returned.
                fileOut = new FileOutputStream(targetFile);
                fileOut.close();

                BufferedReader reader = null;
                BufferedWriter out = null;


                try {
                    // A missing template throws FileNotFoundException, an IOException, which is
                    // caught below.
                    reader = new BufferedReader(new FileReader(TEMPLATE_DIR + filename));
                    out = new BufferedWriter(new FileWriter(targetFile));


                    boolean eof = false;
                    int lineNumber = 0;

                    // Lines after the first are prefixed with the separator, so the copy has no
                    // trailing line break: a template of lines A and B becomes "A" + lineSeparator
                    // + "B".
                    while (eof == false) {
                        lineNumber++;
                        String line = reader.readLine();

                        if (line == null) {
                            eof = true;
                            continue;
                        } else {
                            if (lineNumber > 1) {
                                line = lineSeparator + line;
                            }
                        }
                        out.write(line);
                    }

                    out.flush();	// force the write to complete before either stream is closed

                } catch (IOException e) {
                    // The return inside catch still runs the finally block, which closes both
                    // streams.
                    return DBA_ERROR_IO_ERROR;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }

                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

        } catch (IOException ioE) {
            return DBA_ERROR_IO_ERROR;
        }

        return DBA_ERROR_OK;
    }

    /**
     * Parses the maximum record count and stores it through a ChangeLog for the static path. A
     * non-numeric value prints the stack trace and passes 0 on.
     */
    public static void setCapacity(String nMaxRecs) throws java.io.IOException {
        int maxRecords = 0;
        try {
            maxRecords = Integer.parseInt(nMaxRecs);
        } catch (java.lang.NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        // path is the static field, not a folder argument, so the folder affected is whatever path
        // holds at the time.
        ChangeLog cl = new ChangeLog(path);
        cl.setMaxRecords(maxRecords);
    }

    public void closeDataFolder(String dataFolderName) {
    }

    public void clearDataFolder(String dataFolderName) throws DataStoreException {
        throw new DataStoreException("Unsupported operation");
    }

    public void terminate() {
    }

    /**
     * Returns 0 for any store name.
     */
    public int capacity(String dataStoreName) {
        return 0;
    }

    /**
     * Returns the record whose ID equals localID with any leading ./ removed, with the folder's
     * default content type. Deleted and archived records are returned too, since no flag is
     * checked. Throws InvalidElementIDException when no line matches and DataStoreException on
     * read errors.
     */
    public TextFileDataElement getElementAt(String dataFolderName, String localID) throws InvalidElementIDException, DataStoreException {
        TextFileDataElement object = new TextFileDataElement();

        String cleanLocURI = localID;
        // IDs may arrive as "./42" or "42"; both match the stored "42".
        if (localID.startsWith("./")) {
            cleanLocURI = localID.substring(2);
        }

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(dataFolderName + '/' + DAT_FILE_NAME));
            boolean eof = false;

            // The first line is the last issued ID, not a record, so it is skipped; an empty file
            // falls through to not found.
            if (reader.readLine() == null) {
                eof = true;
            }

            while (eof == false) {
                String line = reader.readLine();

                if (line == null) {
                    eof = true;
                    continue;
                } else {
                    // Each line is parsed until a match is found, so the cost grows with the
                    // number of records.
                    ObjectStoreObject oso = new ObjectStoreObject(line);
                    if (oso.getLuid().equals(cleanLocURI)) {
                        object.setContent(oso.getData());
                        object.setId(oso.getLuid());
                        object.setContentType((String) defaultContentType.get(cleanDataFolderName(dataFolderName)));
                        // Closing here and again in finally does no harm, since closing an already
                        // closed BufferedReader has no effect.
                        reader.close();
                        return object;
                    }
                }
            }
        } catch (IOException e) {
            throw new DataStoreException("Internal error.", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        throw new InvalidElementIDException("DataStore element not found");
    }

    private String parseData(String data) {
        return "";
    }

    /**
     * Delegates with an empty localID; the new ID comes from the data file either way.
     */
    public boolean addElement(String dataFolderName, TextFileDataElement data) throws DataStoreException {
        return addElement(dataFolderName, "", data);
    }

    /**
     * Issues the next ID and appends a record holding it, the element's text, equal created and
     * modified times and both flags "0". It rewrites data.dat with the new last issued ID on its
     * first line and sets the element's ID. Returns false for a null folder or data, empty text,
     * an empty data file, a non-numeric first line, IO or argument errors, or a change-log
     * failure.
     */
    public boolean addElement(String dataFolderName,
            String localID,
            TextFileDataElement data)
            throws DataStoreException {

        String newEntry = "";
        String nId = "";

        if (dataFolderName == null || dataFolderName == "" || data == null) {
            return false;
        }
        newEntry = data.getText();
        // An element whose text is "" is refused before any file is opened.
        if ("".equals(newEntry) || newEntry == null) {
            return false;
        }

        // Computed once, so the record's two times and the change-log entry carry the same value.
        String cTime = UTC.toUTCString(System.currentTimeMillis());

        Vector lines = new Vector();
        BufferedReader reader = null;
        BufferedWriter out = null;

        try {
            reader = new BufferedReader(new FileReader(dataFolderName + '/' + DAT_FILE_NAME));
            boolean eof = false;

            String firstline = null;
            if ((firstline = reader.readLine()) == null) {
                return false;
            }

            StringBuffer sb = new StringBuffer(firstline);
            // getNewId turns the buffer into the next ID: a first line of "41" becomes "42", which
            // is both the new record's ID and the new first line.
            short ret = getNewId(sb);
            if (ret != DBA_ERROR_OK) {
                return false;
            }

            nId = sb.toString();

            // The StringBuffer itself is stored; its toString() is used when the lines are
            // written.
            lines.addElement(sb);

            while (eof == false) {
                String line = reader.readLine();

                if (line == null) {
                    eof = true;
                    continue;
                } else {
                    lines.addElement(line);
                }

            }

            reader.close();
            reader = null;

            ObjectStoreObject oso = new ObjectStoreObject();
            oso.setLuid(nId);

            oso.setData(data.getText());
            oso.setCreatedTime(cTime);
            oso.setModifiedTime(cTime);
            oso.setArchiveFlag("0");
            oso.setDeleteFlag("0");

            // String is reconstructed from the object here and injected into the data file(s)
            String nStr = oso.assembleRecord();

            // The new record goes last, after all existing records.
            lines.addElement(nStr);
            data.setId(oso.getLuid());

            // Writing to data.dat.tmp first leaves data.dat intact if the write fails partway.
            out = new BufferedWriter(new FileWriter(dataFolderName + '/' + DAT_FILE_NAME + ".tmp"));


            out.write(lines.elementAt(0).toString());
            for (int i = 1; i < lines.size(); i++) {
                out.write(lineSeparator + lines.elementAt(i).toString());
            }

            out.close();
            out = null;

            File tmpFile = new File(dataFolderName + '/' + DAT_FILE_NAME + ".tmp");
            File dataFile = new File(dataFolderName + '/' + DAT_FILE_NAME);

            // The old file is removed before the rename because File.renameTo may not replace an
            // existing target on every platform.
            if (dataFile.exists()) {
                dataFile.delete();
            }

            if (tmpFile.exists()) {
                tmpFile.renameTo(dataFile);
            }

            // Update total record count
            ChangeLog cl = new ChangeLog(dataFolderName);
            // Called with 1 after the data file has been rewritten, so a false result here leaves
            // the record stored but makes the method return false.
            boolean ok = cl.setTotalRecords((short) 1);

            // Update change log
            short res = cl.addLogEntry("M::" + cTime + ":" + nId);

            // The result is true only when the log entry was added and setTotalRecords reported
            // success; for ID 42 the entry reads "M::" + time + ":42".
            if (res != DBA_ERROR_OK) {
                return false;
            } else if (ok) {
                return true;
            } else {
                return false;
            }

        } catch (java.io.IOException e) {
            e.printStackTrace();
            return false;
        } catch (java.lang.IllegalArgumentException iae) {
            iae.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Replaces the text and modified time of the record matching localID, with any leading ./
     * removed. It logs the change as modified and rewrites data.dat through a .tmp file. Throws
     * InvalidElementIDException when no record matches; the returned element is prevData, which
     * stays null.
     */
    public TextFileDataElement setElementAt(String dataFolderName,
            String localID,
            TextFileDataElement data)
            throws InvalidElementIDException, DataStoreException {

        TextFileDataElement prevData = null;

        String cleanLocURI = localID;
        if (localID.startsWith("./")) {
            cleanLocURI = localID.substring(2);
        }

        // Checked after the ./ stripping above, so a null localID throws NullPointerException
        // before reaching this check.
        if (dataFolderName == null || data == null) {
            throw new DataStoreException("Illegal dataFolderName specified");
        }

        if (data == null) {
            throw new IllegalArgumentException("Data element is null.");
        }
        String updatedEntry = data.getText();

        String cTime = UTC.toUTCString(System.currentTimeMillis());

        Vector lines = new Vector();
        BufferedReader reader = null;
        BufferedWriter out = null;

        try {
            reader = new BufferedReader(new FileReader(dataFolderName + '/' + DAT_FILE_NAME));

            // The first line, the last issued ID, is carried over unchanged.
            lines.addElement(reader.readLine());
            boolean eof = false;
            boolean found = false;

            while (eof == false) {
                String line = reader.readLine();

                if (line != null) {
                    ObjectStoreObject oso = new ObjectStoreObject(line);
                    if (oso.getLuid().equals(cleanLocURI)) {
                        oso.setData(updatedEntry);
                        oso.setModifiedTime(cTime);
                        oso.setLuid(cleanLocURI);
                        String newUpdatedEntry = oso.assembleRecord();
                        lines.addElement(newUpdatedEntry);
                        found = true;

                        // The change log is keyed by localID as passed, including any ./ prefix,
                        // while the record match uses the stripped ID.
                        ChangeLog cl = new ChangeLog(dataFolderName);

                        // An existing entry for the ID has its flag and time updated; otherwise a
                        // new M entry is appended.
                        if ((cl.exists(localID) == true)) {
                            cl.updateLogEntry(localID, ChangeLog.MODIFIED, cTime);
                        } else {
                            cl.addLogEntry("M::" + cTime + ":" + localID);
                        }

                        continue;

                    } else {
                        lines.addElement(line);
                    }
                } else {
                    eof = true;
                }
            }
            // A missing ID throws here before data.dat is rewritten; the change log is touched
            // only when a match is found.
            if (!found) {
                throw new InvalidElementIDException("DataStore element not found");
            }
            reader.close();
            reader = null;



            // Same steps as addElement: write the .tmp file, delete data.dat, rename the copy.
            out = new BufferedWriter(new FileWriter(dataFolderName + '/' + DAT_FILE_NAME + ".tmp"));

            out.write(lines.elementAt(0).toString());
            for (int i = 1; i < lines.size(); i++) {
                out.write(lineSeparator + lines.elementAt(i).toString());
            }

            out.close();
            out = null;

            File tmpFile = new File(dataFolderName + '/' + DAT_FILE_NAME + ".tmp");
            File dataFile = new File(dataFolderName + '/' + DAT_FILE_NAME);

            if (dataFile.exists()) {
                dataFile.delete();
            }

            if (tmpFile.exists()) {
                tmpFile.renameTo(dataFile);
            }

        } catch (IOException e) {
            throw new DataStoreException("Internal error.", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }

        }
        return prevData;
    }

    /**
     * Removes the record matching localID, with any leading ./ removed. A hard delete drops the
     * line and logs H; a soft delete sets the deleted flag, writes the current time into the
     * fourth field and logs D. An unmatched ID rewrites data.dat with the same records and throws
     * nothing; the returned removedData stays null.
     */
    public TextFileDataElement removeElementAt(String dataFolderName,
            String localID, boolean isHardDelete)
            throws InvalidElementIDException, DataStoreException {

        Vector lines = new Vector();
        TextFileDataElement removedData = null;

        String cleanLocURI = localID;
        if (localID.startsWith("./")) {
            cleanLocURI = localID.substring(2);
        }

        if (dataFolderName == null) {
            throw new DataStoreException("Illegal dataFolderName specified");
        }


        // Looked up once, before the scan, with the stripped ID; it decides between update and add
        // for the matched record.
        ChangeLog cl = new ChangeLog(dataFolderName);
        boolean bCLEntryExists = cl.exists(cleanLocURI);
        String newTimeStamp = UTC.toUTCString(System.currentTimeMillis());

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(dataFolderName + '/' + DAT_FILE_NAME));
            boolean eof = false;

            // Get the lastIssuedID and save. It needs to be written to the updated data.dat
            String lastIssuedID = reader.readLine();
            // The first line is required; an empty data file raises DataStoreException.
            if (lastIssuedID == null || lastIssuedID == "0") {
                throw new DataStoreException("Internal processing error.");
            }

            // Kept without a separator: writeDBFile writes elements back to back, so every later
            // element carries its own leading lineSeparator.
            lines.addElement(lastIssuedID);

            while (eof == false) {
                String line = reader.readLine();

                if (line == null) {
                    eof = true;
                    continue;
                } else {

                    // Every record line must contain '|'; the ID is the text before the first one.
                    String sLocalID = line.substring(0, line.indexOf(delim));

                    // Hard delete: the matching line is simply not added to lines.
                    if (isHardDelete) {
                        if (!sLocalID.equals(cleanLocURI)) {
                            lines.addElement(lineSeparator + line);
                        } else {
                            //check ChangeLog - Hard Delete
                            if (bCLEntryExists) {
                                ChangeLog.updateLogEntry(cleanLocURI, ChangeLog.HARD_DELETE, newTimeStamp);
                            } else {
                                ChangeLog.addLogEntry("H::" + newTimeStamp + ":" + cleanLocURI);
                            }
                        }

                    } else {
                        // Not HardDelete
                        if (sLocalID.equals(cleanLocURI)) {
                            StringBuffer record = new StringBuffer();
                            record.append(line);
                            // Sets the last character to '1', so "...|0|0" becomes "...|0|1",
                            // before the timestamp edit below.
                            toggleBitFlag(record, DELETED_BIT, true);

                            line = record.toString();
                            int start = 0;
                            int p = 0;

                            // After three passes p is the index of the third '|'. For
                            // "7|abc|x|y|0|1", p is 7, tmpData is "7|abc|x", the next '|' is at 9,
                            // and the line becomes "7|abc|x|" + time + "|0|1".
                            for (int i = 0; i < 3; i++) {
                                p = line.indexOf("|", start);
                                start = p + 1;
                            }

                            String tmpData = line.substring(0, p);

                            p = line.indexOf("|", p + 1);
                            String theLine = tmpData + "|" + newTimeStamp + "|" + line.substring(p + 1);

                            lines.addElement(lineSeparator + theLine);

                            // A change-log failure throws before writeDBFile runs, so data.dat is
                            // left as it was.
                            if (bCLEntryExists) { // Update Change Log
                                if (!ChangeLog.updateLogEntry(cleanLocURI, ChangeLog.SOFT_DELETE, newTimeStamp)) {
                                    throw new DataStoreException("Error with change log");
                                }
                            } else // Add Change Log Entry
                            if (ChangeLog.addLogEntry("D::" + newTimeStamp + ":" + cleanLocURI) != DBA_ERROR_OK) {
                                throw new DataStoreException("Error with change log");
                            }
                        } else {
                            lines.addElement(lineSeparator + line);
                        }
                    }
                }
            }

            reader.close();
            reader = null;

            // Writes the ID line and the collected records to a .tmp file, then swaps it in for
            // data.dat.
            writeDBFile(dataFolderName + '/' + DAT_FILE_NAME, lines);

        } catch (IOException ioe) {
            throw new DataStoreException(ioe.getMessage(), ioe);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return removedData;
    }

    /*
     * Writes vector of strings to a db file, element after element.
     * Old file is deleted
     */
    private short writeDBFile(String filename, Vector lines) {
        // Elements are written back to back with no separator added, so callers must prefix each
        // line after the first. Returns OK, or -1 when writing fails.
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(filename + ".tmp"));

            Iterator iter = lines.iterator();
            while (iter.hasNext()) {
                out.write(iter.next().toString());
            }

            out.close();
            out = null;

            File tmpFile = new File(filename + ".tmp");
            File dataFile = new File(filename);

            // Same delete-then-rename order as addElement.
            if (dataFile.exists()) {
                dataFile.delete();
            }

            if (tmpFile.exists()) {
                tmpFile.renameTo(dataFile);
            }
        } catch (IOException e) {
            System.out.println("Error: " + e.toString());
            e.printStackTrace();
            return -1;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return DBA_ERROR_OK;
    }

    /*
     * Sets or clears a flag at the specified position in the string buffer
     */
    public boolean toggleBitFlag(StringBuffer record, short opType, boolean bVal) {
        if (record.equals(null) || record.equals("")) {
            return false;
        }

        // ARCHIVE_BIT targets the third-from-last character and DELETED_BIT the last. Any other
        // opType leaves pos at 0, so the first character is overwritten.
        int pos = 0;

        switch (opType) {

            case ARCHIVE_BIT: {
                pos = record.length() - 3;
                break;
            }

            case DELETED_BIT: {
                pos = record.length() - 1;
                break;
            }
        }


        if (bVal) {
            record.setCharAt(pos, '1');
        } else {
            record.setCharAt(pos, '0');
        }
        return true;
    }

    /**
     * Appends to idList the IDs of M entries in change.dat whose timestamp falls between start and
     * end, compared through toString(). An empty string means no bound on that side; start and end
     * must not be null.
     */
    public void getChanged(String dataFolderName,
            Object start,
            Object end,
            Vector idList)
            throws DataStoreException {

        Vector lines = new Vector();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(dataFolderName + '/' + CHG_FILE_NAME));

            boolean eof = false;

            String discard = null;

            // Skips the four header lines written by create; a shorter file yields no IDs.
            for (int i = 0; i < 4; i++) {
                discard = reader.readLine();
                if (discard == null) {
                    eof = true;
                    break;
                }
            }

            while (eof == false) {
                String line = reader.readLine();

                if (line == null) {
                    eof = true;
                    continue;
                } else {
                    ChangeEntry co = new ChangeEntry(line, "");

                    if ("M".equals(co.getChangeFlag())) {
                        // Timestamps compare as strings, so bounds must share the stored format
                        // for string order to match time order. Both bounds are inclusive.
                        if ((start.toString().length() == 0) && (end.toString().length() == 0)) {
                            lines.addElement(co.getId());
                        } else if ((start.toString().length() > 0) && (end.toString().length() == 0)) {
                            if (co.getTimeStamp().compareTo(start.toString()) >= 0) {
                                lines.addElement(co.getId());
                            }
                        } else if ((start.toString().length() == 0) && (end.toString().length() > 0)) {
                            if (co.getTimeStamp().compareTo(end.toString()) <= 0) {
                                lines.addElement(co.getId());
                            }
                        } else {
                            if ((co.getTimeStamp().compareTo(start.toString()) >= 0)
                                    && (co.getTimeStamp().compareTo(end.toString()) <= 0)) {
                                lines.addElement(co.getId());
                            }
                        }
                    } else {
                        continue;
                    }
                }
            }

        } catch (IOException e) {
            // On a read error idList is left untouched, because IDs are appended only after the
            // scan finishes.
            e.printStackTrace();
            return;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }

        for (int i = 0; i < lines.size(); i++) {
            idList.addElement(lines.elementAt(i).toString());
        }
    }

    private boolean compareUTC(String t1, String t2) {
        return false;
    }

    /**
     * Appends IDs of data.dat records whose created time falls between start and end inclusive,
     * compared as strings, whatever their flags. An empty start sets no lower bound, since every
     * string compares >= "". An empty end matches only records with an empty created time.
     */
    public void getAdded(String dataFolderName,
            Object start,
            Object end,
            Vector idList)
            throws DataStoreException {
//Get a list of records that have been added since 'start'
        Vector lines = new Vector();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(dataFolderName + '/' + DAT_FILE_NAME));
            boolean eof = false;

            String discard = reader.readLine(); //Skip lastIssuedId
            if (discard == null) {
                return;
            }

// Get all records added between start and end dates
            while (eof == false) {
                String line = reader.readLine();

                if (line == null) {
                    eof = true;
                    continue;
                } else {
                    ObjectStoreObject oso = new ObjectStoreObject(line);
                    String locURI = oso.getLuid();
                    if ((oso.getCreatedTime().compareTo(start.toString()) >= 0)
                            && (oso.getCreatedTime().compareTo(end.toString()) <= 0)) {
                        lines.addElement(locURI);
                        continue;
                    }
                }
            }

        } catch (IOException e) {
            // As in getChanged, a read error leaves idList untouched.
            e.printStackTrace();
            return;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }

        for (int i = 0; i < lines.size(); i++) {
            idList.addElement(lines.elementAt(i).toString());
        }
    }

    /**
     * Appends the IDs of every H (hard) and D (soft) delete entry in change.dat, with no time
     * filter and without removing the entries.
     */
    public void getDeleted(String dataFolderName,
            Vector idList) throws DataStoreException {

        Vector lines = new Vector();

        BufferedReader reader = null;

        try {
            // Open change.dat file
            reader = new BufferedReader(new FileReader(dataFolderName + '/' + CHG_FILE_NAME));
            boolean eof = false;
            String discard;

//Skip first four lines (header) of change log file
            for (int i = 0; i < 4; i++) {
                if ((discard = reader.readLine()) == null) {
                    eof = true;
                    break;
                }
            }

// Get all deleted change log entries
            while (eof == false) {
                String line = reader.readLine();

                if (line == null) {
                    eof = true;
                    continue;
                } else {
                    ChangeEntry co = new ChangeEntry(line, "");
                    String cf = co.getChangeFlag();

                    if ((cf.equals("H") || cf.equals("D"))) {
                        lines.addElement(co.getId());
                    }

                    continue;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }

        for (int i = 0; i < lines.size(); i++) {
            idList.addElement(lines.elementAt(i).toString());
        }
    }

    /**
     * Removes every M entry from change.dat, appending each removed ID to idList, and writes back
     * the header and the remaining entries. IDs are appended during the scan, so a read error can
     * leave some in idList while change.dat stays unchanged.
     */
    public void clearChanged(String dataFolderName,
            Vector idList) {

        Vector lines = new Vector();
        BufferedReader reader = null;

        try {
            // Open change.dat file, build up an in memory representation without the
            // modified entries
            reader = new BufferedReader(new FileReader(dataFolderName + '/' + CHG_FILE_NAME));
            boolean eof = false;

            // Header lines are kept in lines rather than skipped, so they are written back first.
            for (int i = 0; i < 4; i++) {
                String saveHdrLine = null;
                if ((saveHdrLine = reader.readLine()) == null) {
                    eof = true;
                    break;
                }
                lines.addElement(saveHdrLine);
            }

            while (eof == false) {
                String line = reader.readLine();
                if (line == null) {
                    eof = true;
                    continue;
                } else {
                    ChangeEntry co = new ChangeEntry(line, "");
                    String cf = co.getChangeFlag();

                    if (cf.equals("M")) // If the change flag = 'M', add its id to idList
                    {
                        idList.addElement(co.getId());
                    } else {
                        lines.addElement(line);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }

// Write the entries kept in the "lines" vector back to change.dat
        BufferedWriter out = null;

        try {
            File dataFile = new File(dataFolderName + '/' + CHG_FILE_NAME);
            File tmpFile = new File(dataFolderName + '/' + CHG_FILE_NAME + ".tmp");

            // A leftover change.dat.tmp replaces change.dat here; the file is then overwritten
            // directly below, without a .tmp step.
            if ((dataFile.exists() == true) && (tmpFile.exists() == true)) {
                dataFile.delete();
                tmpFile.renameTo(dataFile);
            }

            out = new BufferedWriter(new FileWriter(dataFolderName + '/' + CHG_FILE_NAME));

            // Assumes at least one header line was read, since elementAt(0) is read
            // unconditionally.
            out.write(lines.elementAt(0).toString());
            for (int i = 1; i < lines.size(); i++) {
                out.write(lineSeparator + lines.elementAt(i).toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Same as the three-argument form with deleteFlag false.
     */
    public void clearDeleted(String dataFolderName,
            Vector idList) {
        clearDeleted(dataFolderName, idList, false);
    }

    /**
     * Hands the work to ChangeLog.clearDeleted for this folder.
     */
    public void clearDeleted(String dataFolderName,
            Vector idList, boolean deleteFlag) {
        ChangeLog cl = new ChangeLog(dataFolderName);
        cl.clearDeleted(idList, deleteFlag);
    }

    /**
     * Sets the archive flag on the record matching localID, with any leading ./ removed, and
     * rewrites data.dat through a .tmp file. It adds no change entry and reports errors only by
     * printing them. An empty data file returns without writing.
     */
    public void archiveElementAt(String dataFolderName,
            String localID) {

        Vector lines = new Vector();

        String cleanLocURI = localID;
        if (localID.startsWith("./")) {
            cleanLocURI = localID.substring(2);
        }

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(dataFolderName + '/' + DAT_FILE_NAME));

            boolean eof = false;

            String saveNumRecs = reader.readLine();
            if (saveNumRecs == null) {
                eof = true;
                return;
            } else {
                lines.addElement(saveNumRecs);

                while (eof == false) {
                    String line = reader.readLine();
                    if (line == null) {
                        eof = true;
                        continue;
                    }

                    // Each record line must contain '|'; the text before it is the ID.
                    String recID = line.substring(0, line.indexOf('|'));
                    if (recID.equals(cleanLocURI)) {
                        StringBuffer sb = new StringBuffer(line);
                        toggleBitFlag(sb, ARCHIVE_BIT, true);

                        lines.addElement(sb.toString());

                        ChangeLog cl = new ChangeLog(dataFolderName);
                        // Called with 0 once for each matching record.
                        cl.setTotalRecords((short) 0);

                    } else {
                        lines.addElement(line);
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally //Close reader
        {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }

        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(dataFolderName + '/' + DAT_FILE_NAME + ".tmp"));
            out.write(lines.elementAt(0).toString());
            for (int i = 1; i < lines.size(); i++) {
                out.write(lineSeparator + lines.elementAt(i).toString());
            }

            out.close();

            File dataFile = new File(dataFolderName + '/' + DAT_FILE_NAME);
            File tmpFile = new File(dataFolderName + '/' + DAT_FILE_NAME + ".tmp");

            // Unlike addElement, the swap happens only when both files exist.
            if ((dataFile.exists() == true) && (tmpFile.exists() == true)) {
                dataFile.delete();
                tmpFile.renameTo(dataFile);
            }


        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Parses the buffer as a long, adds one and replaces the buffer's contents with the result, so
     * "41" becomes "42". A non-numeric value returns NUM_FORMAT_EXCEPTION and leaves the buffer as
     * it was.
     */
    private short getNewId(StringBuffer sID) {
        String sNewId = "";
        String currID = sID.toString();

        try {
            long lVal = Long.parseLong(currID);

            String previousId = sNewId;
            sNewId = String.valueOf(++lVal);

            sID.setLength(0);
            sID.insert(0, sNewId);

            return DBA_ERROR_OK;

        } catch (NumberFormatException nfe) {
            return DBA_ERROR_NUM_FORMAT_EXCEPTION;
        }

    }

    /**
     * Appends the IDs of records that are neither deleted nor archived. A null idList or a null or
     * empty folder name returns without change.
     */
    public void getIDList(String dataFolderName, Vector idList)
            throws DataStoreException {

        if (idList == null || dataFolderName == null || dataFolderName.equals("")) {
            return;
        }

        ObjectStoreObject oso = null;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(dataFolderName + '/' + DAT_FILE_NAME));
            boolean eof = false;

            eof = reader.readLine() == null;

            while (!eof) {
                String line = reader.readLine();
                if (line == null) {
                    eof = true;
                    continue;
                }

                // Both flags must be '0': a line ending "|0|0" is listed, while one ending "|1|0"
                // or "|0|1" is not.
                if (line.charAt(line.length() - 1) == '0' && line.charAt(line.length() - 3) == '0') {
                    oso = new ObjectStoreObject(line);
                    idList.addElement(oso.getLuid());
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns an enumeration of data elements stored in the data store.
     **/
    public Enumeration elements(String dataFolderName)
            throws DataStoreException, IllegalArgumentException {

        // Throws for a null or empty folder name, with the internal-error code.
        if (dataElements == null || dataFolderName == null || dataFolderName.equals("")) {
            throw new DataStoreException("Invalid parameter",
                    DBA_ERROR_INTERNAL_ERR);
        }

        ObjectStoreObject oso = null;
        // Clearing the shared vector also changes what an enumeration from an earlier call yields.
        dataElements.removeAllElements();

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(dataFolderName + '/' + DAT_FILE_NAME));

            boolean eof = false;

//Skip first line (last issued ID)
            eof = reader.readLine() == null;

            while (eof == false) {
                String line = reader.readLine();

                if (line == null) {
                    eof = true;
                    continue;
                } else {
                    oso = new ObjectStoreObject(line);
                    // Offset DELETED_BIT (1) checks the last character and 3 the third-from-last,
                    // so both deleted and archived records are skipped, matching getIDList.
                    if ((checkFlagState(line, DELETED_BIT) == false) && (checkFlagState(line, 3) == false)) {
                        TextFileDataElement data = new TextFileDataElement(oso.getLuid(), oso.getData());
                        data.setContentType((String) defaultContentType.get(cleanDataFolderName(dataFolderName)));
                        dataElements.addElement(data);
                    }

                    continue;
                }
            }

        } catch (java.io.IOException ioe) {
            throw new DataStoreException("IO Exception thrown.", ioe);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return dataElements.elements();
    }

    /*
     *Checks for a flag state at position pos counted from the end of the record
     */
    private static boolean checkFlagState(String rec, int pos) {

        // pos counts from the end, so 1 is the last character and 3 the third-from-last; only '1'
        // counts as set.
        if (rec.charAt((rec.length() - pos)) == '1') {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps the ChangeLog reset result to a status code: INTERNAL_ERR on false, OK otherwise.
     */
    public static short reset(String path) {
        ChangeLog cl = new ChangeLog(path);
        if (!cl.resetChangeLog()) {
            return DBA_ERROR_INTERNAL_ERR;
        }
        return DBA_ERROR_OK;
    }

    /**
     * No types are listed here, while both isSupportedType forms return true for any type.
     */
    public ContentType[] getSupportedTypes() throws DataStoreException {
        return new ContentType[0];
    }

    public ContentType[] getSupportedTypes(String dataFolderName) throws DataFolderNotFoundException, DataStoreException {
        return new ContentType[0];
    }

    public boolean isSupportedType(ContentType type) throws DataStoreException {
        return true;
    }

    public boolean isSupportedType(String dataFolderName, ContentType type) throws DataFolderNotFoundException, DataStoreException {
        return true;
    }

    /*
     * Reports whether the path exists; always returns true
     */
    private static boolean validateConnectionPath(String path) {

        File pathToValidate = new File(path);

        if (pathToValidate.exists()) {
            System.out.println("Valid path");
        } else {
            System.out.println("Path invalid");
        }

        return true;
    }

    /*
     * Converts UTC time string into a long value representing the number of milliseconds
     * from the start of January 1, 1970.
     */
    public static long getLongTimeFromUTC(String sUTC) {

        long diff = 0;

        // A null or empty string yields 0, the same value returned for input that cannot be
        // parsed.
        if (sUTC == null || sUTC.length() == 0) {
            return 0;
        }

        try {
            // Expects year, month and day in characters 0 to 8, one character at index 8 that is
            // not read, then hour, minute and second in 9 to 15. Anything shorter or non-numeric
            // is caught and gives 0.
            int nYr = Integer.parseInt(sUTC.substring(0, 4));
            int nMo = Integer.parseInt(sUTC.substring(4, 6));
            int nDa = Integer.parseInt(sUTC.substring(6, 8));
            int nHr = Integer.parseInt(sUTC.substring(9, 11));
            int nMi = Integer.parseInt(sUTC.substring(11, 13));
            int nSe = Integer.parseInt(sUTC.substring(13, 15));

            Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

            startCal.set(Calendar.YEAR, 1970);
            startCal.set(Calendar.MONTH, 0);
            startCal.set(Calendar.DAY_OF_MONTH, 1);
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);

            long sMillis = startCal.getTime().getTime();

            Calendar endCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

            endCal.set(Calendar.YEAR, nYr);
            // Calendar months count from 0, so the string's month 01 maps to 0.
            endCal.set(Calendar.MONTH, nMo - 1);
            endCal.set(Calendar.DAY_OF_MONTH, nDa);
            endCal.set(Calendar.HOUR_OF_DAY, nHr);
            endCal.set(Calendar.MINUTE, nMi);
            endCal.set(Calendar.SECOND, nSe);

            long eMillis = endCal.getTime().getTime();

            // Both calendars use GMT, so no zone offset enters the difference between the target
            // time and the epoch.
            diff = eMillis - sMillis;

            return diff;

        } catch (Exception e) {
            return 0;
        }
    }

    /*
     * Simplifies the string name of the data folder
     */
    private String cleanDataFolderName(String dataFolderName) {
        // Strips a leading ./ and lowercases, so "./Calendar" and "calendar" both map to the
        // "calendar" content-type key.
        String sName = dataFolderName;

        if (dataFolderName.startsWith("./")) {
            sName = dataFolderName.substring(2);
        }

        return sName.toLowerCase();
    }
}
