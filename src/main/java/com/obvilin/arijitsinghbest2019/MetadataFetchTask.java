package com.obvilin.arijitsinghbest2019;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its SHOUTcast-style server: the "7.html" page on the
 * stream URL's host and port. A server that does not answer, or answers something else, gives
 * StreamMetadata.empty().
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    public MetadataFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return StreamMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast servers answer the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // The page is one short line; the limit stops at a stream served by mistake.
                while (out.size() < 8192 && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return StreamMetadata.parse(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
