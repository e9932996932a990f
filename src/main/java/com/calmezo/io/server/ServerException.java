package com.calmezo.io.server;

/**
 * Signals a failure in the document server.
 * 
 */
public class ServerException extends Exception
{
  /**
   * Checked exception thrown by DocumentHandler.init when a handler cannot be set up.
   */
  public ServerException()
  {
  }

  public ServerException(String message)
  {
    super(message);
  }
}
