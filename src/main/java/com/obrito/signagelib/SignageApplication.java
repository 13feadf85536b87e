/*
 * Holds process-wide state for the signage client as static fields and sets its identity at
 * startup. onCreate stores the application context, reads package info and loads the QOS user,
 * terminal and display user ids from the client meta data through the database helper. The
 * synchronized static accessors guard the thread counter, the network and local-login flags, the
 * profile id and a map of per-user status that merges updates into stored entries. The other flags
 * are plain public statics that callers read and write directly.
 */
package com.obrito.signagelib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.Toast;

import com.bravivex.lib.Chattext;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.UserStatus;

import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SignageApplication extends BravivexApplication {

    public static String QOSUserID = "";
    public static boolean loginok = false;
    public static String DisplayID = "";
    public static String TerminalID = "";
    
	public static boolean app_timer_on = true;
	public static boolean disconnected=false;
	public static boolean initializing=false;
	public static String ErrorString = "";
	public static int access_right = 0;
	public static boolean on_receiving_data = false;
	public static boolean connecting = false;
	public static boolean check_alive = false;
	public static int iConnecting = 0;
	public static boolean LogStatus = false;
	public static boolean enabled_next = false;
	public static int total_event = 0;
    public static boolean listen_block = false;
    public static int checkAliveInterval = 300;
    public static boolean connected=false;
	public static SocketChannel listenSocket = null;
	public static int TcpPort = 4084;
	public static int TcpAltPort = 4082;
	public static boolean auto_login = true;
	public static boolean reconnect = true;
	public static String Password = "123";
    public static boolean network_connected = false;
    private	static PackageInfo pInfo;
    private static DatabaseHandler instance = null;
	private static boolean enable_local_login = false;
	private static int total_thread = 0;
    public static com.obrito.signagelib.OnceServiceCore.ListenClientThread ListenThread = null;
	private static String profile_id = "";
	/**
	 * Keyed by user_id and wrapped in a synchronized map, though every access in this class
	 * already runs inside a synchronized static method.
	 */
	private static Map user_status = Collections.synchronizedMap(new HashMap());
	

	/**
	 * Increment, decrement and read all lock the class, so the count stays consistent across
	 * threads; it returns to its earlier value only when each increment is matched by a decrement.
	 */
	public synchronized static void set_thread_increment()
	{
		 total_thread++;
	}

	public synchronized static void set_thread_decrement()
	{
		 total_thread--;
	}

	public synchronized static int get_active_thread()
	{
		 return total_thread;
	}


	public synchronized static boolean get_network_connection()
	{
		return network_connected;
	}

	public synchronized static boolean get_enable_local_login()
	{
		return enable_local_login;
	}

	public synchronized static void set_enable_local_login(boolean enable)
	{
		enable_local_login = enable;
	}

	public void onCreate()
    {
		super.onCreate();

        try {
        	mContext = this;
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) { 
        } 
        DatabaseHandler helper = getHelper(SignageApplication.this);

        QOSUserID =  helper.get_meta_data("client", "qos_userid");
        // The terminal and user ids use the three-argument get_meta_data form with "display" as
        // the extra argument; DisplayID then takes the same value as UserID.
        TerminalID = helper.get_meta_data("client", "terminalid", "display");
		UserID =     helper.get_meta_data("client", "userid", "display");
        DisplayID = UserID;
	}

	/**
	 * Shows a long toast centred on screen, halving the default offsets so it sits closer to the
	 * exact centre.
	 */
	public void showMsg(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
		toast.show();
	}


	public static Context getContext() {
		return mContext;
	}

	public static boolean getConnectionStatus() {
		return connected;
	}

	public static void setDisconnection(){
		connected=false;
	}

	public synchronized static void setNetworkConnection(boolean bConnected)
	{
		network_connected = bConnected;
	}
	
	public synchronized static UserStatus get_user_status(String user_id)
	{
		return (UserStatus)user_status.get(user_id);
	}

	/**
	 * Merges by user_id: the first update stores the passed object itself, and later ones copy
	 * availability, terminal_label and last_time_changed into the stored object, so an object
	 * already returned by get_user_status sees the new values.
	 */
	public synchronized static void set_user_status(UserStatus data)
	{
		
		UserStatus n = (UserStatus)user_status.get(data.user_id);
		if (n==null) {
			user_status.put(data.user_id, data);
		}else{
			n.availability = data.availability;
			n.terminal_label = data.terminal_label  ;
			n.last_time_changed = data.last_time_changed;
		}
	}
	
	public synchronized static void set_userid(String name)
	{
		profile_id = name;
	}

	public synchronized static String get_userid()
	{
		return profile_id;
	}
	
	public static Chattext SharedChattext = new Chattext("");


}
