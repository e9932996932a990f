/*
 * Wraps data-folder errors whose cause may be an SQLException, so that printing or formatting the
 * exception also reports every exception chained through getNextException. The constructors only
 * pass their arguments to DataFolderException. printStackTrace and toString both start at the
 * direct cause and then follow that cause's next-exception chain until it ends.
 */
package com.calmezo.io.datastore.impl.jdbc;

import com.calmezo.io.datastore.DataFolderException;

import java.sql.SQLException;

/**
 * Special DataFolderException class that handles stacktrace concatenations and SQLExceptions nextException "calls"
 */
public class JDBCDataFolderException extends DataFolderException {


    public JDBCDataFolderException() {
        super();
    }

    public JDBCDataFolderException(String message) {
        super(message);
    }

    public JDBCDataFolderException(String message,
                                   int internalErrorCode) {
        super(message, internalErrorCode);
    }

    public JDBCDataFolderException(String description,
                                   Throwable cause) {
        super(description, cause);
    }

    public JDBCDataFolderException(Throwable cause) {
        super(cause);
    }

    /**
     * Prints this trace, then the cause's trace, then one trace per chained next exception. The
     * loop starts at the cause's next exception, so the cause is not printed twice.
     */
    public void printStackTrace() {
        super.printStackTrace();

        if (getCause() != null) {
            getCause().printStackTrace();
            if (getCause() instanceof SQLException) {
                SQLException sqle = (SQLException) getCause();
                sqle = sqle.getNextException();
                while(sqle != null) {
                    sqle.printStackTrace();
                    sqle = sqle.getNextException();
                }
            }
        }
    }

    /**
     * The result is this exception's text, then " caused by " and the cause, then one more "
     * caused by " segment per chained next exception. For example, a cause with one chained
     * exception gives three segments.
     */
    public String toString() {

        String s =
            (getCause() == null) ? super.toString() : super.toString() + " caused by " + toString(getCause());

        StringBuffer sb = new StringBuffer(s);

        if ((getCause() != null) && (getCause() instanceof SQLException)) {
            SQLException sqle = (SQLException) getCause();

            sqle = sqle.getNextException();

            while (sqle != null) {
                sb.append(" caused by " + toString(sqle));
                sqle = sqle.getNextException();
            }
        }

        return sb.toString();
    }

    /**
     * Adds " [SQLState=...]" only when the state is non-null and " [ErrorCode=...]" only when the
     * code is non-zero. An SQLException with state S and code 0 therefore gets only the SQLState
     * suffix.
     */
    private static String toString(Throwable t) {
        if (t instanceof SQLException) {
            SQLException s = (SQLException) t;
            StringBuffer sb = new StringBuffer();
            sb.append(t.toString());

            if (s.getSQLState() != null) {
                sb.append(" [SQLState=" + s.getSQLState() + "]");
            }
            if (s.getErrorCode() != 0) {
                sb.append(" [ErrorCode=" + s.getErrorCode() + "]");
            }
            return sb.toString();
        } else {
            return t.toString();
        }
    }

}
