/*
 * Converts one file to PDF from the command line: builds a conversion context from the namespace
 * in the first argument, takes a client of it, picks the input format from the file's extension,
 * converts synchronously and copies the returned stream to the path in the third argument.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import com.galvonor.file.convert.Conversion;
import com.galvonor.file.convert.ConversionClient;
import com.galvonor.file.convert.ConversionConfiguration;
import com.galvonor.file.convert.ConversionConstants;
import com.galvonor.file.convert.ConversionFormatDescriptor;
import com.galvonor.file.convert.ConversionInputSource;
import com.galvonor.file.convert.ConversionServerThread;

/**
 *  Example caller: converts one file to PDF.
 *  Usage: Convert namespace inputfile outputpdf
 */
public class Convert {

  public static void main(String [] args) throws Exception {
    Conversion conversion = Conversion.createInstance(new ConversionConfiguration(args[0]));
    ConversionClient client = Conversion.getNewClient(conversion);
    File infile = new File(args[1]);
    String name = infile.getName();
    // The input format is taken from the file's extension.
    ConversionFormatDescriptor format = client.getInputFormat(name.substring(name.lastIndexOf('.') + 1));
    // An unknown extension ends the program with a message and writes no output file.
    if (format == null) {
      System.out.println("no driver converts " + name);
      return;
    }
    InputStream in = client.convertSync(new ConversionInputSource(infile, format.getType()),
                                        ConversionConstants.FORMAT_ADOBE_PDF);
    OutputStream out = new FileOutputStream(args[2]);
    ConversionServerThread.copyStream(in, out);
    in.close();
    out.close();
    System.out.println("wrote " + args[2]);
  }
}
