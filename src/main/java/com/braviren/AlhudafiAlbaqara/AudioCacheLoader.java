/*
 * Loads a saved audio cache on a worker thread. A fresh map, sized by
 * AudioCacheService.defaultCacheSize(), is filled from the named private file. It is registered
 * with AudioCacheService only if the service was not destroyed meanwhile. The outcome is then
 * broadcast with all of the start intent's extras, so the receiver knows which file it concerns.
 */
package com.braviren.AlhudafiAlbaqara;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the app's private file FILENAME into a new cache and registers it under
 * that name. MERGE_AND_DELETE is handed back as it came, for AudioCacheService to merge the cache
 * into its working one.
 */
public class AudioCacheLoader extends CacheWorkerService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Broadcasts LOADED, FILE_NOT_FOUND, ERROR when the file can't be read, or CANCELLED.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FILENAME");
        // The map is registered only after a full load, so a read that fails part-way registers
        // nothing.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        Intent broadcastIntent;
        try {
            cache.load(this, filename);
            // The cancel flag is checked after the read, since load itself runs to the end; a
            // cancelled load is dropped without being registered.
            if (this.cancelled) {
                broadcastIntent = new Intent("com.example.AlhudafiAlbaqara.AudioCacheLoader.broadcast.CANCELLED");
            } else {
                AudioCacheService.registerCache(filename, cache);
                broadcastIntent = new Intent("com.example.AlhudafiAlbaqara.AudioCacheLoader.broadcast.LOADED");
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own broadcast.
            broadcastIntent = new Intent("com.example.AlhudafiAlbaqara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent = new Intent("com.example.AlhudafiAlbaqara.AudioCacheLoader.broadcast.ERROR");
        }
        // Reached after any of the four outcomes, with the action chosen above.
        broadcast(broadcastIntent, intent);
    }
}
