/*
 * Lets a pattern save its settings into a JDOM element and restore them from one.
 */
package com.calmezo.io.datastore.impl.aggregate;

import java.io.IOException;

import org.jdom.Element;

public interface JDOMExternizable {
	void writeExternal( Element element ) throws IOException;
	void readExternal( Element element ) throws IOException;
}
