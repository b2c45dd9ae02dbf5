/*
 * Drives Audio556594 end to end under Robolectric. Each test opens the screen from MainActivity's
 * list, with real AudioService and AudioCacheService instances returned as the binders of
 * bindService. Started services do not run by themselves here, so runServices replays each started
 * intent on the matching service, and waitFor idles the main looper until background work shows.
 * Tests then check rows, controls, menus, dialogs and the intents sent. closeScreen tears down in
 * an order that lets the screen's closing intents still reach the services.
 */
package com.mivorio.dev614087.app999467;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio556594's jobs, run on the screen as the main screen opens it, with the app's services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio556594Test {
    static final String PLAY = "com.mivorio.dev614087.app999467.audio.action.PLAY";
    Application app;
    AudioService audio;
    AudioCacheService cache;
    ServiceController<AudioService> audioController;
    ServiceController<AudioCacheService> cacheController;
    ActivityController<Audio556594> controller;
    Audio556594 screen;
    Intent audioBind;
    Intent cacheBind;

    @BeforeClass
    public static void startServer() throws Exception {
        StreamServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StreamServer.stop();
    }

    @Before
    public void openScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a duration of 3000 ms with no preparation delay, which the
        // first test sees as a total time of 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        audioBind = new Intent("com.mivorio.dev614087.app999467.audio.action.START", null, app, AudioService.class);
        // Registering the service's own binder for this intent makes the screen's bindService
        // connect to the same AudioService instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind, audioBind.getComponent(), audio.onBind(audioBind));
        cacheBind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cache.onBind(cacheBind));
        // The screen opens last, after both bindings are registered, so its binds find them.
        screen = open();
    }

    @After
    public void closeScreen() throws Exception {
        // The screen closes first. runServices then delivers the intents it sent on the way out,
        // before the services themselves are destroyed.
        controller.pause().stop().destroy();
        runServices();
        audioController.destroy();
        cacheController.destroy();
        // Clears DataSource's settings, such as the descriptor transform one test installs, so
        // they do not carry over into the next test.
        DataSource.reset();
    }

    /** Starts the main screen and taps this screen's row, as a user does. */
    Audio556594 open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.screen_list);
        String title = app.getString(R.string.Audio556594_activity_title);
        // Every row whose text equals the title is clicked. MainActivity then starts the screen,
        // and getNextStartedActivity returns that intent.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.contentEquals(((TextView) list.getChildAt(i)).getText())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // Building the screen from that intent opens it exactly as the main screen asked for it.
        controller = Robolectric.buildActivity(Audio556594.class, shadowOf(main).getNextStartedActivity()).setup();
        Audio556594 opened = controller.get();
        runServices();
        // The playlist loads through the services, so rows appear only after some looper passes.
        waitFor(() -> recycler(opened).getChildCount() > 0);
        return opened;
    }

    /** Runs every service the app started, as Android would, until none is left. */
    void runServices() throws Exception {
        // The cap of 100 rounds stops the loop if services keep starting one another. n also
        // serves as the start id.
        for (int n = 0; n < 100; n++) {
            // Idling first lets posted work start its services before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            // Robolectric lists bindService's intents with the started ones
            if (intent.filterEquals(audioBind) || intent.filterEquals(cacheBind)) continue;
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, n);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, n);
            } else {
                // Any other service is treated as an IntentService. It is created with the intent,
                // and its protected onHandleIntent is called by reflection on this thread, so its
                // work finishes before the loop goes on.
                IntentService service = (IntentService) Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create().get();
                Method handle = Class.forName(name).getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 200 rounds of idling plus a 25 ms sleep, about 5 s in all, let background threads
        // finish. The final assertTrue fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    static RecyclerView recycler(Audio556594 screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // A measure and layout pass at 480x800 makes the RecyclerView create its child rows, so
        // getChildAt finds them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    void menu(int id) throws Exception {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // performIdentifierAction runs the item as a tap on it would, and runServices then runs
        // whatever the item started.
        toolbar.getMenu().performIdentifierAction(id, 0);
        runServices();
    }

    /** Long-presses a row and picks the context menu entry of the group. */
    void contextMenu(int row, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the builder through the row's context menu listener,
        // PlaylistAdapter's RowHolder, which passes on the row's position.
        recycler(screen).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Every entry of the group is selected through the screen's own handler, as a user's
            // pick would be.
            if (menu.getItem(i).getGroupId() == group) screen.onContextItemSelected(menu.getItem(i));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The track info dialog (2) once its fetch ended. */
    View trackInfo() throws Exception {
        // Waiting for the title view as well as a showing dialog makes sure the dialog's content
        // is there before the test reads it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** Closes the info dialog with OK. Robolectric's showDialog prepares a managed dialog only when it creates it
     * (Android prepares it on every show), so the closed dialog is removed to have the next one prepared. */
    void closeTrackInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
    }

    static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // Hidden views read as empty, so tests can assert that a field was left out.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    static int tint(View view) {
        // The tint is read back from the PorterDuff colour filter set on the indicator image.
        return ((android.graphics.PorterDuffColorFilter) ((android.widget.ImageView) view).getColorFilter()).getColor();
    }

    @Test
    public void listPlaysTappedTrackAndControlsActOnTheService() throws Exception {
        RecyclerView list = recycler(screen);
        assertEquals("Morning Chime", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // Six rows, one per playlist track.
        assertEquals(6, list.getAdapter().getItemCount());

        // Tapping row 1 goes through the adapter's item listener, and the service then starts
        // playing that track.
        list.getChildAt(1).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals("Evening Bells", audio.getCurrentItem().title);
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        // This comes from the 3000 ms duration set in openScreen.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // next and prev follow the playlist order: from row 1 to row 2 and back to row 1.
        click(R.id.next);
        assertEquals("Low Drum (download)", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Evening Bells", audio.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser true makes the screen seek the service, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatCycleShowInTheMenuAndSurviveARestart() throws Exception {
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The off tint is captured first so both indicators can be compared with it later.
        int offColor = tint(shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        RecyclerView list = recycler(screen);
        // After shuffling, each row still matches the adapter's item at its position, so the list
        // has redrawn to the playlist's new order.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i)).title,
                    ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        int onColor = tint(shuffle);
        assertNotEquals(offColor, onColor);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(offColor, tint(shuffle));

        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Repeat cycles through single track, all tracks and off, with one toast per step.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(onColor, tint(repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(offColor, tint(repeat));

        // The menu entries set the same modes as the indicators do.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(onColor, tint(shuffle));

        // Only the screen is destroyed. The reopened screen must show both modes in its menu
        // checks and in its indicator tints.
        controller.pause().stop().destroy();
        screen = open();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Called directly so the menu's check marks are refreshed from the current modes.
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(toolbar.getMenu().findItem(R.id.repeat_mode_off).isChecked());
        assertEquals(onColor, tint(screen.findViewById(R.id.indicator_shuffle)));
        assertEquals(onColor, tint(screen.findViewById(R.id.indicator_repeat)));
    }

    @Test
    public void trackInfoShowsAssetTagsStreamStatisticsOrJustTheTitle() throws Exception {
        // Robolectric names an asset's descriptor by its offset; the tags belong to the first asset track
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chime Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Group 6 opens the track info dialog; row 0 is the first asset track.
        contextMenu(0, 6);
        View info = trackInfo();
        assertEquals("Morning Chime", text(info, R.id.title_text));
        assertEquals("Chime Band", text(info, R.id.artist_text));
        assertEquals("Mornings", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        closeTrackInfo();

        // A listener of the live stream shows in its statistics
        java.io.InputStream listener = new java.net.URL("http://localhost:8600/live").openStream();
        // Reading a byte makes sure the listener is connected before the statistics are fetched.
        assertTrue(listener.read() >= 0);
        contextMenu(3, 6);
        info = trackInfo();
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).startsWith("Morning Music Live"));
        assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 32 kbps",
                text(info, R.id.shoutcast_text));
        listener.close();
        closeTrackInfo();

        // Making the retriever throw for the download's URL sends ShoutcastMetadataTask into its
        // RuntimeException branch, so only the title shows.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8600/files/low_drum.mp3", new java.util.HashMap<>()),
                new IllegalArgumentException("unreadable"));
        contextMenu(2, 6);
        info = trackInfo();
        assertEquals("Low Drum (download)", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.artist_text));
        assertEquals("", text(info, R.id.shoutcast_text));
    }

    @Test
    public void streamWhoseStatisticsFailOpensWithItsTitleAndIsSkippedNextTime() throws Exception {
        // With the server down, the statistics fetch fails as unreachable.
        StreamServer.stop();
        contextMenu(3, 6);
        View info = trackInfo();
        assertEquals("Morning Music Live", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        // The failing stream's URI is recorded in lastBadHtml.
        assertEquals("http://localhost:8600/live", screen.lastBadHtml);
        closeTrackInfo();

        StreamServer.start();
        // Even with the server back, the second open shows no statistics, so the recorded stream
        // is not fetched again.
        contextMenu(3, 6);
        info = trackInfo();
        assertEquals("Morning Music Live", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
    }

    @Test
    public void cacheServiceIsBoundWhileStartedAndItsSyncPassStopsStalePlayingStates() throws Exception {
        String uri = "http://localhost:8600/files/low_drum.mp3";
        // A PLAYING entry while nothing plays is the stale state that the screen's start must
        // clear.
        cache.setState(uri, CacheItem.CacheState.PLAYING);
        controller.pause().stop();
        // Restarting the screen binds the cache service again, which runs its sync pass.
        controller.start();
        waitFor(() -> cache.getItem(uri).state == CacheItem.CacheState.STOPPED);
    }

    @Test
    public void shareFromMenuAndContextMenuSendsListeningTo() throws Exception {
        menu(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The toolbar share names only the track's title, while the context share of row 2 below
        // also adds the track's URI.
        assertEquals("Listening to Morning Chime", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 of row 2's context menu shares that row's track.
        contextMenu(2, 4);
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Low Drum (download) http://localhost:8600/files/low_drum.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsSoundAsksForPermissionsFirstThenStartsSetRingtoneService() throws Exception {
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS denied, the screen asks first with a dialog.
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        contextMenu(0, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system screen for granting write-settings access.
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        // With settings access allowed, the next missing permission is external storage, which is
        // requested at runtime.
        contextMenu(1, 2);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, 2);
        // peek leaves the intent queued, so runServices still runs SetRingtoneService.
        Intent set = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Evening Bells", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        runServices();
        // A non-null default notification sound shows that the service reached RingtoneManager
        // with the notification type.
        assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(app, android.media.RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refreshReexpandsWithProgressAndGotoCurrentTrackToasts() throws Exception {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Called directly rather than through menu(), so the expanded state can be seen before the
        // services run.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Intent expand = shadowOf(app).peekNextStartedService();
        // Refresh sends the playlist manager's EXPAND action.
        assertEquals("com.mivorio.dev614087.app999467.Audio556594.PlaylistManager.action.EXPAND", expand.getAction());
        runServices();
        // Once the expansion finishes, the progress view collapses and the six rows are back.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, recycler(screen).getAdapter().getItemCount());

        menu(R.id.goto_current_track);
        // Nothing has been played yet, so there is no current track to go to.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }
}
