/*
 * Stand-in for the toolkit's platform facts (outside code, replaced here).
 */
package beldetia.marvin.util;

public class Environment {

    public static final boolean MSWINDOWS =
            System.getProperty("os.name", "").startsWith("Windows");
}
