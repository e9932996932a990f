/*
 * Base for iterators that stream the rows of one SQL query and turn each row into an element
 * through the subclass's bind. A constructor runs the query at once and records the connection in
 * a shared open-connection Vector. hasNext then reads one row ahead and caches the bound object,
 * and next hands that object out and clears the cache. Reaching the last row, an SQL error or an
 * explicit close releases the result set and the connection and removes the connection from the
 * Vector.
 */
package com.calmezo.io.datastore.impl.access;

import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetIterator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.NoSuchElementException;
import java.util.Vector;

public abstract class ResultSetDataSetIterator implements DataSetIterator {

    private Object next;

    private final ResultSet resultSet;
    private final Connection connection;
    private Vector openConnections;

    private boolean closed;

    public ResultSetDataSetIterator( Connection connection, String clause, Object[] replaceValues, Vector openConnections ) throws DataFolderException {
        this.connection = connection;
        this.openConnections = openConnections;
        // The connection is registered before the query runs so that close(), called on failure,
        // has an entry to remove.
        openConnections.addElement(connection);
        try {
            PreparedStatement stmt = connection.prepareStatement(clause);
            // Values are bound in order to 1-based placeholders: replaceValues[0] fills the first
            // ?, replaceValues[1] the second.
            for ( int i  = 0; i < replaceValues.length; i++ ) {
                stmt.setObject(i + 1, replaceValues[i]);
            }
            resultSet = stmt.executeQuery();
        } catch ( SQLException se ) {
            // resultSet is still null at this point, which close() allows for; only the connection
            // is closed and deregistered.
            close();
            throw new AccessDataFolderException( se.getMessage(), se );
        }
    }


    public ResultSetDataSetIterator( Connection connection, String clause, Vector openConnections ) throws DataFolderException  {
        this.connection = connection;
        this.openConnections = openConnections;
        openConnections.addElement(connection);
        try {
            Statement stmt = connection.createStatement();
            resultSet = stmt.executeQuery(clause);
        } catch ( SQLException se ) {
            close();
            throw new AccessDataFolderException( se.getMessage(), se );
        }
    }


    public Object next() throws DataFolderException {

        if ( hasNext() ) {
            Object temp = next;
            next = null;
            return temp;
        }
        throw new NoSuchElementException();

    }


    public boolean hasNext() throws DataFolderException {

        if ( closed ) {
            return false;
        }

        if ( next != null ) {
            return true;
        }

        try {

            if ( resultSet.next() ) {
                // bind must return a non-null object: a null here leaves next empty, and hasNext
                // then reports false just as at the end of the rows.
                next = bind(resultSet);
            } else if ( !connection.isClosed() ) {
                close();
            }

        } catch ( SQLException sqle ) {
            close();
            throw new AccessDataFolderException( sqle.getMessage(), sqle );
        }

        return next != null;

    }


    /**
     * Subclasses need to implement this method to generate
     * the final data element for the datastore.
     */
    public abstract Object bind( ResultSet resultSet ) throws SQLException;


    public void close() {

        // The flag makes close idempotent, so the end-of-rows close in hasNext, an explicit close
        // and finalize can all call it.
        if ( closed ) {
            return;
        }

        closed = true;

        try {
            if ( resultSet != null ) {
                resultSet.close( );
            }
        } catch ( SQLException e ) {}

        try {
            if ( connection != null && !connection.isClosed() ) {
                // The connection is removed from the shared Vector only when it is still open at
                // close time.
                if ( openConnections != null ) {
                    openConnections.removeElement(connection);
                }
                connection.close( );
            }
        } catch ( SQLException e ) {}
    }

    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

}
