package com.calmezo.io.datastore.impl.aggregate;

import com.calmezo.io.datastore.DataElement;

import java.io.IOException;

/** A DataElementPattern is used to determine which set of DataElements belong together in a DataFolder. */
public interface DataElementPattern
{
	/**
	 * IOException lets patterns read element content; the splitter logs it and tries the next
	 * pattern.
	 */
	public boolean match(DataElement dataElement) throws IOException;
	public String getDataFolderURI();
	public void setDataFolderURI(String uri);
}
