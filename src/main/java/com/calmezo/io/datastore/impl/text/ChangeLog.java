package com.calmezo.io.datastore.impl.text;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * A text change log made of two files in one directory: change.dat, with four header lines
 * followed by one entry per line, and cc.log, which holds the change counter. All state is static,
 * so every instance shares the most recently set path.
 */
public class ChangeLog {

    // CHANGE LOG CONSTANTS
    
    /**
     *  <B>DBA_ERROR_OK</B> (short)(0)
     *  <BR> 
     *  A constant
     *  <BR>
     */
    private static final short DBA_ERROR_OK = 0;

    /**
     *  <B>DBA_ERROR_IO_ERROR</B> (short)(1)
     *  <BR>
     *  A constant
     *  <BR>
     */
    private static final short DBA_ERROR_IO_ERROR = 1;

    /**
     *  <B>DBA_ERROR_PATH_NOT_FOUND</B> (short)(2)
     *  <BR>
     *  A constant
     *  <BR>
     */
    private static final short DBA_ERROR_PATH_NOT_FOUND = 2;

    /**
     *  <B>DBA_ERROR_CHG_LOG_ERROR</B> (short)(3)
     *  <BR>
     *  A constant
     *  <BR>
     */
    private static final short DBA_ERROR_CHG_LOG_ERROR = 3;

    /**
     *  <B>DBA_ERROR_CHANGE_LOG_OP_FAILED</B> (short)(4)
     *  <BR>
     *  A constant
     *  <BR>
     */
    private static final short DBA_ERROR_CHANGE_LOG_OP_FAILED = 4;

    /**
     *  <B>DBA_ERROR_INTERNAL_ERR</B> (short)(5)
     *  <BR>
     *  A constant
     *  <BR>
     */
    private static final short DBA_ERROR_INTERNAL_ERR = 5;

    /**
     *  <B>DBA_ERROR_NUM_FORMAT_EXCEPTION</B> (short)(6)
     *  <BR>
     *  A constant
     *  <BR>
     */
    private static final short DBA_ERROR_NUM_FORMAT_EXCEPTION = 6;

    /**
     *  <B>MAX_COUNTER_VAL</B> (2147483647)  
     *  <BR>
     *  A constant
     *  <BR>
     */
    private static final int MAX_COUNTER_VAL = 2147483647;

    /**
     *  <B>debug</B> (private static boolean=true){default = true;}  
     *  <BR>
     *  A debug flag. if set to true - generate debug msgs else do not generate
     *  messages controlled by the debug flag
     *  <BR>
     */
    private static boolean debug = true;

    /**
     *  <B>CHG_FILE_NAME</B> "change.dat"   
     *  <BR>
     *  A constant
     *  <BR>
     */
    private static final String CHG_FILE_NAME = "change.dat";

    /**
     *  <B>CHG_CTR_FILE_NAME</B> "cc.log" 
     *  <BR>
     *  A constant
     *  <BR>
     */
    private static final String CHG_CTR_FILE_NAME = "cc.log";

    /**
     *  <B>thePath</B> 
     *  <BR>
     *  thePath holds database location determined by administrative info.
     *  <BR>
     */
    private static String thePath = "";

    /**
     *  <B>ccLogPath</B>
     *  <BR>
     *  Path to the change counter file.
     *  <BR>
     */
    private static String ccLogPath = "";

    /**
     *  <B>lineSeparator</B> System.getProperty("line.separator", "\r\n")
     *  <BR>
     *  lineSeparator returns the value of the system property 
     *  "line.separator".  If it cannot be accessed it defaults to <CR><LF>.
     *  <BR>
     */
    private static String lineSeparator = System.getProperty("line.separator", 
                                                       "\r\n");
    
    /**
     *  <B>encoding</B> System.getProperty("font.encoding","8859_1")
     *  <BR>
     *  encoding returns the value of the system property "font.encoding". If 
     *  it cannot be accessed it defaults to a encoding of 8859_1. It 
     *  identifies the type of encoding used to create the database.
     *  <BR>
     */
    private static String encoding = System.getProperty("font.encoding", 
                                                      "8859_1");

    /** 
     *  <B>INCREMENT</B>  0x01
     *  <BR>
     *  A constant
     *  <BR>
     */
    public static final short INCREMENT = (short)(0x01);

    /** 
     *  <B>DECREMENT</B>  0x00
     *  <BR>
     *  A constant
     *  <BR>
     */
    public static final short DECREMENT = (short)(0x00);

    /** 
     *  <B>MODIFIED</B>   0x00
     *  <BR>
     *  A constant
     *  <BR>
     */
    public static final short MODIFIED = (short)(0x00);

    /** 
     *  <B>SOFT_DELETE</B>    0x01
     *  <BR>
     *  A constant
     *  <BR>
     */
    public static final short SOFT_DELETE  = (short)(0x01);

    /** 
     *  <B>HARD_DELETE</B>    0x02
     *  <BR>
     *  A constant
     *  <BR>
     */
    public static final short HARD_DELETE  = (short)(0x02);

    /** 
     *  <B>CHG_LOG_ERROR_OK</B>   0
     *  <BR>
     *  A constant
     *  <BR>
     */
    public static final short CHG_LOG_ERROR_OK = (short)(0);

    /** 
     *  <B>CHG_LOG_ERROR_UNK</B>  1
     *  <BR>
     *  A constant
     *  <BR>
     */
    public static final short CHG_LOG_ERROR_UNK = (short)(1);

    /** 
     *  <B>CHG_LOG_ERROR_REC_NOT_FOUND</B>    2
     *  <BR>
     *  A constant
     *  <BR>
     */
    public static final short CHG_LOG_ERROR_REC_NOT_FOUND	= (short)(2);

    /** 
     *  <B>CHG_LOG_ERROR_IO_ERROR</B>  3
     *  <BR>
     *  A constant
     *  <BR>
     */
    public static final short CHG_LOG_ERROR_IO_ERROR = (short)(3);

    /**
     * This constructor creates the ChangeLog object. This is an empty 
     * constructor so the setPath() method needs to be invoked explicitly.
     * 
     */
    public ChangeLog()
    {
        /*
         * This constructor creates the ChangeLog object. This is an empty 
         * constructor so the setPath() method needs to be invoked explicitly.
         * 
         */
    }

    /**
     * This constructor creates a new ChangeLog object initialized with the 
     * path to the database of which this changelog is a part of.
     * 
     * @param theDatabasePath String with the path to the database to which 
     * this change log belongs to.
     * 
     */
    public ChangeLog(String theDatabasePath)
    {
        /*
         * This constructor creates a new ChangeLog object initialized with the
         * path to the database of which this changelog is a part of.
         */

        if (theDatabasePath.charAt(theDatabasePath.length()-1) != '/')
            theDatabasePath = theDatabasePath + '/';

        // The path always ends in a slash here, so this yields "dir/change.dat". A null argument
        // fails on length(), and an empty one throws StringIndexOutOfBoundsException on
        // charAt(-1).
        ChangeLog.thePath = theDatabasePath + ChangeLog.CHG_FILE_NAME;
        ChangeLog.ccLogPath = theDatabasePath + ChangeLog.CHG_CTR_FILE_NAME;
    }

    /**
     * This method is used to set the path to the database used by this 
     * ChangeLog instance.
     * 
     * @param theDatabasePath String with the path to the database to
     * which this change log belongs to.
     * 
     * @return short with the status code of the operation. 
     */
    public short setPath(String theDatabasePath)
    {
        /*
         * This method is used to set the path to the database used by 
         * this ChangeLog instance.
         */
        if (theDatabasePath == null || theDatabasePath.equals("")) return 1;

        // The slash is appended here and then again below, so "db" becomes "db//change.dat". Most
        // file systems accept the doubled separator.
        if ((theDatabasePath.charAt(theDatabasePath.length()-1) != '/'))
            theDatabasePath = theDatabasePath + '/';

        ChangeLog.thePath = theDatabasePath + '/' + 
                            ChangeLog.CHG_FILE_NAME;

        ChangeLog.ccLogPath = theDatabasePath + '/' + 
                              ChangeLog.CHG_CTR_FILE_NAME;

        // Returns 1 for null or empty input and leaves the stored paths unchanged.
        return DBA_ERROR_OK;
    }

    /**
     * This method is used to check if a particular record exists in the change
     * log or not.
     * 
     * @param theRecID String with the Unique ID of the record to searched for.
     * 
     * @return a Boolean with true if the record was found and false otherwise.
     */
    public boolean exists(String theRecID)
    {
        /*
         * This method is used to check if a particular record exists in the 
         * change log or not.
         */
        int	cnt = 0;
        // The result stays false when the file is missing or unreadable, because the IOException
        // is swallowed.
        boolean flagExists = false;

        try
        {
            BufferedReader buff = 
                new BufferedReader(new FileReader(ChangeLog.thePath));

            String line;
            boolean eof = false;

            while (!eof)
            {
                cnt++;
                line = buff.readLine();

                if (line == null)
                {
                    eof = true;
                }
                else
                {
                    // the first four lines are header lines
                    if (cnt < 5) continue;

                    int pos = line.lastIndexOf(":");

                    String tmp = line.substring(pos+1);

                    if (tmp.equals(theRecID))
                    {
                        flagExists = true;
                        break;
                    }
                }
            }// end of while

            buff.close();
        }
        catch (IOException e)
        {
        }

        return flagExists;
    }

    /**
     * Returns the number of total records
     * that are stored inside a database
     * this number can be the real number
     * or estimation
     * 
     * @return number the total number of
     * 			records as a string
     * */
    public static String getTotalRecords()
    {
        // If the file has fewer than three lines, the result stays an empty string rather than
        // null.
        String totalRecs = "";
        int cnt = 0;

        try
        {
            BufferedReader buff =
                new BufferedReader(new FileReader(ChangeLog.thePath));
            String line;

            boolean eof = false;
            while (!eof)
            {
                cnt++;
                line = buff.readLine();
                if (line == null)
                {
                    eof = true;
                }
                else
                {
                    // if the line read is the right one

                    if (cnt == 3)
                    {
                        int p = line.lastIndexOf(":");
                        totalRecs = line.substring(p + 1);
                    }
                }
            }// end of while

            buff.close();
        }
        catch (IOException e)
        {
            // A null return means the file could not be read. An empty string means the header was
            // too short.
            totalRecs = null;
        }

        return totalRecs;
    }

    /**
     * Increases or decreases the total number of records
     * contained inside the database based on the parameter
     * when a record is added to the database (op == datastore.INCREMENT), the
     * counter of total records will be incremented and
     * when a record is deleted from the database (op == datastore.DECREMENT).
     * Since during
     * a database session a number of records can be accessed,
     * but are not necessarily processed (see dateItem class for more details).
     * The total counted records, is only an estimation of
     * the total records contained inside the database.
     * 
     * This method is not exposed to client applications
     * 
     * @param op	indicates to the increase or to decrease the number
     * 			of totals records stored in the database
     * 	
     * @return TRUE	When totla records are adjusted correctly
     * @return FALSE	Otherwise
     * */
    public static boolean setTotalRecords(short op)
    {
        // Every line is held in memory, line 3 is rewritten, and the whole file goes back through
        // a ".tmp" file.
        int	cnt = 0;
        Vector lines = new Vector();

        try
        {
            BufferedReader buff =
                new BufferedReader(new FileReader(ChangeLog.thePath));

            String line;
            boolean eof = false;

            while (!eof)
            {
                cnt++;
                line = buff.readLine();
                if (line == null)
                {eof = true;}
                else
                {
                    if (cnt == 3)
                    {
                        int p = line.lastIndexOf(":");
                        String tmp = line.substring(0, p + 1);
                        String theNum = line.substring(p + 1);
                        // A value that is not a number throws NumberFormatException. That
                        // exception is not caught here and reaches the caller.
                        int n = Integer.parseInt(theNum);

                        // Any op other than INCREMENT decrements the count. The counter is not
                        // clamped and can go below zero.
                        if (op == INCREMENT)
                        {
                            theNum = String.valueOf(++n);
                        }
                        else
                        {
                            theNum = String.valueOf(--n);
                        }

                        lines.addElement(tmp.concat(theNum));
                    }
                    else
                    {
                        lines.addElement(line);
                    }
                }
            }// end of WHILE

            buff.close();

            // An empty change.dat returns false and leaves the file untouched.
            if (lines.size() <= 0) return false;

            // BufferedWriter
            BufferedWriter of =
                new BufferedWriter(new FileWriter(ChangeLog.thePath + ".tmp"));

            // Lines are joined with the separator and no newline is added at the end, which
            // matches how the file is read back.
            of.write(lines.elementAt(0).toString());

            for (int i = 1; i < lines.size(); i++)
            {
                of.write(lineSeparator + lines.elementAt(i).toString());
            }
            of.close();

            // swap files
            File df = new File(ChangeLog.thePath);
            File tf = new File(ChangeLog.thePath + ".tmp");

            if (!df.exists() || !tf.exists()) return false;

            // The original is deleted before the rename. If the rename fails, change.dat is gone
            // and the content survives only in the ".tmp" file.
            df.delete();
            tf.renameTo(df);

            return true;
        }
        catch (IOException e)
        {
            System.out.println("Error: " + e.toString());
            return false;
        }
    }

    /**
     * @throws IOException
     */
    public int getMaxRecords() throws IOException
    {
        int maxRecs = 0;
        int cnt = 0;
        BufferedReader buff =
            new BufferedReader(new FileReader(ChangeLog.thePath));
        String line;
        boolean eof = false;

        while (!eof)
        {
            cnt++;
            line = buff.readLine();
            if (line == null)
            {
                eof = true;
            }
            else
            {
                // if the line read is the maxsize line
                if (cnt == 4)
                {
                    int p = line.lastIndexOf(":");
                    try
                    {
                        // A malformed value is printed, and 0 is returned as if no limit were set.
                        maxRecs = Integer.parseInt(line.substring(p + 1));
                    }
                    catch (NumberFormatException nfe)
                    {
                        nfe.printStackTrace();

                    }
                }
            }
        }// end of while

        buff.close();
        return maxRecs;
    }

    /**
     * This method sets the maximum number of records that the change log is 
     * allowed to store.
     * 
     * @param maxRecords the absolute limit on the number of records that the 
     * change log should store.
     * @throws IOException
     */
    public void setMaxRecords(int maxRecords) throws IOException
    {
        int cnt = 0;
        BufferedReader buff =
            new BufferedReader(new FileReader(ChangeLog.thePath));
        BufferedWriter of =
            new BufferedWriter(new FileWriter(ChangeLog.thePath + ".tmp"));

        String line;
        boolean eof = false;

        while (!eof)
        {
            cnt++;
            line = buff.readLine();

            if (line == null)
            {
                eof = true;
            }
            else
            {
                // if the line read is the maxsize line
                if (cnt == 4)
                {
                    int p = line.lastIndexOf(":");
                    StringBuffer tmp = new StringBuffer(line.substring(0, p + 1));
                    // Unlike the other rewriters, this writes a separator after every line,
                    // including the last one.
                    tmp.append(Integer.toString(maxRecords)).append(lineSeparator);
                    of.write(tmp.toString());
                }
                else
                {
                    of.write(line + lineSeparator);
                }
            }
        }// end of while

        buff.close();
        of.close();

        // Argument order and the effect of delete() depend on StreamCopier, whose behaviour is not
        // documented in this file.
        StreamCopier sc = new StreamCopier(ChangeLog.thePath,
                        ChangeLog.thePath + ".tmp");
        sc.delete();
    }

    /**
     * @param theRecID
     * @param logRec
     * @return
     */
    public static short getLogEntry (String theRecID,
                                     StringBuffer logRec)
    {
        int	cnt = 0;

        try
        {
            BufferedReader buff =
                new BufferedReader(new FileReader(ChangeLog.thePath));
            String line;
            boolean eof = false;

            while (!eof)
            {
                cnt++;
                line = buff.readLine();

                if (line == null)
                {
                    eof = true;
                }
                else
                {
                    // if the line read is past the header lines
                    if (cnt > 4)
                    {
                        int p = line.lastIndexOf(":");
                        String tmp = line.substring(p + 1);

                        if (tmp.equals(theRecID))
                        {
                            logRec.append(line);
                            buff.close();
                            // Returns 0 when found. Both "not found" and an I/O failure return
                            // DBA_ERROR_PATH_NOT_FOUND, so callers cannot tell them apart.
                            return DBA_ERROR_OK; // found the record
                        }
                    }
                }
            }// end of while

            buff.close();
            return (DBA_ERROR_PATH_NOT_FOUND); // did not find the record
        }
        catch (IOException e)
        {
        }

        return (DBA_ERROR_PATH_NOT_FOUND);
    }

    /**
     * @param theEntry
     * @return
     */
    public static short addLogEntry (String theEntry)
    {
        Vector lines = new Vector();
        
        try
        {
            BufferedReader buff =
                new BufferedReader(new FileReader(ChangeLog.thePath));
            String line;
            boolean eof = false;

            // The four header lines are copied. An entry starting with "h" lowers the total on
            // line 3, which is cut at its first colon rather than its last.
            for (int i = 0; i < 4 && !eof; i++) // do the JOB for the 4 RECS
            {
                line = buff.readLine();
                if (line == null)
                {
                    eof = true;
                }
                else if (i == 2 && 
                         theEntry.substring(0, 1).equalsIgnoreCase("h"))
                {
                    String tmp = 
                        line.substring(0, line.indexOf(":") + 1);
                    String tRecs = 
                        line.substring(line.indexOf(":") + 1);
                    int nRecs = Integer.parseInt(tRecs);
                    tRecs = String.valueOf(--nRecs);
                    tmp = tmp + tRecs;
                    lines.addElement(tmp);
                }
                else
                {
                    lines.addElement(line);
                }
            }// end of for
            
            // generate a change counter
            
            StringBuffer sb = new StringBuffer("");
            // A missing cc.log is reported through a status code that is ignored here. In that
            // case sb stays empty and the entry gets no counter.
            ChangeLog.incChangeCtr(sb);
            
            // introduce the counter correctly
            
            String s1 = "";
            String s2 = "";
            // The counter goes in after the first two characters. Example: "h:ID" with counter 7
            // becomes "h:7ID", so theEntry must be at least two characters long.
            s1 = theEntry.substring(0,2);
            // If the file had fewer than four lines, eof is already true and the new entry goes
            // straight after the partial header.
            s2 = theEntry.substring(2);
            theEntry = s1 + sb.toString() + s2;
            
            // append entry
            
            lines.addElement(theEntry);

            // append the rest of file
            while (!eof)
            {
                line = buff.readLine();
                if (line == null)
                {eof = true;}
                else
                {lines.addElement(line);}
            }// end of WHILE

            buff.close();
            if (lines.size() <= 0) return DBA_ERROR_CHG_LOG_ERROR;

            // BufferedWriter
            BufferedWriter of =
                new BufferedWriter(new FileWriter(ChangeLog.thePath + ".tmp"));
            of.write(lines.elementAt(0).toString());

            for (int i = 1; i < lines.size(); i++)
                of.write(lineSeparator + lines.elementAt(i).toString());

            of.close();

            // swap files
            File cf = new File(ChangeLog.thePath);
            File tf = new File(ChangeLog.thePath + ".tmp");

            if (!cf.exists() || !tf.exists())
            {return DBA_ERROR_CHG_LOG_ERROR;}

            // The delete is not atomic with the rename. A failed rename leaves only the ".tmp"
            // file.
            cf.delete();
            tf.renameTo(cf);
            return DBA_ERROR_OK;
        }
        catch (IOException e)
        {
            return DBA_ERROR_CHG_LOG_ERROR;
        }
    }

    /**
     * Removes all DELETED entries from the change log, if the record has been 
     * referenced in add list and a hard delete operation has been performed by 
     * the SynchEngine, then the matching record is removed
     * from the add list as well!
     * 
     * @param deleteList		vector of deleted items in the database
     * @param incSoftDeletes	whether soft deleted entries are removed too
     * 
     * @return	0			when the log entries have been deleted
     * @return	3			otherwise
     * */
    public static short clearDeleted(Vector deleteList, boolean incSoftDeletes)
    {
        String pathToBackUp = ChangeLog.thePath + ".tmp";

        File changeLogFile = new File(ChangeLog.thePath);

        // if path to database status does not exist return with the error code
        if (!changeLogFile.exists()) return (DBA_ERROR_CHG_LOG_ERROR);

        // The file is scanned only when the caller passes a non-empty list. IDs from the log are
        // appended to that same Vector, so the caller's list grows.
        if (deleteList != null && deleteList.size() != 0)
        {
            // open buffer
            try
            {
                BufferedReader buff =
                    new BufferedReader(new FileReader(ChangeLog.thePath));

                String line;
                boolean eof = false;

                int i = 0;
                while (!eof)
                {
                    line = buff.readLine();

                    if (line == null)
                    {
                        eof = true;
                    }
                    else
                    {
                        // if the line read has more a set of delete data
                        if (i >= 4)
                        {
                            // if the line is an hard delete delete from both
                            // add list and delete list
                            // if the line is soft delete - delete only from add list
                            // WHICH, if referenced in the add list has
                            // not been processed!
                            StringBuffer sb = new StringBuffer("");

                            // An empty entry line throws StringIndexOutOfBoundsException, which
                            // escapes the IOException handler.
                            if (line.substring(0, 1).equalsIgnoreCase("h"))
                            {
                                // get the ID and construct the deleteList
                                short ret = parseForID(line, sb);
                                // Hard-deleted entries are always added. Soft-deleted ("d")
                                // entries are added only when incSoftDeletes is set.
                                if (ret == DBA_ERROR_OK) deleteList.addElement(sb.toString());
                            }

                            // get the ID and construct the deleteList
                            if (incSoftDeletes
                                    && line.substring(0, 1).equalsIgnoreCase("d"))
                            {
                                short ret = parseForID(line, sb);
                                if (ret == DBA_ERROR_OK) deleteList.addElement(sb.toString());
                            }
                        }
                        i++;
                    }
                }// end of while

                buff.close();
            }
            catch (IOException ioe)
            {
                return DBA_ERROR_CHG_LOG_ERROR;
            }
        }

        // use the deleteList to remove elements from the
        // real DataBase
        if (deleteList != null && deleteList.size() > 0)
        {
            // delete entries
            if (deleteLogEntries(deleteList) != DBA_ERROR_OK)
                return DBA_ERROR_CHG_LOG_ERROR;
        }

        // Returns OK when deleteList is null or empty and nothing is rewritten.
        return DBA_ERROR_OK;
    }

    /**
     * Parses the corresponding rec id given the entire line containing it
     * for the add-list (this method can be modified for parsing).
     * 
     * @param sTarget
     * @param sb
     * @return
     * 
     */
    private static short parseForID(String sTarget, StringBuffer sb)
    {
        int p1 = 0;
        int p2 = 0;

        // The ID is the text between the first and second colon. Example: "h:42:ts" gives "42".
        p1 = sTarget.indexOf(':');
        p2 = sTarget.indexOf(':', p1 + 1);

        // If there is no second colon, p2 is -1 and substring throws. The return value is always
        // 0.
        sb.append(sTarget.substring(p1 + 1, p2));

        return DBA_ERROR_OK;
    }

    /**
     * Deletes a particular log entry from the change log.
     * 
     * @param theRecID
     * @return
     */
    public static boolean deleteLogEntry (String theRecID)
    {
        Vector lines = new Vector();

        try
        {
            BufferedReader buff =
                new BufferedReader(new FileReader(ChangeLog.thePath));

            String line;
            boolean eof = false;

            // read the header lines
            for (int i = 0; i < 4 && !eof; i++)
            {
                line = buff.readLine();
                if (line == null)
                {
                    eof = true;
                }
                else
                {
                    lines.addElement(line);
                }
            }// end of for

            // DO the JOB
            while (!eof)
            {
                line = buff.readLine();
                if (line == null)
                {
                    eof = true;
                }
                else
                {
                    ChangeEntry co = new ChangeEntry(line, "");
                    // Every entry whose ID matches is dropped, not just the first.
                    if (co.getId().equals(theRecID))
                    {
                        // do not store the recid found
                    }
                    else
                    {
                        lines.addElement(line);
                    }
                }
            }// end of while

            buff.close();
            // If the file is empty, lines is empty and the method returns false without writing
            // anything.
            if (lines.size() <= 0) return false;

            // BufferedWriter
            BufferedWriter of =
                new BufferedWriter(new FileWriter(ChangeLog.thePath + ".tmp"));
            of.write(lines.elementAt(0).toString());

            for (int i = 1; i < lines.size(); i++)
            {
                of.write(lineSeparator + lines.elementAt(i).toString());
            }

            of.close();

            // swap files
            File cf = new File(ChangeLog.thePath);
            File tf = new File(ChangeLog.thePath + ".tmp");

            if (!cf.exists() || !tf.exists()) return false;

            cf.delete();
            tf.renameTo(cf);

            return true;
        }
        catch (IOException e)
        {
            System.out.println("Error: " + e.toString());
            return false;
        }
    }

    /**
     * Deletes the log entries from the change log that are
     * corresponding to the item keys stored inside the deleteList.
     * 
     * @param deleteList		a vector object containing item keys
     * 			for deletion purposes
     * @return	0			when the entries are properly
     * 			deleted from datalog file
     * @return	1 or 3		otherwise
     * */
    private static short deleteLogEntries(Vector deleteList)
    {
        Vector lines = new Vector();
        Vector tmp = new Vector();
        int i;
        StringBuffer sb = new StringBuffer("");

        try
        {
            BufferedReader buff =
                new BufferedReader(new FileReader(ChangeLog.thePath));

            String line;
            boolean eof = false;

            // read the header lines
            for (i = 0; i < 4 && !eof; i++)
            {
                line = buff.readLine();
                if (line == null)
                {
                    eof = true;
                }
                else
                {
                    lines.addElement(line);
                }
            }// end of for

            while (!eof)
            {
                line = buff.readLine();
                if (line == null)
                {
                    eof = true;
                }
                else
                {
                    // The parsed entry is unused. Only its constructor runs, and any exception it
                    // throws propagates.
                    ChangeEntry co = new ChangeEntry(line, "");
                    lines.addElement(line);
                }
            }// end of while

            buff.close();

            // This assumes at least four header lines. A shorter file throws
            // ArrayIndexOutOfBoundsException, which is not caught.
            for (i = 0; i < 4; i++)
            {
                tmp.addElement(lines.elementAt(i).toString());
            }

            for (i = 4; i < lines.size(); i++)
            {
                sb.setLength(0);
                // The ID is compared as a String using equals, so deleteList must hold Strings and
                // not other key types.
                parseForID(lines.elementAt(i).toString(),sb);
                /**
                 IMPORTANT: THIS IS IMPORTANT - HENCE THE METHOD
                 GetAllDeletedItems MUST AS WELL RETURN THE
                 ID AS A STRING TYPE. (VECTORS DON'T CONTAIN
                 PRIMITIVE TYPES) NEED to inspect this further!
                */
                if (!deleteList.contains(sb.toString()))
                {tmp.addElement(lines.elementAt(i).toString());}
            }// end of for
            
            // BufferedWriter
            if (tmp.size() > 0)
            {
                BufferedWriter of =
                    new BufferedWriter(new FileWriter(ChangeLog.thePath + 
                                                      ".tmp"));
                
                of.write(tmp.elementAt(0).toString());
                
                for (i = 1; i < tmp.size(); i++)
                {
                    of.write(lineSeparator + tmp.elementAt(i).toString());
                }
                
                of.close();
                
                // swap files
                File cf = new File(ChangeLog.thePath);
                File tf = new File(ChangeLog.thePath + ".tmp");
                
                if (!cf.exists() || !tf.exists()) {
                    return DBA_ERROR_CHG_LOG_ERROR;
                }
                
                cf.delete();
                tf.renameTo(cf);
            }
            else {
                // This branch is unreachable whenever the header was read, because tmp always
                // holds those four lines.
                return DBA_ERROR_CHG_LOG_ERROR;
            }
            
            return DBA_ERROR_OK;
        }
        catch (IOException e)
        {
            return DBA_ERROR_IO_ERROR;
        }
    }

    /**
     * updates the log entry which corresponds to the
     * key of the item inside the log file
     *
     * @param theRecID String value holding the ID of the record to be updated
     * @param modType the modification type (MODIFIED, SOFT_DELETE or HARD_DELETE)
     * @param newTimeStamp String object holding the new time stamp for the date item
     * 
     * @return true when the datalog file has been successfully updated
     *  
     */
    public static boolean updateLogEntry(String theRecID, 
                                         short modType,
                                         String newTimeStamp)
    {
        int cnt = 0;
        int posFound = 0;
        boolean status = true;
        String targetRec = "";
        Vector lines = new Vector();

        /**
         * IF ID or TIMESTAMP is not valid return false immediately
         */
        if (newTimeStamp == null || newTimeStamp.equals("")
                || theRecID == null || theRecID.equals(""))
        {
            return false;
        }

        /**
         * IF the operation to be performed the entry
         * modification type is not valid means there is no
         * sence to do anything in the change log, since there is
         * nothing to update - means there is in fact nothing to do!
         */
        if (modType != MODIFIED && modType != SOFT_DELETE
                && modType != HARD_DELETE)
            return false;

        try
        {
            BufferedReader buff =
                new BufferedReader(new FileReader(ChangeLog.thePath));

            String line;
            boolean eof = false;
            while (!eof)
            {
                cnt++;
                line = buff.readLine();

                if (line == null)
                {
                    eof = true;
                }
                else
                {
                    // If the line read is the FIRST OR SECOND OR MAXRECS
                    // RECORD - keep it unchanged
                    switch (cnt)
                    {
                        case 1:
                            lines.addElement(line);
                            break;
                        case 2:
                            lines.addElement(line);
                            break;
                        case 3: // 3rd record
                            // Only a hard delete lowers the total on line 3, which is cut at its
                            // first colon.
                            if (modType == HARD_DELETE)
                            {
                                int p = line.indexOf(":");
                                String tmp = line.substring(0,p+1);
                                String tRecs = line.substring(p+1);
                                
                                int nRecs = Integer.parseInt(tRecs);
                                tRecs = String.valueOf(--nRecs);
                                tmp = tmp + tRecs;
                                lines.addElement(tmp);
                            }
                            else
                            {
                                lines.addElement(line);
                            }
                            break;
                        case 4:
                            lines.addElement(line);
                            break;
                        default:
                            // 5+ record
                            ChangeEntry co = new ChangeEntry(line, "");
                            // The matching entry is not kept in place. It is rebuilt with a new
                            // counter, flag and timestamp, and then moved.
                            if (theRecID.equals(co.getId()))
                            {
                                // get a fresh change counter
                                StringBuffer sb = new StringBuffer("");
                                ChangeLog.incChangeCtr(sb);
                                co.setChangeCounter(sb.toString());

                                co.setChangeFlag(modType);
                                co.setTimeStamp(newTimeStamp);
                                // If several entries share the ID, only the last one survives and
                                // the rest are dropped.
                                targetRec = co.assembleChangeLogRec();
                            }
                            else
                            {
                                lines.addElement(line);
                            }
                            break;
                    }
                }// end of else
            }// end of while

            buff.close();

            // no entry matched the ID, so there is nothing to update
            if (targetRec.equals("")) return false;

            BufferedWriter of =
                new BufferedWriter(new FileWriter(ChangeLog.thePath + ".tmp"));

            // A file with fewer than four lines throws ArrayIndexOutOfBoundsException, which is
            // not one of the exceptions caught below.
            of.write(lines.elementAt(0).toString());
            for (int i = 1; i < 4; i++)
            {
                of.write(lineSeparator + lines.elementAt(i).toString());
            }

            // the updated entry goes right after the header lines
            of.write(lineSeparator + targetRec);
            for (int i = 4; i < lines.size(); i++)
            {
                of.write(lineSeparator + lines.elementAt(i).toString());
            }

            of.close();

            // swap files
            File df = new File(ChangeLog.thePath);
            File tf = new File(ChangeLog.thePath + ".tmp");

            if (!df.exists() || !tf.exists())
            {return false;}
            df.delete();
            tf.renameTo(df);

            return true;
        }
        catch (IOException ioE)
        {
            return false;
        }
        catch (StringIndexOutOfBoundsException siobE)
        {
            // Also covers entries that are too short to parse, which return false without writing
            // anything.
            return false;
        }
    }

    /**
     * increments the number of counter which appears
     * inside the change.log. everytime when an operation
     * is performed on the database. The change counter
     * will be incremented unless the maximum number of
     * integer value is reached. in this case, the counter
     * will be initialized to its initial value (zero)
     *
     * @param sb receives the new value of the counter
     * @return a short value with the status of the operation
     *  
     */
    private static short incChangeCtr(StringBuffer sb)
    {
        // cc.log is found next to change.dat by cutting thePath at its last slash. It relies on
        // setPath or the constructor having run first.
        String partPath = ChangeLog.thePath.substring(0,
                ChangeLog.thePath.lastIndexOf('/'));

        String pathToChangeCtrFile =
            partPath + '/' + ChangeLog.CHG_CTR_FILE_NAME;

        String tmpFileName =
            partPath + '/' + ChangeLog.CHG_CTR_FILE_NAME + ".tmp";

        try
        {
            BufferedReader buff =
                new BufferedReader(new FileReader(pathToChangeCtrFile));

            String line = buff.readLine();
            buff.close();
            
            
            if (line != null)
            {
                long lCounter = 0;
                
                // The counter is read as a long, so values above int range parse. Any value at or
                // above MAX_COUNTER_VAL wraps to "0".
                lCounter = Long.parseLong(line);
                
                if (lCounter < MAX_COUNTER_VAL)
                {
                    // Example: a stored value of 41 gives 42, and 42 is both returned in sb and
                    // written back.
                    sb.append(String.valueOf(++lCounter));
                }
                else
                {
                    sb.append("0");
                }
                
                // Save the new counter value in the temp file...
                
                try
                {
                    BufferedWriter of = new BufferedWriter(new FileWriter(tmpFileName));
                    
                    of.write(sb.toString());
                    of.close();
                }
                catch (IOException ioE)
                {
                    // On a write failure sb already holds the new value, but cc.log still holds
                    // the old one.
                    return DBA_ERROR_IO_ERROR;
                }

                // Swap files...
                
                File cf = new File(pathToChangeCtrFile);
                File tf = new File(tmpFileName);

                if (!cf.exists() || !tf.exists())
                {
                    return DBA_ERROR_CHG_LOG_ERROR;
                }

                cf.delete();
                tf.renameTo(cf);

                return DBA_ERROR_OK;
            }
            else
            {
                // An empty cc.log returns OK with sb left empty and nothing written.
                return DBA_ERROR_OK;
            }
        }
        catch (IOException ioE)
        {
            // A missing cc.log, or a value that is not a number (NumberFormatException is not
            // caught), ends up here or escapes.
            return DBA_ERROR_CHG_LOG_ERROR;
        }
    }

    /**
     * This method resets the change log and deletes all the entries from the 
     * log. This should be called only when all entries in the change log have
     * been successfully synchronized with their source devices.
     * 
     * @return true if the operation was successful or false otherwise.
     */
    public static boolean resetChangeLog()
    {
        /**
         * This method resets the change log and deletes all the entries from 
         * the log. This should be called only when all entries in the change 
         * log have been successfully synchronized with their source devices.
         */
        String tmpFile = ChangeLog.thePath + ".tmp";
        // Only the four header lines are kept, and the header counts on lines 3 and 4 are not
        // changed.
        Vector lines = new Vector();

        try
        {
            BufferedReader buff =
                new BufferedReader(new FileReader(ChangeLog.thePath));
            String line;
            boolean eof = false;

            // read the header lines
            for (int i = 0; ((i < 4) && (!eof)); i++)
            {
                line = buff.readLine();
                if (line == null)
                {
                    eof = true;
                }
                else
                {
                    lines.addElement(line);
                }
            }// end of for

            buff.close();

            if (lines.size() <= 0) return false;

            // BufferedWriter
            BufferedWriter of = new BufferedWriter(new FileWriter(tmpFile));

            of.write(lines.elementAt(0).toString());

            int n = lines.size();
            for (int i = 1; i < n; i++)
            {
                of.write(lineSeparator + lines.elementAt(i).toString());
            }

            of.close();

            // swap files
            File cf = new File(ChangeLog.thePath);
            File tf = new File(tmpFile);

            if (!cf.exists() || !tf.exists()) return false;

            cf.delete();
            tf.renameTo(cf);
            
            // The counter is reset only after change.dat has been rewritten. A counter failure
            // returns false even though the entries are already gone.
            short res = resetChangeCounter();
            
            return (res == DBA_ERROR_OK);
        }
        catch (IOException e)
        {
            return false;
        }
    }
    
    /**
     * This method resets the counter. It should be only called from 
     * resetChangeLog() method.
     * 
     * @return a short value with the status of the operation.
     */
    public static short resetChangeCounter()
    {
        /**
         * This method resets the counter. It should be only called from 
         * resetChangeLog() method.
         */
        
        String tmpFileName = ChangeLog.ccLogPath + ".tmp";

        try
        {
            BufferedWriter of = new BufferedWriter(new FileWriter(tmpFileName));
            
            // Unlike incChangeCtr, this uses ccLogPath, which comes from the path set by the
            // constructor or setPath.
            of.write("0");
            of.close();
        }
        catch (IOException ioE)
        {
            return DBA_ERROR_IO_ERROR;
        }
        
        // swap files
        
        File cf = new File(ChangeLog.ccLogPath);
        File tf = new File(tmpFileName);
        
        // If cc.log does not already exist, the ".tmp" file is left behind and an error is
        // returned.
        if (!cf.exists() || !tf.exists())
        {
            return DBA_ERROR_CHG_LOG_ERROR;
        }
        else
        {
            cf.delete();
            tf.renameTo(cf);
            
            return DBA_ERROR_OK;
        }
    }
}
