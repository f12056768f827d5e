/*
 * Replacement for the configuration manager component's exception, which is not part of this
 * library: thrown when a namespace can't be read.
 */
package com.galvonor.util.config;

public class ConfigManagerException extends Exception {

  public ConfigManagerException(String message) {
    super(message);
  }
}
