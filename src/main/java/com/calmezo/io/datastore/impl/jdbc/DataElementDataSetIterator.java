/*
 * Walks a SQL result set and turns each row into a registered data element. The constructors pass
 * the SQL, optional bind parameters and the shared open-connections list to
 * ResultSetDataSetIterator. bind then lets the folder connection build the element type for the
 * row.
 */
package com.calmezo.io.datastore.impl.jdbc;

import com.calmezo.io.datastore.DataFolderException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

class DataElementDataSetIterator extends ResultSetDataSetIterator
{
    private final JDBCDataFolderConnection dataFolderConnection;

    public DataElementDataSetIterator(final Connection connection,
                                      final String sql,
                                      final Object[] bindParameters,
                                      final Vector openConnections,
                                      final JDBCDataFolderConnection dataFolderConnection) throws DataFolderException
    {
        super(connection, sql, bindParameters, openConnections);
        this.dataFolderConnection = dataFolderConnection;
    }

    public DataElementDataSetIterator(final Connection connection,
                                      final String sql,
                                      final Vector openConnections,
                                      final JDBCDataFolderConnection dataFolderConnection) throws DataFolderException
    {
        super(connection, sql, openConnections);
        this.dataFolderConnection = dataFolderConnection;
    }

    /**
     * The element comes from the folder connection's createDataElementImpl (for example a
     * ContactItem). It is registered here, because createDataElementImpl does not register it.
     */
    public Object bind(final ResultSet resultSet) throws SQLException
    {
        JDBCDataElement dataElement = this.dataFolderConnection.createDataElementImpl(resultSet);
        this.dataFolderConnection.register(dataElement);
        return dataElement;
    }

}
