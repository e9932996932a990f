package com.soldetor.pim;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses and creates vCards. A type is a content type (text/x-vcard: 2.1, text/vcard: 3.0, in
 * any case) or a version; parsing takes the version from the content and the type as a default.
 */
public class VCardBuilder
{
	/**
	 * Package-private; callers get a builder through VCardBuilderFactory.
	 */
	VCardBuilder()
	{
	}

	/** The first vCard of the stream, read as UTF-8. */
	public VCard parse(InputStream in, String type) throws PIMException, IOException
	{
		return parse(in, null, type);
	}

	public VCard parse(InputStream in, String charset, String type) throws PIMException, IOException
	{
		return (VCard) ContentParser.parse(in, charset, type, false);
	}

	public VCard newVCard(String type) throws PIMException
	{
		// Null means the type is neither a known content type nor a supported version.
		String version = ContentParser.version(type, false);
		if (version == null)
			throw new PIMException("Unsupported vCard type " + type);
		return new VCard(version);
	}
}
