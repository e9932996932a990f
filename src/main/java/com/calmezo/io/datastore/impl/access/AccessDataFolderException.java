/*
 * A data-folder exception that, when its cause is an SQLException, also reports every exception
 * chained after that cause through getNextException, both in printStackTrace and in toString.
 */
package com.calmezo.io.datastore.impl.access;

import com.calmezo.io.datastore.DataFolderException;

import java.sql.SQLException;

public class AccessDataFolderException extends DataFolderException {
	public AccessDataFolderException() {
		super();
	}

	public AccessDataFolderException(String description) {
		super(description);
	}

	public AccessDataFolderException(String description, int code) {
		super(description, code);
	}

	public AccessDataFolderException(String description, Throwable cause) {
		super(description, cause);
	}

	public AccessDataFolderException(Throwable cause) {
		super(cause);
	}

	@Override
	public void printStackTrace() {
		super.printStackTrace();
		// Only an SQLException cause has a next-exception chain to walk.
		if(getCause() instanceof SQLException) {
			SQLException sqlException = (SQLException) getCause();
			SQLException next = sqlException.getNextException();
			while(next != null) {
				next.printStackTrace();
				next = next.getNextException();
			}
		}
	}
	
	@Override
	public String toString() {
		// Example: a cause A whose next exception is B gives the base text followed by ", caused
		// by A, caused by B"; the loop starts after A because A is already appended.
		String s = getCause() == null ? super.toString() : (super.toString() + ", caused by " + getCause().toString());
		if(getCause() instanceof SQLException) {
			SQLException sqlException = (SQLException) getCause();
			SQLException next = sqlException.getNextException();
			while(next != null) {
				s = s + ", caused by " + next.toString();
				next = next.getNextException();
			}
		}
		return s;
	}
}
