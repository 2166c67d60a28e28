package com.galtetro.kamela;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (to be completed).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
