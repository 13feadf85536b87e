/*
 * Takes one download request per intent, works out its url and filename, and saves the file
 * through a temp file under the app's external path. onHandleIntent reads the extras and falls
 * back to the PHP-serialized meta_value only for those that are missing. It then calls
 * download_file, which checks where the target will land, streams the body into the temp file and
 * renames it into place. Every broadcast of one download carries the same millisecond prefix as
 * KEY. The azan service is started only when the rename succeeds.
 */
package com.obrito.actifqiblat;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.JSONfunctions;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Foreground worker that downloads the file a start command names (the DownloadQuran extras:
 * download_type, filename and url_link, or a PHP-serialized item with "filename" and "url" in
 * meta_value) into files/uploads/<filename>, reporting DOWNLOAD_PROGRESS broadcasts the way
 * FileAsync does. Each intent runs between startFore() and stopFore().
 */
public abstract class NearbyCore extends IntentService {

    /**
     * The action MainActivity's receiver registers for; it logs each one's KEY and PROGRESS.
     */
    private static final String NOTIFICATION = "DOWNLOAD_PROGRESS";
    private static final String FILEPATH = "filepath";
    private static final String RESULT = "result";

    private String tag = "nearbyCore";

    public NearbyCore(String name) {
        super(name);
    }

    public abstract void startFore();

    public abstract void stopFore();

    public abstract void startForegroundService(Context context, Intent intent);

    public abstract Notification.Builder buildNotification(Context context, String channel_id);

    public abstract Notification.Builder buildNotification16(Context context, String channel_id);

    public abstract Intent getMainIntent(Context context);

    /**
     * The azan service to restart once a download is in place, or null when there is none.
     */
    public abstract Intent getAzanService(Context context);

    /**
     * The application's lookup: "" when the name is unknown.
     */
    public String getStringResourceByName(Context context, String aString) {
        return ((BravivexApplication) context.getApplicationContext()).getStringResourceByName(context, aString);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returning here skips startFore, so no stopFore is owed either.
        if (intent == null) return;

        startFore();
        // The finally block pairs stopFore with startFore even if something below throws.
        try {
            int download_type = intent.getIntExtra("download_type", 0);
            String url_link = intent.getStringExtra("url_link");
            String filename = intent.getStringExtra("filename");
            String meta_value = intent.getStringExtra("meta_value");

            // A queue item (type 1) arrives with its url and filename as extras; a plain download
            // (type 2) may carry them only in meta_value.
            if ((url_link == null || filename == null) && meta_value != null && meta_value.length() > 0) {
                try {
                    // Any unserialize or lookup error is caught below and leaves url_link and
                    // filename as they came from the extras.
                    MixedArray item = Pherialize.unserialize(meta_value).toArray();
                    if (url_link == null && item.containsKey("url")) url_link = item.getString("url");
                    if (filename == null && item.containsKey("filename")) filename = item.getString("filename");
                } catch (Exception e) {
                    Log.d(tag, "meta_value is not a download item: " + e.getMessage());
                }
            }
            Log.d(tag, "download_type:" + download_type + " url:" + url_link + " file:" + filename
                    + " id:" + intent.getIntExtra("id", 0) + " venueid:" + intent.getStringExtra("venueid"));

            // Without both values nothing is fetched and no broadcast is sent.
            if (url_link != null && url_link.length() > 0 && filename != null && filename.length() > 0) {
                if (download_file(url_link, filename)) {
                    Intent azan = getAzanService(this);
                    if (azan != null) {
                        startForegroundService(this, azan);
                    }
                }
            }
        } finally {
            stopFore();
        }
    }

    /**
     * status is 150, 250 or 350; progress is a whole percent and download_progress the same as a
     * 0..1 fraction.
     */
    private void publishResults(String prefix, String outputPath, int status, int progress, float download_progress) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(FILEPATH, outputPath);
        intent.putExtra(RESULT, status);
        intent.putExtra("PROGRESS", progress);
        intent.putExtra("download_progress", download_progress);
        intent.putExtra("KEY", prefix);
        sendBroadcast(intent);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps a sibling such as "uploads2" from passing as inside "uploads". Example: filename
     * "../x" resolves to dir/x, which is not under dir/uploads/, so the result is false. An
     * IOException also gives false, which refuses the download.
     */
    private boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads into a "<millis>.prefix" temp file, then renames it to files/uploads/<filename>.
     * Progress goes out as result 150 (size known) or 250 (size unknown), then 350 at the end.
     */
    private boolean download_file(String url_link, String filename) {
        File dir = BravivexApplication.get_external_path();
        // "a.mp3" becomes "/a.mp3", so the target is dir/uploads/a.mp3.
        String fileloc = filename.startsWith("/") ? filename : "/" + filename;
        File target = new File(dir, "uploads" + fileloc);

        if (!isWithin(new File(dir, "uploads"), target)) {
            Log.d(tag, "invalid file location:" + filename);
            return false;
        }
        File parent = target.getParentFile();
        // The result of mkdirs is not checked; if the folder is still missing, the later rename
        // fails and ok stays false.
        if (!parent.exists()) {
            parent.mkdirs();
        }

        // The temp file sits in dir itself, not in uploads, so a partial file never appears under
        // the target name.
        String prefix = System.currentTimeMillis() + ".prefix";
        File temp_path = new File(dir, prefix);
        boolean ok = false;
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            // Only spaces are percent-encoded here.
            String durl = JSONfunctions.route(url_link).replace(" ", "%20");
            Log.d(tag, "downloading " + durl + " to " + target.getAbsolutePath());
            connection = (HttpURLConnection) new URL(durl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            int code = connection.getResponseCode();
            // A status outside 2xx goes to the catch, which logs it; ok stays false.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            // -1 stands for an unknown size, and a malformed header also leaves it there, so
            // reports use result 250.
            long fsize = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    fsize = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                }
            }

            input = connection.getInputStream();
            output = new FileOutputStream(temp_path);
            byte[] data = new byte[4096];
            long total_len = 0, since_report = 0;
            boolean bfirst = false;
            int count;
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
                total_len += count;
                since_report += count;
                // report on the first chunk, then about every 32 KB
                if (!bfirst || since_report > 32768) {
                    if (fsize > 0) {
                        // Example: fsize 100000 and total_len 40960 give ratio 0.4096 and progress
                        // 40.
                        double ratio = (double) total_len / fsize;
                        publishResults(prefix, target.getAbsolutePath(), 150, (int) (100.0 * ratio), (float) ratio);
                    } else {
                        publishResults(prefix, target.getAbsolutePath(), 250, 0, 0);
                    }
                    bfirst = true;
                    since_report = 0;
                }
            }
            // The stream is closed before the rename so every byte is on disk. Setting it to null
            // stops the finally block from closing it again.
            output.close();
            output = null;

            // How renameTo treats an existing destination depends on the platform, so the old file
            // is removed first. If the rename then fails, the old file is gone.
            if (target.exists()) {
                target.delete();
            }
            ok = temp_path.renameTo(target);
            Log.d(tag, "downloaded " + total_len + " bytes, rename:" + ok);
        } catch (IOException e) {
            Log.d(tag, "download failed: " + e.getMessage() + " url:" + url_link);
        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException e) {
            }
            if (connection != null) connection.disconnect();
            // The temp file is still there only after an error or a failed rename.
            if (temp_path.exists()) {
                temp_path.delete();
            }
        }
        // Result 350 goes out on every path past the location check, whether the download worked
        // or not; the broadcast itself does not say which.
        publishResults(prefix, target.getAbsolutePath(), 350, 0, 0);
        return ok;
    }
}
