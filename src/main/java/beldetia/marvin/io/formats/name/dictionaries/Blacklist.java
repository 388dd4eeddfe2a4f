/*
 * Decides whether a word is ordinary language rather than a chemical name. A static initializer
 * loads two classpath lists, common words and true names, and throws Error if either is missing.
 * It also reads the system word list if it exists and sets up a fixed vernacular set. Both loaded
 * entries and queried words go through the same standardize step of qualifier removal and
 * lower-casing, so lookups compare like with like.
 */
package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.naming.n2s.Dictionary;
import beldetia.naming.n2s.Standardize;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Blacklist {

    /**
     * Maps each standardized common word to Prefix when the traditional dictionary treats it as a
     * name prefix, and to CommonWord otherwise.
     */
    private static HashMap<String,Status> commonLanguageWords = new HashMap<String,Status>();

    /**
     * Standardized three-letter words that isAcronym must not report as acronyms.
     */
    private static HashSet<String> trueNames;
    /**
     * Holds raw, unstandardized lines, and stays empty when the file is absent.
     */
    static HashSet<String> englishWords;

    private static HashSet<String> vernacularNames;

    static {
        String resFile = "/beldetia/marvin/io/formats/name/dictionaries/common-words.txt";
        InputStream list = Blacklist.class.getResourceAsStream(resFile);
        if (list == null) {
            throw new Error("Common language word list not found: " + resFile);
        }
        loadWords(list, commonLanguageWords);

        trueNames = new HashSet<String>();
        resFile = "/beldetia/marvin/io/formats/name/dictionaries/true-names.txt";
        list = Blacklist.class.getResourceAsStream(resFile);
        if (list == null) {
            throw new Error("True names list not found: " + resFile);
        }
        loadWords(list, trueNames);

        englishWords = new HashSet<String>();
        File dictFile = new File("/usr/share/dict/words");
        if (dictFile.exists()) {
            try {
                BufferedReader r = new BufferedReader(new FileReader(dictFile));
                try {
                    String line;
                    while ((line = r.readLine()) != null) {
                        englishWords.add(line);
                    }
                } finally {
                    r.close();
                }
            } catch (IOException e) {
                // A read error only prints a message, so the set may be partly filled.
                System.err.println("Error reading english dictionary: " + dictFile);
            }
        }

        vernacularNames = new HashSet<String>(Arrays.asList("water", "steam", "ice"));
    }

    public static enum Status {
        CommonWord, Prefix, Unknown;
    }

    /**
     * Checks run in this order: acronym, vernacular, extra words, then the common-word list. So
     * "DNA" with allowAcronym false returns CommonWord unless it is a true name, and a vernacular
     * word with allowVernacular true returns Unknown even if it is also listed as common.
     */
    public static Status isCommonLanguageWord(String name,
            boolean allowVernacular, boolean allowAcronym, Set<String> extraWords) {
        if (!allowAcronym && isAcronym(name)) {
            return Status.CommonWord;
        }
        String stdWord = standardize(name);
        if (allowVernacular && vernacularNames.contains(stdWord)) {
            return Status.Unknown;
        }
        if (extraWords != null && extraWords.contains(stdWord)) {
            return Status.CommonWord;
        }
        Status ret = commonLanguageWords.get(stdWord);
        return ret == null ? Status.Unknown : ret;
    }

    public static boolean isCommonLanguageWord(String name) {
        // Prefix counts as common here, and only Unknown returns false.
        return isCommonLanguageWord(name, false, false, null) != Status.Unknown;
    }

    /**
     * True only for exactly three characters, all A to Z, outside the true-name list, so "ABCD"
     * and "Dna" are both rejected.
     */
    private static boolean isAcronym(String name) {
        if (name.length() != 3) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch < 'A' || ch > 'Z') {
                return false;
            }
        }
        if (trueNames.contains(standardize(name))) {
            return false;
        }
        return true;
    }

    private static String standardize(String word) {
        return Standardize.removeQualifiers(word, false).toLowerCase();
    }

    /**
     * Skips lines starting with "#", and a later duplicate overwrites the earlier status. An
     * IOException is rethrown as Error, which fails class initialization.
     */
    private static void loadWords(InputStream list, HashMap<String, Status> result) {
        Dictionary dict = Dictionary.getTraditionalDict();
        BufferedReader br = new BufferedReader(new InputStreamReader(list));
        try {
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("#")) {
                        continue;
                    }
                    String headWord = standardize(line);
                    result.put(headWord, dict.isPrefixOfName(headWord) ?
                        Status.Prefix : Status.CommonWord);
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            throw new Error(e);
        }
    }

    /**
     * Same reading rules as above, with duplicates collapsing in the set.
     */
    private static void loadWords(InputStream list, HashSet<String> result) {
        BufferedReader br = new BufferedReader(new InputStreamReader(list));
        try {
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("#")) {
                        continue;
                    }
                    String headWord = standardize(line);
                    result.add(headWord);
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            throw new Error(e);
        }
    }

}
