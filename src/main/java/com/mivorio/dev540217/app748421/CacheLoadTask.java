package com.mivorio.dev540217.app748421;

import com.mivorio.dev540217.app748421.CacheItem.CacheState;

/**
 * The audio cache, keyed by file URI. Implemented by the in-memory AudioCacheMap and by
 * AudioCacheService, which forwards to its current map.
 */
public interface CacheLoadTask {
    boolean contains(String file);
    /** True when the entry's file is downloaded, even if its path is empty. */
    boolean isCached(String file);
    CacheState getStatus(String file);
    String getFilePath(String file);
    /** The listener is called on every status change. */
    void setListener(CacheListener listener);
    String getFileName(String fileNameOrUri);
    CacheItem getItem(String file);
    /** The directory that holds the downloaded files. */
    String getCachePath();
    void setPosition(String file, int index);
    void setPositionStatus(String file, int index, CacheState status);
    void setStatus(String file, CacheState status);
    void setPath(String file, String path);
    /** Does not notify the listener. */
    void setDownloaded(String file, boolean state);
    /** A new file path under getCachePath() for the file. */
    String generatePath(String file);
}
