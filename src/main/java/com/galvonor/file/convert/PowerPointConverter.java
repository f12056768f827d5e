/*
 * Declares the presentation-to-PDF filter for the tool base class: one input format and a PDF
 * output, plus the executable and output-directory lookups that the base class convert runs and
 * polls.
 */
package com.galvonor.file.convert;

/**
. Converts PowerPoint documents to PDF, using the PrintPowerPoint VB tool.
 */
public class PowerPointConverter extends MicrosoftToolBase {
  private static final String DEFAULT_EXECUTABLE = "C:\\TCS_CVS\\tcs\\Components\\PDF_Conversion\\vbdev\\PrintPowerPoint\\PrintPowerPoint.exe";
  private static final String DEFAULT_OUTPUTDIR = "C:\\pdf";
  private static final String PROP_EXECUTABLE = "exe";
  private static final String PROP_OUTPUTDIR = "dir";

  private static ConversionFormatDescriptor in[] = {
    new ConversionFormatDescriptor ( 
          "Microsoft PowerPoint document", ConversionConstants.FORMAT_MS_POWERPOINT,
          "ppt")
   };

  private static ConversionFormatDescriptor out[] = {
    new ConversionFormatDescriptor ( 
           "PDF File", ConversionConstants.FORMAT_ADOBE_PDF,
           "pdf")
   };

  /**
  . creates a new PowerPointConverter.
   */
  public PowerPointConverter() {
    super(in,out);
  }

  /**
   * A configured value under PROP_EXECUTABLE wins; otherwise the fixed default is used. The base
   * class passes only this path and the input's canonical path.
   */
  protected String getExecutable() {
      String name = getConfiguration().getDriverProperty(
                                       this.getFilterName(),
                                       PROP_EXECUTABLE);
      return name == null ? DEFAULT_EXECUTABLE : name;
  }

  /**
   * The base class waits here for <stem>.log to hold the last-page marker, then copies <stem>.pdf;
   * an input named K-5-7-2 has no dot, so it reads K-5-7-2.log and K-5-7-2.pdf.
   */
  protected String getOutputDir() {
      String name = getConfiguration().getDriverProperty(
                                       this.getFilterName(),
                                       PROP_OUTPUTDIR);
      return name == null ? DEFAULT_OUTPUTDIR : name;
  }

}
