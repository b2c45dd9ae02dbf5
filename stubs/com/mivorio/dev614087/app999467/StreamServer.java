// Stand-in for the internet radio / podcast server the audio screens' remote tracks name (a
// SHOUTcast-style server): a small local HTTP server on http://localhost:8600 for runs and tests.
//   /files/<name>            an audio file of src/main/assets/audio
//   /playlists/<name>.m3u    an M3U sub-playlist of stubs/playlists (entries are /files/... URLs)
//   /live                    an endless live MP3 stream: the audio files' frames in turn, at their bitrate
//   /7.html                  SHOUTcast statistics of /live, from its real listeners:
//                            current,status,peak,max,unique,bitrate,song title
// Started by LaunchApp (the start command) and by the tests that need it; stop() frees the port.
package com.mivorio.dev614087.app999467;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StreamServer {
    public static final int PORT = 8600;
    /** Listeners /live takes at once. */
    static final int MAX_LISTENERS = 32;

    private static HttpServer server;

    private static final File filesDir = new File("src/main/assets/audio");
    private static final File playlistsDir = new File("stubs/playlists");

    private static int currentListeners;
    private static int peakListeners;
    private static final Set<String> uniqueListeners = new HashSet<>();
    private static int bitrate;
    private static String songTitle = "";

    /** Starts the server unless it runs already. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StreamServer");
            thread.setDaemon(true);
            return thread;
        }));
        File[] files = streamFiles();
        if (files.length > 0) bitrate = kbps(frames(files[0]));
        server.createContext("/files/", exchange -> sendFile(exchange, new File(filesDir, name(exchange, "/files/")), "audio/mpeg"));
        server.createContext("/playlists/", exchange -> sendFile(exchange, new File(playlistsDir, name(exchange, "/playlists/")), "audio/x-mpegurl"));
        server.createContext("/live", StreamServer::sendLive);
        server.createContext("/7.html", StreamServer::sendStatistics);
        server.start();
    }

    /** Stops the server and forgets its listeners. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        currentListeners = 0;
        peakListeners = 0;
        uniqueListeners.clear();
    }

    private static String name(HttpExchange exchange, String prefix) {
        return exchange.getRequestURI().getPath().substring(prefix.length());
    }

    private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (!file.isFile() || file.getName().startsWith(".")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendStatistics(HttpExchange exchange) throws IOException {
        String line;
        synchronized (StreamServer.class) {
            line = currentListeners + "," + (streamFiles().length > 0 ? 1 : 0) + "," + peakListeners + ","
                    + MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate + "," + songTitle;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Plays the audio files in turn, forever, until the listener goes away. */
    private static void sendLive(HttpExchange exchange) throws IOException {
        File[] files = streamFiles();
        synchronized (StreamServer.class) {
            if (files.length == 0 || currentListeners >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Only a Content-Type header is sent, with no icy-* headers and no metadata in the
            // stream, unlike a real radio server, which can send titles in the stream when the
            // client asks; here the title is visible only through /7.html.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Each /live connection plays the files from the first on its own, unlike a real radio
            // server, which relays one shared source to all listeners; songTitle and bitrate
            // follow whichever connection changed track last.
            for (int i = 0; ; i = (i + 1) % files.length) {
                byte[] frames = frames(files[i]);
                int kbps = kbps(frames);
                synchronized (StreamServer.class) {
                    bitrate = kbps;
                    songTitle = files[i].getName().replaceFirst("\\.mp3$", "");
                }
                // One second of audio per second
                int perSecond = kbps * 1000 / 8;
                for (int offset = 0; offset < frames.length; offset += perSecond) {
                    out.write(frames, offset, Math.min(perSecond, frames.length - offset));
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away
        } finally {
            synchronized (StreamServer.class) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private static File[] streamFiles() {
        File[] files = filesDir.listFiles((dir, name) -> name.endsWith(".mp3"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** The MP3 frames of a file: without its ID3v2 header and ID3v1 trailer. */
    private static byte[] frames(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        int start = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            start = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
        }
        int end = data.length;
        if (end - 128 >= start && data[end - 128] == 'T' && data[end - 127] == 'A' && data[end - 126] == 'G') end -= 128;
        return Arrays.copyOfRange(data, start, end);
    }

    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** The bitrate in the first MPEG layer III frame header. */
    private static int kbps(byte[] frames) {
        for (int i = 0; i + 2 < frames.length; i++) {
            if ((frames[i] & 0xFF) == 0xFF && (frames[i + 1] & 0xE0) == 0xE0 && (frames[i + 1] & 0x06) == 0x02) {
                int index = (frames[i + 2] & 0xF0) >> 4;
                if (index == 0 || index == 15) continue;
                boolean mpeg1 = (frames[i + 1] & 0x18) == 0x18;
                return (mpeg1 ? MPEG1_LAYER3_KBPS : MPEG2_LAYER3_KBPS)[index];
            }
        }
        return 128;
    }
}
