/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each result as a local broadcast whose action is built from ACTION_PREFIX.
 * onHandleIntent dispatches on the intent action. A load goes through loadPlaylist and
 * Playlist.PlaylistStore. An expand builds a new Playlist from the static current playlist plus
 * string-array resources. A save writes the current or just-expanded playlist. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can read
 * progress from any ContextWrapper. Cancellation arrives through onStartCommand on the main thread
 * and reaches the running job through volatile fields.
 */
package com.mivorio.dev614087.app999467;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556602_PlaylistManager extends IntentService {
    /**
     * Package-visible and also returned by getActionPrefix, so receivers can match the broadcast
     * actions built from this prefix.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev614087.app999467.Audio556602.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app999467.PlaylistManager.";

    /**
     * Preferences file holding only the STATUS_KEY entry; storeStatus writes it and readStatus
     * reads it.
     */
    private static final String PREFERENCES_FILENAME = "com.mivorio.dev614087.app999467.Audio556602.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_MAX_AGE_IN_MILLISECONDS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * 86,400,000 ms is 24 hours; this applies only when a load intent has no max-age extra, and
     * createLoadIntent always sets 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_IN_MILLISECONDS =
        86400000l;
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Static, so a playlist set by a load or expand outlives this service instance and is what
     * later ACTION_EXPAND and ACTION_SAVE jobs work on.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore loader;
    private volatile boolean cancelled;
    /**
     * Holds the last status passed to setStatus; broadcastError and broadcastNotLoaded send its
     * name, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when there are no preferences or no stored key; otherwise parses the stored
     * name with valueOf, which throws IllegalArgumentException for a string that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(
                        sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        // The status is read once, so both comparisons test the same value even if the service
        // writes a new one meanwhile.
        final PlaylistStatus currentStatus = readStatus(contextWrapper);

        return PlaylistStatus.LOADING == currentStatus || PlaylistStatus.EXPANDING == currentStatus;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = readStatus(contextWrapper);

        return PlaylistStatus.SAVING == currentStatus || PlaylistStatus.EXPANDING == currentStatus;
    }

    /**
     * On success the status goes SAVING then SAVED and a saved broadcast carries the filename;
     * every other path ends in ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filenameToSave) {
        boolean success = false;

        if (playlistToSave != null && filenameToSave != null && !"".equals(filenameToSave)) {
            // have to do this because save playlist can be called directly
            setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field so that onDestroy can see the running store.
            loader = new Playlist.PlaylistStore(playlistToSave);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filenameToSave);

                success = true;

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filenameToSave);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A null playlist, an empty or null filename or an IOException all reach this point, and
        // the error broadcast carries the filename even when it is null.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filenameToSave, null);
        }
    }

    /**
     * Returns a playlist only when the stored copy is fresh. Every other outcome returns null and
     * leaves a status (STALE, NOT_FOUND, ERROR_LOADING, or LOADING if cancelled) for
     * onHandleIntent to report.
     */
    private Playlist loadPlaylist(
        final String filenameToLoad, final long maxAgeInMilliseconds) {
        Playlist result = null;

        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // The age is measured from the moment this load began, not from when it finished.
                final long startTime = System.currentTimeMillis();

                loader.load(this, filenameToLoad);

                // A cancelled load leaves the status at LOADING and returns null, and the caller then
                // reports it as cancelled. A failed one is ERROR_LOADING and not loaded.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: start 1,000,000 and stored timestamp 940,000 give an age of 60,000
                    // ms, which is fresh for the 86,400,000 default but stale for a max age of
                    // 30,000.
                    final long ageInMilliseconds = startTime - loader.timestamp;

                    // A max age of zero or less accepts any age. A negative age, meaning the
                    // timestamp is later than the start, counts as stale whenever a positive max
                    // age is set.
                    if (maxAgeInMilliseconds <= 0l || (ageInMilliseconds >= 0l && ageInMilliseconds <= maxAgeInMilliseconds)) {
                        result = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // The status is already FRESH before AudioService is told, and the loaded
                        // broadcast is sent later by onHandleIntent.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException subclass, so it must be caught first to
                // report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field first and then persists the status, so broadcasts sent right after a
     * setStatus call carry the new name.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        storeStatus(STATUS_KEY, newStatus);
    }

    /**
     * Sends the current status name so receivers can tell which operation failed; callers set that
     * status just before calling. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sets the static current playlist before sending, so a receiver calling getCurrentPlaylist
     * sees the new playlist. A null playlist sends nothing.
     */
    private void broadcastLoaded(
        final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The broadcast includes the status so receivers can tell a stale copy from a missing or
     * unreadable file.
     */
    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(
        final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void storeStatus(final String key, final PlaylistStatus statusToStore) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor preferencesEditor = null;

        if (preferences != null) {
            preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString(key, statusToStore.name());

                preferencesEditor.commit();
            }
        }
    }

    /**
     * Sets the max age to 0, which makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent =
            new Intent(
                ACTION_LOAD, null, context, Audio556602_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(
            EXTRA_MAX_AGE_IN_MILLISECONDS, 0l);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio556602_PlaylistManager() {
        super("Audio556602_PlaylistManager");
    }

    /**
     * This runs on the main thread while the current job runs on the worker thread. A cancel flags
     * the running store and expander so they can stop midway.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent still goes to super, which queues it, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcast methods use this instance, so it must exist before any intent is handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is not cancelled while saving, so a write already underway is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename = null;
            Playlist playlist = null;

            if (ACTION_LOAD.equals(action)) {
                // The status is set before the filename is checked, so isLoadingOrExpanding is
                // true from the start of the job.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMilliseconds =
                    intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, DEFAULT_MAX_AGE_IN_MILLISECONDS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                    // Cancellation is tested before the result, so a cancelled load is reported as
                    // CANCELLED_LOADING rather than as not loaded.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // if we did not get a playlist, broadcast not loaded
                    else if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    }
                    else {
                        broadcastNotLoaded(filename);
                    }
                }
                else {
                    // A missing or empty filename gives ERROR_LOADING without touching the store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on the static playlist left by an earlier load or expand,
                // not on anything carried in the intent.
                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    final String playlistIdToExpand = currentPlaylist.id;
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSaveAfterExpanding =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off whatever the boolean extra says.
                    final boolean saveAfterExpanding =
                        (!"".equals(filenameToSaveAfterExpanding)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building stops here, and the error carries the
                    // playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander keeps the current playlist's id and name, and the
                            // copied metadata below carries over into the expanded playlist.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null) {
                                // The four arrays are read from the resource ids passed in the
                                // intent and handed to addItems together.
                                final String[] files =
                                    resources.getStringArray(filesResId);
                                final String[] titles =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                expander.ownerClassName = currentPlaylist.ownerClassName;

                                playlist = expander.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation during the build takes priority over any playlist that was
                    // produced.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                    }
                    else if (playlist != null) {
                        // The order is status, then AudioService, then broadcast, so receivers of
                        // the expanded broadcast see EXPANDED and the new current playlist.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        broadcastExpanded(playlist);

                        // A save here replaces the EXPANDED status with SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filenameToSaveAfterExpanding);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so both error extras are
                    // omitted.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            // cancelling is handled in onStartCommand
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
}
