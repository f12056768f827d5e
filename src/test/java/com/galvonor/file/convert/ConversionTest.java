/*
 * Exercises the conversion library through JUnit: configuration read from a namespace, the
 * context's driver registry, the client's format queries, synchronous and asynchronous conversion,
 * claim and cancel. Most tests share one static context built from stubs.fileconvert. Tests that
 * need control over a driver build a fresh context with contextWith and register a TestFilter:
 * while its available flag is false its keys stay pending, and a set failure makes convert throw.
 * Helpers poll status, read streams as Latin-1 text, write temporary input files and look through
 * /proc/self/fd for handles left open, so those checks need Linux.
 */
package com.galvonor.file.convert;

import static com.galvonor.file.convert.ConversionConstants.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 *  Tests of the configuration, the context and the client's queries, synchronous and asynchronous
 *  conversions and cancel.
 */
public class ConversionTest {

  /**
   * A one-page XSL-FO document with a single block, the input the FO driver turns into a PDF.
   */
  static final String FO = "<?xml version=\"1.0\"?>"
    + "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:layout-master-set>"
    + "<fo:simple-page-master master-name=\"p\"><fo:region-body/></fo:simple-page-master>"
    + "</fo:layout-master-set><fo:page-sequence master-reference=\"p\">"
    + "<fo:flow flow-name=\"xsl-region-body\"><fo:block>Hello</fo:block></fo:flow>"
    + "</fo:page-sequence></fo:root>";

  /**
   * Created once when the class loads; ConverterTest reuses it through its static import of this
   * class.
   */
  static Conversion conversion = Conversion.createInstance(new ConversionConfiguration("stubs.fileconvert"));

  /** Polls the key's status until it leaves pending, for a minute at most. */
  static int waitFor(ConversionClient client, String key) throws Exception {
    // The status is read before the clock, so a status other than pending returns at once; at the
    // deadline the last pending status is returned rather than an error.
    long end = System.currentTimeMillis() + 60000;
    int status;
    while ((status = client.getStatus(key)) == STATUS_CONVERSION_PENDING && System.currentTimeMillis() < end)
      Thread.sleep(100);
    return status;
  }

  static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ConversionServerThread.copyStream(in, out);
    in.close();
    // ISO-8859-1 maps each byte to one char, so binary PDF output keeps its bytes and
    // startsWith("%PDF") can test the header.
    return out.toString("ISO-8859-1");
  }

  static ConversionInputSource source(String text, int type) {
    return new ConversionInputSource(new ByteArrayInputStream(text.getBytes()), type);
  }

  static File file(String suffix, byte [] data) throws IOException {
    File f = File.createTempFile("convert", suffix);
    // The file is removed when the JVM exits, not when the test ends.
    f.deleteOnExit();
    FileOutputStream out = new FileOutputStream(f);
    out.write(data);
    out.close();
    return f;
  }

  /** Whether this process holds f open, as Linux lists its open files under /proc/self/fd. */
  static boolean isOpen(File f) throws IOException {
    // Each entry is a link to a file this process holds open; its canonical path resolves the
    // link, so it matches f's canonical path exactly when f is open. Without /proc, listFiles
    // returns null and the loop throws.
    File [] fds = new File("/proc/self/fd").listFiles();
    for (int i = 0; i < fds.length; ++i)
      if (fds[i].getCanonicalPath().equals(f.getCanonicalPath())) return true;
    return false;
  }

  /** The key's file in the queue folder dir of the driver that converts type to PDF. */
  static File keyFile(Conversion context, int type, String dir, String key) {
    // Resolves the driver for type to PDF with getFilter, then asks the server thread to name the
    // key's file in that driver's folder.
    return context.getServerThread().nameFile(context.getFilter(type, FORMAT_ADOBE_PDF), dir, key);
  }

  /**
   *  A filter from TYPE, a format with no extension, to PDF that converts only while available, and
   *  records the keys it gets.
   */
  static class TestFilter extends ConversionFilterBase {
    static final int TYPE = 19999;
    /**
     * Volatile because the test thread sets it while conversion threads read it, as
     * cancelWithdrawsKeyNotStarted does.
     */
    volatile boolean available;
    RuntimeException failure;
    /**
     * Synchronized because convert adds to it on conversion threads while the test thread reads
     * it.
     */
    List converted = Collections.synchronizedList(new ArrayList());

    TestFilter(boolean available, RuntimeException failure) {
      // The input descriptor has a null extension, which the lookup by extension in
      // contextRegistersDrivers skips.
      super(new ConversionFormatDescriptor [] { new ConversionFormatDescriptor("test", TYPE, null) },
            new ConversionFormatDescriptor [] { new ConversionFormatDescriptor("PDF File", FORMAT_ADOBE_PDF, "pdf") });
      this.available = available;
      this.failure = failure;
    }

    public boolean available() {
      return available;
    }

    public void convert(File infile, File outfile, int outputFormatType) {
      // Records the input file's name; cancelWithdrawsKeyNotStarted compares these names with
      // keys.
      converted.add(infile.getName());
      // A thrown failure ends the key as failed, as convertSync reports in convertSyncErrors.
      if (failure != null) throw failure;
    }
  }

  /** A new context of stubs.fileconvert with filter registered under a name of its own. */
  static Conversion contextWith(TestFilter filter) throws ConversionException {
    Conversion context = Conversion.createInstance(new ConversionConfiguration("stubs.fileconvert"));
    // System.nanoTime() makes the name differ from one call to the next.
    context.registerFilter("test" + System.nanoTime(), filter);
    return context;
  }

  @Test
  public void configurationReadsNamespace() {
    ConversionConfiguration config = new ConversionConfiguration("stubs.fileconvert");
    assertEquals("target/fconvtmpdir", config.getWorkingDirectory());
    assertEquals(100, config.getNumberOfThreads());
    assertEquals(Arrays.asList(new String [] { "fop", "image", "postscript", "word", "excel", "powerpoint" }),
                 Arrays.asList(config.getDriverNames()));
    assertEquals("stubs/printtool", config.getDriverProperty("excel", "exe"));
    assertEquals(2, new ConversionConfiguration("testfileconvert").getNumberOfThreads());
    // With no namespace the defaults hold: the working directory is fconvtmpdir and six drivers
    // are named.
    ConversionConfiguration defaults = new ConversionConfiguration();
    assertEquals("fconvtmpdir", defaults.getWorkingDirectory());
    assertEquals(6, defaults.getDriverNames().length);
    // A namespace that can't be read keeps every default.
    assertEquals(0, new ConversionConfiguration("no.such.namespace").getDriverNames().length);
  }

  @Test
  public void contextRegistersDrivers() throws Exception {
    // All six drivers named in the configuration load into filters.
    assertEquals(6, Conversion.getInstance().getFilters().length);
    assertTrue(conversion.getFilter(FORMAT_MS_EXCEL, FORMAT_ADOBE_PDF) instanceof ExcelConverter);
    // getFilter returns null, not an exception, when no driver converts between the two formats.
    assertNull(conversion.getFilter(FORMAT_ADOBE_PDF, FORMAT_XML_FO));
    // The driver whose class can't be made is skipped.
    Conversion context = Conversion.createInstance(new ConversionConfiguration("testfileconvert"));
    // The testfileconvert namespace leaves three filters.
    assertEquals(3, context.getFilters().length);
    TestFilter filter = new TestFilter(true, null);
    context.registerFilter("added", filter);
    // registerFilter gives the filter the name it was registered under.
    assertEquals("added", filter.getFilterName());
    assertSame(filter, context.getFilter(TestFilter.TYPE, FORMAT_ADOBE_PDF));
    // A format with no extension is skipped when formats are looked up by extension.
    assertEquals(1, context.getOutputFormats("fo").length);
  }

  @Test
  public void formatQueries() throws Exception {
    ConversionClient client = Conversion.getNewClient(conversion);
    assertEquals(10, client.getInputFormats().length);
    assertEquals(FORMAT_IMAGE_GIF, client.getInputFormat("gif").getType());
    assertTrue(client.isSupported("ppt"));
    // "pdf" is only an output format, so it isn't supported as an input extension.
    assertFalse(client.isSupported("pdf"));
    assertTrue(client.isSupported(FORMAT_MS_RTF, FORMAT_ADOBE_PDF));
    assertFalse(client.isSupported(FORMAT_ADOBE_PDF, FORMAT_XML_FO));
    // A format with no conversion gives an empty array, not null.
    assertEquals(0, client.getOutputFormats(FORMAT_IMAGE_BMP).length);
    assertEquals("pdf", client.getOutputFormat(FORMAT_POSTSCRIPT, "pdf").getExtension());
    // An output format whose extension doesn't match gives null.
    assertNull(client.getOutputFormat(FORMAT_POSTSCRIPT, "ps"));
    ConversionInputSource doc = source("", FORMAT_MS_WORD);
    assertEquals("doc", client.getDocumentFormat(doc).getExtension());
    assertEquals("doc", conversion.getConversionFormat(doc).getExtension());
    assertNull(conversion.getConversionFormat(source("", FORMAT_IMAGE_BMP)));
    assertEquals(FORMAT_ADOBE_PDF, conversion.getOutputFormats("xls")[0].getType());
    FopConverter fop = (FopConverter) conversion.getFilter(FORMAT_XML_FO, FORMAT_ADOBE_PDF);
    assertTrue(fop.isDocumentSupported(source(FO, FORMAT_XML_FO)));
    assertFalse(fop.isDocumentSupported(doc));
  }

  @Test
  public void convertSyncFromStream() throws Exception {
    InputStream pdf = Conversion.getNewClient(conversion).convertSync(source(FO, FORMAT_XML_FO), FORMAT_ADOBE_PDF);
    assertTrue(read(pdf).startsWith("%PDF"));
  }

  /**
   * The timeout stops the test if a conversion never leaves pending.
   */
  @Test(timeout = 60000)
  public void convertSyncErrors() throws Exception {
    try {
      Conversion.getNewClient(conversion).convertSync(source("", FORMAT_ADOBE_PDF), FORMAT_XML_FO);
      fail("no driver converts PDF to FO");
    } catch (ConversionException e) {
    }
    // A conversion that throws ends failed instead of pending.
    TestFilter failing = new TestFilter(true, new RuntimeException("broken"));
    try {
      Conversion.getNewClient(contextWith(failing)).convertSync(source("", TestFilter.TYPE), FORMAT_ADOBE_PDF);
      fail("the conversion threw");
    } catch (ConversionException e) {
      // The exception's message ends with the key's final status code, here failed.
      assertTrue(e.getMessage().endsWith("" + STATUS_CONVERSION_FAILED));
    }
    // Past the time limit the key is cancelled: nothing of it is left to start.
    TestFilter idle = new TestFilter(false, null);
    Conversion context = contextWith(idle);
    try {
      // The idle filter is never available, so the time limit of 1 passes while the key is
      // pending.
      Conversion.getNewClient(context).convertSync(source("", TestFilter.TYPE), FORMAT_ADOBE_PDF, 1);
      fail("past the time limit");
    } catch (ConversionException e) {
      assertTrue(e.getMessage().endsWith("" + STATUS_CONVERSION_CANCELED));
    }
    // Cancellation removed the key: the server thread has it neither ready to start nor listed for
    // the filter.
    assertEquals(0, context.getServerThread().findReady(idle).length);
    assertEquals(0, context.getServerThread().getKeysForFilter(idle).length);
  }

  @Test
  public void convertAsyncAndClaimFromAnotherClient() throws Exception {
    ConversionClient client = Conversion.getNewClient(conversion);
    File fo = file(".fo", FO.getBytes());
    String key = client.convertAsync(new ConversionInputSource(fo, FORMAT_XML_FO), FORMAT_ADOBE_PDF);
    // The input file is already closed when convertAsync returns its key.
    assertFalse(isOpen(fo));
    assertEquals(STATUS_CONVERSION_FINISHED, waitFor(client, key));
    assertFalse(isOpen(keyFile(conversion, FORMAT_XML_FO, ConversionServerThread.DIR_INPUT, key)));
    assertFalse(isOpen(keyFile(conversion, FORMAT_XML_FO, ConversionServerThread.DIR_OUTPUT, key)));
    // Claiming needs only the key, so a client other than the one that submitted it can fetch the
    // result.
    assertTrue(read(Conversion.getNewClient(conversion).claim(key)).startsWith("%PDF"));
  }

  @Test
  public void asyncErrors() throws Exception {
    ConversionClient client = Conversion.getNewClient(contextWith(new TestFilter(false, null)));
    String key = client.convertAsync(source("", TestFilter.TYPE), FORMAT_ADOBE_PDF);
    // The unavailable filter keeps the key pending, so claim must fail.
    assertEquals(STATUS_CONVERSION_PENDING, client.getStatus(key));
    try {
      client.claim(key);
      fail("claimed before the conversion is done");
    } catch (ConversionException e) {
    }
    try {
      // getStatus throws, rather than returning a status, for a key that no registered filter
      // holds.
      client.getStatus("K-1-1-10010");
      fail("no filter holds the key");
    } catch (ConversionException e) {
    }
  }

  @Test
  public void cancelWithdrawsKeyNotStarted() throws Exception {
    TestFilter filter = new TestFilter(false, null);
    ConversionClient client = Conversion.getNewClient(contextWith(filter));
    String cancelled = client.convertAsync(source("", TestFilter.TYPE), FORMAT_ADOBE_PDF);
    // Cancelled while the filter is unavailable, so the key is withdrawn before it starts.
    client.cancel(cancelled);
    filter.available = true;
    // The scan that starts the next key would start the cancelled one too.
    String next = client.convertAsync(source("", TestFilter.TYPE), FORMAT_ADOBE_PDF);
    assertEquals(STATUS_CONVERSION_FINISHED, waitFor(client, next));
    // Only the second key reached convert, so the cancelled key was never started.
    assertEquals(Collections.singletonList(next), filter.converted);
  }
}
