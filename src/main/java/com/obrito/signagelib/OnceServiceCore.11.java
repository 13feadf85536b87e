package com.obrito.signagelib;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {
    static PlugginManager plugginManager;
    private boolean disable_content;
    public boolean disable_video_content;
    private String venueid;

    private boolean full_screen_toggle;
    private int alernate_image_max;

    private int alternate_image;
    private boolean always_full_screen;

    private boolean disable_banner;

    private boolean banner_image_alternate;


    private boolean queue_display_mode;

    /**
     * Resolves both paths canonically, so "..", symlinks and redundant separators are settled
     * before the prefix test; the separator suffix keeps a sibling such as "uploads2" from passing
     * as inside "uploads". Any resolution failure counts as outside.
     */
    private static boolean isUploadPath(File dir, File f) {
        try {
            String base = new File(dir, "uploads").getCanonicalPath();
            String path = f.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    public class QueryEventDB implements Runnable {
        @Override
        public void run() {
            query_image();
        }

        void query_image(){
            String query_sql;

            final SQLiteDatabase dbR = mOpenHelper.getReadableDB();

            // Times are compared in whole minutes since the epoch. The start is pulled earlier by
            // start_active_day days, so a start of 1000 minutes with start_active_day 1 becomes
            // 1000 - 1440 = -440. Permanent events ignore the window entirely.
            query_sql = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,strftime('%s','now')/60 as sekarang from events where venueid=? and ((file_type='image') or (file_type='local_image')) and (event_status='ACTIVE' or event_status='active') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang ))) order by start_date";

            // With the offset enabled, "now" is shifted by offset_second seconds before the
            // division to minutes. The offset is joined into the SQL text rather than bound, so it
            // must remain a number.
            if(plugginManager.offset_enabled ) {
                query_sql = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,(" + plugginManager.offset_second + " + strftime('%s','now'))/60 as sekarang from events where venueid=? and ((file_type='image') or (file_type='local_image')) and (event_status='ACTIVE' or event_status='active') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang ))) order by start_date";
            }


            // The venue id is bound as a parameter; String.valueOf turns a null venueid into the
            // literal "null", which matches no real venue.
            final Cursor dbCursor = dbR.rawQuery(query_sql, new String[]{String.valueOf(venueid)});
            if(dbCursor!=null) {

            if(dbCursor.moveToFirst()) {

                File dir = BravivexApplication.get_external_path();
                JSONArray jarray = new JSONArray();
                JSONArray square_array = new JSONArray();
                JSONArray all_banner = new JSONArray();


                do {
                    int index=0;
                    float aspect_ratio=0.0f;
                    int id = 0;
                    String event_status = "";
                    String eventid = "";
                    String event_name = "";
                    String file_type = "";
                    String start_date = "";
                    String end_date = "";
                    int end_active_day = 0;
                    int start_active_day = 0;
                    String fileloc = "";
                    String category = "";

                    index = dbCursor.getColumnIndex("id");
                    if(index>=0 ) {
                        id = dbCursor.getInt(index);
                    }

                    index = dbCursor.getColumnIndex("event_status");
                    if(index>=0 ) {
                        event_status = dbCursor.getString(index);
                    }


                    index = dbCursor.getColumnIndex("eventid");
                    if(index>=0 ) {
                        eventid = dbCursor.getString(index);
                    }


                    index = dbCursor.getColumnIndex("event_name");
                    if(index>=0 ) {
                        event_name = dbCursor.getString(index);
                    }

                    index = dbCursor.getColumnIndex("file_type");
                    if(index>=0 ) {
                        file_type = dbCursor.getString(index);
                    }


                    index = dbCursor.getColumnIndex("start_date");
                    if(index>=0 ) {
                        start_date = dbCursor.getString(index);
                    }

                    index = dbCursor.getColumnIndex("end_date");
                    if(index>=0 ) {
                        end_date = dbCursor.getString(index);
                    }

                    index = dbCursor.getColumnIndex("end_active_day");
                    if(index>=0 ) {
                        end_active_day = dbCursor.getInt(index);
                    }
                    index = dbCursor.getColumnIndex("start_active_day");
                    if(index>=0 ) {
                        start_active_day = dbCursor.getInt(index);
                    }
                    index = dbCursor.getColumnIndex("fileloc");
                    if(index>=0 ) {
                        fileloc = dbCursor.getString(index);
                    }

                    index = dbCursor.getColumnIndex("category");
                    if(index>=0 ) {
                        category = dbCursor.getString(index);
                    }

                    // The details column index is looked up once and reused by both branches
                    // below; a negative index means no details are read and the defaults stay.
                    index = dbCursor.getColumnIndex("details");
                    String d="";


                    boolean signage_display=true,overlay_enabled=false;
                    String file_url = "",filesize="0",filetime="0";
                    int ievent_duration=8;
                    String details_found="no";
                    JSONObject details=null;
                    // Local images carry size and duration as plain JSON. Every other image type
                    // carries a serialized event_location map inside the details JSON.
                    if(file_type.equals("local_image") ){

                        long size = 0;
                        if(index >= 0) {
                            d = dbCursor.getString(index);
                            JSONObject object = null;
                            try {
                                object = new JSONObject(d);
                                // An empty details_found marks a successful parse; it stays "no"
                                // when the text is not valid JSON, and then size and duration are
                                // left at their defaults.
                                details_found = "";
                            }catch(JSONException e){

                            }
                            if(details_found.length()==0 && object != null){
                                try {
                                    size = object.optLong("size");
                                    // optInt returns 0 when "duration" is absent, overriding the
                                    // default of 8.
                                    ievent_duration = object.optInt("duration");
                                }catch(Exception e){
                                    Log.e("onceServiceCore ","query_image: JSONException01:"+e.getMessage());
                                }
                            }
                        }


                        // Only active, enabled content is synced; otherwise any existing local
                        // copy under uploads is deleted, so turning content off also removes the
                        // files.
                        if( (event_status.equals("active") || event_status.equals("ACTIVE"))  && !disable_content && !disable_video_content){
                            File f1 = new File(dir, "uploads" + fileloc);

                            // The download is requested only when the file is missing, so a file
                            // already present is never fetched again on later passes.
                            if (isUploadPath(dir, f1) && !f1.exists()) {
                                plugginManager.fileAsync.do_svr_action("sync_image", eventid, SignageApplication.serverIpAddress, fileloc, venueid + "_local_image", "", true,500, size);
                            }
                        }else{
                            File f0 = new File(dir, "uploads" + fileloc);
                            Log.d("onceServiceCore", "query_image: sync_data: video_sync: delete: inactive file exist2:" + f0.getAbsolutePath());
                            if(isUploadPath(dir, f0) && f0.exists()) {
                                f0.delete();
                            }
                        }

                    }else {

                        if (index >= 0) {
                            d = dbCursor.getString(index);
                            if(d != null) {
                                Log.d("onceServiceCore", "query_image:  details:" + d);
                            }
                            if(d != null && d.length() > 0){
                                try {
                                    details = new JSONObject(d);
                                    // This do/while(false) lets each missing piece break out early
                                    // and keep whatever values were already gathered.
                                    do {
                                        // media file collection, remote
                                        if(details.has("file")){
                                            file_url = details.optString("file");
                                        }
                                        if(!details.has("event_location")){
                                            break;
                                        }
                                        MixedArray ma = Pherialize.unserialize(details.optString("event_location")).toArray();
                                        if(ma == null){
                                            break;
                                        }

                                        if( ma.containsKey("event_duration")) {
                                            ievent_duration = ma.getInt("event_duration");
                                            Log.d("onceServiceCore", "query_image" + ": event_duration:" + ma.getString("event_duration"));
                                        }

                                        if( ma.containsKey("filesize")) {
                                            filesize = ma.getString("filesize");
                                            // filetime is read only when filesize exists. Both are
                                            // later passed to Long.parseLong, which throws
                                            // NumberFormatException on non-numeric text; that
                                            // exception is not caught here.
                                            filetime = ma.getString("filetime");
                                        }

                                        if( ma.containsKey("file")) {
                                            file_url = ma.getString("file");
                                        }

                                        if( ma.containsKey("signage_display")) {
                                            signage_display = (ma.getInt("signage_display") == 1) ? true : false;
                                        }
                                        Log.d("onceServiceCore", "query_image" + ": signage_display:" + signage_display);


                                        if( ma.containsKey("overlay")  && ma.getString("overlay").equals("1") && ma.containsKey("speakers") ) {
                                            MixedArray marray = ma.getArray("speakers");
                                            if( marray.size() > 0) {
                                                MixedArray mup = marray.getArray(0);
                                                if( mup.containsKey("fileloc")){
                                                    String fileloc2 = mup.getString("fileloc");
                                                    File f2 = new File(dir, "uploads" + fileloc2);
                                                    // The existence result is discarded, so the speaker
                                                    // file has no effect on the output.
                                                    f2.exists();
                                                }
                                            }
                                        }
                                        // Reached whenever event_location unserializes to a map,
                                        // whether or not the overlay key is "1". This is what puts
                                        // the details text into the output entry.
                                        overlay_enabled = true;

                                    } while (false);
                                }catch(JSONException ex){
                                    Log.d("onceServiceCore", "query_image: json:"+ex.getMessage()+" details:"+d);
                                }
                            }
                        }
                    }//else


                    try {
                        final File f = new File(dir, "uploads" + fileloc);

                        // Every fileloc is checked against the uploads directory before it is read
                        // or downloaded; a path that leaves uploads is only logged.
                        if (!isUploadPath(dir, f)) {
                            Log.d("onceServiceCore","query_image: fileloc outside uploads:"+fileloc+" eventid:"+eventid);
                        } else if (f.exists()) {
                            JSONObject j = new JSONObject();
                            j.put("overlay_enabled", false);
                            if(overlay_enabled) {
                                j.put("overlay_enabled", true);
                                j.put("details", details.toString());
                            }
                            j.put("file", "uploads" + fileloc);
                            j.put("duration", ievent_duration);

                            if(signage_display) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                                // With inJustDecodeBounds only the dimensions are read. An
                                // undecodable file leaves outWidth and outHeight at -1, giving a
                                // ratio of 1.0, which classifies as square.
                                aspect_ratio = (float) options.outWidth / options.outHeight;
                                // classify by the nearest of 16:9, 13:10 and 1:1
                                float r1 = 1.777778f;
                                float r2 = 13.0f / 10.0f;
                                float r3 = 1.0f / 1.0f;


                                float distance1 = Math.abs(r1 - aspect_ratio);
                                float distance2 = Math.abs(r2 - aspect_ratio);
                                float distance3 = Math.abs(r3 - aspect_ratio);
                                // The ratio picks the nearest of 1.78, 1.3 and 1.0. For example,
                                // 1920x1080 gives 1.78 and goes to the wide list, and 1280x1024
                                // gives 1.25, which is 0.05 from 13:10 and 0.25 from 1:1, so rect
                                // is false. Queue display mode forces every image into the wide
                                // list. Every image is also added to all_banner.
                                if( (distance1 < distance2) || queue_display_mode) {
                                    j.put("aspect_ratio", aspect_ratio);
                                    jarray.put(j);
                                    all_banner.put(j);
                                } else if (distance2 < distance3 ) {
                                    j.put("rect", false);
                                    j.put("aspect_ratio", aspect_ratio);
                                    square_array.put(j);
                                    all_banner.put(j);
                                }else{
                                    j.put("rect", true);
                                    j.put("aspect_ratio", aspect_ratio);
                                    square_array.put(j);
                                    all_banner.put(j);
                                }

                                Log.d("onceServiceCore", "query_image: aspect_ratio:"+aspect_ratio+" distance1:"+distance1+ " distance2:"+distance2 +" distance3:"+distance3+" id:" + id +" eventid:" + eventid + " category:" + category + " event_name:" + event_name + " start_date:" + start_date + " end_date:" + end_date + " start_active_day:" + start_active_day + " end_active_day:" + end_active_day + " found_fileloc:" + fileloc+" overlayfile:");
                            }
                        }else{
                            Log.d("onceServiceCore","query_image: file not found:"+f.getAbsolutePath()+" link:"+file_url+" eventid:"+eventid+" fileloc:"+fileloc);

                            // no file found, pull it from the server
                            plugginManager.fileAsync.do_svr_action("query_image", eventid, file_url, fileloc, venueid + "_venue", "", false, 0, Long.parseLong(filesize), Long.parseLong(filetime)*1000L);
                        }
                    }catch(JSONException ex){
                    }catch(OutOfMemoryError o){
                    }

                }while(dbCursor.moveToNext());



                // Exactly one banner decision is broadcast per pass. update_type 8 clears the
                // banner, 2 shows the list, and 7 sends the full banner set.
                do {
                    if (disable_banner) {
                        Intent intent = new Intent("SERVICE_UPDATE");

                        intent.putExtra("update_type", 8);

                        OnceServiceCore.this.sendBroadcast(intent);
                        break;
                    }
                    if (jarray.length() > 0 && !disable_content && alternate_image == 0) {
                        Intent localIntent3 = new Intent("SERVICE_UPDATE");
                        localIntent3.putExtra("update_type", 2);
                        // full_screen_toggle flips on each pass, alternating between the wide-only
                        // list and the combined list unless always_full_screen pins the combined
                        // one.
                        if (full_screen_toggle && !always_full_screen) {
                            localIntent3.putExtra("jarray", jarray.toString());
                            full_screen_toggle = false;
                        } else {
                            full_screen_toggle = true;
                            if (all_banner.length() > 0)
                                localIntent3.putExtra("jarray", all_banner.toString());
                            else
                                localIntent3.putExtra("jarray", jarray.toString());
                        }
                        Log.d("onceServiceCore","query_image: always_full_screen:" + always_full_screen + " count" + jarray.length() + " update_type:2 alternate_image:"+alternate_image);
                        OnceServiceCore.this.sendBroadcast(localIntent3);

                        if (all_banner.length() > 0) {
                            localIntent3 = new Intent("SERVICE_UPDATE");
                            localIntent3.putExtra("update_type", 7);
                            localIntent3.putExtra("jarray", all_banner.toString());
                            OnceServiceCore.this.sendBroadcast(localIntent3);
                            Log.d("onceServiceCore","query_image: all_banner:"+all_banner.length()+" update_type:7 alternate_image:"+alternate_image);
                        }
                        // A nonzero alternate_image skips the banner branches on later passes,
                        // until the counter exceeds alernate_image_max and wraps to 0. With max 2,
                        // the counter goes 0 (show), 1, 2, 3 (reset to 0).
                        if(banner_image_alternate) alternate_image += 1;

                        break;
                    }

                    if( all_banner.length() > 0 && !disable_content && (alternate_image == 0 || alernate_image_max == 0)){
                        Intent localIntent3 = new Intent("SERVICE_UPDATE");
                        localIntent3.putExtra("update_type", 2);

                        localIntent3.putExtra("jarray", all_banner.toString());
                        OnceServiceCore.this.sendBroadcast(localIntent3);
                       Log.d("onceServiceCore","query_image: all_banner:" + all_banner.length() + " update_type:2 alternate_image:"+alternate_image);

                        if(banner_image_alternate) alternate_image += 1;
                        // A max of 0 disables alternation, so the combined list is shown on every
                        // pass.
                        if(alernate_image_max == 0) alternate_image = 0;
                        break;
                    }

                    Intent localIntent2 = new Intent("SERVICE_UPDATE");
                    localIntent2.putExtra("update_type", 8);

                    OnceServiceCore.this.sendBroadcast(localIntent2);
                    Log.d("onceServiceCore","query_image:all_banner:0 update_type:8 alternate_image:"+alternate_image);

                    if(alternate_image > 0) {
                        if (banner_image_alternate) alternate_image += 1;
                        if(alternate_image > alernate_image_max) alternate_image = 0;
                    }else{
                        if(!banner_image_alternate) alternate_image = 0;
                    }


                }while(false);

                do {
                    // The square list is sent independently of the banner decision above, but it
                    // is suppressed when content or the banner is disabled.
                    if((square_array.length() > 0) && !disable_content && !disable_banner){
                        Intent localIntent3 = new Intent("SERVICE_UPDATE");
                        localIntent3.putExtra("update_type", 5);
                        localIntent3.putExtra("jarray", square_array.toString());
                        OnceServiceCore.this.sendBroadcast(localIntent3);

                        Log.d("onceServiceCore","query_image: square_array:" + square_array.length() + " update_type:5 alternate_image:" + alternate_image);
                    }
                }while(false);

                Log.d("onceServiceCore","query_image: SERVICE_UPDATE: alternate_image:"+alternate_image+"/"+alernate_image_max);

            }

            // The cursor is closed whether or not it had any rows.
            dbCursor.close();
            }
            // The specialist query runs after every image pass, even when the cursor was null.
            query_specialist();
        }
    }

    /**
     * The work runs on a background thread; it returns no result, so onPostExecute does nothing.
     */
    class loadCalcSolat extends AsyncTask<Context, ProgressBar, JSONArray> {
        @Override
        protected JSONArray doInBackground(Context... result) {
            do_load_calc_notify();
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
        }

    }
}
