package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.io.datastore.DataFolderException;

import java.sql.SQLException;

/**
 * DataFolderException used by the JDBCDataFolderConnection class to carry SQL
 * errors that happened
 */
public class JDBCDataFolderException
    extends DataFolderException {
    /**
     * Constructs a new JDBCDataFolderException with <code>null</code> as its
     * detail message.
     */
    public JDBCDataFolderException() {
        super();
    }

    /**
     * Constructs a new JDBCDataFolderException with the specified detail message.
     * 
     * @param message
     *            the detail message.
     */
    public JDBCDataFolderException(String message) {
        super(message);
    }

    /**
     * Constructs a new JDBCDataFolderException with a detail message and an
     * error code.
     * 
     * @param message
     *            the detail message.
     * @param error
     *            the error code indicating the problem's cause.
     */
    public JDBCDataFolderException(String message, int error) {
        super(message, error);
    }

    /**
     * Constructs a new JDBCDataFolderException that contains a detail error textual
     * description and the origin throwable cause.
     * 
     * @param description
     *            the detail error textual description.
     * @param cause
     *            the origin throwable cause of this exception.
     */
    public JDBCDataFolderException(String description, Throwable cause) {
        super(description, cause);
    }

    /**
     * Constructs a new JDBCDataFolderException that contains a detail error textual
     * description of the cause, getting the error detail from it
     * 
     * @param cause
     *            the origin throwable cause of this exception.
     */
    public JDBCDataFolderException(Throwable cause) {
        super(cause);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace()
     */
    public void printStackTrace() {
        super.printStackTrace();
        // The cause trace is printed after this one, and for an SQLException the whole
        // getNextException chain follows, since the driver may put several errors in that chain.
        if (getCause() != null) {
            getCause().printStackTrace();
            if (getCause() instanceof SQLException) {
                SQLException sqlException = (SQLException) getCause();
                sqlException = sqlException.getNextException();
                while (sqlException != null) {
                    sqlException.printStackTrace();
                    sqlException = sqlException.getNextException();
                }
            }
        }
    }

    public String toString() {
        String superMessage;
        if (getCause() == null) {
            superMessage = super.toString();
        }
        else {
            // The cause text is added to this exception's own text; for an SQL cause that text
            // also carries SQLState and error code when they are set.
            superMessage =
                new StringBuffer().append(super.toString()).append(" caused by ").append(toString(
                    getCause())).toString();
        }
        StringBuffer message = new StringBuffer(superMessage);
        if (getCause() != null && getCause() instanceof SQLException) {
            SQLException sqlException = (SQLException) getCause();
            // The chain starts at the cause's next exception, because the cause itself was already
            // added to the message above.
            sqlException = sqlException.getNextException();
            while (sqlException != null) {
                message.append(" caused by ");
                message.append(toString(sqlException));
                sqlException = sqlException.getNextException();
            }
        }
        return message.toString();
    }

    private static String toString(Throwable exception) {
        if (exception instanceof SQLException) {
            SQLException sqlException = (SQLException) exception;
            StringBuffer s = new StringBuffer();
            s.append(exception.toString());
            // SQLState is shown only when present and the error code only when non-zero, so a
            // driver that fills in neither adds nothing past toString().
            if (sqlException.getSQLState() != null) {
                s.append(new StringBuffer().append(" [SQLState=").append(sqlException.getSQLState())
                    .append("]").toString());
            }
            if (sqlException.getErrorCode() != 0) {
                s.append(new StringBuffer().append(" [ErrorCode=").append(sqlException.getErrorCode())
                    .append("]").toString());
            }
            return s.toString();
        }
        return exception.toString();
    }
}
