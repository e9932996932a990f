/*
 * Supplies ResultSetDataSetIterator with a per-row bind step that hands element creation to the
 * folder connection, so one iterator class serves any JDBCDataFolderConnection subclass, such as
 * ContactsFolderConnection.
 */
package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.io.datastore.DataFolderException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Iterates over a result set, binding each row to a data element created
 * and registered by the given folder connection.
 */
class DataElementDataSetIterator extends ResultSetDataSetIterator {
    
    private final JDBCDataFolderConnection dataFolderConnection;
    
    /**
     * Keys are handed unchanged to the superclass; the other constructor omits them.
     */
    public DataElementDataSetIterator(Connection conn, String sql, Object[] keys, 
                                                            Vector openConnections, JDBCDataFolderConnection dataFolderConnection) throws DataFolderException {
        super(conn, sql, keys, openConnections);
        this.dataFolderConnection = dataFolderConnection;
    }
    
    public DataElementDataSetIterator(Connection conn, String sql, 
                                                            Vector openConnections, JDBCDataFolderConnection dataFolderConnection) throws DataFolderException {
        super(conn, sql, openConnections);
        this.dataFolderConnection = dataFolderConnection;
    }
    
    public Object bind(ResultSet rs) throws SQLException {
        // For a ContactsFolderConnection this builds a ContactItem from the row, which is then
        // registered, since createDataElementImpl does not register it.
        JDBCDataElement dataElement = dataFolderConnection.createDataElementImpl(rs);
        dataFolderConnection.register(dataElement);
        return dataElement;
    }
}
