package beldetia.naming.document;

import beldetia.formats.MolConverter;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.document.patent.PatentFetcher;
import beldetia.naming.document.patent.PatentNumber;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;

/**
 * Imports the molecules found in a document. The document is parsed by
 * Tika in a background thread, and the hits are handed over through a
 * queue.
 */
public class D2S implements MoleculeImporterIface, TikaParser.EventHandler {

  /**
   * Plain settings holder; the option string is turned into an instance by
   * D2SOptionParser.parseOptions, and D2S(String, Options) overwrites contentType on the instance
   * it is given.
   */
  public static class Options {
    public boolean enableSmiles = true;
    public boolean enableInChI = true;

    public OnOffDefault enableOSRA = OnOffDefault.Default;
    public OnOffDefault enableImago = OnOffDefault.Default;
    public OnOffDefault enableClide = OnOffDefault.Default;

    public OnOffDefault enableOCR = OnOffDefault.Default;

    /**
     * <p>Run OSR also on rendered PDF documents.
     */
    public boolean runOsrOnRenderedPDF = false;

    public boolean enableText = true;
    public boolean enableOle = true;

    /**
     * <p>By default, we do not look for chemical acronyms.
     */
    public boolean enableAcronyms = false;

    public boolean enableSubstrates = false;

    public boolean strictStructureFormats = false;

    public boolean enableVernacular = false;

    /**
     * <p>Defaults to 0.3.
     */
    public double confidence = 0.3;

    public boolean filterOSR = true;
    /**
     * The extreme int defaults leave the page range open until setStartPage or setEndPage is
     * called.
     */
    public int startPage = Integer.MIN_VALUE;
    public int endPage = Integer.MAX_VALUE;

    /**
     * <p>The Content-Type passed on to the parser.
     */
    public String contentType = null;

    public boolean metadata = false;
    public boolean metadataMol = false;

    /**
     * <p>The timeout length in seconds. Defaults to 0 (no limit).
     */
    public int timeout = 0;

    /**
     * <p>Maximum OSRA call time. Default is 20.
     */
    public int osraTimeout = 20;
    /**
     * <p>Maximum Imago call time. Default is 20.
     */
    public int imagoTimeout = 20;
    /**
     * Maximum Clide call time. Default is 20.
     */
    public int clideTimeout = 20;

    public boolean pdfboxCharPos = false;

    public boolean saveBytePosition = false;

    // Options for Name to Structure conversion
    public beldetia.naming.n2s.Options n2sOptions = new beldetia.naming.n2s.Options(
        null, false, true, 5, false, true);

    private String insideTag = null;
    public boolean keepImages = false;
    public int contextRadius = 40;
    public boolean contextIndex = false;
    public boolean discover = false;
    public HashSet<String> ignoreList = null;
    public boolean pdf2html = false;
    public boolean noParaBreak = false;
    public boolean resolvePatentNumbers = false;

    /**
     * Name-to-structure options start with element conversion at its default and CAS names and
     * numbers off.
     */
    public Options() {
        n2sOptions.convertElements = beldetia.naming.n2s.Options.OnOffDefault.Default;
        n2sOptions.casNames = false;
        n2sOptions.casNumbers = false;
    }

    /**
     * Only CAS numbers are toggled here; CAS names stay off.
     */
    public Options enableCAS(boolean on) {
        n2sOptions.casNumbers = on;
        return this;
    }

    /**
     * Sets the tag that textual parsing is restricted to.
     */
    public void insideTag(String s) {
        insideTag = s;
    }

    public String getInsideTag() {
        return insideTag;
    }

    public void setStartPage(int page) {
        startPage = page;
    }

    public void setEndPage(int page) {
        endPage = page;
    }

    public enum OnOffDefault {On, Off, Default}
  }

  /** Counter used to make unique names for parsing threads */
  private static AtomicInteger tikaThreadID = new AtomicInteger(0);

  /**
   * Time the parsing was started.
   */
  private long startTime;

  /**
   * Time the parsing has to be finished.
   */
  private long deadlineTime;

  /**
   * Identifier of the parser thread, used for logging only.
   */
  private String threadName;

  /**
   * Shared thread pool for executing the various parser tasks.
   * The threads are daemon threads, so they do not keep the JVM alive.
   */
  private static final ExecutorService pool = Executors.newCachedThreadPool(
      new ThreadFactory() {
          public Thread newThread(Runnable runnable) {
              Thread thread = new Thread(
                  runnable, "Tika thread " + tikaThreadID.incrementAndGet());
              thread.setDaemon(true);
              return thread;
          }
      });

  static int getAliveThreadCount() {
      // Approximate number of pool threads running a parse right now.
      return ((ThreadPoolExecutor) pool).getActiveCount();
  }

  /** Future object for the parser task */
  private Future<?> tikaThread;

  /** Queue of molecules already found by the Tika parser */
  private BlockingQueue<Molecule> hits = new ArrayBlockingQueue<Molecule>(100);

  /**
   * The next molecule to be returned from the {@link #read} method, or
   * a special marker indicating the end of the document.
   * {@code null} if the next hit or end of document has not yet been
   * determined.
   */
  private Molecule next;

  /**
   * Special molecule instance that is inserted into the {@link #hits}
   * queue to mark the end of the document currently being processed.
   */
  private static final Molecule endOfDocument = new Molecule();

  /**
   * If the parsing ends abnormally, {@code abortionCause} holds the
   * exception that aborted the parsing. Otherwise {@code abortionCause}
   * is {@code null}.
   */
  private Throwable abortionCause;

  /**
   * Special exception signalling that {@link D2S} should stop concluding
   * molecules from Tika parsing events, for example because the parser
   * thread was interrupted.
   */
  static class StopD2SException extends RuntimeException {

    StopD2SException(Exception e) {
        super(e);
    }
  }

  private static final Logger log =
      LoggingUtil.getLogger(D2S.class);

  /**
   * Creates a new document reader with default options.
   *
   * @param in the input stream that holds the document data
   */
  public D2S(InputStream in) {
      this(in, new Options());
  }

  public D2S(InputStream in, Options options) {
      this(in, new Metadata(), options);
  }

  public D2S(InputStream in, String options) {
      this(in, D2SOptionParser.parseOptions(options));
  }

  public D2S(String s) {
      this(s, new Options());
  }

  /**
   * The string is encoded as UTF-8, the metadata says so, and the content type is forced to
   * text/plain on the given options object.
   */
  public D2S(String s, Options options) {
      this(new ByteArrayInputStream(s.getBytes(IO.UTF8)),
           utf8(new Metadata()), textPlain(options));
  }

  private static Metadata utf8(Metadata metadata) {
      metadata.set(Metadata.CONTENT_ENCODING, IO.UTF8.name());
      return metadata;
  }

  private static Options textPlain(Options options) {
      options.contentType = "text/plain";
      return options;
  }

  private D2S(InputStream in, Metadata metadata, Options options) {
      metadata.set(Metadata.CONTENT_TYPE, options.contentType);

      LicenseHandler.getInstance().checkLicense("Document to Structure");
      threadName = "Tika thread";

      // Resolution comes before the MolInputStream check. A resolved patent becomes a
      // ByteArrayInputStream, so no path or encoding is passed on for it.
      if (options.resolvePatentNumbers) {
          in = resolvePatentNumbers(in);
      }

      // Pass on the path and encoding if it's a MolInputStream
      if (in instanceof MolInputStream) {
          MolInputStream min = (MolInputStream) in;
          String path = min.getPath();
          if (path != null) {
              metadata.add("resourceName", path);
              threadName += " for " + path;
          }
          if (min.getEncoding() != null) {
              metadata.add(Metadata.CONTENT_ENCODING, min.getEncoding().name());
          }
      }

      // Each reader occupies one pool thread until the parse ends or close cancels it.
      tikaThread = pool.submit(
              new TikaParser(in, metadata, this, options));

      // The clock starts only after the parser task is submitted, so the parser may already be
      // running.
      startTime = System.currentTimeMillis();
      // A timeout of 0 means the reader waits without limit. A negative value puts the deadline
      // before startTime, so the first read times out.
      if (options.timeout == 0) {
          deadlineTime = Long.MAX_VALUE;
      } else {
          // The timeout is in seconds and the deadline is in milliseconds; for example,
          // timeout=600 gives a deadline of startTime + 600000.
          deadlineTime = startTime + (options.timeout * 1000);
      }
  }

  /**
   * Checks if the input stream is of a patent number instead of a
   * regular document, and in that case resolves it to a patent
   * document in plain text form. If resolution fails or is not needed,
   * the original input stream is returned as-is.
   *
   * @param in input stream like {@code US7731782 B2} or
   *           {@code WO2013101679 A1}
   * @return input stream of the patent text, or the original stream
   */
  private InputStream resolvePatentNumbers(InputStream in) {
      if (! in.markSupported()) {
          return in; // If the stream can't be reset, it can't be parsed twice.
      }

      try {
          int n = in.available();
          // available() must report the whole input as 8 to 20 bytes; for example, "US7731782 B2"
          // is 12 bytes.
          if (8 <= n && n <= 20) { // strings of plausible patent number length?
              // The read limit equals the bytes read, so reset stays valid after the full read.
              in.mark(n);
              try {
                  byte[] buf = new byte[n];
                  int read = in.read(buf);
                  String s = new String(buf, 0, read, IO.ASCII);
                  PatentNumber pn = new PatentNumber(s);
                  if (! pn.hasValidSyntax()) {
                      return in; // Doesn't seem like a patent number
                  }
                  String text = PatentFetcher.fetch(pn);
                  return new ByteArrayInputStream(text.getBytes(IO.UTF8));
              } finally {
                  // Runs on every path, so a stream handed back unchanged starts again at its
                  // first byte.
                  in.reset();
              }
          } else {
              return in;
          }
      } catch (IOException e) { // available(), read() or reset() may throw IOException
          return in;
      }
  }

  /**
   * Called by the Tika parser when it finds a molecule.
   *
   * @param mol possible molecule to be passed on to the user
   */
  public void foundHit(Molecule mol) {
      try {
          // Blocks while 100 hits are queued, which holds the parser back until read drains the
          // queue. Cancelling through close interrupts this wait.
          hits.put(mol);
      } catch (InterruptedException e) {
          log.log(Level.FINE, "Interrupted " + Thread.currentThread().getName(), e);
          // The restored flag plus StopD2SException unwind the parser thread instead of letting it
          // continue.
          Thread.currentThread().interrupt(); // restore interrupt status
          throw new StopD2SException(e);
      }
  }

  /**
   * Called by the Tika parser when it's done with parsing the document.
   */
  public void endOfDocument() {
      foundHit(endOfDocument);
  }

  /**
   * Called by the Tika parser when it's unable to continue parsing the document.
   *
   * @param t exception that describes the encountered problem
   */
  public void abort(Throwable t) {
      // The cause is stored before the marker is queued. The queue hand-off makes it visible to
      // the reader once the marker is taken.
      abortionCause = t;
      endOfDocument();
  }

  /**
   * Checks whether there are more molecules waiting to be returned,
   * or the parsing has ended. If the internal {@code next} variable is
   * not null, then there already is another molecule waiting to be
   * returned. If that's the special {@code endOfDocument} object, then
   * the parsing has already ended and no more molecules are available
   * at this time. If {@code next} is {@code null}, then the
   * end-of-document marker has not yet been found and the question of
   * whether there is a next hit or not still undecided. This method
   * waits until the next hit or the end-of-document marker has been
   * found by the parser, or the parser times out. The waiting period is
   * taken into account from the total time available to the parser;
   * specifying {@code timeout=600} means that the parser has at most 10
   * minutes to return all molecules.
   *
   * @return {@code true} if there is another molecule waiting to be returned,
   *         {@code false} if the end of the document has been reached
   * @throws IOException if the parser times out or fails for some reason
   */
  private boolean hasNext() throws IOException {
      if (next == endOfDocument) {
          return false; // End-of-document marker found already
      } else if (next != null) {
          return true;  // Cached molecule available
      } else {
          try {
              // The wait uses what is left of the total budget, not a fresh timeout per call.
              long waitTime = deadlineTime - System.currentTimeMillis();
              if (waitTime > 0) {
                  next = hits.poll(waitTime, TimeUnit.MILLISECONDS);
              }
              // Polling empty-handed or having no time left both end here, with the elapsed
              // milliseconds. The parser task keeps running; only close cancels it.
              if (next == null) {
                  throw new TimeoutException(System.currentTimeMillis() - startTime);
              }
          } catch (InterruptedException e) {
              throw new IOException("d2s was interrupted", e);
          }
      }

      // If parsing aborted, throw the exception that caused the abortion
      if (abortionCause != null) {
          throw new IOException("Document parsing failed", abortionCause);
      }

      return next != endOfDocument;
  }

  /**
   * Returns the next molecule from the document, or {@code null}
   * when the end of the document is reached. Returns {@code null}
   * also if no molecules are found in the document.
   */
  public Molecule read() throws IOException {
      if (hasNext()) {
          Molecule mol = next;
          // Clearing next makes the following hasNext poll the queue. The cached end marker is
          // never cleared, so further reads return null without blocking.
          next = null;
          return mol;
      } else {
          return null;
      }
  }

  /**
   * Pull the plug on the Tika parser.
   */
  public void close() {
      log.fine("Interrupting " + threadName);
      // Interrupting the task makes a blocked put end through StopD2SException. A task that has
      // not started yet never runs. A reader waiting in read is not woken.
      tikaThread.cancel(true);
  }

  public static void main(String[] args) throws IOException {
      if (args.length > 0) {
          // The last argument is the file or directory; all earlier arguments are passed to
          // MolConverter unchanged.
          String file = args[args.length - 1];
          process(new File(file), args);
      }
  }

  private static void process(File file, String[] args) {
      if (file.isDirectory()) {
          processDirectory(file, args);
      } else {
          processFile(file, args);
      }
  }

  private static void processDirectory(File file, String[] args) {
      // listFiles returns null for an unreadable directory, which is then skipped.
      File[] list = file.listFiles();
      if (list != null) {
          for (File child : list) {
              process(child, args);
          }
      }
  }

  private static void processFile(File file, String[] args) {
      // Overwrites the shared array's last element, so each file reuses the same leading
      // arguments.
      args[args.length - 1] = file.getPath();
      try {
          MolConverter.mainWithoutExit(args);
      } catch (RuntimeException e) {
          e.printStackTrace();
          // Just continue with next one
      } catch (IOException e) {
          e.printStackTrace();
          // Just continue with next one
      }
  }
}
