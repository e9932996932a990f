package com.soldetor.uia.application;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Interface for the hierarchical configuration of applications.
 */
public interface Config {
  /** This owner device property names the Config SPI implementation to use as SPI Provider **/
  public static final String APP_CONFIG_PROPERTY = "application.config.impl";
  
  /**
   * Find the application bound to by this config. 
   * 
   * @return the bound application
   */
  public Application getApplication();
 
  /**
   * Gets all children configuration nodes of this node.
   * @return the children
   */
  public Enumeration getChildren();

  /**
   * Adds a child configuration node to this node.
   * @param child
   */
  public void addChild(Config child);

  /**
   * Removes the config from the list of children configurations. Note that
   * the parent of the removed config will be set to <tt>null</tt>.
   * 
   * @param remove is the config to be removed.
   */
  public void removeChild(Config remove);

  /**
   * Find a child with the name past in the current list of this config's 
   * children.
   * 
   * @param childName
   * @return the child or null
   */
  public Config getChild(String childName);
  
  /**
   * Finds the configuration node a path past in. The path is relative to the current
   * node, unless it starts with a leading slash ('/'), which means that it is 
   * absolute beginning with the root node.
   * 
   * For example, querying for "profile/test" on a config node having the uri=/profiles 
   * will return null, if /profiles/test did not exist.
   *
   * @param path is the path relative to the configuration 
   * node to be queried for.
   *   
   * @return The sub config node matching the path, or null if it did not exist.
   */
  public Config getConfig(String path);

  /**
   * The name of the configuration path branch for a child.
   * 
   * @return the name
   */
  public String getName();
  
  /**
   * Returns the uri of a node of the configuration tree.
   * The URI consists of path name elements, which are
   * separated by the '/' character, which is currently hard-coded. 
   * 
   * @return the uri
   */
  public String getURI();

  /**
   * A configuration node may also have a config data value, that can
   * be set and changed.
   * This method is useful for serialization/deserialization of ConfigSPI
   * implementations.
   * 
   * @return the value of the configuration data associated with the path.
   */
  public String getValue();
  
  /**
   * A configuration node may also have a config data value, that can
   * be set and changed.
   * This method is useful for serialization/deserialization of ConfigSPI
   * implementations.
   * 
   * @return the value of the configuration data associated with the path.
   */
  public String getValue(String path);

  /**
   * A configuration node may also have a config data value, that can
   * be set and changed.
   * This method is useful for serialization/deserialization/implementation of
   * ConfigSPI classes.
   * 
   * @param value the new value of the configuration data associated with the path.
   */
  public void setValue(String value);

  /**
   * Finds the parent configuration node. This method returns
   * <tt>null</tt> for the root node or if a node has been removed already from
   * the tree or is just not linked in.
   * 
   * @return the parent config node. Is null for the root node.
   */
  public Config getParent();

  /**
   * Queries whether this config node is a root configuration. 
   * 
   * @return true if this is the root config node, false otherwise.
   */
  public boolean isRoot();
  
  /**
   * Finds the root in the containment hierarchy of config
   * nodes. 
   * 
   * @return the root of this config, or null if the node is not bound to a root.
   */
  public Config getRoot();
  
  /**
   * Creates a new unbound Config with the given name. This method is
   * mainly for SPI implementors.
   * 
   * @return the new Config.
   */
  public Config createConfig(String name);
  
  
  /**
   * Saves the modifications of the Config to the Configuration
   * managed by the ConfigSPI implementation. 
   * <p>
   * Storage of data does not happen automatically.
   * 
   * @throws IOException which occur during save of the configuration data
   */
  public void save() throws IOException;

}
