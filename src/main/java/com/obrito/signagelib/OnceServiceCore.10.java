package com.obrito.signagelib;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {
	static long last_query_specialist = 0;
	
    /**
     * The manager is static and is used without a null check, so it must be set before any query
     * runs.
     */
    static PlugginManager plugginManager = null;
    private boolean same_department = false;

	private String Department;

	private boolean disable_content = false;

	private  String venueid;

	public boolean disable_video_content = false;

	private  int alternate_video = 0;

	private  boolean banner_image_alternate = false;

	private  int alernate_image_max = 0;

	public class QueryEventDB implements Runnable{
		void query_specialist() {
			// Calls within two minutes of the last real query do not hit the database; they
			// rebroadcast update 27 with the current pluggin index and relist the known pluggins
			// instead.
			if (System.currentTimeMillis() - OnceServiceCore.last_query_specialist < 2 * 60 * 1000)
			{
				{
					Intent intent = new Intent("SERVICE_UPDATE");
					intent.putExtra("update_type", 27);
					intent.putExtra("pluggin_index", PlugginManager.pluggin_index);
					sendBroadcast(intent);
				}
				plugginManager.listAllpluggin();
				return;
			}
			// The timestamp is stored before querying, so a query that throws still starts a new
			// two-minute window. The field is static, so every instance shares one window.
			OnceServiceCore.last_query_specialist = System.currentTimeMillis();
			query_pluggin();

		}
	private boolean is_inside_folder(File base, File file) {
		try {
			String base_path = base.getCanonicalPath();
			String file_path = file.getCanonicalPath();
			// The separator is appended so a sibling such as "uploads2" does not match "uploads",
			// and the base folder itself does not count as inside. Canonical paths resolve "..",
			// and any IOException counts as outside.
			return file_path.startsWith(base_path + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	void query_pluggin() {
		Department = mOpenHelper.get_meta_data("department","name");
		plugginManager.same_department = same_department;
		plugginManager.Department = Department;
		plugginManager.query_pluggin(venueid);

	}

	void query_video() {
		SQLiteDatabase   db_read = mOpenHelper.getReadableDB();
		int total_video = 0;
		int total_backgnd = 0;
		// times are compared in minutes; permanent events always match
		String strQuery = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second," +
		"(strftime('%s',end_date)/60 + 0*24*60) as end_second," +
		"strftime('%s','now')/60 as sekarang" +
			" from events where venueid=? and "+
			"(file_type='video' or file_type='local_video') and " +
			"((category='permanent' ) or "+
	                "(( sekarang > (start_second)) and " +
	                "( end_second >= sekarang )))";
		
		if ((plugginManager.offset_enabled))
		{
			// Same query, but offset_second is added to the epoch seconds before dividing by 60,
			// so "now" is shifted.
			strQuery = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second," +
					"(strftime('%s',end_date)/60 + 0*24*60) as end_second," +
					"("+plugginManager.offset_second+" + strftime('%s','now'))/60 as sekarang" +
					" from events where venueid=? and "+
					"(file_type='video' or file_type='local_video') and " +
					"((category='permanent' ) or "+
			                "(( sekarang > (start_second)) and " +
			                "( end_second >= sekarang )))";
		}
		File external_path = BravivexApplication.get_external_path();
		File uploads_path = new File(external_path, "uploads");

		JSONArray json_array = new JSONArray();
		JSONArray json_array_backgnd = new JSONArray();
		
		// venueid is bound as a parameter, not concatenated into the SQL.
		Cursor cur = db_read.rawQuery(strQuery, new String[] { String.valueOf(venueid) });
		if (cur != null) {
		    if (cur.moveToFirst()) {
		    	do {
		    		int id = 0;
					{
			    		int col = cur.getColumnIndex("id");	
			    		if (col >= 0){
							id = cur.getInt(col);
			    		}
					}
					String event_status = "";
					{
			    		int col = cur.getColumnIndex("event_status");	
			    		if (col >= 0){
							event_status = cur.getString(col);
			    		}
					}
					String eventid = "";
					{
			    		int col = cur.getColumnIndex("eventid");	
			    		if (col >= 0){
							eventid = cur.getString(col);
			    		}
					}
					{
			    		int col = cur.getColumnIndex("sync_date");	
			    		if (col >= 0){
							// This value is read but not kept.
							cur.getString(col);
			    		}
					}
					String file_type = "";
					{
			    		int col = cur.getColumnIndex("file_type");	
			    		if (col >= 0){
							file_type = cur.getString(col);
			    		}
					}
					String event_name = "";
					{
			    		int col = cur.getColumnIndex("event_name");	
			    		if (col >= 0){
							event_name = cur.getString(col);
			    		}
					}
					String start_date = "";
					{
			    		int col = cur.getColumnIndex("start_date");	
			    		if (col >= 0){
							start_date = cur.getString(col);
			    		}
					}

					String end_date = "";
					{
			    		int col = cur.getColumnIndex("end_date");	
			    		if (col >= 0){
							end_date = cur.getString(col);
			    		}
					}


					int end_active_day = 0;
					{
			    		int col = cur.getColumnIndex("end_active_day");	
			    		if (col >= 0){
							end_active_day = cur.getInt(col);
			    		}
					}

					int start_active_day = 0;
					{
			    		int col = cur.getColumnIndex("start_active_day");	
			    		if (col >= 0){
							start_active_day = cur.getInt(col);
			    		}
					}
					
					String fileloc = "";
					{
			    		int col = cur.getColumnIndex("fileloc");	
			    		if (col >= 0){
							fileloc = cur.getString(col);
			    		}
					}
					String category = "";
					{
			    		int col = cur.getColumnIndex("category");	
			    		if (col >= 0){
							category = cur.getString(col);
			    		}
					}
					
					Log.d("onceServiceCore","query_video: id:"+id+ " event_name:"+ event_name);
					
					String details = "";
					String filetime = "0";
					String filesize = "0";
					long size = 0;
					int event_duration = 8;
					String file_video = "";
					float volume = 0; 
					boolean backgnd = false;
					boolean signage_display = true;
					boolean inner_banner_pause = false;
					{
			    		int col = cur.getColumnIndex("details");	
			    		if (col >= 0){
			    			details = cur.getString(col);
			    			if (details != null && details.length() > 0)
			    			{
                                try {
                                    JSONObject decode = new JSONObject(details);
                                    if (decode.has("size"))
                                    {
                                        size = decode.optLong("size");
                                    }
                                    if (decode.has("backgnd"))
                                    {
                                        backgnd = decode.optInt("backgnd") == 1;
                                    }
									if (decode.has("float_enabled"))
									{
										// The pause flag is true for any float_enabled value other
										// than "1". It stays false when the key is absent.
										inner_banner_pause = !decode.optString("float_enabled").equals("1");
									}
                                    Log.d("onceServiceCore","id:"+id+" details:" + decode.toString());
                                    if (decode.has("audiomuted"))
									{
										volume = (float) decode.optDouble("audiomuted");
										Log.d("onceServiceCore","volume:" + volume);
									}
									if (decode.has("file")){
										file_video = decode.optString("file");
									}
									if (decode.has("event_location"))
									{
										String event_location = decode.optString("event_location");
                                        // event_location holds a PHP-serialized array, not JSON.
                                        MixedArray detail_array = Pherialize.unserialize(event_location).toArray();
                                        if (detail_array != null)
                                        {
                                            // filetime is only read together with filesize
                                            if (detail_array.containsKey("filesize")){
                                                filesize = detail_array.getString("filesize");
                                                filetime = detail_array.getString("filetime");
                                            }
                                            if (detail_array.containsKey("event_duration")){
                                                event_duration = detail_array.getInt("event_duration");
                                                Log.d("onceServiceCore","query_video: event_duration:" + event_duration);
                                            }
                                            if (detail_array.containsKey("signage_display")){
                                                signage_display = detail_array.getInt("signage_display") == 1;
                                                Log.d("onceServiceCore","query_video: signage_display:" + detail_array.getInt("signage_display"));
                                            }
                                            Log.d("onceServiceCore","query_video: signage_display:" + signage_display);
                                        }
                                        else
                                        {
                                            Log.d("onceServiceCore","query_video: detail_array: null" + (detail_array == null));
                                        }
									}
									else
									{
										Log.d("onceServiceCore","query_video: event_location: not found" + (!decode.has("event_location")));
									}
								}catch (JSONException e)
								{
									Log.d("onceServiceCore","query_video: json:" + e.getMessage() + " details:" + details);
								}
			    			}
			    		}
					}					
					Log.d("onceServiceCore","query_video: event_status:" + event_status + " disable_video_content:"+ disable_video_content 
							+ " signage_display: volume:"+ volume +" backgnd:" + backgnd
							+" 0. id:"+ id +" eventid:" + eventid	
							+" category:" + category
							+" event_name:" + event_name								
							+" start_date:" + start_date								
							+" end_date:" + end_date								
							+" start_active_day:" + start_active_day								
							+" end_active_day:" + end_active_day								
							+" fileloc:" + fileloc);

					
					// fileloc is appended straight after "uploads", so it must start with a
					// separator: "/a.mp4" gives uploads/a.mp4.
					File dst_file = new File(external_path,"uploads" + fileloc);
					// Rows whose path escapes the uploads folder are skipped. In a do-while,
					// continue still runs cur.moveToNext(), so the loop goes on to the next row.
					if (!is_inside_folder(uploads_path, dst_file))
					{
						Log.d("onceServiceCore","query_video: fileloc outside uploads: id:" + id + " fileloc:" + fileloc);
						continue;
					}
	    			// A file that is missing is downloaded only if content and video are both
	    			// enabled, the event is active and signage_display is set.
	    			if (!(dst_file.exists() && dst_file.isFile()))
	    			{
	    				if (!disable_content && !disable_video_content)
	    				{
			    			if (event_status.equals("ACTIVE") || event_status.equals("active"))
			    			{
			    				Log.d("onceServiceCore","timer: 1. id:"+ id +" eventid:" + eventid
										+" category:" + category
			    						+" event_name:" + event_name
										+" start_date:" + start_date
										+" end_date:" + end_date
										+" start_active_day:" + start_active_day
										+" end_active_day:" + end_active_day
				    					 +" fileloc:" + fileloc);

                                if (!dst_file.exists() && signage_display)
                                {

                                    Log.d("onceServiceCore","timer: query_video: file not found:" + dst_file.getAbsolutePath()
                                            +" file_type:" + file_type
                                            +" fileloc:" + fileloc);

                                    if (file_type.equals("local_video"))
                                    {
                                        // local_video files are fetched from the local server
                                        // address. Other types are fetched only if "file" gave a
                                        // source.
                                        String local_path = "http://"+SignageApplication.serverIpAddress + fileloc;
                                        Log.d("onceServiceCore","query_video:local_path:"+local_path);
										FileAsync fileAsync =plugginManager.fileAsync;
                                        Log.d("onceServiceCore","query_video: fileAsync.loading:"+FileAsync.bloading+" local_path:"+local_path);
                                        plugginManager.fileAsync.do_svr_action("query_video", eventid,SignageApplication.serverIpAddress,fileloc,venueid+"_venue", "",true,500,size);

                                    }
                                    else {
                                        if (file_video.length() > 0)
                                        {
                                            // filetime is in seconds and is converted to
                                            // milliseconds here. Both values stay "0" unless
                                            // event_location had filesize.
                                            plugginManager.fileAsync.do_svr_action("query_video", eventid,file_video,fileloc,venueid+"_venue", "",false,0,Long.parseLong(filesize),Long.parseLong(filetime)*1000L);
                                        }
                                    }
                                }

			    			}
	    				}
	    			}
	    			else
	    			{
	    				Log.d("onceServiceCore","timer: exist:" + dst_file.getAbsolutePath());
	    				// Only "ACTIVE" or "active" count as active. An existing file for any
	    				// other status is deleted from disk.
	    				if (event_status.equals("ACTIVE") || event_status.equals("active"))
		    			{
	    					if (backgnd)
	    					{
	    						try {
			    					JSONObject jobj = new JSONObject();
									jobj.put("file","uploads" + fileloc);
									jobj.put("fileloc",fileloc);
									jobj.put("duration",event_duration);
									jobj.put("volume",volume);
									jobj.put("id",id);
									jobj.put("inner_banner_pause",inner_banner_pause);
									// Background entries carry the event id and are queued even
									// when signage_display is off.
									json_array_backgnd.put(jobj);
	    						}catch (JSONException e) {
			    					continue;
								}
	    					}
	    					else
	    					{
	    						try {
			    					JSONObject jobj = new JSONObject();
			    					jobj.put("file","uploads" + fileloc);
			    					jobj.put("fileloc",fileloc);
			    					jobj.put("duration",event_duration);
			    					jobj.put("volume",volume);
									jobj.put("inner_banner_pause",inner_banner_pause);
			    					// Foreground entries are queued only when signage_display is
			    					// set.
			    					if (signage_display){
										json_array.put(jobj);
									}
			    				}catch (JSONException e) {
			    					continue;
			    				}
	    					}
		    			}
		    			else
		    			{
		    				Log.d("onceServiceCore","timer:sync_data: video_sync: delete:  inactive: exist1:" + dst_file.getAbsolutePath() + " deleted" 
		    						+" disable_video_content:"+disable_video_content
		    						+" event_status:" + event_status);
		    				dst_file.delete();
		    			}
	    				Log.d("onceServiceCore","timer: 1. id:"+ id +" eventid:" + eventid
								+" category:" + category
	    						+" event_name:" + event_name
								+" start_date:" + start_date
								+" end_date:" + end_date
								+" start_active_day:" + start_active_day
								+" end_active_day:" + end_active_day
		    					 +" fileloc:" + fileloc);
	    			}
		    	}while (cur.moveToNext());
		    }
		    cur.close();
		    // Background videos are broadcast as update 33 whatever the disable flags say.
		    total_backgnd = json_array_backgnd.length();
		    if (total_backgnd > 0)
		    {
				{
					Intent intent = new Intent("SERVICE_UPDATE");
					intent.putExtra("update_type", 33);
					intent.putExtra("jarray", json_array_backgnd.toString());
					sendBroadcast(intent);
				}
		    }
		    total_video = json_array.length();
		    Log.d("onceServiceCore","debug_msg: query_video: total_backgnd:" + total_backgnd  + " total_video:"+ json_array.length() + " alternate_video:" + alternate_video
		    		+ " disable_content:" + disable_content + " disable_video_content:" + disable_video_content);
		    // Update 3 goes out only on the video turn of the alternation, when alternate_video is
		    // 0.
		    if (json_array.length() > 0 && !disable_content && !disable_video_content && alternate_video == 0)
		    {

				{
					Intent intent = new Intent("SERVICE_UPDATE");
					intent.putExtra("update_type", 3);
					intent.putExtra("jarray", json_array.toString());
					sendBroadcast(intent);
					Log.d("onceServiceCore","debug_msg: query_video: service_update:3"  + " total_video:"+ total_video);

				}
		    	if (banner_image_alternate) alternate_video ++;
		    	// With alernate_image_max 0 the counter is reset, so alternation never leaves the
		    	// video turn.
		    	if (alernate_image_max == 0) alternate_video = 0;
		    }
		    else
		    {
		    	boolean need_change = true;
		    	// When only background videos exist, update 333 is not sent.
		    	if (total_backgnd > 0 && total_video == 0) need_change = false;
		    	if (need_change)
		    	{

					{
						Intent intent = new Intent("SERVICE_UPDATE");
						intent.putExtra("update_type", 333);
						sendBroadcast(intent);
					}
				}
		    	if (alternate_video > 0)
		    	{
		    		if (banner_image_alternate) alternate_video ++;
			    	// The counter wraps to 0 once it passes the max. With max 2, a video turn
			    	// moves it to 1, then the next cycles move it to 2 and then 3, which wraps to
			    	// 0. That gives two cycles without video between video turns.
			    	if (alternate_video > alernate_image_max) alternate_video = 0;
		    	}
		    }
    	}
		Log.d("onceServiceCore","debug_msg: SERVICE_UPDATE: alternate_video:" + alternate_video + "/" + alernate_image_max);
        // Images are queried only when no foreground video was queued. This includes the case
        // where the cursor was null. Text is always queried.
        if (total_video == 0)
        {
            Log.d("onceServiceCore","debug_msg: query_image: 3. once_start query image...");
            query_image();
        }
		query_text();
	  	}
	}
}
