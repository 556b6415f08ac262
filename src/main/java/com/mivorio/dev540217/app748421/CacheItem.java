package com.mivorio.dev540217.app748421;

/**
 * One entry of the audio cache: its state, whether its file is downloaded, the file's path and
 * the cached resume position. Callers read the fields directly.
 */
public class CacheItem {

    /** Travels by name in the STATUS_CHANGE broadcast, so the constant names are a contract. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String path = "";
    public int position;

    /** The shared "no entry" instance. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
