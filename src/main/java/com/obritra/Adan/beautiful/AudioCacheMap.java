/*
 * Holds per-URI cache data (path, download flag, progress, state) and serializes it in one binary
 * format, used both for the cache file and for passing the map in a Parcel. Reads go through find,
 * which never adds entries. Writes go through entry, which creates them. The setters for state and
 * progress notify the listener only when a value really changes. readFrom and writeTo are matching
 * halves of the format.
 */
package com.obritra.Adan.beautiful;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries, keyed by track URI. Setters create a missing entry; queries on an unknown URI
 * answer with the empty item. The refresh tasks call it from their worker threads, so every access
 * is synchronized.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /** Shared placeholder; the service replaces it before it changes anything. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();
    /**
     * Written first by writeTo and checked by readFrom; a file carrying any other value fails to
     * load.
     */
    private static final int FORMAT_VERSION = 1;
    /** Absolute folder of the downloaded files, set by ServiceCacheListener. */
    static volatile String cacheDir = "";

    /**
     * Every instance method that reads or changes it is synchronized; readFrom fills it only on a
     * new map that no other code holds yet.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Only one listener; setListener replaces any earlier one, and null turns notifications off.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private CacheItem find(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Creates and stores a fresh CacheItem the first time a URI is written, so setters work on
     * unknown URIs.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The listener runs on the caller's thread while this map's lock is still held.
     */
    private void notifyListener(String uri, CacheState state) {
        if (listener != null) listener.onStatusChanged(uri, state);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        return find(uri).downloaded;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        return find(uri);
    }

    @Override
    public synchronized CacheState getStatus(String uri) {
        return find(uri).state;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return find(uri).path;
    }

    /** The download is written straight to the item's path, so the temp path is that path. */
    @Override
    public String getTempPath(String uri) {
        return getFilePath(uri);
    }

    /** A new, not yet existing file name in the cache folder. */
    @Override
    public String createTempPath(String uri) {
        // A random UUID name, so two calls for the same uri give different paths.
        return new File(cacheDir, UUID.randomUUID().toString()).getAbsolutePath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = entry(uri);
        // Example: with progress already 40, setProgress(uri, 40) returns quietly, while 41 stores
        // it and notifies with the item's current state.
        if (item.progress == progress) return;
        item.progress = progress;
        notifyListener(uri, item.state);
    }

    @Override
    public synchronized void setProgressStatus(String uri, int progress, CacheState status) {
        CacheItem item = entry(uri);
        // Notifies when either value changes, passing the new state.
        if (item.progress == progress && item.state == status) return;
        item.progress = progress;
        item.state = status;
        notifyListener(uri, status);
    }

    @Override
    public synchronized void setStatus(String uri, CacheState status) {
        CacheItem item = entry(uri);
        if (item.state == status) return;
        item.state = status;
        notifyListener(uri, status);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        // Null becomes an empty string, which keeps writeTo's writeUTF from receiving a null.
        entry(uri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        // Neither this nor setPath calls the listener.
        entry(uri).downloaded = downloaded;
    }

    /** The file format of AudioCacheSaver, also used as the parcel content. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: version, entry count, then for each entry the key, path, state name, downloaded
        // flag and progress; readFrom reads them in exactly this order.
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        // HashMap order, so entries can come out in a different order between saves of equal maps.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            // Stored by name, so readFrom depends on the state names staying the same.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) throw new IOException("Unknown cache file format");
        AudioCacheMap map = new AudioCacheMap();
        // A count of 0 or less reads no entries; a repeated key reuses its entry, so the later
        // values win.
        for (int n = in.readInt(); n > 0; --n) {
            CacheItem item = map.entry(in.readUTF());
            item.path = in.readUTF();
            item.state = CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A ByteArrayOutputStream is in memory and doesn't throw, so this catch only meets
        // writeTo's declared exception.
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The whole map travels as one byte array, which createFromParcel reads back with
        // readFrom; the listener isn't included.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // A parcel with a bad version or a truncated array surfaces as
                // IllegalStateException instead of a checked exception.
                return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
