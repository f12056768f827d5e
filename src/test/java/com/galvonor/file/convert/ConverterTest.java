/*
 * Runs each configured driver on real input through the shared context and one client. The convert
 * helper submits asynchronously, waits for finished, checks that the output file is closed and
 * returns the claimed result as Latin-1 text. Images are made with ImageIO; the office cases
 * depend on the configured print tool, whose output repeats the input, and officeToolFailures uses
 * the testfileconvert namespace to see conversions fail.
 */
package com.galvonor.file.convert;

import static com.galvonor.file.convert.ConversionConstants.*;
import static com.galvonor.file.convert.ConversionTest.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 *  Tests of the configured drivers, each through an asynchronous conversion to PDF.
 */
public class ConverterTest {

  static ConversionClient client = Conversion.getNewClient(conversion);

  static String convert(ConversionInputSource source) throws Exception {
    String key = client.convertAsync(source, FORMAT_ADOBE_PDF);
    assertEquals(STATUS_CONVERSION_FINISHED, waitFor(client, key));
    // The output file must be closed once the key is finished, before claim reads it.
    assertFalse(isOpen(keyFile(conversion, source.getType(), ConversionServerThread.DIR_OUTPUT, key)));
    return read(client.claim(key));
  }

  static File image(String format) throws Exception {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    // A 4x4 RGB image, all pixels zero, encoded in the requested format.
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), format, data);
    return file("." + format, data.toByteArray());
  }

  @Test
  public void foFromUrl() throws Exception {
    File fo = file(".fo", FO.getBytes());
    // A URL source; once the conversion is done the input file must not be held open.
    assertTrue(convert(new ConversionInputSource(fo.toURI().toURL(), FORMAT_XML_FO)).startsWith("%PDF"));
    assertFalse(isOpen(fo));
  }

  @Test
  public void jpegAndGif() throws Exception {
    String jpeg = convert(new ConversionInputSource(image("jpg"), FORMAT_IMAGE_JPEG));
    // "/Subtype /Image" shows the picture was embedded as an image object, not just a PDF written.
    assertTrue(jpeg.startsWith("%PDF") && jpeg.contains("/Subtype /Image"));
    String gif = convert(new ConversionInputSource(image("gif"), FORMAT_IMAGE_GIF));
    assertTrue(gif.startsWith("%PDF") && gif.contains("/Subtype /Image"));
  }

  @Test
  public void postscript() throws Exception {
    String ps = "%!PS\n72 720 moveto 200 720 lineto stroke showpage\n";
    assertTrue(convert(source(ps, FORMAT_POSTSCRIPT)).startsWith("%PDF"));
    // ps2pdf exits nonzero on an undefined operator.
    String key = client.convertAsync(source("%!PS\nnosuchoperator\n", FORMAT_POSTSCRIPT), FORMAT_ADOBE_PDF);
    // The failing program ends the key as failed rather than leaving it pending.
    assertEquals(STATUS_CONVERSION_FAILED, waitFor(client, key));
  }

  @Test
  public void officeDocuments() throws Exception {
    // The stand-in print tool hands the input's bytes back as the PDF.
    assertEquals("text", convert(source("text", FORMAT_TEXT_PLAIN)));
    assertEquals("sheet", convert(source("sheet", FORMAT_MS_EXCEL)));
    assertEquals("slides", convert(source("slides", FORMAT_MS_POWERPOINT)));
  }

  @Test
  public void officeToolFailures() throws Exception {
    ConversionClient broken = Conversion.getNewClient(
      Conversion.createInstance(new ConversionConfiguration("testfileconvert")));
    String key = broken.convertAsync(source("text", FORMAT_TEXT_PLAIN), FORMAT_ADOBE_PDF);
    // With this namespace the plain-text conversion through the print tool ends failed.
    assertEquals(STATUS_CONVERSION_FAILED, waitFor(broken, key));
    // A log that never shows the last page fails the conversion once it stops growing.
    key = broken.convertAsync(source("sheet", FORMAT_MS_EXCEL), FORMAT_ADOBE_PDF);
    // The log is named after the key under target/testconvert/print; the test creates it empty so
    // it never grows.
    File log = new File("target/testconvert/print", key + ".log");
    log.getParentFile().mkdirs();
    new FileOutputStream(log).close();
    assertEquals(STATUS_CONVERSION_FAILED, waitFor(broken, key));
  }
}
