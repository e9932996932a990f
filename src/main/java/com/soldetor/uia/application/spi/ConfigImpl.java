package com.soldetor.uia.application.spi;

import com.soldetor.uia.application.Application;
import com.soldetor.uia.application.Config;
import com.soldetor.uia.util.LineReader;
import com.calmezo.util.FastASCIIStreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Node of the configuration tree. The root holds the ConfigSPI and handles save. Children are
 * keyed by name, so siblings have unique names. The text form is one "uri=value" line per node,
 * using the escaping below.
 */
public class ConfigImpl implements Config {

  /** Returns an empty enumeration */
  private final static Enumeration EMPTY_ENUMERATION = new Vector().elements();
  
  /** Config SPI implementation, which is only set if the config is the Root node of the hierarchy. */
  private ConfigSPI configSPI;

  /** The application the config is bound to */
  private Application application;
  
  /** The parent of this configuration node */
  private ConfigImpl parent;
  
  /** The value of this configuration node. */
  private String value;
  
  /** the children of this configuration node */
  private Hashtable children;
  
  /** The name that this config describes */
  private String name;
  
  
  /**
   * Constructor for the root config in the hierarchy.
   * 
   * @param configSPI is the configuration service provider interface that
   * handles storage and retrieval of the configuration.
   */
  public ConfigImpl(ConfigSPI configSPI) {
    super();
    this.configSPI = configSPI;
  }
  
  
  /**
   * Constructor to be called only be subclasses or by createConfig();
   * 
   * @param name
   */
  public ConfigImpl(String name) {
    super();
    this.name = name;
  }

  /**
   * Returns the application that is associated with this config node.
   * 
   * @return the application
   */
  public Application getApplication() {
    return application;
  }

  /**
   * Sets the application this config node is associated with.
   * 
   * @param application
   */
  public void setApplication(Application application) {
    this.application = application;
  }

  /**
   * Returns all children configurations.
   * 
   * @see com.soldetor.uia.application.Config#getChildren()
   */
  public synchronized Enumeration getChildren() {
    // Children are created lazily and dropped again when the last one is removed, so null means no
    // children.
    if (children == null) {
      return EMPTY_ENUMERATION;
    }
    return children.elements();
  }
  
  /**
   * @see com.soldetor.uia.application.Config#getChild(java.lang.String)
   */
  public synchronized Config getChild(String childName) {
    if (children == null) {
      return null;
    }
    return (Config) children.get(childName);
  }

  /**
   * Adds the config to the children configs.
   * Will remove the child from its previous parent automatically, so that
   * the Config can be used as proxy object for inserting config data
   * into a different location.  
   * 
   * @see com.soldetor.uia.application.Config#addChild(com.soldetor.uia.application.Config)
   */
  public synchronized void addChild(Config child) {
    // now let's rebind the references
    
    if (child.getParent() != null) {
      // Keeps a node in at most one parent's table. The cast below requires every child to be a
      // ConfigImpl.
      child.getParent().removeChild(child);
    }
    ((ConfigImpl) child).setParent(this);
    
    if (children == null) {
      children = new Hashtable();
    }
    
    // Stored after unlinking from the old parent, which may be this node. Adding a child whose
    // name already exists replaces the previous child without clearing its parent reference.
    children.put(child.getName(), child);
  }

  /**
   * Removes the config from the list of children configurations. Note that
   * the parent of the removed config will be set to <tt>null</tt>.
   * 
   * @param remove is the config to be removed.
   */
  public synchronized void removeChild(Config remove) {
    if (remove == null || this.children == null) { // don't do anything
      return;
    }

    // Removes by name, so a different node with the same name is removed as well. The given node's
    // parent is cleared either way.
    children.remove(remove.getName());
    ((ConfigImpl) remove).setParent(null);
    
    if (children.size() == 0) {
      children = null;
    }
  }

  /**
   * Finds the configuration node a path past in. The path is relative to the current
   * node, unless it starts with a leading slash ('/'), which means that it is 
   * absolute beginning with the root node.
   * 
   * For example, querying for "profile/test" on a config node having the uri=/profiles 
   * will return null, if /profiles/test did not exist.
   *
   * @param uri is the path relative to the configuration 
   * node to be queried for.
   *   
   * @return The sub config node matching the path, or null if it did not exist.
   */
  public Config getConfig(String uri) {
    
    // A null uri throws NullPointerException here.
    if (uri.equals("/")) {
      return getRoot();
    }
    
    // remove trailing slash for this function
    if (uri.endsWith("/")) {
      // Only one trailing slash is removed. For example, "a/b/" becomes "a/b", but "a//" becomes
      // "a/", which then looks for an empty-named child.
      uri = uri.substring(0, uri.length() - 1);
    }
    
    if (uri.startsWith("/")) {
      // A node not linked to a root gets null from getRoot, so an absolute path on it throws
      // NullPointerException.
      return ((ConfigImpl) getRoot()).getConfigInt(uri.substring(1)); 
    }
    else {
      return getConfigInt(uri);
    }
  }
  
  /**
   * Finds the configuration node a path past in. The path is relative to the current
   * node This method is recursive and for that reason internal. It must only be called
   * through getConfig(), the paths must never start with a leading slash.
   *
   * @param uri is the path relative to the configuration 
   * node to be queried for.
   *   
   * @return The sub config node matching the path, or null if it did not exist.
   */
  private Config getConfigInt(String uri) {
    // Path elements here are not unescaped, so a name containing '/' cannot be reached through
    // this lookup.
    int idx = uri.indexOf('/');
    if (idx == -1) {
      // then aim directly to find it
      return getChild(uri);
    }

    ConfigImpl config = (ConfigImpl) getChild(uri.substring(0, idx));
    if (config == null) {
      return null;
    }
    else {
      // search for remaining hierarchy
      return config.getConfigInt(uri.substring(idx + 1));
    }
  }


  /**
   * The name of the configuration.
   * 
   * @return the name
   */
  public String getName() {
    return name;
  }
  
  /**
   * The unescaped uri of the whole hierarchical path of this node.
   * 
   * @see #getURI(boolean)
   */
  public String getURI() {
    return getURI(false);
  }


  /**
   * The (escaped or not escaped) uri encapsulates the whole hierarchical path of this node.
   * A node without parent that is not the root returns its name, the root returns "/".
   * 
   * @param escapeSlashes is a flag indicating whether the path elements should be escaped
   * (used when writing the configuration data).
   */
  public String getURI(boolean escapeSlashes) {
    // A detached node reports only its own name, and a detached subtree reports paths relative to
    // its top node, not starting with "/".
    if (getParent() == null && !isRoot()) {
      return name;
    }
    if (isRoot()) {
      return "/";
    }
    
    StringBuffer sb = new StringBuffer();
    ConfigImpl config = this;
    
    // walk up while a parent exists; the root itself contributes no path element
    while (config.parent != null) {
      if (escapeSlashes) {
        sb.insert(0, escape(config.getName()));
      }
      else {
        sb.insert(0, config.getName());
      }
      sb.insert(0, '/');
      
      config = config.parent;
    }
    return sb.toString();
  }
  
  /**
   * Gets the value of the configuration data of this node.
   * 
   * @return the value
   */
  public String getValue() {
    return value;
  }
  
  public String getValue(String uri) {
    Config config = getConfig(uri);
    if (config == null) {
      return null;
    }
    return config.getValue();
  }

  /**
   * The value of the configuration.
   * 
   * @param value
   */
  public void setValue(String value) {
    this.value = value;
  }

  /**
   * The parent is the Config that branches to this Config.
   * 
   * @return the parent of the config or null if it does not have one.
   */
  public Config getParent() {
    return parent;
  }
  
  /**
   * Sets the Configuration node having this node as a direct child.
   * 
   * Make sure to remove the reference to a child that still points
   * to this config node. Otherwise the Config Tree becomes corrupt. 
   * 
   * @param parent
   */
  public void setParent(ConfigImpl parent) {
    this.parent = parent;
  }


  /**
   * A config is the root config iff the reference attribute configSPI
   * has a non null value.
   * 
   * @return true if this is the root config node, false otherwise.
   */
  public boolean isRoot() {
    return configSPI != null;
  }
  
  /**
   * The root config node that this config node branches off.
   * 
   * @see #isRoot() 
   * @return the root config node or null if the config node is not bound to a root config.
   */
  public Config getRoot() {
    ConfigImpl config = this;
    // Walks up the parents. Returns null when the chain ends without reaching a node that has a
    // ConfigSPI.
    while (config != null && !config.isRoot()) {
      config = config.parent;
    }
    return config;
  }


  /**
   * Creates a new unbound Config of the same class with the given name.
   * This method is mainly for SPI implementors.
   * 
   * @return the new Config.
   */
  public Config createConfig(String name) {
    return new ConfigImpl(name);
  }

  /**
   * Saves the modifications of the Config to the Configuration
   * managed by the ConfigSPI implementation. 
   * <p>
   * A non-root node delegates to its root, so the whole tree is saved.
   * 
   * @throws IOException which occur during save of the configuration data
   */
  public void save() throws IOException {
    if (!isRoot()) {
      // Saving a subtree means saving the whole tree through its root.
      if (getRoot() == null) {
        throw new IllegalArgumentException("Rootless node cannot be saved.");
      }
      getRoot().save();
    }
    else {
      configSPI.save(this);
    }
  }
  
  /**
   * Generates the output of the configuration data that
   * can be read in by this very implementation again.
   * 
   * @see #write(OutputStream)
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    appendSubTree(sb);
    
    return sb.toString();
  }
  
  private void appendSubTree(StringBuffer sb) {
    sb.append(getURI(true));
    sb.append('=');
    
    // A null value is written as "key=" with nothing after it, which parseLine reads back as null.
    if (value != null) {
      sb.append(escape(value));
    }
    sb.append('\n');
    
    // The root also writes "/=" for itself, and parsing that line sets the value of the parsing
    // node.
    for (Enumeration e = getChildren(); e.hasMoreElements(); ) {
      ((ConfigImpl) e.nextElement()).appendSubTree(sb);
    }
  }

  /**
   * unescape(String)
   * 
   * @param value
   * @return the unescaped string
   */    
  private static String unescape(String value) {
    // Nowhere near complete, but this is probably
    // enough for our needs.
    int length = value.length();
    StringBuffer sb = null;
    boolean escape = false;
    int i;
    char c;
    
    for (i = 0; i < length; i++) {
      c = value.charAt(i);

      if (escape) {
        switch (c) {
        case 'n':
          sb.append('\n');
          break;
        case 'r':
          sb.append('\r');
          break;
        case '\\':
          sb.append('\\');
          break;
        case 'u':
          sb.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
          i += 4;
          break;
        default:
          sb.append(c);
        }
        escape = false;
      } else if (c == '\\') {
        escape = true;
        // The buffer is created only at the first backslash, so strings without escapes are
        // returned as the same object.
        if (sb == null) {
          sb = new StringBuffer(length);
          sb.append(value.substring(0, i));
        }
      } else {
        if (sb != null) {
          sb.append(c);
        }
      }
    }
    return sb == null ? value : sb.toString();
  }


  /**
   * Makes the strings file-save.
   * 
   * @param value is the value to be translated.
   * 
   * @return value escaped.
   */
  private static String escape(String value) {
    int length = value.length();
    // Reserves about 20% extra room for escape sequences.
    StringBuffer sb = new StringBuffer(length + length / 5);
    char c;

    for (int i = 0; i < length; i++) {
      c = value.charAt(i);
      switch (c) {
      case '=':
      case '/':
        appendUnicode(c, sb);
        break;
      case '\\':
        sb.append("\\\\");
        break;
      case '\r':
        sb.append("\\r");
        break;
      case '\n':
        sb.append("\\n");
        break;
      default:
        // Characters above 0x7f are escaped, so the written text stays 7-bit and survives
        // getLowBytes unchanged.
        if (c > 0x7f) {
          appendUnicode(c, sb);
        } else {
          sb.append(c);
        }
      }
    }
    return sb.toString();
  }
  
  /*
   * appendUnicode(char, StringBuffer)
   * 
   * Appends the character in unicode-string form to the StringBuffer.
   */
  private static final void appendUnicode(char c, StringBuffer sb) {
    sb.append("\\u");
    String hex = Integer.toHexString(c);
    for (int j = 0; j < 4 - hex.length(); j++) {
      sb.append('0');
    }
    sb.append(hex);
  }

  /**
   * Write the content of the config into an OutputStream as 7-bit
   * characters, preceded by a comment line with the modification date.
   * 
   * @param out is the output stream
   */
  public void write(OutputStream out) throws IOException {
    // The leading '#' line is skipped as a comment when the output is read back.
    out.write(getLowBytes("# Last Modification: " + new Date() + "\n" + toString()));
    out.flush();
  }

  
  /**
   * Transforms a string to its 7-bit ASCII low-byte representation. The low-byte
   * representation takes only the lower 7 bits of a char to return a byte array.  
   * 
   * @param s is the string to be translated.
   * @return the byte[] that holds the ASCII characters.
   */
  private byte[] getLowBytes(String s) {
    byte buf[] = new byte[s.length()];
    int max = buf.length;
    
    for (int i = 0; i < max; i++) {
      // Keeps only the low 7 bits, so any character above 0x7f that was not escaped would be
      // corrupted. The escape routine prevents this for names and values.
      buf[i] = (byte) (((int) s.charAt(i)) & 0x7f);
    }
    return buf;
  }
  
  /**
   * Loads the configuration data and created the hierarchical
   * Config node and its children from the escaped string representation.
   * 
   * The data is encoded as newline separated lines; lines starting
   * with '#' are comments.
   * 
   * @param configData is the complete input text to parse, including line
   * drops.
   */
  public void parse(String configData) {
    int pos = 0; 
    int newline;
    int lineNumber = 0;
    
    // Only lines ending in '\n' are parsed. Trailing text after the last newline is ignored.
    while ((newline = configData.indexOf('\n', pos)) != -1) {
      // Unlike read, lines are trimmed here, so surrounding whitespace in keys and values is lost.
      String line = configData.substring(pos, newline).trim();
      pos = newline + 1;
      lineNumber++;
      parseLine(line, lineNumber);
    }
  }

  /**
   * Makes the configuration registry node from the URI past in.
   * This method ignores the leading single slash and creates all
   * child nodes starting from this node.
   * 
   * I.e: <tt>makeConfig("/test")</tt> will create and add the Config
   * for the value "test" only if it did not exist. If a Config by that
   * name existed already, it will not be recreated but the original
   * Config node is returned.
   * 
   * @param uri is the desired path + node name to be created, if
   * it did not exist. Please note that the leading single slash of 
   * the URI is disregarded.
   * 
   * @return the existing or newly created Config node for the uri.
   */
  private ConfigImpl makeConfig(String uri) {
    if (uri.equals("/")) {
      return this;
    }
    
    // The first character is dropped unconditionally. The key is assumed to start with '/', so a
    // relative key such as "a/b" loses its 'a'.
    return makeConfigInt(uri.substring(1));
  }

  /**
   * Should only be called by makeConfig(). It makes recursively child
   * branches until the name is fully resolved.
   * 
   * @param uri is the string representing the full path
   * 
   * @return the existing or newly created config node for the path.
   */
  private ConfigImpl makeConfigInt(String uri) {
    // Splitting happens before unescaping, so an escaped '/' stays inside a single name.
    int idx = uri.indexOf('/');
    if (idx == -1) {
      // Lookup uses the unescaped name, and appendChild unescapes again on creation, so both
      // match.
      ConfigImpl config = (ConfigImpl) getChild(unescape(uri));
      if (config == null) {
        config = appendChild(config, uri);
      }
      return config;
    }

    ConfigImpl config = (ConfigImpl) getChild(unescape(uri.substring(0, idx)));
    if (config == null) {
      config = appendChild(config, uri.substring(0, idx));
    }
    return config.makeConfigInt(uri.substring(idx + 1));
  }

  /**
   * Creates a child named by the unescaped postfix and adds it to this node.
   * 
   * @param subChild is overwritten by the new child
   * @param postfix is the escaped name of the child
   * @return the new child
   */
  private ConfigImpl appendChild(ConfigImpl subChild, String postfix) {
    subChild = (ConfigImpl) createConfig(unescape(postfix));
    addChild(subChild);
    return subChild;
  }


  /**
   * Loads the configuration data and creates the hierarchical Config node
   * and its children from the input stream of the escaped string 
   * representation.
   * 
   * Lines starting with '#' are comments; every other line must
   * contain an equals sign, otherwise an IllegalArgumentException is thrown.
   * 
   * @param in is the input stream to read from.
   */
  public void read(InputStream in) throws IOException {
    int lineNumber = 0;
    LineReader reader = new LineReader(new FastASCIIStreamReader(in));
    String line = null;
    while ((line = reader.readLine()) != null) {
      lineNumber++;
      parseLine(line, lineNumber);
    }
  }

  /**
   * Parses one line of the input.
   * 
   * @param line is the line string to be processed.
   * @param lineNumber is the current line of the 
   * entire input.
   */
  private void parseLine(String line, int lineNumber) {
    // Only lines beginning with '#' are skipped. An empty line has no '=' and throws, so read
    // fails on blank lines, and parse does too because it trims them to empty.
    if (!line.startsWith("#")) {
      int equalSign;
      if ((equalSign = line.indexOf('=')) == -1) {
        throw new IllegalArgumentException("Missing equals sign in line " + lineNumber + ": " + line);
      }
      
      String value = null;
      // An '=' in the last position means a null value, not an empty string.
      if (line.length() - 1 == equalSign) {
        value = null;
      }
      else {
        value = unescape(line.substring(equalSign +1));
      }
      // creates the config node and decodes the path
      ConfigImpl config = makeConfig(line.substring(0, equalSign));
      config.setValue(value);
    }
  }

}
