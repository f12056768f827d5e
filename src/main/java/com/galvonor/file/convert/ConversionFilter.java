package com.galvonor.file.convert;

import java.io.File;

/**
 *  The ConversionFilter interface is implemented by drivers that can actually perform document conversion.
 *  For instance, there may be a UNO (openoffice universal networked objects) driver that
 *  realizes this interface.
 *  
 */
public interface ConversionFilter {
  
  /**
   *  Initialize the filter.
   *  
   */
  void initialize(String name, ConversionConfiguration configuration) throws ConversionException;

  /**
   *  Get the name of the filter as defined by the configuration.
   */
  String getFilterName();
  
  /**
   *  Return true if all of the resources necessary for document conversion are currently 
   *  presently available.
   */
  boolean available();
  
  /** 
   *  Return the list of ConversionFormatDescriptor objects for the potential
   *  input file formats supported by this driver.
   */
  ConversionFormatDescriptor  [] getInputFormats();

  /** 
   *  Return the list of ConversionFormatDescriptor objects for the potential
   *  output file formats supported by this driver.
   */
  ConversionFormatDescriptor [] getOutputFormats();
  
  /**
   *  Convert the document represented by infile into a format described by outputFormatType and
   *  put the results in outfile.
   */
  void convert(File infile, File outfile, 
        int outputFormatType) throws ConversionException;
  
}
