/*
 * Maps each file string to a CacheItem holding its state, downloaded flag, local path and
 * position. Every setter creates the entry on demand through entry, while the getters return
 * defaults (NONE, "", CacheItem.empty()) and add nothing. Only a status change reaches the
 * listener. The stream form and the parcel form write the same layout: a count, then for each
 * entry the key, state name, downloaded flag, path and position, in that order.
 */
package com.mivorio.dev540217.app748421;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev540217.app748421.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache in memory: one CacheItem per file URI. It travels as a parcel between
 * AudioCacheService and its saver and loader, and is stored by them as a data stream. The
 * listener is neither parcelled nor stored.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {

    /** Shared stand-in for "no map"; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keys are compared with String equality, so two spellings of the same address are two
     * separate entries.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Null until setListener is called. Only setStatus, including through setPositionStatus, calls
     * it.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The entry for file, made when it is missing. */
    private CacheItem entry(final String file) {
        // Any setter called on an unknown file adds an entry, and contains then returns true for
        // that file.
        CacheItem item = items.get(file);
        if (item == null) {
            item = new CacheItem();
            items.put(file, item);
        }
        return item;
    }

    @Override
    public boolean contains(final String file) {
        return items.containsKey(file);
    }

    @Override
    public boolean isCached(final String file) {
        final CacheItem item = items.get(file);
        // An unknown file gives false. The answer depends only on the downloaded flag, not on the
        // state.
        return item != null && item.downloaded;
    }

    @Override
    public CacheState getStatus(final String file) {
        final CacheItem item = items.get(file);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public String getFilePath(final String file) {
        final CacheItem item = items.get(file);
        return item != null ? item.path : "";
    }

    @Override
    public void setListener(final CacheListener listener) {
        // Replaces any earlier listener. Passing null stops notifications.
        this.listener = listener;
    }

    /** The last path segment of a URI, or the name itself. */
    @Override
    public String getFileName(final String fileNameOrUri) {
        final String name = Uri.parse(fileNameOrUri).getLastPathSegment();
        return name != null ? name : "";
    }

    @Override
    public CacheItem getItem(final String file) {
        final CacheItem item = items.get(file);
        // An unknown file gets CacheItem.empty(), which is never put into the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        // Only builds the path under external storage. The folder is not created here.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev540217.app748421/cache/audio").getPath();
    }

    @Override
    public void setPosition(final String file, final int index) {
        // Changes the position without notifying the listener.
        entry(file).position = index;
    }

    @Override
    public void setPositionStatus(final String file, final int index, final CacheState status) {
        // The position is stored before setStatus, so the listener already sees the new position
        // when it is notified.
        entry(file).position = index;
        setStatus(file, status);
    }

    @Override
    public void setStatus(final String file, final CacheState status) {
        // The listener runs after the state is stored, and it also runs when the status is
        // unchanged.
        entry(file).state = status;
        if (listener != null) {
            listener.onStatusChanged(file, status);
        }
    }

    @Override
    public void setPath(final String file, final String path) {
        entry(file).path = path;
    }

    @Override
    public void setDownloaded(final String file, final boolean state) {
        entry(file).downloaded = state;
    }

    /** The URI's hash keeps files of the same name from different addresses apart. */
    @Override
    public String generatePath(final String file) {
        return new File(getCachePath(), Integer.toHexString(file.hashCode()) + "_" + getFileName(file)).getPath();
    }

    void write(final DataOutputStream out) throws IOException {
        // The count goes first so that read knows how many entries follow. writeUTF needs a
        // non-null key and path and throws for text longer than 65535 encoded bytes.
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.path);
            out.writeInt(item.position);
        }
    }

    static AudioCacheMap read(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map. A stream that ends early throws
        // EOFException, which is an IOException.
        for (int n = in.readInt(); n > 0; n--) {
            // Going through entry means a key repeated in the stream becomes one item, and the
            // last values read win.
            final CacheItem item = map.entry(in.readUTF());
            item.state = CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.path = in.readUTF();
            item.position = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.state.name());
            // Stored as 1 or 0 because the creator reads it back as readInt() != 0.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.position);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // Must read the fields in the order writeToParcel wrote them, or every later field
            // shifts.
            for (int n = in.readInt(); n > 0; n--) {
                final CacheItem item = map.entry(in.readString());
                item.state = CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.path = in.readString();
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
