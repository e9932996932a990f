package com.calmezo.io.datastore.impl.poom;

import com.calmezo.io.Connection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

/**
 * Implemenation of the ConnectionFactory SPI interface.
 */
public class ConnectionFactoryImpl implements ConnectionFactory {

  public Connection open(String url) throws IOException {
    if (!url.startsWith("sdsc:poom://"))
      throw new IllegalArgumentException("This ConnectionFactory can only handle the sdsc:poom protocol: " + url);
    // else
    return new PocketOutlookConnection(url.substring("sdsc:".length()));
  }

}
