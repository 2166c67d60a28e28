package com.galtetro.kamela;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: plays the playlist with a MediaPlayer (completed under issue 6).
 */
public class AudioService extends Service {

    public enum State {Preparing, Playing, Paused, Stopped}

    int startPosition;

    public static void playlistLoaded(Playlist playlist) {
    }

    public static void playlistExpanded(Playlist playlist) {
    }

    public State getState() { return State.Stopped; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setContinuePlayback(boolean continuePlayback) { }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isPrepared() { return false; }
    public boolean isStreaming() { return false; }
    public void seekTo(int position) { }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public String getPlayAction() { return "com.galtetro.kamela.audio.action.PLAY"; }
    public String getNextAction() { return "com.galtetro.kamela.audio.action.NEXT"; }
    public String getPrevAction() { return "com.galtetro.kamela.audio.action.PREV"; }
    public String getPauseAction() { return "com.galtetro.kamela.audio.action.PAUSE"; }
    public String getStopAction() { return "com.galtetro.kamela.audio.action.STOP"; }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
