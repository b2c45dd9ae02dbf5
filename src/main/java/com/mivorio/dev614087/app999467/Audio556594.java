/*
 * Shows one playlist of audio tracks and lets the user play, pause, skip, shuffle, repeat, share,
 * cache and download them, or use them as ringtone, notification or alarm sounds. The `playlist`
 * field is built inline from resource arrays, or it is loaded or expanded by
 * `Audio556594_PlaylistManager`, which reports back through local broadcasts. `onStart` binds
 * `AudioService` and `AudioCacheService` and registers the receivers, and `onStop` undoes all of
 * it. When the audio service connects, its playlist and this activity's playlist are matched so
 * that both refer to one object. Track info is fetched by background tasks started from dialog 3,
 * and the results are shown in dialog 2 through the main-thread `handler`. The runtime permission
 * flows carry their request in `pendingPermissionType` and `pendingPermissionRequest`.
 */
package com.mivorio.dev614087.app999467;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Audio Screen Activity
 */
public class Audio556594 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistItemContextListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this activity shares it. `isParentReachable` asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    /**
     * -1 means the name resource has not been looked up yet. `onCreate` resolves it once, and the
     * share actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Holds the context-menu group waiting for a permission (1 ringtone, 2 notification, 3 alarm),
     * and -1 when nothing is pending. It also serves as the runtime permission request code, so
     * `onRequestPermissionsResult` can map the answer back to a ringtone type.
     */
    private int pendingPermissionType = -1;
    /**
     * The playlist position that goes with `pendingPermissionType`. It survives the trip to the
     * system settings screen and the permission prompt, and it is reset to -1 whenever the request
     * finishes or is declined.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Replaced in every `onStart` by the value stored in `PodcastPreferences`, so this value only
     * holds until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist, and null until it is built inline or delivered by the playlist
     * manager. When the audio service already holds the same playlist, this field is replaced by
     * the service's instance, so the index and order are shared.
     */
    private Playlist playlist;
    /**
     * Looked up again on every `updatePlaybackUi`, and cleared in `onStop`, so the updater and
     * receivers skip it while the activity is stopped.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached lazily by `setTrackTitle`. While it is null, `updatePlaybackUi` copies the
     * now-playing text from the service, so clearing it forces a title refresh.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast reused by `showToast`, so a new message replaces the text on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Color for active controls; this starting value holds until `applyThemeColor` derives one
     * from the toolbar swatch or theme.
     */
    private int normalColor = 0xDFFFFFFF;
    /**
     * Color for inactive indicators (shuffle off, repeat off); `applyThemeColor` derives it from
     * `normalColor` through the toolbar theme.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Background of the music control strip; set only when the swatch delivers a color other than
     * -1.
     */
    private int toolbarColor;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * True from service connection until `onStop` or a disconnect, and it gates rebinding in
     * `playTrackAt`.
     */
    private boolean audioBound = false;
    /**
     * Set as soon as `bindService` is called, before the connection arrives. This stops `onStart`
     * from binding twice and lets `onStop` unbind a binding whose callback is still pending.
     */
    private boolean bindRequested = false;
    private boolean cacheServiceBound;

    /**
     * These four flags gate both the creation of the context-menu entries and their handling in
     * `onContextItemSelected`.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When false, `onCreateOptionsMenu` removes the share item from the toolbar.
     */
    private boolean shareActionEnabled = true;
    /**
     * Null while the options menu has not been built or the refresh item was removed; expand and
     * collapse calls then only update `startProgressWhenReady`.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed;
     * `onCreateOptionsMenu` honours it once `refreshMenuItem` is found. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for playlists the manager can
     * expand, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist the manager loads and expands, rather than
     * one built directly in `onCreate`. `onRestart` and `onStop` act only for such playlists.
     */
    private boolean playlistExpandable;

    /**
     * Requests playback from track 0 once both the playlist and the service are known.
     * `onServiceConnected` or `refreshPlaylistAdapter` consumes it, whichever gets there first.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, and -1 for none. It takes
     * priority over `autoPlayPending` and is reset to -1 after use, so it plays only once.
     */
    private int autoPlayTrack = -1;

    private int displayRotation = -1;
    private boolean activityPaused;

    /**
     * Flips on each blink tick, so the current-time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Callbacks from
     * the metadata tasks post their dialog and field updates through it.
     */
    private final Handler handler = new Handler();

    /**
     * Item whose track info is being fetched. It is saved in the instance state so that a
     * recreated progress dialog 3 can restart the fetch, and it is cleared when the fetch ends or
     * is cancelled.
     */
    private AudioItem pendingItem;
    /**
     * The running track-info task. Cancelling progress dialog 3 and `onDestroy` both cancel it,
     * and each result path sets it back to null.
     */
    private MetadataTask metadataTask;
    /**
     * Created when the cache service connects and cancelled in `onStop`, so a sync does not
     * outlive the binding it reads.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheBinding pendingCacheItem;

    /**
     * Last title text shown in the control strip. It is saved across recreation and compared
     * against the "no track" string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * The inflated view of track-info dialog 2. `onPrepareDialog` fills it, and
     * `onSaveInstanceState` reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * True while dialog 2 should show track info. The dialog's OK and cancel actions clear it, and
     * it is saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * These fields are the text of dialog 2. The fetch callbacks set them, `onSaveInstanceState`
     * stores them, and `onCreate` reads them back.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description inside dialog 2; it is restored with a posted
     * scroll after the dialog lays out.
     */
    int trackInfoScrollY;

    /**
     * Uri of the last live stream whose stats page could not be used. `isNewBadHtml` checks
     * against it so that stream skips the stats fetch. It is volatile so a write from a task
     * callback is visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Connects to the playback service, matches its playlist with this one, and then runs any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. If `get()` returns null, the null
            // checks on `audioService` below skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            updatePlaybackUi();
            // When this playlist is paused in the service, the current time starts blinking, the
            // same as when a Paused broadcast arrives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service that holds a non-empty playlist is playing or has played something.
                // The activity adopts that instance only when it is the same playlist; a different
                // one is left alone.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Sharing one object means index changes made here and in the service are
                        // seen by both, and the adapter is switched to the same instance.
                        playlist = currentPlaylist;
                        audioService.seekOffset = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    // The service has no usable playlist, so it is given this one. The seek offset
                    // is reset and auto-resume is turned off, so nothing resumes unasked.
                    audioService.setPlaylist(playlist);
                    audioService.seekOffset = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launch intent wins over the generic start at track 0.
                // Both requests are cleared, so each fires only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Update shuffle indicator color
            updateShuffleIndicator(getShuffleMode());

            // Update repeat indicator color
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; `audioService` keeps its last reference until `onDestroy`.
            audioBound = false;
        }
    };

    /**
     * Connects to the cache service, points it at its cache file and starts a sync of this
     * playlist's cache entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // The cache file is set first and this activity's own cache file is merged into it
            // second, so the sync task started below sees the merged entries.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio556594_cache.dat");

            // Reconciles this playlist's cache entries now that the service is there
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields directly, so the back-reference must be set
            // before `execute`.
            cacheSyncTask.activity = Audio556594.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the pending cache item means nothing is queued against a service that has
            // gone.
            pendingCacheItem = null;
        }
    };

    /**
     * Each tick toggles the current-time view, giving a blinking clock while paused.
     * `stopTitleBlink` stops the ticks and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second. It reposts itself only while the
     * service reports playing, so it stops on its own after a pause or stop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position. The bar receives -1,
                    // which `SeekBar` clamps to 0, and the clock shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };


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
        return getString(R.string.Audio556594_activity_title);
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
        // The decision is delegated to the shared static helper, using the "material" parent key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusColor) {
        // -1 means the swatch had no toolbar color, so the control strip keeps its previous
        // background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.toolbarColor);
        }

        // Runs even when the toolbar color was -1; a status color of -1 makes `applyThemeColor`
        // fall back to the toolbar theme.
        applyThemeColor(statusColor);
    }

    private void applyThemeColor(int statusColor) {
        // With no status color, `normalColor` comes from the toolbar theme's control color. If the
        // theme attribute does not resolve, the previous `normalColor` stays.
        if (statusColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                normalColor = ThemeUtils.getControlColor(ThemeUtils.loadTheme(this, themeResId));
            }
        } else {
            normalColor = statusColor;
        }

        // `accentColor` starts equal to `normalColor` and is replaced only when the toolbar theme
        // resolves, so without a theme the active and inactive colors are the same.
        accentColor = normalColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getInactiveControlColor(ThemeUtils.loadTheme(this, themeResId), normalColor);
        }

        // Transport buttons, title and times are tinted with the active color.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(normalColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are painted with the inactive color whatever their mode;
        // `updateShuffleIndicator` and `updateRepeatIndicator` repaint them for the active mode.
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(normalColor);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id encodes the playlist position;
        // `onContextItemSelected` decodes both. Invalid positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track-info entry (group 6) is added only when the row has an item, and rows
                // without one get the generic title.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled) {
                // The ringtone entry is offered only on devices that report a phone type.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position travels in the item id, and -1 marks menu items this activity did not
        // create.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm share one path: the write-settings permission
                // is needed first, then storage permission, then `setRingtone`.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        handleStoragePermission(1, position);
                    else
                        handleWriteSettingsPermission(1, position);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        handleStoragePermission(2, position);
                    else
                        handleWriteSettingsPermission(2, position);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        handleStoragePermission(3, position);
                    else
                        handleWriteSettingsPermission(3, position);
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text names the track, or the app when it is empty, and is
                            // sent as plain text through the chooser of `ACTION_SEND`.
                            String text = describeItem(audioItem);
                            String mimeType = "text/plain";
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTitles.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType(mimeType);
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored first, because showing dialog 3 runs
                        // `onPrepareDialog`, which starts the metadata fetch for `pendingItem`.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    // Download-then-play applies only to cacheable items that are not live
                    // streams, since a live stream has no file to finish.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each pending intent gets a fresh request code. Pending intents that
                        // differ only in their extras are otherwise treated as the same one and
                        // reused.
                        int intentId = UniqueIdGenerator.nextId();

                        Playlist playlist = this.playlist;
                        String selectedTitle = audioItem.title;

                        Intent intent = new Intent("com.mivorio.dev614087.app999467.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev614087.app999467.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev614087.app999467.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            intent.putExtra("com.mivorio.dev614087.app999467.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.mivorio.dev614087.app999467.extra.PLAYLIST_MANAGER_PREFIX", Audio556594_PlaylistManager.getPackagePrefix());
                        if (selectedTitle != null && !selectedTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev614087.app999467.extra.TITLE", selectedTitle);
                        }

                        // A pending load request for this activity's saved playlist file travels
                        // with the play intent, so its receiver can reload the playlist.
                        Intent playlistLoadIntent = Audio556594_PlaylistManager.createLoadIntent(this, "Audio556594_playlist.json");
                        int playlistLoadRequestCode = UniqueIdGenerator.nextId();
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, playlistLoadRequestCode, playlistLoadIntent, 0);

                        intent.putExtra("com.mivorio.dev614087.app999467.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, intentId, intent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the same auto-play pending intent, which fires
                            // after the download.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Let the audio cache service download the file and then play it
                                Intent cacheIntent = new Intent("com.mivorio.dev614087.app999467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Same guard as download-then-play, but the download is queued with auto-play
                    // off.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        Intent cacheIntent;
                        if (audioCacheService == null) {
                            // Let the audio cache service download the file
                            cacheIntent = new Intent("com.mivorio.dev614087.app999467.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; when there is none, the selection does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:    // Pause from context action drawable
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null) {
                    boolean canPause = false;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        canPause = playlist.isCurrentIndex(position);
                    }
                    if (canPause) {
                        audioService.seekOffset = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:    // Stop from context action drawable
                if (audioService != null && playlist != null) {
                    boolean canStop = false;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        canStop = playlist.isCurrentIndex(position);
                    }
                    if (canStop) {
                        audioService.seekOffset = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean clearCachingIndicator = false;
                    boolean notify = false;

                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // The seek to 0 applies only to the track the service is on. The cached
                        // progress is reset for any row while the cache service is bound.
                        if (playlist.isCurrentIndex(position)) {
                            clearCachingIndicator = true;
                        }
                    }
                    if (clearCachingIndicator) {
                        audioService.seekOffset = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        notify = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            notify = true;
                        }
                    }

                    // Rows are redrawn only if a reset happened, so the progress shown matches the
                    // cache.
                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent cacheIntent;
                        // Delete goes through a DELETE intent when the service is not bound, or
                        // through a direct call otherwise.
                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.mivorio.dev614087.app999467.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Any group handled above returns true even when its guards skipped the action, so the
        // menu is not passed on.
        return true;
    }

    /**
     * On Create
     *
     * @param icicle Bundle
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Fetched first, because the receivers registered in `onStart` and every local broadcast
        // use this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556594_activity_title);

        // Setup (audio) controls dropdown
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // `NO_ID` keeps the id of the inflated root instead of overriding it, so
            // `findViewById(R.id.music_controls)` later finds the control strip.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because `updatePlayPauseButtons` toggles them often;
        // the other buttons are only wired here.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler's layout manager is kept in a field, because list scroll state is saved
        // from it and restored into it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppTitles.getAppNameResId(this);
        }

        boolean trackInfoPending;

        // On recreation the track-info state and menu flags come back from the bundle. A saved
        // `pendingItem` also counts as pending track info, which changes the playlist load age
        // below.
        if (icicle != null) {
            trackInfoPending = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoPending = true;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            // A restored title is shown immediately and not replaced by "no track" until playback
            // says otherwise.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launch asked for no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        Playlist.PlaylistExpander expander;

        autoPlayPending = false;

        // Test if the playlistManager is busy loading the playlist
        if (!Audio556594_PlaylistManager.isBusyLoading(this)) {
            // Can the playlist be loaded?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio556594_track_types, R.array.Audio556594_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at most once a day unless track info is being restored
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000 : 0;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built here from the four track arrays
                // under the same key that `startPlaylistExpand` uses, and it is attached to the
                // adapter at once.
                expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio556594/playlist_0";
                expander = expander.addTracks(this, R.array.Audio556594_track_files, R.array.Audio556594_track_titles, R.array.Audio556594_track_descriptions, R.array.Audio556594_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // During a load that is already running, only a fresh start computes the flags; a
            // recreation keeps the flags it restored.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio556594_track_types, R.array.Audio556594_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is in progress, refresh progress is shown now, or marked so the menu
            // shows it once it exists.
            if (Audio556594_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Bridge hardware volume control to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Inflate the adView after everything else
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        // Get current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Themes the controls before any swatch arrives; -1 makes the theme supply the color.
        applyThemeColor(-1);
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second starts an
        // expansion in `PlaylistManagerReceiver`.
        Intent intent = new Intent("com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.action.LOAD", null, this, Audio556594_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME", "Audio556594_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // 50 is the request code used for the system write-settings screen in
        // `handleWriteSettingsPermission`. Below API 23 no such permission exists, so that case
        // counts as granted.
        if (requestCode == 50) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
                // WRITE_SETTINGS permission is granted - check READ|WRITE permission before use
                if (pendingPermissionType != -1 && pendingPermissionRequest != -1)
                    handleStoragePermission(pendingPermissionType, pendingPermissionRequest);
            } else {
                // WRITE_SETTINGS permission is not granted
                pendingPermissionType = -1;
                pendingPermissionRequest = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On Click (handle toolbar button clicks)
     *
     * @param view View
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        // Play hands the playlist to the service and starts the current index. A null playlist
        // sends index 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.seekOffset = 0; // Stash seek offset here
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app999467.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev614087.app999467.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it is playing this playlist.
            // Otherwise only the local index moves and the rows redraw to show it.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF on each tap.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 shows track info; its view is kept in `trackInfoView`, where `onPrepareDialog`
        // fills it and `onSaveInstanceState` reads its scroll.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not refill the dialog.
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
                // Dialog 3 is an indeterminate wait shown while `onPrepareDialog` fetches metadata
                // for `pendingItem`.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so it is not restored
                        // and does not restart the fetch. The removal happens only while a task
                        // exists.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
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

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section shows heading, divider and text when its field is non-empty, and hides
            // all three otherwise. The title instead falls back to a placeholder string.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; done earlier, the offset could not be applied.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch. Live streams get a stats request, assets are
            // read from the bundled assets, and any other uri is read remotely.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose stats page failed before skips straight to a result with no
                    // stats.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        // The task is kept in `metadataTask`, so cancelling the progress dialog
                        // can stop it.
                        ShoutcastStatsTask statsTask = new ShoutcastStatsTask(new ShoutcastStatsTask.Listener() {
                            @Override
                            public void onStatsResult(DownloadResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // A stats page that can't be read is skipped from now on
                                if (code == ShoutcastStatsTask.ERROR_NOT_STATS_PAGE || code == ShoutcastStatsTask.ERROR_UNREACHABLE) lastBadHtml = uri;
                            }
                        });
                        metadataTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onMetadataResult(final String title, final String album, final String artist, final String year) {
                            // The task fields are cleared at once, and the UI work is posted to
                            // the main thread through `handler`.
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        // An empty metadata title falls back to the playlist
                                        // title; the description always comes from the playlist
                                        // item.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String assetName, assetPath;
                            assetName = item.uri;
                            // Asset names are relative to the playlist's audio folder when it has
                            // one; for example, folder "sounds" and name "a.mp3" open
                            // "sounds/a.mp3".
                            String audioFolder = playlist.audioFolder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetName;
                            } else {
                                assetPath = assetName;
                            }

                            AssetFileDescriptor afd;
                            // Opening an asset that is not there throws `IOException`, which leads
                            // to the fallback below.
                            afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioException) {
                            // The info dialog still opens, showing only the playlist title and
                            // empty tags.
                            ioException.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        ShoutcastMetadataTask remoteTask = new ShoutcastMetadataTask(callback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, such as a dialog restored after its fetch ended, the
                // progress dialog is removed.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed when sharing is
        // disabled.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh exists only for expandable playlists. If an expansion started before the menu
        // was built, its progress is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                String shareText = "";
                // A playing track contributes its now-playing text, unless it equals the "no
                // track" string, plus its uri when remote. Otherwise the playlist's current item
                // is described.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                String mimeType = "text/plain";
                // With nothing to describe, the text names the app instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTitles.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType(mimeType);
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle cases leave `handled` false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh: {
                // The list position is saved before expanding, so it can be restored when the new
                // playlist arrives.
                saveListState();
                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        // The superclass sees only items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() // Inflate the ad after everything else
    {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled, so its callback does not post dialogs to a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // The service reference is dropped with the activity; unbinding already happened in
        // `onStop`.
        audioService = null;
        // The blink ticks hold this activity, so they end with it.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause(); // Always call the superclass method first

        // The list scroll position and playlist state are written whenever the activity leaves the
        // foreground.
        saveListState();

        activityPaused = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry for the current mode is checked each time the menu opens. An unknown
        // repeat mode checks OFF.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int ident = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem modeItem = shuffleMenu.findItem(ident);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int ident;
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        ident = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        ident = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        ident = R.id.repeat_mode_all;
                        break;
                    default:
                        ident = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(ident);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type (1, 2 or 3) set by `handleStoragePermission`, and
        // the position waits in `pendingPermissionRequest`.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after any result, granted or not, including codes passed
        // to the superclass.
        pendingPermissionType = -1;
        pendingPermissionRequest = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists react. An expanded status is expanded again, and a saved
        // one is reloaded when older than a day.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio556594_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000; // Once a day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Keys here must match those read in `onCreate`. `pendingItem` is written only when a
        // fetch is under way.
        if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog is open and its scroll view exists;
        // otherwise `onCreate` reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!audioBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev614087.app999467.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app999467.extra.PLAYER_TYPE", 0);
            // `BIND_AUTO_CREATE` creates the service if it is not running, so binding alone starts
            // it.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service; the cache sync pass starts once it is connected
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register to receive audio service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev614087.app999467.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev614087.app999467.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev614087.app999467.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev614087.app999467.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev614087.app999467.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        // Register to receive ringtone set broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev614087.app999467.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev614087.app999467.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        // Register to receive streaming playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Update the UI with the correct playing state
        updatePlaybackUi();
    }


    @Override
    public void onStop() {
        super.onStop();

        // A manager-backed playlist is saved on stop unless a save is already running.
        if (playlistExpandable && !Audio556594_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        // Tidy up
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Tidy up
        if (bindRequested) {
            // Unbinds also a binding whose connection has not arrived yet.
            unbindService(audioServiceConnection);
            audioBound = false;
            bindRequested = false;
        }

        // Release the cache service
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        // Unregister audio service receiver if it is registered
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister set ringtone receiver if it is registered
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister playlist manager receiver if it is registered
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the views makes the next start look them up again and take its title from the
        // service.
        titleView = null;
        seekBar = null;

        // An expansion may still be running, but its progress spinner is collapsed until the menu
        // is shown again.
        collapseRefreshAction();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks each playlist item's cache entry against the files on disk and against the service's
     * playback state, in the background. It returns whether anything changed, so `onPostExecute`
     * knows to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio556594 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // All reads go through the activity's fields, so the task relies on the activity
            // holding its playlist and cache service while it runs.
            Playlist playlist = activity.playlist;
            boolean result = false;

            if (playlist != null && activity.audioCacheService != null) {
                // When there is no connection, every completed entry is treated as unavailable and
                // ends up uncached.
                boolean connected = NetworkState.isConnected();
                boolean allowDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentItem;
                    AudioItem currentItem;

                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used, so no row here
                    // counts as current.
                    currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    CacheItem.CacheState cacheState;
                    CacheItem cacheItem;
                    AudioItem item;

                    // The loop stops early once the task is cancelled, for example from `onStop`.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        String uri;
                        item = activity.playlist.getItem(index);
                        if (item == null) continue;

                        uri = item.uri;
                        isCurrentItem = item.isSameItem(currentItem);

                        if (activity.audioCacheService.contains(uri)) {
                            cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.completed) {
                                // A completed entry stays cached only with a connection and its
                                // file present; otherwise it is marked uncached.
                                if (!(connected && activity.cachedFileExists(cacheItem.completedFilename))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    result = true;
                                }
                            } else {
                                // A finished download that is not yet marked complete becomes
                                // cached if its file is there, or is reset to NONE otherwise.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.cachedFileExists(cacheItem.completedFilename)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }

                            cacheState = cacheItem.state;

                            // Queued downloads resume when the network allows downloads, but only
                            // for cacheable items that are not live streams.
                            if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark is left only on the service's
                                // current item; any other row is set to STOPPED.
                                if (!samePlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current item's cache state mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (samePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is checked; playback marks are
                    // left as they are.
                    CacheItem cacheItem;
                    AudioItem item;

                    String uri;
                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        uri = item.uri;

                        if (activity.audioCacheService.contains(uri)) {
                            cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.completed) {
                                if (connected && activity.cachedFileExists(cacheItem.completedFilename)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (connected && activity.cachedFileExists(cacheItem.completedFilename)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // `doInBackground` returns a boolean, which arrives here boxed.
            Boolean changed = (Boolean) result;

            // Rows are redrawn only when the sync changed something and was not cancelled.
            if (!isCancelled() && changed) {
                RecyclerView recycler = activity.recyclerView;
                if (recycler != null) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


    /**
     * Start playback for the specified file
     *
     * @param index int
     */
    private void playTrackAt(int index) {
        // Also place the track at the specified index in the control bar
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is read from the adapter, so with no adapter attached, nothing plays even
        // though the playlist index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            // The play intent carries the index, and the service is given the playlist first so
            // the index refers to it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.seekOffset = 0; // Stash seek offset here
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app999467.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes `updatePlaybackUi` take the new now-playing
                // text.
                titleView = null;
                // When the connection is gone, the service is bound again using the same play
                // intent; otherwise the UI refreshes now.
                if (!audioBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Attaches the current playlist to the list, creating the adapter once and swapping its
     * playlist afterwards, restores the scroll position, then runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        RecyclerView recycler = recyclerView;
        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556594));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on another
            // playlist, so an active session is not interrupted. The request is cleared either
            // way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Play from the start of the playlist unless actively playing
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending there is no auto-play work left, so the method returns
                // early.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Play from the start of the playlist unless actively playing
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Reached only when the playlist and service are both known, so the pending start is
            // consumed once.
            autoPlayPending = false;
        }
    }

    private void startPlaylistExpand() {
        // The manager expands the resource arrays into the empty playlist built below, saves the
        // result, and broadcasts PLAYLIST_EXPANDED or ERROR. Both broadcasts collapse the refresh
        // progress.
        Intent streamingPlaylistIntent = new Intent("com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556594_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio556594/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist current = expander.build();
        // The manager reads its current playlist when it handles the intent, so that playlist is
        // set before the service starts.
        Audio556594_PlaylistManager.setCurrentPlaylist(current);

        streamingPlaylistIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556594_track_files);
        streamingPlaylistIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556594_track_titles);
        streamingPlaylistIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556594_track_descriptions);
        streamingPlaylistIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556594_track_types);
        streamingPlaylistIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME", "Audio556594_playlist.json");
        streamingPlaylistIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(streamingPlaylistIntent);

        expandRefreshAction();
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The task fields are cleared at once; the UI work goes through `handler`, so dialog
        // changes run on the main thread.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // The check against `DownloadResult.empty()` compares by reference, so only
                    // that exact instance counts as no stats.
                    if (result != null && result != DownloadResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        // A stats description is appended to the title after a blank line; for
                        // example, title "Radio" with description "Jazz" gives "Radio", an empty
                        // line, then "Jazz".
                        trackInfoTitle = result.getDescription().length() > 0
                                ? item.title + eol + eol + result.getDescription()
                                : item.title;

                        StringBuilder builder = new StringBuilder();
                        // The stats block lists online state, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        builder.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol);
                        builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(eol);
                        builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(eol);
                        builder.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(eol);
                        builder.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text for one item and always wraps it in the "listening to" string. With no
     * title and no uri, that string receives an empty name.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Tags are comma-joined in album, artist, year order inside parentheses; for
                // example, title "Song", album "A" and year "1999" with no artist give "Song (A,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String tags = itemTitle + " (";
                    if (hasAlbum) {
                        tags += album;
                        if (hasArtist)
                            tags += ", " + artist;
                        if (hasYear)
                            tags += ", " + year;
                    } else if (hasArtist) {
                        tags += artist;
                        if (hasYear)
                            tags += ", " + year;
                    } else if (hasYear) {
                        tags += year;
                    }
                    itemTitle = tags + ")";
                }

                // Remote items get their uri appended after a space.
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) itemTitle += " ";
                    itemTitle += item.uri;
                }
                title = itemTitle;
            } else {
                // Without a title, the uri is used alone when it is non-empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            // Off resets the icon and uses the inactive color; on keeps the icon and uses the
            // active color. An unknown mode is drawn as off.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist playlist = this.playlist;
        // The local playlist takes the mode and is reshuffled when shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // The service's playlist is reshuffled only when its order differs from the local one;
            // when both are the same object, it was already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist)))
                playlist.shuffle();
        }

        updateShuffleIndicator(mode);

        // The rows show the playlist's new order
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

        // The mode is persisted under "PLAYLIST_MODE", and `getShuffleMode` prefers that value
        // over the playlists.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            // Off and all use the plain repeat icon, one uses the repeat-one icon. Only OFF and
            // unknown modes get the inactive color.
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatImageView.setColorFilter(colorPrimary);
                    color = normalColor;
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the new mode first, then the local playlist, so both agree when the
        // next track is chosen.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is persisted under "REPEAT_MODE", and `getRepeatMode` prefers that
                // value.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, because `onStop` clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without the service, or when it plays another playlist, the strip resets to the
            // no-track state and stops the blink.
            if (audioService == null || !isPlayingThisPlaylist()) {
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
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only if no view is cached, no title is known, or it
                    // currently says "no track"; other text, such as an error, stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String position;
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        position = TimeFormat.format(time);
                    } else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTimeText(position);

                    String total;
                    time = audioService.getDuration();
                    if (time != -1) {
                        total = TimeFormat.format(time);
                    } else {
                        total = "0:00";
                    }
                    setTotalTimeText(total);

                    // Starts the once-a-second updater, which reposts itself while playing.
                    if (audioService.isPlaying()) {
                        // Start a background timer if the audio service is playing
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // User drags seek only when this playlist is still the service's
                                // at drag time, but the clock follows the drag either way.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTimeText(String currentTimeString) {
        // The view is looked up only on first use and then reused.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it is saved and restored with the
        // instance state.
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopTitleBlink() {
        // When the time view was never found, the blink timer keeps running.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the pending track info fetch.
     */
    void endTrackInfoFetch() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * The track info dialog opens scrolled to the top.
     */
    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /**
     * Keeps the music controls shown.
     */
    void holdMediaControlVisibility() {
        findViewById(R.id.music_controls).setVisibility(View.VISIBLE);
    }

    private boolean isNewBadHtml(String uri) {
        // A null uri counts as already bad, so such a stream skips the stats fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String filename) {
        // False without a bound cache service or with an empty name; otherwise the file is looked
        // for in the service's cache directory.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCacheDirectory(), filename).exists();
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // Named shared preferences holding the shuffle and repeat modes; list position uses
        // `getPreferences` instead, which is private to the activity.
        return getSharedPreferences("com.mivorio.dev614087.app999467.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        // The saved preference always wins. Because the loader supplies a default name, the
        // fallbacks below run only when no preferences object is returned.
        if (mode != null)  // During initial onCreate rotation, audioService mode will be default until the service is connected
            return mode;

        if (playlist != null)
            mode = playlist.shuffleMode;
        else if (audioService != null)
            mode = audioService.getShuffleMode();
        else
            mode = Playlist.ShuffleMode.SEQUENTIAL;

        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored; a stored name that matches no
            // constant makes `valueOf` throw `IllegalArgumentException`.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        // Works like `getShuffleMode`: the stored repeat mode wins, and OFF is the last fallback.
        if (mode != null)  // During initial onCreate rotation, audioService mode will be default until the service is connected
            return mode;

        if (playlist != null)
            mode = playlist.repeatMode;
        else if (audioService != null)
            mode = audioService.getRepeatMode();
        else
            mode = Playlist.RepeatMode.OFF;

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to OFF; an unknown stored name makes `valueOf` throw.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and the service is on this playlist; exactly one of the
        // two buttons is visible.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        LinearLayoutManager manager = layoutManager;
        if (manager != null) {
            // When no row is fully visible the manager returns `NO_POSITION` (-1), which is stored
            // as 0.
            int listIndex = manager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current track are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing; otherwise the service's playlist
        // must match this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no write-settings permission to check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony, so only a device that reports no
        // phone type is excluded.
        return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void expandRefreshAction() {
        // Progress is shown in the refresh item's action view. Without the item,
        // `startProgressWhenReady` remembers the request for `onCreateOptionsMenu`.
        if (refreshMenuItem != null) MenuItemCompat.expandActionView(refreshMenuItem);

        startProgressWhenReady = refreshMenuItem == null;
    }

    private void collapseRefreshAction() {
        // Also clears any deferred request, so a later menu build does not reopen the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.action.SAVE", null, this, Audio556594_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME", "Audio556594_playlist.json");
        // The manager reads the current playlist when handling SAVE, so it is set before the
        // service starts.
        Audio556594_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the audio service, keeping the track it is currently on
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When the service already holds the local instance, its index is kept as it is;
                // the index below is copied only from an equivalent playlist.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playing a different playlist keeps it and the new one is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // If the service playlist's selected item is not the playing item, find the playing item instead
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(playingItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new playlist's own index in
                    // place.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.seekOffset = 0;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void handleStoragePermission(int type, int position) {
        // The pending values are set before any dialog, so the rationale dialog and the result
        // callback can read them.
        pendingPermissionType = type;   // 1 = ringtone, 2 = notification, 3 = alarm
        pendingPermissionRequest = position;

        // With storage permission already granted, the ringtone is set at once and the pending
        // request is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Ensure pending request is cleared if all is well
            pendingPermissionType = -1;
            pendingPermissionRequest = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, which
                                        // `onRequestPermissionsResult` maps to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio556594.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionRequest = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionRequest = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                pendingPermissionType = -1;
                                pendingPermissionRequest = -1;
                            }
                        });
            } else {
                // Without a rationale, the permission is requested directly with the type as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    private void handleWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;   // 1 = ringtone, 2 = notification, 3 = alarm
        pendingPermissionRequest = position;

        // After OK, the system settings screen opens for this package. Its result returns as
        // request code 50 in `onActivityResult`, which continues to the storage permission.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app999467"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionRequest = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionRequest = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingPermissionRequest = -1;
                    }
                });
    }

    private void setRingtone(int trackIndex, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, then telephony for the ringtone type. Each failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.playlist;
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);

            if (item != null) {
                // Can't set streaming audio as the ringtone source!
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service receives the item, its playlist's audio folder and the ringtone
                // type; its outcome is broadcast as RINGTONE_SET or ERROR.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev614087.app999467.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev614087.app999467.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.mivorio.dev614087.app999467.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int messageId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                // Only the three `RingtoneManager` types have names. `setRingtone` is reached only
                // with one of them, from `handleStoragePermission` or
                // `onRequestPermissionsResult`.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(messageId);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by the `which` value;
        // cancelling by back or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(Audio556594.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local one
     * and is shared with the service, a failed load starts an expansion, and expansion errors
     * collapse the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean currentlyPlayingThisPlaylist = false;
            if ("com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before `playlist` is replaced: the service counts as playing this
                // playlist when it has none, or when its playlist matches the old local one.
                if (audioService != null)
                    currentlyPlayingThisPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);

                // The saved modes are read before the swap and reapplied, because the loaded
                // playlist has its own modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio556594_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service keeps its current track when it was already on this playlist.
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist is saved back through the manager.
                    savePlaylist();

                    // Hands the new instance to the service when it was playing this playlist, or
                    // had none, before the load.
                    if (currentlyPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.seekOffset = 0;
                    }

                    updatePlaybackUi();
                    // A paused session of this playlist resumes blinking after the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion.
                startPlaylistExpand();
            } else if ("com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null)
                    currentlyPlayingThisPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist current = Audio556594_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // No save is requested here, because the expansion was started with
                    // SAVE_AFTER_EXPANDING.
                    if (currentlyPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.seekOffset = 0;
                    }
                }

                // The refresh progress ends once the expansion is reported, whether or not a
                // playlist was delivered.
                collapseRefreshAction();
            } else if ("com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // `valueOf` throws for a status name that `PlaylistStatus` does not define;
                    // only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app999467.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614087.app999467.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Receiver for audio service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Broadcast Receiver onReceive
         *
         * @param context Context
         * @param intent  Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other playlists are ignored, so this screen shows only its own
            // session.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev614087.app999467.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.STATE");

                intent.getIntExtra("com.mivorio.dev614087.app999467.extra.PLAYER_TYPE", 0);
                // `valueOf` throws when the state extra is missing or names no `PlaybackState`.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

                switch (state) {
                    // While preparing, the new title is shown, the pause button appears and the
                    // clock resets.
                    case Preparing:
                        if (audioService != null) {
                            statusText = audioService.getNowPlayingText();
                            setTrackTitle(statusText);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been cleared in `onStop`, so it is looked up again
                        // before the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is cleared, unless it already reads "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // The full refresh reads duration and position and starts the
                        // once-a-second updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused sessions blink the current time until playback changes again.
                        if (blinker != null) blinker.start();
                        break;
                }

                // Every state change redraws the rows, so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev614087.app999467.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev614087.app999467.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev614087.app999467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. Non-empty text is dropped while
                // stopped, unless the title already shows "no track".
                if (npText != null && npText.length() != 0) {
                    // Clear the title instead of showing the text once the player has stopped
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        npText = "";
                    }
                } else {
                    npText = getString(R.string.no_track);
                }

                setTrackTitle(npText);
            } else if ("com.mivorio.dev614087.app999467.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614087.app999467.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                if (error != null) setTrackTitle(error);
            }
        }
    }

}
