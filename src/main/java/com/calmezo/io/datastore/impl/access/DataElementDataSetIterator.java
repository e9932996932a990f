package com.calmezo.io.datastore.impl.access;

import com.calmezo.io.datastore.DataFolderException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * An implementation of the datastore DataSetIterator class
 * which is intended for traversing a particular result-set and 
 * mapping the values to data-element properties. 
 *  
 */
class DataElementDataSetIterator extends ResultSetDataSetIterator
{
    private final AccessDataFolderConnection dataFolderConnection;    
    
    
    /**
     * Creates a new DataSetIterator which returns data-elements
     * by preparing the statement using IN parameters. 
     * @param connection the connection used.
     * @param sqlStatement the sqlStatement that should generate the result set.
     * @param parameters the sqlStatement IN-parameters.
     * @param openConnections reference to the connection owner.
     * @param dataFolderConnection reference to the connection object to bind to.
     * @throws DataFolderException thrown when there is a problem retrieving the first row of data.
     */
    public DataElementDataSetIterator(final Connection connection, final String sqlStatement, final Object[] parameters, final Vector openConnections, final AccessDataFolderConnection dataFolderConnection) throws DataFolderException
    {
        super(connection, sqlStatement, parameters, openConnections);
        this.dataFolderConnection = dataFolderConnection;
    }

    /**
     * Creates a new DataSetIterator which returns data-elements
     * by executing the statement without parameters. 
     * @param connection the connection used.
     * @param sqlStatement the sqlStatement that should generate the result set.
     * @param openConnections reference to the connection owner.
     * @param dataFolderConnection reference to the connection object to bind to.
     * @throws DataFolderException thrown when there is a problem retrieving the first row of data.
     */
    public DataElementDataSetIterator(final Connection connection, final String sqlStatement, final Vector openConnections, final AccessDataFolderConnection dataFolderConnection) throws DataFolderException
    {
        super(connection, sqlStatement, openConnections);
        this.dataFolderConnection = dataFolderConnection;
    }
    

    /**
     * Binds a new data element to the connection object.
     * This method maps all the result row values to corresponding
     * data-element properties.
     */
    public Object bind(final ResultSet row) throws SQLException
    {
        // The folder connection decides which element type the row becomes.
        final AccessDataElement dataElement = (AccessDataElement) this.dataFolderConnection.createDataElement(row);

        
        // Each element returned by the iterator is registered with the folder connection, like
        // those from createDataElement().
        this.dataFolderConnection.register(dataElement);
        
        return dataElement;
    }

}
