/*
 * Stand-in for the toolkit's position-keeping stream (outside code, replaced here): counts the
 * bytes read, marks and resets included.
 */
package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PositionedInputStream extends FilterInputStream {

    private final long length;
    private long position;
    private long markPosition;

    /**
     * @param length the length of the whole input, or -1 when it is not known
     */
    public PositionedInputStream(InputStream in, long length) {
        super(in);
        this.length = length;
    }

    /** Bytes read so far. */
    public long getFilePointer() {
        return position;
    }

    /** The length of the whole input, or -1 when it is not known. */
    public long length() throws IOException {
        return length;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            position++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        position += skipped;
        return skipped;
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        markPosition = position;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        position = markPosition;
    }
}
