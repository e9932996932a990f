package com.soldetor.uia.application;

import com.soldetor.uia.application.spi.ConfigSPI;

import java.io.IOException;

/**
 * The Application-level Configuration Factory connects the Application to a particular
 * Configuration handler for this application. It is a Service Provider Interface
 * (SPI) pattern, allowing multiple providers to be loaded.
 * 
 * The class name of the ConfigSPI handling a specific application is passed in
 * by the application; a default implementation is used if it is missing.
 */
class ConfigFactory {
  
  /** default classname for the config implementation */
  public static final String DEFAULT_APP_CONFIG = "com.soldetor.syncsuite.client.FileConfigSPIImpl";
  
  /**
   * Returns the config for the application in context by instantiating the
   * ConfigSPI class and letting it load the configuration.
   *  
   * @param configSPIClassname the ConfigSPI class name, or null for the default
   * @param application the application to load the config for
   * @return thw Config object that maps to the Config in the ConfigSPI implementation.
   */
  public static Config getConfig(String configSPIClassname, Application application) throws IOException {
    // A null class name falls back to the default file-based implementation, whereas an empty
    // string is passed to Class.forName and fails there.
    if (configSPIClassname == null) {
      configSPIClassname = DEFAULT_APP_CONFIG;
    }
    
    ConfigSPI configSPI = null;
    try {
      // Needs a public no-argument constructor. Any failure, including a class that does not
      // implement ConfigSPI, becomes an IOException naming the class.
      configSPI = (ConfigSPI) Class.forName(configSPIClassname).newInstance();
    }
    catch (Exception e) {
      throw new IOException("Failed to instantiate ConfigSPI class: " + configSPIClassname + ". " + e);
    }
    // Checked only after instantiation, so a bad class name is reported before a missing name.
    if (application.getName() == null) {
      throw new NullPointerException("Application needs to have a unique name.");
    }
    
    return configSPI.load(application);
  }
}
