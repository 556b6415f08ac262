/*
 * Each save request runs on the IntentService's single worker thread, one intent at a time. The
 * reply action is a fixed prefix followed by the result word, and the reply holds only the
 * filename, never the map.
 */
package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in the app's private storage, then answers
 * AudioCacheService with SAVED, CANCELLED (the write was interrupted) or ERROR, each carrying the
 * FILENAME it was given.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * These keys must match the ones AudioCacheLoader uses and the ones the sender puts on the
     * intent.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app748421.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev540217.app748421.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = "ERROR";
        // A missing or empty filename, or a missing map, skips the write, and the reply then says
        // ERROR.
        if (filename != null && filename.length() > 0 && cache != null) {
            try {
                // MODE_PRIVATE replaces any earlier contents of the file.
                final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try {
                    cache.write(out);
                } finally {
                    out.close();
                }
                // Set only after close has flushed the buffered bytes without an exception, so
                // SAVED means the whole map reached the file.
                result = "SAVED";
            } catch (InterruptedIOException e) {
                // InterruptedIOException is a subclass of IOException, so it has to be caught
                // before the general case.
                result = "CANCELLED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent reply = new Intent("com.mivorio.dev540217.app748421.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed even when it is null, so the receiver can match the reply to its
        // request.
        reply.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }
}
