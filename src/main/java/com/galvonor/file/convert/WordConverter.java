/*
 * Declares the word-processing filter for the tool base class. It accepts four input formats, all
 * rendered to PDF by one external tool whose path and output directory come from per-filter driver
 * properties, with fixed defaults.
 */
package com.galvonor.file.convert;

/**
. Converts Word documents to PDF, using the PrintWord VB tool.
 */
public class WordConverter extends MicrosoftToolBase {
  private static final String DEFAULT_EXECUTABLE = "C:\\TCS_CVS\\tcs\\Components\\PDF_Conversion\\vbdev\\PrintWord\\PrintWord.exe";
  private static final String DEFAULT_OUTPUTDIR = "C:\\pdf";
  private static final String PROP_EXECUTABLE = "exe";
  private static final String PROP_OUTPUTDIR = "dir";

  /**
   * Every listed type goes to the same executable. The tool receives only the input path, never
   * the type code, so telling the formats apart is left to the tool.
   */
  private static ConversionFormatDescriptor in[] = {
    new ConversionFormatDescriptor ( 
          "Microsoft WORD document", ConversionConstants.FORMAT_MS_WORD,
          "doc"),
    new ConversionFormatDescriptor ( 
          "RTF document (MS Filter)", ConversionConstants.FORMAT_MS_RTF,
          "rtf"),
    new ConversionFormatDescriptor ( 
          "HTML document (MS Filter)", ConversionConstants.FORMAT_XML_HTML,
          "html"),
    new ConversionFormatDescriptor ( 
          "ASCII Text (MS Filter)", ConversionConstants.FORMAT_TEXT_PLAIN,
          "txt")
   };

  private static ConversionFormatDescriptor out[] = {
    new ConversionFormatDescriptor ( 
           "PDF File", ConversionConstants.FORMAT_ADOBE_PDF,
           "pdf")
   };

  /**
  . creates a new WordConverter.
   */
  public WordConverter() {
    super(in,out);
  }

  /**
   * A null lookup falls back to DEFAULT_EXECUTABLE.
   */
  protected String getExecutable() {
      String name = getConfiguration().getDriverProperty(
                                       this.getFilterName(),
                                       PROP_EXECUTABLE);
      return name == null ? DEFAULT_EXECUTABLE : name;
  }

  /**
   * The base class deletes the .log and .pdf it finds here once it is done, whether the wait or
   * the copy succeeded or not.
   */
  protected String getOutputDir() {
      String name = getConfiguration().getDriverProperty(
                                       this.getFilterName(),
                                       PROP_OUTPUTDIR);
      return name == null ? DEFAULT_OUTPUTDIR : name;
  }

}
