/*
 * A Runnable for Audio74995 that shows the track info dialog for an item whose tags could not be
 * read. Each run builds a fresh callback bound to the same activity and item.
 */
package com.obritra.Adan.beautiful;

/** Shows the track info dialog without tag info */
final class TrackInfoErrorNotifier implements Runnable {
    final Audio74995 activity;
    final AudioItem item;
    TrackInfoErrorNotifier(Audio74995 parent, AudioItem audioItem) {
        activity = parent;
        item = audioItem;
    }

    @Override
    public final void run() {
        // The tag callback with no tag: every tag field is blank, and only the title and
        // description come from the item.
        new Audio74995_TrackInfoCallback(activity, item).onTrackInfoLoaded(null);
    }
};
