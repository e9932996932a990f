/*
 * Holds a received document's name, MIME type, declared length and content in plain fields. The
 * caller fills them through the constructor or the setters. getRemoteUser and the three property
 * methods return null.
 */
package com.calmezo.io.spi;

import com.calmezo.io.IncomingDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * An IncomingDocument whose content is held in a byte array.
 */
public class IncomingDocumentImpl implements IncomingDocument
{
	private String name;
	private String mimeType;
	/**
	 * -1 means unknown. The length is stored exactly as given and is never derived from byteArray.
	 */
	private int length = -1;
	private byte[] byteArray;

	public IncomingDocumentImpl()
	{
	}

	public IncomingDocumentImpl( String name, String mimeType, int length )
	{
		this.name = name;
		this.mimeType = mimeType;
		this.length = length;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public void setMimeType( String mimeType )
	{
		this.mimeType = mimeType;
	}

	public void setLength( int length )
	{
		this.length = length;
	}

	public void setByteArray( byte[] byteArray )
	{
		// The array is kept by reference, so later changes made by the caller show through
		// getByteArray and through streams opened afterwards.
		this.byteArray = byteArray;
	}

	public byte[] getByteArray()
	{
		return byteArray;
	}

	/**
	 * A new stream over the content on every call; no content reads as empty.
	 */
	public InputStream getInputStream() throws IOException
	{
		return new ByteArrayInputStream( byteArray == null ? new byte[0] : byteArray );
	}

	public String getName()
	{
		return name;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public int getLength()
	{
		return length;
	}

	public String getRemoteUser()
	{
		return null;
	}

	public Enumeration getPropertyNames()
	{
		return null;
	}

	public String[] getProperties( String key )
	{
		return null;
	}

	public String getProperty( String key )
	{
		return null;
	}
}
