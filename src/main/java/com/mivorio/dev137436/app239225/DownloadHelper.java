package com.mivorio.dev137436.app239225;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for {@link FileDownloader}.
 */
final class DownloadHelper {
    /** Told about a running transfer; onProgress returns true to abort it. */
    interface DownloadProgressListener {
        int getBufferSize();

        boolean onProgress(long progress);

        void setTotal(long bytes);
    }

    private DownloadHelper() {
    }

    /**
     * Opens a GET connection and checks the response code.
     *
     * @throws IOException when the connection fails or the server answers with an error status.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /** True if the response's content type, without parameters, is one of mimeTypes (ignoring case). */
    static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        type = type.split(";")[0].trim();
        for (String mimeType : mimeTypes) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file, telling the listener after each buffer; stops early and
     * returns normally when the listener asks to abort.
     */
    static void saveToFile(HttpURLConnection connection, File file, DownloadProgressListener listener)
            throws IOException {
        listener.setTotal(connection.getContentLength());
        byte[] buffer = new byte[listener.getBufferSize()];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            long total = 0;
            int filled;
            do {
                filled = 0;
                int n;
                while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) != -1) {
                    filled += n;
                }
                out.write(buffer, 0, filled);
                total += filled;
            } while (!listener.onProgress(total) && filled == buffer.length);
        } finally {
            connection.disconnect();
        }
    }
}
