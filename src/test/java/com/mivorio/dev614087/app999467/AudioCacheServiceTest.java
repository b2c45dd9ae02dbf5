/*
 * Tests AudioCacheService end to end against a JDK HttpServer on loopback with three endpoints:
 * /files/ serves 5000 bytes of audio, /page serves HTML, and /slow sends half its body and then
 * blocks on a latch. Robolectric only records the services that get started, so deliver passes
 * each one to the cache service or to one kept instance of each helper service, and collects any
 * other intent. pump repeats idling and delivering until a condition holds or 10 seconds pass.
 * Local broadcasts are recorded in order for the assertions. The static cache registry is cleared
 * in setUp, tearDown and restart.
 */
package com.mivorio.dev614087.app999467;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev614087.app999467.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService with FileDownloader, loader, saver and updater, against an HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name used below.
     */
    static final String X = "com.mivorio.dev614087.app999467.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled with the value 7 in setUp; downloaded files are compared byte by byte against it.
     */
    final byte[] audio = new byte[5000];
    /**
     * slowSent is counted down once /slow has flushed its first 1000 bytes, and slowGo lets that
     * handler send the rest.
     */
    final CountDownLatch slowSent = new CountDownLatch(1), slowGo = new CountDownLatch(1);
    final List<Intent> broadcasts = new ArrayList<>();
    final List<Intent> others = new ArrayList<>(); // started services outside the cache
    /**
     * One instance per helper service type, so repeated starts reach the same instance, as they
     * would on a device.
     */
    final Map<Class<?>, Service> running = new HashMap<>();
    HttpServer server;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * Increases across all deliveries, so every start has a distinct id that a later stopSelf can
     * be matched against.
     */
    int startId;

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
    };

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clearRegistry();
        // A fresh LocalBroadcastManager, as in a new process: Robolectric keeps the singleton between test classes, with
        // the receivers of AudioCacheServices other tests left created (one process has one; they would answer here too).
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        Arrays.fill(audio, (byte) 7);
        // Port 0 makes the system pick a free port; url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, audio.length);
            ex.getResponseBody().write(audio);
            ex.close();
        });
        server.createContext("/page", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes the response chunked, so no content length is sent.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("<html>login</html>".getBytes());
            ex.close();
        });
        server.createContext("/slow", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // It declares 2000 bytes, flushes the first 1000, signals the test and blocks, so a
            // download can be caught halfway.
            ex.sendResponseHeaders(200, 2000);
            OutputStream out = ex.getResponseBody();
            out.write(audio, 0, 1000);
            out.flush();
            slowSent.countDown();
            try { slowGo.await(); } catch (InterruptedException e) { }
            out.write(audio, 0, 1000);
            ex.close();
        });
        // A cached thread pool keeps other requests served while the /slow handler is blocked.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(X + "FileDownloader.broadcast.DOWNLOADING");
        filter.addAction(X + "FileDownloader.broadcast.DOWNLOADED");
        filter.addAction(X + "FileDownloader.broadcast.ERROR");
        for (String a : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(X + "AudioCache.broadcast." + a);
        }
        // An intent's categories must all be listed in the filter, so this lets broadcasts that
        // carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /** Stops the service and starts a new one as a new process would. */
    void restart() throws Exception {
        controller.destroy();
        // One round delivers the services started during destroy before the new instance is built.
        pump(() -> true);
        clearRegistry();
        running.clear();
        broadcasts.clear();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Releases a /slow handler that may still be blocked, so its thread can finish.
        slowGo.countDown();
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        clearRegistry(); // the static maps outlive the test; AudioService looks up audio_cache.dat there
    }

    static void clearRegistry() throws Exception {
        // The private static registry is reset through reflection, so the next service starts with
        // no cache maps.
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Hands a started intent to its service as the system would. */
    void deliver(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (type == AudioCacheService.class) {
            service.onStartCommand(intent, 0, ++startId);
        } else if (Arrays.asList(FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class).contains(type)) {
            Service s = running.get(type);
            if (s == null) {
                // Built on first use and kept in running, so later starts reach the same instance.
                s = (Service) Robolectric.buildService((Class<? extends Service>) type).create().get();
                running.put(type, s);
            }
            s.onStartCommand(intent, 0, ++startId);
        } else {
            // Any other intent, such as an autoplay intent for AudioService, is only recorded.
            others.add(intent);
        }
    }

    void pump(BooleanSupplier until) throws Exception {
        // Gives the whole wait a 10 second deadline.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Delivering can start more services; this loop picks those up too until the queue is
            // empty.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                deliver(next);
            }
            // A second idle runs main-thread work posted by the services that were just delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Brief sleeps give the server and download threads real time to make progress.
            Thread.sleep(10);
        }
    }

    Intent received(String action) {
        // Returns the first match, so when an action recurs the earliest broadcast wins; tests
        // clear broadcasts when they need the newest one.
        for (Intent i : broadcasts) {
            if (i.getAction().equals(X + action)) {
                return i;
            }
        }
        return null;
    }

    List<String> actions() {
        List<String> list = new ArrayList<>();
        for (Intent i : broadcasts) {
            list.add(i.getAction().substring(X.length()));
        }
        return list;
    }

    static List<String> filter(List<String> actions, String prefix) {
        List<String> list = new ArrayList<>();
        for (String a : actions) {
            if (a.startsWith(prefix)) {
                list.add(a);
            }
        }
        return list;
    }

    Intent downloadIntent(String uri, PendingIntent autoplay) {
        Intent intent = new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(X + "extra.FROM_URI", uri);
        // The AUTOPLAY flag is true exactly when a pending intent is given.
        intent.putExtra(X + "extra.AUTOPLAY", autoplay != null);
        if (autoplay != null) {
            intent.putExtra(X + "extra.AUTOPLAY_INTENT", autoplay);
        }
        return intent;
    }

    void download(String uri, PendingIntent autoplay, String until) throws Exception {
        deliver(downloadIntent(uri, autoplay));
        pump(() -> received(until) != null);
    }

    boolean notificationShown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadWithAutoplayThenAlreadyInCache() throws Exception {
        String uri = url("/files/a.mp3");
        Intent play = new Intent(X + "AudioService.action.PLAY").setClassName(app, X + "AudioService");
        // When this pending intent fires, the PLAY intent shows up as a started service, which
        // deliver puts in others.
        deliver(downloadIntent(uri, PendingIntent.getService(app, 1, play, 0)));
        // The notification is up as soon as the download request is delivered, before any pumping.
        assertTrue(notificationShown());
        pump(() -> received("AudioCache.broadcast.DOWNLOADED") != null && !others.isEmpty());

        File file = new File(service.getPath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        CacheItem item = service.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.completed);
        assertEquals(file.getName(), item.completedFilename);
        List<String> order = actions();
        // Exactly one PROGRESS broadcast is sent for the 5000-byte file, between DOWNLOADING and
        // DOWNLOADED.
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED"), filter(order, "FileDownloader."));
        // This prefix picks out the cache's DOWNLOADING, DOWNLOADED and DELETED broadcasts, in the
        // order they were sent.
        assertEquals(Arrays.asList("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED"), filter(order, "AudioCache.broadcast.D"));
        assertEquals(file.getPath(), received("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(1, others.size());
        assertEquals(play.getAction(), others.get(0).getAction());
        assertFalse(notificationShown());

        // Asking again for a uri that is already downloaded answers ALREADY_IN_CACHE and leaves
        // the entry READY.
        download(uri, null, "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(file.getPath(), received("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(CacheState.READY, service.getItem(uri).state);
        assertFalse(notificationShown());
    }

    @Test
    public void htmlPageOr404GivesError() throws Exception {
        // /page answers with HTML, and /missing.mp3 matches no context, so the server answers 404.
        for (String path : new String[] {"/page", "/missing.mp3"}) {
            // Cleared each round, so received finds this round's error.
            broadcasts.clear();
            String uri = url(path);
            download(uri, null, "AudioCache.broadcast.ERROR");
            Intent error = received("AudioCache.broadcast.ERROR");
            String message = error.getStringExtra(X + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(path.equals("/page") ? "text/html" : "404"));
            assertEquals(uri, error.getStringExtra(X + "extra.FILE"));
            assertEquals(CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getPath(uri)).exists());
            assertFalse(notificationShown());
        }
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        String uri = url("/slow"), next = url("/files/b.mp3");
        deliver(downloadIntent(uri, null));
        // Waits until the first half has been sent, so the cancel below comes while the download
        // is in progress.
        pump(() -> slowSent.getCount() == 0);
        deliver(downloadIntent(next, null)); // queued behind the running one, and still downloaded
        service.cancelDownload(uri);
        pump(() -> service.getItem(uri).state == CacheState.CANCELLED);
        // The last start id given out by now; the wait below ends when FileDownloader calls
        // stopSelf with exactly this id.
        int cancelId = startId;
        // Lets /slow finish, so its request ends after the cancel.
        slowGo.countDown();
        FileDownloader downloader = (FileDownloader) running.get(FileDownloader.class);
        pump(() -> shadowOf(downloader).getStopSelfId() == cancelId);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, service.getItem(uri).state);
        assertNull(received("AudioCache.broadcast.ERROR"));
        // The partial file must not be left behind.
        assertFalse(new File(service.getPath(uri)).exists());
        assertEquals(CacheState.DOWNLOADED, service.getItem(next).state);
        assertFalse(notificationShown());
    }

    @Test
    public void downloadEndingAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {
        String uri = url("/slow");
        Intent play = new Intent(X + "AudioService.action.PLAY").setClassName(app, X + "AudioService");
        service.setCacheFile("a.dat");
        deliver(downloadIntent(uri, PendingIntent.getService(app, 2, play, 0)));
        pump(() -> slowSent.getCount() == 0);
        // The cache file is switched while the download is still halfway.
        service.setCacheFile("b.dat");
        slowGo.countDown();
        pump(() -> received("AudioCache.broadcast.DOWNLOADED") != null && !others.isEmpty());
        // The finished download must be recorded in a.dat, the file that was current when it
        // began, with all 2000 bytes on disk.
        AudioCacheMap saved = AudioCacheLoader.read(app, "a.dat");
        assertEquals(CacheState.DOWNLOADED, saved.getState(uri));
        assertTrue(saved.isCached(uri));
        assertEquals(2000, new File(saved.getPath(uri)).length());
        assertFalse(service.contains(uri));
        assertEquals(1, others.size());
        assertFalse(notificationShown());
    }

    @Test
    public void downloadFailingAfterTheCacheFileChangedEndsTheNotification() throws Exception {
        service.setCacheFile("a.dat");
        deliver(downloadIntent(url("/missing.mp3"), null));
        // The error arrives after the switch, yet the notification must still be removed.
        service.setCacheFile("b.dat");
        pump(() -> received("FileDownloader.broadcast.ERROR") != null);
        assertFalse(notificationShown());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = url("/files/b.mp3");
        download(uri, null, "AudioCache.broadcast.DOWNLOADED");
        // No autoplay was asked for, so nothing outside the cache was started.
        assertTrue(others.isEmpty());
        String path = service.getPath(uri);
        assertTrue(new File(path).exists());

        Intent delete = new Intent(X + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(X + "extra.FROM_URI", uri);
        deliver(delete);
        pump(() -> received("AudioCache.broadcast.DELETED") != null);
        assertEquals(path, received("AudioCache.broadcast.DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // After the delete the entry stays in the map, but as READY and not cached.
        assertEquals(CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void saveCacheThenLoadCacheInAFreshService() throws Exception {
        String a = url("/files/a.mp3"), b = url("/files/b.mp3");
        service.setCacheFile("audio_cache.dat");
        download(a, null, "AudioCache.broadcast.SAVED"); // saved once the download ends
        // Cleared so that the SAVED awaited below comes from the explicit save.
        broadcasts.clear();
        // The paused progress of b is set only in memory, so it reaches disk only through the save
        // that follows.
        service.setProgress(b, 1234, CacheState.PAUSED);
        Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        deliver(save);
        pump(() -> received("AudioCache.broadcast.SAVED") != null);
        CacheItem savedA = service.getItem(a);

        restart();
        // Setting the cache file on the fresh service loads it and broadcasts LOADED.
        service.setCacheFile("audio_cache.dat");
        pump(() -> received("AudioCache.broadcast.LOADED") != null);
        broadcasts.clear();
        // An explicit LOAD_CACHE after that reads the file again, so the entries below must be new
        // objects holding the same values.
        Intent load = new Intent(X + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(X + "extra.FILENAME", "audio_cache.dat");
        deliver(load);
        pump(() -> received("AudioCache.broadcast.LOADED") != null);
        CacheItem loadedA = service.getItem(a), loadedB = service.getItem(b);
        assertNotSame(savedA, loadedA);
        assertEquals(CacheState.DOWNLOADED, loadedA.state);
        assertTrue(loadedA.completed);
        assertEquals(savedA.completedFilename, loadedA.completedFilename);
        assertTrue(new File(service.getPath(a)).exists());
        assertEquals(CacheState.PAUSED, loadedB.state);
        assertEquals(1234, loadedB.progress);
        assertFalse(loadedB.completed);
    }

    @Test
    public void setCacheFileAndMergeCacheTakeInAScreensCacheFile() throws Exception {
        String a = url("/files/a.mp3"), b = url("/files/b.mp3");
        service.setCacheFile("Audio556594_cache.dat");
        service.setProgress(a, 77, CacheState.STOPPED);
        Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        deliver(save);
        pump(() -> received("AudioCache.broadcast.SAVED") != null);
        // getFileStreamPath names the file in the app's private files directory, where the save
        // wrote it.
        File screenFile = app.getFileStreamPath("Audio556594_cache.dat");
        assertTrue(screenFile.exists());

        restart();
        service.setCacheFile("audio_cache.dat");
        // b exists only in the new service's own map, so it must survive the merge.
        service.setState(b, CacheState.PAUSED);
        service.mergeCache("Audio556594_cache.dat");
        // The merge is finished once LOADED arrives and the screen's file has been deleted.
        pump(() -> received("AudioCache.broadcast.LOADED") != null && !screenFile.exists());
        assertEquals("Audio556594_cache.dat", received("AudioCache.broadcast.LOADED").getStringExtra(X + "extra.FILENAME"));
        assertEquals(CacheState.STOPPED, service.getItem(a).state);
        assertEquals(77, service.getItem(a).progress);
        assertEquals(CacheState.PAUSED, service.getItem(b).state);
        // The merged entries are registered under audio_cache.dat, and the merged file has no
        // registered map of its own.
        assertTrue(AudioCacheService.getRegisteredCache("audio_cache.dat").contains(a));
        assertNull(AudioCacheService.getRegisteredCache("Audio556594_cache.dat"));
        service.mergeCache("Audio556594_cache.dat"); // merged once: not requested again
        assertNull(shadowOf(app).getNextStartedService());
    }
}
