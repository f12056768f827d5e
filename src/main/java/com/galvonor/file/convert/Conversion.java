package com.galvonor.file.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 *  The context which allow clients to perform document conversions. 
 *  
 */
public class Conversion {
  
  /** Singleton instance of conversion. */
  static Conversion conversion = createInstance();
  
  /**
   *  Get the shared Conversion instance, which is configured from the default parameters.
   */
  public static Conversion getInstance() {
    // Shared instance is built during class initialization, so its driver set and server thread
    // exist before the first call; later configuration changes do not affect it.
    return conversion;
  }

  /**
   *  Create a Conversion instance which is configured from the default parameters.
   */
  public static Conversion createInstance() {
    return createInstance(new ConversionConfiguration());
  }
  
  /**
   *  Create a Conversion instance configured from the provided configuration.
   */
  public static Conversion createInstance(ConversionConfiguration config) {
    // A null configuration yields one with no namespace, so every property lookup returns null and
    // no drivers are added.
    if (config == null) config = new ConversionConfiguration(null);
    Conversion conv = new Conversion(config);
    // Drivers are added after construction, so the server thread is already running before any
    // filter is registered.
    conv.addDrivers();
    return conv;
  }
  
  /**
   *  For each driver specified in the configuration, instantiate a singleton
   *  instance for later use.
   */
  private void addDrivers() {
    String [] names = configuration.getDriverNames();
    for (int i = 0; i < names.length; ++i) {
      addDriver(names[i]);
    }
  }
  
  /**
   *  Add a driver.
   */
  private void addDriver(String name) {
    // Driver class comes from the property "<name>.driver"; if it is missing, Class.forName is
    // given null and the catch below skips this driver.
    String driverclass = configuration.getDriverProperty(name, ConversionConfiguration.PROP_DRIVER_CLASS);
    try {
      Class c = Class.forName(driverclass);
      // The driver class needs a public no-argument constructor and must implement
      // ConversionFilter, otherwise the catch below skips it.
      ConversionFilter filter = (ConversionFilter) c.newInstance();
      registerFilter(name, filter);
    } catch (Exception e) {
      // If the driver couldn't be registered for some reason, don't let the problem
      // stop everything else.  XXX Some sort of logging would be nice.
    }
  }
  
  /** List of installed drivers */
  private List filters = Collections.synchronizedList(new ArrayList());
  
  /** Configuration object. */
  private ConversionConfiguration configuration;
  
  /** ConversionServerThread object */
  private ConversionServerThread serverthread;
  
  /**
   *  Construct a Conversion instance using the given configuration and start its server thread.
   */
  private Conversion(ConversionConfiguration configuration) {
    this.configuration = configuration;
    serverthread = new ConversionServerThread(this);
    serverthread.start();
  }
  
  /**
   *  Get the configuration object for this context.
   */
  public ConversionConfiguration getConfiguration() {
    return this.configuration;
  }
  
  /**
   *  Get a ConversionServerThread object for the receiver.
   */
  public ConversionServerThread getServerThread() {
    return this.serverthread;
  }
  
  /**
   *  Get a list of all of the ConversionFilter's handled by this instance.
   */
  public ConversionFilter [] getFilters() {
    // Returns a snapshot array, so callers can iterate without holding the synchronized list's
    // lock.
    return (ConversionFilter []) filters.toArray(new ConversionFilter[0]);
  }
  
  /**
   *  Find the filter associated with the given key.
   */
  ConversionFilter locateFilter(String key) {
    // Recovers which filter owns a key by asking the server thread, for keys this client never
    // mapped itself; returns null when no filter claims it.
    ConversionFilter [] filters = getFilters();
    for (int i = 0; i < filters.length; ++i) {
      String [] keys = serverthread.getKeysForFilter(filters[i]);
      for (int j = 0; j < keys.length; ++j) {
        if (key.equals(keys[j]))
          return filters[i];
      }
    }
    return null;
  }
  
  /**
   *  Register a filter for use in conversions handled by this Conversion instance.
   */
  public void registerFilter(String name, ConversionFilter filter) throws ConversionException {
    // Filter is initialized before it is added, so a filter whose initialize throws is never
    // listed.
    filter.initialize(name, configuration);
    filters.add(filter);
  }
  
  /**
   *  Get the filter that will convert objects from inputFormatType to outputFormatType.  If none
   *  could be found, return null.
   */
  public ConversionFilter getFilter(int inputFormatType, int outputFormatType) {
    // Iterates a snapshot, so a concurrent registerFilter can't fail this loop.
    Iterator it_filters = Arrays.asList(getFilters()).iterator();
    while (it_filters.hasNext()) {
      ConversionFilter filter = (ConversionFilter) it_filters.next();
      // First registered filter that matches both types wins, so driver order in the configuration
      // decides ties.
      if (containsType(filter.getInputFormats(), inputFormatType) && containsType(filter.getOutputFormats(), outputFormatType)) 
        return filter;
    }
    return null;
  }
  
  /**
   *  Return true if one of the ConversionFormatDescriptor objects in formats is of type.
   */
  private boolean containsType(ConversionFormatDescriptor [] formats, int type) {
    for (int i = 0; i < formats.length; ++i)
      if (formats[i].getType() == type) return true;
    return false;
  }

  /**
   *  Return true if one of the ConversionFormatDescriptor objects in formats has a file extension
   *  of extension.  Otherwise, return false.
   */
  private boolean containsType(ConversionFormatDescriptor [] formats, String extension) {
    for (int i = 0; i < formats.length; ++i)
      if (formats[i].getExtension() != null && formats[i].getExtension().equals(extension)) return true;
    return false;
  }
  
  /**
   *  Return a list of ConversionFormatDescriptor objcets which are supported as document
   *  input by this Conversion instance.
   */
  public ConversionFormatDescriptor [] getInputFormats() {
    // The set removes duplicates by type only, because descriptor equality compares getType; of
    // two descriptors with equal type, the first one seen is kept.
    HashSet results = new HashSet();
    Iterator it_filters = Arrays.asList(getFilters()).iterator();
    while (it_filters.hasNext()) {
      ConversionFilter filter = (ConversionFilter) it_filters.next();
      ConversionFormatDescriptor [] in = filter.getInputFormats();
      for (int i = 0; i < in.length; ++i)
        results.add(in[i]);
    }
    return (ConversionFormatDescriptor []) results.toArray(new ConversionFormatDescriptor[results.size()]);
  }
  
  /**
   * Return a list of ConversionFormatDescriptor objects representing output formats
   * which can be generated from input documents of type inputFormatType.  Note that this
   * list does not necessarily represent all of the formats supported by this Conversion
   * instance.
   */
  public ConversionFormatDescriptor [] getOutputFormats(int inputFormatType) {
    HashSet results = new HashSet();
    Iterator it_filters = Arrays.asList(getFilters()).iterator();
    while (it_filters.hasNext()) {
      ConversionFilter filter = (ConversionFilter) it_filters.next();
      if (containsType(filter.getInputFormats(), inputFormatType)) {
        ConversionFormatDescriptor [] formats = filter.getOutputFormats();
        for (int i = 0; i < formats.length; ++i)
          results.add(formats[i]);
      }
    }
    return (ConversionFormatDescriptor []) results.toArray(new ConversionFormatDescriptor[results.size()]);
  } 
  
  /**
   *  Return a list of output formats for which an input format with a file extension
   *  of inputFormatExtension can be converted.  Note that this
   * list does not necessarily represent all of the formats supported by this Conversion
   * instance.
   */
  public ConversionFormatDescriptor [] getOutputFormats(String inputFormatExtension) {
    // A list, unlike the int overload's set, so the same output format from several filters
    // appears more than once.
    ArrayList results = new ArrayList();
    Iterator it_filters = Arrays.asList(getFilters()).iterator();
    while (it_filters.hasNext()) {
      ConversionFilter filter = (ConversionFilter) it_filters.next();
      if (containsType(filter.getInputFormats(), inputFormatExtension)) {
        ConversionFormatDescriptor [] formats = filter.getOutputFormats();
        for (int i = 0; i < formats.length; ++i)
          results.add(formats[i]);
      }
    }
    return (ConversionFormatDescriptor []) results.toArray(new ConversionFormatDescriptor[results.size()]);
  } 
  
  /**
   *  Get a new ConversionClient which works in the conversion context.
   */
  public static ConversionClient getNewClient() {
    // Uses the shared instance, so clients made this way share its filters and server thread.
    return getNewClient(getInstance());
  }

  /**
   *  Get a new ConversionClient which works in the conversion context.
   */
  public static ConversionClient getNewClient(Conversion context) {
    return new ConversionClient(context);
  }
  
  /**
   *  Get the format of the file described by source, or null if it isn't supported.
   */
  public ConversionFormatDescriptor getConversionFormat(ConversionInputSource source) {
    return getNewClient(this).getDocumentFormat(source);
  }
  
}
