package com.calmezo.io.datastore;

import java.io.IOException;

/**
 * DataSet Query interface. A DataSetQuery is obtained when
 * a query object is passed to the createDataSet query method.
 * 
 *
 */
public interface DataSetQuery {

	/**
	 * Retrieves the DataFolderConnection associated with this query
	 * @return the DataFolderConnection instance associated with this query.
	 */
	public DataFolderConnection getDataFolderConnection();

	/**
	 * Executes the query and returns the resulting set.
	 * @return An iterator over the query result.
	 * @throws IOException is something goes wrong.
	 */
	public DataSetIterator execute() throws IOException;

	/**
	 * Closes the DataSetQuery. The user cannot call the {@link com.calmezo.io.datastore.DataSetQuery#execute()} method.
	 * To start a new query the user must obtain a new DataSetQuery.
	 * @throws IOException is something goes wrong.
	 */
	public void close() throws IOException;

}
