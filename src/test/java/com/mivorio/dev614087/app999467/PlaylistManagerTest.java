/*
 * Runs each of the seven Audio<id>_PlaylistManager services through expand, save, load and cancel,
 * once per id. The manager class is found by name and created as a Robolectric service. Its
 * onHandleIntent is invoked reflectively on the calling thread, or on a worker thread for the
 * cancel case, so each job finishes before the assertions. Broadcasts reach a
 * LocalBroadcastManager receiver only when the main looper idles, so handle() idles after every
 * job. M3uServer answers the sub-playlist download on port 8600, which is why StreamServer is
 * stopped first.
 */
package com.mivorio.dev614087.app999467;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The seven playlist managers' jobs, each started with the intents the screens send.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names share one prefix for all managers, while actions and broadcasts use the per-id
     * prefix.
     */
    private static final String EXTRA = "com.mivorio.dev614087.app999467.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        // Each id becomes one parameterized run named after it.
        for (String id : new String[]{"556594", "556602", "556617", "556623", "556635", "556646", "556660"}) {
            list.add(new Object[]{id});
        }
        return list;
    }

    private final String id;
    private final String prefix;
    private final String file;
    private Application app;
    private IntentService manager;
    private final List<Intent> received = new ArrayList<>();
    private M3uServer server;

    public PlaylistManagerTest(String id) {
        this.id = id;
        prefix = "com.mivorio.dev614087.app999467.Audio" + id + ".PlaylistManager.";
        // The file name the managers save to and load from, relative to the app's files directory.
        file = "Audio" + id + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StreamServer.stop(); // this test's own server takes the port, to hold a download while a cancel arrives
        // Port 8600 is the port the sub-playlist URLs point at.
        server = new M3uServer(8600);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Every category on an intent must appear in the filter, so adding DEFAULT lets broadcasts
        // carrying CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager posts delivery to the main looper, so this runs only when
                // the looper idles.
                received.add(intent);
            }
        }, filter);
        // Only created: intents are passed to onHandleIntent directly rather than queued on the
        // IntentService's own thread.
        manager = (IntentService) Robolectric.buildService(managerClass()).create().get();
    }

    @After
    public void tearDown() throws IOException {
        // Closing frees port 8600 for the next parameter's server.
        server.stop();
    }

    @Test
    public void expandSavesThenLoadGivesTheSameTracks() throws Exception {
        // A PLAY of the sixth track waits in AudioService for this playlist: the expansion hands it over.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Intent play = new Intent(AudioServiceTest.P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(AudioServiceTest.P + "extra.TRACK_INDEX", 5);
        play.putExtra(AudioServiceTest.P + "extra.PLAYLIST_ID", "Audio" + id + "/playlist");
        // The PLAY carries a LOAD with max age 0 as a PendingIntent.
        play.putExtra(AudioServiceTest.P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, loadIntent(0L), PendingIntent.FLAG_IMMUTABLE));
        // The PLAY is delivered before any playlist exists, so it waits in AudioService.
        AudioService audio = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1).get();

        Playlist expanded = expand();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), receivedActions());
        assertTrue(new File(app.getFilesDir(), file).exists());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(6, expanded.size());
        // The same object, not a copy, reaches AudioService, and index 5 (the sixth track) comes
        // from the waiting PLAY.
        assertSame(expanded, audio.getPlaylist());
        assertEquals(5, expanded.getCurrentIndex());

        received.clear();
        // createLoadIntent is a static factory on the manager, called reflectively with a context
        // and the file name.
        handle((Intent) managerMethod("createLoadIntent", Context.class, String.class).invoke(null, app, file));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), receivedActions());
        Playlist loaded = current();
        // The loaded list matches by content and order; the status moves from SAVED after saving
        // to FRESH after loading.
        assertTrue(loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadOfMissingOrStaleFileIsNotLoaded() throws Exception {
        // 86400000 ms is 24 hours; with no file yet the load reports NOT_FOUND.
        handle(loadIntent(86400000L));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);

        expand();
        File saved = new File(app.getFilesDir(), file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // 90000000 ms is 25 hours, one hour past the 24-hour limit, so the next load reports
        // STALE.
        json.put("savedAt", System.currentTimeMillis() - 90000000L);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        received.clear();
        handle(loadIntent(86400000L));
        assertNotLoaded(PlaylistStatus.STALE);
    }

    @Test
    public void cancelEndsLoadAndRunningExpansion() throws Exception {
        Intent cancel = new Intent(prefix + "action.CANCEL", null, app, managerClass());
        // The expansion waits in the sub-playlist download while the cancel arrives.
        server.hold = new CountDownLatch(1);
        setCurrent();
        // The expansion runs on its own thread because it blocks in the download while the test
        // thread sends the cancel.
        Thread worker = new Thread(() -> onHandleIntent(expandIntent()));
        worker.start();
        // Waiting for the request makes sure the cancel arrives during the download, not before
        // it.
        assertTrue(server.requested.await(10, TimeUnit.SECONDS));
        // The cancel goes through onStartCommand, the normal start path, while onHandleIntent is
        // still blocked.
        manager.onStartCommand(cancel, 0, 2);
        server.hold.countDown();
        worker.join(10000);
        // Delivers the broadcasts posted by the worker thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, errorStatus());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        received.clear();
        // A LOAD after the cancel is also cancelled, and no file was saved because the expansion
        // stopped before saving.
        handle(loadIntent(0L));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, errorStatus());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertFalse(new File(app.getFilesDir(), file).exists());
    }

    private Playlist expand() throws Exception {
        setCurrent();
        handle(expandIntent());
        return current();
    }

    /** As the screens do: an empty playlist under the screen's key becomes the current one. */
    private void setCurrent() throws Exception {
        // Constructed with null id and name; key and owner are set directly, and build gives the
        // empty playlist the manager stores as current.
        Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(null, null);
        screen.key = "Audio" + id + "/playlist";
        screen.ownerClassName = AudioServiceTest.P + "Audio" + id;
        managerMethod("setCurrentPlaylist", Playlist.class).invoke(null, screen.build());
    }

    private Intent expandIntent() {
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, managerClass());
        // Resource ids of the arrays Audio<id>_track_files, _titles, _descriptions and _types;
        // getIdentifier gives 0 for a missing array.
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        intent.putExtra(EXTRA + "FILENAME", file);
        // Saving right after expanding is what makes PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(long maxAge) {
        Intent intent = new Intent(prefix + "action.LOAD", null, app, managerClass());
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private void assertNotLoaded(PlaylistStatus expected) throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), receivedActions());
        // NOT_LOADED carries the status name as a string extra.
        assertEquals(expected.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(expected, status());
    }

    private PlaylistStatus errorStatus() {
        // Only the first broadcast is checked; it must be ERROR and carry the status name.
        assertEquals("ERROR", receivedActions().get(0));
        return PlaylistStatus.valueOf(received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    private void handle(Intent intent) {
        onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void onHandleIntent(Intent intent) {
        // Reflection failures and exceptions thrown inside onHandleIntent become an
        // AssertionError, so they fail the run and the worker lambda needs no checked exceptions.
        try {
            managerMethod("onHandleIntent", Intent.class).invoke(manager, intent);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<String> receivedActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Strips the per-id broadcast prefix so the lists compare to bare names such as
            // PLAYLIST_SAVED.
            actions.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        return actions;
    }

    private int array(String kind) {
        return app.getResources().getIdentifier("Audio" + id + "_track_" + kind, "array", app.getPackageName());
    }

    @SuppressWarnings("unchecked")
    private Class<? extends IntentService> managerClass() {
        try {
            // Built from this class's package: for id 556594 the name ends in
            // .Audio556594_PlaylistManager.
            return (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + ".Audio" + id + "_PlaylistManager");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Method managerMethod(String name, Class<?>... types) throws Exception {
        Method method = managerClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }

    private Playlist current() throws Exception {
        return (Playlist) managerMethod("getCurrentPlaylist").invoke(null);
    }

    /** The status as the manager's own static status method (readStatus or getStatus) reads it. */
    private PlaylistStatus status() throws Exception {
        // getDeclaredMethods has no fixed order, so this relies on each manager having exactly one
        // static method returning PlaylistStatus, taking one context argument.
        for (Method method : managerClass().getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == PlaylistStatus.class) {
                method.setAccessible(true);
                return (PlaylistStatus) method.invoke(null, (ContextWrapper) app);
            }
        }
        throw new AssertionError("no status method");
    }

    /** Serves the screens' sub-playlist on localhost:8600; with hold set, answers only once it opens. */
    static class M3uServer implements Runnable {
        /**
         * Counted down on the first request; later requests leave it at zero.
         */
        final CountDownLatch requested = new CountDownLatch(1);
        /**
         * Volatile because the test thread sets it and the server thread reads it.
         */
        volatile CountDownLatch hold;
        private final ServerSocket socket;

        M3uServer(int port) throws IOException {
            socket = new ServerSocket();
            // Reuse lets a new server bind the port just closed by the previous run.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            Thread thread = new Thread(this);
            // Daemon, so a thread blocked in accept does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void run() {
            // stop() closes the socket; the blocked accept then throws, the exception is caught
            // and the loop ends.
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                    // From a request line like "GET /playlists/tiny_tones.m3u HTTP/1.1", index 1
                    // is the path. A closed connection gives a null line, and the resulting
                    // exception is caught below.
                    String path = in.readLine().split(" ")[1];
                    requested.countDown();
                    if (hold != null) {
                        // Waits at most 10 s, then answers anyway.
                        hold.await(10, TimeUnit.SECONDS);
                    }
                    // Only this path has content: one absolute entry and one relative entry. Every
                    // other path, the track files included, gets a 404 with an empty body.
                    String body = "/playlists/tiny_tones.m3u".equals(path)
                            ? "#EXTM3U\n#EXTINF:3,Soft Harp\nhttp://localhost:8600/files/soft_harp.mp3\n"
                            + "#EXTINF:3,High Flute\n/files/high_flute.mp3\n" : null;
                    String head = body != null ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found";
                    byte[] bytes = (body != null ? body : "").getBytes("UTF-8");
                    OutputStream out = client.getOutputStream();
                    // An HTTP/1.0 reply with Content-Length; the connection closes when the try
                    // block ends.
                    out.write((head + "\r\nContent-Type: audio/x-mpegurl\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes("UTF-8"));
                    out.write(bytes);
                    out.flush();
                } catch (IOException | InterruptedException | RuntimeException e) {
                    // closed, or a bad request: the next accept decides
                }
            }
        }

        void stop() throws IOException {
            socket.close();
        }
    }
}
