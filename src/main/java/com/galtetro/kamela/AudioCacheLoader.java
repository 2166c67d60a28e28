/*
 * Handles one load request at a time on the IntentService worker thread. It skips names that
 * AudioCacheService has marked not found. Otherwise it parses the app-private file into a map
 * without a delete listener and registers it. Finally it broadcasts locally an action ending in
 * the result word. The MERGE_AND_DELETE flag is copied from request to reply unchanged and
 * defaults to false.
 */
package com.galtetro.kamela;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from app-private storage and registers its map with AudioCacheService under
 * the file's name. The reply is LOADED, FILE_NOT_FOUND (also for a name marked not found, which
 * is not read) or ERROR, and it echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.galtetro.kamela.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        if (!AudioCacheService.isNotFound(this, fileName)) {
            try (InputStream in = openFileInput(fileName)) {
                // A malformed line makes read throw IOException, so the result becomes ERROR and
                // nothing is registered.
                AudioCacheService.registerMap(fileName, AudioCacheMap.read(in, null));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                // The result stays FILE_NOT_FOUND.
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        // Receivers tell the outcomes apart by action, for example ...broadcast.LOADED.
        Intent broadcast = new Intent("com.galtetro.kamela.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galtetro.kamela.extra.FILENAME", fileName);
        broadcast.putExtra("com.galtetro.kamela.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.galtetro.kamela.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
