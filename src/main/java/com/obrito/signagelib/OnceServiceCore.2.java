package com.obrito.signagelib;

import android.content.Intent;
import android.util.Log;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.BravivexApplication;
import de.ailis.pherialize.MixedArray;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timer-driven service core. Each tick loads the venue profile, plays queued calls, schedules
 * server and plugin syncs and keeps the listen connection alive.
 */
public class OnceServiceCore extends BaseService {
	protected int total_event;
	final public Lock _mutex;
	public ArrayList<MixedArray> call_list;
	
	private String venueid;
	private boolean first_connect;
	
	protected long mLastTime;
	protected long mLastTime2;
	static PlugginManager plugginManager;
	private long last_time_invoked;
	private long time_to_check;
	
	private long start_interval;
	private long wait_check;
	private boolean refresh_pluggin_now;
	private boolean reconnect;

	protected ChkServer chkServer;
	private String refresh_keyid;
    private boolean disable_content;
    private boolean effective_disable_content;
	private boolean queue_display_mode;
	private boolean printer_display_mode;
	
	private boolean doctor_listing;
	
	private boolean bCheckServer;
	private boolean resync_event;
	private int tag;

	/**
	 * Runs its body once. After the "doc"/"reset" flag becomes "1" it is skipped. Moving the
	 * specialist sync date back and deleting the venue's rows makes the next sync fetch every
	 * specialist again.
	 */
	void reset_speacialist()
	{
		String uv=mOpenHelper.get_meta_data("doc", "reset");
		if (!uv.equals("1"))
		{
			mOpenHelper.save_meta_data("sync_date", venueid+"_specialist", "2016-01-01");
			mOpenHelper.getWritableDB().execSQL("Delete from specialist where venueid=?", new Object[]{venueid});
			mOpenHelper.save_meta_data("doc", "reset", "1");
		}
	}
	private boolean mute_voice;
	@Override
		public void TimerTick() {
		if (plugginManager==null) return;
		// The profile step runs once, until bCheckServer is set. It waits start_interval ms after
		// mLastTime and needs a venueid.
		if (!bCheckServer&&(System.currentTimeMillis()-mLastTime)>start_interval  && venueid.length()>0) {
			Log.d("onceServiceCore", "init: refresh: Time bCheckErver");
			mLastTime = System.currentTimeMillis();
			String json = mOpenHelper.get_meta_data("venue", "profile");
			if (json.length() > 0) {
				try {
					JSONObject j = new JSONObject(json);
					if (j.has("doctor_listing")) {
						// A missing key or any value other than 1 leaves the flag false. The same
						// rule holds for every flag below.
						if (j.optInt("doctor_listing")==1)
							doctor_listing=true;
						else
							doctor_listing=false;
					}
					else
						doctor_listing=false;
					if (doctor_listing)
						plugginManager.addDoctorListPluggin(venueid);
					else
						plugginManager.removePluggin("doctor_list");

                    if (j.has("printer_display_mode")) {
                        if (j.optInt("printer_display_mode")==1)
                            printer_display_mode=true;
                        else
                            printer_display_mode=false;
                    }
                    else
                        printer_display_mode=false;
				    if (j.has("mute_voice"))
					{
						if (j.optInt("mute_voice")==1)
							mute_voice=true;
						else mute_voice=false;
					}
					else mute_voice=false;
					if (j.has("queue_display_mode")) {
						if (j.optInt("queue_display_mode")==1)
							queue_display_mode=true;
						else
							queue_display_mode=false;
					}else
						queue_display_mode=false;
					if (j.has("disable_content")) {
						if (j.optInt("disable_content")==1)
							disable_content=true;
						else
							disable_content=false;
					}else
						disable_content=false;

					if (j.has("queue_svr_ip")) {
						SignageApplication.serverIpAddress = j.optString("queue_svr_ip");
					}

					if (j.has("login_id"))
					{
						SignageApplication.TerminalID = j.optString("login_id");
                        SignageApplication.UserID = j.optString("login_id");
                        SignageApplication.DisplayID = j.optString("login_id");
					}




				} catch (JSONException e) {
				}
				Intent i = new Intent("SERVICE_UPDATE");
				i.putExtra("update_type", 1);
				i.putExtra("json", json);
				sendBroadcast(i);
				// effective_disable_content changes only after this check. So the profile is
				// fetched under the old setting, and the new disable_content takes effect from the
				// next step on.
				if (!effective_disable_content) {
					chkServer.get_venue_profile(venueid);
					effective_disable_content=disable_content;
				}
				// The next interval becomes 2400000 ms, which is 40 minutes.
				start_interval = 2400000L;

			} else {
				// With no cached profile, the fetch is still requested unless content is already
				// disabled.
				Log.d("onceServiceCore", "init: effective_disable_content:" + effective_disable_content);
				if (!effective_disable_content) {
					Log.d("onceServiceCore", "init: get_venue_profile");
					chkServer.get_venue_profile(venueid);
				}
				effective_disable_content=disable_content;
			}
			bCheckServer = true;
		}
		else if (venueid.length()==0) {
			Log.d("onceServiceCore", "init: load venueid:");
			venueid = mOpenHelper.get_meta_data("signage", "venueid");
			if (venueid.length()>0)
				SignageApplication.set_venueid(venueid);
		}
		if (venueid.length()>0) {
			// At most one call plays per tick, and only when no sound is playing. The head of the
			// list is read and removed under _mutex. A null head stays in place and blocks the
			// later entries.
			if (call_list.size() > 0 && !BravivexApplication.get_sound_playing()) {
				if (queue_display_mode) {
					_mutex.lock();
					MixedArray json = call_list.get(0);
					if (json != null) {
						Log.d("onceServiceCore", "timer: queue_num:" + json.getArray(0).getInt("queue_num"));
						{
							BravivexApplication.set_sound_playing(true);
							play_sound(json.getArray(0).getString("terminal_label"), json.getArray(0).getString("kaunter_name"),
									json.getArray(0).getString("queue_num"), json.getArray(0).getString("kaunter_id"), json);
							call_list.remove(0);
						}
					}
					_mutex.unlock();
				}
			}
			// 30 * 60 * 1000 = 1,800,000 ms, so this resync runs every 30 minutes or on request.
			if ((System.currentTimeMillis() - mLastTime) > 30 * 60 * 1000 || resync_event) {

				resync_event=false;
				try {
					if (!plugginManager.fileAsync.bloading && !chkServer.bloading) {
						if (plugginManager.fileAsync.v.size() == 0) {
							// This runs only when neither loader is busy and the file queue is
							// empty. Otherwise the resync is dropped until the next 30-minute
							// window, because mLastTime is still reset below.
							tag = 1;
							// If the profile has not been checked yet, start_interval is cut to 10
							// s so the profile step runs soon.
							if (!bCheckServer)
								start_interval = 10 * 1000;
							else {
								Log.d("onceServiceCore", "timer: refresh: start get venue profile...");
								if (!effective_disable_content)
									chkServer.get_venue_profile(venueid);

							}
						}
					}
				}catch(NullPointerException e)
				{
					// A null plugin loader or server checker skips this resync without stopping
					// the tick.
					Log.d("onceServiceCore", "plugginManager.fileAsync.bloading: "+e.getMessage());
				}
				mLastTime = System.currentTimeMillis();
			}
			// t2 is taken before the sync block. All login and keep-alive decisions below use this
			// one value.
			long t2 = System.currentTimeMillis() - last_time_invoked;
			if ((System.currentTimeMillis() - mLastTime2) > (15 * 1000)||refresh_pluggin_now) {

				// t1 is in seconds. 60 * 10 = 600 s is 10 minutes, and 60 * 15 = 900 s is 15
				// minutes.
				long t1 = (System.currentTimeMillis() - plugginManager.last_sync) / 1000;
				{
					if (SignageApplication.connected && reconnect == false) {
						reconnect = true;
					}
				}
				if (total_event > 0) {
					if (!plugginManager.fileAsync.bloading && !chkServer.bloading &&
							plugginManager.fileAsync.v.size() == 0) {
						// Pending events are cleared only when a full server sync can start.
						// Otherwise they wait for the next 15-second window.
						total_event = 0;
						if (!effective_disable_content) {
							chkServer.TAG = "onceServiceCore";
							chkServer.sync_server(venueid);
						}
					}
					// Resetting mLastTime here pushes the 30-minute resync back while events are
					// pending.
					mLastTime = System.currentTimeMillis();
				} else if (!effective_disable_content) {
					if (refresh_keyid.length() > 0 && refresh_pluggin_now) {
						// last_sync is updated even when query_done is false. refresh_pluggin_now
						// and refresh_keyid are kept, so the keyed refresh is retried on the next
						// tick.
						plugginManager.last_sync = System.currentTimeMillis();
						if (plugginManager.query_done) {
							refresh_pluggin_now = false;
							plugginManager.query_done = false;
							plugginManager.local_sync_only = false;
							plugginManager.firstSyncData(refresh_keyid, mUpdateHandler);
							refresh_keyid = "";
						}
					}
					if ((t1) > (60 * 10) || refresh_pluggin_now) {
						plugginManager.last_sync = System.currentTimeMillis();
						if (plugginManager.query_done) {
							refresh_pluggin_now = false;
							plugginManager.query_done = false;
							plugginManager.local_sync_only = false;
							plugginManager.firstSyncData(mUpdateHandler);
						}
					}
				} else {
					if (refresh_keyid.length() > 0 && refresh_pluggin_now) {
						plugginManager.last_sync = System.currentTimeMillis();
						if (plugginManager.query_done) {
							refresh_pluggin_now = false;
							plugginManager.query_done = false;
							plugginManager.local_sync_only = false;
							plugginManager.firstSyncData(refresh_keyid, mUpdateHandler);
							refresh_keyid = "";

						}
					}
					if ((t1) > (60 * 15) || refresh_pluggin_now) {
						plugginManager.last_sync = System.currentTimeMillis();
						Log.d("onceServiceCore", "timer:refresh: plugin_sync: second: query_done:" + plugginManager.query_done);

						if (plugginManager.query_done) {
							refresh_pluggin_now = false;
							plugginManager.query_done = false;
							// With content disabled, plugins sync from local data only, and the
							// full interval is 15 minutes instead of 10.
							plugginManager.local_sync_only = true;
							plugginManager.firstSyncData(mUpdateHandler);
						}
					}
				}
				mLastTime2 = System.currentTimeMillis();

			}
			if (SignageApplication.auto_login&&(SignageApplication.get_enable_local_login()||queue_display_mode)) {
				if (!SignageApplication.connected) {
					// While disconnected, a login attempt is made at most every 15 s. On the first
					// attempt, or with no listen thread, a full Login runs. Otherwise the session
					// is resumed.
					if (t2 > 15000) {

						Log.d("onceServiceCore", "timer:check_alive: listen socket invoked!:" + (t2 / 1000) + "s total_event:" + total_event
								+ " first_connect:" + first_connect + " fileAsync:" + plugginManager.fileAsync.bloading +
								" chkServer:" + chkServer.bloading
								+ " v.Size:" + plugginManager.fileAsync.v.size()
								+ " connect:" + SignageApplication.connected + " check_alive:" + SignageApplication.check_alive);
						if (!first_connect) {
							first_connect = true;
							last_time_invoked = System.currentTimeMillis();
							SignageApplication.check_alive = false;
							Login();
						} else if (SignageApplication.ListenThread == null) {
							last_time_invoked = System.currentTimeMillis();
							SignageApplication.check_alive = false;
							Login();
						} else {
							last_time_invoked = System.currentTimeMillis();
							SignageApplication.check_alive = false;
							if (queue_display_mode)
								RegisterDisplayTerminal();
							else
								ContinueLogin();
						}
					}

				}
				else if (SignageApplication.connected&&SignageApplication.ListenThread==null)
				{
					// If the state says connected but no listen thread exists, the login is redone
					// every 15 s.
					if (t2 > 15000) {
						last_time_invoked = System.currentTimeMillis();
						SignageApplication.check_alive = false;
						Login();
					}
				}
				if (SignageApplication.ListenThread != null) {

					// A keep-alive probe is sent once time_to_check ms have passed since the last
					// invocation.
					if (t2 > time_to_check && !SignageApplication.check_alive) {

						Log.d("onceServiceCore", "timer: check_alive: listen socket invoked!:" + (t2 / 1000) + "s total_event:" + total_event +
								" fileAsync:" + plugginManager.fileAsync.bloading +
								" chkServer:" + chkServer.bloading
								+ " v.Size:" + plugginManager.fileAsync.v.size()
								+ " connect:" + SignageApplication.connected + " check_alive:" + SignageApplication.check_alive
								+ " count:" + SignageApplication.ListenThread.iCount + "/" + SignageApplication.checkAliveInterval);
						CheckAlive();

					}
					// If the probe is still unanswered wait_check ms later, the connection is
					// rebuilt. A session that has connected before is resumed. Otherwise a full
					// login is done.
					if (SignageApplication.check_alive && t2 > (time_to_check + wait_check)) {
						last_time_invoked = System.currentTimeMillis();
						SignageApplication.check_alive = false;
						if (reconnect) {
							Log.d("onceServiceCore", "timer: check_alive: Reconnecting...!");
							SignageApplication.setDisconnection();
							if (queue_display_mode)
								RegisterDisplayTerminal();
							else
								ContinueLogin();
						} else {
							Login();
						}
					}
				}

			}
		}

	}

}
