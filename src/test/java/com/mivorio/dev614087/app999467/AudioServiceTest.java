/*
 * Drives AudioService directly through onStartCommand and its public setters under Robolectric,
 * where a fake MediaPlayer plays each source for TRACK_MS. The test idles the main looper or
 * advances its clock, which lets preparation, playback progress and track completion happen. Every
 * local broadcast the service sends is recorded as text in events, so each test can compare the
 * whole sequence as one string. setUp must run before anything else: it sets the fake media info,
 * registers the receiver and takes the service instance from its binder. playTrackAt repeats the
 * screens' call order, so the service sees what it sees in the app.
 */
package com.mivorio.dev614087.app999467;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** AudioService started and bound as the audio screens do it; MediaPlayer is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix for every action and extra name; the receiver strips P + "broadcast." to get the
	 * short action it records.
	 */
	static final String P = "com.mivorio.dev614087.app999467.";
	/**
	 * Tests advance time in multiples of this. Starting at TRACK_MS / 2 and then stepping by
	 * TRACK_MS ends exactly one track per step and lands mid-way through the next.
	 */
	static final int TRACK_MS = 10000;

	Application app;
	AudioService service;
	/**
	 * Broadcasts in order of arrival; tests clear it before the part they check.
	 */
	final List<String> events = new ArrayList<>();
	BroadcastReceiver receiver;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every source reports a duration of TRACK_MS and no preparation delay, so a prepare
		// finishes on the next idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		// The screen's receiver: the same actions, each event written as ACTION or ACTION=extra.
		IntentFilter filter = new IntentFilter();
		for (String a : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(P + "broadcast." + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String a = intent.getAction().substring((P + "broadcast.").length());
				// Only four actions carry a value. TRACK_CHANGED, or a text change with a null
				// extra (as after stop), is recorded as the bare action. A missing seek position
				// is recorded as -1.
				String v = a.equals("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
						: a.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
						: a.equals("POSITION_CHANGED") ? "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
						: a.equals("ERROR") ? intent.getStringExtra(P + "extra.ERROR_MESSAGE") : null;
				events.add(v == null ? a : a + "=" + v);
			}
		}, filter);
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		start.putExtra(P + "extra.PLAYER_TYPE", 0);
		// The service is created but never given a start command here; each test sends its own
		// commands.
		AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
		// The test drives the instance the binder refers to, as a bound screen would.
		service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
	}

	@After
	public void tearDown() {
		// Removes the receiver set up in setUp so it stops recording.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/**
	 * Builds a playlist whose titles are "Track 0", "Track 1" and so on. Entries starting with
	 * "http" are typed as files and the rest as assets.
	 */
	static Playlist playlist(String... files) {
		String[] titles = new String[files.length], descriptions = new String[files.length], types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "Track " + i;
			descriptions[i] = "";
			types[i] = files[i].startsWith("http") ? "file" : "asset";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio556594/playlist_0", "Audio");
		// The notification's content intent opens this class, as
		// playGoesPreparingToPlayingWithTitleAndNotification asserts.
		expander.ownerClassName = P + "Audio556594";
		return expander.addItems(files, titles, descriptions, types).build();
	}

	/** The screens' playTrackAt: setPlaylist, seekOffset, setAutoResume, then PLAY with TRACK_INDEX. */
	void playTrackAt(Playlist playlist, int index) {
		// The index is set before setPlaylist, so the service takes the playlist already pointing
		// at the track.
		playlist.setCurrentIndex(index);
		service.setPlaylist(playlist);
		service.seekOffset = 0;
		service.setAutoResume(false);
		Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
		intent.putExtra(P + "extra.TRACK_INDEX", index);
		send(intent);
	}

	void send(String action) {
		send(new Intent(action, null, app, service.getClass()));
	}

	void send(Intent intent) {
		// Flags 0 and start id 1. The idle afterwards runs the work the command posted, so a
		// prepare finishes before send returns.
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	static void idle() {
		// Runs only tasks that are already due; the clock does not move.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void play(long millis) {
		// Moves the looper clock forward, letting playback progress and completion callbacks fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playGoesPreparingToPlayingWithTitleAndNotification() {
		playTrackAt(playlist("evening_bells.mp3", "high_flute.mp3"), 1);

		// The title and track change come before preparation starts, and Playing follows Preparing
		// once the zero-delay prepare ends.
		assertEquals("[NOW_PLAYING_TEXT_CHANGED=Track 1, TRACK_CHANGED, STATE_CHANGED=Preparing, STATE_CHANGED=Playing]", events.toString());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Track 1", service.getNowPlayingText());
		assertEquals(TRACK_MS, service.getDuration());
		assertFalse(service.isStreaming());

		// The notification the service went foreground with leads back to the owning screen and
		// flags that it came from the notification.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + "Audio556594", screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseStopNextPreviousAndSeekChangeStateAndTrack() {
		Playlist playlist = playlist("evening_bells.mp3", "high_flute.mp3", "http://localhost:8600/files/low_drum.mp3");
		playTrackAt(playlist, 0);

		// Next goes from 0 to 1. Previous then goes from 1 to 0, and from 0 wraps to the last
		// track, index 2.
		send(service.getNextAction());
		assertEquals("Track 1", service.getNowPlayingText());
		send(service.getPreviousAction());
		send(service.getPreviousAction());
		assertEquals("Track 2", service.getNowPlayingText());
		// Index 2 is the http entry, so it streams.
		assertTrue(service.isStreaming());
		assertEquals(2, playlist.getCurrentIndex());

		play(1000);
		events.clear();
		send(service.getPauseAction());
		assertTrue(service.isPaused());
		// A seek while paused moves the position to 4000, and the following 3000 ms do not advance
		// it.
		service.seekTo(4000);
		play(3000);
		assertEquals(4000, service.getPosition());
		// Asking for the paused track again resumes it instead of restarting it: the position
		// stays at 4000 or more, and the events show no TRACK_CHANGED.
		playTrackAt(playlist, 2);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() >= 4000);

		send(service.getStopAction());
		assertTrue(service.isStopped());
		assertFalse(service.hasCurrentTrack());
		assertEquals(-1, service.getPosition());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		assertTrue(shadowOf(service).isForegroundStopped());
		// The bare NOW_PLAYING_TEXT_CHANGED is the text being cleared on stop.
		assertEquals("[STATE_CHANGED=Paused, POSITION_CHANGED=4000, STATE_CHANGED=Playing, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED=Stopped]", events.toString());
	}

	@Test
	public void completionFollowsRepeatMode() {
		Playlist playlist = playlist("evening_bells.mp3", "high_flute.mp3");
		playTrackAt(playlist, 0);
		// Moves to mid-track, so each later play(TRACK_MS) crosses exactly one track end.
		play(TRACK_MS / 2);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(TRACK_MS);
		// With ALL_TRACKS, track 0 ends and track 1 plays; the next step wraps back to track 0.
		assertEquals("Track 1", service.getNowPlayingText());
		play(TRACK_MS);
		assertEquals("Track 0", service.getNowPlayingText());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		events.clear();
		play(TRACK_MS);
		assertEquals("Track 0", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		// ONE_TRACK restarts the same track but still sends TRACK_CHANGED.
		assertTrue(events.contains("TRACK_CHANGED"));

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(TRACK_MS);
		assertEquals("Track 1", service.getNowPlayingText());
		play(TRACK_MS);
		assertTrue(service.isStopped());
		// With OFF, play continues from 0 to 1, and after the last track ends the service stops
		// and the index becomes -1.
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleWithRepeatAllPlaysEveryTrackOncePerPass() {
		Playlist playlist = playlist("http://localhost:8600/files/a.mp3", "http://localhost:8600/files/b.mp3",
				"http://localhost:8600/files/c.mp3", "http://localhost:8600/files/d.mp3");
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Shuffling fixes an order up front. The loop below expects the index to walk 0..3 while
		// the four titles all differ, in both passes.
		playlist.shuffle();
		playTrackAt(playlist, 0);
		play(TRACK_MS / 2);
		for (int pass = 0; pass < 2; pass++) {
			HashSet<String> played = new HashSet<>();
			for (int i = 0; i < 4; i++) {
				assertEquals(i, playlist.getCurrentIndex());
				played.add(service.getNowPlayingText());
				play(TRACK_MS);
			}
			assertEquals(4, played.size());
		}
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Starting mid-track at index 0, the remaining 3.5 tracks end within 4 * TRACK_MS, so
		// playback stops.
		play(4 * TRACK_MS);
		assertTrue(service.isStopped());
	}

	@Test
	public void passingFocusLossPausesAndResumesUnlessScreenClearedAutoResume() {
		playTrackAt(playlist("evening_bells.mp3"), 0);
		// A passing loss of focus pauses playback, and regaining focus resumes it.
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// Clearing auto-resume between the loss and the gain keeps the track paused.
		service.setAutoResume(false);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}

	@Test
	public void downloadedTrackPlaysFromItsCachedFile() {
		String uri = "http://localhost:8600/files/low_drum.mp3";
		// A cache entry marked as cached for the http URI, registered under the service's cache
		// name, makes the track play from its local path: playing but not streaming.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		cache.setPath(uri, cache.createPath(uri));
		cache.setCached(uri, true);
		AudioCacheService.registerCache("audio_cache.dat", cache);
		playTrackAt(playlist(uri), 0);

		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		// Unregisters the cache so later tests stream again.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	@Test
	public void trackThatCannotBeOpenedGivesError() {
		playTrackAt(playlist("missing.mp3"), 0);
		// The missing asset gets as far as the title and track change, then the text is cleared,
		// the service stops and an error names the track's title.
		assertEquals("[NOW_PLAYING_TEXT_CHANGED=Track 0, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED=Stopped, ERROR=Unable to play Track 0]", events.toString());
		assertTrue(service.isStopped());
	}

	@Test
	public void playWithLoadIntentPlaysTrackOfLoadedPlaylist() throws Exception {
		Playlist saved = playlist("evening_bells.mp3", "http://localhost:8600/files/low_drum.mp3");

		// Audio556594's download-and-play intent (context menu 11), sent with no playlist bound.
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
		play.putExtra(P + "extra.TRACK_INDEX", 1);
		play.putExtra(P + "extra.PLAYER_TYPE", 0);
		play.putExtra(P + "extra.PLAYLIST_ID", saved.id);
		play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio556594_PlaylistManager.getPackagePrefix());
		play.putExtra(P + "extra.TITLE", "Track 1");
		Intent load = Audio556594_PlaylistManager.createLoadIntent(app, "Audio556594_playlist.json");
		// The service is expected to fire this pending intent itself when it has no playlist.
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
		send(play);
		// With no playlist, the service shows the title from the TITLE extra and waits in
		// Preparing.
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		assertEquals("Track 1", service.getNowPlayingText());

		// No saved file yet: the load finds nothing and the service keeps waiting. Once the file is
		// saved, the PLAY sent again loads it and plays.
		runManager();
		// The first load finds no saved file, so no playlist is set.
		assertNull(service.getPlaylist());
		new Playlist.PlaylistStore(saved).save(app, "Audio556594_playlist.json");
		send(play);
		runManager();

		assertTrue(service.isPlaying());
		assertTrue(saved.isSamePlaylist(service.getPlaylist()));
		// The loaded playlist is positioned at TRACK_INDEX 1 from the PLAY intent.
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Track 1", service.getNowPlayingText());
	}

	/** Runs the manager on the LOAD the service fired (other tests' screens may start other work). */
	void runManager() {
		Intent fired = shadowOf(app).getNextStartedService();
		// Skips started services until the first LOAD from this manager.
		while (!(P + "Audio556594.PlaylistManager.action.LOAD").equals(fired.getAction()))
			fired = shadowOf(app).getNextStartedService();
		// Calls onHandleIntent directly, so the load runs on the test thread; the idle then
		// delivers what it sent back.
		Robolectric.buildService(Audio556594_PlaylistManager.class, fired).create().get().onHandleIntent(fired);
		idle();
	}
}
