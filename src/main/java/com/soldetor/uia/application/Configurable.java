package com.soldetor.uia.application;

/**
 * Implemented by parts of an application that read and write their own settings under a given
 * parent Config node.
 */
public interface Configurable {

  /**
   * Save the application configuration.
   *  
   * @param parent is the config node under which the module can
   * issue the writing of specific configurations. 
   */
  public void save(Config parent); 
  
  /**
   * Load the application configuration.
   *  
   * @param parent is the config node under which the module can
   * read its specific configurations. 
   */
  public void load(Config parent); 
  

}
