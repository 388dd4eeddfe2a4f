/*
 * Stand-in for the toolkit's format recogniser (outside code, replaced here): looks at the
 * input line by line and removes its format from the candidates when the text does not fit.
 */
package beldetia.formats.recognizer;

public abstract class Recognizer {

    /**
     * @param buf one line of the input, without its terminator
     * @param len its length
     * @param rl the candidates
     */
    public abstract void tryToRecognize(String buf, int len, RecognizerList rl);
}
