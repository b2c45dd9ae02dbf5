/*
 * doInBackground builds the statistics page address from the stream's scheme and authority,
 * fetches it with ten-second timeouts and parses it into a DownloadResult. On failure it returns
 * null and leaves a code in errorCode. onPostExecute then turns null into onError followed by an
 * empty result, so onStatsResult is called exactly once per run.
 */
package com.mivorio.dev614087.app999467;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the statistics of a live stream from the /7.html page of its server. The page body is
 * one line "current,status,peak,max,unique,bitrate,song title".
 */
public class ShoutcastStatsTask extends MetadataTask<String, DownloadResult> {

    /**
     * Called on the main thread. On failure onError comes first, with the stream URI and the code
     * (-1 page unreachable, -3 not a statistics page, or the server's HTTP error status), then
     * onStatsResult with DownloadResult.empty().
     */
    public interface Listener {
        void onStatsResult(DownloadResult result);

        void onError(String uri, int code);
    }

    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_NOT_STATS_PAGE = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");
    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;
    /**
     * uri and errorCode are written in doInBackground and read in onPostExecute, which runs after
     * it. They hold the values of the latest fetch.
     */
    private String uri;
    private int errorCode;

    public ShoutcastStatsTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        uri = params[0];
        Uri stream = Uri.parse(uri);
        try {
            URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // A non-200 status is passed on as the code itself, for example 404. HTTP
                    // statuses are positive, so they never clash with the two negative codes.
                    errorCode = responseCode;
                    return null;
                }
                DownloadResult result = parse(readAll(connection.getInputStream()));
                if (result == null) errorCode = ERROR_NOT_STATS_PAGE;
                return result;
            } finally {
                // disconnect runs whether or not the body was read and parsed.
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            listener.onError(uri, errorCode);
            result = DownloadResult.empty();
        }
        listener.onStatsResult(result);
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            // Decoding once the whole body has been collected keeps multi-byte characters intact
            // even when they were split across two reads.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses a 7.html page; null when it is not one. The song title may itself contain commas.
     */
    static DownloadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        // The text inside <body> is used when present, otherwise the whole page. Tags are then
        // stripped, so <body><b>3,1,5,32,2,128,Song</b></body> leaves 3,1,5,32,2,128,Song.
        String line = HTML_TAG.matcher(body.find() ? body.group(1) : page).replaceAll("").trim();
        // The limit of 7 keeps commas inside the title: 1,1,1,32,1,32,A, B gives the title "A, B".
        String[] fields = line.split(",", 7);
        // Fewer than six fields, or any field that is not a number, means the page is not a
        // statistics page.
        if (fields.length < 6) return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // A page with exactly six numbers and no seventh field gets an empty title.
        String title = fields.length == 7 ? fields[6].trim() : "";
        return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }
}
