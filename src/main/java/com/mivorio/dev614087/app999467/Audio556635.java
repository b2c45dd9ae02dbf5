/*
 * Shows one playlist of audio tracks in a RecyclerView with a bottom bar of playback controls, and
 * drives playback by binding to AudioService and sending it action intents. The playlist is either
 * built from resource arrays or obtained from Audio556635_PlaylistManager, which loads, expands
 * and saves it as a JSON file and reports back through local broadcasts. AudioServiceReceiver
 * keeps the title, seek bar and buttons in step with the service's state broadcasts, and
 * CacheSyncTask reconciles AudioCacheService entries with the cached files once that service
 * connects. Row context menus start downloads, playback actions, sharing, a track info dialog
 * filled by background metadata tasks, and a set-as-sound flow that passes through write-settings
 * and storage permission prompts before SetRingtoneService is started. Service bindings and
 * broadcast receivers are made in onStart and released in onStop.
 */
package com.mivorio.dev614087.app999467;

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
import android.support.v7.app.AlertDialog;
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

// Main activity for the audio module
public class Audio556635 extends MivorioActivity
	implements PlaylistAdapter.PlaylistItemContextListener, PlaylistAdapter.PlaylistItemListener, View.OnClickListener
{
	/**
	 * String resource id of the app name, or -1 until onCreate resolves it through
	 * AppTitles.getAppNameResId; the share actions use it for their fallback "listening to" text.
	 */
	int appTitleId = -1;
	/**
	 * Set-as request waiting on a permission prompt: 1 ringtone, 2 notification, 3 alarm, -1 none.
	 * The same number is passed as the runtime permission request code, so
	 * onRequestPermissionsResult can switch on it.
	 */
	private int pendingType = -1;
	/**
	 * Playlist row that the pending set-as request applies to; it is set and cleared together with
	 * pendingType, and -1 means no request is waiting.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * These three receivers are created and registered on the local broadcast manager in onStart
	 * only when null, and unregistered and nulled in onStop, so each is registered at most once
	 * per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; onStart and onStop register and unregister the receivers through it,
	 * so it must be set before either runs.
	 */
	private LocalBroadcastManager localBroadcast;

	protected LinearLayoutManager layoutManager;
	/**
	 * Started by audioCacheConnection when the cache service connects and cancelled in onStop, so
	 * a sync never outlives the binding it reads from.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads the description scroll offset from it.
	 */
	private View trackInfoView;
    /**
     * Text shown in the track info dialog. showTrackInfo writes these, onPrepareDialog reads them,
     * and they are saved and restored with the instance state so a recreated dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's ScrollView; saved while the dialog is showing and
	 * reapplied after layout in onPrepareDialog. showTrackInfo resets it to 0 for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; non-null from the context menu choice until showTrackInfo
	 * or a cancel clears it. It is saved as a parcelable, and a restored value makes onCreate ask
	 * for a fresh playlist load.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Background fetch started for the info dialog; it is cancelled and cleared when the progress
	 * dialog is cancelled or the activity is destroyed.
	 */
	MetadataTask metadataTask;
	/**
	 * Uri of the last stream whose stats page was unreachable or was not a stats page;
	 * isNewBadHtml compares against it so that stream's next info request skips the remote fetch.
	 * Declared volatile so a write from the stats listener is seen by other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Last text written to the track title, kept even when the view is missing; several places
	 * compare it with the no_track string to decide whether to overwrite or clear the title.
	 */
	private String statusText;

	/**
	 * The activity's playlist; onServiceConnected replaces it with the service's own instance when
	 * both describe the same playlist, so index changes are then shared with the service.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks for
	 * null because clicks and broadcasts may arrive before the connection.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	boolean showingTrackInfo;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheListener cacheListener;
	private Toast toast = null;
    private int toolbarColor;
    /**
     * Defaults used until applyColors replaces them from the toolbar theme or the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

	/**
	 * When true, the first track is played as soon as both the playlist and the service are
	 * available; onCreate starts it as false and both onServiceConnected and refreshList clear it
	 * after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected and refreshList first has both playlist and service plays it and resets
	 * it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation recorded in onCreate, -1 when no display was available.
	 */
	private int lastRotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
	 * soon as bindService is called; onStart checks both so a bind still in flight is not
	 * repeated, and onStop unbinds whenever a bind was requested.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * then starts it, and the value is saved with the instance state.
	 */
	private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefresh;
	/**
	 * True when the track arrays describe a playlist that the manager service must expand; it
	 * decides whether onStop saves the playlist file and whether onRestart reloads or re-expands
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * Refresh menu item found in onCreateOptionsMenu, or null when needRefresh removed it;
	 * showRefreshItem and hideRefreshItem act on it only when present.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Each flag decides whether its context menu entry is added and whether its selection is acted
	 * on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private static boolean enabled = true;
	/**
	 * Static, so one reachability object is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

	/**
	 * Lazily looked up views; onStop nulls seekBar and trackTitleView so the next use finds them
	 * again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	protected RecyclerView recyclerView;
	/**
	 * Visibility the next blink tick applies to the current time label; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the main thread;
	 * dialog removal and showing go through it.
	 */
	private final Handler handler = new Handler();

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio556635_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A swatch color of -1 leaves the controls bar background unchanged; the title text color is
	 * passed on as the accent for the control icons and labels.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgbColor, int titleTextColor)
    {
        if (rgbColor != -1) {
            toolbarColor = rgbColor;
            LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(titleTextColor);
    }

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as the -1 a RecyclerView reports for a row without a position,
		// are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it the user either sees the
	 * rationale dialog or is asked directly, with pendingType as the request code, and
	 * onRequestPermissionsResult finishes the work. With it granted, setAs runs at once and the
	 * pending request is cleared.
	 */
	private void requestSet(int pendingType, int position)
	{
		this.pendingType = pendingType;
		this.pendingTrackIndex = position;

		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				// showConfirm attaches the same listener to both buttons, so this switch on the
				// button code separates OK from Cancel; cancelling by back or outside touch clears
				// the request through the cancel listener instead.
				showConfirm(message,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Clicked No button
										Audio556635.this.pendingType = -1;
										Audio556635.this.pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Clicked Yes button
										ActivityCompat.requestPermissions(Audio556635.this,
												new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
												Audio556635.this.pendingType);
										break;
									default:
										Audio556635.this.pendingType = -1;
										Audio556635.this.pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Audio556635.this.pendingType = -1;
								Audio556635.this.pendingTrackIndex = -1;
							}
						}
				);
			}
			else {
				// The request code carries the type, so the result handler can map it to a
				// RingtoneManager type without reading pendingType.
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingType);
			}
		}
		else {
			// Type codes 1, 2 and 3 map to the RingtoneManager types ringtone, notification and
			// alarm, because getSetAsLabel accepts only those and throws for anything else. Type 3
			// must never reach setAs unmapped.
			switch (pendingType) {
				default:
					break;
				case 1:
					setAs(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAs(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request has been carried out synchronously here, so nothing is left pending.
			this.pendingType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Each entry encodes its action in the group id and the row position in the item id;
	 * onContextItemSelected decodes both. The info entry is offered only for a non-null item, and
	 * the ringtone entry also needs a device with a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id holds the row position; -1 marks an item that did not come from a playlist
		// row and is left to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
                if (ringtoneEnabled) {
                    // Without write-settings access the user is first sent to the system settings
                    // screen; onActivityResult resumes with requestSet once access is granted.
                    if (canWriteSettings()) {
                        requestSet(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
				break;

			case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSet(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
				break;

			case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSet(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
				break;

			case 4: {
                if (shareEnabled) {
                    // Builds a text/plain send intent from the selected item's listening text; a
                    // missing playlist or item gives a toast and no intent.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningText = getListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppTitles.getAppName(this, appTitleId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
			}
			break;

			// Only records the item and shows the progress dialog; onPrepareDialog for that dialog
			// starts the actual fetch.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			break;

			// Download that plays the track when done. Items that are not cacheable or are live
			// streams are skipped before any intent is built.
			case 11: {
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
					break;
				}
				// Each PendingIntent gets a fresh request code from UniqueIdGenerator.nextId(). With
				// flags 0, getService would otherwise hand back an earlier pending intent that
				// matched the same request code and intent.
				int notificationId = UniqueIdGenerator.nextId();
				Playlist playlistCopy = playlist;
				String songTitle = audioItem.title;
				// The play intent carries the row index, player type 0, the playlist id, the
				// manager's action prefix, the title when non-empty, and a PendingIntent that
				// makes the manager load the saved playlist file, so the service can rebuild the
				// playlist when the download finishes.
				Intent playIntent = new Intent("com.mivorio.dev614087.app999467.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev614087.app999467.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.mivorio.dev614087.app999467.extra.PLAYER_TYPE", 0);
				if (playlistCopy != null) {
					playIntent.putExtra("com.mivorio.dev614087.app999467.extra.PLAYLIST_ID", playlistCopy.id);
				}
				playIntent.putExtra("com.mivorio.dev614087.app999467.extra.PLAYLIST_MANAGER_PREFIX", Audio556635_PlaylistManager.getActionPrefix());
				if (songTitle != null && !songTitle.isEmpty()) {
					playIntent.putExtra("com.mivorio.dev614087.app999467.extra.TITLE", songTitle);
				}
				Intent loadIntent = Audio556635_PlaylistManager.createLoadIntent(this, "Audio556635_playlist.json");
				playIntent.putExtra("com.mivorio.dev614087.app999467.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIdGenerator.nextId(), loadIntent, 0));
				PendingIntent notificationPlay = PendingIntent.getService(this, notificationId, playIntent, 0);
				if (notificationPlay != null) {
					// With the cache service bound the download is started through it directly;
					// otherwise a DOWNLOAD intent with the same uri and autoplay PendingIntent
					// starts the service.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, notificationPlay);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev614087.app999467.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY_INTENT", notificationPlay);
						startService(cacheIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;

			// Plain download without autoplay; same cacheable and non-live checks as the entry
			// above.
			case 12: {
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
					break;
				}
				Intent cacheIntent = null;
				if (audioCacheService != null) {
					audioCacheService.download(audioItem.uri);
				} else {
					cacheIntent = new Intent("com.mivorio.dev614087.app999467.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", audioItem.uri);
					cacheIntent.putExtra("com.mivorio.dev614087.app999467.extra.AUTOPLAY", false);
				}
				if (cacheIntent != null) {
					startService(cacheIntent);
				}
			}
			break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (playlist == null || audioCacheService == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

			// Both entries play the selected row.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: {
				if (audioService == null || playlist == null) {
					break;
				}
				// Pause applies only when the service is playing this playlist and
				// isCurrentIndex(position) holds for the selected row.
				boolean isSameIndex = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (!isSameIndex) {
					break;
				}
				// seekOffset is reset and auto-resume is turned off before the pause intent is
				// sent.
				audioService.seekOffset = 0;
				audioService.setAutoResume(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			} break;

			case 17: {
				if (audioService == null || playlist == null) {
					break;
				}
				boolean isSameIndex = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (!isSameIndex) {
					break;
				}
				audioService.seekOffset = 0;
				audioService.setAutoResume(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			} break;

			// Resets a row's saved progress to zero. When the service is on this exact row it is
			// also rewound to 0; otherwise only the cache progress is cleared. The rows are
			// redrawn only when something was reset.
			case 18: {
				if (audioService == null || playlist == null) {
					break;
				}
				boolean isSameIndex = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				boolean clearProgress = false;
				if (isSameIndex) {
					audioService.seekOffset = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
					clearProgress = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
					clearProgress = true;
				}
				if (clearProgress) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} break;

			// Deletes the cached file through the bound service, or by starting AudioCacheService
			// with a DELETE intent when not bound.
			case 19: {
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					Intent intent = null;
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						intent = new Intent("com.mivorio.dev614087.app999467.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev614087.app999467.extra.FROM_URI", audioItem.uri);
					}
					if (intent != null) {
						startService(intent);
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every known group reports the selection as handled, even when its guards skipped the
		// work.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up the controls bar and list, restores saved state, then either asks the manager
		// service to load an expandable playlist or builds a fixed one from the resource arrays,
		// and finally applies the initial colors.
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio556635_activity_title);

		// Inflate the bottom ViewStub to show the playback UI
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up the play and pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1) {
			appTitleId = AppTitles.getAppNameResId(this);
		}

		boolean needRefreshAction = false;

		// Keys match those written by onSaveInstanceState. A dialog that was showing or a fetch
		// that was pending sets needRefreshAction, which forces a load with no age limit below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needRefreshAction = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				needRefreshAction = true;
			}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A track index to start as soon as service and playlist are ready; -1 when absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading, only the expandable and refresh flags are set, and
		// the load result arrives later through PlaylistManagerReceiver.
		if (!Audio556635_PlaylistManager.isLoading(this)) {
			// If the playlist isn't being loaded then start loading it
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio556635_track_types, R.array.Audio556635_track_files);
			if (playlistExpandable) {
            	needRefresh = true;
				long maxAge;
				if (showingTrackInfo || needRefreshAction) {
					maxAge = 0L;
				} else {
					// One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000; a max age of 0 is
					// used when dialog state was restored.
					maxAge = 1000L * 60 * 60 * 24;
				}
				loadPlaylist(maxAge);
			}
			else {
				// A fixed playlist is built synchronously from the title, description, file and
				// type arrays, using the stored shuffle and repeat modes.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio556635/playlist_4";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio556635_track_files,
						R.array.Audio556635_track_titles, R.array.Audio556635_track_descriptions, R.array.Audio556635_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start the expandable flag is computed here, because no saved state
				// supplies it.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio556635_track_types, R.array.Audio556635_track_files);
            	needRefresh = playlistExpandable;
			}

			// An expansion already running gets its spinner back.
			if (Audio556635_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Allow user to control volume with buttons even when not
		// playing narration.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdManager.loadContentAd(this, contentAdLayout);

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply initial colors. They will be applied again if the toolbar is themed.
		applyColors(-1);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the radio entry matching the current modes: any shuffle mode other than
		// SEQUENTIAL checks "on", and a repeat mode other than ONE_TRACK or ALL_TRACKS checks
		// "off".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				int shuffleId = R.id.shuffle_mode_off;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleCheckedItem = shuffleMenu.findItem(shuffleId);
				if (shuffleCheckedItem != null) {
					shuffleCheckedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int repeatId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatCheckedItem = repeatMenu.findItem(repeatId);
				if (repeatCheckedItem != null) {
					repeatCheckedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that can be refreshed; a spinner requested
        // earlier is started now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		// Hands the inflater to the base class overload with false as its last argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				// The message is built from the service's now-playing text when it has a current
				// track, appending the uri for remote items; for example now-playing "Song" and a
				// remote item give listening_to("Song") + " " + uri. Otherwise the playlist's
				// current item is used, and an empty result falls back to the app name.
				String shareMessage = "";
				if (audioService != null && audioService.hasCurrentTrack()) {

					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}
						shareMessage += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMessage = getListeningText(playlist.getCurrentItem());
				}

				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppTitles.getAppName(this, appTitleId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

				startActivity(shareIntent);
				handled = true;
			}
				break;

			case R.id.refresh:
				// Saves the list position before the new expansion replaces the rows.
				saveScroll();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				// This entry only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle entries leave handled false, so the item also goes to the superclass;
			// the repeat entries count as handled only when a playlist exists.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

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

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change recreation; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy()
	{
		// A running fetch is cancelled so its callback does not show a dialog on a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		// The blink ticks hold this activity, so they end with it.
		blinker.stop();
		super.onDestroy();
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved so a recreated activity can restart the pending fetch.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		// The list position and player state are stored whenever the activity leaves the
		// foreground.
		super.onPause();
		saveScroll();
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
		// SAVED status reloads the file with a one-day age limit, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio556635_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000L * 60 * 60 * 24;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	public void onStart()
	{
		// Binds the audio service with a START intent unless a bind is already pending or done,
		// binds the cache service, registers the three broadcast receivers, and updates the
		// controls from whatever service state is known.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev614087.app999467.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev614087.app999467.extra.PLAYER_TYPE", 0);

			// Bind to the service
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start; onServiceConnected then starts the cache sync.
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev614087.app999467.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev614087.app999467.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev614087.app999467.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is written back unless the manager is already saving it.
		if (playlistExpandable && !Audio556635_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The cache service bound in onStart is released.
		unbindService(audioCacheConnection);
		audioCacheBound = false;
		audioCacheService = null;

		// Unbind from service, also before its connection has arrived
		if (serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so the next lookups go through findViewById again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Managed dialog ids used with showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Kept in a field because onPrepareDialog and onSaveInstanceState read from this
				// view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								// Closing clears the flag, so onPrepareDialog stops filling the
								// view and onSaveInstanceState stops saving its scroll.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling acts only when a fetch is running; it stops the task and
						// removes the dialog so the next request builds a fresh one.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Nothing is filled unless showTrackInfo set the flag and the view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleStr;
                    // A null or empty title falls back to the "no title" string.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleStr = getString(R.string.track_has_no_title);
                    }
                    else {
                        titleStr = trackInfoTitle;
                    }
                    titleText.setText(titleStr);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when its value is
                // non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
							// Posted so the offset is applied after the dialog has laid out its
							// content; a scroll set before layout could be limited by a content
							// height that is not yet known.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

			case DIALOG_GETTING_TRACK_INFO: {

				final AudioItem audioItem = this.gettingTrackInfo;
				// Without an item the progress dialog is removed through a posted runnable, so the
				// removal happens after this prepare call returns.
				if (audioItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					break;
				}

				// A live stream's info is fetched remotely only when its uri is not lastBadHtml.
				// Otherwise the dialog opens with DownloadResult.empty(), which shows only the title
				// and description.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						this.gettingTrackInfo = audioItem;
						ShoutcastStatsTask.Listener onFinishedListener = new ShoutcastStatsTask.Listener() {
							public void onStatsResult(final DownloadResult resultData) {
								showTrackInfo(audioItem, resultData);
							}
							public void onError(final String uri, final int code) {
								// A stats page that could not be reached or read marks this stream, so the
								// next info request skips it.
								if (code == ShoutcastStatsTask.ERROR_NOT_STATS_PAGE || code == ShoutcastStatsTask.ERROR_UNREACHABLE) {
									lastBadHtml = uri;
								}
							}
						};
						ShoutcastStatsTask remoteInfoTask = new ShoutcastStatsTask(onFinishedListener);
						metadataTask = remoteInfoTask;
						remoteInfoTask.execute(audioItem.uri);
					}
					else {
						showTrackInfo(audioItem, DownloadResult.empty());
					}
				}
				else {
					gettingTrackInfo = audioItem;
					// The callback does not use the values it receives; the dialog for these
					// tracks shows the item's own title and description through
					// DownloadResult.empty().
					MetadataCallback onFinishedListener = new MetadataCallback() {
						public void onMetadataResult(final String title, final String album, final String artist, final String year) {
							showTrackInfo(audioItem, DownloadResult.empty());
						}
					};

					if (audioItem.isAsset()) {
						// Asset tracks are read through an AssetFileDescriptor
						AssetMetadataTask assetInfoTask = new AssetMetadataTask(onFinishedListener);
						metadataTask = assetInfoTask;

						try {
							String uri = audioItem.uri;
							String folderName = playlist.audioFolder;
							// Asset paths get the playlist's folder as a prefix: folder "audio"
							// and uri "a.mp3" give "audio/a.mp3", while a null or empty folder
							// leaves the uri unchanged.
							String uriName = folderName != null && !"".equals(folderName) ? folderName + "/" + uri : uri;
							assetInfoTask.execute(getAssets().openFd(uriName));

						} catch (IOException e) {
							// On a failed open the fetch state is cleared and the info dialog is
							// still shown, posted so it runs after this prepare call.
							e.printStackTrace();
							metadataTask = null;

							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										showTrackInfo(audioItem, DownloadResult.empty());
									}
								});
							}
						}
					} else {
						ShoutcastMetadataTask localInfoTask = new ShoutcastMetadataTask(onFinishedListener);
						metadataTask = localInfoTask;
						localInfoTask.execute(audioItem.uri);
					}
				}
			}
			break;

			default:
				break;
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder must be a ServiceBinder; its reference may yield null, which the
			// following checks allow for.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updateControls();

			// A service paused on this playlist makes the current time label blink again.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// When the service holds a non-empty playlist that is the same as this one, the
			// activity adopts the service's instance and the adapter shows it; a service with no
			// playlist, or an empty one, receives the activity's playlist instead. A different
			// non-empty playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.seekOffset = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.seekOffset = 0;
					audioService.setAutoResume(false);
				}
				
				// A track from the launch intent takes precedence over a pending first-track
				// autoplay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			audioCacheBound = true;

			// The cache service is pointed at the shared cache file and given this activity's own
			// cache file to merge before the sync task reads it.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio556635_cache.dat");

			// Once connected, the cached entries of this playlist are checked against the files.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio556635.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			// The cache service reference is kept; only the flag and listener are reset.
			cacheListener = null;
		}
	};

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {

					// The service gets the activity's playlist and is asked to play its current
					// index, or index 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.seekOffset = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.mivorio.dev614087.app999467.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev614087.app999467.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				// While the service plays this playlist, previous and next are sent to the
				// service; otherwise only the playlist's own index moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.PlaylistTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle: {
				// Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} break;

			case R.id.indicator_repeat: {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
					default:
						break;
				}
			} break;
		}
	}

	/**
	 * Builds the share text: title "Song" with album "Album" and year "1999" gives "Song (Album,
	 * 1999)"; with only an artist, "Song (Artist)". Remote items append a space and the uri. An
	 * item without a title uses its uri, and a null item gives an empty track text. The result
	 * goes through the listening_to format string.
	 */
	private String getListeningText(AudioItem audioItem)
	{
		String trackTitle = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				String infoText = title;
				if (hasAlbum || hasArtist || hasYear) {
					infoText += " (";
					if (hasAlbum) {
						infoText += album;
						if (hasArtist) {
							infoText += ", " + artist;
						}
						if (hasYear) {
							infoText += ", " + year;
						}
					}
					else {
						if (hasArtist) {
							infoText += artist;
							if (hasYear) {
								infoText += ", " + year;
							}
						}
						else if (hasYear) {
							infoText += year;
						}
					}
					infoText += ")";
				}
				if (audioItem.isRemote()) {
					if (infoText.length() > 0) {
						infoText += " ";
					}
					infoText += audioItem.uri;
				}
				trackTitle = infoText;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a saved file
	 * older than maxAgeMillis is meant to be refused, and 0 asks for a fresh one.
	 */
	private void loadPlaylist(final long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.action.LOAD", null, Audio556635.this, Audio556635_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME", "Audio556635_playlist.json");
		loadIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
	{
		// The fetch state is cleared at once, while the dialog swap is posted to the main-thread
		// handler so it runs after any onPrepareDialog call in progress.
		metadataTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastText;
					// DownloadResult.empty() is compared by reference. Any other result, even an empty
					// one, builds the stream status block.
					if (result != null && result != DownloadResult.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (result.getDescription().length() > 0) {
							trackInfoTitle = audioItem.title +
									lineSep + lineSep + result.getDescription();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A nonzero status is shown as online and zero as offline.
						String connected = getString(result.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						// The current listeners string takes both the current and unique listener
						// counts.
						String curListeners = getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners,
								result.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners,
								result.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate,
								result.bitrate);
						shoutcastText =
								connected + lineSep +
										curListeners + lineSep +
										peakListeners + lineSep +
										maxListeners + lineSep +
										bitrate;
					} else {
						trackInfoTitle = audioItem.title;
						shoutcastText = "";
					}
					// Artist, album and year are blanked, which hides those sections; the scroll
					// starts at the top.
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	// The three calls of the track-info callbacks (Audio556635_MetadataCallback and
	// Audio556635_EmptyInfoRunnable): the pending fetch is ended, the info dialog is scrolled back to the top,
	// and the media controls are kept shown.
	void endTrackInfoFetch()
	{
		metadataTask = null;
		gettingTrackInfo = null;
	}

	void scrollTrackInfoToTop()
	{
		trackInfoScrollY = 0;
	}

	void holdMediaControlVisibility()
	{
		findViewById(R.id.music_controls).setVisibility(View.VISIBLE);
	}

	/**
	 * Named preferences holding the stored repeat and shuffle modes; saveScroll uses the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev614087.app999467.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getStoredRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing entry defaults to OFF; a stored name that is not a RepeatMode constant
			// makes valueOf throw IllegalArgumentException.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode getStoredShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing entry defaults to SEQUENTIAL; an unknown stored name makes valueOf throw.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored mode wins; the fallbacks to the playlist, the service, and finally OFF are
		// reached only when no preferences object was returned.
		Playlist.RepeatMode mode = getStoredRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				}
				else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: stored mode, then playlist, then service, then SEQUENTIAL.
		Playlist.ShuffleMode mode = getStoredShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode mode)
	{
		final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			// SHUFFLE keeps the current drawable and uses the accent tint; every other mode resets
			// the shuffle drawable with the inactive tint.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Shuffling the activity's playlist happens first, so its new order is what the service's
		// playlist is compared with below.
		if (playlist != null ) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isSameContent = false;
				if (playlist != null) {
					// The service's playlist is shuffled only when its order differs from the
					// activity's, so a playlist shared with the activity or already in the same
					// order is not shuffled a second time.
					isSameContent = audioServicePlaylist.hasSameOrder(playlist);
				}
				if (!isSameContent) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// The rows show the playlist's new order
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// commit writes synchronously, so the next getStoredShuffleMode sees the new
				// value.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode mode)
	{
		final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
				default:
					// OFF and unknown modes show the plain repeat icon with the inactive tint;
					// ONE_TRACK shows the repeat-one icon in the accent color.
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call replaces this one, so ALL_TRACKS ends up
					// tinted with the accent color.
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, final String message)
	{
		// The mode is applied to the service and the activity's playlist, shown on the icon and
		// stored, so getRepeatMode returns it from preferences afterwards.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showConfirm(String message,
		 final DialogInterface.OnClickListener onClick,
		 final DialogInterface.OnCancelListener onCancel)
	{
		// The same click listener handles both buttons and tells them apart by the button code;
		// back or an outside touch reaches only onCancel.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	private void startPlaylistExpand()
	{
		// Hands the manager a playlist with the current key, modes and owner class, plus the
		// resource ids of the track arrays, and asks it to save after expanding. The result comes
		// back as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
		Intent expandIntent = new Intent("com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556635_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio556635/playlist_4";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = Audio556635.this.getClass().getName();
		Audio556635_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556635_track_files);
		expandIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556635_track_titles);
		expandIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556635_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556635_track_types);
		expandIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME", "Audio556635_playlist.json");
		expandIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner is started now or deferred until the menu exists.
		showRefreshItem();
	}

	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent("com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.action.SAVE", null, Audio556635.this, Audio556635_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.FILENAME", "Audio556635_playlist.json");
		// The playlist is handed over through the manager's static setter before the SAVE intent,
		// because the intent itself carries only the file name.
		Audio556635_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and afterwards only given the new playlist, then the saved
		// list position is restored.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556635));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay runs when the service is stopped, or when it is paused on a different
				// playlist, since && binds tighter than ||. A service paused on this playlist or
				// currently playing is left alone, yet autoPlayTrack is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With nothing pending the method returns without touching autoPlayPending.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Hands the given playlist to the service, keeping the current track position when the service plays the same content
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				// Index matching is needed only when the service holds a different instance from
				// the activity's current playlist; if that instance is not the same playlist as
				// the new one, the service keeps its own playlist untouched.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item matches the service's
					// current item; otherwise the new playlist is searched for that item, then for
					// its uri. For example, a current item at row 4 in the new playlist becomes
					// index 4, while no match leaves -1 and the new playlist's index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state before it is handed
				// over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.seekOffset = 0;
		}
	}

	private boolean cachedFileExists(String fileName)
	{
		// False for a null or empty name or an unbound cache service; otherwise checks the file in
		// the service's cache directory.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	private void saveScroll()
	{
		if (layoutManager != null) {
			// Remembers the first fully visible row, or row 0 when none is fully visible, along
			// with the player state and current track.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {

					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	private void restoreScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Only the list position is read back; the saved player state and track are not used
			// here.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	private void updatePlayButtons(boolean enabled)
	{
		// The pause button is shown only when enabled is true and the service plays this playlist;
		// exactly one of the two buttons is visible afterwards.
		boolean showPauseButton = (enabled && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			// Each tick flips the current time label between visible and invisible to mark a
			// paused track; stopBlink ends the ticks and leaves the label visible.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void setTrackTitle(final String title)
	{
		// statusText is recorded even when the view is missing, so onSaveInstanceState still keeps
		// the title.
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(final String timeStr)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	private void setTotalTime(final String timeStr)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev614087.app999467.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev614087.app999467.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev614087.app999467.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app999467.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
					case Preparing: {
						// A new track starts from zero: the title is taken from the service, the
						// pause button shows and the blink stops.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}
					break;

					case Playing: {
						updateControls();
						updatePlayButtons(true);
						stopBlink();
					}
					break;

					case Stopped: {
						// Stopping resets progress and time, and clears the title unless it
						// already shows the no-track text.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

					case Paused: {
						// Paused shows the play button and starts the blink.
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
					}
					break;

					default:
						break;
				}
				// Rows are redrawn after any state change so their per-track state matches the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.mivorio.dev614087.app999467.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are applied only while the seek bar is already known; the label uses
				// the same value through TimeFormat.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev614087.app999467.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.format(progress));
				}
			}

			else if ("com.mivorio.dev614087.app999467.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string; a non-empty one is blanked when the
				// service is stopped and the title already shows something other than no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}

			else if ("com.mivorio.dev614087.app999467.broadcast.TRACK_CHANGED".equals(action)) {

			}

			else if ("com.mivorio.dev614087.app999467.broadcast.ERROR".equals(action)) {
				// The error message replaces the track title; a broadcast without a message
				// changes nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app999467.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}

		}
	}

	/**
	 * doInBackground runs on a worker thread and reads the activity's playlist and services
	 * through the activity field, which must be set before execute. It returns whether any cache
	 * entry changed, and onPostExecute redraws the rows when one did.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio556635 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean changed = false;
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					// Cache service isn't ready
					AudioCacheService cacheService = activity.audioCacheService;
				}
				return changed;
			}

			// Network state is read once per run and used for every row.
			boolean isConnected = NetworkState.isConnected();
			boolean downloadAllowed = NetworkState.isDownloadAllowed();

			if (activity.audioService != null) {
				boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When another playlist is playing, AudioItem.empty() is compared instead of the
				// service's item.
				AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int playlistSize = activity.playlist.size();
				// The loop checks isCancelled on each row, so onStop's cancel ends it early.
				for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String uri = item.uri;
					boolean currentTrackIsPlaying = item.isSameItem(currentItem);

					// Validate item is accessible if cached
					if (activity.audioCacheService.contains(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						// A flagged item is unflagged unless NetworkState.isConnected() holds and
						// its cached file exists. A downloaded item is flagged when both hold, and
						// otherwise reset to NONE.
						if (cacheItem.completed) {
							if (!(isConnected && activity.cachedFileExists(cacheItem.completedFilename))) {
								activity.audioCacheService.setCached(uri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (isConnected && activity.cachedFileExists(cacheItem.completedFilename)) {
								activity.audioCacheService.setCached(uri, true);
							} else {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}

						// The state tested next is read from the same cacheItem fetched above.
						CacheItem.CacheState state = cacheItem.state;

						// Queued remote, non-live items are downloaded only while downloads are allowed.
						if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && !item.type.isLiveStream()) {
								activity.audioCacheService.download(item.uri);
							}
						} else if ((state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
								&& (!playlistIsPlaying || !currentTrackIsPlaying)) {
							activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}

					// The current row's mark follows the service: STREAMING or PLAYING while it
					// plays, PAUSED while paused, and no change otherwise.
					if (playlistIsPlaying && currentTrackIsPlaying) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
							}
							else {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			}
			else {
				// Without the audio service only the completed and downloaded marks are
				// reconciled; play-state marks are left as they are.
				int playlistSize = activity.playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String uri = item.uri;
					if (activity.audioCacheService.contains(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if (cacheItem.completed) {
							if (isConnected && activity.cachedFileExists(cacheItem.completedFilename)) {
								continue;
							}
							activity.audioCacheService.setCached(uri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (isConnected && activity.cachedFileExists(cacheItem.completedFilename)) {
								activity.audioCacheService.setCached(uri, true);
							} else {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The result is the Boolean returned by doInBackground; rows are redrawn only when it
			// is true and the task was not cancelled.
			Boolean isChanged = (Boolean)result;
			if (!isCancelled() && isChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	private void updateControls()
	{
		// The seek bar is looked up again on each call, because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service plays this playlist the bar is enabled and, with a current track,
			// set to the service's duration, position, times and title; otherwise the bar, times,
			// title and buttons are reset and the blink stops.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is recorded, its view is unknown, or it
					// shows the no-track text, so a title set from broadcasts is kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					String progressText = "0:00";
					// A position of -1 from the service counts as unknown and shows 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						progressText = TimeFormat.format(progress);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(progressText);
					int duration = audioService.getDuration();
					progressText = "0:00";
					if (duration != -1) {
						progressText = TimeFormat.format(duration);
					}
					setTotalTime(progressText);
					if (audioService.isPlaying()) {
						// progressUpdater refreshes the position about once a second and
						// reschedules itself only while the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Sync current time while seeking
						if (fromUser) {
							// A drag seeks the service only while it is on this playlist; the time
							// label follows the drag either way.
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				// The pause button is shown only while the service is actually playing.
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded playlist replaces the activity's
	 * playlist while keeping the current modes, a missing saved file starts an expansion, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist is replaced: the service counts as playing this
				// list when it has no playlist or holds the same one.
				final boolean[] isPlaying = new boolean[] { false };
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
						isPlaying[0] = true;
					}
				}

				// The modes are read before the swap, so the loaded playlist inherits the user's
				// current repeat and shuffle choice.
				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio556635_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is written back with those modes.
					savePlaylistFile();

					if (isPlaying[0]) {
						audioService.setPlaylist(playlist);
						audioService.seekOffset = 0;
					}
					updateControls();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}

				}
			}
			else if ("com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as a load, but the file is not saved here because the expand
				// intent asked the manager to save; the spinner is hidden at the end whether or
				// not a playlist arrived.
				final boolean[] isPlaying = new boolean[]{false};
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
						isPlaying[0] = true;
					}
				}

				Playlist.RepeatMode prevRepeatMode = getRepeatMode();
				Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio556635_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaying[0]) {
						audioService.setPlaylist(playlist);
						audioService.seekOffset = 0;
					}
				}
				hideRefreshItem();
			}
			else if ("com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev614087.app999467.Audio556635.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev614087.app999467.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// Only ERROR_EXPANDING has a reaction; valueOf throws for a status name that
					// is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private void setAs(final int index, final int type)
    {
        // Setting a sound needs mounted external storage, a playlist, a valid index and a non-live
        // item. A ringtone also needs a phone.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist's audio folder and the
        // RingtoneManager type.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev614087.app999467.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.mivorio.dev614087.app999467.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        setRingtoneIntent.putExtra("com.mivorio.dev614087.app999467.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
	}

	private static boolean isExternalStorageMounted()
	{
		// True only when the external storage state is MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getSetAsLabel(int type)
	{
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private boolean hasPhone()
	{
		// Assumes a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
		// phone.
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes from requestWriteSettings; the decision uses canWriteSettings rather than
		// resultCode, and a granted access continues into requestSet with the stored type and row.
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingTrackIndex != -1) {
						requestSet(pendingType, pendingTrackIndex);
					}
				}
				else {
					pendingType = -1;
					pendingTrackIndex = -1;
				}
			} break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the pendingType that requestSet passed to requestPermissions, so
		// codes 1 to 3 use the same mapping as requestSet: 3 becomes the alarm type. Other codes
		// go to super.
		switch (requestCode) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

			case 1:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;

			case 2:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;

			case 3:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
		}

		// The pending request is cleared after every result, including codes handled by the
		// superclass.
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the bound service holds the same playlist as this activity.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void stopBlink()
	{
		// Does nothing until the current time label has been found; otherwise stops the ticks and
		// leaves the label visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(android.view.View.VISIBLE);
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Ends the update chain when the service or seek bar is gone.
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			boolean continueUpdate = false;
			int progress = audioService.getPosition();
			String progressText = "0:00";
			if (progress != -1) {
				seekBar.setProgress(progress);
				progressText = TimeFormat.format(progress);
			}
			else {
				// A -1 position is passed through to the bar, which clamps it to its range, while
				// the label shows 0:00.
				seekBar.setProgress(progress);
			}
			setCurrentTime(progressText);
			if (audioService.isPlaying()) {
				continueUpdate = true;
			}
			if (continueUpdate) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Below API 23 no separate write-settings grant exists, so access counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean isNewBadHtml(String uri)
	{
		// False for a null uri or one equal to lastBadHtml; true otherwise.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	private void requestWriteSettings(final int pendingType, final int position)
	{
		// Stores the request, then asks the user before opening the system write-settings screen
		// for this package with request code 50; declining or cancelling clears the request.
		this.pendingType = pendingType;
		this.pendingTrackIndex = position;

		String message = getString(R.string.write_settings_permission_request);
		showConfirm(message,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Clicked No button
								Audio556635.this.pendingType = -1;
								Audio556635.this.pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Clicked Yes button
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev614087.app999467"));
								startActivityForResult(intent, 50);
								break;
							default:
								Audio556635.this.pendingType = -1;
								Audio556635.this.pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Audio556635.this.pendingType = -1;
						Audio556635.this.pendingTrackIndex = -1;
					}
				}
		);
	}

	private void showToast(String message)
	{
		// One Toast instance is reused, so a new message replaces the one on screen instead of
		// queuing behind it.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showRefreshItem()
	{
		// With the refresh item present its action view is expanded now; otherwise
		// startProgressWhenReady makes onCreateOptionsMenu expand it later.
		boolean show = true;
        if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			show = false;
		}
        startProgressWhenReady = show;
	}

	private void hideRefreshItem()
	{
		// Also clears the deferred request, so a later menu creation does not start the spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void applyColors(int initialColor)
	{
		// -1 takes the accent from the toolbar theme's control color, when the theme attribute is
		// set; any other value is used as the accent directly.
		if (initialColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getControlColor(ThemeUtils.loadTheme(this, toolbarTheme));
			}
		}
		else {
			accentColor = initialColor;
		}

        // The inactive tint starts as the accent and is derived from the toolbar theme when one is
        // set.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getInactiveControlColor(ThemeUtils.loadTheme(this, toolbarTheme), accentColor);
		}

		// Play, pause, previous and next icons and the title and time labels take the accent;
		// shuffle and repeat start with the inactive tint until their update methods recolor them
		// by mode.
		final ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
            playIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}

		final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}

		final ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
            repeatIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	private void playTrack(int index)
	{
		// Marks the row as current, then plays it only when the adapter has an item at that index
		// and the service is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.seekOffset = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev614087.app999467.extra.TRACK_INDEX", index);
			startService(playIntent);

			// The title view is looked up again on its next use.
			trackTitleView = null;
			// If the service connection has not arrived yet, the play intent is also used to bind,
			// and onServiceConnected updates the controls; otherwise they are updated now.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

}
