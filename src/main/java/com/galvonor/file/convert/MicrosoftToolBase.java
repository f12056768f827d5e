package com.galvonor.file.convert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
. a base class for conversion filters that need to use the
. Microsoft windows tools, such as Word, Excel and PowerPoint
. to perform their conversions.
*/
public abstract class MicrosoftToolBase extends ConversionFilterBase {

  /**
   * The external tool writes this exact line into its log once it has finished printing.
   */
  private static final String LASTPAGE = "%%[LastPage]%%";
  private static final int    LOG_DELAY = 1000; 

  /**
   . tell the toolbase how to find out the location of the executable.
  */
  abstract protected String getExecutable();

  abstract protected String getOutputDir();
  /**
   . creates a new MicrosoftToolBase, which serves as a base class for
   . all filters driven by Microsoft tools.
  */
  public MicrosoftToolBase(ConversionFormatDescriptor in[],
                     ConversionFormatDescriptor out[]) {
    super(in, out);
  }


  public boolean available() {
    return true;
  }

  public void convert(File infile, File outfile,
                          int outputFormatType)
                                            throws ConversionException {
    try {
        String[]        cmd;    

        // The tool receives only the input path. It writes its pdf and log into getOutputDir,
        // named after the input's stem.
        cmd = new String[]{ getExecutable(), 
                            infile.getCanonicalPath()
                            };

        Process proc = null;
        try {
          proc = runTool(cmd);
          // An interrupt stops the wait but conversion still goes on to poll the log.
          proc.waitFor();
        } catch (InterruptedException e) {
          /* what to do if we're interrupted?  */;
        }
    } catch (IOException e) {
        throw new ConversionException("IO error: "+e.getMessage());
    }
    File      dir = new File(getOutputDir());
    File      logfile = new File(dir, replaceExtension(infile.getName(), "log"));
    File      datafile = new File(dir, replaceExtension(infile.getName(), "pdf"));
    InputStream in = null;
    OutputStream out = null;

    try {
      // The pdf is copied only after the log shows LastPage, so a partial pdf is not picked up.
      if (!waitForLog(logfile))
         throw new ConversionException("log inconsistent");
      try {
        in = new FileInputStream(datafile);
        out = new FileOutputStream(outfile);
        ConversionServerThread.copyStream(in,out);
      } catch (IOException e) {
        throw new ConversionException("couldn't copy file");
      }
    } finally {
      if (in != null)
        try { in.close(); } catch (IOException e) {}
      if (out != null)
        try { out.close(); } catch (IOException e) {}
      // The tool's log and pdf are always deleted, on success or failure, so the next file with
      // the same stem starts clean.
      logfile.delete();
      datafile.delete();
    }
  }

  /**
   . generates a filename with the same stem but a different extension.
   */
  private String replaceExtension(String name, String ext) {
    // Only the last extension is replaced. Example: "a.b.doc" becomes "a.b.pdf", and "a" becomes
    // "a.pdf".
    int pos = name.lastIndexOf('.');
    if (pos != -1)
      name = name.substring(0, pos);
    return name+'.'+ext;
  }

  /**
   . waits up to 30 seconds for a file to appear, and then
   . waits for the file to contain "LastPage".
   */
  private boolean waitForLog(File log) {

    // wait a few seconds for the file to show up.
    // that's how long we'll wait.

    int count = 0;
    // Polls once per second, giving up after about 30 tries.
    while (true) {
      if (log.exists())
        break;
      ++count;
      if (count > 30)
        return false;
      try {
        Thread.sleep(LOG_DELAY);
      } catch (InterruptedException e) {
        return false;
      }
    }

    boolean seenlastpage = false;
    FileInputStream in = null;

    try {
        in = new FileInputStream(log);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = null;

        // At end of file it sleeps and reads again, following the log as it grows. It gives up
        // after about 30 seconds with no new line, or on an interrupt; only LASTPAGE succeeds.
        count = 0;
        while (true) {
            line = reader.readLine();
            if (line == null) {
                if (++count > 30)
                    return false;
                try {
                    Thread.sleep(LOG_DELAY);
                } catch (InterruptedException e) {
                    return false;
                }
            } else {
                count = 0;
                if (line.equals(LASTPAGE))
                   break;
            }
        }
        return true;
    } catch (IOException e) {
        return false;
    } finally {
        if (in != null)
            try {
                in.close();
            } catch (IOException ex) {
                /* ignore */;
            }
    }
  }
}
