/*
 * Fetches a stream server's status page on a worker thread and turns it into a LookupResult for a
 * TrackLookup listener. doInBackground stores the stream address and a failure code in fields,
 * which onFailed reads later on the main thread. readStatusPage does the HTTP fetch, parse splits
 * the body into its comma-separated fields, and unescape restores the title's entities. A thrown
 * IOException or a null parse becomes a null result, which the base class routes to onFailed.
 */
package net.mivorio.dev715649.app1008431;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's status on its server's SHOUTcast-v1-style page /7.html (same scheme,
 * host and port as the stream), whose body is CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 */
public class MetadataTask extends MetadataLoadTask<String> {

    /** The status page could not be read: connection or I/O error, or a status other than 200. */
    static final int FAILURE_UNREADABLE = -1;
    /** The status page was read but is not a status line. */
    static final int FAILURE_NOT_STATUS = -3;

    /**
     * Used for both the connect and the read, so a silent server fails the lookup after about ten
     * seconds in either phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /** A status line is short; a server that streams audio instead is not read further. */
    private static final int MAX_PAGE_CHARS = 16 * 1024;
    // Some servers send the stream itself, not the page, to a client that isn't a browser.
    private static final String USER_AGENT = "Mozilla/5.0"; // NON-NLS
    /**
     * The match is non-greedy and uses DOTALL, so it takes the text up to the first </body> even
     * when that text spans lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackLookup.LookupListener listener;
    private String streamUri;
    /**
     * Set in doInBackground just before a null result and read in onFailed. It stays 0 after a
     * success.
     */
    private int failureCode;

    public MetadataTask(TrackLookup.LookupListener listener, Runnable onFailure) {
        super(onFailure);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        streamUri = params[0];
        String page;
        try {
            page = readStatusPage(streamUri);
        } catch (IOException e) {
            failureCode = FAILURE_UNREADABLE;
            return null;
        }
        LookupResult result = parse(page);
        if (result == null) {
            failureCode = FAILURE_NOT_STATUS;
        }
        return result;
    }

    @Override
    protected void onLoaded(Object result) {
        listener.onLookupResult((LookupResult) result);
    }

    @Override
    protected void onFailed() {
        listener.onLookupFailed(streamUri, failureCode);
    }

    private static String readStatusPage(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        URLConnection opened = page.openConnection();
        // A scheme such as file or ftp becomes an IOException here, which doInBackground maps to
        // FAILURE_UNREADABLE.
        if (!(opened instanceof HttpURLConnection)) {
            throw new IOException("Not an http address: " + streamUri);
        }
        HttpURLConnection connection = (HttpURLConnection) opened;
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + page);
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8"));
            try {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // The cap is checked before each read, so the text can pass MAX_PAGE_CHARS by up
                // to one buffer, to at most 16384 + 1023 chars.
                while (text.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
                return text.toString();
            } finally {
                reader.close();
            }
        } finally {
            // Runs after the reader's finally block, and also when the status check throws.
            connection.disconnect();
        }
    }

    /** The status in the page's body, or null when the body is not a status line. */
    static LookupResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = body.group(1).trim().split(",", 7);
        // Example: "3,1,10,100,2,128,A, B" gives six number fields and the title "A, B". Six or
        // fewer fields make the page not a status line.
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // A single non-integer among the first six fields rejects the whole page.
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new LookupResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], unescape(fields[6].trim()));
    }

    /** Undoes the page's entity escapes; &amp; goes last so "&amp;lt;" stays "&lt;". */
    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
