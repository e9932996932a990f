package com.soldetor.uia.application;

import com.calmezo.DataStore;
import com.calmezo.device.Device;
import com.calmezo.device.DeviceFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base implementation of Application that keeps data stores and data store URLs in two separate
 * tables and resolves the owner device and Config lazily. The owner and config accessors are
 * synchronized, but the name, description and table accessors are not.
 */
public abstract class AbstractApplication implements Application {
  
  private Device owner;
  private String name;
  private String description;
  private Hashtable dataStores;
  private Hashtable dataStoreURLs; // name -> data store URL
  private Config config;
  /**
   * Records that setOwner was called, so a null owner passed there stays null instead of being
   * replaced by the DeviceFactory lookup.
   */
  private boolean ownerSetManually;
  
  /**
   * Default Constructor: creates an application with an empty name
   * and an empty description.
   */
  public AbstractApplication() {
    // With an empty name, getConfig throws until setName gives the application a non-empty name.
    this("", "");
  }
  
  /**
   * Constructor for specifying name and description of this application.
   * @param name is the name of the application (it should be UNIQUE
   * system wide, i.e. with the full (package) classname of the main
   * class. 
   * @param description A textual description of the application
   * for users.
   */
  public AbstractApplication(String name, String description) {
    this.name = name;
    this.description = description;
    // Hashtable rejects null keys and values, so adding a data store whose URI is null, or a URL
    // entry with a null name or URL, throws NullPointerException.
    this.dataStores = new Hashtable();
    this.dataStoreURLs = new Hashtable();
  }
  
  /**
   * Returns the device owning this application. Unless an owner has
   * been set explicitly, the device is looked up through the DeviceFactory.
   * 
   * @return the owner device of this application.
   */
  public synchronized Device getOwner() {
    // Lazy lookup runs once. After that the cached device is returned, and after setOwner the
    // factory is never consulted again, even for null.
    if (owner == null && !ownerSetManually) {
      owner = DeviceFactory.getInstance();
    }
    return owner;
  }

  /**
   * Sets the device owning this application.
   * 
   * @param owner is the owner device, may be null.
   */
  public synchronized void setOwner(Device owner) {
    // setting owner actively hinders it form automatically lookup up the device
    this.ownerSetManually = true;
    this.owner = owner;
  }

  /* (non-Javadoc)
   * @see com.soldetor.uia.application.Application#getConfig()
   */
  public synchronized Config getConfig() throws IOException {
    // The name identifies the configuration, so an empty or null name is rejected before any
    // ConfigSPI is instantiated.
    if (name == null || name.length() == 0) {
      throw new IllegalArgumentException("The application has no name.");
    }

    // The Config is loaded once and cached. Later changes to the name or the owner's config
    // property do not reload it.
    if (config == null) {
      config = ConfigFactory.getConfig(getConfigSPIClassname(), this);
    }
    return config;
  }
  
  /**
   * Gets the Configuration SPI classname for this application from the
   * owner's property "application.config.impl".
   * 
   * @return the classname of the ConfigSPI implementation, or null if not set.
   */
  protected String getConfigSPIClassname() {
    // Calls getOwner, so a manually set null owner makes this throw NullPointerException. A
    // missing property yields null, which ConfigFactory maps to its default class.
    return getOwner().getProperty(Config.APP_CONFIG_PROPERTY);
  }

  /**
   * Retrieves the name of the application.
   * 
   * @return the name of the application
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the name of the application that should be a globally
   * unique identifier (it is used to retrieve the configuration data,
   * for example).
   * Should be called by subclasses only, preferably upon creation of
   * the object (i.e. in the constructor).
   * 
   * @param name the name must be globally unique.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Gets the generic description of the application, used by subclasses
   * to register generic and long names of their applications.
   * 
   * @return the description of the application.
   */
  public String getDescription() {
    return description;
  }

  /**
   * Sets the description of the application used by subclasses for
   * specifying generic and long names of their applications.
   * 
   * @param description The application description. 
   */
  public void setDescription(String description) {
    this.description = description;
  }
  
  /**
   * Registers a data store with the application.
   * The stores are identified by their namespace ID (a.k.a. URI).
   * 
   * @param dataStore The new data store to be added to the Application.
   */
  public void addDataStore(DataStore dataStore) {
    // Keyed by the store's URI. A second store with the same URI replaces the first.
    dataStores.put(dataStore.getURI(), dataStore);
  }
  
  /**
   * Removes and returns the data store past in its namespace ID 
   * (now a.k.a. URI).
   * 
   * @param uri The uri of the data store to be removed.
   * @return The matching data store or null if it did not exist.
   */
  public DataStore removeDataStore(String uri) {
    return (DataStore) dataStores.remove(uri);
  }
  
  /**
   * Finds and returns the data store past in its namespace URI.
   * 
   * @param id The id of the data store to be searched for.
   * @return The matching data store or null if it did not exist.
   */
  public DataStore getDataStore(String id) {
    return (DataStore) dataStores.get(id);
  }
  
  /**
   * Returns an array of the registered data stores with the Application.
   * 
   * @return An array of registered data stores.
   */
  public DataStore[] getDataStores() {
    // Hashtable enumeration order is unspecified, so callers cannot rely on the order of the
    // returned array. Changes to the table from another thread during the copy can make the array
    // size disagree with the number of elements.
    DataStore[] result = new DataStore[dataStores.size()];
    int i = 0;
    for (Enumeration e = dataStores.elements(); e.hasMoreElements(); ) {
      result[i++] = (DataStore) e.nextElement();
    }
    return result;
  }
  
  /**
   * Gets the URL of the data store registered under the given name.
   * 
   * @param dataStoreApplicationSpecificName is the name the URL was registered under.
   * @return The url of the Data store that the application's module shall use in
   * order to access the data store with dataStoreApplicationSpecificName, or null. 
   */
  public String getDataStoreURL(String dataStoreApplicationSpecificName) {
    return (String) dataStoreURLs.get(dataStoreApplicationSpecificName);
  }
  
  /**
   * Gets the Enumeration of Strings of data store URLs currently registered with 
   * this Application.
   */
  public Enumeration getDataStoreURLs() {
    return dataStoreURLs.elements();
  }
  
  /** 
   * Adds a url of the namespace URI to the application's registry.
   * 
   * @param namespaceURI is the namespace URI of the data store to registry.
   * @param dataStoreURL is the URL of the data store referenced by modules of 
   *  this application.
   * @return the URL previously registered under that name, or null.
   */
  public String addDataStoreURL(String namespaceURI, String dataStoreURL) {
    // Returns the previous URL for that name, so a caller can detect an overwrite.
    return (String) dataStoreURLs.put(namespaceURI, dataStoreURL); 
  }
  
  /**
   * Removes a url of the namespace URI of the data store from the Application's registry.
   */ 
  public String removeDataStoreURL(String namespaceURI) {
    return (String) dataStoreURLs.remove(namespaceURI);
  }

  /**
   * Gets the Enumeration of possible names of the URLs. These names
   * are used to identify URLs stored in the Application's registry.
   */ 
  public Enumeration getDataStoreURLNames() {
    return dataStoreURLs.keys();
  }

}
