package com.soldetor.uia.application;

import com.calmezo.DataStore;
import com.calmezo.device.Device;

import java.io.IOException;
import java.util.Enumeration;

/**
 * The application is the main interface that allows querying and storing
 * of configuration data, and retrieves other resources. The Application is
 * represented by usually some provider specific Application class that implements 
 * this interface.     
 * <p>
 * As this system is for synchronization, each Application may access several 
 * single datastores.
 */
public interface Application {
  
  /**
   * The owner of the application is a device.
   * 
   * @return the owner of this application.
   */
  public abstract Device getOwner();
  /**
   * Sets the owner of this application.
   * 
   * @param owner
   */
  public abstract void setOwner(Device owner);
 
  /**
   * The application represents the hierarchical Config view to the configuration
   * parameters of an application.
   * 
   * @return the Application's hierarchical Config view that is strictly connected with the application.
   * @throws IOException if reading or retrieving the configuration data
   * fails.
   */
  public abstract Config getConfig() throws IOException;

  
  /**
   * Retrieves the name of the application.
   * 
   * @return the name of the application
   */
  public abstract String getName();
  /**
   * Sets the name of the application that should be a globally
   * unique identifier (it is used to retrieve the configuration data,
   * for example).
   * Should be called by subclasses only, preferably upon creation of
   * the object (i.e. in the constructor).
   * 
   * @param name the name must be globally unique.
   */
  public abstract void setName(String name);
  
  /**
   * Gets the generic description of the application, used by subclasses
   * to register generic and long names of their applications.
   * 
   * @return the description of the application.
   */
  public abstract String getDescription();
  /**
   * Sets the description of the application used by subclasses for
   * specifying generic and long names of their applications.
   * 
   * @param description The application description. 
   */
  public abstract void setDescription(String description);

  /**
   * Registers a data store with the application.
   * 
   * @param dataStore The new data store to be added to the Application.
   */
  public void addDataStore(DataStore dataStore);
  
  /**
   * Removes and returns the data store passed in by its namespace ID 
   * (now a.k.a. URI).
   * 
   * @param uri The uri of the data store to be removed.
   * @return The matching data store or null if it did not exist.
   */
  public DataStore removeDataStore(String uri);
  
  /**
   * Finds and returns the data store past in its namespace ID
   * (a.k.a. URI).
   * 
   * @param id The id of the data store to be returned.
   * @return The data store found under this name.
   */
  public DataStore getDataStore(String id);

  /**
   * Returns an array of the registered data stores with the Application.
   * 
   * @return An array of registered data stores.
   */
  public DataStore[] getDataStores();
  
  /**
   * Gets the URL of the data store registered under the given name.
   * 
   * @param datastoreName is the name of the data store to be found and returned.
   * @return The url of the Data store that the application's module shall use in
   * order to access the data store with datastoreName. 
   */
  public String getDataStoreURL(String datastoreName);
  
  /**
   * Gets the Enumeration of Strings of data store URLs currently registered with 
   * this Application.
   */ 
  public Enumeration getDataStoreURLs();
  /** 
   * Adds a url of the data store under the namespace URI to the Application's registry.
   * 
   * @param namespaceURI is the name of the data store to registry.
   * @param dataStoreURL is the URL of the data store referenced by modules of 
   *  this application.
   */
  public String addDataStoreURL(String namespaceURI, String dataStoreURL);
  
  /**
   * Removes a url of the data store namespace URI from the Application's registry.
   */ 
  public String removeDataStoreURL(String namespaceURI);

  /**
   * Gets the Enumeration of possible names of the URLs. These names
   * are used to identify URLs stored in the Application's registry.
   */ 
  public Enumeration getDataStoreURLNames();
  
}
