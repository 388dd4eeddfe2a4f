/*
 * Rewrites PDFTextStripper's page output. For each article it optionally sorts the glyphs, decides
 * from a count of letters whether the text is mostly right-to-left, and groups glyphs into lines
 * by vertical overlap. Within a line it inserts word separators where the horizontal gap exceeds a
 * tolerance, and wraps raised glyphs in <sup> markers. Each finished line is split into words at
 * the separators, normalised, and written in reading order. The private TextPosition inside each
 * PositionWrapper is read through reflection, which subclasses also use.
 */
package beldetia.naming.document;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.PositionWrapper;
import org.apache.pdfbox.util.TextNormalize;
import org.apache.pdfbox.util.TextPosition;
import org.apache.pdfbox.util.TextPositionComparator;

class DownstreamPDFTextStripper extends PDFTextStripper {

    /**
     * Resolved once at class load. On lookup failure the stack trace is printed and the field
     * stays null.
     */
    private static final Method getTextPositionMethod;

    static {
        Method method = null;
        try {
            method = PositionWrapper.class.getDeclaredMethod("getTextPosition");
            // getDeclaredMethod finds the method whatever its visibility, and setAccessible lets
            // invoke skip the access check.
            method.setAccessible(true);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        getTextPositionMethod = method;
    }
    /**
     * The reset values are sentinels compared with == and != to mean "nothing seen yet on this
     * line".
     */
    private static final float ENDOFLASTTEXTX_RESET_VALUE = -1;
    /**
     * Any real y is at least this reset value; the min-top reset is +Float.MAX_VALUE.
     */
    private static final float MAXYFORLINE_RESET_VALUE = -Float.MAX_VALUE;
    private static final float EXPECTEDSTARTOFNEXTWORDX_RESET_VALUE = -Float.MAX_VALUE;
    private static final float MAXHEIGHTFORLINE_RESET_VALUE = -1;
    private static final float MINYTOPFORLINE_RESET_VALUE = Float.MAX_VALUE;
    private static final float LASTWORDSPACING_RESET_VALUE = -1;
    private TextNormalize normalize = null;

    DownstreamPDFTextStripper() throws IOException {
        super();
        // Created after super() so the superclass's outputEncoding is already set.
        normalize = new TextNormalize(this.outputEncoding);
    }

    TextPosition getTextPosition(PositionWrapper element) {
        try {
            return (TextPosition) getTextPositionMethod.invoke(element);
        } catch (InvocationTargetException ex) {
            // Reflection failures are rethrown unchecked so callers need not declare them.
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * This will write the page content to the output stream.
     *
     * @throws IOException If there is an error writing the data.
     *
     */
    protected void writePage() throws IOException {
        float maxYForLine = MAXYFORLINE_RESET_VALUE;
        float minYTopForLine = MINYTOPFORLINE_RESET_VALUE;
        float endOfLastTextX = ENDOFLASTTEXTX_RESET_VALUE;
        float lastWordSpacing = LASTWORDSPACING_RESET_VALUE;
        float maxHeightForLine = MAXHEIGHTFORLINE_RESET_VALUE;
        PositionWrapper lastPosition = null;
        PositionWrapper lastLineStartPosition = null;

        boolean startOfPage = true; //flag to indicate start of page
        boolean startOfArticle = true;
        boolean superscript = false;
        // A page with no articles writes neither a page start nor a page end marker.
        if (charactersByArticle.size() > 0) {
            writePageStart();
        }

        for (int article = 0; article < charactersByArticle.size(); article++) {
            List<TextPosition> textList = charactersByArticle.get(article);
            if (getSortByPosition()) {
                Collections.sort(textList, new TextPositionComparator());
            }

            // Only strong directional letters count; digits, spaces and punctuation count for
            // neither side. For example, 30 Hebrew and 10 Latin letters make the article RTL, and
            // a tie counts as LTR.
            int rtlCount = 0;
            int ltrCount = 0;
            // determine direction of the line, based on the number of RTL and LTR characters
            for (TextPosition tp : textList) {
                String stringValue = tp.getCharacter();
                for (int m = 0; m < stringValue.length(); m++) {
                    byte charDir = Character.getDirectionality(stringValue.charAt(m));
                    if (charDir == Character.DIRECTIONALITY_LEFT_TO_RIGHT
                            || charDir == Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING
                            || charDir == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE) {
                        ltrCount++;
                    } else if (charDir == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                            || charDir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                            || charDir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
                            || charDir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                        rtlCount++;
                    }
                }
            }
            boolean isRtlDominant = rtlCount > ltrCount;
            // start the article, which is a chunk of text as defined by the PDFTextStripper class. Default is non Rtl.
            startArticle(!isRtlDominant);
            startOfArticle = true;

            // A single RTL character is enough to apply logical reordering to every word in this
            // article.
            boolean needsWordSep = rtlCount > 0;

            List<TextPosition> line = new ArrayList<TextPosition>();
            float avgCharWidth = -1f;
            float lastAvgCharWidth = -1f;
            for (TextPosition position : textList) {
                PositionWrapper current = new PositionWrapper(position);
                String characterValue = position.getCharacter();

                //Resetting the average char width when a new font is encountered
                if (lastPosition != null && (position.getFont() != getTextPosition(lastPosition).getFont()
                        || position.getFontSize() != getTextPosition(lastPosition).getFontSize())) {
                    lastAvgCharWidth = -1f;
                }

                float positionX;
                float positionY;
                float positionWidth;
                float positionHeight;

                // With position sorting, the direction-adjusted coordinates are used so rotated
                // text still sorts and joins into lines.
                if (getSortByPosition()) {
                    positionX = position.getXDirAdj();
                    positionY = position.getYDirAdj();
                    positionWidth = position.getWidthDirAdj();
                    positionHeight = position.getHeightDir();
                } else {
                    positionX = position.getX();
                    positionY = position.getY();
                    positionWidth = position.getWidth();
                    positionHeight = position.getHeight();
                }
                // The number of individual widths is the number of glyphs in this TextPosition; it
                // divides the width below.
                int wordCharCount = position.getIndividualWidths().length;
                float wordSpacing = position.getWidthOfSpace();
                float deltaSpace;
                //determine the width of the space based on the average width of the chars
                //This could happen when the space width would be set to 0 or NaN by a PDF
                if (wordSpacing == 0 || Float.isNaN(wordSpacing)) {
                    // With no usable space width, deltaSpace becomes Float.MAX_VALUE, so the
                    // character-width tolerance is always the smaller one and wins at the
                    // comparison below.
                    deltaSpace = Float.MAX_VALUE;
                } //The current word space should be better approximation for the next one, because of the
                //word space continuity in a text line. ("LastWordSpacing" is the former word space bite.)
                else {
                    if (lastWordSpacing < 0) {
                        deltaSpace = wordSpacing * getSpacingTolerance();
                    } else {
                        // For example, space widths 2.5 and 3.5 average to 3.0 before the
                        // tolerance factor is applied.
                        deltaSpace = ((wordSpacing + lastWordSpacing) / 2.0f) * getSpacingTolerance();
                    }
                }

                if (lastAvgCharWidth < 0) {
                    avgCharWidth = positionWidth / wordCharCount;
                } else {
                    // Running average: a 12-unit-wide position of 2 glyphs gives 6, and with a
                    // previous average of 4 the result is (4 + 6) / 2 = 5.
                    avgCharWidth = (lastAvgCharWidth + (positionWidth / wordCharCount)) / 2.0f;
                }
                float deltaCharWidth = avgCharWidth * getAverageCharTolerance();

                float expectedStartOfNextWordX = EXPECTEDSTARTOFNEXTWORDX_RESET_VALUE;
                if (endOfLastTextX != ENDOFLASTTEXTX_RESET_VALUE) {
                    // The smaller tolerance is used: if the last text ended at x=100, with
                    // deltaSpace 1.5 and deltaCharWidth 1.2, the next word is expected after
                    // 101.2, so a glyph at x=103 gets a separator.
                    if (deltaCharWidth > deltaSpace) {
                        expectedStartOfNextWordX = endOfLastTextX + deltaSpace;
                    } else {
                        expectedStartOfNextWordX = endOfLastTextX + deltaCharWidth;
                    }
                }

                if (lastPosition != null) {
                    if (startOfArticle) {
                        // Only the first position after an article begins is marked as the article
                        // start.
                        lastPosition.setArticleStart();
                        startOfArticle = false;
                    }
                    if (overlap(positionY, positionHeight, maxYForLine, maxHeightForLine)) {
                        // still on the same line: check for superscript
                        if (positionY < (maxYForLine - maxHeightForLine / 3f)) {
                            if (!superscript) {
                                superscript = true;
                                // The marker is itself a TextPosition, so normalize appends its
                                // text into the current word and the markup reaches the output
                                // with the text.
                                line.add(SpecialTextPosition.superScriptStart);
                            }
                        } else if (superscript) {
                            superscript = false;
                            line.add(SpecialTextPosition.superScriptEnd);
                        }
                    } else {
                        // a superscript that runs to the end of the line is closed on it
                        if (superscript) {
                            superscript = false;
                            line.add(SpecialTextPosition.superScriptEnd);
                        }
                        //write the latest line out
                        writeLine(normalize(line, isRtlDominant, needsWordSep), isRtlDominant);
                        line.clear();

                        lastLineStartPosition = handleLineSeparation(current, lastPosition, lastLineStartPosition, maxHeightForLine);

                        maxYForLine = MAXYFORLINE_RESET_VALUE;
                        maxHeightForLine = MAXHEIGHTFORLINE_RESET_VALUE;
                        minYTopForLine = MINYTOPFORLINE_RESET_VALUE;
                        endOfLastTextX = ENDOFLASTTEXTX_RESET_VALUE;
                        // After the reset no separator can be added before the first glyph of the
                        // new line.
                        expectedStartOfNextWordX = EXPECTEDSTARTOFNEXTWORDX_RESET_VALUE;
                    }

                    // A separator is skipped when the previous glyph's text already ends with a
                    // space, so words are not split twice.
                    if (expectedStartOfNextWordX != EXPECTEDSTARTOFNEXTWORDX_RESET_VALUE
                            && expectedStartOfNextWordX < positionX
                            //only add a word separator if the text does not end with space
                            && getTextPosition(lastPosition).getCharacter() != null && !getTextPosition(lastPosition).getCharacter().endsWith(" ")) {
                        line.add(WordSeparator.getSeparator());
                    }
                }
                if (positionY >= maxYForLine) {
                    maxYForLine = positionY;
                }

                endOfLastTextX = positionX + positionWidth;

                // Glyphs with a null character still move the line geometry forward but add no
                // text.
                if (characterValue != null) {
                    // lastPosition is kept across articles, so only the very first glyph of the
                    // page opens a paragraph here.
                    if (startOfPage && lastPosition == null) {
                        writeParagraphStart();
                    }
                    line.add(position);
                }

                maxHeightForLine = Math.max(maxHeightForLine, positionHeight);
                minYTopForLine = Math.min(minYTopForLine, positionY - positionHeight);

                lastPosition = current;

                // The first position of the page starts both a paragraph and a line and becomes
                // the reference line start for handleLineSeparation.
                if (startOfPage) {
                    lastPosition.setParagraphStart();
                    lastPosition.setLineStart();
                    lastLineStartPosition = lastPosition;
                    startOfPage = false;
                }
                lastWordSpacing = wordSpacing;
                lastAvgCharWidth = avgCharWidth;
            }
            // A superscript left open at the end of an article is closed before the last line is
            // flushed and the paragraph ended.
            if (superscript) {
                superscript = false;
                line.add(SpecialTextPosition.superScriptEnd);
            }
            if (line.size() > 0) {
                writeLine(normalize(line, isRtlDominant, needsWordSep), isRtlDominant);
                writeParagraphEnd();
            }
            // close the article
            endArticle();
        }
        writePageEnd();
    }

    /**
     * Tests for overlap of two linepositions.
     *
     * @return if lineaY or lineaHeight overlaps lineY, checks margins
     */
    private boolean overlap(float lineAY, float lineAHeight, float lineY, float lineHeight) {
        // Two lines overlap if their y values differ by less than 0.1, or if either y falls in the
        // other's span [y − height, y]. For example, y=700 with height 10 covers 690 to 700, so
        // y=695 overlaps.
        final float tolerance = 0.1f;
        return within(lineAY, lineY, tolerance)
                || (lineY <= lineAY && lineY >= lineAY - lineAHeight)
                || (lineAY <= lineY && lineAY >= lineY - lineHeight);
    }

    /**
     * A marker glyph that contributes only fixed text; the two shared instances open and close a
     * superscript.
     */
    private static final class SpecialTextPosition extends TextPosition {

        private static final SpecialTextPosition superScriptStart = new SpecialTextPosition(" <sup>");
        private static final SpecialTextPosition superScriptEnd = new SpecialTextPosition("</sup>");
        private String text;

        private SpecialTextPosition(String text) {
            this.text = text;
        }

        @Override
        public String getCharacter() {
            return text;
        }
    }

    private boolean within(float tZero, float tTwo, float variance) {
        // Strict bounds: with tZero 700 and variance 0.1, only values strictly between 699.9 and
        // 700.1 pass.
        return tTwo < tZero + variance && tTwo > tZero - variance;
    }

    private void writeLine(List<String> words, boolean isRtlDominant) throws IOException {
        int numberOfStrings = words.size();
        // RTL lines are written last word first, with separators only between words: ["a","b","c"]
        // becomes c, sep, b, sep, a.
        if (isRtlDominant) {
            for (int i = numberOfStrings - 1; i >= 0; i--) {
                if (i < numberOfStrings - 1) {
                    writeWordSeparator();
                }
                String text = words.get(i);
                writeString(text);
            }
        } else {
            for (int i = 0; i < numberOfStrings; i++) {
                String text = words.get(i);
                writeString(text);
                if (!isRtlDominant && i < numberOfStrings - 1) {
                    writeWordSeparator();
                }
            }
        }
    }

    /**
     * Splits the line into words at WordSeparator markers. Each word is reordered to logical order
     * when the article has any RTL text, then normalised by normalizePres. A trailing empty word
     * is not added.
     */
    private List<String> normalize(List<TextPosition> line, boolean isRtlDominant, boolean needsWordSeparator) {
        LinkedList<String> normalizedLine = new LinkedList<String>();
        StringBuilder lineBuilder = new StringBuilder();
        for (TextPosition text : line) {
            // Separators are matched by type, since the single shared instance carries no
            // character.
            if (text instanceof WordSeparator) {
                String lineStr = lineBuilder.toString();
                if (needsWordSeparator) {
                    lineStr = normalize.makeLineLogicalOrder(lineStr, isRtlDominant);
                }
                lineStr = normalize.normalizePres(lineStr);
                normalizedLine.add(lineStr);
                lineBuilder = new StringBuilder();
            } else {
                lineBuilder.append(text.getCharacter());
            }
        }
        if (lineBuilder.length() > 0) {
            String lineStr = lineBuilder.toString();
            if (needsWordSeparator) {
                lineStr = normalize.makeLineLogicalOrder(lineStr, isRtlDominant);
            }
            lineStr = normalize.normalizePres(lineStr);
            normalizedLine.add(lineStr);
        }
        return normalizedLine;
    }

    private static final class WordSeparator extends TextPosition {

        private static final WordSeparator separator = new WordSeparator();

        public final static WordSeparator getSeparator() {
            return separator;
        }
    }
}
