/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. setStatus mirrors every step into a private
 * SharedPreferences entry "STATUS", so other components can poll progress through readStatus and
 * the isXxx helpers without binding to the service. The loaded or expanded playlist lives in a
 * static field that outlives service instances: EXPAND works on whatever LOAD or
 * setCurrentPlaylist left there, and SAVE writes it out. A CANCEL intent is intercepted in
 * onStartCommand on the main thread, so it can flag the running loader and expander while
 * onHandleIntent is still busy.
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

public class Audio556617_PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus. broadcastError and the not-loaded broadcast copy it into their
     * STATUS extra, and onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store for the most recent load or save. loadPlaylist and savePlaylist each replace it, so
     * CANCEL and onDestroy can only reach the latest one.
     */
    private volatile Playlist.PlaylistStore loader = null;
    /**
     * Set only by an EXPAND request and not cleared afterwards, so it keeps pointing at the last
     * expansion.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by CANCEL and never reset in this class, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Null until onCreate, so the broadcast helpers must not run before onCreate.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Audio556617_PlaylistManager() {
        super("Audio556617_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file. A max age of 0 makes loadPlaylist accept a file of
     * any age. Without this extra, onHandleIntent falls back to one day (86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev614087.app999467.Audio556617.PlaylistManager.action.LOAD", null, context, Audio556617_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Sent only after currentPlaylist has been replaced, so receivers can fetch the new playlist
     * through getCurrentPlaylist.
     */
    private void broadcastLoaded(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev614087.app999467.Audio556617.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev614087.app999467.Audio556617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev614087.app999467.Audio556617.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra comes from the status field, so callers run setStatus first. A null
     * filename or id is left out of the intent rather than stored as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev614087.app999467.Audio556617.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when the key is absent. Any stored value is passed to valueOf, which throws
     * IllegalArgumentException for a string that is not an enum name. storeStatus only ever writes
     * name(), so that does not happen for values written by this class.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614087.app999467.Audio556617.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Reads the persisted value, which is whatever was last committed. A service that stopped
     * mid-load therefore still reads as LOADING until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously before returning, so the persisted status is in place before
     * the broadcast that usually follows it.
     */
    private void storeStatus(String keyName, PlaylistStatus theStatus) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app999467.Audio556617.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, theStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the preference in step; assigning status directly would leave readStatus
     * callers with a stale value.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        storeStatus("STATUS", status);
    }

    public static String getPrefsName() {
        // The preferences file used by readStatus and storeStatus.
        return "com.mivorio.dev614087.app999467.Audio556617.PlaylistManager" ;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load or expansion that is still pending or running. A store is left alone while
     * the status is SAVING, so an in-progress write is not abandoned.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    /**
     * Runs on the main thread before the intent is queued, which is the only way to interrupt work
     * already running in onHandleIntent. The CANCEL intent still goes to super, so it is also
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app999467.Audio556617.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the action. Every branch ends with a status change and a broadcast, except
     * CANCEL, which is a no-op here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app999467.Audio556617.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000l * 60 * 60 * 24);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after load returns, because a cancel can arrive
                    // while it runs. A cancelled result is discarded, and CANCELLED_LOADING
                    // overwrites whatever status loadPlaylist set.
                    final boolean loaderCancelled = (loader != null && loader.isCancelled());
                    final boolean expanderCancelled = (expander != null && expander.isCancelled());
                    if (!cancelled && !loaderCancelled && !expanderCancelled) {
                        // A null result with no cancellation means loadPlaylist set NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        if (loadedPlaylist != null) {
                            currentPlaylist = loadedPlaylist;
                            broadcastLoaded(filename, loadedPlaylist.id);
                        } else {
                            // STATUS carries the reason: NOT_FOUND, STALE or ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev614087.app999467.Audio556617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev614087.app999467.Audio556617.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field, so a later setCurrentPlaylist call does
                // not change which playlist is expanded or which id is reported.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    final String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // All four extras must name string-array resources, because the arrays below
                    // are read unconditionally.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check. If the flag is set, savePlaylist then
                    // rejects the null filename and reports ERROR_SAVING after the EXPANDED
                    // broadcast.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began is reported with the playlist
                    // id, and the method returns before any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is seeded with the id and name, and the lines below
                            // copy the remaining metadata so the expanded playlist keeps the same
                            // header fields.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                expander.author = unexpandedPlaylist.author;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expander.description = unexpandedPlaylist.description;
                                expander.link = unexpandedPlaylist.link;
                                expander.ownerClassName = unexpandedPlaylist.ownerClassName;

                                final Playlist.PlaylistBuilder builder = expander.addItems(
                                          filesArray
                                        , titlesArray
                                        , descriptionsArray
                                        , trackTypesArray
                                );

                                expandedPlaylist = builder.build();
                            }
                        }
                    }
                    // A cancel that arrives during addItems or build discards the result, even
                    // when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before the static field
                            // is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            currentPlaylist = expandedPlaylist;
                            broadcastExpanded(expandedPlaylist.id);
                            // The save runs on the same worker thread, so its SAVED or
                            // ERROR_SAVING broadcast always follows the EXPANDED one.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev614087.app999467.Audio556617.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static field holds at this moment. A null playlist or a
                // missing filename ends as ERROR_SAVING.
                final String filenameForSaving = intent.getStringExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME");
                final Playlist playlistForSaving = currentPlaylist;

                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlistForSaving, filenameForSaving);
            } else if ("com.mivorio.dev614087.app999467.Audio556617.PlaylistManager.action.CANCEL".equals(action)) {
                //-- already handled in onStartCommand()
            }
        }
    }

    /**
     * The new store is assigned to loader so that CANCEL can flag it. onDestroy skips it while the
     * status is SAVING. An IOException from save is reported as ERROR_SAVING along with the
     * filename.
     */
    private void savePlaylist(Playlist playlistForSaving, String filenameForSaving) {
        if (playlistForSaving != null && filenameForSaving != null && !"".equals(filenameForSaving)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlistForSaving);
            if (loader != null) {
                try {
                    loader.save(this, filenameForSaving);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filenameForSaving);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filenameForSaving, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameForSaving, null);
        }
    }

    /**
     * Returns a playlist only when it is loaded and fresh; otherwise it returns null and the
     * status gives the reason. Example with a max age of 86,400,000: a file written two hours ago
     * has an age of 7,200,000 and is FRESH, while one written 25 hours ago has an age of
     * 90,000,000 and is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                long createdTimestamp = 0;
                long ageMillis = Long.MAX_VALUE;

                // Taken before load, so the time spent reading the file is not counted toward the
                // age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);

                // If the store was cancelled without failing, neither branch runs. The status
                // stays LOADING and null is returned, and onHandleIntent then reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    createdTimestamp = loader.timestamp;
                    ageMillis = nowMillis - createdTimestamp;

                    // A timestamp ahead of the clock gives a negative age, which is treated as
                    // STALE unless any age is allowed.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent assigns currentPlaylist
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                   } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
}
