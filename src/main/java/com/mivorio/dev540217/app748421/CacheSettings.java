package com.mivorio.dev540217.app748421;

import android.os.Environment;

/** Settings and checks of the audio cache. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** The cached files live on external storage, which must be mounted read-write. */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded entries keep their mark only while their file is there. */
    public static boolean isDownloadCheckEnabled() {
        return true;
    }

    /** Entries still queued are downloaded again when a screen checks its cache. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
