package com.galvonor.file.convert;

import java.io.Serializable;

/**
 *  This class describes a document format.
 *  
 */
public class ConversionFormatDescriptor implements Serializable {

  String description;
  int type;
  String extension;
  
  /**
   *  Constructor with initialization of member variables.
   */
  public ConversionFormatDescriptor(String newDescription, int newType, String newExtension) {
    description = newDescription;
    type = newType;
    extension = newExtension;
  }
  
  /**
   *  Get a description of the file format.
   */
  public String getDescription() {
    return description;
  }

  /**
   *  Get the numeric identifier for the file format. 
   */
  public int getType() {
    return type;
  }
  
  /**
   *  Get the file extension associated with the format type.
   */
  public String getExtension() {
    return extension;
  }

  /**
   * Hash and equality use type alone, so descriptors with the same type but different extensions
   * count as one in sets.
   */
  public int hashCode() {
    return getType();
  }
  
  public boolean equals(Object other) {
    // null and objects of other classes are never equal.
    return other instanceof ConversionFormatDescriptor
           && getType() == ((ConversionFormatDescriptor) other).getType();
  }
}
