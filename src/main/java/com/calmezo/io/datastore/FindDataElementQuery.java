package com.calmezo.io.datastore;

/**
 * DataSet query interface to perform an search of a set of
 * dataelements where the last one equals the parameter given.
 *
 */
public interface FindDataElementQuery extends DataSetQuery {

	/**
	 * Sets the DataElement that must be found in the DataSetIterator.
	 * @param dataElement DataElement that must be connected to the DataSetQuery
	 */
	public void setDataElement(DataElement dataElement);

}
