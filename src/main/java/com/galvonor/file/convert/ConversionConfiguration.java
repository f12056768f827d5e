package com.galvonor.file.convert;

import com.galvonor.util.config.ConfigManager;
import com.galvonor.util.config.ConfigManagerException;

import java.util.StringTokenizer;

/**
 *  Configuration of the file conversion framework.
 *  
 */
public class ConversionConfiguration {

  /** The namespace for the properties used by this class. */
  private static final String PROPERTIES_NAMESPACE = "com.galvonor.file.convert.fileconvert";
  
  /** The format of the properties. */
  private static final String PROPERTIES_FORMAT = ConfigManager.CONFIG_XML_FORMAT;
  
  /** The working directory property. */
  private static final String PROP_DIR = "working_directory";
  
  /** Number of threads property. */
  private static final String PROP_THREADS = "threads";

  /** Drivers property. */
  private static final String PROP_DRIVERS = "drivers";
  
  /** Driver's class property. */
  public static final String PROP_DRIVER_CLASS = "driver";
  
  /** Default working directory, overrideable by PROP_DIR. */
  private static final String DEFAULT_DIR = "fconvtmpdir";
  
  /** Default number of threads, overrideable by PROP_THREADS. */
  private static final int DEFAULT_THREADS = 100;
  
  /** Path of working directory to use for conversions. */
  private String dir = DEFAULT_DIR;

  /** Recommended number of threads to use. */
  private int threads = DEFAULT_THREADS;

  /** Names of the drivers. */
  private String [] drivers = new String[0];
  
  /** Namespace of the conversion configuration. */
  private String namespace = PROPERTIES_NAMESPACE;
  
  /** Configuration manager. */
  private static ConfigManager manager = ConfigManager.getInstance();
  
  /**
   *  Static initializer. Force the property namespace to be added whenever the class
   *  is loaded.
   */
  static
  {
    // A namespace that is already loaded is refreshed so that values are re-read from its source
    // when the class loads.
    try {
      if (manager.existsNamespace(PROPERTIES_NAMESPACE))
        manager.refresh(PROPERTIES_NAMESPACE);
      else
        manager.add(PROPERTIES_NAMESPACE, PROPERTIES_FORMAT);
    } catch (ConfigManagerException e) {
      // XXX Not sure what to do here, since there isn't a logging facility.
    }
  }
  
  /**
   *  Constructor.
   *  @param namespace The namespace to read property configuration from.
   */
  public ConversionConfiguration(String namespace) {
    this.namespace = namespace;
    // Null namespace skips loading; getValue then returns null for every property, so all defaults
    // stay.
    if (namespace != null) {
      try {
        if (!manager.existsNamespace(namespace))
          manager.add(namespace, PROPERTIES_FORMAT);
      } catch (ConfigManagerException e) {
        // XXX Not sure what to do here, since there isn't a logging facility.
      }
    }
    init();
  }
  
  /**
   *  Constructor. Read configuration properties from the default namespace.
   */
  public ConversionConfiguration() {
    this(PROPERTIES_NAMESPACE);
  }

 /**
  *  Initialize the configuration parameters.
  */
 private void init() {
    String value = getValue(PROP_DIR);
    if (value != null) 
      this.dir = value;
    value = getValue(PROP_THREADS);
    try {
      // A missing or non-numeric value (null included) keeps DEFAULT_THREADS; zero or negative
      // values are accepted as written.
      this.threads = Integer.parseInt(value);
    } catch (Exception e) {
    }
    value = getValue(PROP_DRIVERS);
    if (value != null) {
      // Driver names are split on whitespace, so "a b\tc" gives three drivers; an empty value
      // gives none.
      StringTokenizer toks = new StringTokenizer(value);
      String [] names = new String[toks.countTokens()];
      for (int i = 0; i < names.length; ++i) 
        names[i] = toks.nextToken();
      this.drivers = names;
    }
 }
 
 /** 
  *  Get the path to the working directory, or, if none was explicitly specified
  *  return the default directory.
  */
 public String getWorkingDirectory() {
   return dir;
 }
 
 /**
  *  Get the number of threads that a server, such as ConversionServerThread, should use.
  *  By default, this will return a default value, but may be overridden via
  *  the configuration file.
  */
 public int getNumberOfThreads() {
   return threads;
 }
 
 /**
  *  Get the names of all drivers that are specified in the configuration.
  */
 public String [] getDriverNames() {
  return drivers;
 }
 
 /**
  *  Get the value associated with property in the configuration namespace.
  *  @return The value of the property, or null if the property isn't defined.
  */
 public String getValue(String property) {
  if (namespace == null)
    return null;
  try {
    // Any failure from the manager, including an unknown property, is treated as undefined and
    // returns null.
    return manager.getString(namespace, property);
  } catch (Exception e) {
    // XXX We should probably log a message, but we don't have a logging facility yaet.
    return null;
  }
 }
 
 /**
  *  Return the value of a driver property.
  */
 public String getDriverProperty(String driver, String prop) {
  // Driver properties use "<driver>.<prop>" keys, for example "pdf.driver" for a driver named pdf.
  return getValue(driver + "." + prop);
 }
}
