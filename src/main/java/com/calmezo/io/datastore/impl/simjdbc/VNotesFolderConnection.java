package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder connection for notes stored in a JDBC table.
 */
public class VNotesFolderConnection
	extends JDBCDataFolderConnection {
		
	private static final Log LOG = LogManager.getLog("JDBC-EventsFolderConnection");
    /**
     * Constructor for VNotesFolderConnection.
     */
    public VNotesFolderConnection(
    		DataFolder dataFolder, 
    		String sUri, 
			String username,
			String password) {	    	
    	super(dataFolder, sUri, username, password);
    }

    /**
     * The name of the notes table.
     */
    public String getTableName() {
        return DatabaseTables.TABLE_VNOTES;
    }

    /**
     * Create a new DataElement with a generated local id.
     */
    public DataElement createDataElement() {
    	// register() gives the element its generated local id and ties it to this connection.
    	VNoteItem  dataElement = new VNoteItem(this);
        register(dataElement);
        return dataElement;
    }    
    
    
    /**
     * Create a new DataElement; the given local id is ignored.
     */
    public DataElement createDataElement(String localId) {
        return createDataElement();
    }

    /**
     * Create a dataElement insance directly from a database row (resultset).
     * The difference to createDataElement() is that in this case no new
     * element is created. The dataElement reads the information directly from
     * the resultset.
     */
    public JDBCDataElement createDataElementImpl(ResultSet rs) 
    throws SQLException {
        // Wraps an existing row; it is not registered as a new element.
        return new VNoteItem(rs, this);
    }
    
    /**
     * Only FindDataElementQuery is supported.
     */
    public DataSetQuery createDataSetQuery(Class dataSetQueryClass) 
    throws IOException {
    	// Throw an IllegalArgumentException if the given class is 
    	// DataSetQuery itself or one of its supertypes
    	if (dataSetQueryClass.isAssignableFrom(DataSetQuery.class)) {
    		throw new IllegalArgumentException("");
    	}
    	// Subclasses of FindDataElementQuery are refused as well; only the exact class passes.
    	if (dataSetQueryClass != FindDataElementQuery.class) {
    		throw new OperationNotSupportedException("Illegal query class: "+dataSetQueryClass.getName());
    	}
        // The same connection fills both arguments: one typed for note access, one for the base
        // query.
        return new FindNoteQuery(this,this);
    }
    
    // Note specific implementation of a FindDataElementQuery.
    // The BODY of the given DataElement is matched
    // against the subject column.
    private static class FindNoteQuery
    extends JDBCFindDataElementQuery {
        private final VNotesFolderConnection folderConnection;
        public FindNoteQuery(VNotesFolderConnection folderConnection, JDBCDataFolderConnection dataFolderConnection) {
            super(dataFolderConnection);
            this.folderConnection = folderConnection;
        }
        public int getMinSearchCriteria() {
            return 1;
        }
        protected List getSearchCriteria(Connection connection) throws IOException {
        	JDBCDataStoreConnection dataStoreConnection = (JDBCDataStoreConnection)getDataFolderConnection().getDataFolder().getDataStoreConnection();
            DataElement dataElement = getDataElement();
            String summary = null;
            // These two calls discard their results; removing them changes nothing beyond any side
            // effects of the getters.
            dataElement.getContentType().getCharset();
            dataElement.getContentType().getName();
            InputStream dataElementInputStream = null;
            List criteria = new ArrayList();
            try {
                dataElementInputStream = dataElement.getInputStream();
                // read the whole vnote content into a string
                int done = dataElementInputStream.available();
    	    	StringBuffer strBuf = new StringBuffer();
    	    	int length = done;
    	    	for (int i = 0; i < length; i++) {
    	    		// Bytes are widened one by one to chars, so non-ASCII content is not decoded
    	    		// as any charset.
    	    		char ch = (char) dataElementInputStream.read();
    	    		strBuf.append(ch);
    	    	}
    	    	
    	    	// Notes are stored with their decoded BODY as the subject, so the content is
    	    	// parsed the same way; the widened bytes go back unchanged through ISO-8859-1.
    	    	VNoteItem note = new VNoteItem(folderConnection);
    	    	note.parseVNote(strBuf.toString().getBytes("ISO-8859-1"), null, "text/x-vnote");
    	    	summary = note.m_subject;
    	    	// Empty content adds no criterion; with getMinSearchCriteria at 1 such a search
    	    	// has too few criteria.
    	    	if (summary != null && summary.length() > 0) {
    	    		criteria.add(
    	    			VNoteItem.Subject + " = "
                                + "'" + dataStoreConnection.escapeSQLString(connection, summary) + "'");
    	    	}
            }
            
            catch (Exception e) {}
            finally {
                if (dataElementInputStream != null) {
                    try { dataElementInputStream.close(); } catch (IOException ioex) {}
                }
            }
            return criteria;
        }
    }
}
