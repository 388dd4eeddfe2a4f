/*
 * Stand-in for the toolkit's molecule input stream (outside code, replaced here): a buffered
 * stream that knows its path, encoding and format, if given.
 */
package beldetia.formats;

import beldetia.marvin.io.PositionedInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;

public class MolInputStream extends PositionedInputStream {

    private final String format;
    private final Charset encoding;
    private final String path;

    public MolInputStream(InputStream in) {
        this(in, null, null, null);
    }

    /**
     * @param format the format spec, or null to recognise it
     * @param encoding the charset name, or null
     * @param path the file the bytes come from, or null
     */
    public MolInputStream(InputStream in, String format, String encoding, String path) {
        super(new BufferedInputStream(in, 1 << 16), path != null ? new File(path).length() : -1);
        this.format = format;
        this.encoding = encoding != null ? Charset.forName(encoding) : null;
        this.path = path;
    }

    public String getFormat() {
        return format;
    }

    public Charset getEncoding() {
        return encoding;
    }

    public String getPath() {
        return path;
    }
}
