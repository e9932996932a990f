package com.soldetor.uia.datastore;

/**
 * A generic exception for the datastore package.<br>
 */
public class DataStoreException extends Exception
{
 /**
  * Stays null unless the two-argument description and exception constructor is used.
  */
 private Exception nestedException;

 /**
  * Default constructor.
  */
 public DataStoreException() {}

 /**
  * If an error occurs during processing within a
  * datastore, then that datastore will generate a
  * <code>DataStoreException</code> with information
  * relevant to the error.
  * <p>
  * @param theMessage the exception message
  */
 public DataStoreException(String theMessage)
 {
  super(theMessage);
 }

 /**
  * This constructor is for use with data stores that
  * don't use string-based error descriptions.
  * @param theMessage an exception message
  * @param theErrno an integer exception message.
  */
 public DataStoreException(String theMessage, int theErrno)
 {
     // Example: message "write failed" with error 5 gives "write failed [Error: 5]".
     super(theMessage + " [Error: " + theErrno +  "]");
 }

 public DataStoreException(String description, Exception ex)
 {
     super(description);
     // Kept separately rather than passed as the standard cause, so getCause() does not return it.
     nestedException = ex;
 }

 public Exception getNestedException()
 {
     return nestedException;
 }
}
