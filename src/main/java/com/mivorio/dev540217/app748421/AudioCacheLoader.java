package com.mivorio.dev540217.app748421;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the FILENAME file from the app's private storage and answers AudioCacheService with
 * LOADED and the map as AUDIO_CACHE, or with CANCELLED (the read was interrupted) or ERROR, each
 * carrying the FILENAME it was given. A file that does not exist yet loads as an empty map, so the
 * service can save it later.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app748421.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev540217.app748421.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
                result = "LOADED";
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
                result = "LOADED";
            } catch (InterruptedIOException e) {
                result = "CANCELLED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent reply = new Intent("com.mivorio.dev540217.app748421.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        if (cache != null) {
            reply.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(reply);
    }
}
