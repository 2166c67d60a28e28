/*
 * Plays one playlist at a time on the main thread, with a new MediaPlayer for every track.
 * Commands arrive through onStartCommand. PLAY, NEXT and PREV set the playlist's current index and
 * call start, which releases the old player, picks the data source and prepares asynchronously.
 * onPrepared then seeks to startPosition and starts. Every change goes through setState, which
 * copies it into the playlist's playerState and broadcasts STATE_CHANGED. The static instance lets
 * the playlist manager's worker thread post new playlists to adopt, which serves a waiting
 * download-and-play request or swaps in a newer copy of the current playlist.
 */
package com.galtetro.kamela;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: asset files from the playlist's folder,
 * remote files (their downloaded copies when the cache holds them) and live streams. Started
 * with the PLAY, PAUSE, STOP, NEXT and PREV actions and bound through a ServiceBinder; it tells
 * its clients what happens through local broadcasts. Runs on the main thread only.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Preparing, Playing, Paused, Stopped}

    /**
     * The running service, for the playlist manager's hand-overs; null while none runs.
     */
    private static AudioService instance;

    /**
     * Where the next track that starts seeks to once prepared, in milliseconds; reset to 0 then.
     */
    int startPosition;

    /**
     * isPrepared treats only Playing and Paused as having a prepared player.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    /**
     * The track the player holds; null while stopped.
     */
    private AudioItem item;
    /**
     * Null while stopped; replaced with a new player on every start.
     */
    private MediaPlayer player;
    /**
     * Set once the binding to AudioCacheService completes, and null before that and after a
     * disconnect. While it is null, start plays remote tracks from their addresses.
     */
    private AudioCacheControl cache;
    private LocalBroadcastManager broadcaster;
    /**
     * The playlist id and track index of a download-and-play request waiting for its playlist
     * to be loaded; the id is null when none waits.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only if the binder is a ServiceBinder whose referenced service
            // implements AudioCacheControl.
            cache = (AudioCacheControl) ((ServiceBinder<?>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * Called by the playlist manager on its worker thread with a playlist it has loaded.
     */
    public static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager on its worker thread with a playlist it has expanded.
     */
    public static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Gives the playlist to the running service on the main thread.
     */
    private static void handOver(final Playlist playlist) {
        // Posting to the main looper keeps all playback state on one thread. The instance check
        // runs there, so a service destroyed in the meantime is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) instance.adopt(playlist);
            }
        });
    }

    /**
     * Plays the track a waiting download-and-play request asked for when the playlist is the
     * one it waits for; otherwise takes a new copy of the playlist being played, keeping its
     * current track.
     */
    private void adopt(Playlist loaded) {
        // A null id never matches, and equals(null) is false, so with no waiting request this
        // branch is never taken.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        } else if (loaded.isSameAs(playlist)) {
            // While stopped, current is null and isSameTrack is false, so the loaded playlist
            // keeps its own index.
            AudioItem current = playlist.getCurrentItem();
            // The loop does not break, so the last match wins. For example, if the track sits at
            // both 1 and 4, index 4 becomes current.
            for (int i = 0; i < loaded.size(); i++) {
                if (AudioItem.isSameTrack(current, loaded.getItem(i))) loaded.setCurrentIndex(i);
            }
            setPlaylist(loaded);
        }
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist whose tracks PLAY, NEXT and PREV refer to; what plays goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist receives the state at once, so its rows show it before the next change.
        if (playlist != null) playlist.playerState = state;
    }

    /**
     * Kept for the screen, which switches it off with every hand-over; playback always starts
     * at startPosition.
     */
    public void setContinuePlayback(boolean continuePlayback) {
    }

    /**
     * The position in the current track in milliseconds; -1 until it is prepared.
     */
    public int getCurrentPosition() {
        // The player is asked only in Playing or Paused, after it has been prepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the current track in milliseconds; -1 until it is prepared, and for a
     * live stream.
     */
    public int getDuration() {
        return isPrepared() && !isStreaming() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return item != null && item.type.isLiveStream();
    }

    /**
     * Seeks the prepared track and says so with POSITION_CHANGED; before that, the position
     * is where the track will start.
     */
    public void seekTo(int position) {
        // For example, seekTo(30000) while Preparing stores 30000; onPrepared seeks there and
        // resets it to 0. While Stopped, the stored position applies to the next track started.
        if (!isPrepared()) {
            startPosition = position;
            return;
        }
        player.seekTo(position);
        send(new Intent("com.galtetro.kamela.broadcast.POSITION_CHANGED")
                .putExtra("com.galtetro.kamela.extra.SEEK_POSITION", position));
    }

    /**
     * The current track's title, or its location when it has none; "" while stopped.
     */
    public String getNowPlayingText() {
        if (item == null) return "";
        return item.title != null && item.title.length() > 0 ? item.title : item.location;
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() { return "com.galtetro.kamela.audio.action.PLAY"; }
    public String getNextAction() { return "com.galtetro.kamela.audio.action.NEXT"; }
    public String getPrevAction() { return "com.galtetro.kamela.audio.action.PREV"; }
    public String getPauseAction() { return "com.galtetro.kamela.audio.action.PAUSE"; }
    public String getStopAction() { return "com.galtetro.kamela.audio.action.STOP"; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so hand-overs reach only a live service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE starts AudioCacheService if it is not already running.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared before stop, so hand-overs posted from now on are dropped.
        instance = null;
        stop();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like an unknown action and ignored.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause works only from Playing; a pause while Preparing is dropped.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // start runs only when the playlist reports that it moved.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) start(playlist.getCurrentIndex());
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) start(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated to redeliver a
        // command.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY request. One naming a playlist the service does not hold (download and play) takes
     * the manager's current playlist when that is the one, or else has the manager load it and
     * plays once it arrives.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra("com.galtetro.kamela.extra.TRACK_INDEX", -1);
        String id = intent.getStringExtra("com.galtetro.kamela.extra.PLAYLIST_ID");
        // For example, the service holds playlist a and the intent names b. If the manager's
        // current playlist is b, it is taken over; otherwise the request waits and adopt plays it
        // later.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist current = Audio408566_PlaylistManager.getCurrentPlaylist();
            if (current == null || !id.equals(current.id)) {
                pendingPlaylistId = id;
                pendingTrackIndex = index;
                try {
                    ((PendingIntent) intent.getParcelableExtra("com.galtetro.kamela.extra.PLAYLIST_LOAD_INTENT")).send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                // Returning here leaves whatever plays untouched until the requested playlist
                // arrives.
                return;
            }
            setPlaylist(current);
        }
        // With no TRACK_INDEX the index is -1, and play(int) returns if getItem gives null for it.
        play(index);
    }

    /**
     * Plays the playlist's track at index; the paused current track resumes instead.
     */
    private void play(int index) {
        AudioItem next = playlist != null ? playlist.getItem(index) : null;
        if (next == null) return;
        // For example, when paused on track 3, PLAY for track 3 resumes at the paused position.
        // Any other track restarts through start.
        if (state == State.Paused && AudioItem.isSameTrack(next, item)) {
            player.start();
            setState(State.Playing);
        } else {
            start(index);
        }
    }

    /**
     * Makes the track at index current and prepares a new player for it.
     */
    private void start(int index) {
        // The old player is released first, so two players never play at once.
        release();
        playlist.setCurrentIndex(index);
        item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isRemote()) {
                boolean cached = cache != null && cache.isCached(item.location);
                // A cached remote track plays from its local file; otherwise it plays from its
                // address.
                player.setDataSource(cached ? cache.getItemPath(item.location) : item.location);
            } else {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.location : folder + "/" + item.location);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own duplicate of the descriptor, so the descriptor can be
                // closed once setDataSource returns.
                fd.close();
            }
            player.prepareAsync();
        } catch (IOException e) {
            // fail runs before Preparing is set, so ERROR follows a Stopped state and no
            // TRACK_CHANGED is sent for this track.
            fail();
            return;
        }
        // onPrepared arrives through the main looper only after this method returns, so Preparing
        // is always broadcast before Playing.
        setState(State.Preparing);
        send(new Intent("com.galtetro.kamela.broadcast.TRACK_CHANGED")
                .putExtra("com.galtetro.kamela.extra.TRACK_INDEX", index));
        send(new Intent("com.galtetro.kamela.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.galtetro.kamela.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startPosition > 0) mediaPlayer.seekTo(startPosition);
        // The position is reset so that later tracks start at 0.
        startPosition = 0;
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * The playlist's modes decide what follows a track that ended; with nothing to follow, the
     * service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            start(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Stops after the current track could not be played and sends ERROR naming it.
     */
    private void fail() {
        // The name is read before stop, because stop clears item and getNowPlayingText would then
        // give "".
        String name = getNowPlayingText();
        stop();
        send(new Intent("com.galtetro.kamela.broadcast.ERROR")
                .putExtra("com.galtetro.kamela.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, name)));
    }

    private void stop() {
        release();
        // With no item, isStreaming is false and getNowPlayingText gives "".
        item = null;
        setState(State.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // AudioListAdapter shows this copy on the current row.
        if (playlist != null) playlist.playerState = newState;
        send(new Intent("com.galtetro.kamela.broadcast.STATE_CHANGED")
                .putExtra("com.galtetro.kamela.extra.STATE", newState.name())
                .putExtra("com.galtetro.kamela.extra.PLAYER_TYPE", 0));
    }

    private void send(Intent intent) {
        // LocalBroadcastManager matches only receivers whose filters hold every category of the
        // intent, so receivers must declare CATEGORY_DEFAULT.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
