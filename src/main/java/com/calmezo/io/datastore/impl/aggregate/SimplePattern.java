/*
 * Matches data elements whose decoded text contains a fixed substring; the substring is stored in
 * a setPattern child element of the configuration.
 */
package com.calmezo.io.datastore.impl.aggregate;

import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;

import org.jdom.Element;

public class SimplePattern implements DataElementPattern, JDOMExternizable {

	private String uri;
	public String pattern;
	private static final Log LOG = LogManager.getLog( "SimplePattern" );

	public String getPattern() {
		return pattern;
	}

	public void setPattern( String pattern ) {
		this.pattern = pattern;
	}

	public boolean match( DataElement dataElement ) throws IOException {
		// Without a charset on the content type, the bytes are decoded with the platform default
		// charset.
		String charset = dataElement.getContentType().getCharset();
		String content = null;
		if( charset == null ) {
			content = new String( dataElement.getContent() );
		} else {
			content = new String( dataElement.getContent(), charset );
		}
		// indexOf finds the substring anywhere; an empty pattern matches every element because
		// indexOf returns 0.
		return content.indexOf( pattern ) != -1;
	}

	public String getDataFolderURI() {
		return uri;
	}

	public void setDataFolderURI( String uri ) {
		this.uri = uri;
	}

	public void writeExternal( Element parentElement ) throws IOException {
		Element setPattern = new Element( "setPattern" );
		setPattern.setText( getPattern() );
		parentElement.addContent( setPattern );
	}

	public void readExternal( Element patternElement ) throws IOException {
		// A missing setPattern child yields null, which is stored as the pattern.
		String value = patternElement.getChildTextTrim( "setPattern" );
		try {
				setPattern( value );
				if( LOG.isDebugEnabled() ) {
					LOG.debug( new StringBuffer( "Set pattern property setPattern to " ).append( value ).toString() );
				}
		} catch( Exception e ) {
			throw new DataStoreException( "Failed to set pattern property.", e );
		}
	}
}
