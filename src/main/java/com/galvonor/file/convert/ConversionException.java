package com.galvonor.file.convert;

/**
 *  This exception represents the error condition in which an attempted file
 *  conversion failed.
 */
public class ConversionException extends Exception {

  public ConversionException() {
  }
  
  /**
   * Message is kept for callers as the reason the conversion failed.
   */
  public ConversionException(String message) {
    super(message);
  }
}
