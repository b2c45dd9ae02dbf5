/*
 * Runs once for each of five screen classes, opening the screen from MainActivity's list and
 * checking its list, playback and track info. Robolectric only records the services a screen
 * starts, so runStartedServices feeds those intents by hand: playlist managers run synchronously
 * and AudioService gets onStartCommand. The test's AudioService instance is the one bindService
 * returns, so the screen and the test share it. Resources and files are looked up by the screen
 * name as a prefix. Track info dialogs and toasts are waited for by polling the looper with short
 * sleeps.
 */
package com.mivorio.dev614087.app999467;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * The five screens (602, 617, 623, 646, 660), each opened from the main
 * screen: its list through its own manager, a tapped track playing, track info through its own
 * callbacks. Rows: 0 an asset, 2 a remote file, 3 the live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FiveScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each name is both the test label and the prefix of the screen's resources and files.
        return Arrays.asList(new Object[][]{{"Audio556602"}, {"Audio556617"}, {"Audio556623"}, {"Audio556646"}, {"Audio556660"}});
    }

    private final String screen;
    private Application app;
    private AudioService audioService;
    private Activity activity;
    private ActivityController<? extends Activity> controller;

    public FiveScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server must run before the screen opens so row 3's stream statistics can be fetched;
        // one test stops it to force a failure.
        StreamServer.start();
        // The audio service the screens bind to, and a media player that can prepare any source
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for AudioService receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
        // Every source lasts 3000 ms and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // The main screen opens the screen whose title its row shows
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.screen_list);
        String title = app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            // A click on the row whose text equals the screen's title makes MainActivity start
            // that screen; the intent is recorded, not launched.
            if (title.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        // Lets the screen's manager load the list and broadcast it before any test reads rows.
        runStartedServices();
    }

    @After
    public void tearDown() {
        // A stopped screen leaves its manager's broadcasts and the audio service alone
        controller.pause().stop().destroy();
        StreamServer.stop();
    }

    @Test
    public void listComesThroughItsManager() {
        // Expected titles come from the "<screen>_track_titles" array; the manager also writes
        // "<screen>_playlist.json".
        String[] titles = array("track_titles");
        assertEquals(titles[0], rowTitle(0));
        assertEquals(titles[3], rowTitle(3));
        assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());
    }

    @Test
    public void tappedTrackPlays() throws Exception {
        // A click on the remote-file row should send PLAY, which runStartedServices delivers to
        // the shared audio service.
        row(2).performClick();
        runStartedServices();
        assertTrue(audioService.isPlaying());
        assertEquals(array("track_titles")[2], audioService.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTagsStatsTitleAloneOrToast() throws Exception {
        // A remote file's tags, as the platform's retriever reads them
        String file = array("track_files")[2];
        // Metadata is keyed by the same data source the retriever will be given for this file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Test Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tiny Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog info = trackInfo(2);
        assertEquals(array("track_titles")[2], text(info, R.id.title_text));
        assertEquals("Mivorio Test Ensemble", text(info, R.id.artist_text));
        assertEquals("Tiny Tones", text(info, R.id.album_text));

        // The live stream's statistics from the stream server
        info = trackInfo(3);
        // The stream's title is checked with startsWith, since the shown text may carry more after
        // it.
        assertTrue(text(info, R.id.title_text).startsWith(array("track_titles")[3]));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));

        // Statistics that can't be fetched: a toast
        StreamServer.stop();
        // With the server down, the statistics request fails and a toast appears instead of a
        // dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), waitForToast(3));

        // That stream again: the title alone
        info = trackInfo(3);
        assertEquals(array("track_titles")[3], text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_" + name, "array", app.getPackageName()));
    }

    /**
     * Hands the services the screen has started their intents: the playlist manager its jobs (and
     * so the screen its broadcasts), the audio service its PLAY.
     */
    private void runStartedServices() throws Exception {
        idle();
        // Idles after each intent, because the work it posts can start more services. The loop
        // ends when none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else {
                Service manager = Robolectric.buildService(type, intent).create().get();
                // onHandleIntent is protected in IntentService, so it is called through
                // reflection; every started service other than AudioService is treated as an
                // IntentService.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
        }
    }

    private View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 2000 makes the RecyclerView bind rows. Without it,
        // findViewByPosition returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Opens the row's context menu (as a long press does), picks "track info" and waits for the dialog.
     */
    private Dialog trackInfo(int position) throws Exception {
        openTrackInfo(position);
        // Polls up to 200 times at 25 ms each, about five seconds.
        for (int i = 0; i < 200; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a dialog holding title_text counts as the track info dialog.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) return dialog;
            idle();
            Thread.sleep(25);
        }
        throw new AssertionError("no track info dialog");
    }

    private void openTrackInfo(int position) {
        // The dialog of the last track info is closed first, with its OK button. Robolectric's
        // showDialog prepares a dialog only when it creates it: the closed one is removed.
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown instanceof AlertDialog && shown.isShowing()) ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Removing managed dialog 2 makes the next request create it again, so it shows the new
        // row's info.
        activity.removeDialog(2);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        // The menu item whose id equals the row position must be the track info entry.
        MenuItem item = menu.findItem(position);
        assertEquals(app.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
        activity.onContextItemSelected(item);
    }

    private String waitForToast(int position) throws Exception {
        // Clears earlier toasts so only one raised by this request is returned.
        ShadowToast.reset();
        openTrackInfo(position);
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
            Thread.sleep(25);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
