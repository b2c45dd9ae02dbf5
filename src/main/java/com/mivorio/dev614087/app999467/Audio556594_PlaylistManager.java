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
 * Loads, expands and saves app playlists in the background.
 */
public class Audio556594_PlaylistManager extends IntentService
{
    /**
     * Action id meaning the service should load a playlist in the background.
     */
    private static final String ACTION_LOAD
            = getPackagePrefix() + "action.LOAD";

    /**
     * Action id meaning the service should save a playlist in the background.
     */
    private static final String ACTION_SAVE
            = getPackagePrefix() + "action.SAVE";

    /**
     * Action id meaning the service should cancel what it's doing
     */
    private static final String ACTION_CANCEL
            = getPackagePrefix() + "action.CANCEL";

    /**
     * Action id meaning the service should expand a playlist in the background.
     */
    private static final String ACTION_EXPAND
            = getPackagePrefix() + "action.EXPAND";

    /**
     * Intent extra key holding the filename of a playlist to load.
     */
    private static final String EXTRA_FILENAME
            = "com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra key holding the maximum age of a playlist in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.mivorio.dev614087.app999467.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent extra key holding the resource ID of the array of files.
     */
    private static final String EXTRA_FILES_RES_ID
            = "com.mivorio.dev614087.app999467.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra key holding the resource ID of the array of titles.
     */
    private static final String EXTRA_TITLES_RES_ID
            = "com.mivorio.dev614087.app999467.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra key holding the resource ID of the array of descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev614087.app999467.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra key holding the resource ID of the array of track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.mivorio.dev614087.app999467.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra key indicating whether an expanded playlist should be saved.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev614087.app999467.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent extra key holding the current status of the playlist manager.
     */
    private static final String EXTRA_STATUS
            = "com.mivorio.dev614087.app999467.PlaylistManager.extra.STATUS";

    /**
     * Intent extra key holding the id of a playlist.
     */
    private static final String EXTRA_PLAYLIST_ID
            = "com.mivorio.dev614087.app999467.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status is kept in preferences so readStatus can be called from any context without a
     * reference to this service. The stored value outlives the service instance.
     */
    private static final String PREF_NAME
            = "com.mivorio.dev614087.app999467.Audio556594.PlaylistManager";

    private static final String PREF_STATUS_KEY
            = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED
            = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED
            = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED
            = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR
            = getPackagePrefix() + "broadcast.ERROR";

    /**
     * This field is static, so it is shared by every caller. Only a successful load or expansion,
     * or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Fields marked volatile are written on the worker thread in onHandleIntent and read on the
     * main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistStore loader;

    /**
     * Once set, this flag is never cleared by this class. Every later intent handled by the same
     * instance is then reported as cancelled.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor which sets the thread name.
     */
    public Audio556594_PlaylistManager()
    {
        super("Audio556594_PlaylistManager");
    }

    /**
     * Get the current status of perhaps the most recently loaded or saved playlist.
     */
    static PlaylistStatus readStatus(ContextWrapper myContext)
    {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = myContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_KEY))
        {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant, for example after a constant is renamed.
            retval = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    /**
     * Check if an asynchronous playlist load is currently in progress.
     */
    static boolean isBusyLoading(ContextWrapper myContext)
    {
        PlaylistStatus currentStatus = readStatus(myContext);
        // EXPANDING counts as busy for both loading and saving, because an expansion may end with
        // a save.
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if an asynchronous playlist save is currently in progress.
     */
    static boolean isBusySaving(ContextWrapper myContext)
    {
        PlaylistStatus currentStatus = readStatus(myContext);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if an expansion is currently in progress.
     */
    static boolean isExpanding(ContextWrapper myContext)
    {
        PlaylistStatus currentStatus = readStatus(myContext);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Get the current playlist: the last one loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Package prefix for naming the intent actions in this App.
     */
    public static String getPackagePrefix()
    {
        return "com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.";
    }

    /**
     * Create an intent to start this service to load a particular playlist.
     *
     * @param context  the context of the activity that's starting the service.
     * @param filename the name of the playlist file to be loaded.
     * @return an intent that should be used to start this service.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio556594_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check. The 24 hour default in onHandleIntent
        // applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Helper method used by onHandleIntent to actually load the playlist.
     *
     * @param plistFileName the name of the playlist file to be loaded.
     * @param maxAge        the maximum age of the playlist in milliseconds; 0 or less means no
     *                      limit.
     * @return the Playlist that was loaded from the file.
     */
    private Playlist loadPlaylist(String plistFileName, long maxAge)
    {
        Playlist retval = null;

        loader = new Playlist.PlaylistStore();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, plistFileName);
                // So long as it has not been cancelled or failed, read the result.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // A negative age means the stored timestamp is ahead of the clock, and it is
                    // treated as stale. Example: with maxAge 86400000 (24 h), a playlist 90000000
                    // ms old is STALE and null is returned.
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist is both loaded and fresh - happy days.
                        retval = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on the worker thread before the playlist is
                        // returned or broadcast.
                        AudioService.onPlaylistLoaded(retval);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null is returned for cancelled, failed, stale, missing or unreadable playlists. The
        // status distinguishes these cases, except a cancel, which leaves LOADING in place for the
        // caller to replace.
        return retval;
    }

    /**
     * Helper method used to write playlist to the specified file.
     */
    private void savePlaylist(Playlist plist, String plistFileName)
    {
        // A null playlist, or a null or empty file name, goes straight to ERROR_SAVING and an
        // error broadcast.
        if (plist != null && plistFileName != null && !"".equals(plistFileName))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(plist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, plistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(plistFileName);
                // Returning here skips the error handling below, which is reached only on failure.
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(plistFileName, null);
    }

    /**
     * Store the current status of the playlist manager in the shared preferences.
     *
     * @param newStatus the new value of the status.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The in-memory copy and the stored copy are updated together. commit() is synchronous, so
        // readStatus on another thread sees the new value as soon as this returns.
        status = newStatus;
        storeStatusValue(PREF_STATUS_KEY, status);
    }

    /**
     * Broadcast that the current operation failed, along with the current status.
     */
    private void broadcastError(String plistFileName, String id)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which operation failed and how.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (plistFileName != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, plistFileName);
        }
        if (id != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that a playlist was saved.
     */
    private void broadcastPlaylistSaved(String plistFileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, plistFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Store a status value in the shared preferences.
     *
     * @param key the key of the value in the shared preferences.
     * @param val the new value.
     */
    private void storeStatusValue(String key, PlaylistStatus val)
    {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, val.name());
                // commit() blocks the worker thread until the write completes. Its result is
                // ignored.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Store a playlist to aid in expansion of its subplaylists.
     */
    static void setCurrentPlaylist(Playlist plist)
    {
        // ACTION_EXPAND reads this field, so it must be set before that intent is sent.
        currentPlaylist = plist;
    }

    /**
     * Method called when the service is created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts stay within this app's process and go only to receivers registered with
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Method called when the service is destroyed. This version stops any load that is not a
     * save, and any expansion, that is in progress.
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Only pending or running loads and expansions are
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Load a new playlist.
                setStatus(PlaylistStatus.LOADING);
                final String plistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms (24 h) default applies only when the extra is missing.
                // createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (plistFileName != null && !"".equals(plistFileName))
                {
                    Playlist plist = loadPlaylist(plistFileName, maxAge);
                    // Cancellation is checked after the load returns, including a cancelled
                    // expander left over from an earlier expansion. CANCELLED_LOADING then wins
                    // even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(plistFileName, null);
                    }
                    else if (plist != null)
                    {
                        // Loaded. Now broadcast a message so that it can be read.
                        if (plist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            currentPlaylist = plist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, plistFileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Broadcast a message to let listeners know that a new playlist is
                        // not available.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status left by loadPlaylist, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, plistFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(plistFileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Load a file array and use it to expand the sub-items of the current
                // playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // This snapshot keeps a concurrent setCurrentPlaylist from changing which playlist
                // is being expanded.
                final Playlist plist = currentPlaylist;
                if (plist != null)
                {
                    String id = plist.id;
                    Playlist expanded = null;
                    // A missing extra leaves resource id 0, and getStringArray(0) throws
                    // Resources.NotFoundException. All four arrays must therefore be supplied.
                    final int plistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int plistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int plistDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int plistTrktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String plistFileName = intent.getStringExtra(EXTRA_FILENAME);

                    boolean doSave = false;
                    // Only an empty name turns saving off. A null name lets the flag through, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(plistFileName))
                    {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plist.id);
                        return;
                    }
                    else if (plist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(plist.id, plist.name);
                            if (expander != null)
                            {
                                String[] filesArray = resources.getStringArray(plistFilesResId);
                                String[] titlesArray = resources.getStringArray(plistTitlesResId);
                                String[] descriptionsArray = resources.getStringArray(plistDescsResId);
                                String[] trackTypesArray = resources.getStringArray(plistTrktypesResId);
                                expander.description = plist.description;
                                expander.imageUrl = plist.imageUrl;
                                expander.author = plist.author;
                                expander.link = plist.link;
                                expander.ownerClassName = plist.ownerClassName;
                                expanded = expander.addItems(filesArray,
                                        titlesArray,
                                        descriptionsArray,
                                        trackTypesArray).build();
                            }
                        }
                    }
                    // An expander cancelled from onStartCommand or onDestroy during addItems or
                    // build is reported as cancelled, even if a result was built.
                    if ((expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        // Expanded. Now broadcast a message so that it can be read.
                        if (expanded != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // After this, a later ACTION_SAVE writes the expanded playlist.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the expansion broadcast.
                        // It overwrites the status with SAVING, then SAVED or ERROR_SAVING.
                        if (doSave)
                        {
                            savePlaylist(expanded, plistFileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Save the current playlist.
                setStatus(PlaylistStatus.SAVING);
                // Whatever playlist is current when this intent is handled gets saved, which may
                // not be the one current when the intent was sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent handles intents one at a time on the worker thread. Cancelling here
            // reaches the running job instead of waiting behind it.
            if (ACTION_CANCEL.equals(action))
            {
                // If there is a save or load in progress, cancel it.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }
                // After the current intent, the service stops, and intents still queued are not
                // handled.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
        // where nothing is done.
        return super.onStartCommand(intent, flags, startId);
    }
}
