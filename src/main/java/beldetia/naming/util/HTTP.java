package beldetia.naming.util;

import beldetia.util.IO;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reading documents over HTTP.
 */
public class HTTP {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * Reads the body of a GET request as text, decoded with the charset of the Content-Type
     * header, or UTF-8 if it names none.
     *
     * @param url the address
     * @return the body
     * @throws IOException if the host cannot be reached, the transfer fails or the status is not
     *                     2xx
     */
    public static String readURL(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            int status = conn.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP status " + status + " " + conn.getResponseMessage() + " for " + url);
            }
            InputStream is = conn.getInputStream();
            try {
                return new String(IO.readBytes(is), charset(conn.getContentType()));
            } finally {
                is.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * @return the charset parameter of a Content-Type value such as
     *         {@code text/plain; charset=ISO-8859-1}, or UTF-8
     */
    private static String charset(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.regionMatches(true, 0, "charset=", 0, "charset=".length())) {
                    String cs = param.substring("charset=".length()).trim();
                    if (cs.length() > 1 && cs.startsWith("\"") && cs.endsWith("\"")) {
                        cs = cs.substring(1, cs.length() - 1);
                    }
                    if (cs.length() > 0) {
                        return cs;
                    }
                }
            }
        }
        return "UTF-8";
    }
}
