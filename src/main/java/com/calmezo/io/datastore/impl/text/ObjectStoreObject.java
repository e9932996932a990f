package com.calmezo.io.datastore.impl.text;

import com.calmezo.util.Base64;

/**
 * Object used to handle one record of the text-based
 * serialized persistence.
 * 
 */
class ObjectStoreObject
{
	/**
	 * Record key; first of the six fields written by assembleRecord and read back by
	 * fillObjectStoreObject.
	 */
	private String luid;
	/**
	 * Held in Base64 form: setData encodes and getData decodes, so assembleRecord writes the
	 * encoded text. The Base64 alphabet has no '|', so this field cannot collide with the
	 * delimiter.
	 */
	private String data;
	private String createdTime;
	private String modifiedTime;
	private String archiveFlag;
	private String deleteFlag;
	/**
	 * Field separator for both parsing and assembling; the two must stay the same for records to
	 * round-trip.
	 */
	private String strDelim;


	public ObjectStoreObject()
	{
		this.strDelim = "|";
		this.luid = "";
		this.data = "";
		this.createdTime = "";
		this.modifiedTime = "";
		this.archiveFlag = "";
		this.deleteFlag = "";
	}

	/**
	 * Parses a stored line. A malformed line leaves every field as the empty string, and the
	 * status code is discarded here.
	 */
	public ObjectStoreObject(String sObjectStoreEntry)
	{
		this.strDelim = "|";
		this.luid = "";
		this.data = "";
		this.createdTime = "";
		this.modifiedTime = "";
		this.archiveFlag = "";
		this.deleteFlag = "";

		fillObjectStoreObject(sObjectStoreEntry);
	}

	/**
	 * Returns 0 when the line held exactly six fields, -1 otherwise; on -1 the current field
	 * values are kept.
	 */
	public short setObjectStoreObjectContent(String sObjectStoreEntry)
	{
		return fillObjectStoreObject(sObjectStoreEntry);
	}

	private short fillObjectStoreObject(String sObjectStoreEntry)
	{
		// The split keeps empty fields, so "a||c|d|e|f" reads back as six fields, the second one
		// empty.
		String[] fields = sObjectStoreEntry.split(java.util.regex.Pattern.quote(strDelim), -1);
		if ( fields.length == 6 )
		{
			this.luid = fields[0];
			this.data = fields[1];
			this.createdTime = fields[2];
			this.modifiedTime = fields[3];
			this.archiveFlag = fields[4];
			this.deleteFlag = fields[5];

			return 0;
		}
		else //Incomplete record: leave the fields untouched
		{
			return -1;
		}
	}

	public void setLuid(String sLuid)
	{
		this.luid = sLuid;
	}
	public String getLuid()
	{
		return this.luid;
	}
	public void setData(String sData)
	{
		// getBytes() and new String() use the platform default charset, so text written on one
		// platform decodes the same only where that charset matches.
		this.data = new String(Base64.encode(sData.getBytes()));
	}
	public String getData()
	{
		return new String(Base64.decode(this.data.toCharArray()));
	}
	public void setCreatedTime(String sCreatedTime)
	{
		this.createdTime = sCreatedTime;
	}
	public String getCreatedTime()
	{
		return this.createdTime;
	}
	public void setModifiedTime(String sModifiedTime)
	{
		this.modifiedTime = sModifiedTime;
	}
	public String getModifiedTime()
	{
		return this.modifiedTime;
	}
	public void setArchiveFlag(String sArchiveFlag)
	{
		this.archiveFlag = sArchiveFlag;
	}
	public String getArchiveFlag()
	{
		return this.archiveFlag;
	}
	public void setDeleteFlag(String sDeleteFlag)
	{
		this.deleteFlag = sDeleteFlag;
	}
	public String getDeleteFlag()
	{
		return this.deleteFlag;
	}

	/**
	 * Reassembles a 'full' string-representation
	 * of the text-based persistence stream from
	 * the data members.
	 * 
	 * @return assembled string
	 */
	public String assembleRecord()
	{
		// Field order here must match the read order in fillObjectStoreObject. An empty field
		// produces "||", which the parser reads back as an empty field.
		StringBuffer sbBuf = new StringBuffer();

		sbBuf.append(this.luid);
		sbBuf.append(this.strDelim);
		sbBuf.append(this.data);
		sbBuf.append(this.strDelim);
		sbBuf.append(this.createdTime);
		sbBuf.append(this.strDelim);
		sbBuf.append(this.modifiedTime);
		sbBuf.append(this.strDelim);
		sbBuf.append(this.archiveFlag);
		sbBuf.append(this.strDelim);
		sbBuf.append(this.deleteFlag);

		return sbBuf.toString();
	}
}
