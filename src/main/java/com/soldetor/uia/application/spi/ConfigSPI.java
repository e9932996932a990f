package com.soldetor.uia.application.spi;

import com.soldetor.uia.application.Application;
import com.soldetor.uia.application.Config;

import java.io.IOException;

/**
 * This is the Service Provider Interface that application-level Config implementors
 * have to implement. 
 * It handle the retrieval of the configuration for an application and will save the data
 * again, if it has been modified.
 *
 */
public interface ConfigSPI {

  /**
   * This method will be passed the application, for which the configuration
   * needs to be created and returned.
   * 
   * @param app is the application whose configuration is loaded.
   * @throws IOException if the configuration cannot be loaded properly.
   * @return the entire tree of config pieces, as a single containment Config
   * hierarchy.
   */
  public abstract Config load(Application app) throws IOException;
  
  /**
   * Will store the configuration back into the store it was loaded from.
   * 
   * @param appConfig is the app configuration to be written.
   * @throws IOException which occur during save of the configuration data
   */
  public abstract void save(Config appConfig) throws IOException;
}
