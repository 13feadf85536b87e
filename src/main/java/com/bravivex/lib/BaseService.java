package com.bravivex.lib;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of the app's services. Bound clients talk to it through a Messenger: what 1 registers
 * msg.replyTo, what 2 unregisters it, and every other message goes to handleMainMessage. Replies
 * from the service's own workers arrive on mUpdateHandler (main looper) and go to
 * service_handleMessage. A Timer calls TimerTick about once a second on the timer's own thread,
 * never on the main thread, so TimerTick must not touch the UI.
 */
public abstract class BaseService extends Service {

	private static final int MSG_REGISTER_CLIENT = 1;
	private static final int MSG_UNREGISTER_CLIENT = 2;

	private static final String TAG = "baseService";
	private static final long TICK_INTERVAL = 1000;

	protected DatabaseHandler mOpenHelper;
	/** The registered clients' Messengers. */
	protected ArrayList<Messenger> mClients = new ArrayList<>();
	protected Handler mUpdateHandler;
	/** When set, OnceServiceCore's onDestroy broadcasts that the service should be restarted. */
	protected boolean service_restart = false;

	/**
	 * Created once with the service, so every client's onBind gets the same binder.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	private Timer timer;

	class IncomingHandler extends Handler {
		IncomingHandler() {
			// Client messages, and so every change to mClients made here, run on the main thread.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					// A client that registers twice keeps one entry, so it is not sent each reply
					// twice.
					if (msg.replyTo != null && !mClients.contains(msg.replyTo)) mClients.add(msg.replyTo);
					break;
				case MSG_UNREGISTER_CLIENT:
					// Removing an unknown or null Messenger leaves the list unchanged.
					mClients.remove(msg.replyTo);
					break;
				default:
					handleMainMessage(msg);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mOpenHelper = BravivexApplication.getHelper(this);
		mUpdateHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				service_handleMessage(msg);
			}
		};

		// The first tick comes a second after start, so a subclass's onCreate has usually
		// finished; TimerTick must still allow for being called before that.
		timer = new Timer("TimerTick", true);
		// Fixed-delay scheduling: a slow tick pushes the next one back rather than bunching them.
		// The daemon thread never keeps the process alive on its own.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// A Timer whose task throws stops for good, so catching Throwable keeps one failed
				// tick from ending every later one.
				try {
					TimerTick();
				} catch (Throwable t) {
					Log.e(TAG, "TimerTick failed", t);
				}
			}
		}, TICK_INTERVAL, TICK_INTERVAL);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			// Later ticks stop; a tick already running still finishes. The field is set to null so
			// a second onDestroy does nothing.
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * A sticky restart delivers a null intent: it is not handed on, and the service stays sticky.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) return START_STICKY;
		return defaultStartCommamd(intent, flags, startId);
	}

	public int defaultStartCommamd(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	/**
	 * The activity the service signals; null here.
	 */
	public Intent getSignalActivity() {
		return null;
	}

	/**
	 * Client messages other than register/unregister.
	 */
	public void handleMainMessage(Message msg) {
	}

	/**
	 * Messages sent to mUpdateHandler.
	 */
	public void service_handleMessage(Message msg) {
	}

	/**
	 * Called about once a second on the timer thread.
	 */
	public abstract void TimerTick();
}
