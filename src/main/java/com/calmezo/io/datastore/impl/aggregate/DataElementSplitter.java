/*
 * Routes each DataElement to a destination folder URI by testing patterns in the order they were
 * added and taking the first that matches. A pattern whose match throws IOException is logged and
 * skipped, and the search continues with the next one; if none match the result is null. When
 * debug logging is on, the matched element's content is decoded and logged with the chosen URI.
 */
package com.calmezo.io.datastore.impl.aggregate;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The DataElementSplitter splits up an incoming sequence of DataElements stored in one DataFolder into many different DataFolders. */
public class DataElementSplitter
{
	/**
	 * Insertion order is priority order: an earlier pattern wins over any later one that would
	 * also match.
	 */
	private List patternStack = new ArrayList();

	private static Log LOG = LogManager.getLog("DataElementSplitter");

	/** @return The destination DataFolder URI or null. */
	public String findDataFolderURI(DataElement dataElement)
	{
		for (int i = 0, max = patternStack.size(); i < max; i++)
		{
			DataElementPattern pattern = (DataElementPattern) patternStack.get(i);
			try
			{
				if (pattern.match(dataElement))
				{
					if (LOG.isDebugEnabled())
					{
						logDebugOutput(dataElement, pattern);
					}
					return pattern.getDataFolderURI();
				}
			}
			catch (IOException e)
			{
				LOG.error("Unexpected IOException while matching DataElement " + dataElement, e);
			}
		}
		return null;
	}

	private static void logDebugOutput(DataElement dataElement, DataElementPattern pattern)
	{
		try
		{
			// Without a charset the platform default is used; a decoding or content failure is
			// caught below and logged at debug level, so it never changes the match result.
			String charset = dataElement.getContentType().getCharset();
			String content = null;
			if (charset == null)
			{
				content = new String(dataElement.getContent());
			}
			else
			{
				content = new String(dataElement.getContent(), charset);
			}
			LOG.debug("Matched " + content + " to folder " + pattern.getDataFolderURI());
		}
		catch (IOException e)
		{
			LOG.debug("Unexpected IOException while logging debug output", e);
		}
	}

	public void addPattern(DataElementPattern pattern)
	{
		patternStack.add(pattern);
	}

	public DataElementPattern[] getPatterns()
	{
		// The presized array is filled by toArray, returning the patterns in priority order.
		DataElementPattern[] dataElementPatterns = new DataElementPattern[patternStack.size()];
		return (DataElementPattern[]) patternStack.toArray(dataElementPatterns);
	}
	
	public String toString()
	{
		return "DataElementSplitter " + patternStack.toString();
	}
}
