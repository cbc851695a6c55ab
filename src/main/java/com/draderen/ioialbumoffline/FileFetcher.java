/*
 * Streams one HTTP response into a file and reports progress along the way. download sets the
 * Accept header, then rejects non-2xx statuses and unwanted MIME types before it opens the file.
 * It gives the callback the expected size, then copies the body in 8 KB chunks. onProgress is
 * called about every getProgressStep bytes and once more at the end.
 */
package com.draderen.ioialbumoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP.
 */
final class FileFetcher {
    interface ProgressCallback {
        /** How many bytes to read between two onProgress calls. */
        int getProgressStep();

        /** @return true to stop the download */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * @throws IOException with a message for an error status, an unacceptable content type or a
     *     failed transfer
     */
    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Integer division groups the status codes: 200 to 299 all give 2, so 204 passes while
            // 304 and 404 throw.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Keeps only the media type, lowercased: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so entries in the collection must be lowercase to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + contentType + ": " + uri);
                }
            }
            // getContentLengthLong returns -1 when the length is unknown, and the callback
            // receives that value unchanged.
            callback.setTotalBytes(connection.getContentLengthLong());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long nextProgress = callback.getProgressStep();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // Example: with a step of 100000 and full 8192-byte reads, the first call
                    // comes after 13 reads, at 106496 bytes. The next threshold is then 206496.
                    if (progressBytes >= nextProgress) {
                        if (callback.onProgress(progressBytes)) {
                            // A true return stops at once. The partial file stays, the final
                            // progress call is skipped, and the finally block still disconnects.
                            return;
                        }
                        nextProgress = progressBytes + callback.getProgressStep();
                    }
                }
                // Reports the full byte count even when the last threshold was not reached; its
                // return value is ignored.
                callback.onProgress(progressBytes);
            }
        } finally {
            connection.disconnect();
        }
    }
}
