/*
 * Turns a JPEG or GIF image into a PDF in two stages. First, generateFo runs an XSLT stylesheet
 * over a tiny XML document that names the image file. Then convert feeds the resulting FO text to
 * the FOP Driver. The stylesheet is a classpath resource whose name the configuration can override
 * per filter. The image bytes are never passed in; only its path goes into the XML.
 */
package com.galvonor.file.convert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Driver;
import org.apache.fop.apps.FOPException;
import org.xml.sax.InputSource;

/**
. an image converter class, using the -fop- XSLT process.
*/
public class ImageConverter extends ConversionFilterBase
                            implements ConversionFilter
 {

  /**
   * This is a driver-property key; when it is set, its value replaces DEFAULT_XSLT as the resource
   * name.
   */
  private static final String PROP_STYLESHEET = "stylesheet";
  private static final String DEFAULT_XSLT =
              "com/galvonor/file/convert/ImageConvert.xsl";
  /**
   * There are two accepted input types; either one yields the same PDF output.
   */
  private static ConversionFormatDescriptor in[] = {
    new ConversionFormatDescriptor ( 
          "JPEG image file", ConversionConstants.FORMAT_IMAGE_JPEG,
          "jpg"),
    new ConversionFormatDescriptor ( 
          "GIF image", ConversionConstants.FORMAT_IMAGE_GIF,
          "gif")
   };

  private static ConversionFormatDescriptor out[] = {
    new ConversionFormatDescriptor ( 
           "PDF File", ConversionConstants.FORMAT_ADOBE_PDF,
           "pdf")
   };

  public ImageConverter() {
    super(in,out);
  }

  public boolean available() {
    return true;
  }

  public void convert(File infile, File outfile,
                          int outputFormatType)
                                            throws ConversionException {
        Driver driver;
        String filename;
        String xml;
        OutputStream out = null;

        try {
          // The canonical path is absolute, so the file: reference does not depend on the working
          // directory; for example, /w/f/input/K-5-7-3 gives src="file:/w/f/input/K-5-7-3".
          filename = infile.getCanonicalPath();
          // The whole FO document is built in memory before the output file is opened, so a
          // stylesheet failure returns before any output stream is opened here.
          xml = generateFo(filename);
          out = new FileOutputStream(outfile);
          driver = new Driver(
                    new InputSource(new StringReader(xml)),
                        out);
             driver.setRenderer(Driver.RENDER_PDF);
             driver.run();
         } catch (FOPException e) {
             throw new ConversionException("FOP problem: "+e.getMessage());
         } catch (IOException e) {
             throw new ConversionException("IO error: "+e.getMessage());
         } finally {
           if (out != null)
             try { out.close(); } catch (IOException e) {}
         }
  }

  /**
   . performs the actual conversion between image and FO.
   */
  public String generateFo(String filename) throws ConversionException {
    TransformerFactory tf;
    Transformer transformer;
    StringReader xmlsource;
    StringWriter writer;
    InputStream xslt = null;

    try {
      tf = TransformerFactory.newInstance();
      // The resource is loaded through the class loader, so the name is a classpath resource path,
      // not a file system path.
      xslt = getResource(getStylesheetResourceName());
      StreamSource source = new StreamSource(xslt);
      transformer = tf.newTransformer(source);

      // A single img element is the whole input document. The stylesheet wraps it into a printable
      // FO page.
      // The path is escaped for the attribute, so any character in it reaches the stylesheet.
      xmlsource = new StringReader("<img src=\"file:"+filename.replace("&", "&amp;")
                    .replace("<", "&lt;").replace("\"", "&quot;")+"\" />");
      writer = new StringWriter();

      transformer.transform(new StreamSource(xmlsource),
                              new StreamResult(writer));
      // The FO text is returned whole, and a new transformer is built on every call.
      return writer.toString();
    } catch (TransformerException e) {
      throw new ConversionException("couldn't generate FO: "+e.getMessage());
    } finally {
      if (xslt != null)
        try { xslt.close(); } catch (IOException e) {}
    }
  }

  private InputStream getResource(String name) {
    return getClass().getClassLoader().getResourceAsStream(name);
  }

  private String getStylesheetResourceName() {
      String name = getConfiguration().getDriverProperty(
                                       this.getFilterName(),
                                       PROP_STYLESHEET);
      return name == null ? DEFAULT_XSLT : name;
  }
}
