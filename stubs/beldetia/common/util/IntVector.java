/*
 * Stand-in for the toolkit's growable int array (outside code, replaced here).
 */
package beldetia.common.util;

import java.util.Arrays;

public class IntVector {

    private int[] data = new int[8];
    private int size;

    public void add(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    /** The elements as "[1, 2, 3]". */
    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
