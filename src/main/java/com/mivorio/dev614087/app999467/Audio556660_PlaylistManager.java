/*
 * Runs playlist work on the IntentService worker thread. Load intents read a stored playlist and
 * reject it when it is older than a maximum age; expand intents build a fuller playlist around the
 * current one from string-array resources; save intents write the current playlist to a file. The
 * static currentPlaylist links these steps, so expand and save act on whatever a prior load,
 * expand or setCurrentPlaylist left there. Each status change is kept in a field and in shared
 * preferences, which the static query helpers read, and each outcome goes out as a local
 * broadcast. Cancel intents are handled in onStartCommand on the main thread, where they flag the
 * running store or expander.
 */
package com.mivorio.dev614087.app999467;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists off the UI thread.
 */
public class Audio556660_PlaylistManager extends IntentService {
	/**
	 * Intent actions that onHandleIntent dispatches on; a CANCEL intent is acted on earlier, in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev614087.app999467.Audio556660.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev614087.app999467.Audio556660.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev614087.app999467.Audio556660.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev614087.app999467.Audio556660.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys for request intents and result broadcasts; the four resource id extras name
	 * string arrays that expansion reads.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app999467.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app999467.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev614087.app999467.PlaylistManager.extra.STATUS";
	
	/**
	 * Local broadcast actions; every one except SAVED and LOADED carries EXTRA_STATUS with the
	 * status name.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app999467.Audio556660.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app999467.Audio556660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app999467.Audio556660.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app999467.Audio556660.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev614087.app999467.Audio556660.PlaylistManager.broadcast.ERROR";

	public static final String KEY_PREFIX = "com.mivorio.dev614087.app999467.Audio556660.PlaylistManager.";
	
	/**
	 * Drops the trailing dot, so a prefix ending in "PlaylistManager." gives a preferences file
	 * name ending in "PlaylistManager".
	 */
	public static final String SAVED_PREFS_NAME = KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1);
	public static final String SAVED_PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * Shared by every instance and by the static helpers; a successful load or expand replaces it
	 * before its broadcast goes out, so receivers calling getCurrentPlaylist get the new playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; it holds the store of the latest load or save.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Also persisted by setStatus; broadcastError reads this field, so each caller sets the status
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	/**
	 * Set from onStartCommand on the main thread and polled by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	public Audio556660_PlaylistManager() {
		super("Audio556660_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started through this
	 * intent accepts a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio556660_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null when the file is missing, the store fails or is cancelled, or the copy is
	 * stale; the status left behind tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		PlaylistStatus errorStatus;
		loader = new Playlist.PlaylistStore();
		if (loader == null) return null;
		try {
			// The time is taken before loading, so a slow read does not make the copy look older.
			// Example: maxAgeMillis 86400000 and a timestamp two days back give an age of
			// 172800000, which is STALE and returns null.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// A negative age, meaning a timestamp in the future, also counts as stale; when
				// maxAgeMillis is 0 or less, both age tests are skipped.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return result;
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(errorStatus);
		return result;
	}
	
	/**
	 * Reads the persisted status, so it works without a running service instance; the stored name
	 * must match a PlaylistStatus constant, or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SAVED_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(SAVED_PREFS_STATUS_KEY)) {
			String statusName = preferences.getString(SAVED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Lets other code seed the playlist that later expand and save intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching storage.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the loader field while the save runs, but onDestroy does not cancel it while the
		// status is SAVING.
		loader = new Playlist.PlaylistStore(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the in-memory status and the persisted copy that the static helpers read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SAVED_PREFS_STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(SAVED_PREFS_NAME, MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		// commit writes synchronously, so the status is stored before the next step on the worker
		// thread.
		editor.commit();
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status the caller set just before this call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Tells whether a load or an expansion is underway, judged by the persisted status alone.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || 
			   playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || 
			   playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent reaches onHandleIntent; each broadcast in this class goes through
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load is cancelled on destroy, but a store that is saving is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may pass a null intent; there is nothing to handle then.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillis = 
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename != null && !"".equals(filename)) {
				Playlist result = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over a result: a playlist loaded before the cancel flag was
				// seen is still dropped and reported as CANCELLED_LOADING.
				if (cancelled || 
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} 
				else if (result != null) {
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} 
				else {
					// Reached when loadPlaylist returned null with no cancellation; EXTRA_STATUS
					// tells receivers whether the cause was STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a current playlist from an earlier load, expand or
			// setCurrentPlaylist; without one it ends as ERROR_EXPANDING with no id.
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				String playlistId = playlist.id;
				// All four array resource ids must be supplied: with the default 0, getStringArray
				// throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				String[] files = null;
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				String[] titles = null;
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				String[] descriptions = null;
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String[] trackTypes = null;
				final String savedFileName = 
					intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces no save; a null filename with the flag set still
				// reaches savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding =
					"".equals(savedFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander copies the id, name and metadata of the source playlist and
						// appends the resource items to build the result.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.author = playlist.author;
							playlistExpander.description = playlist.description;
							playlistExpander.link = playlist.link;
							playlistExpander.ownerClassName = playlist.ownerClassName;
							playlistExpander.imageUrl = playlist.imageUrl;
							expandedPlaylist = playlistExpander.addItems(files, titles, descriptions, trackTypes).build();
						}
					}
				} 
				// Checked before the result, so an expander cancelled during build ends as
				// CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					// AudioService is told before the broadcast; a save, when asked for, comes
					// after both and sends its own SAVED or ERROR broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, savedFileName);
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself, or replaces it with ERROR_SAVING for bad
			// input.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is passed to super unchanged.
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			// Handled here on the main thread because IntentService runs queued intents one at a
			// time, so a CANCEL waiting in the queue would not run until the current work had
			// finished.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();	
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
