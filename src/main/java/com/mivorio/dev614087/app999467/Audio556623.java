/*
 * Shows an audio playlist in a RecyclerView and plays the tapped track through a bound
 * AudioService. The playlist is either built at once from resource arrays or requested from
 * Audio556623_PlaylistManager, which answers with local broadcasts. A PLAYLIST_NOT_LOADED answer
 * triggers an expand request, and its PLAYLIST_EXPANDED answer then delivers the list. A
 * long-press "track info" entry stores the item in pendingItem and opens progress dialog 3, whose
 * preparation starts an asynchronous metadata fetch. The callbacks fill the trackInfo fields and
 * open dialog 2, which reads them. onStart binds the service and registers the receiver, and
 * onStop undoes both, so broadcasts sent while stopped are not received.
 */
package com.mivorio.dev614087.app999467;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio Screen Activity
 */
public class Audio556623 extends MivorioActivity implements PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistItemContextListener {
    /**
     * Static, so every instance of this screen shares one reachability object; isParentReachable
     * queries it with this activity and the "material" key.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    /**
     * Its adapter stays null until refreshPlaylistAdapter first runs, and playTrackAt and
     * resetDisplay read the adapter through this view.
     */
    protected RecyclerView recyclerView;

    /**
     * Null until onCreate builds it or a manager broadcast delivers it; later broadcasts replace
     * it as a whole.
     */
    private Playlist playlist;

    /**
     * Set only by the connection callback; playTrackAt does nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager, which lets onStart and onStop pair
     * registration and unregistration.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * audioBound is set only by the connection callback. bindRequested covers the gap between
     * bindService and that callback.
     */
    private boolean audioBound = false;
    /**
     * Cleared only in onStop once audioBound is true, so a second onStart before the connection
     * arrives does not bind again.
     */
    private boolean bindRequested = false;

    /**
     * Created on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The item whose info is being fetched, and the fetch itself.
     */
    private AudioItem pendingItem;
    /**
     * Non-null while a fetch runs, so that cancelling dialog 3 or destroying the activity can stop
     * it; endTrackInfoFetch clears it.
     */
    private MetadataTask metadataTask;
    /**
     * Inflated whenever dialog 2 is created; onPrepareDialog and showInfoField fill it, so both
     * rely on dialog 2 having been created first.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog, set by the track info callbacks.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * The live stream's statistics.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset restored each time dialog 2 is prepared; showTrackInfo sets it to 0 through
     * scrollTrackInfoToTop.
     */
    int trackInfoScrollY;

    /**
     * The URI for which stream stats are skipped. Compared by isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * Android calls both methods on the main thread, so these flags are only changed on the UI
     * thread.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
        }

        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Read from a string array resource rather than fixed in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556623_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrackAt(position);
    }

    /**
     * Only a valid index with a non-null item gets the entry. Its group 6 and its item id equal to
     * the position let onContextItemSelected find the track again.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position.
        int position = item.getItemId();
        // A group-6 selection is consumed even when the item has vanished, so it never reaches the
        // superclass.
        if (item.getGroupId() == 6 && playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // Dialog 3 is the progress dialog. Its onPrepareDialog starts the fetch for
                // pendingItem.
                pendingItem = audioItem;
                showDialog(3);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The first playlist shown depends on three cases. If the manager is busy, the list waits for
     * its broadcast; if the track arrays are expandable, a saved file is loaded; otherwise the
     * list is built here synchronously.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556623_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // While the manager is busy, its broadcast brings the playlist.
        if (!Audio556623_PlaylistManager.isLoadingOrExpanding(this)) {
            // The expandable case goes through the manager, so the list appears only when
            // PlaylistManagerReceiver handles the result after onStart.
            if (Playlist.isExpandable(this, R.array.Audio556623_track_types, R.array.Audio556623_track_files)) {
                // Reload at most once a day
                loadPlaylist(86400000);
            } else {
                // Uses the same key, source and owner as startPlaylistExpand, so both paths yield
                // a playlist with the same identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio556623/playlist_3";
                // addTracks returns the expander to continue with, and the returned object is the
                // one built.
                expander = expander.addTracks(this, R.array.Audio556623_track_files, R.array.Audio556623_track_titles, R.array.Audio556623_track_descriptions, R.array.Audio556623_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, which is registered only between onStart and onStop.
     */
    private void loadPlaylist(long maxAge) {
        // The age limit travels as a long extra in milliseconds, next to the same file name that
        // startPlaylistExpand saves to.
        Intent intent = new Intent("com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.action.LOAD", null, this, Audio556623_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME", "Audio556623_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist under this screen's key and hands it to the manager, which fills it
     * from the resource arrays, saves it to the playlist file and broadcasts PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand() {
        // Built with the application context, while the load request uses the activity itself.
        Intent intent = new Intent("com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556623_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio556623/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        // Must happen before startService, because the manager expands the playlist it holds as
        // current.
        Audio556623_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only resource ids are sent, and the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556623_track_files);
        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556623_track_titles);
        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556623_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556623_track_types);
        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME", "Audio556623_playlist.json");
        // With saving on, a later load can read the file this expansion writes.
        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Android calls this once per id until removeDialog(id); after that the next showDialog
        // builds the dialog again.
        Dialog dialog;

        switch (id) {
            case 2:
                // Inflated without a parent, because the AlertDialog attaches it as its custom
                // view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel makes a later
                                // onPrepareDialog(2) skip refilling unless a callback has set it
                                // again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes dialog 3.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            endTrackInfoFetch(Audio556623.this);
                            // Removing, not just dismissing, makes the next showDialog(3) create a
                            // new dialog and run onPrepareDialog again, which starts a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog call, so a new fetch starts each time dialog 3 is shown for a
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Dialog 2 shown without fresh data keeps whatever text it already holds.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));

                showInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                // Posted so the scroll is applied after the dialog has laid out its text.
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3) {
            // Read into a final local so the posted runnables and callbacks keep this item even
            // after pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch server stats, unless the URI equals lastBadHtml. In that case
                // the info dialog opens straight away with the title alone.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        // Stored in metadataTask before execute so that cancelling dialog 3 can
                        // stop it.
                        ShoutcastStatsTask statsTask = new ShoutcastStatsTask(new AudioDownloadListener(this, item));
                        metadataTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                    } else {
                        // Posted, so it runs after this preparation returns and dialog 3 is on
                        // screen.
                        handler.post(new AudioInfoRunnable(this, item));
                    }
                } else if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(new AudioInfoCallback(this, item));
                    metadataTask = assetTask;
                    try {
                        String audioFolder = playlist.audioFolder;
                        // Example: audioFolder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                        // or empty folder leaves "a.mp3".
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + item.uri : item.uri;
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed: the dialog then shows the title alone.
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException ioException) {
                        handler.post(new AudioInfoRunnable(this, item));
                    }
                } else {
                    // Items that are neither live streams nor assets have their URI read by the
                    // remote metadata task.
                    ShoutcastMetadataTask remoteTask = new ShoutcastMetadataTask(new AudioInfoCallback(this, item));
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
            } else {
                // With no pending item, dialog 3 is removed on the next message loop turn, after
                // showDialog has displayed it.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The text is set even when the section is hidden, so no stale value from an earlier track
     * remains.
     */
    private void showInfoField(int headingId, int lineId, int textId, String text) {
        // A section is hidden together with its heading and divider when its text is null or empty.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Shows the live stream's statistics. A failed fetch (the stats callback has had onError)
     * brings DownloadResult.empty(): the error runnable closes dialog 3 with a toast.
     */
    static void showTrackInfo(Audio556623 owner, AudioItem item, DownloadResult result) {
        // Ends the fetch first, so a later cancel of dialog 3 finds no task and does nothing.
        endTrackInfoFetch(owner);
        // Compared by identity, so only the exact object DownloadResult.empty() returns counts as
        // a failure.
        if (result == DownloadResult.empty()) {
            owner.handler.post(new AudioErrorRunnable(owner));
            return;
        }

        // Dialog 3 is removed before dialog 2 opens, so the two are not shown together.
        owner.removeDialog(3);
        // The title, two line separators and the server's current song, then online status,
        // current and unique listeners, peak, maximum and bitrate.
        String eol = System.getProperty("line.separator");
        // Example: title "Radio" and server song "Song" give "Radio", a blank line, then "Song";
        // an empty server description leaves just "Radio".
        owner.trackInfoTitle = result.getDescription().length() > 0
                ? item.title + eol + eol + result.getDescription()
                : item.title;
        // Emptied so showInfoField hides these sections instead of showing values from an earlier
        // track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // Any non-zero status reads as online, and zero reads as offline; each statistic then
        // takes its own line.
        owner.trackInfoShoutcast = owner.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                + owner.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol
                + owner.getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
                + owner.getString(R.string.metadata_max_listeners, result.maxListeners) + eol
                + owner.getString(R.string.metadata_bitrate, result.bitrate);
        owner.trackInfoDescription = item.description;
        scrollTrackInfoToTop(owner);
        owner.showingTrackInfo = true;
        // The adapter must already exist here, since resetDisplay calls it without a null check.
        resetDisplay(owner);
        owner.showDialog(2);
    }

    /**
     * Ends the pending fetch.
     */
    static void endTrackInfoFetch(Audio556623 owner) {
        owner.metadataTask = null;
        owner.pendingItem = null;
    }

    /**
     * Resets the info dialog's scroll position to the top.
     */
    static void scrollTrackInfoToTop(Audio556623 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Redraws the track list from the playlist.
     */
    static void resetDisplay(Audio556623 owner) {
        owner.recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Example: with lastBadHtml "x", the URI "x" is not new, so the stats fetch is skipped; any
     * other non-null URI is new.
     */
    private boolean isNewBadHtml(String uri) {
        // A null URI never counts as new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public void onDestroy() {
        // Cancels the running fetch. The binding itself is released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to the audio service
        if (!audioBound && !bindRequested) {
            // Set before bindService, so a repeated onStart cannot issue a second bind while the
            // first is pending.
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev614087.app999467.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app999467.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            // LocalBroadcastManager matches an intent only if all its categories are in the
            // filter, so broadcasts with no category or only DEFAULT are delivered.
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (audioBound) {
            // Unbinds only after the connection has arrived.
            unbindService(audioServiceConnection);
            audioBound = false;
            bindRequested = false;
        }

        // Nulling the field lets the next onStart register a new receiver.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Supplies the layout for the superclass, which holds the recycler and toolbar views used in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Start playback for the specified file
     *
     * @param index int
     */
    private void playTrackAt(int index) {
        // The playlist index is moved even when playback is then skipped for lack of an item or
        // service.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The track is looked up through the adapter, so nothing plays before an adapter exists.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The playlist is handed over before the play intent is sent, so the service can
            // resolve TRACK_INDEX against it.
            audioService.setPlaylist(playlist);
            audioService.seekOffset = 0;
            // Playback starts from offset 0 without auto-resume, each time a track is chosen here.
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app999467.extra.TRACK_INDEX", index);
            startService(intent);
        }
    }

    /**
     * On the first call, creates the adapter with this activity as both click and context-menu
     * listener; later calls only swap the playlist into it.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556594));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so this receiver can touch views and
     * fields directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app999467.Audio556623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved playlist could be loaded, it is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager's playlist is shown.
                Playlist current = Audio556623_PlaylistManager.getCurrentPlaylist();
                // A missing manager playlist leaves the current list on screen unchanged.
                if (current != null) {
                    playlist = current;
                    refreshPlaylistAdapter();
                }
            }
        }
    }
}
