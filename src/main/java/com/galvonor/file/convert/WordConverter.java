package com.galvonor.file.convert;

/**
. Converts Word documents to PDF, using the PrintWord VB tool.
 */
public class WordConverter extends MicrosoftToolBase {
  /**
   * Used when the filter has no "exe" driver property.
   */
  private static final String DEFAULT_EXECUTABLE = "C:\\TCS_CVS\\tcs\\Components\\PDF_Conversion\\vbdev\\PrintWord\\PrintWord.exe";
  /**
   * Folder where the external tool writes its pdf and log. It can be overridden by the "dir"
   * property.
   */
  private static final String DEFAULT_OUTPUTDIR = "C:\\pdf";
  private static final String PROP_EXECUTABLE = "exe";
  private static final String PROP_OUTPUTDIR = "dir";

  /**
   * Word prints every one of these input types. Codes: doc 10101, rtf 10104, html 10201, txt
   * 10400.
   */
  private static ConversionFormatDescriptor in[] = {
    new ConversionFormatDescriptor ( 
          "Microsoft WORD document", 10101,
          "doc"),
    new ConversionFormatDescriptor ( 
          "RTF document (MS Filter)", 10104,
          "rtf"),
    new ConversionFormatDescriptor ( 
          "HTML document (MS Filter)", 10201,
          "html"),
    new ConversionFormatDescriptor ( 
          "ASCII Text (MS Filter)", 10400,
          "txt")
   };

  private static ConversionFormatDescriptor out[] = {
    new ConversionFormatDescriptor ( 
           "PDF File", 10010,
           "pdf")
   };

  /**
  . creates a new WordConverter.
   */
  public WordConverter() {
    super(in,out);
  }

  protected String getExecutable() {
      String name = getConfiguration().getDriverProperty(
                                       this.getFilterName(),
                                       PROP_EXECUTABLE);
      return name == null ? DEFAULT_EXECUTABLE : name;
  }

  protected String getOutputDir() {
      String name = getConfiguration().getDriverProperty(
                                       this.getFilterName(),
                                       PROP_OUTPUTDIR);
      return name == null ? DEFAULT_OUTPUTDIR : name;
  }

}
