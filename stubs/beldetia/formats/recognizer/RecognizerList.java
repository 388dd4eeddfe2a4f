/*
 * Stand-in for the toolkit's list of format candidates during recognition (outside code,
 * replaced here).
 */
package beldetia.formats.recognizer;

import java.util.ArrayList;
import java.util.List;

public class RecognizerList {

    private final List<String> formats = new ArrayList<String>();

    public void add(String format) {
        formats.add(format);
    }

    public void remove(String format) {
        formats.remove(format);
    }

    public boolean contains(String format) {
        return formats.contains(format);
    }
}
