/*
 * Carries the entry's uri (from) and the deleted path from deleteItem to FileDeleteTask, whose
 * onPostExecute calls onDeleted on the UI thread.
 */
package com.obritra.Adan.beautiful;

/**
 * Finishes AudioCacheService.deleteItem once FileDeleteTask has run: the item is reset as in the
 * service's "file already gone" case, or an error is broadcast.
 */
final class DeleteCallback {
    private final AudioCacheService service;
    private final String from;
    private final String path;

    DeleteCallback(AudioCacheService service, String from, String path) {
        this.service = service;
        this.from = from;
        this.path = path;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            // The flag is cleared before READY is set, and then the deletion is announced with its
            // path.
            service.setDownloaded(from, false);
            service.setStatus(from, CacheState.READY);
            service.sendDeletedBroadcast(from, path);
        } else {
            service.sendErrorMessageBroadcast(from, "Could not delete " + path);
        }
    }
}
