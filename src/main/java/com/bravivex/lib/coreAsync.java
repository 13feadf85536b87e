/*
 * Runs numbered server commands in the background and hands the returned JSON array to overridable
 * hooks. A caller starts a request through do_server_action or a do_svr_action overload. If
 * nothing is loading, a getNews task fetches the URL from getUrl, by GET with querystr appended or
 * by POST with querystr as the form body; otherwise the request may be queued in pendingActions.
 * When the task finishes, onPreAction, onPreprocess and InsertItems see the items, onPostAction
 * reports the outcome, and the next queued action is started. The bloading flag, querystr and the
 * queue are shared between callers and tasks and are guarded by _mutex.
 */
package com.bravivex.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class coreAsync {

	/**
	 * Fixed at construction: false sends querystr in the URL of a GET, true sends it as a
	 * form-encoded POST body.
	 */
	protected boolean post_method = false;
	/**
	 * Shared by every request and read when the background work runs, so changing it before
	 * doInBackground starts changes the request already launched.
	 */
	public String  querystr = "";
	protected Context context;
	/**
	 * Set once any item without a gmt_datetime key reaches InsertItems; nothing in this class
	 * resets it.
	 */
	public boolean data_loaded = false;
	protected boolean bfirst_init = false;
	/**
	 * True from the start of a task until its result step clears it under _mutex; while it is
	 * true, new requests are queued or refused depending on the overload used.
	 */
	public boolean bloading = false;
	public Handler mHandler = null;
	public String keyid="id";
	public String userid="";
	public String TAG="coreasync";
	/**
	 * When true, result handling runs on a new plain thread instead of the thread that runs
	 * onPostExecute, so hooks must not touch views directly in that mode.
	 */
	public boolean thread_safe = false;
	
	public coreAsync(Context context, boolean post_method) {
		this.context = context;
		this.post_method = post_method;
	   }
	public coreAsync(Context context, boolean post_method, Handler handle) {
		this.context = context;
		this.post_method = post_method;
		this.mHandler = handle;
	   }

	/**
	 * Returns an empty string if UTF-8 is unavailable; Base64.DEFAULT adds line breaks to the
	 * output.
	 */
	protected String encode64(String str) {
		String encoded = "";
		try {
			encoded = Base64.encodeToString(str.getBytes("UTF-8"),
					Base64.DEFAULT);
		} catch (UnsupportedEncodingException ignored) {

		}
		return encoded;
	}
	
	
	/**
	 * Requests waiting while a load is in progress; index 0 is taken next.
	 */
	private Vector<ActionQueue> pendingActions = new Vector<ActionQueue>();
	/**
	 * Fair and reentrant, so the thread that finishes a task can lock it again inside
	 * do_server_action while starting the next queued action.
	 */
	public final Lock _mutex = new ReentrantLock(true);
	
	public class getNews extends AsyncTask<Context, Void, JSONArray> {

		private View target;
		private View origin;
		private int command_id = 0;

		/**
		 * Creating the task marks origin green on the view's thread and calls onInitAction on the
		 * calling thread, before any work is done in the background.
		 */
		getNews(int command_id, View target, View origin) {
			this.target = target;
			this.origin = origin;
			this.command_id = command_id;
			if(origin!=null){
				origin.post(new Runnable() {
					public void run() {
						origin.setBackgroundColor(Color.rgb(0, 0xFF, 0));
					}
				});
			}
			onInitAction(command_id, target, origin);
		}

		@Override
		protected JSONArray doInBackground(Context... params) {
			// getUrl returns null by default, so no request is made and the result is null, which
			// leads to onPostAction with no_result true.
			String url = getUrl(command_id, target);
			if (post_method == false) {

				if (url != null) {
					Log.i(TAG, url + "?" + querystr);
					Thread thread = Thread.currentThread();
					thread.setContextClassLoader(this.getClass()
							.getClassLoader());
					return JSONfunctions.getJSONfromURL(url + "?" + querystr);
				} else {
					return null;
				}
			} else {
				if(url!=null){
					Log.i(TAG, url + "?" + querystr);
					return get_post_method(url);
				}else return null;
				
			}

		}

		/**
		 * Writes the querystr bytes and reads the whole body as one JSONArray. It calls
		 * do_background_process for each item while still on the worker thread, and returns null
		 * on a non-200 status, a parse failure or an I/O error.
		 */
		protected JSONArray get_post_method(String strURL) {
			HttpURLConnection connection = null;
			StringBuilder f = new StringBuilder();
			JSONArray returnval = null;

			try {
				
				Log.d(TAG, "start...:" + strURL);
				// The length is a byte count in the platform charset, not a character count; for
				// example "a=é" is 4 bytes in UTF-8.
				byte[] customDataBytes = querystr.getBytes();
				int customDataLength = customDataBytes.length;

				URL url = new URL(strURL);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoOutput(true);
				// Redirects are not followed, so a 3xx reply takes the non-200 branch and yields
				// null.
				connection.setInstanceFollowRedirects(false);
				connection.setRequestMethod("POST");

				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Content-Length",
						Integer.toString(customDataLength));
				connection.setUseCaches(false);

				DataOutputStream wr = new DataOutputStream(
						connection.getOutputStream());
				wr.write(customDataBytes);

				int responseCode = connection.getResponseCode();
				String msg = connection.getResponseMessage();

				Log.i(TAG, "HTTP Response is : " + msg + ": "
						+ responseCode);
				wr.flush();
				wr.close();
				if (responseCode == 200) {

					BufferedReader in = new BufferedReader(
							new InputStreamReader(connection.getInputStream(),
									"utf-8"));
					String l;
					while ((l = in.readLine()) != null) {
						f.append(l + "\n");
						Log.d(TAG, l);
					}
					in.close();

					try {
						Log.d(TAG, "f=" + f.toString());
						// The body must be a top-level array; an object body throws JSONException
						// and the result becomes null.
						returnval = new JSONArray(f.toString());

						for (int i = 0; i < returnval.length(); i++) {
							JSONObject jsonData = returnval.getJSONObject(i);
							// Runs per item before onPostExecute, with index i, so slow per-item
							// work can happen off the main thread.
							do_background_process(command_id, jsonData, i);
						}
					} catch (JSONException e) {
						returnval = null;
						Log.e(TAG, "Error parsing data " + e.toString()
								+ " url:" + strURL);
					}
					System.out.println("" + f.toString());

				} else {

					System.out.println(connection.getResponseMessage());

				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return returnval;

		}

		public class ThreadSavePostExecute implements Runnable {

			JSONArray json = null;

			public ThreadSavePostExecute(JSONArray json) {
				this.json = json;
			}

			public void run() {
				Log.d(TAG, "start thread safe operation PostExecute: vsize:"
						+ pendingActions.size());
				// Stays true when json is null, that is when there was no URL or the request
				// failed.
				boolean no_result = true;
				if (this.json != null) {

					onPreAction(command_id, target, json);
					Log.d(TAG, "before cmd=" + String.valueOf(command_id)
							+ " count=" + String.valueOf(json.length()));

					int i = 0;
					boolean bcancel = false;

					for (i = 0; i < json.length(); i++) {
						try {
							// Items carrying a gmt_datetime key are only logged and never reach
							// the hooks.
							if (!json.getJSONObject(i).has("gmt_datetime")) {

								// Each onPreprocess call receives the previous call's return
								// value; the loop still visits every item.
								bcancel = onPreprocess(command_id, target,
										json.getJSONObject(i), bcancel);
								data_loaded = true;
								InsertItems(command_id, target, json, i);

							} else {
								Log.d(TAG, "got gmt_datetime");
							}

						} catch (JSONException e) {
							Log.d(TAG, e.getMessage());
						}

					}

					if (!bfirst_init)
						bfirst_init = true;
					no_result = false;
				}

				// Taken only after the items are processed, so the hooks run without the lock,
				// while clearing bloading and taking the next queued entry happen together.
				_mutex.lock();
				bloading = false;
				onPostAction(command_id, target, no_result);

				// run the next queued action, if any
				if (pendingActions.size() > 0) {
					ActionQueue q = pendingActions.get(0);
					pendingActions.remove(0);
					// An empty query string in the queued entry keeps the current querystr.
					if (!"".equals(q.querystr))
						querystr = q.querystr;
					Log.d(TAG, "do queue action cmd=" + q.cmd + " vs:"
							+ pendingActions.size() + " querystr:" + querystr);
					// The mutex is held until the queued action has started; do_server_action
					// locks it again (it is reentrant), so no other caller starts a load in
					// between and the removed entry is not lost.
					do_server_action(q.cmd, q.obj, q.orig);
					_mutex.unlock();
				} else
					_mutex.unlock();
			}
		}

		@Override
		protected void onPostExecute(JSONArray json) {

			// Otherwise, everything below runs on the thread that delivers onPostExecute.
			if (thread_safe) {
				ThreadSavePostExecute tp = new ThreadSavePostExecute(json);
				new Thread(tp).start();
			} else {

				boolean no_result = true;
				if (json != null) {

					onPreAction(command_id, target, json);
					Log.d(TAG, "before cmd=" + String.valueOf(command_id)
							+ " count=" + String.valueOf(json.length()));

					int i = 0;
					boolean bcancel = false;

					for (i = 0; i < json.length(); i++) {
						try {
							if (!json.getJSONObject(i).has("gmt_datetime")) {

								bcancel = onPreprocess(command_id, target,
										json.getJSONObject(i), bcancel);
								data_loaded = true;
								InsertItems(command_id, target, json, i);

							} else {
								Log.d(TAG, "got gmt_datetime");
							}

						} catch (JSONException e) {
							Log.d(TAG, e.getMessage());
						}

					}

					if (!bfirst_init)
						bfirst_init = true;
					no_result = false;
				}

				_mutex.lock();
				bloading = false;
				onPostAction(command_id, target, no_result);
				if (origin != null) {
					// Undoes the green marking set when the task was created; the thread_safe path
					// does not do this.
					origin.setBackgroundResource(R.drawable.button_bg_transparent);
				}

				// run the next queued action, if any
				if (pendingActions.size() > 0 && !bloading) {
					ActionQueue q = pendingActions.get(0);
					pendingActions.remove(0);
					Log.d(TAG, "do queue action cmd=" + q.cmd + " query:"
							+ q.querystr + " vs:" + pendingActions.size());
					if (!"".equals(q.querystr))
						querystr = q.querystr;
					do_server_action(q.cmd, q.obj, q.orig);
					_mutex.unlock();
				} else
					_mutex.unlock();
			}
		}
	}
	/**
	 * Starts the command at once if idle; when busy, queues it together with query_string, subject
	 * to the size cap.
	 */
	public boolean do_svr_action(int cmd, View target, View origin, String query_string) {
		_mutex.lock();

		if (bloading == false) {
			Log.d(TAG, "start action cmd=" + cmd);
			// A cmd of zero or less starts nothing but still returns true.
			if (cmd > 0) {
					bloading = true;

					// From API 11 a plain execute runs tasks one after another;
					// THREAD_POOL_EXECUTOR lets them run in parallel.
					if (android.os.Build.VERSION.SDK_INT >= 11) {
						new getNews(cmd, target, origin).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, context);
					} else {
						new getNews(cmd, target, origin).execute(context);
					}
					
			}
			
			_mutex.unlock();
			return true;
		}
		int i;

		// The check runs before adding, so the queue can reach 301 entries: at size 300 the entry
		// is still appended, and at 301 the request is refused.
		if (pendingActions.size() > 300) {
			Log.d(TAG, "queue > 300 abort " + cmd);
			_mutex.unlock();
			return false;
		}

		// A command already waiting is only logged; the new entry is still appended.
		for (i = 0; i < pendingActions.size(); i++) {

			if (pendingActions.get(i).cmd == cmd) {

				Log.d(TAG, "already exist =" + cmd + " queue size="
						+ String.valueOf(pendingActions.size()));

			}
		}
		Log.d(TAG,
				"insert into queue ="
						+ cmd
						+ " queue size="
						+ String.valueOf(pendingActions.size())+" querystr:"+query_string);
		ActionQueue q = new ActionQueue(cmd, target, origin,query_string);
		pendingActions.add(q);
		
		if (bloading == false && pendingActions.size() > 0) {
			ActionQueue q2 = pendingActions.get(0);
			pendingActions.remove(0);
			bloading = true;
			querystr = q2.querystr;
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				new getNews(cmd, target, origin).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, context);
			} else {
				new getNews(cmd, target, origin).execute(context);
			}
		}
		_mutex.unlock();
		return true;

	}
	/**
	 * When busy, queued true appends the request without a query string of its own and returns
	 * true; queued false drops it and returns false.
	 */
	public boolean do_svr_action(int cmd, View target, View origin, boolean queued) {
		_mutex.lock();
		if (bloading == false) {
			Log.d(TAG, "start action cmd=" + cmd);
			if (cmd > 0) {
					bloading = true;

					if (android.os.Build.VERSION.SDK_INT >= 11) {
						new getNews(cmd, target, origin).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, context);
					} else {
						new getNews(cmd, target, origin).execute(context);
					}
			}
			_mutex.unlock();
			return true;
		}
		int i;

		if (queued) {
			if (pendingActions.size() > 300) {
				Log.d(TAG, "queue > 3 abort " + cmd);
				_mutex.unlock();
				return false;
			}

			for (i = 0; i < pendingActions.size(); i++) {

				if (pendingActions.get(i).cmd == cmd) {

					Log.d(TAG, "already exist =" + cmd + " queue size="
							+ String.valueOf(pendingActions.size()));

				}
			}
			Log.d(TAG,
					"insert into queue =" + cmd + " queue size="
							+ String.valueOf(pendingActions.size()));
			ActionQueue q = new ActionQueue(cmd, target, origin);
			pendingActions.add(q);
			_mutex.unlock();

			return true;
		}
		_mutex.unlock();
		return false;

	}

	/**
	 * Starts the command only when idle and never queues; this is the method that result handling
	 * calls to run the next queued entry.
	 */
	public boolean do_server_action(int cmd, View target, View origin) {
		_mutex.lock();
		if (bloading == false) {
			Log.d(TAG, "start action cmd=" + cmd);
			if (cmd > 0) {
				// The lock is reentrant, so this nested lock raises the hold count to two and the
				// following unlock brings it back to one.
				_mutex.lock();
					bloading = true;
					_mutex.unlock();

					if (android.os.Build.VERSION.SDK_INT >= 11) {
						new getNews(cmd, target, origin).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, context);
					} else {
						new getNews(cmd, target, origin).execute(context);
					}
			}
			_mutex.unlock();
			return true;
		}

		_mutex.unlock();
		return false;

	}

	/**
	 * Shows a long toast near the centre, with the default offsets halved; Toast must be created
	 * on a thread with a Looper.
	 */
	public void showMsg(String msg) {
		Log.d("Core", msg);

			Toast mToast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			
			mToast.setGravity(Gravity.CENTER, mToast.getXOffset() / 2,
					mToast.getYOffset() / 2);
			mToast.show();

	}

	/**
	 * Only logs under TAG; no toast is shown.
	 */
	public void showMsg(Context context, String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * Prepends the command id to the current querystr: with cmd 5 and "a=1" it becomes
	 * "function_id=5&a=1". Because querystr is not reset, each call adds another prefix.
	 */
	protected void execute(int cmd, View v) {

		querystr = "function_id=" + String.valueOf(cmd) + "&" + querystr;
		do_server_action(cmd, v, null);
	}

	/**
	 * Hook called once per non-gmt_datetime item, given the whole array and that item's index.
	 */
	protected void InsertItems(int command_id, View target, JSONArray json,
			int i) {

	}
	public void Clear(){
		
	}
	/**
	 * Subclasses return the endpoint for a command; null means no request is sent.
	 */
	protected String getUrl(int command_id, View target) {
		return null;
	}

	protected void onInitAction(int command_id, View target, View origin) {

	}

	/**
	 * Receives the value returned for the previous item and returns the value passed to the next
	 * one; by default it passes the value through.
	 */
	protected boolean onPreprocess(int command_id, View target, JSONObject json,
			boolean cancel) {

		return cancel;
	}

	protected void onPreAction(int command_id, View target, JSONArray json) {

	}

	protected void onPostAction(int command_id, View target, boolean no_result) {

	}

	/**
	 * Called on the worker thread, and only on the POST path.
	 */
	protected void do_background_process(int command_id, JSONObject json, int i) {

	}
	/**
	 * Packs what, arg1, arg2 and obj into one Message; nothing is sent when no Handler was given.
	 */
	public void send_message(int msg,int id,int idcmd,Object obj){
		if(mHandler != null)
    	{
    		Message m=new Message();
    		
			m.what = msg;
			m.arg1= id;
			m.arg2 = idcmd;
			m.obj = obj;
			
			mHandler.sendMessage(m);
		}
	}

	public void send_message(int msg,int cmd,Object obj){
		if(mHandler != null)
    	{
    		Message m=new Message();
    		
			m.what = msg;
			m.arg1 = cmd;
		
			m.obj = obj;
			mHandler.sendMessage(m);
			
		}
		
	}
	/**
	 * obj carries the view when one is given, otherwise the JSON object.
	 */
	public void send_message(int msg,View view,JSONObject json){
		if(mHandler != null)
    	{
    		Message m=new Message();
    		
			m.what = msg;
			if(view == null)
				m.obj = json;
			else m.obj = view;
			
			mHandler.sendMessage(m);
		}
		
	}
}
