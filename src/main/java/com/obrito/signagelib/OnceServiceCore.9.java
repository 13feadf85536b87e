package com.obrito.signagelib;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.JSONfunctions;
import com.bravivex.lib.OBase64;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {
    public int hadith_index = 0;
    private String venueid;
    private long refresh_hadith_freq; // time of the last hadith refresh
    private boolean querying_image;

    class refreshHadith extends AsyncTask<Context, ProgressBar, JSONArray> {
        Boolean cancelTask = true;
        protected boolean prefEnglish = true;
        protected String countrycode = "MY";
        protected String download_svr=null;

        protected boolean forced_quran = false;
        protected int lang_use = 58;
        protected void stopIt() {
            cancelTask = false;
        }

        refreshHadith() {
            download_svr = mOpenHelper.get_download_svr();
            // Overwrites the server name read from the database just above, so requests always go
            // to this fixed host.
            download_svr = "https://www.signage-server.example/";
            SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefEnglish = false;
            countrycode = sharedPref.getString("countrycode", "MY");

            String meta_value = mOpenHelper.get_meta_data("quranic", "lang_use");
            // Only a non-empty stored value replaces the default of 58; a non-numeric value throws
            // NumberFormatException from the constructor.
            if (meta_value.length()>0) lang_use = Integer.valueOf(meta_value);
            // Records when this refresh task was built, although the field name reads like a
            // frequency.
            refresh_hadith_freq = System.currentTimeMillis();
        }

        @Override
        protected JSONArray doInBackground(Context... params) {
            // The language and country code are fixed at construction time, so preference changes
            // made afterwards only apply to the next task.
            String sWSURL = download_svr+ "apps/getnew_hadith.php?quran=0&translation="+lang_use+"&mix=1&countrycode="+countrycode;
            if (prefEnglish)  sWSURL += "&lang=eng"; else sWSURL += "&lang=bm";
            if (forced_quran) sWSURL += "&forced_quran=1";
            Log.d("onceServiceCore","WS:"+sWSURL);
            JSONArray data=JSONfunctions.getJSONfromURL(sWSURL);


            // offline: rotate through the hadith cached locally
            if (data==null) {
                String Query2;
                Query2="Select id,meta_value,meta_key from meta_data where meta_id='mutiara_hadith'";
                SQLiteDatabase mydb = mOpenHelper.getReadableDB();
                Cursor c= mydb.rawQuery(Query2, null);
                int cdTag;
                int row_count=0;
                boolean found=false;
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            if (row_count==hadith_index) {
                                cdTag = c.getColumnIndex("meta_value");
                                if (cdTag >= 0) {
                                    try {
                                        data=new JSONArray();
                                        JSONObject d = new JSONObject();
                                        d.put("mutiara", c.getString(cdTag));
                                        data.put(d);
                                    } catch (JSONException ev) {
                                    }
                                }
                                found=true;
                                break;
                            }
                            row_count++;
                        } while (c.moveToNext());
                    }
                    // Advances to the next cached row on a hit; when hadith_index has run past the
                    // last row (or the table is empty) it wraps to 0, so that call returns null
                    // and nothing is shown until the next one.
                    if (!found) hadith_index=0; else hadith_index++;
                    c.close();
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(JSONArray data) {
            Intent in;
            try {
                if (data != null && data.length() > 0) {
                    String id_tag, tag;
                    if (data.getJSONObject(0).has("mutiara")) {
                        tag = data.getJSONObject(0).getString("mutiara");
                        // The latest hadith is always stored under ('mutiara','hadith'), and a
                        // copy keyed by its id goes into the offline rotation table only when the
                        // server supplied an id.
                        mOpenHelper.save_meta_data("mutiara", "hadith", tag);
                        if (data.getJSONObject(0).has("id")) {
                            id_tag = data.getJSONObject(0).getString("id");
                            tag = data.getJSONObject(0).getString("mutiara");
                            mOpenHelper.save_meta_data("mutiara_hadith", id_tag, tag);
                        }
                        // Re-reads the stored value rather than using tag directly, so the
                        // broadcast shows what actually ended up in the meta table.
                        tag = mOpenHelper.get_meta_data("mutiara", "hadith");
                        String text=tag;
                        try {
                            // The stored text is Base64; it is decoded to UTF-8 before being
                            // broadcast as update_type 3010.
                            byte[] data1 = OBase64.decode(tag, 0);
                            text = new String(data1, "UTF-8");
                            in = new Intent("SERVICE_UPDATE");
                            in.putExtra("update_type", 3010);
                            in.putExtra("meta_value", text);
                            sendBroadcast(in);
                        } catch (UnsupportedEncodingException ev) {
                            ev.printStackTrace();
                        }
                    }
                }
                // The Hijri calendar refresh always runs after a hadith refresh, even when no data
                // came back, unless a JSONException is thrown earlier in this method.
                new refreshHijriCalendar().execute();
            } catch (JSONException ev) {}
        }
    }

    /**
     * Runs one database query chosen by mode and then clears querying_image, whatever the mode, so
     * a new query can be scheduled.
     */
    public class QueryEventDB implements Runnable {
        private int mode;
        public QueryEventDB(int mode) {
            this.mode = mode; //0=image, 2=specialist, otherwise video
        }
        @Override
        public void run() {
            if (mode==0) {
                query_image();
            } else
            if (mode==2) {
                query_specialist();
            } else {
                query_video();
            }
            querying_image=false;
        }
        /**
         * Collects every active text event for the venue as {"scroll_text": ...} objects and
         * broadcasts them as update_type 331, even when the list is empty.
         */
        void query_text() { //text scroll
            Cursor c;
            SQLiteDatabase mydb = mOpenHelper.getReadableDB();
            String sql;
            JSONArray ja=new JSONArray();
            // All times are in minutes since the epoch. start_second is pulled back by
            // start_active_day whole days, e.g. start_active_day=2 brings the start forward by
            // 2880 minutes. 'permanent' events skip the window check altogether.
            sql="select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,strftime('%s','now')/60 as sekarang from events where venueid=? and (file_type='text') and event_status='ACTIVE' "+
                    "and ((category='permanent' ) or ("+
                    "( sekarang > (start_second)) and "+
                    "( end_second >= sekarang ))"+
                    ")";
            c= mydb.rawQuery(sql, new String[]{String.valueOf(venueid)});
            if (c != null) {
                int sTag;
                if (c.moveToFirst()) {
                    do {
                        sTag = c.getColumnIndex("details");
                        if (sTag >= 0) {
                            String details = c.getString(sTag);
                            // Rows with empty details or invalid JSON are skipped without logging.
                            if (details!=null && details.length() >0) {
                                try {
                                    JSONObject o = new JSONObject(details);
                                    Log.d("onceServiceCore","timer: query_text: "+o.toString());
                                    if (o.has("scroll_text")) {
                                        JSONObject d = new JSONObject();
                                        d.put("scroll_text", o.optString("scroll_text"));

                                        ja.put(d);
                                        Log.d("onceServiceCore", "scroll_text: gen_scroll: 0.2 added:" + ja.length());
                                    }
                                } catch (JSONException ev) {
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }
            Log.d("onceServiceCore","scroll_text: gen_scroll: 0.1 length:"+ja.length());
            Intent intent = new Intent("SERVICE_UPDATE");
            intent.putExtra("update_type", 331);
            intent.putExtra("jarray", ja.toString());
            sendBroadcast(intent);
            Log.d("onceServiceCore","scroll_text: gen_scroll: 0.15 length:"+ja.length());

        }

    }

}
