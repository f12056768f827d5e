package com.galvonor.file.convert;

import java.io.InputStream;
import java.util.HashMap;

/** 
 *  This class servers as a high-level interface to the file conversion framework.  It is also
 *  responsible for connection clients with the ConversionServerThread.
 *  
 */
public class ConversionClient {

  /** The conversion context which owns this client. */
  private Conversion context;

  /**
   *  Constructor.  This method should only be called from Conversion instances.
   */
  ConversionClient(Conversion context) {
    // Key-to-filter map is held per client, so a key from another client is resolved through the
    // context on first use.
    this.context = context;
  }

  /**
   *  Returns true if the the inputFormatType can be converted to outputFormatType.
   */
  public boolean isSupported(int inputFormatType, int outputFormatType) {
    ConversionFormatDescriptor [] formats = getOutputFormats(inputFormatType);
    for (int i = 0; i < formats.length; ++i)
      if (formats[i].getType() == outputFormatType) return true;
    return false;
  }
  
  /**
   *  Returns true if an input format by the name of extension is supported by the
   *  the conversion engine 
   */
  public boolean isSupported(String extension) {
    return getInputFormat(extension) != null;
  }
  
  
  /**
   *  Get the list of ConversionFormatDescriptor objects for all known document
   *  types.
   */
  public ConversionFormatDescriptor [] getInputFormats() {
    return context.getInputFormats();
  }
  
  /**
   *  Get the ConversionFormatDescriptor object instance for the format that has
   *  an extension of extension or null if none was found.
   */
  public ConversionFormatDescriptor getInputFormat(String extension) {
    ConversionFormatDescriptor [] formats = getInputFormats();
    for (int i = 0; i < formats.length; ++i) {
      // Calling equals on the argument makes a null extension throw NullPointerException, while
      // null descriptor extensions are skipped.
      if (extension.equals(formats[i].getExtension()))
        return formats[i];
    }
    return null;
  }
  
  /**
   *  Get an array of ConversionFormatDescriptor objects representing all known
   *  formats which the engine is capable of converting inputFormatType to.  If none
   *  are found, the array will be empty.
   */
  public ConversionFormatDescriptor [] getOutputFormats(int inputFormatType) {
    return context.getOutputFormats(inputFormatType);
  }

  /**
   *  Get the ConversionFormatDescriptor object describing the output from the input format
   *  inputFormatType which also has an extension of extension.  If none are found, return null.
   */
  public ConversionFormatDescriptor getOutputFormat(int inputFormatType, String extension) {
    ConversionFormatDescriptor [] formats = getOutputFormats(inputFormatType);
    for (int i = 0; i < formats.length; ++i) {
      if (extension.equals(formats[i].getExtension()))
        return formats[i];
    }
    return null;
  }
  
  /**
   *  Examine the format of the document described by source and return
   *  a ConversionFormatDescriptor object if the type is supported.
   */
 public ConversionFormatDescriptor getDocumentFormat(ConversionInputSource source) {
   int type = source.getType();
   ConversionFormatDescriptor [] formats = getInputFormats();
   for (int i = 0; i < formats.length; ++i) {
     if (formats[i].getType() == type)
       return formats[i];
   }
   return null;
 }
  
  /**
   *  Perform a sync conversion with no set time limit.
   */
  public InputStream convertSync(ConversionInputSource source, int outputFormatType)
      throws ConversionException {
    // Integer.MAX_VALUE milliseconds is about 24.8 days, which acts as no limit.
    return convertSync(source, outputFormatType, Integer.MAX_VALUE);
  }
  
  /**
   *  Perform a synchronous conversion, wait until the file conversion of source
   *  to outputFormatType is done, and then return the converted content.  
   */
  public InputStream convertSync(ConversionInputSource source, int outputFormatType, long milliseconds) 
      throws ConversionException {
    ConversionFilter filter = findFilter(source, outputFormatType);
    // Key is made before queueing, so status polling below can start right after queue returns.
    String key = context.getServerThread().generateKey(outputFormatType);
    context.getServerThread().queue(filter, key, source);
    long start = System.currentTimeMillis();
    int status;
    for (;;) {
      status = context.getServerThread().getStatus(filter, key);
      if (status != ConversionConstants.STATUS_CONVERSION_PENDING) break;
      // Timeout is measured from after queueing; an interrupted sleep just repeats the check.
      if (System.currentTimeMillis() - start <= milliseconds) {
        try {
          // Polls at most every 10 seconds; with a 2500 ms limit it sleeps 2500 ms, so the timeout
          // is overshot by up to one sleep.
          Thread.sleep(Math.min(milliseconds, 10000));
        } catch (InterruptedException e) {
          // XXX Log message, but we don't really care.
        }
      } else {
        // On timeout the job is cancelled on the server thread and reported as canceled instead of
        // left running.
        context.getServerThread().cancel(filter, key);
        status = ConversionConstants.STATUS_CONVERSION_CANCELED;
        break;
      }
    }
    // Any state other than finished, including failed, canceled or unknown, becomes a
    // ConversionException carrying the numeric status.
    if (status != ConversionConstants.STATUS_CONVERSION_FINISHED) { 
      throw new ConversionException("conversion failed. status is " + status);
    }
    return context.getServerThread().claim(filter, key);
  }
  
  /**
   *  Perform a aynchronous conversion and return a String key to later use to retrieve a 
   *  converted document, check status, or cancel.
   */
  public String convertAsync(ConversionInputSource source, int outputFormatType) throws ConversionException {
    ConversionFilter filter = findFilter(source, outputFormatType);
    String key = context.getServerThread().generateKey(outputFormatType);
    // Mapping is stored before queueing so status or claim calls made right after return can find
    // the filter.
    associateKey(key, filter);
    context.getServerThread().queue(filter, key, source);
    return key;
  }
  
  /**
   *  Get the converted document associated with key.
   */
  public InputStream claim(String key) throws ConversionException {
    ConversionFilter filter = lookupFilter(key);
    InputStream result = context.getServerThread().claim(filter, key);
    // Mapping is kept while claim returns null, so the caller can try again later.
    if (result != null) removeKey(key);
    return result;
  }
  
  /**
   *  Get the conversion status associated with key.  This will be one of the STATUS_* 
   *  constants from ConversionConstants.
   */
  public int getStatus(String key) throws ConversionException {
    return context.getServerThread().getStatus(lookupFilter(key), key);
  }
  
  /**
   *  Cancel an operation associated with key.
   */
  public void cancel(String key) throws ConversionException {
    context.getServerThread().cancel(lookupFilter(key), key);
    // Mapping is dropped even if cancelling does not stop the job, so later calls for the key go
    // through the context lookup.
    removeKey(key);
  }
  
  /**
   *  Locate the filter capable of producing output of type outputFormatType from the input
   *  described by source.  If none can be found, a ConversionException is thrown.
   */
  private ConversionFilter findFilter(ConversionInputSource source, int outputFormatType)
    throws ConversionException {
    ConversionFilter filter = context.getFilter(source.getType(), outputFormatType);
    if (filter == null)
      throw new ConversionException("can't locate conversion filter");
    return filter;
  }
  
  /** Map document keys to filters. */
  private HashMap keymap = new HashMap();

  /**
   *  Locate the ConversionFilter associated with a given key.
   */
  private ConversionFilter lookupFilter(String key) throws ConversionException {
    ConversionFilter filter;
    synchronized (keymap) {
      filter = (ConversionFilter) keymap.get(key);
    }
    if (filter == null) {
      // Fallback to the context lets keys survive across clients; a found filter is cached to
      // avoid a repeat scan.
      filter = context.locateFilter(key);
      if (filter == null)
        throw new ConversionException("unknown key " + key);
      associateKey(key, filter);
    }
    return filter;
  }

  /**
   * Remove the key ,filter association from the filter map.
   */
  private void removeKey(String key) {
    synchronized (keymap) {
      keymap.remove(key);
    }
  }
  
  /**
   * Associate key with filter.
   */
  private void associateKey(String key, ConversionFilter filter) {
    synchronized (keymap) {
      keymap.put(key, filter);
    }
  }
}
