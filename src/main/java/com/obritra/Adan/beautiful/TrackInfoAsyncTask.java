/*
 * Runs with the stream's URL as its only parameter. doInBackground fetches and parses the status
 * page on a worker thread, and onPostExecute passes the result to the listener on the main thread.
 * A failure never reaches the listener as an exception; it arrives as StreamInfo.empty().
 */
package com.obritra.Adan.beautiful;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from its server and hands it to the listener.
 */
final class TrackInfoAsyncTask extends AsyncTask<String, Void, StreamInfo> implements ResultCallback {
    private final StreamInfoListener listener;

    TrackInfoAsyncTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Asks the stream's host and port for its SHOUTcast status page "/7.html", whose body is one
     * line "current,status,peak,max,unique,bitrate,song" (the song may hold commas). Any failure
     * gives StreamInfo.empty().
     */
    @Override
    protected final StreamInfo doInBackground(String... params) {
        try {
            URL stream = new URL(params[0]);
            // Only the host, port and protocol of the stream URL are kept. getPort() is -1 when
            // the URL names no port, and URL then uses the protocol's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the page only to browsers; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // The \A delimiter makes next() return the whole body as one token. An empty body
                // throws NoSuchElementException, which the catch turns into empty().
                Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                // Example: "<body>12,1,40,100,9,128,Adan - Live</body>" loses its tags and parses
                // to current 12, status 1, peak 40, max 100, unique 9, bitrate 128 and song "Adan
                // - Live". The limit of 7 keeps any later commas in the song. A line with fewer
                // fields throws on the index and yields empty().
                String[] fields = scanner.next().replaceAll("<[^>]*>", "").trim().split(",", 7);
                return new StreamInfo(Integer.parseInt(fields[1]), Integer.parseInt(fields[0]),
                        Integer.parseInt(fields[4]), Integer.parseInt(fields[2]),
                        Integer.parseInt(fields[3]), Integer.parseInt(fields[5]), fields[6]);
            } finally {
                // disconnect runs even when the read or the parsing throws.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        }
    }

    /**
     * AsyncTask calls this only when the task was not cancelled, so a cancelled task delivers
     * nothing.
     */
    @Override
    protected final void onPostExecute(StreamInfo result) {
        listener.onStreamInfo(result);
    }
}
