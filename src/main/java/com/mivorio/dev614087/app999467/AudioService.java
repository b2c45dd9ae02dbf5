/*
 * Plays one playlist at a time on the main thread. A PLAY either plays an index from the playlist
 * already held, or fires the playlist manager's PendingIntent and waits until onPlaylistLoaded
 * brings a playlist with the same id. play builds a fresh MediaPlayer and picks its source: an
 * asset, a file cached in the map registered under CACHE_FILE, or the URI streamed. It then
 * prepares asynchronously, and onPrepared seeks, takes audio focus and starts. Every state change
 * is broadcast together with playerType and refreshes the foreground notification, and
 * onCompletion moves the playlist on and plays again.
 */
package com.mivorio.dev614087.app999467;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind it (ServiceBinder) and send it
 * the actions below with startService; it reports through LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Preparing covers both waiting for a playlist to load and MediaPlayer preparing a track.
	 */
	public enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	static final String ACTION_PLAY = "com.mivorio.dev614087.app999467.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.mivorio.dev614087.app999467.audio.action.PAUSE";
	static final String ACTION_STOP = "com.mivorio.dev614087.app999467.audio.action.STOP";
	static final String ACTION_NEXT = "com.mivorio.dev614087.app999467.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.mivorio.dev614087.app999467.audio.action.PREVIOUS";

	static final String EXTRA_TRACK_INDEX = "com.mivorio.dev614087.app999467.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev614087.app999467.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app999467.extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = "com.mivorio.dev614087.app999467.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev614087.app999467.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.mivorio.dev614087.app999467.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev614087.app999467.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.mivorio.dev614087.app999467.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app999467.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev614087.app999467.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev614087.app999467.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev614087.app999467.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev614087.app999467.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.mivorio.dev614087.app999467.broadcast.ERROR";

	/** The extra the screens read from the notification's intent. */
	static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static final String NOTIFICATION_CHANNEL = "audio_playback";
	/**
	 * The same id is used for startForeground and notify, so the paused notification replaces the
	 * playing one.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The cache file the screens select in AudioCacheService; its map holds the downloaded tracks. */
	static final String CACHE_FILE = "audio_cache.dat";

	/** The running service, for the playlist managers' static calls; null while none runs. */
	private static AudioService instance;

	/** Position in ms at which the next track started by PLAY begins; used once, then 0. */
	public int seekOffset;

	/**
	 * Set on a passing focus loss when playback was running, cleared on a lasting loss, and
	 * consumed when focus returns.
	 */
	private boolean autoResume;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private boolean streaming;
	/**
	 * Kept from the last PLAY that carried it and sent back with every state broadcast.
	 */
	private int playerType;
	private String nowPlayingText;

	// A PLAY that waits for its playlist: the manager's load intent, the playlist id and the track.
	private PendingIntent pendingLoadIntent;
	private String pendingPlaylistId;
	private int pendingTrackIndex;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;
	private AudioManager audioManager;
	private NotificationManager notificationManager;

	/**
	 * Called by the playlist managers (on their worker thread) with a playlist they have loaded.
	 * A PLAY waiting for that playlist plays its track from it.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// instance is read once so the null check and the post use the same service. Posting to
		// the main looper keeps all playlist and player changes on the thread where the service's
		// own callbacks run.
		final AudioService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				public void run() {
					service.onPlaylistArrived(loaded);
				}
			});
		}
	}

	/**
	 * Called by the playlist managers with a playlist they have expanded; it is handled as a
	 * loaded one.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		// An expanded playlist plays only if its id matches a PLAY still waiting; otherwise it is
		// ignored.
		onPlaylistLoaded(expanded);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; on older versions the channel id given
		// to the builder has no effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// Published only after handler and the managers are set, so onPlaylistLoaded never posts
		// through a null handler.
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		releasePlayer();
		audioManager.abandonAudioFocus(this);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY keeps the system from restarting the service with a null intent, which
		// this line depends on.
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// A PLAY without an index plays the first track.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A PLAY sent for a playlist the service does not hold brings the intent that loads it.
			if (loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, playlistId))) {
				requestPlaylist(loadIntent, playlistId, index, intent.getStringExtra(EXTRA_TITLE));
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// NEXT and PREVIOUS do nothing until a playlist is held; an index the playlist rejects
			// makes play stop.
			if (playlist != null) {
				playlist.next(Playlist.PlaylistTrigger.MANUAL);
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	public String getNowPlayingText() {
		return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True when the current track is played from its URI rather than from an asset or a file. */
	public boolean isStreaming() {
		return streaming;
	}

	public int getPosition() {
		// Returns -1 unless a track is loaded and playing or paused, the only states in which
		// player is queried.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPlaying() || isPaused()) {
			// The broadcast lets the screens move their position display without polling.
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// A mode set while no playlist is held is lost.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Whether playback paused by a passing loss of audio focus resumes when the focus returns. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	private void onPlaylistArrived(Playlist arrived) {
		// Ignores a playlist nobody waits for or with another id. For example, a late load of
		// playlist A after a PLAY for B has set the pending id to B.
		if (pendingLoadIntent != null && arrived != null && TextUtils.equals(arrived.id, pendingPlaylistId)) {
			pendingLoadIntent = null;
			playlist = arrived;
			play(pendingTrackIndex);
		}
	}

	private void requestPlaylist(PendingIntent loadIntent, String playlistId, int index, String title) {
		releasePlayer();
		currentItem = null;
		// With playlist null, the setState below drops the foreground notification while the load
		// runs.
		playlist = null;
		pendingLoadIntent = loadIntent;
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		setNowPlayingText(title);
		setState(PlaybackState.Preparing);
		sendLoadIntent();
	}

	private void sendLoadIntent() {
		try {
			// A cancelled intent can never load the playlist, so the wait ends in an error
			// broadcast.
			pendingLoadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			pendingLoadIntent = null;
			fail(getString(R.string.audio_service_playlist_not_loaded));
		}
	}

	private void play(int index) {
		// Cleared first so a playlist that arrives later cannot override this choice of track.
		pendingLoadIntent = null;
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		// PLAY of the paused track goes on from where it was paused.
		if (isPaused() && AudioItem.areSame(item, currentItem)) {
			start();
			return;
		}

		// The old player is released before a new one replaces it; a PLAY of the same track from a
		// stopped or playing state restarts it from the start.
		releasePlayer();
		currentItem = item;
		setNowPlayingText(!TextUtils.isEmpty(item.title) ? item.title : item.uri);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// May be null when the screens have not registered that cache; then remote tracks are
		// always streamed.
		AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILE);
		try {
			if (item.isAsset()) {
				streaming = false;
				String folder = playlist.audioFolder;
				// Assets are checked first, so they never use the cache. The path is
				// audioFolder/uri, or uri alone when no folder is set.
				AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player keeps its own reference to the descriptor, so it is closed once
				// setDataSource has returned.
				afd.close();
			} else if (cache != null && cache.isCached(item.uri)) {
				// A downloaded copy in the screens' cache is played from its file.
				streaming = false;
				player.setDataSource(cache.getPath(item.uri));
			} else {
				streaming = true;
				player.setDataSource(this, Uri.parse(item.uri));
			}
			// Either onPrepared or onError follows prepareAsync and moves the state on.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			// The message names the title or URI set above, and fail stops before it broadcasts.
			fail(getString(R.string.audio_service_unable_to_play, nowPlayingText));
		}
	}

	private void start() {
		// Focus is requested on every start and resume, and changes to it arrive in
		// onAudioFocusChange.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {
		if (isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// Also ends any wait for a playlist, so a load that finishes later does not start
		// playback.
		pendingLoadIntent = null;
		releasePlayer();
		currentItem = null;
		setNowPlayingText(null);
		audioManager.abandonAudioFocus(this);
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void fail(String message) {
		// Stopping first means screens get the Stopped state before the error.
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (seekOffset > 0) {
			mp.seekTo(seekOffset);
		}
		// The offset applies once and is reset even when it is 0 or negative.
		seekOffset = 0;
		start();
	}

	/**
	 * At the end of a track the playlist moves on as its repeat mode says (Playlist.next); after
	 * the last track, repeat all starts a new pass (a shuffled playlist is shuffled anew) and
	 * repeat off stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		int index = playlist.getCurrentIndex();
		// When next gives a valid index below the finished one, the pass has wrapped. Example:
		// with 5 shuffled tracks, index 4 finishes and next gives 0, so the order is shuffled anew
		// and play starts at 0. An invalid index makes play stop.
		playlist.next(Playlist.PlaylistTrigger.COMPLETION);
		if (playlist.isValidIndex(playlist.getCurrentIndex()) && playlist.getCurrentIndex() < index
				&& playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			playlist.shuffle();
			playlist.setCurrentIndex(0);
		}
		play(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.audio_service_unable_to_play, nowPlayingText));
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Ducking also pauses rather than lowering the volume; autoResume remembers whether
		// anything was playing.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			autoResume = isPlaying();
			pause();
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			autoResume = false;
			pause();
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && autoResume && isPaused()) {
			// Resumes only after a loss that set autoResume and only if still paused, so a user
			// pause during the loss stays paused.
			autoResume = false;
			start();
		}
	}

	private void setNowPlayingText(String text) {
		// May be null; getNowPlayingText then returns the no-track string.
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
		updateNotification();
	}

	private void broadcast(Intent intent) {
		// Receivers whose filters require the default category see every broadcast.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * While a track is preparing or playing the service runs in the foreground with a notification
	 * that opens the playlist's screen; paused, the notification stays; stopped, it goes.
	 */
	private void updateNotification() {
		// No playlist, as while one is loading, also means no notification.
		if (state == PlaybackState.Stopped || playlist == null) {
			stopForeground(true);
			return;
		}
		Intent screen = new Intent();
		// Opens the playlist's owning screen by class name; SINGLE_TOP reuses that screen when it
		// is already on top.
		screen.setClassName(this, playlist.ownerClassName);
		screen.putExtra(EXTRA_FROM_NOTIFICATION, true);
		screen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(R.drawable.ic_audio_notification)
				.setContentTitle(getNowPlayingText())
				.setContentText(getString(state == PlaybackState.Paused ? R.string.audio_service_paused : R.string.audio_service_playing))
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(state != PlaybackState.Paused)
				.build();
		// Paused, the service leaves the foreground but keeps the notification, re-posted under
		// the same id as not ongoing so it can be swiped away.
		if (state == PlaybackState.Paused) {
			stopForeground(false);
			notificationManager.notify(NOTIFICATION_ID, notification);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}
}
