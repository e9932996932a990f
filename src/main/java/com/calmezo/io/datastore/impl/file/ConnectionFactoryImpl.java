/*
 * Opens a connection to the file data store for urls of the "sdsc:file:/" form and rejects any
 * other url.
 */
package com.calmezo.io.datastore.impl.file;

import com.calmezo.io.Connection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

/**
 * Implements the ConnectionFactory SPI for the file data store.
 */
public class ConnectionFactoryImpl implements ConnectionFactory {

    /**
     * Constructor.
     */
    public ConnectionFactoryImpl() {
    }

    /* (non-Javadoc)
     * @see com.calmezo.io.spi.ConnectionFactory#open(java.lang.String)
     */
    public Connection open(String url) throws IOException {
        // The match is case-sensitive and needs the slash, so "sdsc:file:data" is refused, and a
        // null url throws NullPointerException here.
        if (!url.startsWith("sdsc:file:/")) {
            throw new IllegalArgumentException(
                "This ConnectionFactory can only handle the "
                + "sdsc:file" + " protocol: " + url);
        }
        // Only the "sdsc:" prefix is dropped, so "sdsc:file:/data" reaches FileDataStoreConnection
        // as "file:/data".
        return new FileDataStoreConnection(
            url.substring("sdsc:".length()));
    }

}
