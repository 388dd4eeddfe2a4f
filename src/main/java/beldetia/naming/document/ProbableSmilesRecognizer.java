package beldetia.naming.document;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells whether a word of running text reads as SMILES rather than as a name or a plain word.
 */
public class ProbableSmilesRecognizer {

	private static final Set<String> elements = new HashSet<String>(Arrays.asList((
			"H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe Co Ni Cu Zn Ga Ge "
			+ "As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd Pm "
			+ "Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th "
			+ "Pa U Np Pu Am Cm Bk Cf Es Fm Md No Lr Rf Db Sg Bh Hs Mt Ds Rg Cn Nh Fl Mc Lv Ts Og "
			+ "b c n o p s se as te *").split(" ")));

	/** isotope, symbol, chirality, hydrogens, charge, atom class */
	private static final Pattern bracketAtom = Pattern.compile(
			"\\d*([A-Z][a-z]?|[a-z]{1,2}|\\*)(?:@@?(?:TH|AL|SP|TB|OH)?\\d{0,2})?(?:H\\d*)?(?:[+-]{1,3}|[+-]\\d+)?(?::\\d+)?");

	private static final char NONE = 0, ATOM = 'a', BOND = 'b', RING = 'r', OPEN = '(', CLOSE = ')', DOT = '.';

	/**
	 * True for a word that reads as SMILES: only SMILES tokens, balanced brackets, ring closures in
	 * pairs, and at least one bond symbol (= # : / \), ring closure, bracket atom or branch, so that
	 * "CC(=O)O" and "c1ccccc1" count and "CCO", "CO2", "Cl-" or "(R)-2-butanol" do not. With
	 * strictStructureFormats the toolkit must also read the word as SMILES.
	 */
	public static boolean recognizeSmiles(String word, D2S.Options options) {
		if (!options.enableSmiles) {
			return false;
		}
		if (!looksLikeSmiles(word)) {
			return false;
		}
		if (options.strictStructureFormats) {
			try {
				return MolImporter.importMol(word, "smiles") != null;
			} catch (MolFormatException e) {
				return false;
			}
		}
		return true;
	}

	private static boolean looksLikeSmiles(String s) {
		int n = s.length();
		int depth = 0;
		boolean feature = false;
		boolean[] openRings = new boolean[100];
		int openRingCount = 0;
		char prev = NONE;
		int i = 0;
		while (i < n) {
			char ch = s.charAt(i);
			if (ch == '[') {
				int close = s.indexOf(']', i + 1);
				if (close == -1 || !isBracketAtom(s.substring(i + 1, close))) {
					return false;
				}
				feature = true;
				prev = ATOM;
				i = close + 1;
			} else if ((ch == 'C' || ch == 'B') && i + 1 < n && s.charAt(i + 1) == (ch == 'C' ? 'l' : 'r')) {
				prev = ATOM;
				i += 2;
			} else if ("BCNOPSFIbcnops*".indexOf(ch) != -1) {
				prev = ATOM;
				i++;
			} else if (('0' <= ch && ch <= '9') || ch == '%') {
				if (prev != ATOM && prev != RING && prev != BOND) {
					return false;
				}
				int ring;
				if (ch == '%') {
					if (i + 2 >= n || !isDigit(s.charAt(i + 1)) || !isDigit(s.charAt(i + 2))) {
						return false;
					}
					ring = (s.charAt(i + 1) - '0') * 10 + (s.charAt(i + 2) - '0');
					i += 3;
				} else {
					ring = ch - '0';
					i++;
				}
				openRings[ring] = !openRings[ring];
				openRingCount += openRings[ring] ? 1 : -1;
				feature = true;
				prev = RING;
			} else if (ch == '(') {
				if (prev != ATOM && prev != RING && prev != CLOSE) {
					return false;
				}
				depth++;
				feature = true;
				prev = OPEN;
				i++;
			} else if (ch == ')') {
				if (depth == 0 || (prev != ATOM && prev != RING && prev != CLOSE)) {
					return false;
				}
				depth--;
				prev = CLOSE;
				i++;
			} else if ("-=#$:/\\".indexOf(ch) != -1) {
				if (prev != ATOM && prev != RING && prev != CLOSE && prev != OPEN) {
					return false;
				}
				if (ch != '-') {
					feature = true;
				}
				prev = BOND;
				i++;
			} else if (ch == '.') {
				if (depth != 0 || (prev != ATOM && prev != RING && prev != CLOSE)) {
					return false;
				}
				prev = DOT;
				i++;
			} else {
				return false;
			}
		}
		return feature && depth == 0 && openRingCount == 0 && (prev == ATOM || prev == RING || prev == CLOSE);
	}

	private static boolean isBracketAtom(String s) {
		Matcher m = bracketAtom.matcher(s);
		return m.matches() && elements.contains(m.group(1));
	}

	private static boolean isDigit(char ch) {
		return '0' <= ch && ch <= '9';
	}
}
