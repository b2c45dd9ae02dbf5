/*
 * Runs playlist work off the main thread: loading a playlist from a file, expanding the current
 * playlist from string-array resources, and saving it, with IntentService queueing each request
 * and each outcome sent as a local broadcast. A static current playlist links the steps: a
 * successful load or expansion replaces it, and expand and save read it, so they need a prior load
 * or a call to setCurrentPlaylist. Each status change goes through setStatus, which keeps it in a
 * volatile field and also writes it to private SharedPreferences, so the static query helpers work
 * without a service instance. A cancel request is acted on in onStartCommand on the main thread,
 * and the worker thread checks the flags it sets once each step has finished. AudioService hears
 * of a loaded or expanded playlist before the matching broadcast is sent.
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
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audio556623_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file that holds the last status under the key "STATUS";
     * writers and the static readers must use the same name.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev614087.app999467.Audio556623.PlaylistManager";
    /**
     * Shared prefix of the ACTION_ strings, exposed through getActionPrefix so callers can match
     * this service's actions.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.";

    private static final String ACTION_LOAD = "com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys are shared by request intents and result broadcasts, so a receiver reads the
     * filename and playlist id with the same keys a sender uses.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app999467.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app999467.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app999467.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app999467.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager localBroadcaster;

    /**
     * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
     * volatile; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so that it outlives each service instance: IntentService stops itself once its queue
     * is empty, and a later expand or save request may run in a new instance.
     */
    static private Playlist currentPlaylist;
    /**
     * Holds whichever store ran most recently, for a load or a save, so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and never cleared in this code, so once set it makes every
     * later load or expand in the same instance report a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio556623_PlaylistManager() {
        super("Audio556623_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a load started through
     * this intent never reports STALE; a raw intent with no age extra gets the one-day default
     * instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio556623_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so any component with a context
     * can ask; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Gives expand and save requests a playlist to work on when none has been loaded in this
     * process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Both copies must be updated together: the field feeds the broadcasts, the preference feeds
     * getStatus and the is... helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step of
                // the worker thread runs.
                editor.commit();
            }
        }
    }

    // Loader methods
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field before loading starts, so a cancel arriving mid-load can reach this
        // store.
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    // Age of the stored data at the start of this load, taken from the timestamp
                    // the store read. Example: timestamp 1,000 ms and start 90,001,000 ms gives
                    // 90,000,000 ms, above the one-day 86,400,000, so the result is STALE.
                    long elapsedTime = startTime - playlistLoader.timestamp;
                    // A negative age means a timestamp in the future and also counts as stale;
                    // with maxAgeMillis of 0 or less the branch is skipped and any age is
                    // accepted.
                    if ((maxAgeMillis > 0L) && (elapsedTime < 0L || elapsedTime > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this path returns a playlist; STALE, cancelled, failed and
                        // missing-file cases all return null and leave their reason in status.
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other IO errors, so receivers
                // of the not-loaded broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // A null playlist or a null or empty filename skips the write and falls through to the
        // ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so from here onDestroy sees this save store; it skips cancelling
            // it because status is SAVING.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Each call ends in exactly one broadcast: PLAYLIST_SAVED on success or ERROR with the
        // filename otherwise.
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load still pending or running is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, since it is used only by expand requests.
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and goes straight to ERROR_LOADING with
                // an error broadcast.
                if (filename != null && filename.equals("") == false) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading finishes, so a cancel that arrived during the load
                    // wins over any playlist that was returned.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see the playlist named by the id in the
                            // broadcast.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcast);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Status is set before the null check, so even a request with no current playlist
                // briefly shows EXPANDING to isExpanding callers.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Taken once into a local so the whole expansion uses one playlist even if another
                // thread calls setCurrentPlaylist.
                Playlist initialPlaylist = currentPlaylist;

                if (initialPlaylist != null) {
                    String playlistId = initialPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test too; if saving is then requested,
                    // savePlaylist rejects the null name and reports ERROR_SAVING.
                    if ("".equals(filename) == false) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    } else if (initialPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The new playlist keeps the id and name of the current one and copies
                            // its other descriptive fields below, so only the items come from
                            // resources.
                            playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
                            if (playlistExpander != null) {
                                // Each of the four resource-id extras must name a string-array
                                // resource; the default of 0 names no resource.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = initialPlaylist.description;
                                expander.link = initialPlaylist.link;
                                expander.ownerClassName = initialPlaylist.ownerClassName;
                                expander.author = initialPlaylist.author;
                                expander.imageUrl = initialPlaylist.imageUrl;
                                playlist = expander.addItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The isCancelled check comes first, so a playlist built while a cancel
                    // arrived is dropped and never becomes current.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcast);
                        }

                        // Saving runs on this same worker thread after the expanded broadcast, so
                        // the save result arrives as a separate broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING, so the final
                // status always comes from savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier request is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag, the loader state and the expander are all set, since the worker may be
                // between steps or inside either job.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which runs the same cancellation checks
                // on the store and expander.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and when it reaches onHandleIntent it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the persisted status, so the result reflects the last status any instance wrote, even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audio556623_PlaylistManager.getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audio556623_PlaylistManager.getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audio556623_PlaylistManager.getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null until a load, an expansion or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * The filename and playlist id are added only when not null, so a receiver must allow for
     * either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it is when this method runs, so callers set the failure status first
        // and this carries the reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

}
