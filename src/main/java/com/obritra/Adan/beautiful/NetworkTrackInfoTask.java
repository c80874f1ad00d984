/*
 * doInBackground opens the URL with MediaMetadataRetriever and converts its tags through
 * TrackMetadataBuilder off the main thread; onPostExecute then passes the TrackInfo to the
 * listener on the main thread.
 */
package com.obritra.Adan.beautiful;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL and hands them to the listener.
 */
final class NetworkTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements ResultCallback {
    private final TrackInfoListener listener;

    NetworkTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Any failure gives TrackInfo.empty().
     */
    @Override
    protected final TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // params[0] must be the URL; only RuntimeException is caught, and the finally block
            // releases the retriever on both the success and the failure path.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadataBuilder.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            TrackMetadataBuilder.release(retriever);
        }
    }

    /**
     * AsyncTask calls this only when the task was not cancelled, so a cancelled task delivers
     * nothing.
     */
    @Override
    protected final void onPostExecute(TrackInfo result) {
        listener.onTrackInfoLoaded(result);
    }
}
