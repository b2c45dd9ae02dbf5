/*
 * Loads, expands and saves playlists on the IntentService worker thread. It reports each outcome
 * as a local broadcast and keeps a PlaylistStatus both in a field and in shared preferences, so
 * other components can poll progress through the static helpers. onHandleIntent sends load, expand
 * and save requests to loadPlaylist, to an inline expansion built from string-array resources, or
 * to savePlaylist. Cancel requests are caught in onStartCommand on the main thread, which sets a
 * flag and marks the active store or expander cancelled; onHandleIntent checks these after each
 * step. The static currentPlaylist carries a loaded playlist over to later expand and save
 * requests.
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

public class Audio556646_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are the prefix plus a suffix, so this one becomes
     * "...Audio556646.PlaylistManager.action.LOAD"; the trailing dot of the prefix separates the
     * two parts.
     */
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    /**
     * The key under which setStatus writes the status name in the PREFERENCES_NAME file, and which
     * getStatus reads back.
     */
    private static final String STATUS = "STATUS";
    private static final String PREFERENCES_NAME =
            "com.mivorio.dev614087.app999467.Audio556646.PlaylistManager";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev614087.app999467.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev614087.app999467.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev614087.app999467.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev614087.app999467.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev614087.app999467.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev614087.app999467.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev614087.app999467.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev614087.app999467.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getPackagePrefix() + "broadcast.ERROR";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. This is the load age limit when a load intent
     * carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore loader;
    /**
     * Static, so it outlives this service instance; a later instance's expand or save request
     * works on whatever the last load or expand left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which runs before onHandleIntent, so every broadcast helper can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio556646_PlaylistManager() {
        super("Audio556646_PlaylistManager");
    }

    /**
     * Creates an intent that loads a playlist regardless of its age.
     *
     * @param context
     *            Context in which to start the service.
     * @param filename
     *            The filename of the playlist to load.
     * @return the intent to start this service with.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness test, because loadPlaylist applies it only when
        // maxAgeMillis > 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio556646_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null after setting a status that explains why
     * (ERROR_LOADING, STALE or NOT_FOUND) or when the store was cancelled. The store is kept in
     * loader so that a cancel on the main thread can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured against the time the load
                // started, not the time it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null here. The caller then sees the cancel, or sends NOT_LOADED with
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with timestamp 1,000 and now 90,000,000, the age is 89,999,000, which
                // is above the default 86,400,000, so the result is STALE. A timestamp ahead of
                // now gives a negative age and is also treated as stale.
                long playlistAge = now - loader.timestamp;
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent sends the
                // loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a context can ask without binding to the
     * service. It returns UNKNOWN when nothing has been written yet, and valueOf throws if the
     * stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            String savedStatus = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(savedStatus);
        }
        return status;
    }

    /**
     * Public and static because the static field initializers above call it while the class is
     * being set up.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev614087.app999467.Audio556646.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING with an error broadcast;
     * the filename extra is left out when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The save store also goes into loader; onDestroy skips cancelling it while the status is
        // SAVING.
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null) {
            return;
        }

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
     * Updates both copies: broadcasts read the field, and the static query helpers read the
     * preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSaved);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so a getStatus call made right after this returns sees the
        // new value.
        editor.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // Cancel expanding
        if ((expander != null && (expander.isRunning() || expander.isPending())))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, so load, expand and
     * save requests never overlap each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the extra is missing; createLoadIntent always
            // sets 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            if (filename != null && filename.length() != 0) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // This check runs before the playlist result is looked at, so a cancel replaces
                // the loaded or not-loaded broadcast with CANCELLED_LOADING. An expander left
                // cancelled by an earlier expand also matches.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before sending, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                } else {
                    Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoaded);
                }
            } else {
                // A missing or empty filename fails at once, without touching storage.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the static playlist, so it depends on an earlier successful
            // load or a setCurrentPlaylist call.
            Playlist unexpandedPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String unexpandedPlaylistId;
            if (unexpandedPlaylist != null) {
                unexpandedPlaylistId = unexpandedPlaylist.id;
                // Each resource id defaults to 0 when absent; callers must supply all four
                // string-array ids for getStringArray to find them.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag set and a filename that is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            // Copies the source playlist's metadata onto the expander, so the
                            // built playlist keeps it alongside the new items.
                            expander.author = unexpandedPlaylist.author;
                            expander.imageUrl = unexpandedPlaylist.imageUrl;
                            expander.description = unexpandedPlaylist.description;
                            expander.link = unexpandedPlaylist.link;
                            expander.ownerClassName = unexpandedPlaylist.ownerClassName;
                            // The four arrays are passed side by side as per-item files, titles,
                            // descriptions and track types.
                            expandedPlaylist = expander
                                    .addItems(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Catches a cancel that reached the expander through onStartCommand while items
                // were being added.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the static one before the broadcast, so
                        // later save requests and receivers use it.
                        currentPlaylist = expandedPlaylist;
                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpanded);
                    }
                    // The save runs after the expanded broadcast, so the status moves EXPANDED →
                    // SAVING → SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
            } else {
                // No current playlist to expand, so the error carries neither a filename nor an
                // id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again or moves to ERROR_SAVING; this earlier write marks
            // the save as started even if the inputs turn out invalid.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Sends the current status with optional filename and playlist id, adding each extra only when
     * it is not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy with an earlier intent. The cancelled flag is never cleared, so it stays true for
     * the rest of this instance. The intent still goes to super and is queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work even
     * when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING ||
               currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING ||
               currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.EXPANDING;
    }
}
