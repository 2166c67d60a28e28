/*
 * Tests setting a track as ringtone, notification or alarm sound. A context menu choice is made on
 * the launched screen, and the results are checked on the broadcasts that SetRingtoneService sends
 * and on the MediaStore inserts the shadow content resolver records. set() waits for the next
 * broadcast, then checks the inserted row, the default URI of the sound type, and the bytes copied
 * into the public folder. Refusals are read from toasts. Permission paths go through the app's
 * dialog, then the started request activity, then the result callback, which must resume with the
 * track chosen earlier.
 */
package com.galtetro.kamela;

import static android.os.Environment.DIRECTORY_ALARMS;
import static android.os.Environment.DIRECTORY_NOTIFICATIONS;
import static android.os.Environment.DIRECTORY_RINGTONES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Set as sound from the context menu: groups 1 ringtone, 2 notification, 3 alarm; rows 0, 1 assets, 2 remote, 3 live.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Storage permission, granted in setUp; one test denies it.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final List<String> broadcasts = new ArrayList<>();
    private Audio408566 activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        shadowOf(Host.app()).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // launch settles, so the playlist is ready before tests read it.
        activity = Host.launch(null);
    }

    private void select(int group, int row) {
        // The item's id carries the row, and its group id the kind of sound.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** Waits for the next broadcast, checks the copy is registered as the type's default, returns its bytes. */
    private byte[] set(int type, String folder, String name, String title) throws Exception {
        int before = broadcasts.size();
        // Waits for a broadcast beyond those already recorded; the first new one must be the
        // success action.
        Host.until("broadcast", () -> broadcasts.size() > before);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(before));
        List<InsertStatement> inserts = shadowOf(Host.app().getContentResolver()).getInsertStatements();
        // The last insert is the row for the copied file.
        InsertStatement insert = inserts.get(inserts.size() - 1);
        ContentValues row = insert.getContentValues();
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        // A single string compare. For example, type 2 with the interview gives "<Notifications
        // folder>/interview.mp3 Interview audio/mpeg falsetruefalse". 1, 2 and 4 are
        // RingtoneManager's ringtone, notification and alarm types.
        assertEquals(file + " " + title + " audio/mpeg " + (type == 1) + (type == 2) + (type == 4),
                row.get(AudioColumns.DATA) + " " + row.get(AudioColumns.TITLE) + " " + row.get(AudioColumns.MIME_TYPE) + " "
                        + row.get(AudioColumns.IS_RINGTONE) + row.get(AudioColumns.IS_NOTIFICATION) + row.get(AudioColumns.IS_ALARM));
        // The type's default URI must point at a row under the inserted URI, hence the "/".
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type).toString().startsWith(insert.getUri() + "/"));
        return Files.readAllBytes(file.toPath());
    }

    /** Accepts the app's permission dialog. */
    private void ok() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private String started() {
        // The action and request code of the next activity started for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started.intent.getAction() + " " + started.requestCode;
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
        byte[] morning = Host.app().getAssets().open("Audio408566/morning.mp3").readAllBytes();
        String[] folders = {DIRECTORY_RINGTONES, DIRECTORY_NOTIFICATIONS, DIRECTORY_ALARMS};
        for (int group = 1; group <= 3; group++) {
            select(group, 0);
            // Groups 1 and 2 are used as their own type numbers, and group 3 becomes type 4.
            assertArrayEquals(morning, set(group == 3 ? 4 : group, folders[group - 1], "morning.mp3", "Morning"));
        }
    }

    @Test
    public void remoteTrackIsFetchedOrTakenFromTheCache() throws Exception {
        String address = Audio408566_PlaylistManager.getCurrentPlaylist().getItem(2).location;
        select(2, 2);
        // The expected bytes are fetched from the same address, so the copy must match what the
        // server serves.
        assertArrayEquals(new URL(address).openStream().readAllBytes(),
                set(2, DIRECTORY_NOTIFICATIONS, "interview.mp3", "Interview"));

        // A cached file with known content is registered under the address. Setting row 2 again
        // must copy that file rather than fetch the address.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        File download = new File(cache.getDirectory(), "download.mp3");
        download.getParentFile().mkdirs();
        Files.write(download.toPath(), "downloaded".getBytes());
        cache.setPath(address, download.getPath());
        cache.setCached(address, true);
        select(3, 2);
        assertArrayEquals("downloaded".getBytes(), set(4, DIRECTORY_ALARMS, "interview.mp3", "Interview"));
    }

    @Test
    public void refusalsToastAndFailedCopyBroadcastsError() throws Exception {
        // Removed storage is refused before any copy starts, with only a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(0);
        select(1, 0);
        assertEquals("A ringtone cannot be set on a device without telephony", ShadowToast.getTextOfLatestToast());

        // An address the server cannot serve makes the copy fail in the service.
        Audio408566_PlaylistManager.getCurrentPlaylist().getItem(2).location = "http://localhost:8408/missing.mp3";
        select(2, 2);
        Host.until("error", () -> broadcasts.size() > 0);
        // Settling after the first broadcast checks that no success broadcast follows the error.
        Host.settle();
        assertEquals(List.of(SetRingtoneService.ACTION_ERROR), broadcasts);
    }

    @Test
    public void permissionResultsResumeWithTheSameTrack() throws Exception {
        shadowOf(Host.app()).denyPermissions(STORAGE);
        // A denied permission with a rationale makes the app show its dialog before it asks.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(2, 1);
        ok();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS 2", started());
        shadowOf(Host.app()).grantPermissions(STORAGE);
        // The result alone finishes the job with Evening, the track chosen before the request,
        // without selecting it again.
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{0});
        set(2, DIRECTORY_NOTIFICATIONS, "evening.mp3", "Evening");

        // An errored WRITE_SETTINGS op sends the user to the settings screen instead.
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(3, 1);
        ok();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS 50", started());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The settings result resumes with the same track, this time as the alarm.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        set(4, DIRECTORY_ALARMS, "evening.mp3", "Evening");
    }
}
