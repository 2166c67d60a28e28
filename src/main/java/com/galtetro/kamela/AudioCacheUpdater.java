/*
 * Records completed downloads one request at a time on the IntentService worker thread. It finds
 * the map for the named cache file, marks the key as downloaded at the given path, writes the
 * whole map back with AudioCacheSaver.write, and broadcasts the result. A registered map is
 * changed in place, so whoever holds it sees the update too.
 */
package com.galtetro.kamela;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download that finished for a cache file other than the current one: SET_DOWNLOADED
 * marks KEY cached and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the registered map,
 * else the one in the file, else a new one) and saves that file. It replies SAVED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.galtetro.kamela.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galtetro.kamela.extra.KEY");
        String path = intent.getStringExtra("com.galtetro.kamela.extra.PATH");

        // The action starts as SAVED and switches to ERROR only if reading or writing throws.
        Intent broadcast = new Intent("com.galtetro.kamela.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                try (InputStream in = openFileInput(fileName)) {
                    // A corrupt file throws IOException here, which ends in ERROR with nothing
                    // written.
                    map = AudioCacheMap.read(in, null);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map, so the first download recorded for a cache
                    // file creates that file.
                    map = new AudioCacheMap(null);
                }
            }
            // The status is set last, so a status listener hears of DOWNLOADED only after the
            // cached flag and the path are in place.
            map.setCached(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException e) {
            broadcast.setAction("com.galtetro.kamela.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
