/*
 * Runs a long-lived foreground service that keeps one TCP client in the shared
 * Common.class_TcpClient field, reconnects it after disconnects and passes connection events and
 * received text to whichever activity Handlers are attached. onStartCommand posts the ongoing
 * notification, loads settings, registers the broadcast receiver, starts a polling thread,
 * schedules a repeating wake-up alarm and then posts TCP_TO_CONNECT. handler_my_service is the
 * hub: the client reports back to it, and it forwards events to handler_main. Bound components
 * reach the instance through thisBinder and set or clear their Handlers. onDestroy clears the
 * running flag first, then stops the client and releases the receiver, alarm, player and locks.
 */
package net.jaldanix.DDPS;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyService extends Service {
	static String TAG = "MyService";
	/**
	 * Each of these locks is held only between two request_lock calls, because every call first
	 * releases and nulls all three before taking new ones.
	 */
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	private WifiManager.MulticastLock mMultiLock;

	/**
	 * Each Handler is null while no component is attached, so every send below checks for null
	 * first.
	 */
	private Handler handler_main = null, handler_search=null, handler_sdw=null; // Activity
	/**
	 * Its action is set in onStartCommand to the package name, the same action the receiver's
	 * filter accepts.
	 */
	private Intent m_intentBroadcast = new Intent();
	private final MyReceiver my_receiver = new MyReceiver();
	/**
	 * Volatile because the polling and reconnect threads read it while the main thread writes it;
	 * once false, the polling loop ends after its current sleep and no new connection is started.
	 */
	volatile boolean m_bRunning_Service = true;
	// set by the first start command; a later one keeps the receiver, player and polling thread
	boolean m_bStarted = false;
	/**
	 * True after init_control and false after disable_control; enable_control leaves it as it is.
	 */
	boolean m_bControl_inited = false;
	/**
	 * Used as both the notification id and its badge number, and advanced only after a
	 * notification is posted, so each event notification gets its own id.
	 */
	int m_nNotificationSerial = 0;

	String m_strIP_me = "";
	String m_strMac_me = "";
	String m_strName_me = "";

	MediaPlayer mMediaPlayer = null;
	AlarmManager alarmManager = null;
	PendingIntent pendingIntent_Alarm = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand()");
		// With START_STICKY the system can restart the service with a null intent; in that case
		// the service stops itself without registering or connecting anything.
		if (intent == null) {
			Log.e(TAG, "intent is null");
			stopSelf();
		}
		else{
			Log.e(TAG, "----------------------------------------------");
			Log.e(TAG, "MyService started at " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis())));

			setConnectionIcon(1); 	// it will keep the FOREGROUND_SERVICE, and prevent from being closed by Android OS

			Common.read_conf(this);
			Common.save_myservice_running_status(this, true);

			m_strIP_me = Common.getLocalIpV4Address();
			m_strMac_me = Common.read_mac(this);
			m_strName_me = Common.read_name(this);

			// The outgoing intent and the filter share the package-name action, so the app's own
			// broadcasts reach MyReceiver.
			m_intentBroadcast.setAction(getApplicationContext().getPackageName());
			IntentFilter filter = new IntentFilter(getApplicationContext().getPackageName());
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
			filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
			if (!m_bStarted) {
				registerReceiver(my_receiver, filter);

				mMediaPlayer = MediaPlayer.create(this, R.raw.mild);

	            // ******
	            // ****** 週期性的 Check 連線狀況
	            // ******
	            new Thread(new Runnable() {
	                @Override
	                public void run() {
	                    // Polls once per INTERVAL_CHECK_TIMEOUT seconds, for example every 30 s if
	                    // that value is 30, and sends nothing while no main Handler is set;
	                    // interrupts are ignored and the loop just continues.
	                    while(m_bRunning_Service) {
	                        if (handler_main != null){
	                            handler_main.sendEmptyMessage(Common.MESSAGE_CHECK_TIMEOUT);
							}

							try {
								Thread.sleep(Common.INTERVAL_CHECK_TIMEOUT * 1000L);
							}
							catch (InterruptedException ex) {
							}
	                    }
	                }
	            }
	            ).start();
			}
			m_bStarted = true;

			// wakes MyAlarmReceiver every INTERVAL_CHECK_TIMEOUT seconds; onDestroy cancels it
			Intent intentAlarm = new Intent(this, MyAlarmReceiver.class);
			intentAlarm.setAction(getPackageName() + ".alarm");
			intentAlarm.putExtra("MSGTYPE", "ALARM_CLOCK_WAKEUP");
			// Request code 0, the same action and FLAG_UPDATE_CURRENT give back the same
			// PendingIntent on later start commands, so setRepeating replaces the earlier alarm
			// rather than adding a second one.
			pendingIntent_Alarm = PendingIntent.getBroadcast(this, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP wakes the device; the first alarm fires one interval from now, not at
			// once.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Common.INTERVAL_CHECK_TIMEOUT * 1000L,
					Common.INTERVAL_CHECK_TIMEOUT * 1000L, pendingIntent_Alarm);

			// Connecting goes through the handler, so on every start command any existing client
			// is stopped and replaced by a new one.
			handler_my_service.sendEmptyMessage(Common.TCP_TO_CONNECT);
		}

		return START_STICKY;
	}
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy(); // 若service異常時，就不會觸發此procedure
		// Cleared before the client is stopped so that a queued TCP_TO_CONNECT, a late
		// TCP_DISCONNECTED or a pending 30-second reconnect thread returns early instead of
		// creating a client after teardown.
		m_bRunning_Service = false;
		if (Common.class_TcpClient != null) {
			Common.class_TcpClient.stopClient();
			Common.class_TcpClient = null;
		}

		Common.save_myservice_running_status(this, false);

		if (mMediaPlayer != null){
			mMediaPlayer.release();
		}
		if (alarmManager != null){
			alarmManager.cancel(pendingIntent_Alarm);
		}
		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered, which happens when the service started only with a null intent.
		try {
			unregisterReceiver(my_receiver);
		}
		catch(Exception e){
			Log.e(TAG, "onDestroy(), unregisterReceiver(), error=" + e.getMessage());
		}

		try {
			// -1 matches neither branch in request_lock, so the call only releases the locks.
			request_lock(-1); // unlock
			Log.v(TAG, "lock released");
		} catch (Exception e) {
			Log.e(TAG, "onDestroy(), request_lock(), error=" + e.getMessage());
		}

		try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
	@Override
	public IBinder onBind(Intent arg0) {
		Log.i(TAG, "onBind()");
		// A new binder is made for each bind, but every binder's getService returns this same
		// service instance.
		return new thisBinder();
	}
	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "onRebind()");
	}
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind()");
		// Returning true makes the system call onRebind when clients bind again after all of them
		// had unbound.
		return true;
	}
	/**
	 * Clearing the flag before stopSelf stops the polling loop and blocks reconnects even before
	 * onDestroy runs.
	 */
	public void stop_service() {
		Log.i(TAG, "stop_service()");
		m_bRunning_Service = false;
		stopSelf();
	}
	/**
	 * Called on every start command; on Android 8.0 and later it first creates a channel with
	 * IMPORTANCE_NONE, and the two branches use different foreground ids, 2 and 9998.
	 */
	private void setConnectionIcon(int nON_OFF) {
		if (Build.VERSION.SDK_INT >= 26) { // Android 8.0
			String CHANNEL_ID = "net.jaldanix.DDPS";
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "DDPS Service", NotificationManager.IMPORTANCE_NONE);
			channel.setLightColor(Color.BLUE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
			Notification notification = notificationBuilder
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic_stat_launcher)
					.setContentTitle(getString(R.string.service_started))
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setCategory(Notification.CATEGORY_SERVICE)
					.build();
			startForeground(2, notification);
		}
		else { // below Android 8.0
			Intent intent = new Intent(this, Activity_Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Uses request code 1, the same as setNotificationIcon; FLAG_CANCEL_CURRENT cancels
			// any existing matching PendingIntent before a new one is made.
			PendingIntent pendingIntent = PendingIntent.getActivity(this,
					//requestCode
					1,
					//intent
					intent,
					//flags
					PendingIntent.FLAG_CANCEL_CURRENT
			);

			Notification.Builder builder = new Notification.Builder(this);
			builder.setAutoCancel(false);
			builder.setContentTitle(getString(R.string.service_started));
			builder.setContentText("");
			builder.setSmallIcon(R.drawable.ic_stat_launcher);
			builder.setContentIntent(pendingIntent);
			builder.setOngoing(true);
			builder.build();

			Notification notification = builder.build();
			notification.flags |= Notification.FLAG_NO_CLEAR;
			startForeground(9998, notification);
		}
	}
	/**
	 * Types 1 and 2 build the same notification from Common.g_strDI_1_message and szMessage; type
	 * 3 uses another icon and puts szMessage and nEventType into a string resource; any other type
	 * posts nothing and does not advance the serial.
	 */
	public void setNotificationIcon(int messageType, String szSerialNum, String szMessage, int nEventType) {
		// 產生 Intent, 點擊狀態列上的 icon 時, 會開出 Activity 檢查的最新狀態
		Intent intent = new Intent(MyService.this, Activity_Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				//requestCode
				1,
				//intent,
				intent,
				//flags
				PendingIntent.FLAG_CANCEL_CURRENT
		);
		Notification notification = null;
		if(messageType == 1) {
			notification = new Notification.Builder(this)
			.setSmallIcon(R.drawable.ic_sms_white_24dp)
			.setContentTitle(getString(R.string.event_notification, szSerialNum))
			.setContentText(Common.g_strDI_1_message + " " +  szMessage)
			.setAutoCancel(false)
			.setNumber(m_nNotificationSerial)
			.setContentIntent(pendingIntent)
			.build();
		}
		else if(messageType == 2) {
			notification = new Notification.Builder(this)
			.setSmallIcon(R.drawable.ic_sms_white_24dp)
			.setContentTitle(getString(R.string.event_notification, szSerialNum))
			.setContentText(Common.g_strDI_1_message + " " + szMessage)
			.setAutoCancel(false)
			.setNumber(m_nNotificationSerial)
			.setContentIntent(pendingIntent)
			.build();
		}
		else if(messageType == 3) {
			notification = new Notification.Builder(this)
			.setSmallIcon(R.drawable.ic_speaker_notes_white_24dp)
			.setContentTitle(getString(R.string.event_notification, szSerialNum))
			.setContentText(getString(R.string.more_butten_pressed_notification, szMessage, nEventType + ""))
			.setAutoCancel(false)
			.setNumber(m_nNotificationSerial)
			.setContentIntent(pendingIntent)
			.build();
		}
		if(notification != null) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// For example, with the serial at 0 the notification is posted with id 0 and number 0,
			// and the next one gets id 1.
			notificationManager.notify(m_nNotificationSerial, notification); // 反白手機狀態列上的 icon
			m_nNotificationSerial++;
		}
	}
	/**
	 * Always drops whatever locks are held, then takes new ones for option 1 (bright screen) or 0
	 * (dim screen); any other value only releases. Each lock is acquired once while reference
	 * counted, so the single release in the next call is enough to free it, and repeated calls
	 * never stack acquisitions.
	 */
	public void request_lock(int option) {
		Log.i(TAG, "request_lock(), _option=" + option + " (1=running, 0=standby, -1=release)");
		if (mWakeLock != null) {
			try {
				mWakeLock.release();
			} catch (Exception e) {
				Log.e(TAG, "mWakeLock.release(), error=" + e.getMessage());
			}
			mWakeLock = null;
		}
		if (mWifiLock != null) {
			try {
				mWifiLock.release();
			} catch (Exception e) {
				Log.e(TAG, "mWifiLock.release(), error=" + e.getMessage());
			}
			mWifiLock = null;
		}
		if (mMultiLock != null) {
			try {
				mMultiLock.release();
			} catch (Exception e) {
				Log.e(TAG, "mMultiLock.release(), error=" + e.getMessage());
			}
			mMultiLock = null;
		}

		if (option == 1) {
			mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
							"CloudDevice: MyService 1"); // stay awake with the screen on at full brightness
			mWakeLock.setReferenceCounted(true);
			mWakeLock.acquire();

			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
					"CloudDevice: MyService 1");// stay awake, keeping WiFi from going to low power state
			mWifiLock.setReferenceCounted(true);
			mWifiLock.acquire();

			mMultiLock = wifi.createMulticastLock("CloudDevice: MyService 1"); // to receive multicast packets
			mMultiLock.setReferenceCounted(true);
			mMultiLock.acquire();
		} else if (option == 0) {
			mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK , // stay awake, allowing the screen to be dimmed while staying on
							"CloudDevice: MyService 0");
			mWakeLock.setReferenceCounted(true); // the default setting
			mWakeLock.acquire();

			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
					"CloudDevice: MyService 0"); // stay awake, keeping WiFi from going to low power state
			mWifiLock.setReferenceCounted(true);
			mWifiLock.acquire();

			mMultiLock = wifi.createMulticastLock("CloudDevice: MyService 0"); // to receive multicast packets
			mMultiLock.setReferenceCounted(true);
			mMultiLock.acquire();
		}
	}
	/**
	 * Lets a bound component call the service's public methods directly, for example to attach its
	 * Handlers.
	 */
	public class thisBinder extends Binder {
		public MyService getService() {
			return MyService.this;
		}
	}

	/**
	 * A component sets its Handler after binding and should clear it before it goes away, because
	 * the service keeps the reference and sends to it from several threads.
	 */
	public void set_handler_main(Handler handler) {	// from Activity
		this.handler_main = handler;
	}
	public void clear_handler_main() { // from Activity
		this.handler_main = null;
	}
	public void set_handler_sdw(Handler handler) {
		this.handler_sdw = handler;
	}
	public void clear_handler_sdw() {
		this.handler_sdw = null;
	}
	public void set_handler_search(Handler handler) {
		this.handler_search = handler;
	}
	public void clear_handler_search() {
		this.handler_search = null;
	}

	/**
	 * Posts rather than connecting here, so the replace-and-connect step always runs on
	 * handler_my_service's thread.
	 */
	public void tcp_to_connect() {
		handler_my_service.sendEmptyMessage(Common.TCP_TO_CONNECT);
	}
	/**
	 * Empties the shared control list and asks the main Handler to redraw; no items are added in
	 * this method.
	 */
	public void init_control(String _strDeviceName, int nDeviceModelName) {
		Log.i(TAG, "init_control()");
		m_bControl_inited = true;
		Common.g_lstItem_Control.clear();
		_strDeviceName.equals("ASIO-025-02");
		if(handler_main != null) {
			handler_main.sendEmptyMessage(Common.MESSAGE_REFRESH_CONTROL);
		}
	}
	/**
	 * Disables every item in the shared control list, then asks the main Handler to redraw it.
	 */
	void disable_control(){
		m_bControl_inited = false;

		Log.i(TAG, "disable_control()");
		for(int nIndex = 0; nIndex < Common.g_lstItem_Control.size(); nIndex++) {
			Common.g_lstItem_Control.get(nIndex).setEnabled(false);
		}

		if (handler_main != null) {
			handler_main.sendEmptyMessage(Common.MESSAGE_REFRESH_CONTROL);
		}
	}
	/**
	 * Sends MESSAGE_BLUE_OK before the items are re-enabled and MESSAGE_REFRESH_CONTROL after, so
	 * the redraw sees the enabled items.
	 */
	void enable_control(){
		Log.i(TAG, "enable_control()");

 		if (handler_main != null) {
			handler_main.sendEmptyMessage(Common.MESSAGE_BLUE_OK);
 		}

		for(int nIndex = 0; nIndex < Common.g_lstItem_Control.size(); nIndex++) {
			Common.g_lstItem_Control.get(nIndex).setEnabled(true);
		}
		if (handler_main != null){
			handler_main.sendEmptyMessage(Common.MESSAGE_REFRESH_CONTROL); // 觸發重新整理畫面
		}
	}
	public void query_unreceived_event() {
		@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "query_unreceived_event()... start");

				Log.i(TAG, "query_unreceived_event()... end");
			}
		}
		).start();
	}
	/**
	 * Reads the optional extras once for logging and then branches on the action; unmatched
	 * actions are ignored.
	 */
	private class MyReceiver extends BroadcastReceiver { // package name action, CONNECTIVITY_CHANGE and power/idle mode changes
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String szCommand = intent.getStringExtra("COMMAND");
			String szMsgType = intent.getStringExtra("MSGTYPE");
			String szParam1 = intent.getStringExtra("P1");
			String szParam2 = intent.getStringExtra("P2");
			String szParam3 = intent.getStringExtra("P3");

			Log.d(TAG, "onReceive(), Action=" + intent.getAction() + ", COMMAND=" + szCommand +
					", MSGTYPE=" + szMsgType + ", P1=" + szParam1 + ", P2=" + szParam2 + ", P3=" + szParam3);

			if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) { // Network connectivity changed
				String szNew_IP = Common.getLocalIpV4Address();
				Log.i(TAG, "  -- old ip = " + m_strIP_me + ", new ip = " + szNew_IP);
				if( !m_strIP_me.equals("0.0.0.0") && szNew_IP.equals("0.0.0.0"))	{ // Disconnected from LAN
					m_strIP_me = szNew_IP;
				}
				else if(m_strIP_me.equals("0.0.0.0") && !szNew_IP.equals("0.0.0.0"))	{ // From disconnected to connected
					m_strIP_me = szNew_IP;
				}
				else {
					if(!m_strIP_me.equals(szNew_IP)) {
						m_strIP_me = szNew_IP;
					}
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))	{
				// -1 is the fallback when the plugged extra is missing; only AC and USB count as
				// connected.
				int nPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				if (nPlugged == BatteryManager.BATTERY_PLUGGED_AC || nPlugged == BatteryManager.BATTERY_PLUGGED_USB) {
					Log.i(TAG, "Power connected.");
					m_nPowerConnected_last = 1;
				}
				else { // disconnected
					if (Common.g_bHas_Battery_Plugged_Info == true){ // 有些 Android 硬體的 Event 中無法知資訊

						// 下面的 Workaround, 是為了避免 BATTERY_CHANGED message 時, 只有發生一次變化(interval < 1s)
						// 中間有短暫停滯機制, 等待一秒後才來檢查 plugin 的狀態, 
						// 另外用一個變數記錄最後狀況, 避免接連的兩個變化都是發生在 disconnect 的一端
						if(m_nPowerConnected_last == 0) { // 之前已經是 disconnect 的偵測結果
							Log.i(TAG, "Power disconnected.");
						}
						else {
							// Blocks the receiver thread for one second and then asks
							// Common.isPowerConnected for a fresh state, so a short unplug and
							// replug is reported as connected.
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(Common.isPowerConnected(MyService.this) == true) {
								Log.i(TAG, "Power connected.");
								m_nPowerConnected_last = 1;
							}
							else {
								Log.i(TAG, "Power disconnected.");
								m_nPowerConnected_last = 0;
							}
						}
					}
				}
			}
			else if (intent.getAction().equalsIgnoreCase(getApplicationContext().getPackageName())) { // my Broadcast information
				szMsgType.equals("ALARM_CLOCK_ACTION");
			}
			else if (intent.getAction().equalsIgnoreCase(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
				in_idle_mode();
			}
			else if (intent.getAction().equalsIgnoreCase(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
				// Only when idle is the main Handler asked to close the TCP client; leaving idle
				// sends nothing here.
				boolean _bInDOZE_mode = in_idle_mode();
				if (_bInDOZE_mode) {
					if(handler_main != null){
						handler_main.sendEmptyMessage(Common.MESSAGE_CLOSE_TCP_CLIENT); // in DOZE mode
					}
				}
			}
		} // onReceive
	} // class MyReceiver

	private void query_event_history() {
	}

	boolean need_query_device(String _strDeviceNoName) {
		boolean bNeedQuery = false;

		return bNeedQuery;
	}

	/**
	 * Deletes each entry in the folder whose last modification is more than _nDays whole days old;
	 * a missing path or a plain file returns at once.
	 */
	private void delete_old_file(String _folderPath, int _nDays) { // 刪除舊資料
		Log.i(TAG, "delete_old_file(), folder=" + _folderPath + ", days=" + _nDays);
		File dirPath = new File(_folderPath);
		if (! dirPath.isDirectory() || !dirPath.exists()) {
			return;
		}

		Calendar calFileDate = Calendar.getInstance();
		Calendar calNow = Calendar.getInstance();

		String[] filenames = dirPath.list();
		for (int i=0; i<filenames.length; i++) {
			File checkFile = new File(_folderPath + File.separator + filenames[i]);
			calFileDate.setTime(new Date(checkFile.lastModified()));
			// Integer division truncates, for example a file 3.5 days old gives 3 and survives
			// when _nDays is 3; 86,400,000 ms per day fits in an int.
			int nDiff = (int) ((calNow.getTimeInMillis() - calFileDate.getTimeInMillis()) / (1000 * 60 * 60 * 24));
			if(nDiff > _nDays) {
				checkFile.delete();
			}
		}
	}
	/**
	 * Picks the idle test by API level: device idle mode from 6.0 on, not interactive from 4.4W
	 * (API 20) to 5.x, and screen off below that; the power-save values are only logged.
	 */
	private boolean in_idle_mode() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean bInIDLE = false;
		String szMsg = "";

		boolean bIdle = false;
		if(Build.VERSION.SDK_INT >= 23) {
			szMsg = ">=6.0, isDeviceIdleMode() = " + powerManager.isDeviceIdleMode() +
					", isPowerSaveMode() = " + powerManager.isPowerSaveMode() +
					"(x), isInteractive() = " + powerManager.isInteractive();
			// bIdle is device idle mode on 6.0 and above, not interactive on older versions.
			bIdle = powerManager.isDeviceIdleMode();
		}
		else if(Build.VERSION.SDK_INT >= 21) {
			szMsg = ">=5.0, isPowerSaveMode() = " + powerManager.isPowerSaveMode() +
					" (x), isInteractive() = " + powerManager.isInteractive();
			bIdle = !powerManager.isInteractive();
		}
		else if(Build.VERSION.SDK_INT >= 20) {
			szMsg = ">=4.4, isInteractive() = " + powerManager.isInteractive();
			bIdle = !powerManager.isInteractive();
		}
		else { // < 4.4, KITKAT
			szMsg = "<4.4, isScreenOn() = " + powerManager.isScreenOn();
			bIdle = !powerManager.isScreenOn();
		}

		if(bIdle == true) {
			bInIDLE = true;
		}
		else {
			bInIDLE = false;
		}

		Log.i(TAG, "in_idle_mode(), " + szMsg + ", "
				+ (bInIDLE ? "IDLE ***" : "normal")
		);

		return bInIDLE;
	}
	/**
	 * -1 until the first battery event, then 1 for connected or 0 for disconnected; at -1 an
	 * unplug is always re-checked after the one-second wait.
	 */
	private int m_nPowerConnected_last = -1;
	/**
	 * Built without a Looper argument, so it runs on the thread that creates the service, which
	 * for a Service is the main thread; all TCP state changes are therefore serialized here.
	 */
	public Handler handler_my_service = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int nCommand = msg.what;
			int nEventType = msg.arg1;
			// obj must be a String or null; any other type would throw a ClassCastException here.
			String szMessage = (msg.obj!=null ? (String)msg.obj : "");
			Log.i(TAG, "handler_my_service, received : what=" + nCommand + ", obj=" + szMessage);

			if (nCommand == Common.TCP_TO_CONNECT) {
				Log.i(TAG, "TCP_TO_CONNECT");
				// After onDestroy or stop_service, a queued connect request does nothing.
				if (!m_bRunning_Service)
					return;
				// Stops and drops any existing client first, so at most one Class_TcpClient is
				// kept in Common; the activity learns of it here, as the old client's 81 is ignored.
				if (Common.class_TcpClient != null) {
					Common.class_TcpClient.stopClient();
					Common.class_TcpClient = null;
					if (handler_main != null)
						handler_main.sendEmptyMessage(Common.TCP_DISCONNECTED); // Activity get TCP_DISCONNECTED
				}
				// The client gets this Handler, so its connect, receive, send-failure and
				// disconnect reports come back to this method.
				Common.class_TcpClient = new Class_TcpClient(Common.IP__GTRACKER_CLOUD_SERVICE,
						Common.PORT__GTRACKER_CLOUD_SERVICE, handler_my_service);
				Common.class_TcpClient.startClient();
			}
			else if (nCommand == Common.TCP_CONNECTED) {
				Log.i(TAG, "TCP_CONNECTED, ip=" + szMessage);
				if (handler_main != null){
					// Forwards the same code, so the main Handler has to handle TCP_CONNECTED
					// itself.
					handler_main.sendEmptyMessage(nCommand); // Activity get TCP_CONNECTED
				}
			}
			else if (nCommand == Common.TCP_DISCONNECTED) {
				Log.i(TAG, "TCP_DISCONNECTED, ip=" + szMessage);
				if (!m_bRunning_Service)
					return;
				// A client that 84 replaced ends too; its 81 must not drop the running successor.
				if (Common.class_TcpClient != null && Common.class_TcpClient.isRunning())
					return;
				// Reached only when the current client is absent or no longer running, so this
				// drops a dead client.
				if (Common.class_TcpClient != null) {
					Common.class_TcpClient.stopClient();
					Common.class_TcpClient = null;
				}

				if (handler_main != null) {
					handler_main.sendEmptyMessage(Common.TCP_DISCONNECTED); // Activity get TCP_DISCONNECTED
				}

				// Waits 30 s off the main thread, then checks the flag again so that a service
				// stopped during the wait does not reconnect.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "-- waiting 30 sec to reconnec...");
						try {
							Thread.sleep(30000); // 30 sec
						} catch (InterruptedException e) {
						}
						if (m_bRunning_Service)
							handler_my_service.sendEmptyMessage(Common.TCP_TO_CONNECT);
					}
				}).start();
			}
			else if (nCommand == Common.TCP_RECEIVED) {
				Log.i(TAG, "TCP_RECEIVED");
				if (handler_main != null) { // Activity get TCP_RECEIVED
					// A new Message is needed because msg is still being dispatched and is
					// recycled after handleMessage returns, so it cannot be sent again.
					Message msg2 = new Message();
					msg2.what = Common.TCP_RECEIVED;
					msg2.obj = szMessage;
					handler_main.sendMessage(msg2);
				}
			}
			else if (nCommand == Common.TCP_SEND_FAILED) { // Class_TcpClient send command failed
				// Unlike TCP_DISCONNECTED, this branch only stops and clears the client.
				Log.i(TAG, "TCP_SEND_FAILED");
				if (Common.class_TcpClient != null) {
					Common.class_TcpClient.stopClient();
					Common.class_TcpClient = null;
				}
			}
		}
	};
}
