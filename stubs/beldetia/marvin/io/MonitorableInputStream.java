/*
 * Stand-in for the toolkit's progress-monitoring stream (outside code, replaced here).
 */
package beldetia.marvin.io;

import java.io.InputStream;

public class MonitorableInputStream extends PositionedInputStream {

    public MonitorableInputStream(InputStream in, int size) {
        super(in, size);
    }

    /** The expected size in bytes. */
    public long getSize() {
        try {
            return length();
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /** Bytes read so far. */
    public long getPosition() {
        return getFilePointer();
    }
}
