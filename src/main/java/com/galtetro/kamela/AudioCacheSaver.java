/*
 * Saves a registered cache map. Each request names a file, and the map registered under that name
 * in AudioCacheService is written through AudioCacheMap.write into app-private storage. A local
 * broadcast ending in SAVED or ERROR reports back. AudioCacheUpdater reuses both static helpers,
 * so the two services share one notification and one way of writing.
 */
package com.galtetro.kamela;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app-private file of that
 * name, and replies SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a started foreground service in the foreground, on the channel AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // Both this service and AudioCacheUpdater use this same notification id, so they share one
        // notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    /**
     * Writes the map to the app-private file fileName.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier file, so it ends up holding only the lines of this
        // map.
        try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground on creation, before any request is handled, as a
        // service started in the foreground must.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.galtetro.kamela.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "ERROR";
        // A name with no registered map gives ERROR and leaves the file untouched.
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                // The result stays ERROR.
            }
        }

        Intent broadcast = new Intent("com.galtetro.kamela.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galtetro.kamela.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
