/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a second bound AudioCacheService that tracks downloaded copies of tracks.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves,
 * unbinds and unregisters them, so the service fields are only usable between those two calls and
 * must be null-checked inside them. The playlist is built straight from resource arrays, or for an
 * expandable playlist it comes from a PlaylistManager service whose LOADED and EXPANDED broadcasts
 * replace the playlist field and push it to the player service. Shuffle and repeat modes are
 * stored in shared preferences and mirrored into both the activity's playlist and the service's
 * playlist. A background CacheSyncTask reconciles each item's cache entry with the files on disk
 * and with the player state, and redraws the rows only when something changed.
 */
package com.galtetro.kamela;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * List rows call back into this class through the two adapter interfaces: a tap reaches
 * onItemClick and a long press reaches onCreateContextMenu. The control bar buttons share onClick.
 */
public class Audio408566 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one helper; it is used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in playbackConnection and cleared in onDestroy. Binding is asynchronous,
	 * so nearly every playback action checks this for null before using it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set both from the return value of bindService in onStart and in onServiceConnected, so it
	 * can be true before cacheService has been assigned.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds only the most recently started sync, which onStop cancels.
	 */
	private Audio408566.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The fields from here to trackInfoTask hold the track-info dialog's text and state.
	 * onSaveInstanceState saves them and onCreate restores them, so a recreated screen can show
	 * the dialog again with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched for progress dialog 3. While it is non-null,
	 * onSaveInstanceState stores it and onCreate treats the fetch as pending.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares locations against this value. A live stream whose location equals it
	 * skips the metadata fetch and shows empty metadata. It is volatile, so a write made on one
	 * thread is visible to reads on other threads.
	 */
	volatile String lastBadHtml;
	private boolean playlistIsExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean refreshAnimationPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true only on the
	 * expandable-playlist paths in onCreate.
	 */
	private boolean needsRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistTask playlistTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Position of this class's name in the activity_000_classes array, computed once in onCreate;
	 * -1 when the name is not found. The share actions use it to look up a fallback title.
	 */
	int activityIndex = -1;
	/**
	 * Together with pendingTrackIndex, remembers a set-as-sound request (code 1 ringtone, 2
	 * notification, 3 alarm) and its track across permission dialogs and the write-settings
	 * screen. -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playerType = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * Starting tints for the controls; applyThemeColor replaces both values.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * bindRequested marks a bindService call that has not connected yet, so onStart does not bind
	 * a second time. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	private boolean blinkOn = false;
	/**
	 * Created while the activity object is constructed on the main thread, so runnables posted to
	 * it run there. The track-info results use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none.
	 * onServiceConnected or refreshPlaylistView uses it, whichever first has both a playlist and a
	 * connected service, and then resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Runs on each successful bind. It refreshes the controls, starts the blink when this
		// playlist is paused, reconciles the service's playlist with this one, and then performs
		// any requested autoplay.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service object, and get() can yield null; the
			// checks below and elsewhere handle that case.
			audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes first so the seek bar, times and buttons reflect the service's state
			// before the playlists are reconciled.
			refreshPlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startTitleBlink();
			}

			// If the service already holds the same playlist, the activity adopts the service's
			// instance, so both sides share one current index and shuffle order. A service with no
			// playlist, or an empty one, receives this activity's playlist. A different non-empty
			// service playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);
				}

				// An explicit autoplay index takes precedence over the generic pending flag. Both
				// are cleared so the track starts only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// When the cache service connects, it is switched to the shared cache file, any
		// per-activity cache file is merged into it, and a sync is started.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
			cacheBound = true;

			// Switch the cache service over to this app's shared cache file.
			String cacheFilename = "audio_cache.dat";
			// When the service's map is active under another name, a non-empty current file is
			// saved and unregistered before the switch. setActiveFile receives true only when
			// there was no current file name; every other path passes false.
			if (cacheFilename.length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!cacheFilename.equals(cacheService.currentFile)) {
						if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
							cacheService.setActiveFile(cacheFilename, true);
						} else {
							cacheService.saveFile(cacheService.currentFile);
							AudioCacheService.registerMap(cacheService.currentFile, null);
							cacheService.setActiveFile(cacheFilename, false);
						}
					}
				} else {
					cacheService.setActiveFile(cacheFilename, false);
				}
			}

			// Merge this activity's own cache file into the shared one and delete it.
			String activityCacheFilename = "Audio408566_cache.dat";
			// The merge is skipped when a map for that file is already registered, or when that
			// file is itself the active one.
			if (activityCacheFilename.length() > 0 && AudioCacheService.getMap(activityCacheFilename) == null
					&& !activityCacheFilename.equals(cacheService.currentFile)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.galtetro.kamela.extra.FILENAME", activityCacheFilename);
				intent.putExtra("com.galtetro.kamela.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// The sync runs now because the cache service reference has just become available.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Dropping playlistTask here means nothing keeps a playlist task reference across a
			// lost connection.
			cacheBound = false;
			playlistTask = null;
		}
	};

	// Blinks the current time while playback is paused.
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each run toggles the time view. blinkOn records the state to apply on this run: true
			// shows the view, false hides it.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. As soon as isPlaying returns false it stops
	 * rescheduling itself, and refreshPlaybackUi posts it again when playback resumes.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none, and the time text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item and wraps it in the listening_to format string. A null
	 * item still yields that string around an empty text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details are joined by ", " inside parentheses. For example, title "Song" with
				// artist "A" and year "1999" gives "Song (A, 1999)", album "B" alone gives "Song
				// (B)", and year alone gives "Song (1999)". With no details the title is used
				// unchanged.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// For a remote item the location is appended after a space. For example, "Song
				// (B)" with location L becomes "Song (B) L". A local item keeps just the title.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.location : title;
			} else {
				String location = item.location;
				if (location != null && location.length() > 0) {
					text = item.location;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request first, so the dialog callbacks and onRequestPermissionsResult can read
	 * it. Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog or asks for the
	 * permission directly. With the permission, it applies the sound at once and clears the
	 * pending values.
	 */
	private void setAsSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Only the positive button keeps the pending values, because
							// onRequestPermissionsResult still needs them. Every other button, and
							// cancelling, clears them.
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio408566.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								return;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			// The request code is the same 1, 2 or 3 that onRequestPermissionsResult switches on
			// to choose the sound type.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types. Any
		// other code does nothing, but the pending values are still cleared below.
		switch (requestCode) {
			case 1: {
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The maximum age is passed to the playlist manager in milliseconds. The result arrives as a
	 * PlaylistManagerReceiver broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The action, the manager class and the JSON filename together name this screen's playlist
		// file. savePlaylist and expandPlaylist use the same filename.
		Intent intent = new Intent("com.galtetro.kamela.Audio408566.PlaylistManager.action.LOAD", null, this,
				Audio408566_PlaylistManager.class);
		intent.putExtra("com.galtetro.kamela.PlaylistManager.extra.FILENAME", "Audio408566_playlist.json");
		intent.putExtra("com.galtetro.kamela.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills only the title, the stream details and the description. Artist, album and year are
	 * always reset to empty, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastText;
		// The shared StreamMetadata.empty() instance is compared by reference, so only that
		// instance, or null, takes the plain-title branch.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// A non-empty song title is appended after two line separators. For example, item
			// "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			// One line each for online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the fetch-task callbacks. It clears the task and the item first, so
	 * onSaveInstanceState no longer records a pending fetch.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// On the handler's thread, progress dialog 3 is removed and info dialog 2 is shown at
			// the top of its scroll. Removing dialog 3, rather than dismissing it, makes the next
			// request create it again, so onPrepareDialog starts a new fetch.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.location);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the drawable and tints it with the inactive color. SHUFFLE keeps the
	 * current drawable and tints it with the active color. The default branch covers any other
	 * enum value.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's playlist, which can be
	 * separate objects. It then updates the icon, persists the mode and shows the optional
	 * message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// A fresh shuffle order is drawn only when turning shuffle on. Turning it off keeps
			// the order but stops using it.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Reuse this activity's shuffle order so both playlists play in the same order.
				boolean copied = false;
				// The order is copied only when the sizes agree or the service list is empty. For
				// example, a 5-index order is copied to a 5-item service playlist, while a 4-item
				// one is reshuffled on its own instead.
				if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null
						|| servicePlaylist.items.size() == 0
						|| playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					copied = true;
				}
				if (!copied) {
					servicePlaylist.shuffle();
				}
			}
		}

		// The mode is stored under PLAYLIST_MODE, which getShuffleMode reads back. That stored
		// value is what the shuffle toggle in onClick and the menu check marks rely on.
		updateShuffleIcon(mode);
		SharedPreferences preferences = getAppPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain drawable with the inactive tint. ONE_TRACK switches to the repeat-one
	 * drawable and ALL_TRACKS uses the plain one, and both of those end with the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the repeat mode goes to the service through setRepeatMode whether or not the
	 * service holds this playlist. It is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences preferences = getAppPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same click listener handles both buttons; callers tell them apart by the which argument.
	 * The cancel listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only while the service is playing this playlist. In every other case play is
	 * shown, with the other button GONE.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();

		// Both buttons are looked up lazily and cached in their fields, so the lookup happens only
		// once the layout provides them.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The name is resolved against the cache map's directory. It requires a connected cache
	 * service and a non-empty name.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.cacheMap.getDirectory(), filename).exists();
	}

	/**
	 * True for any non-null location other than the one remembered in lastBadHtml.
	 */
	private boolean isNewHtml(String location) {
		return location != null && !location.equals(lastBadHtml);
	}

	/**
	 * Used when Settings.System.canWrite is false. Only the positive button keeps the pending
	 * values, because onActivityResult still needs them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						// Opens the system write-settings screen for this package with request
						// code 50, which onActivityResult matches.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.galtetro.kamela"));
						startActivityForResult(intent, 50);
						return;
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the new playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a connected service or a new playlist. When the service holds no
		// playlist, the new one is simply installed.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				Playlist ownPlaylist = playlist;
				// same stays true when the activity's playlist is the very object the service
				// holds, or matches it field by field through ObjectHelper.equal.
				boolean same = true;
				if (ownPlaylist != current) {
					if (ownPlaylist != null) {
						if (!ObjectHelper.equal(current.type, ownPlaylist.type)
								|| !ObjectHelper.equal(current.id, ownPlaylist.id)
								|| !ObjectHelper.equal(current.name, ownPlaylist.name)
								|| !ObjectHelper.equal(current.folder, ownPlaylist.folder)
								|| !ObjectHelper.equal(current.shuffleMode, ownPlaylist.shuffleMode)
								|| !ObjectHelper.equal(current.lastPosition, ownPlaylist.lastPosition)
								|| !ObjectHelper.equal(current.repeatMode, ownPlaylist.repeatMode)
								|| !ObjectHelper.equal(current.revision, ownPlaylist.revision)
								|| !ObjectHelper.equal(current.items, ownPlaylist.items)
								|| !ObjectHelper.equal(current.shuffleOrder, ownPlaylist.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}

				// When they differ, the new playlist replaces the service's only if isSameAs says
				// it is the same playlist. The service's current track is then carried into it.
				if (!same) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// The old list's index is kept if that slot still holds the playing item.
					// Otherwise the new list is searched by equals, then by case-insensitive
					// location. For example, if the playing item equals entry 4 of the new list, 4
					// is used; with no match, index ends at -1.
					int index = current.getCurrentIndex();
					found: {
						if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								byItem: {
									if (newPlaylist.items != null) {
										int size = newPlaylist.items.size();
										for (index = 0; index < size; index++) {
											if (item.equals(newPlaylist.items.get(index))) {
												break byItem;
											}
										}
									}
									index = -1;
								}
								if (index == -1) {
									String location = item.location;
									if (newPlaylist.items != null && location != null) {
										int size = newPlaylist.items.size();
										for (index = 0; index < size; index++) {
											if (location.equalsIgnoreCase(newPlaylist.items.get(index).location)) {
												break found;
											}
										}
										index = -1;
									} else {
										index = -1;
									}
								}
							} else {
								index = -1;
							}
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's state, which savePlaybackState later
				// stores as playerState.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached unless the service holds a different playlist. The start position is reset
			// so playback does not resume partway into a track.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Empty or null messages are ignored. A single Toast is reused, with its text replaced on each
	 * call.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void applyThemeColor(int color) {
		// -1 means no color was supplied. The active color then comes from the toolbar theme's
		// control color when the theme attribute is set; otherwise the previous value stays.
		if (color == -1) {
			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyle(this, themeId));
			}
		} else {
			activeColor = color;
		}

		// The inactive color defaults to the active one unless the toolbar theme derives a dimmer
		// variant from it. Shuffle and repeat get the inactive tint here until updateModeIcons
		// tints them for the stored modes.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, themeId), activeColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}

		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the item is not a live stream, and, for ringtones only, that the device has a
	 * phone radio. The first failing check shows a long toast and stops.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The work itself is done by SetRingtoneService, which receives the item, the playlist
		// folder and the RingtoneManager type.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.galtetro.kamela.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.galtetro.kamela.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.galtetro.kamela.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Selects and plays one track. Nothing is played when the adapter's playlist has no item at
	 * that index or the service is not connected yet.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is read from the adapter's playlist, which refreshPlaylistView keeps pointing
		// at this activity's playlist.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setContinuePlayback(false);

			// Playing goes through startService with the service's own play action, and
			// TRACK_INDEX picks the track.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galtetro.kamela.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi replace the title with the
			// service's now-playing text.
			titleView = null;
			// If the connection is not up yet, binding with the same intent lets
			// onServiceConnected refresh the controls later.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE: {
					nameId = R.string.ringtone;
					break;
				}
				case RingtoneManager.TYPE_NOTIFICATION: {
					nameId = R.string.notification_sound;
					break;
				}
				default: {
					throw new IllegalArgumentException("Invalid type: " + soundType);
				}
			}
		} else {
			nameId = R.string.alarm_sound;
		}

		return getString(nameId);
	}

	/**
	 * statusText mirrors the shown title. It is compared against the no_track string elsewhere and
	 * saved in the instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
	 * to the JSON file. The result arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galtetro.kamela.Audio408566.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio408566_PlaylistManager.class);
		// The builder sets only the id, type, modes and owner here; no tracks are set on it before
		// the manager takes it through setCurrentPlaylist.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio408566/playlist_848478_631726_408566";
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio408566_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.galtetro.kamela.PlaylistManager.extra.FILES_RES_ID", R.array.Audio408566_track_files);
		intent.putExtra("com.galtetro.kamela.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio408566_track_titles);
		intent.putExtra("com.galtetro.kamela.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio408566_track_descriptions);
		intent.putExtra("com.galtetro.kamela.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio408566_track_types);
		intent.putExtra("com.galtetro.kamela.PlaylistManager.extra.FILENAME", "Audio408566_playlist.json");
		intent.putExtra("com.galtetro.kamela.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING,
		// stops it.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist. It then
	 * restores the saved scroll row and handles a pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex is written by savePlaybackState into the same per-activity preferences; 0 is
		// used when it is absent.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay starts only when the service is stopped, or is paused on a different playlist,
		// so a paused track from this list is not restarted.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(autoPlayTrack);
				} else if (audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}

				// The autoplay index is consumed even when neither condition allowed playing.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(0);
				} else if (audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file, unlike getPreferences, which is private to this activity and holds
	 * the list position.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.galtetro.kamela.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The preference value wins, with OFF when the key is unset. valueOf never yields null, so the
	 * playlist and service fallbacks run only when the preferences object is missing.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAppPrefs();
		Playlist.RepeatMode mode = null;
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same resolution as getRepeatMode: the stored value, SEQUENTIAL when the key is unset, and
	 * the fallbacks only when the preferences object is missing.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getAppPrefs();
		Playlist.ShuffleMode mode = null;
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Called from onPause and before a refresh. It stores the scroll row and, when there is a
	 * playlist, its player state and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		// -1 means no row is completely visible, which is stored as 0.
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == -1) {
			firstVisible = 0;
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences == null) {
			return;
		}

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}

		editor.putInt("listIndex", firstVisible);
		if (playlist != null) {
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		editor.commit();
	}

	/**
	 * True only when the service's playlist is the same playlist as this one by isSameAs. Most
	 * control updates are gated on it, so playback of a different playlist leaves these controls
	 * alone.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23; on earlier versions this always returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu item does not exist yet, refreshAnimationPending records the request, and
	 * onCreateOptionsMenu starts the animation once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			// A ProgressBar set as the action view replaces the refresh icon; stopRefreshAnimation
			// sets the action view back to null.
			refreshItem.setActionView(new android.widget.ProgressBar(this));
			refreshAnimationPending = false;
		} else {
			refreshAnimationPending = true;
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		refreshAnimationPending = false;
	}

	/**
	 * Looks up the seek bar again on every call because onStop nulls it. When this playlist is
	 * playing and prepared, it copies duration, position and texts from the service and restarts
	 * the one-second poll. Otherwise it resets everything to 0:00 with the no_track title.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is used only when no title view is cached, no status is
					// known, or the status is the no_track placeholder, so a title set by a
					// broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// For example, a position of 65000 milliseconds sets the seek bar to 65000,
					// and TimeFormatter produces the text; -1 shows 0:00.
					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is reinstalled on every refresh. Only drags by the user seek the
				// service, and only while this playlist plays, but the time text follows the thumb
				// in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Any other state disables seeking and stops the blink. The rows are redrawn so no row
			// stays marked as current.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager receives the playlist through its static slot, because the SAVE intent carries
	 * only the filename.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galtetro.kamela.Audio408566.PlaylistManager.action.SAVE", null, this,
				Audio408566_PlaylistManager.class);
		intent.putExtra("com.galtetro.kamela.PlaylistManager.extra.FILENAME", "Audio408566_playlist.json");
		// This must precede startService so the manager finds the playlist when it handles SAVE.
		Audio408566_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The running flag keeps the blink task from being posted twice.
	 */
	private void startTitleBlink() {
		if (blinkHelper != null) {
			if (!blinkHelper.running) {
				blinkHelper.handler.postDelayed(blinkHelper.task, blinkHelper.intervalMillis);
				blinkHelper.running = true;
			}
		}
	}

	/**
	 * Restores visibility because the blink may have left the time hidden. It does nothing when
	 * the time view was never found.
	 */
	private void stopTitleBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.handler.removeCallbacks(blinkHelper.task);
			blinkHelper.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both icons follow the stored preferences, not the playlist objects.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions are ignored.
		if (index < 0) {
			return;
		}

		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// Each entry's group id is the action code that onContextItemSelected switches on, and its
		// item id is the track index. Nothing is added for a missing playlist or an invalid index.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a phone radio, which setAsSound checks again.
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationOption) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}

			// Each entry below is added only where its handler in onContextItemSelected acts. A
			// downloaded track is played from its file and offers no download.
			boolean downloaded = item != null && cacheService != null && cacheService.isCached(item.location);
			if (item != null && item.isCacheable() && !item.type.isLiveStream() && !downloaded) {
				menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
			}
			CacheItem.Status cacheStatus = item != null && cacheService != null && cacheService.cacheMap != null
					? cacheService.cacheMap.getStatus(item.location) : null;
			if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
				menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
			}
			// current means this playlist is in the service and the row is its current track.
			// Resume appears for a paused current row, play for any other row or a current row
			// that is not playing, and pause for a playing current row.
			boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			if (audioService != null && item != null) {
				if (current && audioService.isPaused()) {
					menu.add(15, index, Menu.NONE, R.string.audio_context_menu_resume);
				} else if (!current || !audioService.isPlaying()) {
					menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
				}
			}
			if (current && audioService.isPlaying()) {
				menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
			}
			if (current && !audioService.isStopped()) {
				menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
			}
			// Restart is offered for the current row, or for any row when both services are
			// connected, because other rows only have their saved progress cleared.
			if (current || (audioService != null && cacheService != null)) {
				menu.add(18, index, Menu.NONE, R.string.audio_context_menu_restart);
			}
			if (downloaded) {
				menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio408566_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.canNavigateToParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the write-settings screen. If the permission is now granted and a
		// request is pending, it moves on to the storage permission step; otherwise the request is
		// dropped.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			} else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
				setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			}

			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control-bar buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}

			// The play button first pushes this playlist into the service, so it switches playback
			// to this list, starting from its current index, or 0 when there is no playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galtetro.kamela.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.galtetro.kamela.extra.PLAYER_TYPE", 0);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
			return;
		} else if (id == R.id.next) {
			// When this list is not the one playing, next and previous only move this list's
			// selection and redraw the rows, without touching the service.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}

			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			return;
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}

			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			return;
		} else if (id == R.id.indicator_shuffle) {
			// The toggle is based on the stored mode, which setShuffleMode updates.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}

			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			return;
		} else if (id == R.id.indicator_repeat) {
			// Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
			// OFF, with a toast for each.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					return;
				}
				default: {
					return;
				}
			}
		}
	}

	/**
	 * Group ids match those set in onCreateContextMenu, and the item id is the track index. Cases
	 * that leave the switch with break still return true at the end; only id -1 and unknown groups
	 * reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		// Storing trackInfoItem before showDialog(3) lets onPrepareDialog start the right fetch
		// task for that item.
		if (groupId == 6) { // track info
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					selected.type.isLiveStream();
					trackInfoItem = selected;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1: {
				if (showRingtoneOption) {
					// Each set-as-sound action needs the write-settings permission first and then
					// the storage permission. The request code equals the group id.
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, itemId);
						return true;
					}
					requestWriteSettingsPermission(1, itemId);
					return true;
				}
				break;
			}
			case 2: {
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, itemId);
						return true;
					}
					requestWriteSettingsPermission(2, itemId);
					return true;
				}
				break;
			}
			case 3: {
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, itemId);
						return true;
					}
					requestWriteSettingsPermission(3, itemId);
					return true;
				}
				break;
			}
			case 4: {
				if (showShareOption) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							String text = buildNowPlayingText(selected);
							// When the built text is empty, the share falls back to the
							// listening_to string around this screen's title.
							String shareText = text.length() == 0
									? getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex)) : text;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}
			case 11: { // download and play
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
						// Download and play: a PendingIntent wrapping a PLAY intent is handed over
						// with the download request. It carries the track index, playlist id,
						// manager prefix, title and a second PendingIntent that loads the playlist
						// file. Each PendingIntent takes its own request code from
						// RequestCodes.next.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("com.galtetro.kamela.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.galtetro.kamela.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.galtetro.kamela.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.galtetro.kamela.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.galtetro.kamela.extra.PLAYLIST_MANAGER_PREFIX",
								Audio408566_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.galtetro.kamela.extra.TITLE", title);
						}
						Intent loadIntent = Audio408566_PlaylistManager.createLoadIntent(this, "Audio408566_playlist.json");
						playIntent.putExtra("com.galtetro.kamela.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// Uses the bound cache service directly when connected; otherwise it
							// starts the service with an equivalent DOWNLOAD intent that carries
							// the same autoplay PendingIntent.
							if (cacheService != null) {
								cacheService.download(selected.location, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.galtetro.kamela.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galtetro.kamela.extra.FROM_URI", selected.location);
								downloadIntent.putExtra("com.galtetro.kamela.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.galtetro.kamela.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}
			case 12: { // download
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
						// A connected service downloads the file directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY false is started.
						if (cacheService != null) {
							cacheService.downloadFile(selected.location);
							return true;
						}
						Intent downloadIntent = new Intent("com.galtetro.kamela.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.galtetro.kamela.extra.FROM_URI", selected.location);
						downloadIntent.putExtra("com.galtetro.kamela.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			}
			case 13: { // cancel download
				// The cancel request goes to FileDownloader, and only while the item's status is
				// QUEUED or DOWNLOADING. It carries the location, the current time and the active
				// cache file name.
				if (playlist != null && cacheService != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						String location = selected.location;
						if (cacheService.cacheMap != null && location != null && location.length() > 0) {
							CacheItem.Status status = cacheService.cacheMap.getStatus(location);
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.galtetro.kamela.FileDownloader.action.CANCEL", null,
										cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.galtetro.kamela.extra.FROM_URI", location);
								cancelIntent.putExtra("com.galtetro.kamela.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.galtetro.kamela.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
								cacheService.startService(cancelIntent);
								return true;
							}
						}
					}
				}
				break;
			}
			// Play and resume both go through playTrackAt, which restarts the chosen track through
			// the service.
			case 14:
			case 15: {
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: { // pause
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			}
			case 17: { // stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			}
			// For the current row it seeks the service to 0 and clears the saved progress. For
			// other rows it only clears the saved progress, which requires the cache service.
			case 18: { // restart from the beginning
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getLocation(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getLocation(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			case 19: { // delete downloaded file
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						// Deleting uses the bound service when connected, and otherwise starts it
						// with a DELETE intent.
						if (cacheService != null) {
							cacheService.deleteFile(selected.location);
							return true;
						}
						Intent deleteIntent = new Intent("com.galtetro.kamela.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.galtetro.kamela.extra.FROM_URI", selected.location);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}

		return true;
	}

	/**
	 * Inflates the controls, wires the buttons, sets up the list, finds activityIndex, restores
	 * dialog and menu state, reads the autoplay extra, and then obtains the playlist from the
	 * manager or from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio408566_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The class name is compared with each array entry prefixed by the package name. For
		// example, if the third entry names this class, activityIndex becomes 2; with no match it
		// stays -1.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String name = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0; i < classNames.length; i++) {
				if (name.equals(prefix + classNames[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		boolean trackInfoPending;
		// trackInfoPending becomes true when the info dialog was showing or a fetch was saved. In
		// that case loadPlaylist is called with a maximum age of 0 instead of one day.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading, its broadcast will deliver the playlist, so only
		// the flags and the spinner are set here.
		if (!Audio408566_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this);
			if (playlistIsExpandable) {
				needsRefresh = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four parallel resource
				// arrays and shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio408566/playlist_848478_631726_408566";
				builder.source = Playlist.Builder.Source.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio408566_track_files),
						resources.getStringArray(R.array.Audio408566_track_titles),
						resources.getStringArray(R.array.Audio408566_track_descriptions),
						resources.getStringArray(R.array.Audio408566_track_types));
				builder.type = Playlist.Type.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needsRefresh = playlistIsExpandable = Playlist.isExpandable(this);
			}

			if (Audio408566_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust playback volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColor use theme colors until onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows the track info, and dialog 3 is the indeterminate progress shown while that
	 * info is fetched. The info view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both the OK button and cancelling clear showingTrackInfo, so the dialog
						// is not restored after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and removes dialog 3,
						// so the next request rebuilds it and starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * The refresh item is kept only when needsRefresh is set. A spinner requested before the menu
	 * existed starts here, once refreshItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// SHOW_AS_ACTION_ALWAYS keeps the share icon on the toolbar.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimationPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the service reference before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * handled decides whether the superclass also sees the item. The two shuffle entries leave it
	 * false, so they also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll row is saved first so refreshPlaylistView can restore it after the
				// expansion.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share: {
				String text = "";
				// Sharing prefers the service's now-playing text, followed by the location for a
				// remote item. Without a prepared service it builds the text from this playlist's
				// current item, and with neither it uses this screen's title.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}

						text = text + currentItem.location;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				String shareText = text.length() == 0
						? getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Stores the list position and playlist state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 fills each section (artist, album, year, stream details, description), showing its
	 * heading and divider only when its text is non-empty. Dialog 3 starts the fetch task that
	 * suits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText = trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted so it applies after the view has been laid out. This
					// only happens when a description is shown.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
					return;
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			return;
		} else if (id == 3) {
			// Live streams fetch stream metadata unless their location matches lastBadHtml, in
			// which case empty metadata is shown at once. Assets are read through an
			// AssetFileDescriptor, and everything else is fetched remotely.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.location)) {
						trackInfoItem = item;
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void onAudioInfoReady(AudioItem readyItem, StreamMetadata metadata) {
								if (!isFinishing()) {
									showTrackInfo(readyItem, metadata);
								}
							}
						};
						StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.location);
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				trackInfoItem = item;
				TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
					@Override
					public void onAudioInfoReady(AudioItem readyItem, StreamMetadata metadata) {
						if (!isFinishing()) {
							showTrackInfo(readyItem, metadata);
						}
					}
				};
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
					trackInfoTask = task;
					try {
						String location = item.location;
						String folder = playlist.folder;
						// For example, folder "audio" with location "a.mp3" gives "audio/a.mp3"; a
						// null or empty folder uses the location alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
						task.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						// If openFd fails, the dialog is shown with empty metadata. The call is
						// posted so it runs after this prepare call returns.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, StreamMetadata.empty());
								}
							});
						}
						return;
					}
				}

				RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
				trackInfoTask = task;
				task.execute(item.location);
				return;
			}

			// With no item, the progress dialog is removed on the handler's next turn.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The result carries only the code, so the track comes from pendingTrackIndex. The pending
	 * values are cleared in every case, including denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, it re-syncs with the manager's stored status: EXPANDED triggers
	 * a new expansion, and SAVED reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio408566_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate. The scroll offset is read from the live view only
	 * while the info dialog is showing; otherwise the stored field value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START action unless it is bound or a bind is already in progress,
	 * and binds the cache service unless it is bound. Each receiver is registered only while its
	 * field is null, so a repeated start does not register it twice; onStop nulls them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.galtetro.kamela.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galtetro.kamela.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The return value of bindService marks the bind as in place, which matches the unbind
			// in onStop.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galtetro.kamela.broadcast.STATE_CHANGED");
			filter.addAction("com.galtetro.kamela.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galtetro.kamela.broadcast.POSITION_CHANGED");
			filter.addAction("com.galtetro.kamela.broadcast.TRACK_CHANGED");
			filter.addAction("com.galtetro.kamela.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galtetro.kamela.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galtetro.kamela.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galtetro.kamela.AudioCache.broadcast.LOADED");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless a save is already running, cancels
	 * the sync, unbinds both services, unregisters the receivers and drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable && !Audio408566_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A background of -1 means none was given. The foreground color always becomes the active
	 * tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.galtetro.kamela.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galtetro.kamela.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED replace the playlist with the manager's static current playlist, reapply
	 * the stored modes and sync the service. NOT_LOADED falls back to an expansion. An ERROR with
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncService = true;
			if ("com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// syncService is false when there is no service, or when the service's playlist
				// differs from the playlist held before this broadcast.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio408566_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					startCacheSync();
					// LOADED also saves the playlist back through the manager; the EXPANDED branch
					// does not.
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startTitleBlink();
					}
				}
				return;
			}

			if ("com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio408566_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					startCacheSync();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}

			if (!"com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galtetro.kamela.Audio408566.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.galtetro.kamela.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * A loaded cache file is checked against the files on disk.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			startCacheSync();
		}
	}

	/**
	 * Ignores every broadcast while the service plays a different playlist. STATE_CHANGED updates
	 * the title, buttons, blink and rows; POSITION_CHANGED moves the seek bar;
	 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.galtetro.kamela.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galtetro.kamela.extra.STATE");
				intent.getIntExtra("com.galtetro.kamela.extra.PLAYER_TYPE", 0);
				switch (AudioService.State.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// On stop, a real title is cleared to empty, while the no_track
						// placeholder is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}
					default: {
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.galtetro.kamela.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.galtetro.kamela.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.galtetro.kamela.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.galtetro.kamela.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// A non-empty text is blanked while the service is stopped and a real title is
					// shown. An empty or missing text becomes the no_track placeholder.
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			if (!"com.galtetro.kamela.broadcast.TRACK_CHANGED".equals(action)
					&& "com.galtetro.kamela.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.galtetro.kamela.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs the sync when the cache service connects, when its file is loaded and when a playlist
	 * arrives; it does its work once both the playlist and the loaded map are there.
	 */
	private void startCacheSync() {
		// Each call starts a new task; the field keeps only the latest one for onStop to cancel.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		Audio408566 activity;

		/**
		 * Returns whether any cache entry changed, so onPostExecute redraws only then. With the
		 * player service connected, it also marks the current item PLAYING, STREAMING or PAUSED
		 * and turns stale PLAYING or STREAMING entries into STOPPED. Without that service, only
		 * the cached flags are checked against disk.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// A read-only mount also counts, since cached files only need to be readable.
				boolean storageAvailable = "mounted".equals(storageState) || "mounted_ro".equals(storageState);
				boolean connected = ConnectivityChecker.isConnected();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playingThisPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int size = activity.playlist.size();
					changed = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String location = item.location;
							boolean isCurrent;
							// Locations are compared after normalizing, ignoring case. For a
							// different playlist, the empty item is used as the current item.
							if (currentItem != null && item.location != null && currentItem.location != null) {
								isCurrent = AudioItem.normalizeLocation(item.location)
										.equalsIgnoreCase(AudioItem.normalizeLocation(currentItem.location));
							} else {
								isCurrent = false;
							}
							if (activity.cacheService.hasItem(location)) {
								CacheItem cacheItem = activity.cacheService.getItem(location);
								// A cached flag is dropped when its file is gone. A DOWNLOADED
								// entry becomes cached when its file exists; otherwise its status
								// resets to NONE.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filename))) {
										activity.cacheService.setItemCached(location, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
										activity.cacheService.setItemCached(location, true);
									} else {
										activity.cacheService.setItemStatus(location, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued items are restarted only while a connection exists, and
								// only when they are cacheable and not live streams.
								if (connected && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.location);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(location, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && isCurrent) {
								CacheItem.Status newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.Status.STREAMING;
									} else {
										newStatus = CacheItem.Status.PLAYING;
									}
								} else {
									// continue skips the status update when the current item is
									// neither playing nor paused.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setItemStatus(location, newStatus);
								changed = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					changed = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String location = item.location;
							if (activity.cacheService.hasItem(location)) {
								CacheItem cacheItem = activity.cacheService.getItem(location);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
										continue;
									}
									activity.cacheService.setItemCached(location, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
										activity.cacheService.setItemCached(location, true);
									} else {
										activity.cacheService.setItemStatus(location, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
