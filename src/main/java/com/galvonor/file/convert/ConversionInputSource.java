package com.galvonor.file.convert;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 *  This class is used to encapusulate content that can be converted to
 *  other file formats.
 *  
 */
public class ConversionInputSource {

  /**
   * Exactly one of stream, file or URL is set, depending on the constructor; the others stay null.
   */
  int doctype;
  InputStream istream = null;
  File file = null;
  URL url = null;
  
  /**
   *  Create a ConversionInputSource from an InputStream and externally-specified
   *  document type.
   */
  public ConversionInputSource(InputStream istream, int doctype) {
    this.istream = istream;
    this.doctype = doctype;
  }

  /**
   *  Create a ConversionInputSource from an File and externally-specified document type.
   */
  public ConversionInputSource(File file, int doctype) {
    this.file = file;
    this.doctype = doctype;
  }
  
  /**
   *  Create a ConversionInputSource from an URL and externally-specified
   *  document type.
   */
  public ConversionInputSource(URL url, int doctype) {
    this.url = url;
    this.doctype = doctype;
  }
  
  /**
   *  Get the input stream given at construction, or null if none was given.
   */
  public InputStream getStream() {
    return istream;
  }
  
  public File getFile() {
    return file;
  }
  
  public URL getURL() {
    return url;
  }
  
  /** 
   *  Get the file type.
   */
  public int getType() {
    // Type is whatever the caller gave; it is not checked against the content and drives filter
    // selection.
    return doctype;
  }
}
