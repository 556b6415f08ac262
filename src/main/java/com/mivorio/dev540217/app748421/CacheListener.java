package com.mivorio.dev540217.app748421;

import com.mivorio.dev540217.app748421.CacheItem.CacheState;

/** Told of every status change of a cache entry. */
public interface CacheListener {
    void onStatusChanged(String file, CacheState status);
}
