package com.galvonor.file.convert;

/**
 * Format type and conversion status constants.
 * 
 */
public class ConversionConstants {

  /** Format type constant. Used for the business layer's interface to the conversion engine. */
  public static final int FORMAT_ADOBE_PDF = 10010; 

  /** Format type constant. Used for the business layer's interface to the conversion engine. */
  public static final int FORMAT_POSTSCRIPT = 10020; 
  
  /** Format type constant. Used for the business layer's interface to the conversion engine. */
  public static final int FORMAT_MS_WORD = 10101; 

  /** Format type constant. Used for the business layer's interface to the conversion engine. */
  public static final int FORMAT_MS_EXCEL = 10102; 
  
  /** Format type constant. Used for the business layer's interface to the conversion engine. */
  public static final int FORMAT_MS_POWERPOINT = 10103; 
  
  /** Format type constant. Used for the business layer's interface to the conversion engine. */
  public static final int FORMAT_MS_RTF = 10104; 

  /** Format type constant. Used for the business layer's interface to the conversion engine. */
  public static final int FORMAT_XML_FO = 10200; 
  
  /** Format type constant. Used for the business layer's interface to the conversion engine. */
  public static final int FORMAT_XML_HTML = 10201; 
  
  /** Format type constant. Used for the business layer's interface to the conversion engine. */
  public static final int FORMAT_IMAGE_JPEG = 10300; 

  /** Format type constant. Used for the business layer's interface to the conversion engine. */
  public static final int FORMAT_IMAGE_GIF = 10301; 
  
  /** Format type constant. Used for the business layer's interface to the conversion engine. */
  public static final int FORMAT_IMAGE_BMP = 10302; 

  /** Format type constant. Used for the business layer's interface to the conversion engine. */
  public static final int FORMAT_TEXT_PLAIN = 10400; 

  /** Status constant. Used by the business layer interface to indicate the status of a file conversion. */
  public static final int STATUS_CONVERSION_PENDING = 20000;

  /** Status constant. Used by the business layer interface to indicate the status of a file conversion. */
  public static final int STATUS_CONVERSION_FINISHED = 20001;

  /** Status constant. Used by the business layer interface to indicate the status of a file conversion. */
  public static final int STATUS_CONVERSION_FAILED = 20002;

  /** Status constant. Used by the business layer interface to indicate the status of a file conversion. */
  public static final int STATUS_CONVERSION_CANCELED = 20003;

  /** Status constant. Used by the business layer interface to indicate the status of a file conversion. */
  public static final int STATUS_CONVERSION_UNKNOWN = 20004;

  
}
