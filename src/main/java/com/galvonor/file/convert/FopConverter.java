/*
 * Renders an XSL-FO document to PDF in-process with the Apache FOP Driver. The queue thread calls
 * convert with its stored input and output files. Any ConversionException thrown here marks the
 * key failed, while a normal return marks it done.
 */
package com.galvonor.file.convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.xml.sax.InputSource;

/**
. a simple subclass that converts FO->PDF.
*/
public class FopConverter extends ConversionFilterBase
                          implements ConversionFilter
 {
  /**
   * The single accepted input type, which isDocumentSupported compares against the source's
   * declared type.
   */
  private static ConversionFormatDescriptor in[] = {
    new ConversionFormatDescriptor ( 
          "XML Format Object document", ConversionConstants.FORMAT_XML_FO,
          "fo")
   };

  private static ConversionFormatDescriptor out[] = {
    new ConversionFormatDescriptor ( 
           "PDF File", ConversionConstants.FORMAT_ADOBE_PDF,
           "pdf")
   };

  /**
   . a new instance of FopConverter
   */
  public FopConverter() {
    super(in,out);
  }

  /**
   * Always true, so the server's scan never stops early for this filter; it starts every ready key
   * it finds, blocking once the thread cap is reached.
   */
  public boolean available() {
    return true;
  }

  public void convert(File infile, File outfile,
                          int outputFormatType)
                                            throws ConversionException {
        Driver driver;
        InputStream in = null;
        OutputStream out = null;

        try {
          // Both streams are closed in finally, so the output file is complete when it is read.
          in = new FileInputStream( infile);
          out = new FileOutputStream(outfile);
          driver = new Driver(
                        new InputSource(
                        in),
                        out);
             // The renderer is set before run, which reads the FO stream and writes the PDF bytes
             // to out.
             driver.setRenderer(Driver.RENDER_PDF);
             driver.run();
         } catch (FOPException e) {
             throw new ConversionException("FOP problem: "+e.getMessage());
         } catch (IOException e) {
             throw new ConversionException("IO error: "+e.getMessage());
         } finally {
           if (in != null)
             try { in.close(); } catch (IOException e) {}
           if (out != null)
             try { out.close(); } catch (IOException e) {}
         }
  }

  /** if some checking about the document is implemented, then we
   . would need this method.
   */
  public boolean isDocumentSupported(ConversionInputSource source)
                                        throws ConversionException {
    // Matching is by numeric type code only and the content is never inspected, so with the one
    // format here it returns true only for FORMAT_XML_FO sources.
    ConversionFormatDescriptor formats[] = getInputFormats();
    for (int i = 0; i < formats.length; ++i)
      if (formats[i].getType() == source.getType())
        return true;
    return false;
  }
}
