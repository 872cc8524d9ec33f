/*
 * Runs off the main thread as an AsyncTask: it derives the status page address from the stream
 * URL, downloads the whole page, strips its HTML and parses the seven comma-separated fields into
 * ShoutcastMetadata. The result goes to the listener in onPostExecute. Every failure path (bad
 * URL, non-200 reply, IOException, too few fields, bad number) returns the shared empty instance
 * instead of throwing.
 */
package com.dralerio.lagugalauromantis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a live stream from its Shoutcast server, which serves it at /7.html on
 * the stream's host and port. A failed request or an unreadable answer gives
 * {@link ShoutcastMetadata#empty()}.
 */
public class StreamMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {

    /** Receives the stream status on the main thread. */
    public interface Listener {
        void onMetadataReady(ShoutcastMetadata metadata);
    }

    // Shoutcast serves the stream itself instead of the status page to clients that are not
    // browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";

    private final Listener listener;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // Only the first parameter is read; a malformed URL throws MalformedURLException, an
            // IOException, so the task yields empty.
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any status other than 200, including redirects that are not followed, is treated as
            // no data.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return ShoutcastMetadata.empty();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Reads the page to its end before parsing, since the fields can arrive over several
            // reads.
            while ((count = in.read(buffer)) != -1)
                body.write(buffer, 0, count);
            in.close();
            return parse(body.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The page holds, inside HTML tags, "currentListeners,serverStatus,peakListeners,
     * maxListeners,uniqueListeners,bitrate,songTitle"; the song title may itself hold commas.
     */
    private static ShoutcastMetadata parse(String html) {
        // Removing the tags leaves the bare field list; the limit of 7 keeps any commas after the
        // sixth in the title, e.g. "12,1,40,100,9,128,Artist - Song, Live" gives a title of
        // "Artist - Song, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Six or fewer fields, as in an error page, give empty rather than an index exception.
        if (fields.length < 7)
            return ShoutcastMetadata.empty();
        try {
            // Every numeric field is trimmed first because the page may pad them with spaces.
            return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return ShoutcastMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // Called on the main thread; if the task was cancelled, AsyncTask calls onCancelled
        // instead and the listener hears nothing.
        listener.onMetadataReady(metadata);
    }
}
