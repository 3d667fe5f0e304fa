package com.mivorio.dev137436.app239225;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status: the stream URL with its last path segment replaced by 7.html.
 * The listener gets the info, or null when it could not be read, on the UI thread.
 */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {
    public interface Listener {
        void onInfoLoaded(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** E.g. http://host:8000/stream gives http://host:8000/7.html. */
    static String getStatusUrl(String streamUrl) throws IOException {
        return new URL(new URL(streamUrl), "7.html").toString();
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getStatusUrl(urls[0])).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast v1 sends its status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                page.write(buffer, 0, n);
            }
            in.close();
            return ShoutcastInfo.parse(page.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onInfoLoaded(info);
    }
}
