/*
 * Shows a list of mesh nodes found on the local network and lets the user pick one as the current
 * server. onCreate starts a UDP listener on a fixed port that posts into handler_general. Each
 * refresh clears lst_Item_Server, broadcasts a query, and re-adds recently seen paired clients
 * from Common. process_udp_received turns replies into rows, and the adapter redraws the ListView
 * from that shared list. Picking a row copies its fields into Common globals, saves them and
 * finishes. Common also holds the handler and the bound service, which this activity publishes in
 * onResume and clears in onDestroy.
 */
package net.jaldanix.DDPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Activity_Search extends Activity {
	/**
	 * When true, lifecycle steps and every handled message are written to the log.
	 */
	private static final boolean D = true;
	private static final String TAG = "Search";

	private final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 0;
	private final int PERMISSIONS_REQUEST_CODE_ACCESS_FINE_LOCATION = 1;
	
	PopupMenu m_menu;

	boolean bActivityActive = true;

	private static final int STAT_WIFI_SCAN_AVAILABLE_NO = -1;
	private static final int STAT_WIFI_SCAN_AVAILABLE_TBD = 0;
	private static final int STAT_WIFI_SCAN_AVAILABLE_OK = 1;

	ImageButton btn_add;
	ImageButton btn_refresh;
	ImageButton btn_cancel;
	ImageButton btnMenu;
	ProgressDialog pdRunning;
	ProgressBar pgRunning;

	Class_Udp m_udp;
	/**
	 * Backs adapterServer by reference, so every add or clear must be followed by
	 * notifyDataSetChanged before the ListView shows it.
	 */
	List<Item_Server> lst_Item_Server = new ArrayList<Item_Server>();
	Adapter_Server adapterServer;
	ListView lvServer = null;

	/**
	 * These are positions in the inflated menu, not item IDs; getItem uses them as indexes, so the
	 * order of items in the menu resource must match.
	 */
	public static final int MENU_TEST1 = 0;
	public static final int MENU_CHANGE_EVENT_MESSAGE = 1;
	public static final int MENU_ALWAYS_RECEIVE_EVENT = 2;
	public static final int MENU_ABOUT = 3;
	
	// Pairing
	int m_nSelected_Server = -1;
	AlertDialog m_dialog_Pairing_Code = null;
	long m_lLastPairingResult = -1;
	boolean bJust_Go_SDW = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D)
			Log.i(TAG, "onCreate()");

		// First, set Layout
		setContentView(R.layout.activity_search);

		// Initialize the Progress Bar
		pgRunning = (ProgressBar)findViewById(R.id.pgRunning);
		pgRunning.setVisibility(View.GONE);
		// SRC_ATOP tints only the spinner's drawn pixels gray and keeps their shape.
		pgRunning.getIndeterminateDrawable().setColorFilter(Color.parseColor("#7f7f7f"), PorterDuff.Mode.SRC_ATOP);

		// Initialize ProgressDialog
		pdRunning = new ProgressDialog(this);
		pdRunning.setMessage(getString(R.string.lblSearching));
		pdRunning.setIndeterminate(true);
		pdRunning.setCancelable(true);
		pdRunning.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancelling the search dialog is passed on as a message, so it is handled on the
				// same thread as the other list events.
				handler_general.sendEmptyMessage(Common.MESSAGE_WIFI_SCAN_TO_CANCEL);
			}});

		// Initialize the buttons
		btn_add = (ImageButton)findViewById(R.id.btnAdd);
		btn_add.setOnClickListener(btnListener);
		btn_refresh = (ImageButton)findViewById(R.id.btnRefresh);
		btn_refresh.setOnClickListener(btnListener);
		btn_cancel = (ImageButton)findViewById(R.id.btnCancel);
		btn_cancel.setOnClickListener(btnListener);
		btn_cancel.setVisibility(View.GONE);
		btnMenu = (ImageButton)findViewById(R.id.btnMenu);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_menu = new PopupMenu(Activity_Search.this, v);
				MenuInflater menuInflater = m_menu.getMenuInflater();
				menuInflater.inflate(R.menu.main, m_menu.getMenu());
				// Hides the test, always-receive and change-message items, so About is the only
				// entry this code leaves visible.
				m_menu.getMenu().getItem(MENU_TEST1).setVisible(false);
				m_menu.getMenu().getItem(MENU_ALWAYS_RECEIVE_EVENT).setChecked(Common.g_bAlwaysReceiveEvent);
				m_menu.getMenu().getItem(MENU_ALWAYS_RECEIVE_EVENT).setVisible(false);
				m_menu.getMenu().getItem(MENU_CHANGE_EVENT_MESSAGE).setVisible(false);
				setForceShowIcon(m_menu);
				m_menu.setOnMenuItemClickListener(listener_menu);
				m_menu.show();
			}
        });
		
		// Initialize the List View, and Adapter
		lvServer = (ListView) findViewById(R.id.lvServer);
		adapterServer = new Adapter_Server(this, R.layout.item_server, lst_Item_Server, handler_general);
		lvServer.setAdapter(adapterServer);
		lvServer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3) {
				// Selection goes through the handler as MESSAGE_SELECT with the row position in
				// arg1, the same path used by the adapter, which also receives handler_general.
				Message msg = new Message();
				msg.what = Common.MESSAGE_SELECT;
				msg.arg1 = pos;
				handler_general.sendMessage(msg);
			}
		});
		
		lst_Item_Server.clear();

		// The listener runs until onDestroy calls end_udp_listener; replies reach handler_general
		// as UDP_RECEIVED.
		m_udp = new Class_Udp(Common.PORT__MESH_UDP, handler_general);
		m_udp.start_udp_listener();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (D)
			Log.i(TAG, "onStart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (D)
			Log.i(TAG, "onResume()");

		// Initialize a BroadcastReceiver
		IntentFilter intentFilter = new IntentFilter(getApplicationContext().getPackageName());
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		
		registerReceiver(mReceiver, intentFilter);

		if (Common.g_my_service != null)
			Common.g_my_service.set_handler_search(handler_general);

		// Need to clear this list in case of coming from a calling
		lst_Item_Server.clear();
		adapterServer.notifyDataSetChanged();
		// The simulated click runs the refresh branch of btnListener, which clears the list again,
		// broadcasts the query and re-adds recent paired clients.
		btn_refresh.performClick();
		
		Common.g_nActivity = Common.ACTIVITY_SEARCH;
		Common.save_activity(this, Common.g_nActivity);
		
		// Publishing the handler lets other components post search events here; onDestroy sets it
		// back to null.
		Common.handler_search = handler_general;
	}

	@Override
	protected void onPause() {
		if (D)
			Log.i(TAG, "onPause()");

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (D)
			Log.i(TAG, "onStop()");

		// Each call is wrapped, so a failure is logged and the rest of onStop still runs.
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Log.e(TAG, "unregisterReceiver(), error="+e.getMessage());
		}

		try {
			unbindService(serviceConnection_mine);
		} catch (Exception e) {
			Log.e(TAG, "unbindService(), e="+e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (D)
			Log.i(TAG, "onDestroy()");
		bActivityActive = false;
		Common.handler_search = null;
		if (Common.g_my_service != null)
			Common.g_my_service.clear_handler_search();
		// Closes the UDP listener started in onCreate so the port is released with the activity.
		m_udp.end_udp_listener();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Do nothing
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Do nothing
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)      
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Handle Back button
			if (D)
				Log.d(TAG, "KEYCODE_BACK");
			// Marks the app as no longer running before finishing; other keys return false and are
			// left unhandled.
			Common.g_bRunningAPP = false;
			finish();
			return true;
		}
		return false;
	}

	private void show_info() {
		String strMessage;
		String version = "";
		try {
		   PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		   int nVerCode = pInfo.versionCode;
		   String strVerName = pInfo.versionName;
		   
		   version =  getString(R.string.lblVersion) + ": " + strVerName + " (build " + nVerCode + ")"
				   					+ "\n\n";
		} catch(Exception e) {}
		
		strMessage = version + getString(R.string.lblCopyright);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// getDimension returns pixels, so dividing by density gives dp, which is then applied as
		// sp; for example 25 px at density 1.5 gives 16.67, cast down to 16.
		float fontSize_dp = getResources().getDimension(R.dimen.AboutFontSize) / metrics.density;
		int nfontSize = (int)fontSize_dp;

		TextView tvMessage = new TextView(this);
		tvMessage.setText("\n" + strMessage);
		tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, nfontSize);
		
		// Three clicks within 2 seconds toggle the debug mode
		tvMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The last three click times slide along; the toggle fires when the newest is
				// under 2000 ms after the oldest, e.g. clicks at 0, 700 and 1500 ms give 1500 <
				// 2000. Because all three start at 0, the first two clicks can never trigger it.
				m_lClick1 = m_lClick2;
				m_lClick2 = m_lClick3;
				m_lClick3 = System.currentTimeMillis();
				if (m_lClick3-m_lClick1 < 2000) {
					if (Common.g_bDebugMode == true) {
						Common.g_bDebugMode = false;
						Toast.makeText(Activity_Search.this, "Debug Mode is off", Toast.LENGTH_LONG).show();
						show_debug_ui(Common.g_bDebugMode);
					}
					else {
						Common.g_bDebugMode = true;
						Toast.makeText(Activity_Search.this, "Debug Mode is on", Toast.LENGTH_LONG).show();
						show_debug_ui(Common.g_bDebugMode);
					}
					// a fourth click starts a new count
					m_lClick1 = m_lClick2 = m_lClick3 = 0;
				}
				return;
			}
		});
		
		new AlertDialog.Builder(this)
						.setTitle(getString(R.string.app_name))
						.setView(tvMessage)
						.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											})
						.show();
		// Runs after show(), once the dialog has added the TextView and given it margin layout
		// params to cast and change.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)tvMessage.getLayoutParams();
		mlp.setMargins(Common.convert_dp_to_pixel(this, 15), Common.convert_dp_to_pixel(this, 0),
				Common.convert_dp_to_pixel(this, 15), Common.convert_dp_to_pixel(this, 10));
	}
	
	/**
	 * Returns true for every item, so each click counts as handled even when no branch matches.
	 */
	private PopupMenu.OnMenuItemClickListener listener_menu = new PopupMenu.OnMenuItemClickListener() {  
        @Override  
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.menu_about) {
                show_info();
            }
            else if (item.getItemId() == R.id.menu_always_receive_event) {
            	// The new flag is both reflected in the checkmark and persisted, so it survives
            	// restarts.
            	Common.g_bAlwaysReceiveEvent=!Common.g_bAlwaysReceiveEvent;
            	item.setChecked(Common.g_bAlwaysReceiveEvent);
            	Common.save_alwaysReceiveEvent(Activity_Search.this, Common.g_bAlwaysReceiveEvent);
            }
            else if (item.getItemId() == R.id.menu_change_event_message) {
            	change_event_message();
            }
        	return true;
        }  
	};

	private View.OnClickListener btnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (view == btn_add) {
				// Opens the wizard without SSID or BSSID extras, unlike the MESSAGE_CONFIG_WIFI
				// path.
				Intent myIntent = new Intent(Activity_Search.this, Activity_SettingsDeviceWizard.class);
				startActivity(myIntent);
				bJust_Go_SDW = true;
			}
			else if (view == btn_refresh) {
				// Rows from earlier replies are dropped; nodes reappear only as new replies or
				// paired-client entries arrive.
				lst_Item_Server.clear();
				// Replies to this query come back through the UDP listener and are parsed by
				// process_udp_received.
				m_udp.send_udp_broadcast("JALDANIX_MESH;CQ;", 1);
				long now_time = System.currentTimeMillis();
				for (int i=0; i<Common.g_lstPaired_Client.size(); i++) {
					// Only paired clients updated within the last 30 s are shown; e.g. one updated
					// 20 000 ms ago is added, one updated 40 000 ms ago is skipped.
					if (now_time - Common.g_lstPaired_Client.get(i).get_lastUpdated() < 30*1000) {
						boolean bexist = false;
						for (int j=0; j<lst_Item_Server.size(); j++) {
							// Duplicates are matched by MAC, so a client already listed is not
							// added twice.
							if (lst_Item_Server.get(j).getMAC().equals(Common.g_lstPaired_Client.get(i).get_mac())) {
								bexist = true;
								break;
							}
						}
						
						if (bexist == false)
							lst_Item_Server.add(new Item_Server(
									Common.g_lstPaired_Client.get(i).get_mac(), "MESH_NODE"));
						adapterServer.notifyDataSetChanged();
					}
				}
			}
			else if (view == btn_cancel) {
				finish();
			}
		}
	};

	/**
	 * Click timestamps in milliseconds for the triple-click check in show_info; 0 means no click
	 * recorded.
	 */
	private long m_lClick1 = 0;
	private long m_lClick2 = 0;
	private long m_lClick3 = 0;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Retrieve all the results
			String strParam1 = intent.getStringExtra("P1");
			// Missing extras become empty strings, so the log line below never prints null.
			if (strParam1 == null) strParam1 = "";
			String strParam2 = intent.getStringExtra("P2");
			if (strParam2 == null) strParam2 = "";
			String strParam3 = intent.getStringExtra("P3");
			if (strParam3 == null) strParam3 = "";
			if (D) Log.d(TAG, "onReceive(), Action="+intent.getAction()+", P1="+strParam1+", P2="+strParam2+", P3="+strParam3);

			// This compares against the literal value of the scan-results action; any other action
			// is only logged, and this receiver never changes the list.
			if (action.equals("android.net.wifi.SCAN_RESULTS") == false) {
				Log.i(TAG, "mReceiver : "+action+"(??)");
			}
		}
	};
	
	public Handler getHandler() {
		return handler_general;
	}
	
	/**
	 * Created on the thread that builds the activity, so all list updates from UDP, clicks and the
	 * service run on the main thread.
	 */
	public Handler handler_general = new Handler() {
		public void handleMessage(Message msg){
			String strSSID, strBSSID="";

			int iCommand = msg.what;
			// obj must be a String or null; a null becomes an empty string before any branch uses
			// it.
			String strValue = (String) msg.obj;
			if (strValue==null) strValue="";

			if (D)
				Log.i(TAG, "handler_general, received : what="+iCommand+", obj="+strValue);
			
			if (iCommand == Class_Udp.UDP_RECEIVED) {
				if (D)
					Log.i(TAG, "UDP_RECEIVED");

				// One message can carry several lines. Blank lines and a bare "JALDANIX_MESH;CQ;"
				// with nothing after it are skipped.
				String[] _arData = strValue.split("\n");
				for (int i=0; i<_arData.length; i++) {
					if (_arData[i].equals("") || _arData[i].equals("JALDANIX_MESH;CQ;"))
						continue;
					process_udp_received(_arData[i]);
				}
			}
			else if (iCommand == Common.MESSAGE_CONFIG_WIFI) {
				if (D)
					Log.d(TAG, "MESSAGE_CONFIG_WIFI");

				// Get the SSID of the selected AP
				strSSID = "";
				try {
					// arg1 is a row index; if it is out of range the exception is swallowed and
					// the SSID stays empty, which is then passed to the wizard.
					strSSID = lst_Item_Server.get(msg.arg1).getSSID();
				} catch (Exception e) {}
				if (D)
					Log.i(TAG, "SSID="+strSSID);

				// Get the BSSID of the selected AP
				strBSSID = "";
				try {
					strBSSID = lst_Item_Server.get(msg.arg1).getBSSID();
				} catch (Exception e) {}
				if (D)
					Log.i(TAG, "BSSID="+strBSSID);

				// Counts rows found only as Wi-Fi access points, not by the other two methods; the
				// count is only logged.
				int nDevicesFromWiFiAP = 0;
				for (int i=0; i<lst_Item_Server.size(); i++) {
					Item_Server tmp = lst_Item_Server.get(i);
					if (tmp.getFound_HDDS() == false && tmp.getFound_UDP() == false
																		&& tmp.getFound_WiFiAP() == true)
						nDevicesFromWiFiAP++;
				}
				if (D)
					Log.i(TAG, "_numDevice="+nDevicesFromWiFiAP);
				
				Intent myIntent = new Intent(Activity_Search.this, Activity_SettingsDeviceWizard.class);
				myIntent.putExtra("SSID", strSSID);
				myIntent.putExtra("BSSID", strBSSID);
				startActivity(myIntent);
				bJust_Go_SDW = true;
			}
			else if (iCommand == Common.MESSAGE_RECEIVE_DEVICE_KEEPALIVE) {
				if (D)
					Log.d(TAG, "MESSAGE_RECEIVE_DEVICE_KEEPALIVE");
				String mac = strValue;
	            
				// Determined if this MAC is already on the list
				boolean bExist = false;
				// Keepalives carry the MAC in obj; a new MAC is added as a bare row with no IP or
				// port.
				for (int i=0; i<lst_Item_Server.size(); i++) {
					if (lst_Item_Server.get(i).getMAC().equals(mac)) {
						bExist = true;
						break;
					}
				}
				if (bExist == false)
					lst_Item_Server.add(new Item_Server(mac, "MESH_NODE"));
				adapterServer.notifyDataSetChanged();
			}
			else if (iCommand == Common.MESSAGE_SELECT) {
				if (D)
					Log.d(TAG, "MESSAGE_SELECT");
				int nPos = msg.arg1;

				// arg1 must be a valid position; unlike the config branch, an out-of-range index
				// is not caught here.
				Item_Server item = lst_Item_Server.get(nPos);
				if (D)
					Log.i(TAG, "lvServer clicked on #"+nPos+", ip="+item.getIP()+", model="+item.getModel());
				Common.g_nServer_Type = item.getServerType();
				Common.g_strServer_Name = item.getName();
				Common.g_strServer_IP = item.getIP();
				Common.g_strServer_Port = item.getPort();
				Common.g_strServer_Mac = item.getMAC();
				Common.g_strServer_Model = item.getModel();
				
				// Setting the next activity before save_conf lets the saved config record the main
				// screen along with the chosen server.
				Common.g_nActivity = Common.ACTIVITY_MAIN;
				Common.save_conf(Activity_Search.this);

				finish();
			}
			else if (iCommand == Common.MESSAGE_REFRESHED_PAIRING_LIST) {
				if (D)
					Log.d(TAG, "MESSAGE_REFRESHED_PAIRING_LIST");
			}
		}
	};
	
	/**
	 * Called once for each non-empty line of a UDP message.
	 */
	void process_udp_received(String strNode) {
		if (D)
			Log.i(TAG, "process_udp_received(), received=["+strNode+"]");
		// Expected form is "JALDANIX_MESH;CQ;<mac>;<ip>;<port>". Lines without this prefix are
		// ignored.
		if (strNode.startsWith("JALDANIX_MESH;CQ;")) {
			strNode = strNode.replace("JALDANIX_MESH;CQ;", "");
			String arData[] = strNode.split(";");
			String strMac = "";
			String strIP = "";
			int nPort = 0;
			
			// With fewer than three fields or a non-numeric port, the exception leaves nPort at 0,
			// so the row is rejected below even if MAC and IP were read.
			try {
				strMac = arData[0];
				strIP = arData[1];
				nPort = Integer.parseInt(arData[2]);
			} catch (Exception e) {}
			
			// A port of 0 is rejected the same way as a missing one.
			if (strMac.equals("") == false && strIP.equals("") == false && nPort != 0) {
				boolean bExist = false;
				for (int i=0; i<lst_Item_Server.size(); i++) {
					// Duplicates are matched by IP, not MAC, so one MAC replying from two IPs
					// gives two rows.
					if (strIP.equals(lst_Item_Server.get(i).getIP())) {
						bExist = true;
						break;
					}
				}
				if (bExist == false)
					lst_Item_Server.add(new Item_Server(strMac, "MESH", strIP, nPort));
			}
			adapterServer.notifyDataSetChanged();
		}
	}

	private void change_event_message() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.change_event_message__title);
        dialog.setMessage(getString(R.string.change_event_message__message, Common.g_strDI_1_message));

        // Add a EditText
        final EditText input = new EditText(this);
        input.setText(Common.g_strDI_1_message);
        dialog.setView(input);

        dialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// An empty entry is ignored, and the previous message stays both in memory and in
            	// storage.
            	if (input.getText().toString().equals("") == false) {
            		Common.g_strDI_1_message = input.getText().toString();
            		Common.save_DI_1_message(Activity_Search.this);
            	}
            	return;
            }
        }); 

        // A null listener makes Cancel only close the dialog.
        dialog.setNegativeButton(getResources().getString(android.R.string.cancel), null);
        
        dialog.show();
        
        return;
	}
	
	/**
	 * Uses reflection to reach the menu's internal mPopup helper and call its
	 * setForceShowIcon(true), so icons appear in the popup. If the field or method is not found,
	 * the error is logged and the menu shows without icons.
	 */
	public static void setForceShowIcon(PopupMenu popupMenu) {
		try {
			Field[] fields = popupMenu.getClass().getDeclaredFields();
			for (Field field : fields) {
		        if ("mPopup".equals(field.getName())) {
		            field.setAccessible(true);
		            Object menuPopupHelper = field.get(popupMenu);
		            // Looking up the class by its own name yields the runtime class of the helper,
		            // whose public method is then fetched.
		            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
		            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
		            setForceIcons.invoke(menuPopupHelper, true);
		            break;
		        }
		    }
		} catch (Throwable e) {
			Log.e(TAG, "error="+e.getMessage());
		}

    }
	
	private void show_debug_ui(boolean bShow) {
	}

	private ServiceConnection serviceConnection_mine = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service has been established
        	if (D)
        		Log.i(TAG, "onServiceConnected() ");
        	// The binder must be MyService.thisBinder; its service becomes the shared global and
        	// receives this handler.
        	Common.g_my_service = ((MyService.thisBinder)service).getService();
    		Common.g_my_service.set_handler_search(handler_general);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been lost
            if (D)
            	Log.i(TAG, "onServiceDisconnected()");
            // Clearing the global makes onResume and onDestroy skip their service calls until it
            // reconnects.
            Common.g_my_service = null;
        }
	};

}
