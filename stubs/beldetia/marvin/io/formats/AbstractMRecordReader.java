/*
 * Stand-in for the toolkit's record reader base (outside code, replaced here): splits an input
 * into records, one structure each. The line helpers serve readers of line-based text.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractMRecordReader {

    private final MolInputStream in;
    private final String options;
    private String lastLine;
    private boolean putBack;

    /**
     * @param options the format options, or the encoding, as the reader needs
     */
    protected AbstractMRecordReader(InputStream in, String options) throws IOException {
        this.in = in instanceof MolInputStream ? (MolInputStream) in : new MolInputStream(in);
        this.options = options;
    }

    /** The next record, or null at the end. */
    public abstract MRecord nextRecord() throws MRecordParseException, IOException;

    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord();
    }

    public boolean isSeekable() {
        return false;
    }

    public void seek(long pos, int part, int type) throws IOException {
        throw new IOException("The input is not seekable");
    }

    public MolInputStream getMolInputStream() {
        return in;
    }

    public String getOptions() {
        return options;
    }

    /** The next line without its terminator, or null at the end. */
    protected String readLine() throws IOException {
        if (putBack) {
            putBack = false;
            return lastLine;
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return lastLine = null;
        }
        String s = in.getEncoding() != null ? line.toString(in.getEncoding().name()) : line.toString();
        return lastLine = s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    protected boolean skipLine() throws IOException {
        return readLine() != null;
    }

    /** The next readLine returns the last line again. */
    protected void putBackLine() throws IOException {
        putBack = true;
    }

    protected void appendLines(StringBuffer sb, String line) {
        appendLine(sb, line);
    }

    protected void appendLine(StringBuffer buff, String line) {
        buff.append(line).append('\n');
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            // nothing left to read
        }
    }
}
