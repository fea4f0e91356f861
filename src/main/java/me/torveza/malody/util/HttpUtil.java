/*
 * Fetches a URL with a plain GET, either as a string or into a file. Both public methods go
 * through the private get, which sets a ten-second connect and read timeout, treats any status but
 * 200 as failure and copies the body into the stream it is given. The callers turn failures and
 * IOExceptions into null or false rather than throwing.
 */
package me.torveza.malody.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Returns the body of an answered (200) GET, else null.
     */
    public static String doGetHttpContentString(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The buffer is decoded as UTF-8, whatever charset the server declares.
            return get(url, out) ? out.toString("UTF-8") : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Saves the body of an answered (200) GET at destPath; else returns false and leaves no file.
     */
    public static boolean getHttpContentFile(String url, String destPath) {
        File dest = new File(destPath);
        boolean saved = false;
        try (OutputStream out = new FileOutputStream(dest)) {
            saved = get(url, out);
        } catch (IOException ignored) {
        }
        // The file is opened before the request is sent, so a failed or non-200 request would
        // leave an empty or partial file behind; deleting it keeps the promise of no file.
        if (!saved) {
            dest.delete();
        }
        return saved;
    }

    private static boolean get(String url, OutputStream out) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // getResponseCode sends the request. Any code but 200, other 2xx codes included,
            // returns false before the body is read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = conn.getInputStream()) {
                IOUtil.copy(in, out);
            }
            return true;
        } finally {
            // Runs on every exit, including the early false return and a thrown IOException.
            conn.disconnect();
        }
    }
}
