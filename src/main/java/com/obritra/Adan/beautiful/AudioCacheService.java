/*
 * Runs an Android service that owns a per-URI audio cache map and forwards every CacheStore call
 * to it, with a fallback value for when the map is gone. It starts separate services to download
 * files (FileDownloader), save the map (AudioCacheSaver) and load it (AudioCacheLoader). Three
 * nested receivers are registered in onCreate and removed in onDestroy; they update the map from
 * those services' results and re-broadcast them under AudioCache actions. The saving and loading
 * flags, their file names, and pendingSave/pendingLoad are shared with the receivers, so a
 * previously loaded map is saved before a different file is loaded.
 */
package com.obritra.Adan.beautiful;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a CacheStore by forwarding each call to the cache field rather than storing entries
 * itself.
 */
public class AudioCacheService extends Service implements CacheStore {
    CacheListener listener;
    /**
     * Name of the file a save has been started for, or empty; the saver receiver drops results for
     * any other name.
     */
    String savingFile;
    boolean saving;
    /**
     * Name of the file a load has been started for, or empty; the loader receiver drops results
     * for any other name.
     */
    String loadingFile;
    boolean loading;
    /**
     * Replaced by the map parcelled back from a finished load, and set to null in onDestroy.
     */
    CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File the current map was loaded from, set when a load completes; scheduleLoad and onDestroy
     * save the map back to this name.
     */
    String pendingSave = "";
    /**
     * File to load once the save in progress reports back; empty when nothing is waiting.
     */
    String pendingLoad = "";

    /**
     * From TIRAMISU on, the receiver is registered as not exported, so broadcasts from other apps
     * are not delivered to it; older versions have no flag parameter.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra, and records the file name so
     * the saver receiver can match the result.
     */
    private void saveCacheFile(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (cache == null) return;
        // A second request for the same file while its save is in flight is ignored; a different
        // name replaces savingFile, so the earlier save's result is later discarded.
        if (filename.equals(savingFile)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast throws ClassCastException if cache holds any CacheStore other than an
        // AudioCacheMap.
        intent.putExtra("com.obritra.Adan.beautiful.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.obritra.Adan.beautiful.extra.FILENAME", filename);
        saving = true;
        savingFile = filename;
        startService(intent);
    }

    /**
     * Each delegating method checks for a null map because onDestroy clears it; callers then get
     * false, "", CacheState.NONE or CacheItem.empty() instead of an exception.
     */
    @Override
    public boolean isCached(String filename) {
        return cache != null && cache.isCached(filename);
    }

    @Override
    public CacheItem getItem(String filename) {
        return cache != null ? cache.getItem(filename) : CacheItem.empty();
    }

    @Override
    public CacheState getStatus(String filename) {
        return cache != null ? cache.getStatus(filename) : CacheState.NONE;
    }

    @Override
    public boolean contains(String filename) {
        return cache != null && cache.contains(filename);
    }

    @Override
    public String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public String getFilePath(String file) {
        return cache != null ? cache.getFilePath(file) : "";
    }

    @Override
    public String getTempPath(String file) {
        return cache != null ? cache.getTempPath(file) : "";
    }
    @Override
    public void setListener(CacheListener l) {
        listener = l;
    }

    @Override
    public void setProgress(String file, int progress) {
        if (cache != null) cache.setProgress(file, progress);
    }

    @Override
    public void setProgressStatus(String file, int progress, CacheState status) {
        if (cache != null) cache.setProgressStatus(file, progress, status);
    }

    @Override
    public void setStatus(String file, CacheState status) {
        if (cache != null) cache.setStatus(file, status);
    }

    @Override
    public void setPath(String file, String path) {
        if (cache != null) cache.setPath(file, path);
    }

    @Override
    public void setDownloaded(String file, boolean downloaded) {
        if (cache != null) cache.setDownloaded(file, downloaded);
    }

    @Override
    public String createTempPath(String file) {
        return cache != null ? cache.createTempPath(file) : "";
    }

    /**
     * Each helper sends an implicit broadcast with CATEGORY_DEFAULT, identified only by its action
     * and extras; listeners must filter on the same category.
     */
    final void sendDownloadedBroadcast(String from, String to, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.Adan.beautiful.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", from);
        intent.putExtra("com.obritra.Adan.beautiful.extra.TO_PATH", to);
        intent.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so listeners cannot tell which item failed.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.obritra.Adan.beautiful.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.Adan.beautiful.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void sendStatusChangeBroadcast(String file, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.Adan.beautiful.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.Adan.beautiful.extra.STATUS", status.name());
        intent.putExtra("com.obritra.Adan.beautiful.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void sendDownloadingBroadcast(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.Adan.beautiful.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", from);
        intent.putExtra("com.obritra.Adan.beautiful.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    final void sendDeletedBroadcast(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.Adan.beautiful.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", from);
        intent.putExtra("com.obritra.Adan.beautiful.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    final void sendErrorMessageBroadcast(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.Adan.beautiful.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.Adan.beautiful.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obritra.Adan.beautiful.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.Adan.beautiful.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.Adan.beautiful.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void sendLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.Adan.beautiful.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.Adan.beautiful.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.Adan.beautiful.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.Adan.beautiful.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void sendErrorBroadcast(String file) {
        Intent intent = new Intent();
        intent.setAction("com.obritra.Adan.beautiful.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obritra.Adan.beautiful.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader only; the map itself is replaced later, when the loader receiver
     * gets LOADED for this same name.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (cache == null) return;
        // Repeating a load that is already running is a no-op.
        if (filename.equals(loadingFile)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.obritra.Adan.beautiful.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(intent);
        // Once the load has been started, a pending request for the same file has been served.
        if (filename.equals(pendingLoad)) {
            pendingLoad = "";
        }
    }

    /**
     * If nothing has been loaded yet, the file is loaded at once. Example: pendingSave "a.dat" and
     * a request for "b.dat" store "b.dat" in pendingLoad and save "a.dat"; the saver receiver then
     * loads "b.dat". A request for "a.dat" itself only clears pendingLoad, because that map is
     * already current.
     */
    public void scheduleLoad(String filename) {
        if (filename == null || filename.length() <= 0) return;

        if (pendingSave == null || pendingSave.length() == 0) {
            loadCache(filename);
        } else if (!filename.equals(pendingSave)) {
            pendingLoad = filename;
            saveCacheFile(pendingSave);
        } else {
            pendingLoad = "";
        }
    }

    /**
     * Sends a cancel to FileDownloader only while the item's status is DOWNLOADING; queued or
     * finished items are left as they are.
     */
    public void cancelDownload(String from) {
        if (cache == null) return;
        if (from == null || from.length() <= 0) return;

        CacheState status = cache.getStatus(from);
        if (status != CacheState.QUEUED && status == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.obritra.Adan.beautiful.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", from);
            startService(intent);
        }
    }

    /**
     * Deletes the cached file of the given item.
     *
     * @return false if there is no cache, no item, no network or the item is not cached
     */
    public boolean deleteItem(String from) {
        // Returns false before touching anything when there is no map, no URI, no network, or the
        // item is not marked cached.
        if (cache == null) return false;
        if (from == null || from.length() <= 0) return false;
        if (!NetworkUtils.isOnline()) return false;
        if (!cache.isCached(from)) return false;

        String filename = cache.getFilePath(from);
        // With no stored path there is nothing to delete, and the call still reports success.
        if (filename == null || filename.length() <= 0) return true;
        File file = new File(filename);

        // If the file is already missing, the entry is reset to not downloaded and READY at once,
        // without starting a delete task.
        if (!file.exists()) {
            cache.setDownloaded(from, false);
            cache.setStatus(from, CacheState.READY);
            return true;
        }

        // The file is deleted by FileDeleteTask, and DeleteCallback handles its outcome. The
        // method returns true before the deletion has finished.
        DeleteCallback callback = new DeleteCallback(this, from, filename);
        FileDeleteTask task = new FileDeleteTask(callback);
        task.execute(new String[]{filename});
        return true;
    }

    @Override
    public void onCreate() {
        // Builds a fresh map if none exists or only the EMPTY instance is held, so the service
        // never starts on that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every state change in the map is reported to this service through ServiceCacheListener.
        cache.setListener(new ServiceCacheListener(this));

        // Each receiver is created and registered only if its field is still null, and must match
        // the unregister in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obritra.Adan.beautiful.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obritra.Adan.beautiful.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obritra.Adan.beautiful.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obritra.Adan.beautiful.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obritra.Adan.beautiful.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obritra.Adan.beautiful.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obritra.Adan.beautiful.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A fresh saver receiver starts with no save in flight, so a new save for any name
                // is accepted.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obritra.Adan.beautiful.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obritra.Adan.beautiful.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obritra.Adan.beautiful.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering clears the in-flight names first. This lets the following saveCacheFile
        // run even if a save of pendingSave was already in progress. Its result is not received
        // here, because the saver receiver is gone.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // This must happen before cache is set to null below, because saveCacheFile returns
        // without saving when there is no map.
        saveCacheFile(pendingSave);

        // After this, the delegating methods return their fallback values.
        if (cache != null) cache.setListener((CacheListener) null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps to one method. START and SET_ITEM only keep the service started, and
        // unknown actions are ignored.
        final String action = intent.getAction();
        if (action.equals("com.obritra.Adan.beautiful.AudioCache.action.START")) {
            // nothing to do for this action
        } else if (action.equals("com.obritra.Adan.beautiful.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FILENAME");
            // When no file name is given, save and load both use the same default cache file.
            if (filename == null || filename.length() == 0)
                filename = "com.obritra.Adan.beautiful_cache.dat";

            saveCacheFile(filename);
        } else if (action.equals("com.obritra.Adan.beautiful.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.obritra.Adan.beautiful_cache.dat";

            loadCache(filename);
        } else if (action.equals("com.obritra.Adan.beautiful.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        } else if (action.equals("com.obritra.Adan.beautiful.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obritra.Adan.beautiful.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", false);
            startDownload(from, overwrite, autoplay);
        } else if (action.equals("com.obritra.Adan.beautiful.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FROM_URI");
            deleteItem(from);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Returns true when a download was queued or the file was already present, and false for no
     * map, no URI, or no network.
     */
    public boolean startDownload(String from, boolean overwrite, boolean autoplay) {
        if (cache == null) return false;
        if (from == null || from.length() <= 0) return false;

        // Unless overwrite is set, an item that is marked cached and whose file still exists is
        // reported as ALREADY_IN_CACHE and made READY, even offline. A cached entry whose file is
        // missing falls through to a new download.
        if (!overwrite && cache.isCached(from)) {
            String filename = cache.getFilePath(from);
            File file = new File(filename);

            if (file.exists()) {
                cache.setStatus(from, CacheState.READY);
                Intent finish = new Intent();
                finish.setAction("com.obritra.Adan.beautiful.AudioCache.broadcast.ALREADY_IN_CACHE");
                finish.addCategory(Intent.CATEGORY_DEFAULT);
                finish.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", from);
                finish.putExtra("com.obritra.Adan.beautiful.extra.TO_PATH", filename);
                finish.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", autoplay);
                sendBroadcast(finish);
                return true;
            }
        }

        // The offline check comes before any status change, so a refused download leaves the entry
        // untouched.
        if (!NetworkUtils.isOnline()) return false;


        // QUEUED is the state that DOWNLOADING replaces when the downloader reports progress;
        // cancelDownload does not act on it.
        cache.setStatus(from, CacheState.QUEUED);

        // Creates the cache directory if needed so the downloader can write into it.
        File dir = new File(cache.getCacheDirPath());
        dir.mkdirs();

        // The temp path is stored as the entry's path before the intent is built, and TO_PATH is
        // then read back through getFilePath.
        String to = cache.createTempPath(from);
        cache.setPath(from, to);

        Intent edx = new Intent(this, FileDownloader.class);
        edx.putExtra("com.obritra.Adan.beautiful.extra.FROM_URI", from);
        edx.putExtra("com.obritra.Adan.beautiful.extra.TO_PATH", cache.getFilePath(from));
        edx.putExtra("com.obritra.Adan.beautiful.extra.ACCEPT_HEADER", "audio/*");
        edx.putExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", autoplay);
        // OVERWRITE is always false for the downloader, whatever the caller passed; the caller's
        // flag only decides whether the cache check above is skipped.
        edx.putExtra("com.obritra.Adan.beautiful.extra.OVERWRITE", false);
        // Responses of type text/html are listed as unacceptable, so an HTML page served instead
        // of audio is not stored as the file.
        ArrayList<String> badTypes = new ArrayList<String>();
        badTypes.add("text/html");
        edx.putStringArrayListExtra("com.obritra.Adan.beautiful.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
        startService(edx);

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Turns FileDownloader results into cache status changes and AudioCache broadcasts for the
     * owning service.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final private AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obritra.Adan.beautiful.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FROM_URI");
                // Results for URIs the map does not know are ignored. This also drops those that
                // arrive after a load has replaced the map.
                if (from == null || from.length() <= 0 || !service.cache.contains(from)) return;

                String to = intent.getStringExtra("com.obritra.Adan.beautiful.extra.TO_PATH");
                service.cache.setStatus(from, CacheState.DOWNLOADING);
                service.sendDownloadingBroadcast(from, to);
            }

            // DOWNLOADING is handled by the separate if above; it matches none of the actions
            // below, so no branch runs twice.
            if ("com.obritra.Adan.beautiful.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FROM_URI");
                if (from == null || from.length() <= 0 || !service.cache.contains(from)) return;
                String to = intent.getStringExtra("com.obritra.Adan.beautiful.extra.TO_PATH");
                // The entry is marked downloaded before its status changes, so a listener reacting
                // to DOWNLOADED sees the flag already set.
                service.cache.setDownloaded(from, true);
                service.cache.setStatus(from, CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("com.obritra.Adan.beautiful.extra.AUTOPLAY", false);
                service.sendDownloadedBroadcast(from, to, autoplay);
            } else if ("com.obritra.Adan.beautiful.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FROM_URI");
                if (from == null || from.length() <= 0 || !service.cache.contains(from)) return;
                // A cancel only changes the status; this receiver sends no CANCELLED broadcast for
                // downloads.
                service.cache.setStatus(from, CacheState.CANCELLED);
            } else if ("com.obritra.Adan.beautiful.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FROM_URI");
                if (from == null || from.length() <= 0 || !service.cache.contains(from)) return;
                service.cache.setStatus(from, CacheState.ERROR);
                String error = intent.getStringExtra("com.obritra.Adan.beautiful.extra.ERROR_MESSAGE");
                // A non-empty message from the downloader is handed to sendErrorBroadcast(String);
                // otherwise the no-argument form sends an empty FILE.
                if (error != null && error.length() > 0) {
                    service.sendErrorBroadcast(error);
                } else {
                    service.sendErrorBroadcast();
                }
            }
        }
    }

    /**
     * Finishes a save started by saveCacheFile and then starts any load that scheduleLoad
     * deferred.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final private AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obritra.Adan.beautiful.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FILENAME");
                // Results whose name differs from savingFile belong to a superseded save and
                // change nothing.
                if (filename == null || !filename.equals(service.savingFile)) return;

                service.sendSavedBroadcast(filename);
                service.saving = false;
                service.savingFile = "";
                // The deferred load starts whatever the outcome, so a cancelled or failed save
                // does not block it.
                if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
                    service.loadCache(service.pendingLoad);
                    service.pendingLoad = "";
                }
            } else if ("com.obritra.Adan.beautiful.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FILENAME");
                if (filename == null || !filename.equals(service.savingFile)) return;

                service.sendCancelledBroadcast(filename);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
                    service.loadCache(service.pendingLoad);
                    service.pendingLoad = "";
                }
            } else if ("com.obritra.Adan.beautiful.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FILENAME");
                if (filename == null || !filename.equals(service.savingFile)) return;

                service.sendErrorBroadcast();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingLoad != null && service.pendingLoad.length() > 0) {
                    service.loadCache(service.pendingLoad);
                    service.pendingLoad = "";
                }
            }
        }
    }

    /**
     * Applies a finished load by swapping in the map parcelled by AudioCacheLoader.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obritra.Adan.beautiful.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FILENAME");
                // Only the result for the load in flight is applied; stale results cannot replace
                // the map.
                if (filename == null || !filename.equals(service.loadingFile)) return;

                // Remembering the loaded name makes the next scheduleLoad for another file save
                // this map first.
                service.pendingSave = filename;
                // The map is replaced as a whole, so entries set on the previous map since the
                // load started are not carried over.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.obritra.Adan.beautiful.extra.AUDIO_CACHE");
                if (filename.equals(service.pendingLoad)) {
                    service.pendingLoad = "";
                }

                // The new map reports changes through LoaderCacheListener, not through the
                // ServiceCacheListener installed in onCreate.
                service.cache.setListener(new LoaderCacheListener(this));
                service.sendLoadedBroadcast(filename);
                service.loading = false;
                service.loadingFile = "";
            } else if ("com.obritra.Adan.beautiful.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FILENAME");
                if (filename == null || !filename.equals(service.loadingFile)) return;

                // A cancelled or failed load keeps the previous map and pendingSave, so the cache
                // stays usable.
                service.sendCancelledBroadcast(filename);
                service.loading = false;
                service.loadingFile = "";
            } else if ("com.obritra.Adan.beautiful.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obritra.Adan.beautiful.extra.FILENAME");
                if (filename == null || !filename.equals(service.loadingFile)) return;

                service.sendErrorBroadcast();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
