/*
 * download opens a GET connection with 30-second timeouts, rejects bad statuses and refused MIME
 * types, and reports the Content-Length; copy then streams the body into dest. copy calls the
 * listener each time the byte count passes the next multiple of the progress interval, and stops
 * early when onProgress returns true. A transfer that doesn't reach the end of the stream has its
 * file deleted, and the connection is disconnected on every path.
 */
package net.mivorio.dev715649.app1008431;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL with HTTP GET into a file, refusing error statuses and unwanted content types, and
 * reports progress to a listener that can stop the transfer.
 */
final class FileFetcher {

    /**
     * download calls setTotalBytes once; copy then reads getProgressInterval and calls onProgress.
     */
    interface DownloadListener {
        /**
         * Number of bytes between two onProgress calls; asked after setTotalBytes.
         */
        int getProgressInterval();

        /**
         * The Content-Length of the response, or -1 when the server sends none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long downloadedBytes);
    }

    private FileFetcher() {
    }

    /**
     * Throws IOException for a status outside 2xx, a Content-Type (without parameters, compared
     * ignoring case) in unacceptableMimeTypes, or a failed transfer. A stopped or failed transfer
     * leaves no file at dest.
     */
    static void download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader); // NON-NLS
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url); // NON-NLS
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                int semicolon = contentType.indexOf(';');
                // Parameters after ';' are dropped, so "text/html; charset=utf-8" is compared as
                // "text/html".
                String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
                for (String refused : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(refused)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url); // NON-NLS
                    }
                }
            }
            long totalBytes = -1;
            String length = connection.getHeaderField("Content-Length"); // NON-NLS
            if (length != null) {
                try {
                    totalBytes = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    totalBytes = -1;
                }
            }
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
            }
            // The body is read only after every check has passed, so a refused response never
            // creates dest.
            copy(connection.getInputStream(), dest, listener);
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File dest, DownloadListener listener) throws IOException {
        // Without a listener the interval is Long.MAX_VALUE, so the branch that calls the listener
        // can't be reached before that many bytes. An interval below 1 is raised to 1.
        long interval = listener != null ? Math.max(1, listener.getProgressInterval()) : Long.MAX_VALUE;
        long nextProgress = interval;
        long downloaded = 0;
        boolean complete = false;
        OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
        try {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                downloaded += count;
                if (downloaded >= nextProgress) {
                    // The next threshold is the multiple of interval just above downloaded, so one
                    // large read skips thresholds instead of firing several calls: interval 1000
                    // and downloaded 2500 give 3000.
                    nextProgress = (downloaded / interval + 1) * interval;
                    if (listener.onProgress(downloaded)) {
                        // Returning here leaves complete false, so the finally block deletes the
                        // partial file, and download returns without an exception.
                        return;
                    }
                }
            }
            complete = true;
        } finally {
            // Both streams are closed on every path. A read or write failure also leaves complete
            // false, so dest is deleted before the exception propagates.
            in.close();
            out.close();
            if (!complete) {
                dest.delete();
            }
        }
    }
}
