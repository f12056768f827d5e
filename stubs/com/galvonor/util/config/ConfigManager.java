/*
 * Replacement for the configuration manager component, which is not part of this library: only the
 * members that ConversionConfiguration calls. A namespace is read from the classpath resource named
 * after it (dots to slashes, plus ".xml"), in the JDK's XML properties format.
 */
package com.galvonor.util.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public class ConfigManager {

  /** The XML properties format, the only one read here. */
  public static final String CONFIG_XML_FORMAT = "xml";

  private static ConfigManager instance = new ConfigManager();

  /** Loaded namespaces: name to Properties. */
  private HashMap namespaces = new HashMap();

  public static ConfigManager getInstance() {
    return instance;
  }

  public synchronized boolean existsNamespace(String namespace) {
    return namespaces.containsKey(namespace);
  }

  public synchronized void add(String namespace, String format) throws ConfigManagerException {
    namespaces.put(namespace, load(namespace));
  }

  public synchronized void refresh(String namespace) throws ConfigManagerException {
    namespaces.put(namespace, load(namespace));
  }

  /**
   *  Get the value of property in namespace, or null if either is unknown.
   */
  public synchronized String getString(String namespace, String property) {
    Properties props = (Properties) namespaces.get(namespace);
    return props == null ? null : props.getProperty(property);
  }

  private Properties load(String namespace) throws ConfigManagerException {
    String name = namespace.replace('.', '/') + ".xml";
    InputStream in = ConfigManager.class.getClassLoader().getResourceAsStream(name);
    if (in == null)
      throw new ConfigManagerException("no configuration resource " + name);
    Properties props = new Properties();
    try {
      props.loadFromXML(in);
    } catch (IOException e) {
      throw new ConfigManagerException("couldn't read " + name + ": " + e.getMessage());
    } finally {
      try { in.close(); } catch (IOException e) { /* ignore */ }
    }
    return props;
  }
}
