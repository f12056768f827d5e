/*
 * Converts PostScript to PDF by running an external command with the input and output paths as its
 * two arguments, then waiting for it to exit. The command path comes from the filter's driver
 * properties, with a fixed default. The command writes the output file itself; convert only checks
 * the exit code.
 */
package com.galvonor.file.convert;

import java.io.File;
import java.io.IOException;

/**
. converts Postscript documents to PDF, using a commandline executable.
*/
public class PostscriptConverter extends ConversionFilterBase {
  private static final String DEFAULT_COMMAND = "/usr/bin/ps2pdf";
  private static final String PROP_COMMAND = "command";

  private static ConversionFormatDescriptor in[] = {
    new ConversionFormatDescriptor (
         "Postscript Document", ConversionConstants.FORMAT_POSTSCRIPT,
         "ps")
   };

  private static ConversionFormatDescriptor out[] = {
    new ConversionFormatDescriptor (
           "PDF File", ConversionConstants.FORMAT_ADOBE_PDF,
           "pdf")
   };

  /**
   . a new instance of PostscriptConverter
   */
  public PostscriptConverter() {
    super(in,out);
  }

  public boolean available() {
    return true;
  }

  public void convert(File infile, File outfile,
                          int outputFormatType)
                                            throws ConversionException {
    try {
        String[]        cmd;

        // Canonical paths are absolute, so the command does not depend on its working directory;
        // for example, [command, /w/f/input/K-1-2-3, /w/f/output/K-1-2-3].
        cmd = new String[]{
                            getExecutable(),
                            infile.getCanonicalPath(),
                            outfile.getCanonicalPath()
                };

        Process proc = null;
        try {
          proc = runTool(cmd);
          // A nonzero exit code fails the conversion.
          if (proc.waitFor() != 0)
            throw new ConversionException("conversion command failed: "+proc.exitValue());
        } catch (InterruptedException e) {
          // The interrupt flag is set again before failing, so the task thread still sees it; the
          // thrown exception then marks the key failed.
          Thread.currentThread().interrupt();
          throw new ConversionException("interrupted");
        }
    } catch (IOException e) {
        throw new ConversionException("IO error: "+e.getMessage());
    }
  }

  /**
   * The command is looked up per filter name under PROP_COMMAND; null falls back to
   * DEFAULT_COMMAND.
   */
  protected String getExecutable() {
      String name = getConfiguration().getDriverProperty(
                                       this.getFilterName(),
                                       PROP_COMMAND);
      return name == null ? DEFAULT_COMMAND : name;
  }

}
