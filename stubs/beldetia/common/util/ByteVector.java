/*
 * Stand-in for the toolkit's growable byte array (outside code, replaced here).
 */
package beldetia.common.util;

import java.util.Arrays;

public class ByteVector {

    /** The storage; after trimToSize it holds exactly the elements. */
    public byte[] elementData = new byte[64];
    private int size;

    public void addElements(byte[] bytes, int off, int len) {
        if (size + len > elementData.length) {
            elementData = Arrays.copyOf(elementData, Math.max(size + len, elementData.length * 2));
        }
        System.arraycopy(bytes, off, elementData, size, len);
        size += len;
    }

    public void trimToSize() {
        elementData = Arrays.copyOf(elementData, size);
    }

    public byte[] toArray() {
        return Arrays.copyOf(elementData, size);
    }
}
