/*
 * Streams one HTTP response into a file per start intent, on the IntentService worker thread. It
 * checks the status code and content type before writing anything. It broadcasts DOWNLOADING
 * first, then PROGRESS during the copy, then one of DOWNLOADED, CANCELLED or ERROR. Each broadcast
 * carries the start intent's extras, so the receiver can tell which request it belongs to.
 */
package com.braviren.AlhudafiAlbaqara;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that downloads FROM_URI into TO_PATH over HTTP, one queued intent at a time, and
 * reports each step as a local broadcast that carries the start intent's extras.
 */
public class FileDownloader extends CacheWorkerService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * With OVERWRITE false a file already at TO_PATH is kept. An HTTP error, an unacceptable
     * content type or an I/O error ends in ERROR, and a cancel in CANCELLED; neither leaves a
     * partial file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.TO_PATH"));
        // Sent before the existence check, so a kept file also yields DOWNLOADING followed by
        // DOWNLOADED.
        broadcast(new Intent("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.DOWNLOADING"), intent);
        if (!intent.getBooleanExtra("com.example.AlhudafiAlbaqara.extra.OVERWRITE", false) && file.exists()) {
            broadcast(new Intent("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.DOWNLOADED"), intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.FROM_URI")).openConnection();
            String acceptHeader = intent.getStringExtra("com.example.AlhudafiAlbaqara.extra.ACCEPT_HEADER");
            // With no header given, the connection's default Accept is used.
            if ((acceptHeader != null) && (acceptHeader.length() > 0)) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any status outside 2xx becomes an IOException, for example 404 / 100 = 4, so the
            // catch below reports ERROR.
            if ((responseCode / 100) != 2) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.example.AlhudafiAlbaqara.extra.UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (unacceptableContentTypes != null)
                    && unacceptableContentTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long progress = 0;
            // Starting at 0 lets the first chunk's broadcast pass the 500 ms check.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel flag is checked before each read, so a cancel stops the copy within
                // one buffer.
                for (int count; !this.cancelled && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // At most two progress broadcasts a second.
                    if (SystemClock.uptimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = SystemClock.uptimeMillis();
                        Intent progressIntent = new Intent("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.PROGRESS");
                        progressIntent.putExtra("com.example.AlhudafiAlbaqara.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.example.AlhudafiAlbaqara.extra.TOTAL_BYTES", total);
                        broadcast(progressIntent, intent);
                    }
                }
            }
            // The streams are closed by now, so the partial file can be deleted.
            if (this.cancelled) {
                file.delete();
                broadcast(new Intent("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.CANCELLED"), intent);
            } else {
                broadcast(new Intent("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.DOWNLOADED"), intent);
            }
        } catch (IOException e) {
            // Also reached for errors before the file was opened; deleting an absent file just
            // returns false.
            file.delete();
            Intent errorIntent = new Intent("com.example.AlhudafiAlbaqara.FileDownloader.broadcast.ERROR");
            errorIntent.putExtra("com.example.AlhudafiAlbaqara.extra.ERROR_MESSAGE", e.toString());
            broadcast(errorIntent, intent);
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on every outcome.
                connection.disconnect();
            }
        }
    }
}
