/*
 * Stand-in for the structure toolkit's property container (outside code, replaced here).
 * Keeps the insertion order; setting a null value removes the key.
 */
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All setters go through setObject; copyTo clears the target and puts these same value objects
 * into it, not copies.
 */
public class MPropertyContainer {

    private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

    public void set(String key, Object value) {
        setObject(key, value);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void setString(String key, String value) {
        setObject(key, value);
    }

    public void setObject(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public Object getObject(String key) {
        return map.get(key);
    }

    public int size() {
        return map.size();
    }

    public String[] getKeys() {
        return map.keySet().toArray(new String[0]);
    }

    void copyTo(MPropertyContainer dst) {
        dst.map.clear();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            dst.map.put(e.getKey(), e.getValue());
        }
    }
}
