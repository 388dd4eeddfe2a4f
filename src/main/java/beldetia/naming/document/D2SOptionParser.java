/*
 * Turns a comma-separated option string into a D2S.Options object, starting from the defaults of a
 * fresh Options and applying each option in turn, so a later option overrides an earlier one that
 * sets the same field. Each option is matched case-insensitively and may carry a leading - to
 * switch it off or + to switch it on. Options not known here are offered to the name-to-structure
 * options before being reported as ignored. Page and context-radius values go through parseNumber,
 * which turns bad input into a RuntimeException naming the option.
 */
package beldetia.naming.document;

import beldetia.marvin.io.formats.name.NameImport;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.document.D2S.Options.OnOffDefault;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Logger;

public class D2SOptionParser {

  private static final Logger logger = LoggingUtil.getLogger(D2SOptionParser.class);

  /**
   * Null or empty input returns the defaults unchanged, and empty items between commas are
   * skipped; for example "osr,-clide" first sets Imago, OSRA and Clide On and then sets Clide Off
   * again.
   */
  public static D2S.Options parseOptions(String options) {
    D2S.Options opts = new D2S.Options();
    if (options != null && options.length() != 0) {
        for (String option : TextUtils.split(options, ',')) {
            if (option.length() != 0) {
                // The original spelling is kept for the ignore-file path, for error messages and
                // for the name-to-structure options.
                String orig = option;
                option = option.toLowerCase();
                // Without a sign an option counts as on, since the checks below use !minus; plus
                // only changes the outcome for ocr.
                boolean minus = false, plus = false;
                if (option.startsWith("-")) {
                    minus = true;
                    option = option.substring(1);
                } else if (option.startsWith("+")) {
                    plus = true;
                    option = option.substring(1);
                }
                // cas toggles CAS number recognition inside the name-to-structure options rather
                // than a field of Options itself.
                if (option.equals("cas")) {
                    opts.enableCAS(! minus);
                } else if (option.startsWith("smiles")) {
                    opts.enableSmiles = ! minus;
                } else if (option.equals("strictstructureformats")) {
                    opts.strictStructureFormats = ! minus;
                } else if (option.equals("noparabreak")) {
                    opts.noParaBreak = ! minus;
                } else if (option.startsWith("inchi")) {
                    opts.enableInChI = ! minus;
                } else if (option.equals("osr")) { // turn all OS recognition on/off
                    // osr sets all three recognisers together; a later clide, osra or imago option
                    // can then override one of them.
                    OnOffDefault enableState = minus ? OnOffDefault.Off : OnOffDefault.On;
                    opts.enableImago = enableState;
                    opts.enableOSRA  = enableState;
                    opts.enableClide = enableState;
                } else if (option.equals("clide")) { // turn on/off Clide
                    opts.enableClide = minus ? OnOffDefault.Off : OnOffDefault.On;
                } else if (option.startsWith("clidetimeout=")) { // how long is permitted for one Clide job
                    String timeoutString = option.substring("clidetimeout=".length());
                    // A non-integer value lets the NumberFormatException from Integer.parseInt
                    // leave parseOptions; the same holds for the OSRA and Imago timeouts and,
                    // through Double.parseDouble, for confidence.
                    opts.clideTimeout = Integer.parseInt(timeoutString);
                } else if (option.equals("osra")) { // turn on/off OSRA
                    opts.enableOSRA = minus ? OnOffDefault.Off : OnOffDefault.On;
                } else if (option.startsWith("osratimeout=")) { // how long is permitted for one OSRA job
                    String timeoutString = option.substring("osratimeout=".length());
                    opts.osraTimeout = Integer.parseInt(timeoutString);
                } else if (option.equals("imago")) { // turn on/off Imago
                    opts.enableImago = minus ? OnOffDefault.Off : OnOffDefault.On;
                } else if (option.startsWith("imagotimeout=")) { // how long is permitted for one Imago job
                    String timeoutString = option.substring("imagotimeout=".length());
                    opts.imagoTimeout = Integer.parseInt(timeoutString);
                } else if (option.equals("ocr")) { // turn on/off OCR
                    opts.enableOCR = minus ? OnOffDefault.Off : OnOffDefault.On;
                    // +ocr goes further than plain ocr: it also disables OLE handling and sets
                    // OSRA Off.
                    if (plus) {
                        opts.enableOle = false;
                        opts.enableOSRA = OnOffDefault.Off;
                    }
                } else if (option.equals("osrrendered")) { // turn on/off setting for OSRing on rendered PDF pages
                    opts.runOsrOnRenderedPDF = ! minus;
                } else if (option.startsWith("confidence=")) {
                    String scoreString = option.substring("confidence=".length());
                    opts.confidence = Double.parseDouble(scoreString);
                } else if (option.equals("filterosr")) {
                    opts.filterOSR = ! minus;
                } else if (option.equals("text")) {
                    opts.enableText = ! minus;
                } else if (option.equals("ole")) {
                    opts.enableOle = ! minus;
                } else if (option.equals("acronyms")) {
                    opts.enableAcronyms = ! minus;
                } else if (option.equals("vernacular")) {
                    opts.enableVernacular = ! minus;
                } else if (option.equals("substrates")) {
                    opts.enableSubstrates = ! minus;
                } else if (option.startsWith("ignore=")) {
                    String value = option.substring("ignore=".length());
                    if (opts.ignoreList == null) {
                        opts.ignoreList = new HashSet<String>();
                    }
                    if (value.startsWith("@")) {
                        // the file name is taken with its original case
                        String path = orig.substring(orig.indexOf('=') + 2);
                        try {
                            // Each line is lower-cased to match the lower-cased inline entries; a
                            // FileNotFoundException only logs a warning and leaves the list as it
                            // was.
                            for (String line : IO.readLines(new File(path))) {
                                opts.ignoreList.add(line.toLowerCase());
                            }
                        } catch (FileNotFoundException e) {
                            logger.warning(e.toString());
                        }
                    } else {
                        // Inline entries are separated by semicolons and are already lower-case,
                        // e.g. ignore=Water;Salt adds water and salt.
                        String[] parts = TextUtils.split(value, ';');
                        opts.ignoreList.addAll(Arrays.asList(parts));
                    }
                } else if (option.startsWith("contextradius=")) {
                    String radius = option.substring("contextradius=".length());
                    opts.contextRadius = parseNumber(radius, "context radius", orig);
                } else if (option.equals("contextindex")) {
                    opts.contextIndex = ! minus;
                } else if (option.startsWith("content-type=")) {
                    opts.contentType = option.substring("content-type=".length());
                } else if (option.equals("metadata")) {
                    opts.metadata = ! minus;
                } else if (option.equals("metadatamol")) {
                    opts.metadataMol = ! minus;
                } else if (option.startsWith("timeout=")) {
                    String seconds = option.substring("timeout=".length());
                    try {
                        // An unparsable value keeps the previous timeout, which is 0 (no limit) by
                        // default, and reports the bad value on stderr and in the log.
                        opts.timeout = Integer.parseInt(seconds);
                    } catch (NumberFormatException e) {
                        String msg = "Invalid timeout length: " + seconds;
                        System.err.println(msg);
                        logger.warning(msg);
                    }
                } else if (option.startsWith("insidetag=")) {
                    // The tag name passed on is the lower-cased text after the prefix.
                    opts.insideTag(option.substring("insideTag=".length()));
                } else if (option.startsWith("startpage=")) {
                    String page = option.substring("startpage=".length());
                    opts.setStartPage(parsePage(page, orig));
                } else if (option.startsWith("endpage=")) {
                    String page = option.substring("endpage=".length());
                    opts.setEndPage(parsePage(page, orig));
                } else if (option.startsWith("page=")) {
                    String page = option.substring("page=".length());
                    // A single page sets both bounds, e.g. page=3 limits parsing to pages 3
                    // through 3.
                    int p = parsePage(page, orig);
                    opts.setStartPage(p);
                    opts.setEndPage(p);
                } else if (option.equals("pdfboxcharpos")) {
                    opts.pdfboxCharPos = ! minus;
                } else if (option.equals("pdf2html")) {
                    opts.pdf2html = ! minus;
                } else if (option.equals("keepimages")) {
                    opts.keepImages = ! minus;
                } else if (option.equals("discover")) {
                    opts.discover = ! minus;
                } else if (option.equals("patentnumber")) {
                    opts.resolvePatentNumbers = ! minus;
                } else {
                    // The original text, sign and case included, goes to the name-to-structure
                    // option parser; only if it rejects the option is it reported as unknown.
                    if (NameImport.applyOption(orig, opts.n2sOptions)) {
                        // Applied as a name to structure option
                    } else {
                        System.err.println("Ignoring unknown option: " + orig);
                    }
                }
            }
        }
    }
    return opts;
  }

  private static int parsePage(String page, String option) {
      return parseNumber(page, "page number", option);
  }

  /**
   * Wraps NumberFormatException in a RuntimeException whose message names the option, e.g.
   * startpage=x gives "Invalid page number: x in option startpage=x".
   */
  private static int parseNumber(String number, String what, String orig) {
      try {
          return Integer.parseInt(number);
      } catch (NumberFormatException e) {
          throw new RuntimeException("Invalid " + what + ": " + number + " in option " + orig);
      }
  }
}
