package com.galvonor.file.convert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 *  This base representation for a Conversion driver handles the tedious tasks of 
 *  setting up input and output ConversionFormatDescriptor objects and initializing
 *  the configuration and name fields.
 *  
 */
public abstract class ConversionFilterBase implements ConversionFilter {

  /** 
   *  List of ConversionFormatDescriptor objects for the potential
   *  input file formats supported by this driver.
   */
  private ConversionFormatDescriptor [] in;
  
  /** 
   *  List of ConversionFormatDescriptor objects for the potential
   *  output file formats supported by this driver.
   */
  private ConversionFormatDescriptor [] out;  
  
  /** The initialized ConversionConfiguration. */
  private ConversionConfiguration configuration;
  
  /** The configured name of the filter. */
  private String name;
  
  /**
   *  Create a ConversionFilterBase configured with the provided inputFormats and outputFormats.
   */
  public ConversionFilterBase(ConversionFormatDescriptor [] inputFormats, ConversionFormatDescriptor [] outputFormats) {
    // Arrays are stored and returned as given, so callers that change them change what this filter
    // reports.
    this.in = inputFormats;
    this.out = outputFormats;
  }

  /** 
   *  Initialize the filter. Derived classes should ensure that this method is called.
   */
  public void initialize(String name, ConversionConfiguration configuration) throws ConversionException {
    // Conversion calls this before listing the filter; subclasses that override it must call
    // super, or getFilterName and getConfiguration return null.
    this.name = name;
    this.configuration = configuration;
  }
  
  /**
   *  Get the ConversionConfiguration instance used to initialize the filter.
   */
  protected ConversionConfiguration getConfiguration() {
    return configuration;
  }
  
  /**
   *  Get the configured filter name.
   */
  public String getFilterName() {
    return name;
  }
  
  /**
   *  Get a list of ConversionFormatDescriptor objects which represent the document
   *  types supported for input by the filter.
   */
  public ConversionFormatDescriptor [] getInputFormats() {
    // Conversion loops over this array, so a null value makes its format lookups throw
    // NullPointerException.
    return in;
  }
  
  /**
   *   Get a list of ConversionFormatDescriptor objects which represent the document
   *   types supported for output by the filter.
   *   
   */
  public ConversionFormatDescriptor [] getOutputFormats() {
    return out;
  }
  
  /**
   *  Start the external tool cmd, with its error output merged into its output. The output is read
   *  to its end and dropped, so a full pipe can't stall the tool.
   */
  protected static Process runTool(String [] cmd) throws IOException {
    Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    proc.getOutputStream().close();
    ConversionServerThread.copyStream(proc.getInputStream(), new ByteArrayOutputStream());
    proc.getInputStream().close();
    return proc;
  }
  
  /**
   *  This abstract method performs the actual file conversion. Derived classes
   *  should implement this method to perform the conversion according to the inputFormats
   *  and outputFormats set by the constructor.
   *  See ConversionFilter for a complete description here.
   */
  public abstract void convert(File infile, File outfile, int outputFormatType) throws ConversionException;
  
  /**
   *  This abstract method should return true if the resources necessary for completing
   *  the file conversion are available.  See ConversionFilter for a description
   *  of the return semantec here.
   */
  public abstract boolean available();
  
}
