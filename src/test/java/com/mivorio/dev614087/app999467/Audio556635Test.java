/*
 * Opens Audio556635 the way a user does, by tapping its row in MainActivity's list, while real
 * AudioService and AudioCacheService instances answer the screen's bind calls. Each test drives
 * the screen through clicks, toolbar items, context menu groups and dialogs, then calls
 * runServices so that every service the screen started runs its start command before the
 * assertions read service state or screen text. openScreen registers the bind answers before it
 * opens the screen, so the screen's binds reach these two instances. closeScreen tears the screen
 * down before it destroys the services, and the StreamServer serves the remote tracks and the live
 * stream.
 */
package com.mivorio.dev614087.app999467;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio556635's jobs, run on the screen as the main screen opens it, with the app's services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio556635Test {
    Application app;
    AudioService audio;
    AudioCacheService cache;
    ServiceController<AudioService> audioController;
    ServiceController<AudioCacheService> cacheController;
    /**
     * Replaced on every open(), so closeScreen always tears down the screen that was opened last.
     */
    ActivityController<Audio556635> controller;
    Audio556635 screen;
    /**
     * Kept so that runServices can recognise this intent and skip it when it turns up in the
     * started-service queue.
     */
    Intent cacheBind;

    /**
     * The stream server is started again before every test but stopped only here, once the whole
     * class has run.
     */
    @AfterClass
    public static void stopServer() {
        StreamServer.stop();
    }

    @After
    public void closeScreen() throws Exception {
        // LocalBroadcastManager outlives the test: the screen's and services' receivers are unregistered.
        controller.pause().stop().destroy();
        // The screen may start services while it pauses, stops and is destroyed, so those run here
        // before the services themselves go away.
        runServices();
        audioController.destroy();
        cacheController.destroy();
    }

    @Before
    public void openScreen() throws Exception {
        StreamServer.start();
        app = RuntimeEnvironment.getApplication();
        // Every MediaPlayer source reports a duration of 3000 ms with no preparation delay, so a
        // loaded track shows a total time of 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        Intent audioBind = new Intent("com.mivorio.dev614087.app999467.audio.action.START", null, app, AudioService.class);
        // Whenever the app binds with an intent equal to audioBind, Robolectric hands back this
        // instance's own binder, so the screen and the test share one AudioService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind, audioBind.getComponent(), audio.onBind(audioBind));
        cacheBind = new Intent(app, AudioCacheService.class);
        // The same is done for the cache service; cacheBind is kept for runServices.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cache.onBind(cacheBind));

        screen = open();
    }

    /** Starts the main screen and taps this screen's row, as a user does. */
    Audio556635 open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.screen_list);
        String title = app.getString(R.string.Audio556635_activity_title);
        // Only rows that are currently laid out are checked, so the screen's title must be on a
        // visible row of MainActivity's list.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.contentEquals(((TextView) list.getChildAt(i)).getText())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // The intent that MainActivity started is used to build the screen, so whatever it put in
        // that intent reaches the screen.
        controller = Robolectric.buildActivity(Audio556635.class, shadowOf(main).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
        // The list fills in asynchronously, so this waits until at least one row has been laid
        // out.
        waitFor(() -> recycler().getChildCount() > 0);
        return screen;
    }

    /** Runs every service the app started, as Android would, until none is left. */
    void runServices() throws Exception {
        // Capped at 100 rounds, so services that keep starting each other cannot loop forever; n
        // also serves as the start id.
        for (int n = 0; n < 100; n++) {
            // Idling first lets posted main-thread work run, and that work may start services that
            // would otherwise be missed.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            String name = intent.getComponent().getClassName();
            if (intent.filterEquals(cacheBind)) {
                continue; // Robolectric also lists the bind intent; Android does not start the service with it
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, n);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, n);
            } else {
                // Any other started service is treated as an IntentService: a new instance is
                // built with the intent, and its protected onHandleIntent is called through
                // reflection so the work finishes before the loop goes on.
                Class<?> type = Class.forName(name);
                Object service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                // getDeclaredMethod finds only a method declared by that class itself, so a
                // service that inherits onHandleIntent throws NoSuchMethodException here.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }

    /**
     * Polls up to 200 times, idling the main looper and sleeping 25 ms each time, which is about 5
     * seconds plus idle time. It then asserts once more, so a condition that never holds fails the
     * test.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A RecyclerView has no child views until it gets a layout pass, so getChildAt would return
     * null. Measuring and laying it out at 480 by 1600 on every call binds rows for the adapter's
     * current data.
     */
    RecyclerView recycler() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The row is a child index, which matches the adapter position only while the list has not
     * been scrolled.
     */
    String rowTitle(int row) {
        return ((TextView) recycler().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Services started by the click are run before the caller asserts anything.
     */
    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    void menu(int id) throws Exception {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The item's action is performed as if it had been chosen from the toolbar menu.
        toolbar.getMenu().performIdentifierAction(id, 0);
        runServices();
    }

    /** Long-presses a row and picks the context menu entry of the group. */
    void contextMenu(int row, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row fills the menu builder the same way a long press would.
        recycler().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Every item whose group matches is selected in turn; if no item has that group,
            // nothing is selected.
            if (menu.getItem(i).getGroupId() == group) screen.onContextItemSelected(menu.getItem(i));
        }
    }

    @Test
    public void listPlaysTappedTrackAndControlsActOnTheService() throws Exception {
        RecyclerView list = recycler();
        // The sub-playlist row is expanded into its two tracks.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Soft Harp", rowTitle(0));
        assertEquals("Radio Mix Live", rowTitle(3));

        // Row 1 is High Flute; the click starts playback through a service that runSe rvices then
        // runs.
        list.getChildAt(1).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals("High Flute", audio.getCurrentItem().title);
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        // The 3000 ms duration from openScreen is shown as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Next goes from High Flute to the following row, and prev comes back to it.
        click(R.id.next);
        assertEquals("Morning Chime (download)", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("High Flute", audio.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a user drag to 2000 ms, which the
        // screen passes on to the service and shows as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFollowButtonsAndMenusAndAreKeptForTheNextVisit() throws Exception {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The shuffle icon's tint while shuffle is off, used below to show that the tint changes
        // when shuffle is on.
        int offColor = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        RecyclerView list = recycler();
        // With shuffle on, each laid-out row must show the adapter's item at the same position, so
        // the list has been rebound to the new order.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title, rowTitle(i));
        }
        assertNotEquals(offColor, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
        // The first tap from repeat off turns on repeat of the current track.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        // The screen is closed and opened again, so the checked menu items below must come from
        // modes kept across visits.
        controller.pause().stop().destroy();
        open();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
        // The next tap goes on from the kept mode: all tracks -> off.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the track info of a row and returns the info dialog once it shows. */
    Dialog trackInfo(int row) throws Exception {
        contextMenu(row, 6);
        // Dialog 3 is the progress dialog that is shown while the track info is being fetched.
        ProgressDialog fetching = (ProgressDialog) shadowOf(screen).getDialogById(3);
        assertEquals(app.getString(R.string.getting_track_info), shadowOf(fetching).getMessage().toString());
        // showingTrackInfo turns true once the fetched info is shown, which happens off the test
        // thread, so it is polled.
        waitFor(() -> screen.showingTrackInfo);
        // The progress dialog must be gone by the time the info dialog shows.
        assertNull(shadowOf(screen).getDialogById(3));
        return shadowOf(screen).getDialogById(2);
    }

    /**
     * Returns null for a view that is not visible, so assertNull means the field is hidden, not
     * just empty.
     */
    static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Closes the info dialog with OK. */
    void close(Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dismissal that the click posted before the dialog is removed.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every show.
        screen.removeDialog(2);
    }

    @Test
    public void trackInfoOfAnAssetShowsNoTagsAndOfTheLiveStreamItsStatistics() throws Exception {
        Dialog info = trackInfo(0);
        assertEquals("Soft Harp", shown(info, R.id.title_text));
        assertEquals("A short soft harp tone from the app.", shown(info, R.id.description_text));
        // Screen 635 leaves artist, album and year empty and shows stream status for live streams only.
        assertNull(shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.year_text));
        assertNull(shown(info, R.id.shoutcast_text));
        close(info);

        // Row 3 is the live stream; its title is only checked for a prefix, because the shown
        // title may carry more text.
        info = trackInfo(3);
        assertTrue(shown(info, R.id.title_text).startsWith("Radio Mix Live"));
        String status = shown(info, R.id.shoutcast_text);
        // The status is passed as the failure message, so a failing test prints what was shown.
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS)));
    }

    @Test
    public void trackInfoOfUnreachableTracksOpensWithoutDataAndSkipsTheBadStatsPageNextTime() throws Exception {
        // With the server down, neither the remote file nor the stream's stats page can be
        // reached.
        StreamServer.stop();
        Dialog info = trackInfo(2);
        assertEquals("Morning Chime (download)", shown(info, R.id.title_text));
        assertEquals("A remote file from the stream server.", shown(info, R.id.description_text));
        close(info);
        // Closing the dialog clears the flag that trackInfo waits on, so the next call waits for
        // new info.
        assertFalse(screen.showingTrackInfo);

        info = trackInfo(3);
        assertEquals("Radio Mix Live", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        // The screen records the live stream's address as the one whose stats page failed.
        assertEquals("http://localhost:8600/live", screen.lastBadHtml);
        close(info);

        // With the server back, the stream's stats page is not asked for again.
        StreamServer.start();
        // contextMenu and waitFor are used directly here instead of trackInfo, so no check is made
        // on the fetching dialog.
        contextMenu(3, 6);
        waitFor(() -> screen.showingTrackInfo);
        assertNull(shown(shadowOf(screen).getDialogById(2), R.id.shoutcast_text));
    }

    Intent sharedText() {
        // This takes the started activity out of the queue, so each call checks the next share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void shareSendsWhatIsListenedTo() throws Exception {
        // Group 4 on the live stream row shares its title and address.
        contextMenu(3, 4);
        assertEquals("Listening to Radio Mix Live http://localhost:8600/live", sharedText().getStringExtra(Intent.EXTRA_TEXT));
        // Tapping row 0 starts a track, so the toolbar share below uses the service's now-playing
        // text.
        recycler().getChildAt(0).performClick();
        runServices();
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, audio.getNowPlayingText()), sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsAlarmAsksForSettingsAndStorageThenStartsSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // Write-settings access is denied through app ops, so after the confirm dialog the screen
        // must send the user to the system settings page.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(1, 3);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Access is allowed before the result comes back, so the screen's check on return passes
        // and it goes on to ask for storage.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered directly, as the system would after the user grants
        // it.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // Menu entry 3 (alarm) is set as RingtoneManager type 4 (TYPE_ALARM).
        Intent set = shadowOf(app).peekNextStartedService();
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev614087.app999467.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void setAsRefusesALiveStreamAndARingtoneWithoutPhone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 on the live stream row is refused with a toast that names the notification
        // sound.
        contextMenu(3, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // With no phone radio, row 0's menu must not offer any group 1 entry.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().getChildAt(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) assertNotEquals(1, menu.getItem(i).getGroupId());
    }

    @Test
    public void refreshShowsProgressUntilThePlaylistIsExpandedAgain() throws Exception {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The action is performed without runServices, so the expanded progress view can be seen
        // before the refresh work runs.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        runServices();
        // Once the services have run, the view collapses and the list is expanded to six rows
        // again.
        assertFalse(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(6, recycler().getAdapter().getItemCount());
    }

    @Test
    public void gotoCurrentTrackTellsThereIsNone() throws Exception {
        // Nothing has been played in this test, so there is no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheSyncPassResetsADownloadedEntryWhoseFileIsGone() throws Exception {
        String uri = "http://localhost:8600/files/morning_chime.mp3";
        // The entry is marked downloaded even though no file was ever written for it.
        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
        // Cycling the screen through restart and resume sets off a pass that checks cached files,
        // and it runs in the background, so the reset is polled for.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.NONE);
    }
}
