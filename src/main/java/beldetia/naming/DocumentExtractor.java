/*
 * Reads a document from a file (optionally gzip-compressed), a URL, a reader, a string or a PDF,
 * splits it into words with a plain-text or HTML word reader, and feeds each word with its
 * character offset or line number to an Extractor that turns recognized names into molecules.
 * Pending results are pulled from the Extractor at each sentence marker, at each page marker and
 * on demand by getHits, which appends them to a list that grows across calls until clearHits. In
 * merge mode, repeated names share one Hit that holds all their positions. A source must be set by
 * a constructor or a Reader overload before processing. main is a command-line front end that
 * parses options, runs one pass and writes the hits as text, tab-separated SMILES, MRV or a count.
 */
package beldetia.naming;

import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.naming.document.D2S;
import beldetia.naming.document.Extractor;
import beldetia.naming.document.HTMLWordReader;
import beldetia.naming.document.WordReader;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Finds chemical entity names in text documents.
 */
public class DocumentExtractor {

	/**
	 * Set only by main here; when true, addHit folds hits with equal text into the first one.
	 */
	private boolean mergeMultipleHits = false;
	/**
	 * Wraps the byte stream only when its length is known and positive; otherwise it stays null
	 * and process makes no size estimate.
	 */
	private MonitorableInputStream in;
	private BufferedReader reader;
	private List<Hit> hits = new ArrayList<Hit>();
	Extractor ex = new Extractor(false, true, new D2S.Options());
	/**
	 * Static, so every instance shares it; when true, process hands the Extractor line numbers
	 * instead of character offsets, and getHits skips the name-offset adjustment.
	 */
	private static boolean countLines = false;
	/**
	 * Set by main from -encoding and read by printEncodingError; null means the platform default
	 * charset.
	 */
	private static String encoding;
	/**
	 * Page of the most recent page marker, copied into each Hit when it is created; -1 until a
	 * marker is seen.
	 */
	int pageNum = -1;
	
	/*
	 * Property to save the source document name/location info
	 */
	public static final String propertySourceDocument = "document";
	/*
	 * Property to save the page number in the source document
	 * where the structure was found.
	 */
	public static final String propertyPage = "page";
	
	public DocumentExtractor() { }

	public DocumentExtractor(File file) throws IOException {
		this(file, null);
	}
	
	public DocumentExtractor(File file, String enc) throws IOException {
		InputStream is = new FileInputStream(file);
		if(file.getName().endsWith(".gz")) {
			is = new GZIPInputStream(is);
		}
		setSource(file.length(), is, enc);
	}
	
	public DocumentExtractor(URL url) throws IOException {
		this(url.openConnection());
	}

	public DocumentExtractor(URLConnection uc) throws IOException {
		/*
		 * Determine charset
		 */
		String charset = "ISO-8859-1";
		String ct = uc.getContentType();
		if (ct != null) {
			int charsetIdx = ct.indexOf("charset=");
			if (charsetIdx != -1) {
				// Everything after charset= up to the end of the content type is taken, so
				// text/html; charset=UTF-8 gives UTF-8; with no content type or no charset,
				// ISO-8859-1 is used.
				charset = ct.substring(charsetIdx + 8);
			}
		}
		setSource(uc.getContentLength(), uc.getInputStream(), charset);
	}
	
	private void setSource(long length, InputStream is, String charset) throws UnsupportedEncodingException {
		InputStream ris = is;
		InputStreamReader isr;
		// A length of zero or less, as a URL connection reports when it doesn't know the length,
		// skips the monitor and leaves in null.
		if(length > 0) {
			ris = in = new MonitorableInputStream(ris, (int)length);
		}
		if(charset == null) {
			isr = new InputStreamReader(ris);
		} else {
			isr = new InputStreamReader(ris, charset);
		}
		reader = new BufferedReader(isr, 100);
	}
	
	public DocumentExtractor(Reader reader) {
		this.reader = new BufferedReader(reader);
	}
	
	public DocumentExtractor(String text) {
		// The monitor size is the UTF-8 byte count, not the character count, so progress estimates
		// scale bytes to characters.
		byte[] textBytes = text.getBytes(IO.UTF8);
		ByteArrayInputStream bais = new ByteArrayInputStream(textBytes);
		try {
			setSource(textBytes.length, bais, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 
	 * @param flag - if true look up CAS numbers
	 */
	public void setCasNumberLookup(boolean flag) {
		ex.options.enableCAS(flag);
	}
	
	/**
	 * 
	 * @param flag - whether single element names are accepted
	 */
	public void acceptElements(boolean flag) {
		ex.acceptElements(flag);
	}

	/**
	 * 
	 * @param flag - whether ion names are accepted
	 */
	public void acceptIons(boolean flag) {
		ex.acceptIons(flag);
	}

	/**
	 * 
	 * @param flag - whether generic names are accepted
	 */
	public void acceptGenericNames(boolean flag) {
		ex.acceptGenericNames(flag);
	}

	/**
	 * 
	 * @param flag - whether group names are converted
	 */
	public void acceptGroups(boolean flag) {
		ex.options.n2sOptions.convertGroups = flag;
	}

	private static void usage() {
		System.out.println("java "+DocumentExtractor.class.getName()+" [-xml] [-smiles|-mrv|-text] [-line|-char] [-o outputFile] inputFile");
	}

	public static void main(String[] args) {
		
		DocumentExtractor ex = null;
		
		InputStream is = null;
		String format = "text";
		encoding = null;
		OutputStream os = System.out;
		boolean xml = false;
		boolean mergeMultipleHits = false;
		boolean verbose = false;
		int i;
		ProgressListener pl=null;
		
		// Options are read until the first argument that doesn't start with - or is a lone -, so -
		// itself is taken as the input name and means standard input.
		for(i = 0; i < args.length; ) {
			// Interning lets the == comparisons below match the literal option names.
			String s = args[i].intern();
			if(!s.startsWith("-") || s.length() <= 1) {
				break;
			}
			i++;
			if(s.equals("-o")) {
				// -o also picks the format from the file extension; a later -smiles, -mrv or -text
				// overrides it, so the order of options matters.
				String outputFile = args[i++];
				try {
					os = new FileOutputStream(outputFile);
				} catch (IOException ex1) {
					System.err.println(ex1);
					System.exit(1);
				}
				if(outputFile.endsWith(".smi") || outputFile.endsWith(".cxsmi")) {
					format = "smiles";
				} else if(outputFile.endsWith(".mrv")) {
					format = "mrv";
				}
			} else if(s.equals("-line")) {
				countLines = true;
			} else if(s.equals("-char")) {
				countLines = false;
			} else if(s.equals("-smiles")) {
				format = "smiles";
			} else if(s=="-mrv") {
				format = "mrv";
			} else if(s.equals("-text")) {
				format = "text";
			} else if(s.equals("-count")) {
				format = "count";
			} else if(s=="-xml") {
				xml = true;
			} else if(s=="-merge") {
				mergeMultipleHits = true;
			} else if(s.equals("-encoding")) {
				encoding = args[i++];
			} else if (s.equals("-verbose")) {
				verbose = true;
			} else if(s=="-progress") {
				pl = new ProgressListener() {
					@Override
					public boolean progress(ProgressInfo pinfo) {
						System.out.println("PROGRESS: " + pinfo.getCharactersRead() + "/" + pinfo.getEstimatedTotalCharacters());
						return false;
					}
				};
			} else {
				System.err.println("Unknown argument: " + s);
				System.exit(1);
			}
		}
		
		// print message about default encoding of system if no encoding was specified
		if(encoding == null && verbose){
			System.out.println("Using system default encoding: " + Charset.defaultCharset().displayName());
		}
		
		// Exactly one argument must follow the options; none or several print usage and exit with
		// status 1.
		if(i == args.length - 1) {
			String infile = args[i];
			if(infile.equals("-")) {
				is = System.in;
			} else if(infile.startsWith("http://")) {
				try {
					ex = new DocumentExtractor(new URL(infile)); 
				} catch (IOException ex1) {
					System.err.println(ex1.getMessage());
					System.exit(1);
				}
			} else if(infile.endsWith(".pdf")) {
				File file = new File(infile);
				try {
					ex = DocumentExtractor.readPDF(file);
				} catch (IOException e) {
					System.err.println("Error while reading PDF file: " + e);
					System.exit(1);
				}
			} else { try {
				ex = new DocumentExtractor(new File(infile), encoding);
				} catch (UnsupportedEncodingException ex1) {
					
					System.err.println("The specified encoding is not supported: " + encoding);
					System.exit(1);
					
				} catch (IOException ex1) {
					System.err.println("Error reading file: " + infile);
					return;
				}
			}
		} else {
			usage();
			System.exit(1);
		}
		// ex is still null only when reading standard input, which is wrapped here with the
		// -encoding charset or the platform default.
		if(ex == null) {
			InputStreamReader isr = null;
			try {
				isr = (encoding == null ? new InputStreamReader(is) : new InputStreamReader(is, encoding));
			} catch (UnsupportedEncodingException ex1) {
				System.err.println("The specified encoding is not supported: " + encoding);
				System.exit(1);
			}
			ex = new DocumentExtractor(isr);
		}
		ex.mergeMultipleHits = mergeMultipleHits;
		ex.ex.dbg = verbose;
		try {
			if(xml) {
				// -xml selects the HTML word reader; any other input is split as plain text.
				ex.processHTML(pl);
			} else {
				ex.processPlainText(pl);
			}
		} catch (IOException ex1) {
			System.err.println("Error reading input: " + ex1);
		}
		// format only ever holds string literals, so == works here; any new format value must also
		// be a literal. The count goes to standard output even when -o is given.
		if(format == "count") {
			System.out.println(ex.getHits().size());
			return;
		}
		if(format=="mrv") {
			try {
				MolExporter me=new MolExporter(os, "mrv");
				for(Hit hit:ex.getHits()) {
					// Each structure carries its position string, which lists all positions in
					// merge mode, as the position property in the MRV output.
					hit.structure.setProperty("position", hit.getPositionsString());
					me.write(hit.structure);
				}
				me.close();
			} catch (IOException ex1) {
				System.err.println(ex1);
			}
			return;
		}
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(os));
		try {
			if(format == "text") {
				for(Hit hit:ex.getHits()) {
					try {
						pw.println(hit.position + ": " + hit.text + ": " + hit.structure.exportToFormat("cxsmiles"));
					} catch (IOException e) {
						System.err.println("Error exporting structure for '" + hit.text + "': " + e);
					}
				}
			} else {
				// Every format other than text reaches this branch, which in practice means
				// smiles: a header line, then SMILES, name and positions separated by tabs.
				pw.println("#SMILES\tName\t" + (countLines ? "Line" : "Character"));
				for(Hit hit : ex.getHits()) {
					try {
						pw.println((hit.structure.exportToFormat("cxsmiles")) + "\t" + hit.text + "\t" + hit.getPositionsString());
					} catch (IOException e) {
						System.err.println("Error exporting structure for '" + hit.text + "': " + e);
					}
				}
			}
		} finally {
			pw.close();
		}
	}
	
	/**
	 * Helper method for printing error/warning if the specified character encoding is invalid. 
	 * If no encoding was specified the system default is printed.
	 */
	public static void printEncodingError() {
		// Reports against the encoding last set by main, which is null unless -encoding was given.
		if(encoding == null) {
			System.err.println(
				"The data contains characters that are invalid in the system encoding (" + Charset.defaultCharset().displayName() + ").\n" +
				"You should specify the file's character encoding using \"-encoding ENCODING_NAME\" or fix the input."
			);
		} else {
			System.err.println(
				"The data contains characters that are invalid in the specified encoding (" + encoding + ").\n" +
				"You should specify the file's actual character encoding or fix the input."
			);
		}
	}
	
	public void processPlainText(Reader r) throws IOException {
		// Replaces any reader set by a constructor, so one instance can process several readers;
		// hits keep accumulating until clearHits.
		this.reader = new BufferedReader(r);
		processPlainText();
	}
	
	public void processPlainText() throws IOException {
		processPlainText((ProgressListener)null);
	}

	public void processPlainText(ProgressListener listener) throws IOException {
		if(reader == null) {
			// An Error, not an IOException, so callers that catch only IOException won't catch it.
			throw new Error("No document to read from. Use the appropriate constructor for the DocumentExtractor class");
		}
		process(new WordReader(reader), listener);
	}
	
	public void processHTML(Reader r) throws IOException {
		this.reader = new BufferedReader(r);
		processHTML();
	}
	
	public void processHTML() throws IOException {
		processHTML((ProgressListener)null);
	}

	public void processHTML(ProgressListener listener) throws IOException {
		if(reader == null) {
			throw new Error("No document to read from. Use the appropriate constructor for the DocumentExtractor class");
		}
		process(new HTMLWordReader(reader), listener);
	}
	
	private void process(WordReader wr, ProgressListener listener) throws IOException {
		// The license check runs before any word is read.
		LicenseHandler.getInstance().checkLicense("Document to Structure");
		
		String word;
		
		ProgressInfo pi = (listener == null ? null : new ProgressInfo());
		long previousPositionInSource = 0;
		long estimatedSourceSize = (in == null) ? -1 : in.getSize();
		while((word = wr.readWord()) != null) {
			// Identity comparison: only the marker object itself ends a sentence, and pending
			// Extractor results are then flushed into hits.
			if(word == WordReader.newSentenceMarker) {
				getHits();
				continue;
			}
			if(word.startsWith("<<PAGE")) {
				// Hits pending from the previous page are flushed before pageNum changes, so they
				// keep the old page number. The number is read from after <<PAGE up to the last
				// two characters, so <<PAGE12>> gives 12; the marker word then goes on to the
				// Extractor like any other word.
				getHits();
				pageNum = Integer.parseInt(word.substring("<<PAGE".length(), word.length() - 2));
			}
			// A line number goes in as a Long, so the extractor does not move it as a character
			// position.
			ex.putWord(word, countLines ? (Object) Long.valueOf(wr.getLine()) : wr.getWordStart());
			if(listener != null) {
				pi.wordsRead++;
				pi.charactersRead = wr.getCharacterPosition();
				pi.hitsFound = ex.hits.size();
				if(in != null) {
					// The estimate reaches pi only on a word after the byte position has moved, so
					// pi carries the value computed before that move.
					if(in.getPosition() != previousPositionInSource) {
						previousPositionInSource = in.getPosition();
						pi.estimatedTotalCharacters = estimatedSourceSize;
					}
					// Scales the source byte size by characters per byte read so far: with 1000
					// bytes in total, 200 read and 190 characters, the estimate is 950.
					estimatedSourceSize = (in.getSize() * pi.charactersRead) / in.getPosition();
				}
				// A listener returning true stops reading; the words read so far stay in the
				// Extractor, and getHits still returns their hits.
				if(listener.progress(pi)) {
					break;
				}
			}
		}
	}

	/**
	 * Runs the Extractor on everything still pending, converts each of its hits and then clears
	 * them, so each is converted only once; the returned list is the instance's own and keeps
	 * earlier hits.
	 */
	public List<Hit> getHits() {
		ex.processAll();
		for(Extractor.Token t:ex.hits) {
			Extractor.Hit hit = (Extractor.Hit)t;
			// value is what process passed to putWord: a word start offset, or a Long line number
			// when counting lines.
			int position = ((Number)hit.value).intValue();
			int nameStartInLineIdx = hit.text.indexOf(hit.name);
			// Adds the name's offset inside the matched text; a missing name (-1) or offset 0
			// leaves the position unchanged, and so does a line number.
			if(nameStartInLineIdx > 0 && !countLines) {
				// For matched text (aspirin) with name aspirin the index is 1, so a hit at 40 is
				// stored at 41.
				position += nameStartInLineIdx;
			}
			addHit(hit.name, hit.molecule, position);
		}
		ex.hits.clear();
		return hits;
	}
	
	private void addHit(String text, Molecule mol, int position) {
		if(!mergeMultipleHits) {
			hits.add(new Hit(text, mol, position));
		} else {
			// Linear search by exact name text: the first Hit with that name keeps its molecule,
			// position and page, and later ones only add their positions.
			for(Hit hit : hits) {
				if(hit.text.equals(text)) {
					hit.allPositions.add(position);
					return;
				}
			}
			Hit hit = new Hit(text, mol, position);
			// allPositions stays null outside merge mode, which is how getAllPositions and
			// getPositionsString tell the two modes apart.
			hit.allPositions = new IntVector();
			hit.allPositions.add(position);
			hits.add(hit);
		}
	}
	
	public void clearHits() {
		hits.clear();
	}
	
	/**
	 * Inner class, so each Hit reads its page from the enclosing extractor's pageNum when it is
	 * created.
	 */
	public class Hit {

		public final String text;
		public final Molecule structure;
		/**
		 * If mergeMultipleHits is false, this is the character offset of the occurrence.
		 * If mergeMultipleHits is true, this is the first occurrence.
		 */
		public final int position;
		/**
		 * Only set if mergeMultipleHits is true
		 */
		private IntVector allPositions;
		int pageNumber;
		
		Hit(String text, Molecule moledata, int position) {
			this.text = text;
			this.structure = moledata;
			this.position = position;
			this.pageNumber = pageNum;
		}
		
		/**
		 * Multiple positions are only returned if the MultipleHits option has been set.
		 * Returns null otherwise.
		 */
		public final int[] getAllPositions() {
			if(allPositions == null) {
				return null;
			}
			return allPositions.toArray();
		}
		
		/**
		 * If allPositions present then all positions, else position
		 */
		public String getPositionsString() {
			if(allPositions != null) {
				return allPositions.toString();
			}
			return Integer.toString(position);
		}
		
		public String toString() {
			return position + ":" + text + ":" + Util.getDictionarySmiles(structure);
		}
		
		/*
		 * Returns with the page number in the source document
		 */
		public int getPageNumber(){
			return pageNumber;
		}
	}
	
	/**
	 * Called once per word read when a listener is given; returning true stops processing.
	 */
	public static interface ProgressListener {
		public boolean progress(ProgressInfo pi);
	}
	
	public static class ProgressInfo implements Cloneable {
		int charactersRead;
		int wordsRead;
		int hitsFound;
		/**
		 * -1 means no estimate, and it stays so when the source length is unknown.
		 */
		long estimatedTotalCharacters = -1;

		public int getCharactersRead() {
			return charactersRead;
		}
		public int getWordsRead() {
			return wordsRead;
		}
		public int getHitsFound() {
			return hitsFound;
		}
		public long getEstimatedTotalCharacters() {
			if(estimatedTotalCharacters == -1) {
				return -1;
			} else {
				// Never less than the characters already read, so a low early estimate cannot fall
				// behind the actual progress.
				return Math.max(estimatedTotalCharacters, charactersRead);
			}
		}
	}
	
	public static DocumentExtractor readPDF(File file) throws IOException {
		// The file stream is buffered before it goes to PDFBridge, which returns the extractor for
		// the PDF.
		return PDFBridge.extractDocument(new BufferedInputStream(new FileInputStream(file)));
	}
	
	public static DocumentExtractor readPDF(InputStream is) throws IOException {
		return PDFBridge.extractDocument(is);
	}
	
}
