/*
 * Finds contacts in the current folder that resemble an incoming contact by last name or e-mail
 * address. execute parses the element set through setDataElement as a vCard and reads its N
 * property and up to two EMAIL properties. From these it builds a SELECT over the folder's table,
 * limited to the connection's user and to rows whose deleted column is NULL. The SQL text is
 * handed, with the JDBC connection and the folder connection's open-connection list, to
 * DataElementDataSetIterator.
 */
package com.calmezo.io.datastore.impl.access;

import com.soldetor.pim.PIMException;
import com.soldetor.pim.Property;
import com.soldetor.pim.VCard;
import com.soldetor.pim.VCardBuilder;
import com.soldetor.pim.VCardBuilderFactory;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.FindDataElementQuery;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.NoSuchElementException;

/**
 * <P>This &quot;finds&quot; contacts in the datastore based on
 * contact's name and e-mail address.</p>
 *
 *
 */
public class FindContactQuery implements FindDataElementQuery {

    private DataFolderConnection dataFolderConnection;
    /**
     * This must be set with setDataElement before execute, which dereferences it without a null
     * check.
     */
    private DataElement queryElement;

    public FindContactQuery(DataFolderConnection dfConn) {
        this.dataFolderConnection = dfConn;
    }

    public void setDataElement(DataElement dataElement) {
        queryElement = dataElement;
    }

    public DataFolderConnection getDataFolderConnection() {
        return dataFolderConnection;
    }

    public DataSetIterator execute() throws IOException {
        try {

            ByteArrayInputStream vCardIn = new ByteArrayInputStream(queryElement.getContent()) ;
            VCardBuilder vCardBuilder = VCardBuilderFactory.getInstance();
            VCard queryVCard = vCardBuilder.parse(vCardIn, "text/x-vCard");

            String sNameLast = null, sNameFirst = null, sEmail1 = null, sEmail2 = null;
            if ( queryVCard.getProperty("N") != null ) {
                Property nameProp = queryVCard.getProperty("N");
                try {
                    // Field 0 of N is read as the last name and field 1 as the first name. An N
                    // with fewer fields throws IndexOutOfBoundsException, which is swallowed, so
                    // any value already read is kept.
                    if (nameProp.getField(0) != null) {
                        sNameLast = nameProp.getField(0);
                    }
                    if (nameProp.getField(1) != null) {
                        sNameFirst = nameProp.getField(1);
                    }
                } catch ( IndexOutOfBoundsException iobe ) {}
            }
            Property[] emailProps = queryVCard.getProperties("EMAIL");
            // Only the first two EMAIL properties are used; a third or later address never reaches
            // the query.
            if ( emailProps.length >= 2 ) {
                sEmail1 = emailProps[0].getString();
                sEmail2 = emailProps[1].getString();
            } else if ( emailProps.length == 1 ) {
                sEmail1 = emailProps[0].getString();
            }

            // Base clause.
            String clause = "SELECT * FROM " + ((AccessDataFolder)getDataFolderConnection().getDataFolder()).getTableName() +
                " WHERE " + DatabaseTables.COL_USERNAME + "= '" + escapeQuotes(((AccessDataFolderConnection) getDataFolderConnection()).getUsername()) + "'" +
                " AND " + DatabaseTables.COL_DELETED + " IS NULL";

            // Only search when there is a last name and at least one e-mail address.
            String findClause = "";
            // Name and e-mail are joined with OR, so a row matches on the same last name alone or
            // on an e-mail alone. Each address is compared only with its own column: the first
            // with Email1Address, the second with Email2Address. With last name Lee and one
            // address a@x, the added condition is "AND (LastName = 'Lee' OR  Email1Address =
            // 'a@x')".
            if ( sNameLast != null && ( sEmail1 != null || sEmail2 != null )) {
                findClause = "LastName = '" + escapeQuotes(sNameLast) + "'";
                String andClause = null;
                if ( sEmail1 != null ) {
                    andClause = " Email1Address = '" + escapeQuotes(sEmail1) + "'" ;
                }
                if ( sEmail2 != null ) {
                    boolean andClauseBrace = false;
                    if ( andClause != null ) {
                        andClauseBrace = true;
                        andClause = "(" + andClause + " OR";
                    }
                    andClause = andClause + " Email2Address = '" + escapeQuotes(sEmail2) + "'";
                    if ( andClauseBrace ) {
                        andClause = andClause + ")";
                    }
                }
                if ( andClause != null ) {
                    findClause = findClause + " OR " + andClause;
                }

                clause = clause + " AND (" + findClause + ")";

                return new DataElementDataSetIterator( ((AccessDataStoreConnection)getDataFolderConnection().getDataFolder().getDataStoreConnection()).getConnection(), 
                                                       clause, ((AccessDataFolderConnection) getDataFolderConnection()).getOpenConnections(), (AccessDataFolderConnection) getDataFolderConnection() );
            } else {
                // Without a last name or any e-mail, no SQL runs and the caller gets an iterator
                // that is empty from the start.
                return new EmptyDataSetIterator();
            }

        } catch (PIMException pime) {
            // A query element that does not parse as a vCard yields no matches rather than an
            // error.
            pime.printStackTrace();
            return new EmptyDataSetIterator();
        } catch ( SQLException sqle ) {
            sqle.printStackTrace();
            // Database failures are rethrown wrapped in AccessDataFolderException, with the
            // SQLException as cause.
            throw new AccessDataFolderException(sqle.getMessage(), sqle );
        }

    }

    /**
     * Doubles single quotes so the value can be placed inside an SQL string literal.
     */
    private static String escapeQuotes(String value) {
        // For example, O'Hara becomes O''Hara, which the database reads back with a single quote;
        // null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * The query itself holds no database resources; each returned iterator is closed on its own.
     */
    public void close() throws IOException {

    }


    /**
     * This iterator is returned when there is nothing to search: hasNext is always false and next
     * always throws NoSuchElementException.
     */
    private class EmptyDataSetIterator implements DataSetIterator {

        public EmptyDataSetIterator() {
        }
        public Object next() throws IOException {
            throw new NoSuchElementException();
        }

        public boolean hasNext() throws IOException {
            return false;
        }

        public void close() {
        }

    }

}
