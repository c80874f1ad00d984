/*
 * An AsyncTask that reads track metadata from an AssetFileDescriptor on a background thread and
 * hands the TrackInfo to the listener on the UI thread. Cancelling drops the listener, so no
 * result is delivered afterwards.
 */
package com.obritra.Adan.beautiful;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoadTask extends AsyncTask implements ResultCallback {
    private TrackInfoListener mTaskListener;

    public MetadataLoadTask(TrackInfoListener listener) {
        this.mTaskListener = listener;
    }

    /**
     * Only the first descriptor is used. A null descriptor, or a runtime exception while reading,
     * falls through to TrackInfo.empty().
     */
    private static TrackInfo loadMetadata(AssetFileDescriptor... params) {
        if (params[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                AssetFileDescriptor afd = params[0];
                // The offset and length confine reading to the descriptor's own segment of the
                // underlying file.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return TrackMetadataBuilder.read(retriever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e2) {
                e2.printStackTrace();
            } finally {
                // The retriever is released on every path, including after a successful read,
                // before the result leaves the method.
                TrackMetadataBuilder.release(retriever);
            }
        }
        return TrackInfo.empty();
    }

    protected final Object doInBackground(Object[] params) {
        return loadMetadata((AssetFileDescriptor) params[0]);
    }

    /**
     * onPostExecute checks both isCancelled and this null, so a late result is dropped.
     */
    protected final void onCancelled() {
        this.mTaskListener = null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        TrackInfo result = (TrackInfo) obj;
        if (!isCancelled() && this.mTaskListener != null) {
            this.mTaskListener.onTrackInfoLoaded(result);
        }
    }
}
