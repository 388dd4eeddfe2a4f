/*
 * Stand-in for the toolkit's growable long array (outside code, replaced here).
 */
package beldetia.common.util;

import java.util.Arrays;

public class LongVector {

    private long[] data = new long[8];
    private int size;

    public void add(long value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public long get(int i) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }
}
