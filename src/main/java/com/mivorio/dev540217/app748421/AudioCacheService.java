/*
 * Keeps an in-memory audio cache map and coordinates three helper services (AudioCacheSaver,
 * AudioCacheLoader and FileDownloader) through explicit intents and broadcasts. Intents reaching
 * onStartCommand are sent by action to save, load, download or delete; the results come back as
 * broadcasts to three inner receivers registered in onCreate, which update the map and
 * re-broadcast AudioCache-level events. The savingFile and loadingFile fields record the save or
 * load in flight, and switchCache parks a load in pendingFile until the save of the currently
 * loaded file finishes. The query and update methods of CacheLoadTask delegate to the map and
 * return neutral values once onDestroy has set it to null.
 */
package com.mivorio.dev540217.app748421;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev540217.app748421.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts both as the started and bound service and as a CacheLoadTask facade over the AudioCacheMap
 * it holds, so bound clients can query the cache through this object.
 */
public class AudioCacheService extends Service implements CacheLoadTask {

    /**
     * Name of the cache file whose contents are now in cache; empty until a LOADED result arrives;
     * onDestroy saves back to it and switchCache compares against it.
     */
    private String loadedFile = "";
    /**
     * Set when a load request is sent and cleared when any loader result for loadingFile arrives.
     */
    private boolean isLoading;
    /**
     * Set when a save request is sent and cleared when any saver result for savingFile arrives.
     */
    private boolean isSaving;
    /**
     * File of the load in flight; loadCache drops repeat requests for it and the loader receiver
     * ignores results naming any other file; null until onCreate sets it to empty.
     */
    private String loadingFile;
    /**
     * File of the save in flight, used the same way as loadingFile for saveCache and the saver
     * receiver.
     */
    private String savingFile;
    /**
     * File to load once the current save ends (SAVED, CANCELLED or ERROR); empty means no load is
     * waiting.
     */
    private String pendingFile = "";
    /**
     * Optional external listener; it gets every status change after the STATUS_CHANGE broadcast
     * has been sent.
     */
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Delegation target for all CacheLoadTask methods; replaced wholesale by the map from a LOADED
     * broadcast and set to null in onDestroy.
     */
    private CacheLoadTask cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        // Makes sure a fresh AudioCacheMap is in place, instead of null or the shared
        // AudioCacheMap.EMPTY, before a listener is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Bridges map status changes to a STATUS_CHANGE broadcast and then to the external
        // listener; the loader receiver attaches an equal listener to each map it swaps in.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(final String file, final CacheState status) {
                AudioCacheService.this.broadcastStatus(file, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(file, status);
                }
            }
        });

        // Each receiver is created and registered once; the null checks keep a second registration
        // from happening while one is live, and onDestroy clears the fields again.
        if (downloaderReceiver == null) {
            final IntentFilter filterDownloader = new IntentFilter("com.mivorio.dev540217.app748421.FileDownloader.broadcast.DOWNLOADED");
            filterDownloader.addAction("com.mivorio.dev540217.app748421.FileDownloader.broadcast.DOWNLOADING");
            filterDownloader.addAction("com.mivorio.dev540217.app748421.FileDownloader.broadcast.CANCELLED");
            filterDownloader.addAction("com.mivorio.dev540217.app748421.FileDownloader.broadcast.ERROR");
            // The filter carries CATEGORY_DEFAULT, and every broadcast this class sends adds the
            // same category.
            filterDownloader.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filterDownloader);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filterCacheSaver = new IntentFilter("com.mivorio.dev540217.app748421.AudioCacheSaver.broadcast.SAVED");
            filterCacheSaver.addAction("com.mivorio.dev540217.app748421.AudioCacheSaver.broadcast.CANCELLED");
            filterCacheSaver.addAction("com.mivorio.dev540217.app748421.AudioCacheSaver.broadcast.ERROR");
            filterCacheSaver.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filterCacheSaver);
                // Save state is reset together with registration so stale values cannot make
                // saveCache drop a first request.
                isSaving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filterCacheLoader = new IntentFilter("com.mivorio.dev540217.app748421.AudioCacheLoader.broadcast.LOADED");
            filterCacheLoader.addAction("com.mivorio.dev540217.app748421.AudioCacheLoader.broadcast.CANCELLED");
            filterCacheLoader.addAction("com.mivorio.dev540217.app748421.AudioCacheLoader.broadcast.ERROR");
            filterCacheLoader.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filterCacheLoader);
                // Same reset for load state, so the first loadCache call is never mistaken for a
                // repeat.
                isLoading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU), runtime-registered receivers must state whether they are exported;
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, and older versions use the plain
     * two-argument call.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sends work by action; START and SET_ITEM only make sure the service is running and do
        // nothing else here.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev540217.app748421.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev540217.app748421.AudioCache.action.SAVE_CACHE")) {
            String cacheFile = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to a default cache file name, so
            // saveCache never sees an empty name from this path.
            if (cacheFile == null || cacheFile.length() == 0) cacheFile = "com.mivorio.dev540217.app748421_cache.dat";
            saveCache(cacheFile);
        } else if (action.equals("com.mivorio.dev540217.app748421.AudioCache.action.LOAD_CACHE")) {
            String cacheFile = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.FILENAME");
            // Same default as the save branch, so a load and a save sent without names use one
            // file.
            if (cacheFile == null || cacheFile.length() == 0) cacheFile = "com.mivorio.dev540217.app748421_cache.dat";
            loadCache(cacheFile);
        } else if (action.equals("com.mivorio.dev540217.app748421.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev540217.app748421.AudioCache.action.DOWNLOAD")) {
            final String fileUri = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.FROM_URI");
            // Both flags default to false when the extras are absent, so a bare DOWNLOAD reuses a
            // cached file and does not autoplay.
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540217.app748421.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
            download(fileUri, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev540217.app748421.AudioCache.action.DELETE")) {
            final String fileUri = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.FROM_URI");
            // A missing FROM_URI extra arrives as null, which deleteCache ignores.
            deleteCache(fileUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // there are start intents still to deliver.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //true = call onRebind on next bind
        return true;
    }

    /**
     * Unregisters receivers first, then asks for a final save of the loaded map, and only then
     * detaches and drops the map; the save must come before cache is set to null, because
     * saveCache does nothing without a map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            // Clearing savingFile here means the final save below is not dropped as a repeat of a
            // save still in flight; its SAVED result is no longer received, since the receiver is
            // gone.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFile = "";
        }

        // Does nothing when no cache file has been loaded, because saveCache needs a non-empty
        // name.
        saveCache(loadedFile);

        if (cache != null) {
            cache.setListener(null);
        }
        // From here on the delegating methods return false, NONE, empty strings or
        // CacheItem.empty(), and download, load and delete requests are refused.
        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Sends the whole map as a parcelable extra to AudioCacheSaver and records the target in
     * savingFile; empty names, a null map and a repeat request for the file already being saved
     * are all ignored.
     */
    private void saveCache(final String saveFile) {
        if (saveFile != null && saveFile.length() > 0) {
            if (cache != null) {
                if (!saveFile.equals(savingFile))  {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The cast holds because every value assigned to cache in this class is an
                    // AudioCacheMap.
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.FILENAME", saveFile);
                    isSaving = true;
                    savingFile = saveFile;
                    startService(intent);
                }
            }
        }
    }

    /**
     * Accepts saver results only when FILENAME equals savingFile. All three outcomes clear the
     * save state and start any pending load; for example, after switchCache("b") while "a" is
     * loaded, SAVED for "a" sends AudioCache SAVED and then calls loadCache("b").
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String recFile = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.FILENAME");
                if (recFile != null) {
                    // Results for another file, or arriving after savingFile was reset, are
                    // dropped without side effects.
                    if (recFile.equals(savingFile)) {
                        final Intent savedIntent = new Intent();
                        savedIntent.setAction("com.mivorio.dev540217.app748421.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.mivorio.dev540217.app748421.extra.FILENAME", recFile);
                        sendBroadcast(savedIntent);
                        isSaving = false;
                        savingFile = "";
                        //if load pending, queue up load task
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String recFile = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.FILENAME");
                if (recFile != null) {
                    if (recFile.equals(savingFile)) {
                        // A cancelled save is reported under the AudioCache CANCELLED action with
                        // the cache file name.
                        broadcastCancelled(recFile);
                        isSaving = false;
                        savingFile = "";
                        //if load pending, queue up load task
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String recFile = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.FILENAME");
                if (recFile != null) {
                    if (recFile.equals(savingFile)) {
                        // A failed save sends only the generic error broadcast, which carries no
                        // file name.
                        broadcastError();
                        isSaving = false;
                        savingFile = "";
                        //if load pending, queue up load task
                        if (pendingFile != null && pendingFile.length() > 0) {
                            loadCache(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts loader results only for loadingFile. LOADED swaps in the received map and keeps the
     * rest of the service state; CANCELLED and ERROR leave the previous map and loadedFile
     * untouched.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String recFile = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.FILENAME");
                if (recFile != null) {
                    if (recFile.equals(loadingFile)) {

                        // loadedFile is updated together with the map so that onDestroy and
                        // switchCache save back to the file this data came from.
                        loadedFile = recFile;
                        cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev540217.app748421.extra.AUDIO_CACHE");
                        // Clears a matching pending request so a later save completion does not
                        // load the same file again.
                        if (recFile.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // The listener set in onCreate belonged to the replaced map, so it is
                        // attached again to keep STATUS_CHANGE broadcasts flowing.
                        cache.setListener(new CacheListener() {
                            @Override
                            public void onStatusChanged(final String file, final CacheState status) {
                                AudioCacheService.this.broadcastStatus(file, status);
                                if (AudioCacheService.this.listener != null) {
                                    AudioCacheService.this.listener.onStatusChanged(file, status);
                                }
                            }
                        });
                        // The AudioCache LOADED broadcast is sent only after the new map and its
                        // listener are in place.
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev540217.app748421.AudioCache.broadcast.LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra("com.mivorio.dev540217.app748421.extra.FILENAME", recFile);
                        sendBroadcast(loadedIntent);
                        isLoading = false;
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String recFile = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.FILENAME");
                if (recFile != null) {
                    if (recFile.equals(loadingFile)) {
                        broadcastCancelled(recFile);
                        isLoading = false;
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String recFile = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.FILENAME");
                if (recFile != null) {
                    if (recFile.equals(loadingFile)) {
                        broadcastError();
                        isLoading = false;
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read the named file; the current map is not sent, as the result
     * replaces it in the loader receiver. Empty names, a null map and a repeat request for the
     * file already loading are ignored.
     */
    final void loadCache(final String loadFile) {
        if (loadFile != null && loadFile.length() > 0) {
            if (cache != null) {
                if (!loadFile.equals(loadingFile))  {
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.FILENAME", loadFile);
                    isLoading = true;
                    loadingFile = loadFile;
                    startService(intent);
                    // A request that starts the pending file also clears it, so the saver receiver
                    // will not start it a second time.
                    if (loadFile.equals(pendingFile)) {
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Three cases: with nothing loaded, newFile loads at once; with a different file loaded, for
     * example loadedFile "a" and newFile "b", "b" is parked in pendingFile and "a" is saved first;
     * with the same file, only the pending load is cleared.
     */
    public final void switchCache(final String newFile) {
        if (newFile.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(newFile);
            } else {
                if (!newFile.equals(loadedFile)) {
                    pendingFile = newFile;
                    // If a save of loadedFile is already in flight, this call is dropped as a
                    // repeat, but that save's result still starts the pending load.
                    saveCache(loadedFile);
                } else {
                    //already loaded - clear any pending load
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Only URIs already in the map are processed; broadcasts for other URIs are ignored.
     * DOWNLOADING and DOWNLOADED update the item and re-broadcast under AudioCache actions with
     * FROM_URI and TO_PATH; CANCELLED only sets the status.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app748421.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileNameUri = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.FROM_URI");
                if (fileNameUri != null && fileNameUri.length() > 0) {
                    if (cache.contains(fileNameUri)) {
                        final String filenamePath = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.TO_PATH");
                        cache.setStatus(fileNameUri, CacheState.DOWNLOADING);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev540217.app748421.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", fileNameUri);
                        downloadingIntent.putExtra("com.mivorio.dev540217.app748421.extra.TO_PATH", filenamePath);
                        sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev540217.app748421.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileNameUri = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.FROM_URI");
                if (fileNameUri != null && fileNameUri.length() > 0) {
                    if (cache.contains(fileNameUri)) {
                        final String filenamePath = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.TO_PATH");
                        // The item is marked downloaded before its status becomes DOWNLOADED.
                        cache.setDownloaded(fileNameUri, true);
                        cache.setStatus(fileNameUri, CacheState.DOWNLOADED);
                        // The AUTOPLAY flag is forwarded as received, defaulting to false.
                        final boolean playAfter = intent.getBooleanExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", false);
                        final Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.mivorio.dev540217.app748421.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", fileNameUri);
                        downloadedIntent.putExtra("com.mivorio.dev540217.app748421.extra.TO_PATH", filenamePath);
                        downloadedIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", playAfter);
                        sendBroadcast(downloadedIntent);
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileNameUri = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.FROM_URI");
                if (fileNameUri != null && fileNameUri.length() > 0) {
                    if (cache.contains(fileNameUri)) {
                        cache.setStatus(fileNameUri, CacheState.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev540217.app748421.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileNameUri = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.FROM_URI");
                if (fileNameUri != null && fileNameUri.length() > 0) {
                    if (cache.contains(fileNameUri)) {
                        cache.setStatus(fileNameUri, CacheState.ERROR);
                        // A non-empty downloader message goes out in the FILE extra of the
                        // AudioCache ERROR broadcast; otherwise the generic error with an empty
                        // FILE is sent.
                        final String errMsg = intent.getStringExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev540217.app748421.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev540217.app748421.extra.FILE", errMsg);
                            sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Generic error notice used when no message or file applies; FILE is always the empty string.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app748421.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app748421.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum constant name, so receivers can turn it back with
     * CacheState.valueOf.
     */
    final void broadcastStatus(final String file, final CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app748421.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app748421.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev540217.app748421.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * This and the following CacheLoadTask methods forward to the map and, once it is null, return
     * false, CacheState.NONE, an empty string or CacheItem.empty(), or do nothing.
     */
    @Override
    public final boolean contains(final String file) {
        if (cache != null) {
            return cache.contains(file);
        }
        return false;
    }
    @Override
    public final boolean isCached(final String file) {
        if (cache != null) {
            return cache.isCached(file);
        }
        return false;
    }
    @Override
    public final CacheState getStatus(final String file) {
        if (cache != null) {
            return cache.getStatus(file);
        }
        return CacheState.NONE;
    }
    @Override
    public final String getFilePath(final String file) {
        if (cache != null) {
            return cache.getFilePath(file);
        }
        return "";
    }
    /**
     * Holds a single external listener; each call replaces the previous one, null removes it, and
     * the map's own listener is left unchanged.
     */
    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }
    @Override
    public final String getFileName(final String fileNameOrUri) {
        if (cache != null) {
            return cache.getFileName(fileNameOrUri);
        }
        return "";
    }
    @Override
    public final CacheItem getItem(final String file) {
        if (cache != null) {
            return cache.getItem(file);
        }
        return CacheItem.empty();
    }
    @Override
    public final String getCachePath() {
        if (cache != null) {
            return cache.getCachePath();
        }
        return "";
    }

    @Override
    public final void setPosition(final String file, final int index) {
        if (cache != null) {
            cache.setPosition(file, index);
        }
    }
    @Override
    public final void setPositionStatus(final String file, final int index, final CacheState status) {
        if (cache != null) {
            cache.setPositionStatus(file, index, status);
        }
    }
    @Override
    public final void setStatus(final String file, final CacheState status) {
        if (cache != null) {
            cache.setStatus(file, status);
        }
    }
    @Override
    public final void setPath(final String file, final String path) {
        if (cache != null) {
            cache.setPath(file, path);
        }
    }
    @Override
    public final void setDownloaded(final String file, final boolean state) {
        if (cache != null) {
            cache.setDownloaded(file, state);
        }
    }
    @Override
    public final String generatePath(final String file) {
        if (cache != null) {
            return cache.generatePath(file);
        }
        return "";
    }

    /**
     * Returns true when the file is already cached and present, or when a download request was
     * sent; returns false for a null map, an empty URI or storage that is not writable. The
     * download itself finishes later through the FileDownloader broadcasts.
     */
    public final boolean download(final String fileUri, final boolean overwrite, final boolean autoplay) {
        if (cache != null) {
            if (fileUri != null && fileUri.length() > 0) {
                // Without overwrite, a cached entry whose file still exists is marked READY and
                // reported as ALREADY_IN_CACHE; an entry whose file is gone falls through to a new
                // download.
                if (!overwrite) {
                    if (cache.isCached(fileUri)) {
                        //already cached
                        final String filenamePath = cache.getFilePath(fileUri);
                        if (new File(filenamePath).exists()) {
                            cache.setStatus(fileUri, CacheState.READY);
                            final Intent cachedIntent = new Intent();
                            cachedIntent.setAction("com.mivorio.dev540217.app748421.AudioCache.broadcast.ALREADY_IN_CACHE");
                            cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            cachedIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", fileUri);
                            cachedIntent.putExtra("com.mivorio.dev540217.app748421.extra.TO_PATH", filenamePath);
                            cachedIntent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", autoplay);
                            sendBroadcast(cachedIntent);
                            return true;
                        }
                    }
                }
                if (CacheSettings.isStorageWritable()) {
                    // The item is marked QUEUED before the request is sent, so cancelDownload
                    // leaves it alone until the downloader reports DOWNLOADING.
                    cache.setStatus(fileUri, CacheState.QUEUED);
                    final File dir = new File(cache.getCachePath());
                    // Creates the cache directory and any missing parents; the result is not
                    // checked, and mkdirs returns false when the directory already exists.
                    dir.mkdirs();
                    final String path = cache.generatePath(fileUri);
                    cache.setPath(fileUri, path);

                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", fileUri);
                    // TO_PATH is read back from the map after setPath, not taken from the local
                    // path variable.
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.TO_PATH", cache.getFilePath(fileUri));
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.mivorio.dev540217.app748421.extra.OVERWRITE", false);
                    final ArrayList<String> unacceptables = new ArrayList<String>();
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev540217.app748421.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                    startService(intent);
                    return true;

                }
            }
        }
        return false;
    }

    /**
     * Sends a cancel request to FileDownloader only when the item's status is DOWNLOADING; QUEUED
     * or any other status is ignored. The status changes later, when the CANCELLED broadcast
     * reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(final String fileUri) {
        if (cache != null) {
            if (fileUri != null && fileUri.length() > 0) {
                final CacheState state = cache.getStatus(fileUri);
                if (state != CacheState.QUEUED) {
                    if (state == CacheState.DOWNLOADING) {
                        final Intent intent = new Intent("com.mivorio.dev540217.app748421.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", fileUri);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Used by both the saver and loader receivers; the FILENAME extra holds the cache file name.
     */
    final void broadcastCancelled(final String fileNameUri) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app748421.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app748421.extra.FILENAME", fileNameUri);
        sendBroadcast(intent);
    }

    /**
     * Returns true once a cached entry is found with storage writable, even if its path is empty
     * or the later delete fails; the outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCache(final String fileNameUri) {
        boolean deleting = false;
        if (cache != null) {
            if (fileNameUri != null && fileNameUri.length() > 0) {
                if (CacheSettings.isStorageWritable()) {
                    if (cache.isCached(fileNameUri)) {
                        deleting = true;
                        final String path = cache.getFilePath(fileNameUri);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                // The file is deleted asynchronously by FileDeleteTask, with the
                                // path passed to execute and the result handed to onResult.
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (result) {
                                            // The map is checked again because onDestroy may have
                                            // set it to null before the task finished; the DELETED
                                            // broadcast is sent either way.
                                            if (cache != null) {
                                                cache.setDownloaded(fileNameUri, false);
                                                cache.setStatus(fileNameUri, CacheState.READY);
                                            }
                                            final Intent deletedIntent = new Intent();
                                            deletedIntent.setAction("com.mivorio.dev540217.app748421.AudioCache.broadcast.DELETED");
                                            deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            deletedIntent.putExtra("com.mivorio.dev540217.app748421.extra.FROM_URI", fileNameUri);
                                            deletedIntent.putExtra("com.mivorio.dev540217.app748421.extra.TO_PATH", path);
                                            sendBroadcast(deletedIntent);
                                        } else {
                                            // The error text is the unable_to_delete_file string
                                            // resource formatted with the path, sent in
                                            // ERROR_MESSAGE with the URI in FILE.
                                            final String message = getString(R.string.unable_to_delete_file, path);
                                            final Intent errorIntent = new Intent();
                                            errorIntent.setAction("com.mivorio.dev540217.app748421.AudioCache.broadcast.ERROR");
                                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                            errorIntent.putExtra("com.mivorio.dev540217.app748421.extra.ERROR_MESSAGE", message);
                                            errorIntent.putExtra("com.mivorio.dev540217.app748421.extra.FILE", fileNameUri);
                                            sendBroadcast(errorIntent);
                                        }
                                    }
                                }).execute(path);
                            } else {
                                //mark as deleted
                                cache.setDownloaded(fileNameUri, false);
                                // A file already missing on disk is marked not downloaded and
                                // READY at once, with no broadcast sent.
                                cache.setStatus(fileNameUri, CacheState.READY);
                            }
                        }
                    }
                }
            }
        }
        return deleting;
    }
}
