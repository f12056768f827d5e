package com.galvonor.file.convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;

/**
. the ConversionServerThread class is responsible for scanning the input
. directories, starting conversions, and marshalling all the streams around.
 */
public class ConversionServerThread extends Thread {

  // some static constants controlling behaviour.

  /**
   * Each key moves through these directories: input holds the data, ready marks it queued, working
   * marks it claimed, and completed or failed records the result.
   */
  static final String DIR_INPUT = "input";
  static final String DIR_OUTPUT = "output";
  static final String DIR_READY = "ready";
  static final String DIR_WORKING = "working";
  static final String DIR_COMPLETED = "completed";
  static final String DIR_FAILED = "failed";

  // this is the time between scans of the file system
  // work directory for more input.
  static final int DELAY = 5000;
  /**
   * Wrap limit for the key counter, so the counter part of a key stays between 0 and 99999.
   */
  static final int COUNTMAX = 100000;

  private int              keycount;
  private Conversion       context;
  private int              maxtasks = 100;
  private int              curtasks = 0;

  /**
   * Daemon thread, so the endless scan loop never keeps the JVM alive on its own. A configured
   * thread count of zero or less becomes 1.
   */
  ConversionServerThread(Conversion factory) {
    setDaemon(true);
    this.context = factory;
    this.maxtasks = factory.getConfiguration().getNumberOfThreads();
    this.curtasks = 0;
    if (this.maxtasks <= 0)
      this.maxtasks = 1;

    // The counter starts at a random point so keys from separate runs in the same millisecond are
    // less likely to collide. The remainder is taken before abs, so the result stays within
    // 0..99999.
    keycount = Math.abs(new SecureRandom().nextInt() % COUNTMAX);
  }

  public void run() {
    while (true) {

      // go through all the drivers, and all possible wait tasks, and start
      // new tasks if available.

      ConversionFilter filters[] = context.getFilters();
      for (int i = 0; i < filters.length; ++i) {
        // get the ready items
        String keys[] = findReady(filters[i]);
        for (int j = 0; j < keys.length; ++j) {
          // A filter that reports itself unavailable stops dispatch of its remaining keys until
          // the next scan.
          if (!filters[i].available())
            break;
          // Only a key whose working marker this thread created gets a task, so a key is never
          // started twice.
          if (markWorking(filters[i], keys[j])) {
            // Blocks here while maxtasks tasks are running. The scan loop stalls until endTask
            // frees a slot.
            startTask();
            (
              new ConversionTask(this, filters[i], keys[j])
            ).start();
          }
        }
      }

      // take as much time as we have to, waiting to do it again.
      waitAWhile();
    }
  }

  private void waitAWhile() {
    try {
      sleep(DELAY);
    } catch (InterruptedException e) {
      // ignore
    }
  }

  void startTask() {
    // try to acquire a task.
    synchronized (this) {
      // A loop rather than a single if, because notifyAll wakes every waiter and the slot may
      // already be gone when this one runs.
      while (curtasks >= maxtasks) {
        try {
          wait();
        } catch (InterruptedException e) {
          /* ignore */
        }
      }
      curtasks++;
    }
  }

  void endTask() {
    synchronized (this) {
      // Called from each task's finally block, so a slot is returned even when the conversion
      // throws.
      curtasks--;
      notifyAll();
    }
  }

  static class ConversionTask extends Thread {
    ConversionFilter filter;
    String key;
    private final ConversionServerThread server;

    public ConversionTask(ConversionServerThread server, ConversionFilter filter, String key) {
      this.server = server;
      this.filter = filter;
      this.key = key;
    }

    public void run() {
      File      infile, outfile;

      try {
        infile = server.nameFile(filter, DIR_INPUT, key);
        outfile = server.nameFile(filter, DIR_OUTPUT, key);

        filter.convert(infile, outfile,
                            server.extractTypeFromKey(key));
        server.markDone(filter, key);
      } catch (Exception e) {
        // Any exception from the conversion marks the key failed, so it doesn't stay in progress.
        server.markFailed(filter, key);
      } finally {
        server.endTask();
      }
      // NYI - remove input file
    }

  }

  String[] getKeysForFilter(ConversionFilter driver) {
    File kids[] = nameDirectory(driver, DIR_INPUT).listFiles();
    if (kids == null)
      return new String[0];
    String results[] = new String[kids.length];

    for (int i = 0; i < kids.length; ++i) {
      results[i] = kids[i].getName();
    }
    return results;
  }

  // status codes: 20002 failed, 20001 completed, 20000 in progress,
  // 20004 unknown key.
  public int getStatus(ConversionFilter driver,
                       String key)
                            throws ConversionException {
    // Checked from the final states backwards, so a key with stale markers in several directories
    // reports its most advanced state.
    if (nameFile(driver, DIR_FAILED, key).exists())
      return ConversionConstants.STATUS_CONVERSION_FAILED;
    if (nameFile(driver, DIR_COMPLETED, key).exists())
      return ConversionConstants.STATUS_CONVERSION_FINISHED;
    if (nameFile(driver, DIR_WORKING, key).exists())
      return ConversionConstants.STATUS_CONVERSION_PENDING;
    if (nameFile(driver, DIR_READY, key).exists())
      return ConversionConstants.STATUS_CONVERSION_PENDING;
    if (nameFile(driver, DIR_INPUT, key).exists())
      return ConversionConstants.STATUS_CONVERSION_PENDING;
    return ConversionConstants.STATUS_CONVERSION_UNKNOWN;
  }

  public InputStream claim(ConversionFilter driver,
                           String key)
                                throws ConversionException {
    // The output is readable only once the completed marker exists. A file still being written is
    // never returned.
    if (!nameFile(driver, DIR_COMPLETED, key).exists())
      throw new ConversionException("conversion not complete");

    try {
      return new FileInputStream(nameFile(driver, DIR_OUTPUT, key));
    } catch (IOException e) {
      throw new ConversionException("problem accessing output file: " + e.getMessage());
    }
  }

  public void cancel(ConversionFilter driver,
                     String key) {
    // A key that has not started is withdrawn: without its ready marker the scan never starts it.
    // A key already working runs on.
    if (nameFile(driver, DIR_READY, key).delete())
      nameFile(driver, DIR_INPUT, key).delete();
  }

  // -- primitives for manipulating queue directories.
  // findReady, markReady, markWorking, markDone - these
  // all manipulate the directories in different ways.

  protected String[]  findReady(ConversionFilter driver) {
    File      kids[] = nameDirectory(driver, DIR_READY).listFiles();
    if (kids == null)
      return new String[0];

    String results[] = new String[kids.length];

    for (int i = 0; i < kids.length; ++i) {
      results[i] = kids[i].getName();
    }
    return results;
  }

  protected void markReady(ConversionFilter driver, 
                            String key) throws ConversionException {
    File      rfile = nameFile(driver, DIR_READY, key);

    try {
      // createNewFile returns false if the marker already exists, so queueing the same key twice
      // fails.
      if (!rfile.createNewFile())
         throw new ConversionException("Couldn't mark "+key+"as ready.");
    } catch (IOException e) {
      throw new ConversionException("Couldn't mark "+key+" as ready: "+
                                            e.getMessage());
    }
  }

  protected boolean markWorking(ConversionFilter driver, 
                            String key) {
    boolean   result = false;
    File      rfile = nameFile(driver, DIR_READY, key);
    File      wfile = nameFile(driver, DIR_WORKING, key);

    try {
      // The atomic create of the working marker is the claim. The ready marker is removed only
      // after the claim succeeds.
      result = wfile.createNewFile();
      if (result)
        rfile.delete();
    } catch (IOException e) {
      result = false;
    }
    return result;
  }

  protected void markDone(ConversionFilter driver, 
                          String key) throws ConversionException {
    File      done = nameFile(driver, DIR_COMPLETED, key);
    File      wfile = nameFile(driver, DIR_WORKING, key);

    try {
      // An existing completed marker is accepted, and the working marker is still removed.
      if (!done.createNewFile())
        /* ignore that */;
    } catch (IOException e) {
      throw new ConversionException("Couldn't mark "+key+" as done: "+
                                            e.getMessage());
    }
    wfile.delete();
  }

  protected void markFailed(ConversionFilter driver, String key) {
    File      failed = nameFile(driver, DIR_FAILED, key);
    File      wfile = nameFile(driver, DIR_WORKING, key);

    try {
      if (!failed.createNewFile())
        /* ignore that */;
    } catch (IOException e) {
      /*ignore */
    }
    wfile.delete();
  }

  void queue(ConversionFilter driver, String key, ConversionInputSource source)
                                            throws ConversionException {
    File      dest = nameFile(driver, DIR_INPUT, key);
    FileOutputStream fstream = null;
    InputStream istream = null;

    try {
      fstream = new FileOutputStream(dest);

      istream = getStream(source);
      copyStream(istream, fstream);
      // The stream is closed before markReady, so the input is fully flushed before the scan loop
      // can see the key. The second close in finally is then harmless.
      fstream.close();
      markReady(driver, key);
    } catch (IOException e) {
      throw new ConversionException("couldn't store input: "+e.getMessage());
    } finally {
      // A stream opened here from a file or URL is closed; a caller's own stream is left open.
      if (istream != null && istream != source.getStream())
        try { istream.close(); } catch (IOException er) { /* ignore */ }
      if (fstream != null) 
        try { fstream.close(); } catch (IOException er) { /* ignore */ }
    }
  }

  /**
   . converts from a ConversionInputSource to an InputStream.
   */
  private InputStream getStream(ConversionInputSource source)
     throws IOException, ConversionException {

     InputStream istream;
     File f;
     URL u;

     // Sources are tried in order: stream, then file, then URL. The first non-null one wins.
     istream = source.getStream();
     if (istream != null)
        return istream;
     else {
        f = source.getFile();
        if (f != null)
           return new FileInputStream(f);
        else {
           u = source.getURL();
           if (u != null) {
              return u.openStream();
           }
        }
     }
 
     throw new ConversionException("can't convert source - ");
  }

  public static void copyStream(InputStream in, OutputStream out)
                                throws IOException {
    byte[]    buf = new byte[8*1024];
    int nread;

     // Copies until read returns -1. A read of 0 would also end the copy early.
     while ((nread = in.read(buf)) > 0) {
        out.write(buf, 0, nread);
     }
  }

  // -- primitives for manipulating directory names.

  File getRoot(ConversionFilter driver) {
    String dirname = context.getConfiguration().getWorkingDirectory();
    File   rootdir = new File(dirname);
    return new File(rootdir, driver.getFilterName());
  }

  File nameDirectory(ConversionFilter driver, String type) {
    File   rootdir = getRoot(driver);
    File   result = new File(rootdir, type);
    // Creates the directory on every lookup, so callers never need to check that it exists.
    result.mkdirs();
    return result;
  }

  File nameFile(ConversionFilter driver, String type, String key) {
    File   dir = nameDirectory(driver, type);
    return new File(dir, key);
  }

  /**
   . generates a file key. The key can only be used for a single instance
   . of Conversion; keys from other instances might not yield unique
   . results.
   */
  synchronized String generateKey(int type) {
     int kc;

     synchronized(this) {
        // Wraps at COUNTMAX. Two keys can only repeat if 100000 are made in the same millisecond
        // with the same type. Example: K-1700000000000-42-10010.
        keycount = (keycount+1)%COUNTMAX;
        kc = keycount;
     }

     return "K-"+System.currentTimeMillis()+"-"+
                kc + "-" + type;
  }

  /** generate a numeric type code from an queue item key.
  . @param key a queue item key
  . @return a numeric type code, or -1.
  */
  int extractTypeFromKey(String key) {
    // The type is the text after the last dash. Example: "K-123-45-10010" gives 10010. Keys with
    // no dash or no number give -1.
    int pos = key.lastIndexOf('-');
    if (pos == -1)
      return -1;
    try {
      return Integer.parseInt(key.substring(pos+1));
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
