/*
 * Opens a platform serial connection from a URL, as a server when the URL contains "localhost:"
 * and as a client otherwise.
 */
package com.calmezo.io.impl.protocol.comm.j2me;

import com.calmezo.io.Connection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class ConnectionFactoryImpl implements ConnectionFactory
{
    public Connection open(String url) throws IOException
    {
          int idx = url.indexOf("localhost:");
          if (idx==-1) {
                return new SerialClientConnection((StreamConnection)Connector.open(url));
          }
          // strip the "localhost:" marker before handing the url to the platform connector
          url = new StringBuffer().append(url.substring(0, idx)).append(url.substring(idx+"localhost:".length())).toString();
          // For example "comm:localhost:0;baudrate=9600" becomes "comm:0;baudrate=9600" before the
          // platform connector opens it.
          return new ServerSerialConnection((StreamConnection)Connector.open(url));
    }
}
