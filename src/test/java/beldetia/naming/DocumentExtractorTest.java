/*
 * Tests DocumentExtractor's name finding through a local copy of its word-feeding loop, together
 * with the WordReader and HTMLWordReader rules for positions, lines and sentence breaks that the
 * loop depends on. The hits helper drives a reader into the extractor's ex field, flushing pending
 * names at sentence and page markers, and the field helper switches private DocumentExtractor
 * fields by reflection. countLines is static and so outlives a single test, which is why it is put
 * back to false in a finally block. The main entry point is expected to stop at the licence check
 * before reading any input.
 */
package beldetia.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseHandler.LicenseException;
import beldetia.naming.document.D2S;
import beldetia.naming.document.Extractor;
import beldetia.naming.document.HTMLWordReader;
import beldetia.naming.document.PdfTest;
import beldetia.naming.document.WordReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * DocumentExtractor behind its licence check, and the WordReader rules it rests on.
 */
public class DocumentExtractorTest {

    /** Feeds the words as DocumentExtractor's process loop does, then collects the hits. */
    private static List<DocumentExtractor.Hit> hits(DocumentExtractor de, WordReader wr, boolean lines)
            throws IOException {
        // The loop ends when readWord returns null at the end of the input.
        for (String word; (word = wr.readWord()) != null; ) {
            // The marker is compared by reference, so only the reader's own marker object counts
            // as a break; a word that merely has the same text does not.
            if (word == WordReader.newSentenceMarker) {
                // The list returned here is dropped. The PDF test shows that names flushed at a
                // break still come back from the final getHits call, so the result is cumulative.
                de.getHits();
                continue;
            }
            // Names still pending from the previous page are flushed before pageNum changes, so
            // they keep the old page. The number is the text between the prefix and the last two
            // characters. Because there is no continue here, the marker word itself still reaches
            // putWord.
            if (word.startsWith("<<PAGE")) {
                de.getHits();
                de.pageNum = Integer.parseInt(word.substring("<<PAGE".length(), word.length() - 2));
            }
            // The cast to Object stops the conditional from unboxing the Long and promoting both
            // branches to long, so a character position stays an Integer.
            de.ex.putWord(word, lines ? (Object) Long.valueOf(wr.getLine()) : wr.getWordStart());
        }
        return de.getHits();
    }

    /**
     * Reads a declared DocumentExtractor field, first setting it when value is not null. o is null
     * for static fields, and a field can never be set to null through this helper.
     */
    private static Object field(Object o, String name, Object value) throws Exception {
        Field f = DocumentExtractor.class.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) {
            f.set(o, value);
        }
        return f.get(o);
    }

    private static List<String> describe(List<DocumentExtractor.Hit> hits) {
        List<String> list = new ArrayList<String>();
        for (DocumentExtractor.Hit hit : hits) {
            list.add(hit.text + "@" + hit.getPositionsString());
        }
        return list;
    }

    @Test
    public void findsNamesWithTheirPositions() throws Exception {
        try {
            DocumentExtractor.main(new String[] {"-smiles", "-"});
            fail();
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Document to Structure"));
        }
        // Positions count from 1 and the newline counts as one character: "We mixed " is 9
        // characters, so benzene is at 10; acetic is at 17 + 5 + 1 = 23; the second benzene is at
        // 22 + 16 + 1 = 39.
        String text = "We mixed benzene\nwith acetic acid and benzene.";
        assertEquals("[benzene@10, acetic acid@23, benzene@39]", describe(
                hits(new DocumentExtractor(text), new WordReader(new StringReader(text)), false)).toString());
        // -line: a name in brackets or quotes keeps its line, its character is inside the brackets
        String bracketed = "First line.\nWe mixed (benzene) and \"toluene\" here.\n";
        // "First line.\n" (12 characters) plus "We mixed (" (10 characters) ends at 22, so benzene
        // starts inside the bracket at 23. After ") and " and the quote, toluene lands at 37.
        assertEquals("[benzene@23, toluene@37]", describe(hits(new DocumentExtractor(bracketed),
                new WordReader(new StringReader(bracketed)), false)).toString());
        // countLines is static, so the object argument is null, and the finally block resets it so
        // that later tests count characters again.
        field(null, "countLines", true);
        try {
            assertEquals("[benzene@2, toluene@2]", describe(hits(new DocumentExtractor(bracketed),
                    new WordReader(new StringReader(bracketed)), true)).toString());
            // a name after a slash, a bracket or a comma in a word keeps its line too
            String split = "First line.\nThen water/ethyl acetate, x(benzene) and toluene,acetone here.\n";
            assertEquals("[ethyl acetate@2, benzene@2, toluene@2, acetone@2]", describe(hits(
                    new DocumentExtractor(split), new WordReader(new StringReader(split)), true)).toString());
        } finally {
            field(null, "countLines", false);
        }
        // text read with no positions (-1) gives a name after a slash none either
        Extractor extractor = new Extractor(false, true, new D2S.Options());
        // This goes through Extractor directly, without DocumentExtractor or a WordReader, so no
        // positions are supplied.
        extractor.extract(new StringReader("Then water/ethyl acetate was added."));
        assertEquals(-1, ((Extractor.Hit) extractor.hits.get(0)).value);

        // mergeMultipleHits is set on this instance only. Repeated names then share one hit whose
        // positions are listed in reading order, for example benzene at 10 and then 39.
        DocumentExtractor merged = new DocumentExtractor(text);
        field(merged, "mergeMultipleHits", true);
        assertEquals("[benzene@[10, 39], acetic acid@[23]]", describe(
                hits(merged, new WordReader(new StringReader(text)), false)).toString());
    }

    @Test
    public void htmlBlockTagsAndPdfPages() throws Exception {
        // Each tag counts toward the positions: the tags before the paragraph text take 55
        // characters, so the name inside <p> starts at 56. The words "acetic" and "acid" in
        // separate cells are split apart by the block tags and give no hit.
        String html = "<table><tr><td>acetic</td><td>acid</td></tr></table><p>acetic acid</p>";
        assertEquals("[acetic acid@56]", describe(hits(new DocumentExtractor(html),
                new HTMLWordReader(new StringReader(html)), false)).toString());

        byte[] pdf = PdfTest.save(PdfTest.textPdf("Pure benzene was used.", "Pure toluene was used."));
        DocumentExtractor de = DocumentExtractor.readPDF(new ByteArrayInputStream(pdf));
        // The PDF text is held in the extractor's private reader field, which is read reflectively
        // and wrapped in a plain WordReader.
        List<DocumentExtractor.Hit> hits = hits(de, new WordReader((Reader) field(de, "reader", null)), false);
        assertEquals(2, hits.size());
        assertEquals("toluene", hits.get(1).text);
        // Page numbers start at 1, and the second name is counted on the second page.
        assertEquals(1, hits.get(0).getPageNumber());
        assertEquals(2, hits.get(1).getPageNumber());
    }

    @Test
    public void wordReaderPositionsLinesAndSentences() throws IOException {
        WordReader wr = new WordReader(new StringReader("one\r\ntwo\rthree\n\n  four\u00a0five"));
        String[] words = {"one", "two", "three", "four", "five"};
        int[] lines = {1, 2, 3, 5, 5};
        int[] starts = {1, 6, 10, 19, 24};
        for (int i = 0; i < words.length; i++) {
            assertEquals(words[i], wr.readWord());
            assertEquals(lines[i], wr.getLine());
            assertEquals(starts[i], wr.getWordStart());
        }
        assertNull(wr.readWord());

        // tags read as spaces; block tags give the marker between the words, inline tags don't
        wr = new HTMLWordReader(new StringReader("<td>a</td><td>b<b>c</b> d</td>"));
        // Here <td> takes characters 1–4, so "a" is at 5. "</td><td>" yields a single marker and
        // puts "b" at 15. The inline <b> splits "b" from "c" (at 19) without a marker, and "d"
        // follows at 25.
        List<String> read = new ArrayList<String>();
        for (String w; (w = wr.readWord()) != null; ) {
            read.add(w == WordReader.newSentenceMarker ? "|" : w + "@" + wr.getWordStart());
        }
        assertEquals("[|, a@5, |, b@15, c@19, d@25]", read.toString());
    }
}
