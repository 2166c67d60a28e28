/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and type, picks the public folder for the type, and copies the track there through
 * open. It then registers the copy with MediaStore and makes it the default for that type. open
 * chooses the source: the app's assets, the download cache map from AudioCacheService, or a new
 * HTTP connection. broadcast reports the outcome through LocalBroadcastManager, so only receivers
 * in this process hear it.
 */
package com.galtetro.kamela;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder of that kind, registers the copy in MediaStore as a sound of that kind and sets it as
 * the default. Broadcasts RINGTONE_SET when done, or ERROR when the copy fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.galtetro.kamela.SetRingtoneService.AUDIO_ITEM";
    /**
     * The asset folder an asset track's location is relative to.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.galtetro.kamela.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.galtetro.kamela.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.galtetro.kamela.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.galtetro.kamela.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type that is neither ringtone nor notification, unknown values included, selects the
        // alarms folder.
        File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE
                ? Environment.DIRECTORY_RINGTONES : type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
        // The copy is named after the last path segment of the location, so a later track with the
        // same file name overwrites an earlier copy.
        File file = new File(directory, Uri.parse(item.location).getLastPathSegment());
        // The result of mkdirs is not checked; a folder that still does not exist shows up as an
        // IOException from FileOutputStream.
        directory.mkdirs();
        // Try-with-resources closes both streams before MediaStore is told of the file, so the
        // registered file is complete.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // On a failed copy nothing is registered and the current default stays as it was.
            broadcast(ACTION_ERROR);
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the file name's extension alone; an unknown extension
        // gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // Each flag is true only for its own type, so the entry is marked with the kind it was
        // copied for.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // The Uri returned by insert becomes the system default for this type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        broadcast(ACTION_RINGTONE_SET);
    }

    /**
     * An asset is read from the folder; a remote file from the download cache when it holds the
     * file, otherwise from its address.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means the location is used as the asset path directly.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.location : item.location);
        }
        // A null map is handled like an uncached item: the track is read from the network.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        if (cache != null && cache.isCached(item.location)) {
            return new FileInputStream(cache.getPath(item.location));
        }
        return TrackInfoTask.open(item.location).getInputStream();
    }

    private void broadcast(String action) {
        // Every category on an intent must appear in a receiver's filter for it to match, so
        // receivers have to list CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
