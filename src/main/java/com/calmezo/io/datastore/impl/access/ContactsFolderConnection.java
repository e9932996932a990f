/*
 * Serves the contacts table through the AccessDataFolderConnection hooks. It builds ContactItem
 * instances for new or loaded rows and hands out FindContactQuery as its only query. It also
 * supplies the SQL to select a live contact, purge soft-deleted ones, and create or drop the
 * table. String values spliced into SQL text go through quoteLiteral, and the table definition
 * keeps the nine-column order that ContactItem inserts in.
 */
package com.calmezo.io.datastore.impl.access;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.calmezo.io.datastore.OperationNotSupportedException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ContactsFolderConnection extends AccessDataFolderConnection
{
    public ContactsFolderConnection(DataFolder dataFolder, String remoteDataStoreURI, String username, String password)
    {
        super(dataFolder, remoteDataStoreURI, username, password);
    }
    

    /**
     * Creates a DataElement associated with this folder.
     *  
     */

    public DataElement createDataElement()
    {
        // Registered at once so the folder connection tracks the new item; the item has no id
        // until setContent inserts it.
        final ContactItem dataElement = new ContactItem(this);
        this.register(dataElement);
        return dataElement;
    }

    /**
     * Creates a new DataElement associated with this folder; the given id is not used.
     */
    public DataElement createDataElement(String localId)
    {
    	// The given id is dropped; the element gets an id only when its content is first stored.
    	return createDataElement();
    }

    
    public DataElement createDataElement(ResultSet result) throws SQLException
    {
    	// Not registered here; DataElementDataSetIterator.bind registers the elements it builds
    	// through this method.
    	return new ContactItem(result, this);
    }

    /**
     * Creates a query on this folder; only FindDataElementQuery is supported.
     * @param queryClass the class of the requested query
     * @throws IOException when the query class is not supported
     */
    public DataSetQuery createDataSetQuery(final Class queryClass) throws IOException
    {
        // This is true when queryClass is DataSetQuery itself or one of its supertypes, and such a
        // class is refused with IllegalArgumentException. Any other class except
        // FindDataElementQuery is refused as unsupported.
        if (queryClass.isAssignableFrom(DataSetQuery.class)) {
            throw new IllegalArgumentException("");
        }
        else if (queryClass != FindDataElementQuery.class) {
            throw new OperationNotSupportedException(new StringBuffer()
                    .append("Illegal query class: ")
                .append(queryClass.getName()).toString());
        }
        
        return new FindContactQuery(this);
    }


    /* (non-Javadoc)
     * @see com.calmezo.io.datastore.impl.access.AccessDataFolderConnection#getTableName()
     */
    public String getTableName()
    {
        return DatabaseTables.TABLE_CONTACTS;
    }


    /* (non-Javadoc)
     * @see com.calmezo.io.datastore.impl.access.AccessDataFolderConnection#getSelectSQL(java.lang.String)
     */
    public String getSelectSQL(final String id)
    {
        // Matches the row by id and skips rows whose deleted timestamp is set, so soft-deleted
        // contacts are not returned.
        final String sql = new StringBuffer()
            .append("SELECT * FROM ")
                .append(this.getTableName())
                .append(" WHERE ")
                .append("id")
            .append("='").append(quoteLiteral(id)).append("' AND ")
                .append("deleted")
            .append(" IS NULL").toString();
        
        return sql;
    }


    /* (non-Javadoc)
     * @see com.calmezo.io.datastore.impl.access.AccessDataFolderConnection#getDeleteSQL(java.lang.String)
     */
    public String getDeleteSQL(final String id)
    {
        // Purges all rows of this connection's user that carry a deleted timestamp, whatever id is
        // passed.
        final String sql = new StringBuffer()
            .append("DELETE FROM ")
                .append(this.getTableName())
                .append(" WHERE ")
                .append("deleted")
                .append(" IS NOT NULL AND ")
                .append("username")
                .append("='")
                .append(quoteLiteral(this.getUsername()))
            .append("'").toString();

        return sql;
    }


    /* (non-Javadoc)
     * @see com.calmezo.io.datastore.impl.access.AccessDataFolderConnection#getCreateTableSQL(java.sql.Connection)
     */
    public String getCreateTableSQL(final Connection connection) throws SQLException
    {
        // SQLTypes turns java.sql.Types codes into the type names used by this connection's
        // database.
        final SQLTypes sqlTypes = new SQLTypes(connection);
        
        // The same columns as DatabaseTables creates: ContactItem inserts nine values and
        // FindContactQuery matches LastName and the e-mail columns.
        final String sql = new StringBuffer()
            .append("CREATE TABLE ")
            .append(DatabaseTables.TABLE_CONTACTS)
            .append(" (")
                .append("id")
                .append(" ")
                .append(sqlTypes.getName(Types.VARCHAR))
                .append("(13) NOT NULL,")
                .append("username")
                .append(" ")
                .append(sqlTypes.getName(Types.VARCHAR))
                .append("(255) NOT NULL, ")
                .append("content")
                .append(" ")
                .append(sqlTypes.getName(Types.VARBINARY)).append(" NOT NULL,")
                .append("created")
                .append(" ")
                .append(sqlTypes.getName(Types.TIMESTAMP)).append(" NOT NULL,")
                .append("lastModified")
                .append(" ")
                .append(sqlTypes.getName(Types.TIMESTAMP)).append(" NOT NULL,")
                .append("deleted")
                .append(" ")
                .append(sqlTypes.getName(Types.TIMESTAMP)).append(",")
                .append("LastName")
                .append(" ")
                .append(sqlTypes.getName(Types.VARCHAR)).append("(50) NULL,")
                .append("Email1Address")
                .append(" ")
                .append(sqlTypes.getName(Types.VARCHAR)).append("(50) NULL,")
                .append("Email2Address")
                .append(" ")
                .append(sqlTypes.getName(Types.VARCHAR)).append("(50) NULL")
            .append(")").toString();
        
        return sql;
    }


    /* (non-Javadoc)
     * @see com.calmezo.io.datastore.impl.access.AccessDataFolderConnection#getDropTableSQL(java.sql.Connection)
     */
    public String getDropTableSQL(final Connection connection) throws SQLException
    {
        new SQLTypes(connection);
        
        // This returns the statement that drops the contacts table.
        final String sql = new StringBuffer()
                .append("DROP TABLE ")
                .append(DatabaseTables.TABLE_CONTACTS).toString();

        return sql;
    }

    /**
     * Doubles single quotes so the value stays inside a quoted SQL string literal.
     */
    private static String quoteLiteral(final String value)
    {
        // For example, O'Brien becomes O''Brien, which SQL reads back as O'Brien inside the
        // quotes; null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

}
