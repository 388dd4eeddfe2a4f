package beldetia.naming.document;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.dictionaries.Blacklist;
import beldetia.marvin.io.formats.name.dictionaries.NameCategorizer;
import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.marvin.io.formats.name.nameimport.UnknownTokenException;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.LanguageRewriter;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.OcrCorrector;
import beldetia.naming.n2s.Options;
import beldetia.naming.n2s.PeptideConverter;
import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.TermDictionaryConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * This is the core of the 2D doc to structures converter.
 * Given a stream of tokens from d2s.Tokenizer it produces a stream
 * of molecules.
 * (Originally it parsed text from Name2Struc.)
 */
public class Extractor {
	static int calls = 0;
	public final D2S.Options options;

    boolean wantNonHits;
    boolean nonSeparatedToken = false;
    boolean correctOCRerrors;

    int lineNumber = 0;

    public ArrayList <Token> hits = new ArrayList <Token>();

    /**
     * N2S optimizes longest prefixes
     */
	private boolean optimizePrefixes = true;

    private LinkedList <String> words = new LinkedList <String> ();
    private LinkedList <Object> values = new LinkedList <Object> (); // contains the character index before the word

    private final static String hardDelims = "、和制备";
    private final static String delims = " \t\n\r\f\u00a0"+hardDelims;
    /**
     * The separator is compared by identity in process(), so a "¤" that comes from the text itself
     * never stops a scan.
     */
    private final static String hardSeparator = new String("¤");

    /**
     * We treat semicolons in a special way:
     * When there is a semicolon after a word, like in
     *  "acetone; sodium hydroxide",
     * we accept the first word if possible, but do not continue with the next one.
     * This way, "dyes; solvent green 1" works too.
     * The same for commas, when the second part is not a name.
     */
    private static Pattern wordSplitter = Pattern.compile("[;/·]");
    private boolean ignoreNext = false;

    String bestPrefixParsed = "";
    String lastPrefixParsed = "";

    private final static Pattern separators = Pattern.compile("[-,]");

    // distinct marker results of the name import, compared by identity
    private final static Molecule splitName;
	private final static Molecule commonWord;
	private final static Molecule prefix;
	static {
		Molecule marker = new Molecule();
		marker.add(new MolAtom(0));
		marker.add(new MolAtom(0));
		marker.add(new MolAtom(0));
		// The three markers are separate clones and are only ever compared with ==, so each one is
		// told apart by identity alone; they never reach the hit list as real structures.
		splitName = marker.cloneMolecule();
		commonWord = marker.cloneMolecule();
		prefix = marker.cloneMolecule();
	}

	private boolean acceptPlurals = true;

	static long totalTime = 0;

	public boolean dbg = false;

	private static final Logger logger = LoggingUtil.getLogger(Extractor.class);

    public Extractor(boolean _wantNonHits, boolean correctOCRerrors, D2S.Options options) {
        wantNonHits = _wantNonHits;
        this.correctOCRerrors = correctOCRerrors;
        this.options = options;
		// Plural forms are turned off when only specific names are wanted.
		acceptPlurals = !options.n2sOptions.specificOnly;
    }

    // fewer words are kept when N2S does not optimize prefixes
	private int windowLength() {
		return optimizePrefixes ? 30 : 3;
	}

    public void extract(Reader r) throws IOException {
        BufferedReader reader = new BufferedReader(r);
        String line;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            if (lineNumber % 100 == 0) {
                dbg(lineNumber + " lines processed");
            }
            putChunk(line);
        }
        processAll();
    }

    public void putChunk(String chunk) {
        StringTokenizer st = new StringTokenizer(chunk, delims);
        while (st.hasMoreElements()) {
            // -1 means no position is known, and process() then joins words with single spaces.
            putWord(st.nextToken(), -1);
        }
    }

	public static boolean isWhitespace(char ch) {
		return delims.indexOf(ch) != -1;
	}

    /**
     * This takes a String of an (arbitrarily long) running text.
     * Whitespace characters are punctiation that separates the words.
     * We split this input into words, and keep track of their offset in the row.
     */
    void putChunk(String chunk, int offset) {
        // The delimiters are returned as tokens so the character offset can be counted exactly.
        StringTokenizer st = new StringTokenizer(chunk, delims, true);
        while (st.hasMoreElements()) {
            String token = st.nextToken();
            if (token.length() == 1 && isWhitespace(token.charAt(0))) {
                offset++;
	            // A hard delimiter is stored as a word so that no phrase can run across it.
	            if (hardDelims.indexOf(token.charAt(0)) != -1) {
		            // a hard separator
		            words.addLast(hardSeparator);
		            // Hard separators carry a null value; process() breaks on them before any
		            // position is read.
		            values.addLast(null);
	            }
            } else {
                putWord(token, offset);
                offset += token.length();
            }
        }
    }

    public void putWord(String word, Object value) {
	    /**
	     * InChIs start with "InChI=" and have a lot of other comma, slash and semicolon-like characters.
	     * Words containing ampersands are not split either.
	     */
	    if (word.indexOf('&') != -1 || word.startsWith("InChI=")) {
		    putWordSplit(word, value);
		    return;
	    }

	    boolean slashAtEnd = false;
	    if (word.endsWith(";")) {
	        slashAtEnd = true;
	        // String.split drops trailing empty strings, so the "." is appended to keep a final
	        // element after the ";". Example: "acetone;" becomes "acetone;.", splitting to
	        // ["acetone", "."]; the ";" is emitted as a separator and the "." is skipped by the
	        // break below.
	        word = word + ".";
        }

	    String[] words;
	    if (options.strictStructureFormats) {
	    	words = new String[] { word };
	    } else {
	    	words = wordSplitter.split(word);
	    }

	    // pos ends up on the separator that follows words[i]. Example: for "a/b", after the first
	    // word pos = -1 + 1 + 1 = 1, and charAt(1) is '/'.
	    int pos = -1;
	    if (words.length > 1) {
		    // Stereo descriptors contain '/', so splitting is undone for the whole word.
		    if (word.contains("R/S") || word.contains("E/Z")) {
			    words = new String[] { word }; // undo splitting
		    }
	    }

	    for (int i = 0; i < words.length; i++) {
	        if (i > 0) {
	            // add a separator (register a delimiter that is not a separate token)
	            // this stuff sets the character index, so the length of the new word is
	            // not interesting here
	            processAll();
	            nonSeparatedToken = true;

                // The offset moves past the previous part, so the separator gets its own index,
                // and the next part's index is one further on.
                value = advance(value, words[i - 1].length());
	            putWordSplit(word.charAt(pos) + "", value); // add the separator
                value = advance(value, 1);
	        }

	        if (i == words.length - 1 && slashAtEnd) {
	            break; // special treatment for strings that end in semicolons
            }
            putWordSplit(words[i], value); // without using putWord recursion!

	        pos += words[i].length() + 1;
	    }
        nonSeparatedToken = false;
    }

	/**
	 * The value of a word that starts the given number of characters later. Only an Integer is a
	 * character position; no position (-1) and any other value, such as a line number, stay as
	 * they are.
	 */
	private static Object advance(Object value, int characters) {
		if (value instanceof Integer && !value.equals(-1)) {
			return (Integer) value + characters;
		}
		return value;
	}

	/**
	 * Adds a word (as it is) to the internal representation.
     */
	void putWordSplit(String word, Object value) {
		word = trimControlChars(word);
		if (word.length() == 0) {
			return;
		}
		// A lone ";" flushes the window both before and after it is stored, so it always stands in
		// a group by itself.
		if (";".equals(word)) {
			processAll();
		}

		words.addLast(word);
		values.addLast(value);

		// The window is scanned as soon as it is full; a shorter window is used when N2S does not
		// optimize prefixes.
		if (words.size() >= windowLength()) {
			process();
		}

		if (";".equals(word)) {
			processAll();
		}
	}

	/**
	 * Only trailing control characters are removed. A word made up only of control characters
	 * becomes "".
	 */
	private String trimControlChars(String word) {
		int i = word.length();
		while (--i >= 0) {
			int type = Character.getType(word.charAt(i));
			if (type != Character.CONTROL) {
				return word.substring(0, i + 1);
			}
		}
		return "";
	}

    public void processAll() {
        process(0);
    }

    void process(int max) {
        while (words.size() > max) {
            process();
        }
    }

    void addNonHit(String word) {
        if (!wantNonHits) {
            return;
        }
        hits.add(new Token(word, nonSeparatedToken));
    }

    /**
     * Adds the given input if as a result of it N2S returned {@code molecule}.
     * @param word the substring of the running text, unaltered
     * @param name trimmed, decoded, etc, to be parsed
     * @param molecule returned by N2S
     */
    void addHit(String word, String name, Molecule molecule, Object value) {
	    // A "match" property replaces both the reported text and the parsed name.
	    Object match = molecule.properties().getObject("match");
	    if (match != null) {
		    word = name = (String) match;
	    }

        if (dbg) {
            dbg("Hit: " + word + " @@ " + name + " -> " + Util.getDictionarySmiles(molecule));
        }
        hits.add(new Hit(word, nonSeparatedToken, name, molecule, value));
    }

    void process() {
		if (skipPathological()) {
			return;
		}

		String bestHit = null;
        int bestHitIndex = -1;
        Molecule molecule = null;
        String word = null; // the string we're processing. It may reach the best hit
        String trimmed = null; // the trimmed form of word
	    StringBuilder actualString = null; // the words as they appear in the text
	    boolean nextTokenIsStart = false; // previous token is '-' or similar delimiter
	    bestPrefixParsed = "";
        // Each pass grows a phrase one word at a time and keeps the longest prefix that converts.
        // word is the decoded text given to the parser, and actualString is the same span as it
        // appears in the text.
        for (int i = 0; i < words.size(); i++) {
	        if (ignoreNext) {
		        ignoreNext = false;
		        break;
	        }
            String token = words.get(i);
	        if (token == hardSeparator || isForbiddenWord(token)) {
		        break;
	        }

            /**
             * There are lots of substrates that have tautomers. Substrates are rarely referred to by their specific tautomers.
             * 'tyrosine reductase' is not referring to tyrosine enol, but to the same like '3,4-dihydroxyphenylalanine'.
             *
             * 'protease-activated receptor-1 4-mer' is just a mixture. Neither the whole string nor '4-mer' is converted to a structure.
             */
	        if (!options.enableSubstrates) {
		        if (token.startsWith("reductase") || token.startsWith("protease")) {
			        bestHit = null;
			        break;
		        }
	        }

	        String basicallyDecoded = Standardize.decodeHTML(token);
            if (word == null) {
	            actualString = new StringBuilder(token);
	            word = basicallyDecoded;
            } else {
	            int s = ((Number) values.get(0)).intValue();
	            int curP = ((Number) values.get(i)).intValue();
				if (s == -1 || curP - s < actualString.length()) {
					// No position information is given, or no character position (a line number).
					if (!nextTokenIsStart) {
						actualString.append(' ');
					}
				} else {
		            // The span is padded up to the offset difference, so the original spacing is
		            // kept. Example: with the first word at 10 and this one at 17, actualString is
		            // filled to 7 characters before the append.
		            int diff = curP - s;
		            while (actualString.length() < diff) {
			            actualString.append(' ');
		            }
				}

	            actualString.append(token);
                word += (nextTokenIsStart ? "" : " ") + basicallyDecoded;
            }
	        nextTokenIsStart = false;

	        String prevTrimmed = trimmed;
			trimmed = trimWord(word, false);

			if (trimmed.startsWith("- ")) {
				// a name must not start with a dangling hyphen
				break;
			}

            if (!trimmed.equals(prevTrimmed)) {
                /**
                 * We also rely on the hypothesis that OpticalActivity related sings (
                 * for example (R) and (S) or (d) and (l)
                 * are only the first or the last word of lines or words
                 * (trimmed actually block these characters only on the first or the last position of a word)
                 * and _never_ in the middle - so we don't rather not try them.
                 */
				lastPrefixParsed = null;
                // importName() resets nothing itself; lastPrefixParsed was set to null just above,
                // so after the call it holds only the longest prefix reported by this one import.
                Molecule candidate = importName(trimmed);
                if (dbg) {
                    debugResult(trimmed, candidate);
                }
                // A common word ends the phrase. A prefix word clears any earlier hit but lets the
                // phrase keep growing.
                if (candidate == commonWord || candidate == prefix) {
	                bestHit = null;
	                if (candidate != prefix) {
		                break;
	                }
	                continue;
                }

                if (lastPrefixParsed != null) {
	                // The reported prefix may start later in the phrase; the words before it are
	                // prepended so it can be compared with bestPrefixParsed over the same span.
	                int ai = word.indexOf(lastPrefixParsed);
	                if (ai > 0) {
		                lastPrefixParsed = word.substring(0, ai) + lastPrefixParsed;
	                }

                    if (!lastPrefixParsed.isEmpty() && lastPrefixParsed.equals(bestPrefixParsed)) {
                        // the longer text did not get parsed any further
                        break;
                    }

                    if (lastPrefixParsed.length() > bestPrefixParsed.length()) {
                        bestPrefixParsed = lastPrefixParsed;

						// An ambiguous candidate does not replace an unambiguous hit that is
						// already held.
						if (failed(candidate) || isNonAmbiguous(molecule) && !isNonAmbiguous(candidate)) { /* do not prefer rare interpretations */
							continue;
						}
                    }
                }
                if (candidate == null) {
                    if (rewriteColon()) {
                        word = null;
                        actualString = null;
                        // rewriteColon() has changed the first words, so the scan restarts; the
                        // loop increment brings i back to 0.
                        i = -1;
                        continue; // retry
                    }
	                // A trailing hyphen is dropped and the next word is joined with no space.
	                if (word.endsWith("-")) {
			            word = word.substring(0, word.length() - 1);
		                nextTokenIsStart = true;
	                } else if (optimizePrefixes && !token.equals("l")) {
                        break;
	                }
                } else if (candidate == splitName) {
	                // splitName is returned only for names ending in an unknown token followed by
	                // "-", so this removes that hyphen.
	                word = word.substring(0, word.length() - 1);
	                nextTokenIsStart = true;
                } else {
	                bestHit = actualString.toString();
	                bestHitIndex = i;
	                molecule = candidate;
	                // A hit that ends at a semicolon closes the phrase; its ";" is not part of the
	                // hit text.
	                if (trimmed.endsWith(";")) {
		                if (bestHit.endsWith(";")) { // we rely on that, see before processing
			                bestHit = bestHit.substring(0, bestHit.length() - 1);
		                }
		                break;
	                }
                }
            }
        }
        if (bestHit == null) {
            if (rewriteSeparators()) {
                return;
            }

	        String candidate = bestPrefixParsed;
	        if (options.discover) {
		        // In discover mode, an unparsed prefix longer than 20 characters that looks like a
		        // name is reported as an empty molecule of type "candidate", and exactly one word
		        // is consumed.
		        if (candidate.length() > 20 && NameCategorizer.looksLikeName(candidate)) {
			        words.removeFirst();
			        Object value = values.removeFirst();
			        molecule = new Molecule();
			        molecule.setName(bestPrefixParsed);
			        molecule.setProperty("type", "candidate");
			        addHit(bestPrefixParsed, bestPrefixParsed, molecule, value);
			        return;
		        }
	        }

            word = words.removeFirst();
	        // After "cyclic", the next call breaks at once, so the following word gets only the
	        // separator rewrites and no name parsing.
	        ignoreNext = word.equals("cyclic");
            addNonHit(word);
            values.removeFirst();
        } else {
	        int w = 0;
	        /*
	        test case
	        1. cycloheptatriene-building block number 2284
	        2. acetylsalicylic acid #423542
	        3. 108345-24
	        4. 123456-23
	        5. 58231-19
	        6. 4321-1
			 */
	        String withoutNumber = removeSuspiciousNumber(bestHit);
	        // A leading number such as "2284 acetone" is dropped if the rest converts on its own.
	        // The hit then takes the position of the second word (w = 1).
	        if (withoutNumber != null) {
		        String b = trimWord(withoutNumber, false);
		        Molecule withoutNumberHit = importName(b);
		        if (withoutNumberHit != null) {
			        molecule = withoutNumberHit;
					bestHit = b;
			        w = 1;
		        }
	        }
            addHit(bestHit, trimWord(bestHit, true), molecule, values.get(w));

            // remove them from the current group.
            // some remaining words may be used once again
            for (int i = 0; i <= bestHitIndex; i++) {
                words.removeFirst();
                values.removeFirst();
            }
        }
    }

	private boolean isForbiddenWord(String token) {
		if (token.equals("all")) {
			return true;
		}
		if (token.equals("but")) {
			return true;
		}
		return false;
	}

	private boolean isNonAmbiguous(Molecule molecule) {
		if (molecule == null) {
			return false;
		}
		Object ambiguous = molecule.properties().getObject("Ambiguous");
		if (ambiguous != null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the text after a leading run of digits, an optional letter and a space. Returns null
	 * when there is no leading digit, when the text is only that prefix, or when a " -" follows.
	 */
	private String removeSuspiciousNumber(String s) {
		int i = 0;
		while (true) {
			if (isDigit(s.charAt(i))) {
				i++;
				if (i == s.length()) {
					return null;
				}
			} else {
				break;
			}
		}
		if (i == 0) {
			return null;
		}
		if (Character.isLetter(s.charAt(i))) {
			i++;
			if (i == s.length()) {
				return null;
			}
		}
		if (s.charAt(i) == ' ') {
			if (i + 1 <= s.length() && s.charAt(i + 1) == '-') {
				return null;
			}
			return s.substring(i + 1);
		}
		return null;
	}

	private boolean isDigit(char ch) {
		return '0' <= ch && ch <= '9';
	}

	private boolean skipPathological() {
		return skipListOfNumbers();
	}

	/** Drops a leading run of more than three numbers. */
	private boolean skipListOfNumbers() {
		int i = 0;
		while (i < words.size() && isNumber(words.get(i))) {
			i++;
		}
		if (i <= 3) {
			return false;
		}
		for (int j = 0; j < i; j++) {
			words.removeFirst();
			values.removeFirst();
		}
		return true;
	}

	private boolean isNumber(String s) {
		int i = s.length();
		while (--i >= 0) {
			char ch = s.charAt(i);
			if (ch < '0' || '9' < ch) {
				return false;
			}
		}
		return true;
	}

	private boolean rewriteColon() {
		String str = words.get(0);
		int indexOfColon = str.indexOf(':');
		// Example: "HCl:water" at offset 5 becomes "HCl"@5, ":"@8 and "water"@9. A value that is no
		// character position stays as it is.
		if (indexOfColon > 0 && indexOfColon != str.length() - 1) { // ':' is at the middle of the word
			String firstPart = str.substring(0, indexOfColon);
			String secondPart = str.substring(indexOfColon + 1);
			words.set(0, firstPart);
			words.add(1, ":");
			words.add(2, secondPart);
			Object position = values.get(0);
			values.add(1, advance(position, firstPart.length()));
			values.add(2, advance(position, firstPart.length() + 1));
			return true;
		}
		return false;
	}

	private boolean rewriteSeparators() {
		// The order matters: the first rewrite that succeeds consumes the word. Only the
		// full-width comma is split with full name parsing.
		return rewriteSeparator(',') || rewriteSeparator('，', true) || rewriteSeparator('-') || rewriteBrackets();
	}

	private boolean rewriteBrackets() {
		String str = words.get(0);
		int l = str.length();
		if (str.charAt(l - 1) != ')') {
			return false;
		}
		int i = str.indexOf('(');
		if (i == -1) {
			return false;
		}
		String name = str.substring(i + 1, l - 1);
		Molecule bestHit = convertNonSystematicName(name);
		if (bestHit == null) {
			return false;
		}
		// The hit position points just after the '('.
		addHit(name, name, bestHit, advance(values.get(0), i + 1));
		words.removeFirst();
		values.removeFirst();
		return true;
	}

	private boolean rewriteSeparator(char delimiter) {
		return rewriteSeparator(delimiter, false);
	}

	private static boolean isTrailingWord(String lastPart) {
		return lastPart.endsWith("ed"); // other possibilities go here
	}

	private boolean rewriteSeparator(char delimiter, boolean tryHere) {
		String str = words.get(0);
		if (str.indexOf(delimiter) == -1) {
			return false;
		}
		String[] parts = TextUtils.split(str, delimiter);

		Object position = values.get(0);
		// For two parts where the second is a trailing word such as "based", only the first part
		// is imported, and the whole word is consumed.
		if (parts.length == 2 && isTrailingWord(parts[1])) {
			Molecule bestHit = importName(parts[0]);
			if (failed(bestHit) || (bestHit == commonWord || bestHit == prefix)) {
				bestHit = null;
			}
			if (bestHit != null) {
				addHit(parts[0], parts[0], bestHit, position);
				words.remove(0);
				values.remove(0);
				return true;
			}
			return false;
		}

		// A plain split is done only if every part is a non-systematic name or all lowercase a-z.
		if (!tryHere) {
			for (int i = 0; i < parts.length; i++) {
				String part = parts[i];
				if (!isNonSystematicName(part) && !lowercaseWord(part)) {
					return false;
				}
			}
		}

		String bestHit = null;
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (i > 0) {
				position = advance(position, parts[i - 1].length() + 1);
			}
			String trimmed = trimWord(part, false);


			Molecule molecule;
			if (tryHere) {
				molecule = importName(trimmed);
				if (failed(molecule) || (molecule == commonWord || molecule == prefix)) {
					molecule = null;
				}
			} else {
				molecule = convertNonSystematicName(trimmed);
			}
			if (molecule == null) {
				if (bestHit != null) {
					addNonHit(trimmed);
				}
				continue;
			}

			// On the first hit, the parts skipped before it are emitted as non-hits. After that,
			// each failing part is emitted right away.
			if (bestHit == null) {
				for (int j = 0; j < i; j++) {
					addNonHit(parts[j]);
				}
			}

			bestHit = part;

			molecule.setName(trimmed);
			addHit(trimmed, trimmed, molecule, position);
		}
		// If no part converts, the word stays in the window for the non-hit path.
		if (bestHit != null) {
			words.remove(0);
			values.remove(0);
		}
		return bestHit != null;
	}

	private boolean isNonSystematicName(String str) {
		return convertNonSystematicName(str) != null;
	}

	private Molecule convertNonSystematicName(String s) {
		if (s.length() == 0) {
			return null;
		}
		if (isCommonLanguageWord(s) != Blacklist.Status.Unknown) {
			return null;
		}

		// The options are cloned so the shared N2S options stay systematic.
		Options n2sOptions = options.n2sOptions.clone();
		n2sOptions.systematic = Boolean.FALSE;
		Molecule molecule;
		try {
			molecule = N2S.importName(s, n2sOptions, "");
		} catch (MolFormatException e) {
			molecule = null;
		}
		return molecule;
	}

	private boolean lowercaseWord(String part) {
		int i = part.length();
		while (--i >= 0) {
			char ch = part.charAt(i);
			if (ch < 'a' || 'z' < ch) {
				return false;
			}
		}
		return true;
	}

	void debugResult(String s, Molecule molecule) {
            String result;
            if (molecule == null) {
                result = "[NULL]";
            } else if (molecule == splitName) {
                result = "[SPLIT]";
            } else if (molecule == commonWord) {
                result = "[COMMON]";
            } else if (molecule == prefix) {
                result = "[PREFIX]";
            } else {
                result = Util.getDictionarySmiles(molecule);
            }

	        result = result + " Best prefix parsed: '" + bestPrefixParsed + "'" +
                    "\tLast Prefix parsed: '" + lastPrefixParsed + "'";

            dbg(s + " -> " + result);
        }

	/**
	 * Tells whether the given text would be converted to a structure.
	 */
	public boolean wouldConvert(String s) {
        Molecule test = importName(s);
        return test != null && test != splitName;
	}

    Molecule importName(String s) {
	    Molecule molecule = importRawName(s);

	    /**
	     * Plural forms: try again without the trailing 's'
	     */
	    if (acceptPlurals && molecule == null && s.length() > 0 && s.charAt(s.length() - 1) == 's'
			    && isCommonLanguageWord(s) == Blacklist.Status.Unknown && !doNotRemoveS(s)) {
		    s = s.substring(0, s.length() - 1);
		    if (!s.endsWith("s")) { // not for words ending in "ss"
				molecule = importRawName(s);
			}
	    }
	    return molecule;
    }

	private boolean doNotRemoveS(String s) {
		if (s.endsWith("leads")) {
			return true;
		}
		if (s.endsWith("oxides")) {
			return true;
		}
		return false;
	}

	public void acceptElements(boolean elements) {
		options.n2sOptions.convertElements = Options.OnOffDefault.create(elements);
	}

	public void acceptIons(boolean ions) {
		options.n2sOptions.convertIons = ions;
	}

	public void acceptGenericNames(boolean toggle) {
		options.enableVernacular = toggle;
	}

	public void acceptPlurals(boolean toggle) {
		acceptPlurals = toggle;
	}

	private Molecule importRawName(String originalName ) {
		try {
			if (options.enableInChI) {
				if (originalName.startsWith("InChI=")) {
					Molecule importMol = MolImporter.importMol(originalName, "inchi");
					if (importMol != null) {
						importMol.setName(originalName);
						importMol.properties().setString("type", "InChI");
					}
					return importMol;
				}
			}

			/**
			 * Does it look like a SMILES string?
			 */
			if (!options.n2sOptions.exemplified && ProbableSmilesRecognizer.recognizeSmiles(originalName, options)) {
                Molecule m = MolImporter.importMol(originalName, "smiles");
                if (m != null && m.getAtomCount() == 1 && m.isQuery()) { /* 'b' */
					m = null;
				}
                if (m != null) {
                	m.setName(originalName);
					m.properties().setString("type", "smiles");
				}
                return m;
			}
		} catch (MolFormatException e) {
			return null;
		}

		// OCR pass 1 always rewrites the name; passes 2 and 3 run only while nothing has
		// converted. Pass 2 keeps its rewrite, and pass 3 starts from it.
		if (correctOCRerrors) {
			String corrected = OcrCorrector.correctOCRerrors(originalName);
			if (!originalName.equals(corrected)) {
				dbg("\tCorrected name pass 1: " + corrected);
			}
			originalName = corrected;
		}

		Molecule bestHit = importRawNameNoCorrect(originalName);
		if (failed(bestHit)) {
			if (correctOCRerrors) {
				String name2 = OcrCorrector.correctOCRerrorsStage2(originalName);
				if (!originalName.equals(name2)) {
					dbg("\tCorrected name pass 2: " + name2);
					originalName = name2;
					bestHit = improve(bestHit, importRawNameNoCorrect(originalName));
				}
			}
		}
		if (failed(bestHit)) {
			if (correctOCRerrors) {
				String name3 = OcrCorrector.correctOCRerrorsStage3(originalName);
				if (!originalName.equals(name3)) {
					dbg("\tCorrected name pass 3: " + name3);
					bestHit = improve(bestHit, importRawNameNoCorrect(name3));
				}
			}
		}

		return bestHit;
	}

	private boolean failed(Molecule molecule) {
		return molecule == null;
	}

	/**
	 * Chooses between the results of the uncorrected and the corrected name.
	 *
	 * @param molecule non-corrected
	 * @param molecule2 corrected
	 */
	private Molecule improve(Molecule molecule, Molecule molecule2) {
		// failed() means null, so the corrected result wins whenever it exists.
		if (!failed(molecule2)) {
			return molecule2;
		}
		if (molecule2 == null) {
			return molecule;
		}
		return molecule2;
	}

	private Molecule importRawNameNoCorrect(String originalName) {
		// Blacklisted words return the shared markers without calling N2S.
		switch (isCommonLanguageWord(originalName)) {
		case CommonWord:
			return commonWord;
		case Prefix:
			return prefix;
		}

		Molecule hit = null;
		try {
			calls++;
	        try {
		    	hit = N2S.importName(originalName, options.n2sOptions, "");

				/**
				 * Names ending in a generic word like ' group' or ' radical' are filtered out.
				 */
				if (hit != null && filterOut(originalName)) {
					hit = null;
				}
				if (hit != null && hit.properties().get("Ambiguous") != null) {
					// An ambiguous hit is hidden when a single letter stands apart at the start or
					// at the end of the name, as in "A ..." or "... B"; that takes three characters.
					if (originalName.length() > 2 && isLetter(originalName.charAt(0)) &&
							(originalName.charAt(1) == ' ' || originalName.charAt(originalName.length() - 2) == ' ' || (originalName.charAt(1) == '-' && originalName.charAt(2) == ' '))) {
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("Hiding bogus hit: " + originalName);
						}
						hit = null;

						/**
						 * The hit is hidden, but the name is still registered as a parsed prefix.
						 */
						if (originalName.charAt(originalName.length() - 2) == ' ') {
							prefixParsed(englishName(originalName));
						}

					}
				}

				if (!failed(hit)) {
					prefixParsed(englishName(originalName));
				}
		        return hit;
	        } finally {
		        // This runs in finally, so the window length keeps following the N2S state even
		        // when the import throws.
		        optimizePrefixes = N2S.getState().optimizingPrefixes;
	        }
        } catch (NamePrefixException e) {
			prefixParsed(e.getPrefix());
            return null;
        } catch (NameFormatException.FilteredCase fc) {
	        prefixParsed(originalName);
	        return null;
        } catch (UnknownTokenException e) {
			prefixParsed(e.getPrefix());
			// An unknown token that is directly followed by a trailing hyphen marks a name split
			// across words; the caller drops the hyphen and joins the next word.
			if (originalName.endsWith(e.getUnknownToken() + "-")) {
				return splitName;
			}
			return null;
        } catch (beldetia.naming.n2s.UnknownTokenException e) {
			prefixParsed(e.getPrefix());
			if (originalName.endsWith(e.getUnknownToken() + "-")) {
				return splitName;
			}
			return null;
		} catch (MolFormatException e) {
			return null;
        }
	}

	private boolean filterOut(String s) {
		// Example: for "alkanol radicals", l = 1 and " radical" is looked for at offset 16 - 8 - 1
		// = 7.
		int l = s.endsWith("s") ? 1 : 0; // 'alkanol radicals'
		if (endsWith(s, " group", l)) {
			return true;
		}
		if (endsWith(s, " radical", l)) {
			return true;
		}
		if (endsWith(s, " atom", l)) {
			return true;
		}
		if (endsWith(s, " ion", l)) {
			return true;
		}
		if (endsWith(s, " residue", l)) {
			return true;
		}
		return false;
	}

	private boolean endsWith(String str, String phrase, int tail) {
		// A negative offset makes startsWith return false, so short strings never match.
		return str.startsWith(phrase, str.length() - phrase.length() - tail);
	}

	private boolean isLetter(char ch) {
		return 'a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z';
	}

	private String englishName(String s) {
		String prefixParsed = N2S.getState().englishName;
		if (prefixParsed == null) {
			prefixParsed = s;
		}
		return prefixParsed;
	}

	private void prefixParsed(String prefixParsed) {
		if (prefixParsed == null) {
			return;
		}
		// Very short English words are never recorded as parsed prefixes.
		if (prefixParsed.equals("a") || prefixParsed.equals("an") || prefixParsed.equals("in") || prefixParsed.equals("o") || prefixParsed.equals("one") || prefixParsed.equals("the")) {
			return;
		}

		// Only a longer prefix replaces the current one.
		if (lastPrefixParsed == null || prefixParsed.length() > lastPrefixParsed.length()) {
			lastPrefixParsed = prefixParsed;
			dbg("\tPrefixParsed=" + prefixParsed);
		}
	}

	Molecule importRawNameTimed(String name) {
		long startTimestamp = System.currentTimeMillis();
		Molecule molecule = importRawName(name);
		long diff = System.currentTimeMillis() - startTimestamp;
		totalTime += diff;
		System.err.println(diff + "ms\t importing: " + name + "\t total: " + totalTime + "ms");
		return molecule;
	}

	public static String trimWord(String str, boolean dontRemoveSpaces) {
		boolean chinese = isChinese(str);
		if (chinese) {
			str = LanguageRewriter.findChineseNamePart(str);
			if (str == null) {
				return "";
			}
			if (!dontRemoveSpaces) {
				str = str.replace(" ", "");
			}
		}

		while (str.length() > 0) {
			char ch = str.charAt(str.length() - 1);
			if (ch == ',' || ch == '.' || ch == '。' || ch == '，' || ch == '®' ||
					ch == '™' || ch == '?' || ch == '!' || ch == ':' || ch == '\n' || ch <= ' ') {
				str = str.substring(0, str.length() - 1);
			} else {
				break;
			}
		}

		if (str.length() > 2) {
			char first = str.charAt(0);
			char last = str.charAt(str.length() - 1);
			// A matching outer pair is removed and trimming starts again on the inner text.
			if (pair(first, last)) { /* 71222-52-2, 'E 233': (5,5'-dimethyltetralin-1,1'-ylidene)dihydrazone */
				str = str.substring(1, str.length() - 1).trim();
				return trimWord(str, dontRemoveSpaces);
			}

			// A single unbalanced bracket or opening quote is removed from one end.
			if (last == ')' && str.indexOf('(') == -1) str = str.substring(0, str.length() - 1).trim();
			else if (last == ']' && str.indexOf('[') == -1) str = str.substring(0, str.length() - 1).trim();
			else if (last == '}' && str.indexOf('{') == -1) str = str.substring(0, str.length() - 1).trim();
			else if (first == '(' && str.indexOf(')') == -1) str = str.substring(1).trim();
			else if (first == '[' && str.indexOf(']') == -1) str = str.substring(1).trim();
			else if (first == '{' && str.indexOf('}') == -1) str = str.substring(1).trim();
			else if (first == '“') str = str.substring(1).trim();
		}

		// The semicolon is kept when the text contains '&', since it may end an HTML entity.
		if (str.endsWith(";") && str.indexOf('&') == -1) {
			/**
			 * A trailing semicolon is dropped unless the word may contain an HTML entity.
			 */
			str = str.substring(0, str.length() - 1);
		}

		if (str.endsWith(")")) {
			if (str.endsWith("(R)")) { // eezetimib
				str = str.substring(0, str.length() - 3);
			} else if (str.endsWith("(TM)")) { // ('Andrimax(TM)')
				str = str.substring(0, str.length() - 4);
			}
		}

		return trimAminoAcidResidueNumber(str).trim();
	}

	/**
	 * Brackets around a trailing number are removed first. Example: "Ala-12" has length 6;
	 * stripping "12" and the hyphen leaves "Ala", which is returned if it is an amino acid. When
	 * fewer than 3 characters would remain, the original is returned.
	 */
	private static String trimAminoAcidResidueNumber(String original) {
		String s = original;
		if (s.endsWith(")")) {
			int lastIndexOf = s.lastIndexOf("(");
			if (lastIndexOf > 0) {
				s = s.substring(0, lastIndexOf) + s.substring(lastIndexOf + 1, s.length() - 1);
			}
		}
		int l = s.length();
		if (4 <= l && l <= 7) {
			/* strip the trailing residue number */
			while (Util.isDigit(s.charAt(l - 1))) {
				l--;
				if (l < 3) {
					return original;
				}
			}
			if (s.charAt(l - 1) == '-') {
				l--;
			}
			String subsequence = s.substring(0, l);
			if (PeptideConverter.isAminoAcid(subsequence)) {
				return subsequence;
			}
		}
		return original;
	}

	private static boolean isChinese(String str) {
		// Only the character '基' marks text as Chinese.
		return str.indexOf('基') != -1;
	}

	/**
	 * Whether the two characters form a matching pair of brackets or quotes.
	 */
	static boolean pair(char open, char close) {
		if (open == '(' && close == ')') {
			return true;
		}
		if (open == close) {
			if (open == '\'' || open == '"') {
				return true;
			}
		}
		if (open == '“' && close == '”') {
			return true;
		}
		return false;
	}

	void dbg(String string) {
        if (dbg) {
            System.err.println("DBG: " + string);
        }
    }

    public static void main(String[] args) throws IOException {
        String string = "Paracetamol\u00a0Solubilised\u00a0Paediatric\u00a0drops";
        Extractor extractor = new Extractor(false, true, new D2S.Options());
        extractor.dbg = true;
        extractor.extract(new StringReader(string));
    }

    public static class Token {
        public final String text;
	    public final boolean nonSeparatedToken;
        Token(String text, boolean nonSeparatedToken) {
            this.text = text;
	        this.nonSeparatedToken = nonSeparatedToken;
        }
    }

    public static class Hit extends Token {
	    public final String name; // the string used to create the molecule

	    public final Molecule molecule;
	    public final Object value;

	    Hit(String text, boolean nonSeparatedToken, String name, Molecule molecule, Object value) {
            super(text, nonSeparatedToken);
            this.name = name;
            this.molecule = molecule;
            this.value = value;
        }

        @Override
        public String toString() {
	        return text + ": " + molecule.toFormat("cxsmiles:u");
        }
    }

	/**
	 * Unknown means not blacklisted.
	 */
	public Blacklist.Status isCommonLanguageWord(String s) {
		if (options.n2sOptions.termDictionary != null) {
			try {
				// A term that the term dictionary converts is never treated as blacklisted. A
				// dictionary error falls back to the blacklist.
				if (TermDictionaryConverter.get(options.n2sOptions.termDictionary).convert(s) != null) {
					return Blacklist.Status.Unknown;
				}
			} catch (NameFormatException e) {
			}
		}
		return Blacklist.isCommonLanguageWord(s, options.enableVernacular, options.enableAcronyms, options.ignoreList);
	}
}
