/*
 * A DataElementPattern that accepts every element and only holds the destination folder URI it
 * reports when asked.
 */
package com.calmezo.io.datastore.impl.aggregate;

import com.calmezo.io.datastore.DataElement;

import java.io.IOException;

/** A pattern that matches every DataElement. */
public class AlwaysMatchPattern
				implements
					DataElementPattern
{
	private String uri;
	
	public boolean match(DataElement dataElement)
					throws IOException
	{
		return true;
	}

	public String getDataFolderURI()
	{
		return uri;
	}

	public void setDataFolderURI(String uri)
	{
		this.uri = uri;
	}
}
