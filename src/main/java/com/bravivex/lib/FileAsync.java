/*
 * Downloads files from a server into the app's external storage directory on a background
 * AsyncTask, queuing further requests while one is running. Callers use do_svr_action: the shorter
 * overloads fill in defaults, and the full form starts a LoadFileTask when the static bloading
 * flag is clear, or otherwise appends a JSON copy of its arguments to the vector v unless that id
 * is already queued. The task compares the local file's modification time and size with the
 * expected ones to decide whether to download. If so, it streams the body into a timestamped
 * temporary file, broadcasts progress intents, and renames the temporary file over the target.
 * onPostExecute clears bloading, records the sync date, then takes the head of v and passes it
 * back through do_svr_action, so queued requests start in arrival order.
 */
package com.bravivex.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileAsync {

    /**
     * Static, so it is shared by every FileAsync instance. It is set before a task starts and
     * cleared only in onPostExecute; while it is true, each new request goes to the queue instead
     * of starting a download.
     */
    public static boolean bloading = false;
    public static String UserID = "";
    protected boolean post_method = false;

    /**
     * Passed to each task. When it is not null and cmdid is positive, it receives a message after
     * the download finishes streaming.
     */
    public Handler mHandler = null;
    /**
     * Holds uri plus filename for local-server requests and uri alone otherwise. It is only read
     * by log lines.
     */
    public String current_uri = "";
    protected Context context;
    /**
     * Pending requests in arrival order. Each is an ActifQueue whose obj is a JSONObject of the
     * request arguments, and onPostExecute always takes index 0.
     */
    public Vector<ActifQueue> v = new Vector<>();
    public final Lock _mutex = new ReentrantLock(true);

    public FileAsync(Context c, Handler h) {
        context = c;
        mHandler = h;
    }

    /**
     * Each shorter overload forwards to the ten-argument form, defaulting local_svr to false and
     * cmdid, size and ftime to 0. A size or ftime of 0 turns off that staleness check in
     * _download_file.
     */
    public boolean do_svr_action(String tag, String id, String uri, String filename, String sync_id, String s_d) {
        return (do_svr_action(tag, id, uri, filename, sync_id, s_d, false, 0, 0, 0));
    }

    public boolean do_svr_action(String tag, String id, String uri, String filename, String sync_id, String s_d, boolean local_svr) {
        return (do_svr_action(tag, id, uri, filename, sync_id, s_d, local_svr, 0, 0, 0));

    }

    public boolean do_svr_action(String tag, String id, String uri, String filename, String sync_id, String s_d, boolean local_svr, int cmdid) {
        return (do_svr_action(tag, id, uri, filename, sync_id, s_d, local_svr, cmdid, 0, 0));
    }

    public boolean do_svr_action(String tag, String id, String uri, String filename, String sync_id, String s_d, boolean local_svr, int cmdid, long size) {
        return (do_svr_action(tag, id, uri, filename, sync_id, s_d, local_svr, cmdid, size, 0));
    }

    /**
     * Returns true on every path, whether it started a task, queued the request or found its id
     * already queued, so the result says nothing about the download itself.
     */
    public boolean do_svr_action(String tag, String id, String uri, String filename, String sync_id, String s_d, boolean local_svr, int cmdid, long size, long ftime) {


        Log.d(tag, "sync_data:" + id + ", 1. uri:" + uri + " file:" + filename + " sync_id:" + sync_id + " sync_date:" + s_d + " loading:" + bloading + " local_svr:" + local_svr + " size:" + size);

        // Both branches set bloading before creating the task, so a second call made before the
        // task runs is queued. They differ only in what current_uri records.
        if (bloading == false) {
            if (local_svr) {
                bloading = true;
                Log.d(tag, id + ", 2. uri:" + uri + " file:" + filename + " sync_id:" + sync_id + " sync_date:" + s_d + " size:" + size + " current_uri:" + current_uri);

                current_uri = uri + filename;
                // THREAD_POOL_EXECUTOR runs the task on the shared pool rather than the serial
                // executor. The context goes in as the task parameter, but doInBackground does not
                // read it.
                new LoadFileTask(context, tag, id, mHandler, uri, filename, sync_id, s_d, local_svr, cmdid, size, ftime).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
            } else {
                bloading = true;
                Log.d(tag, id + ", 3. uri:" + uri + " file:" + filename + " sync_id:" + sync_id + " sync_date:" + s_d + " current_uri:" + current_uri);
                current_uri = uri;
                new LoadFileTask(context, tag, id, mHandler, uri, filename, sync_id, s_d, local_svr, cmdid, size, ftime).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
            }
            return true;
        }


        // a download is running: queue the request unless it is already queued
        Log.d(tag, id + ", 4. uri:" + uri + " file:" + filename + " sync_id:" + sync_id + " sync_date:" + s_d);
        try {

            JSONObject obj = null;
            // Duplicates are matched by id alone, so a second request with the same id but a
            // different uri or filename is dropped while the first waits. The id of the download
            // now running is not in v, so a repeat request for it is still queued.
            for (int i = 0; i < v.size(); i++) {

                obj = (JSONObject) v.get(i).obj;
                if (obj.optString("id").equals(id)) {
                    Log.d(tag, "already exist =" + id + " queue size=" + String.valueOf(v.size()));
                    return true;
                }
            }
            // The keys mirror the full parameter list so onPostExecute can replay the call. size
            // and ftime go in as longs and are read back with optLong.
            obj = new JSONObject();
            obj.put("id", id);
            obj.put("uri", uri);
            obj.put("filename", filename);
            obj.put("sync_date", s_d);
            obj.put("sync_id", sync_id);
            obj.put("local_svr", local_svr);
            obj.put("cmdid", cmdid);
            obj.put("tag", tag);
            obj.put("size", size);
            obj.put("ftime", ftime);
            Log.d(tag, id + " 5 uri:" + uri + " file:" + filename + " sync_id:" + sync_id + " sync_date:" + s_d);
            v.add(new ActifQueue(0, obj, null));
            Log.d(tag, id + " uri:" + uri + " file:" + filename + " sync_id:" + sync_id + " sync_date:" + s_d);
        } catch (JSONException ex) {

        }
        return true;
    }

    /**
     * An inner, non-static class, so it can clear the outer bloading flag, read current_uri and
     * drain the outer queue v. Its own mHandler and context fields shadow the outer ones.
     */
    class LoadFileTask extends AsyncTask<Context, Void, Boolean> {


        /**
         * Action of every broadcast sent by publishResults. Receivers read the FILEPATH, RESULT,
         * PROGRESS, download_progress and KEY extras.
         */
        public static final String NOTIFICATION = "DOWNLOAD_PROGRESS";

        public static final String FILEPATH = "filepath";
        public static final String RESULT = "result";
        private Handler mHandler = null;
        protected String mUri = null;
        DatabaseHandler mOpenHelper = null;
        private String tag = "filesync";
        protected boolean cached = false;
        protected Context context = null;
        /**
         * fileloc is the path used in the server request and, prefixed with "uploads", under the
         * external directory. Together with sync_id it keys the stored temporary-file name.
         */
        private String id, sync_date, sync_id, fileloc;
        private boolean local_svr = false;
        /**
         * total_size is the expected byte count and ftime the expected modification time in
         * milliseconds, as compared with File.lastModified. A value of 0 means unknown.
         */
        private long total_size = 0, ftime = 0;
        public int cmdid = 0;

        public LoadFileTask(Context context, String tag, String id, Handler callback, String uri, String fname, String sync_id, String sync_date, boolean local_svr, int cmdid, long tsize, long filetime) {
            this.context = context;
            mHandler = callback;
            mUri = uri;
            this.id = id;
            this.tag = tag;
            total_size = tsize;
            ftime = filetime;
            fileloc = fname;
            this.sync_date = sync_date;
            this.sync_id = sync_id;
            this.local_svr = local_svr;
            this.cmdid = cmdid;

            cached = true;

            // This helper stores the sync date and the per-file temporary name.
            mOpenHelper = BravivexApplication.getHelper(context);
        }


        @Override
        protected Boolean doInBackground(Context... params) {

            // The target is "uploads" + fileloc under the external directory. For example, a
            // fileloc of "/a/b.mp4" resolves to <dir>/uploads/a/b.mp4.
            return download_file("uploads" + fileloc, mUri, total_size, ftime);
        }

        /**
         * status is 150 for progress with a known size, 250 for progress with an unknown size, and
         * 350 after the loop ends or on an error. prefix becomes KEY, which is the temporary-file
         * name, or "" from the error paths.
         */
        private void publishResults(String prefix, String outputPath, int status, int progress, float download_progress) {

            Intent intent = new Intent(NOTIFICATION);
            intent.putExtra(FILEPATH, outputPath);
            intent.putExtra(RESULT, status);
            intent.putExtra("PROGRESS", progress);
            intent.putExtra("download_progress", download_progress);
            intent.putExtra("KEY", prefix);

            context.sendBroadcast(intent);
        }

        /**
         * The three-argument overload passes a filetime of 0, which skips the modification-time
         * comparison.
         */
        boolean download_file(String fname, String furi, long fsize, long filetime) {
            return _download_file(fname, furi, fsize, filetime);
        }

        boolean download_file(String fname, String furi, long fsize) {
            return _download_file(fname, furi, fsize, 0);
        }

        /**
         * Canonical paths resolve ".." and symbolic links, so a name such as "uploads/../../x"
         * that escapes base fails. Appending the separator stops "/data/app2" from matching a base
         * of "/data/app", and a canonicalization error counts as outside.
         */
        private boolean isWithin(File base, File target) {
            try {
                String basePath = base.getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Returns false when the target lies outside the directory, on the stall timeout, or on
         * any exception. Returns true when the local file was kept or the stream was read to the
         * end.
         */
        boolean _download_file(String fname, String furi, long fsize, long filetime) {
            // Create a file stream and open an output stream
            File dir = BravivexApplication.get_external_path();
            long lftime = 0, flocalsize = 0;
            boolean proceed = false;

            Log.d(tag, "sync_data: " + tag + ": 1. remote file:" + furi);

            File storageName = new File(dir, fname);

            if (!isWithin(dir, storageName)) {
                Log.d(tag, "sync_data: " + tag + ": invalid file location:" + fname);
                return false;
            }

            // A directory at the target path has its plain files deleted and is removed before
            // downloading. A missing file is always downloaded.
            if (storageName.exists()) {
                if (true == storageName.isDirectory()) {
                    String[] children = storageName.list();
                    for (int i = 0; i < children.length; i++) {
                        File child = new File(storageName, children[i]);

                        if (false == child.isDirectory()) {
                            Log.d(tag, "sync_data:" + tag + ": Delete File" + child.getPath());
                            if (false == child.delete()) {

                                Log.d(tag, "sync_data:" + tag + ": DELETE FAIL");

                            }
                        }
                    }
                    storageName.delete();
                    proceed = true;
                } else {
                    lftime = storageName.lastModified();
                    flocalsize = storageName.length();

                    // The time check runs first, and the size check only when the time matched or
                    // is unknown. With filetime 1000 = lftime and fsize 5000 against a local 4000,
                    // the size check forces a download; when both are 0, an existing file is kept.
                    if (filetime > 0 && filetime != lftime) {
                        proceed = true;
                    }
                    if (proceed == false && fsize > 0 && fsize != flocalsize) {
                        proceed = true;
                    }
                }

            } else {
                proceed = true;
            }

            Log.d(tag, "sync_data:" + tag + ": fsize:" + fsize + " flocalsize:" + flocalsize + " filetime:" + filetime + " lftime:" + lftime + " proceed:" + proceed + " remote file:" + furi);

            if (proceed) {

                File temp_path = null;


                // Creates any missing parent directories so the later rename into storageName has
                // somewhere to land.
                if (!storageName.getParentFile().exists()) {
                    String sparent = storageName.getParent() + "/";
                    new File(sparent).mkdirs();

                }

                // For the local server, furi is only a host and becomes a request to the PHP
                // endpoint. Uri.encode leaves "/" unescaped so path segments stay separate; for
                // example, "/a b/c.mp4" becomes "/a%20b/c.mp4".
                if (local_svr) {
                    furi = "http://" + furi + "/actif/actif_functions.php?id=4001&subid=40&file=" + Uri.encode(fileloc, "/") + "&cmdid=" + cmdid;

                }
                Log.d(tag, "sync_data: " + tag + ": 3. remote file:" + furi + " local:" + local_svr);


                context.getCacheDir();
                Log.d(tag, "sync_data: " + tag + ": 4. remote file:" + furi);


                InputStream input = null;
                OutputStream output = null;
                try {

                    String durl = furi;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                        durl = furi.replace("https", "http");
                        Log.e(tag, "api19 url:" + durl);
                    }

                    Log.e(tag, "api:" + Build.VERSION.SDK_INT);

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                        durl = furi.replace("https", "http");
                        Log.e(tag, " api19 url:" + durl);

                    }
                    Log.d(tag, durl);
                    // remove the temporary file left by a previous download of this entry
                    String prefix = mOpenHelper.get_meta_data(sync_id, fileloc);
                    File old_temp = new File(dir, prefix);

                    if (isWithin(dir, old_temp) && old_temp.exists()) {
                        old_temp.delete();
                    }
                    // The new name comes from the current time in milliseconds. It is saved before
                    // any bytes arrive so a later attempt can find and remove it, and it doubles
                    // as the broadcast KEY that tells downloads apart.
                    prefix = System.currentTimeMillis() + ".prefix";
                    mOpenHelper.save_meta_data(sync_id, fileloc, prefix);


                    temp_path = new File(dir, prefix);

                    if (temp_path.exists()) {
                        temp_path.delete();
                    }


                    // Only spaces are escaped here. Local-server URLs were already encoded by
                    // Uri.encode, so this mainly affects remote URIs passed in raw.
                    durl = durl.replace(" ", "%20");
                    Log.d(tag, "sync_data: " + tag + ": Start downloading..." + durl);


                    URL url = new URL(durl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod("GET");
                    connection.setDoOutput(false);
                    // 120000 ms is two minutes, applied both to connecting and to each blocking
                    // read.
                    connection.setConnectTimeout(120000);
                    connection.setReadTimeout(120000);
                    Log.d(tag, "sync_data: " + tag + ": Start downloading...1.." + durl);

                    connection.connect();
                    Log.d(tag, "sync_data: " + tag + ": Start downloading...2.." + durl);

                    // For HTTP error statuses getInputStream throws an IOException, which sends
                    // control to the IOException handler.
                    input = connection.getInputStream();


                    output = new FileOutputStream(temp_path.getPath());

                    byte data[] = new byte[4096];
                    // total counts bytes since the last progress report and is reset there;
                    // total_len counts every byte written.
                    long total = 0, total_len = 0;
                    int count;

                    int progress = 0;
                    long start = 0;
                    start = System.currentTimeMillis();
                    boolean timeout = false;
                    long last_time = System.currentTimeMillis();
                    boolean bfirst = false;
                    // read returns -1 at end of stream, and the > 0 test also stops the loop on a
                    // zero-length read.
                    while ((count = input.read(data)) > 0) {

                        output.write(data, 0, count);

                        total += count;
                        total_len += count;

                        // The stall limit is measured from the last report, not the last read,
                        // because last_time is reset only at reports. If more than 120 s pass
                        // between reports, the loop breaks, the temporary file is deleted and
                        // false is returned.
                        if ((System.currentTimeMillis() - last_time) > 120000) {
                            timeout = true;
                            break;
                        }

                        // report progress on the first chunk, then about every 32 KB
                        if (false == bfirst || total > 32768) {

                            last_time = System.currentTimeMillis();
                            if (fsize > 0) {
                                long elapsed = 0;

                                elapsed = System.currentTimeMillis() - start;

                                // For example, 65536 of 262144 bytes gives a ratio of 0.25,
                                // progress 25 and down_per 0.25. Progress is not capped, so a body
                                // longer than fsize reports more than 100.
                                double ratio = (double) total_len / fsize;
                                progress = (int) (100.0 * ratio);
                                float down_per = (float) ratio;
                                publishResults(prefix, storageName.getAbsolutePath(), 150, progress, down_per);
                                long available = BravivexApplication.get_external_path().getUsableSpace();

                                Log.d(tag, "sync_data: " + tag + ": progress: size:" + total_len + "/" + fsize + " len:" + count + " available space:" + available + " time_lapse:" + elapsed + " path:" + durl);

                                // Resetting start makes elapsed the time since the previous report
                                // rather than since the download began.
                                start = System.currentTimeMillis();

                            } else {
                                Log.d(tag, "sync_data: " + tag + ": size:" + total_len + " len:" + count + " current_uri:" + current_uri);

                                publishResults(prefix, storageName.getAbsolutePath(), 250, 0, 0);
                            }

                            bfirst = true;
                            total = 0;
                        }

                    }

                    // Status 350 is sent after the loop in both the normal and the timeout case.
                    publishResults(prefix, storageName.getAbsolutePath(), 350, 0, 0);
                    Log.d(tag, "sync_data: " + tag + ": close:" + String.valueOf(total_len));
                    output.close();
                    Log.d(tag, "sync_data: " + tag + ": delete:" + String.valueOf(total_len));
                    // output is closed before the delete or rename so the temporary file is
                    // complete.
                    if (timeout) {
                        if (temp_path.exists() == true)
                            temp_path.delete();
                        return false;
                    } else {
                        // The existing target is removed first because renameTo's behavior with an
                        // existing destination depends on the platform.
                        if (storageName.exists()) {
                            storageName.delete();
                        }
                        Log.d(tag, "sync_data: " + tag + ": rename:" + String.valueOf(total_len));
                        temp_path.renameTo(storageName);
                    }
                    if (false == storageName.exists()) {

                        Log.d(tag, "sync_data: " + tag + ": rename_failed:" + String.valueOf(total_len));
                    } else {
                        // Stamping the server's time on the file makes the next call's filetime
                        // comparison match, so the same file is not downloaded again.
                        if (filetime != 0) {
                            storageName.setLastModified(filetime);
                        }
                        Log.d(tag, "sync_data: " + tag + ": rename_success:" + String.valueOf(total_len));
                    }


                    // The message carries what = cmdid, arg1 = 100 and a JSON object with the id.
                    // It is sent from the background thread, and the Handler delivers it on its
                    // own looper.
                    if (mHandler != null && cmdid > 0) {
                        Message message = new Message();

                        // To identify the Message
                        message.what = cmdid;

                        // Put your value here
                        JSONObject json = new JSONObject();

                        json.put("id", id);
                        message.obj = json;
                        message.arg1 = 100;
                        mHandler.sendMessage(message);
                    }


                } catch (IOException e) {
                    Log.d(tag, "sync_data: " + tag + ": error1:" + e.getMessage() + " current_uri:" + furi);
                    publishResults("", storageName.getAbsolutePath(), 350, 0, 0);

                    // When cmdid is 400, this id is also removed from the metadata entry named
                    // "local_video_content_" plus sync_id, alongside the temporary-file cleanup.
                    if (cmdid == 400) {
                        String q = "local_video_content_" + sync_id;
                        BravivexApplication.getHelper(context).delete_meta_data_entry(q, id);
                    }

                    if (temp_path != null) {
                        if (temp_path.exists()) {
                            temp_path.delete();
                        }
                    }

                    return false;
                } catch (Exception e) {
                    Log.d(tag, "sync_data: " + tag + ": error2:" + e.getMessage() + " current_uri:" + current_uri);
                    publishResults("", storageName.getAbsolutePath(), 350, 0, 0);
                    e.printStackTrace();
                    if (temp_path != null)
                        if (temp_path.exists())
                            temp_path.delete();
                    return false;
                } finally {
                    // The finally block runs after every return above. After a successful rename
                    // temp_path no longer exists, so no delete happens, and closing an already
                    // closed FileOutputStream has no effect.
                    if (input != null) {
                        try {
                            if (input != null) {
                                input.close();
                            }
                            input = null;
                        } catch (IOException e) {
                            Log.d(tag, "sync_data: " + tag + ": error3:" + e.getMessage() + " current_uri:" + current_uri);
                            publishResults("", storageName.getAbsolutePath(), 350, 0, 0);

                            e.printStackTrace();
                        }
                        if (temp_path != null)
                            if (temp_path.exists()) {
                                temp_path.delete();
                            }
                    }
                    if (output != null) {
                        try {
                            if (output != null) {
                                output.close();
                            }
                            output = null;
                        } catch (IOException e) {
                            Log.d(tag, "sync_data: " + tag + ": error4:" + e.getMessage() + " current_uri:" + current_uri);
                            publishResults("", storageName.getAbsolutePath(), 350, 0, 0);

                            e.printStackTrace();
                        }
                        if (temp_path != null)
                            if (temp_path.exists()) {
                                temp_path.delete();
                            }
                    }
                }
            } else {
                Log.d(tag, "sync_data: " + tag + ": local file exist:" + storageName.getAbsolutePath());

            }
            return true;
        }

        /**
         * Posts data as a form-encoded body and parses the whole response as a JSON array.
         * Redirects are not followed, so a 3xx response, any other non-200 status, a parse error
         * or an I/O error returns null.
         */
        protected JSONArray get_post_method(String fpath, String data) {
            HttpURLConnection urlConnection = null;
            StringBuilder sb = new StringBuilder();
            JSONArray jsonobject = null;
            try {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                    fpath = fpath.replace("https", "http");
                    Log.e(tag, "api19 url:" + fpath);
                }
                byte[] postData;

                postData = data.getBytes();
                int postDataLength = postData.length;

                URL url = new URL(fpath);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                urlConnection.setUseCaches(false);
                Log.d("trace", fpath + data);

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(postData);
                // getResponseCode sends the written body and waits for the reply, so the flush and
                // close that follow happen after the request has completed.
                int HttpResult = urlConnection.getResponseCode();
                String message = urlConnection.getResponseMessage();
                Log.i(tag, "HTTP Response is : " + message + ": " + HttpResult);
                wr.flush();
                wr.close();

                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    String line = null;
                    // Lines are joined with "\n" before parsing, so a response split across lines
                    // still parses as one array.
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                        Log.d("sync_file", line);
                    }
                    br.close();


                    try {
                        Log.d("sync_file", "f=" + sb.toString());
                        jsonobject = new JSONArray(sb.toString());
                    } catch (JSONException e) {
                        Log.e("sync_file", "Error parsing data " + e.toString());
                    }
                    System.out.println("" + sb.toString());
                } else {
                    System.out.println(urlConnection.getResponseMessage());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return jsonobject;
        }

        /**
         * Copies src to dst through a 1 KB buffer and logs the running byte count in batches
         * larger than 80 KB. For example, after 81 full reads total is 82944, which is greater
         * than 81920, so 82944 is added and logged.
         */
        public void copy(File src, File dst) throws IOException {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            long total_size = 0;
            long total = 0;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                total += len;
                if (total > 1024 * 80) {
                    total_size += total;
                    total = 0;
                    Log.d("sync_file", "size:" + total_size);

                }
            }
            in.close();
            out.close();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // onPostExecute runs on the UI thread. bloading is cleared before the queue is drained
            // so the replayed do_svr_action starts a download instead of re-queuing.
            bloading = false;

            // The sync date is stored under sync_id only when the result is true and the date is
            // not empty. That includes the case where the local file was already current.
            if (result && sync_date.length() > 0) {
                mOpenHelper.save_meta_data("sync_date", sync_id, sync_date);
            }

            if (v.size() > 0) {

                if (!bloading) {
                    // The head is removed before replay so a later completion does not start it
                    // again.
                    ActifQueue queue = v.get(0);
                    v.remove(0);
                    JSONObject json = (JSONObject) queue.obj;

                    Log.d("sync_file", "do queue action id=" + json.optString("id"));

                    long size = 0, ftime = 0;

                    // Entries built by do_svr_action always carry size and ftime. The has() checks
                    // leave 0 for any entry without them, which turns off those checks in
                    // _download_file.
                    if (json.has("size")) {

                        size = json.optLong("size");
                    }

                    if (json.has("ftime")) {

                        ftime = json.optLong("ftime");
                    }


                    do_svr_action(json.optString("tag"), json.optString("id"), json.optString("uri"), json.optString("filename"), json.optString("sync_id"), json.optString("sync_date"), json.optBoolean("local_svr"), json.optInt("cmdid"), size, ftime);
                }

            }

        }

    }

}
