/*
 * Runs a step-by-step device pairing wizard inside one layout: show_page swaps the visible panel,
 * and the button listener branches on the current page. An empty entry on the first input page
 * leads to the Wi-Fi branch, which sends the phone's current SSID, BSSID and typed password
 * through the EspTouch library. Any other entry leads to the NB-IoT branch, which sends a
 * PAIRING_ADD3 command over the shared TCP client and waits for a reply. Both branches do their
 * slow work on background threads and report back by posting to handler_general, which changes
 * pages on the main thread. The volatile state field is shared between those threads and the
 * handler, so late outcomes do not overwrite a result already shown. The handler is published
 * through Common in onResume so pairing replies carrying Common's message codes can reach it, and
 * it is withdrawn on result pages and in onDestroy.
 */
package net.jaldanix.DDPS;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.EspNetUtil;

public class Activity_SettingsDeviceWizard extends Activity {
	public static final String TAG = "SettingsDeviceWizard";
	private static final boolean AES_ENABLE = false;
	private static final String AES_SECRET_KEY = "1234567890123456";
	
	private static final int STAT_WIFI_SCAN_AVAILABLE_NO	= -1;
	private static final int STAT_WIFI_SCAN_AVAILABLE_TBD	= 0;
	private static final int STAT_WIFI_SCAN_AVAILABLE_OK	= 1;
	
	// message code
	private final int MESSAGE_SHOW_PROGRESS_PERCENT			= 201;
	/**
	 * handleMessage tests these codes in the same if-chain as Common's pairing reply codes, so a
	 * code equal to one of those would be taken by whichever test comes first.
	 */
	private final int MESSAGE_SHOW_PAGE_RESULT				= 202;
	private final int MESSAGE_UPDATE_PROGRESS_DONE			= 203;
	private final int MESSAGE_WIFI_CONNECTED				= 206;
	private final int MESSAGE_WIFI_DISCONNECTED				= 207;
	private final int MESSAGE_SMART_CONFIG__ONE_MORE_DOT	= 209;
	private final int MESSAGE_SMART_CONFIG__OK				= 210;
	private final int MESSAGE_SMART_CONFIG__END				= 211;
	private final int MESSAGE_AC_CALIBRATE__TIMEOUT			= 212;
	private final int MESSAGE_NBIOT_PAIRING_OK				= 220;
	private final int MESSAGE_NBIOT_PAIRING_CANNOT_CONNECT= 221;
	private final int MESSAGE_NBIOT_PAIRING_NG				= 222;
	private final int MESSAGE_NBIOT_PAIRING_TIMEOUT			= 223;
	
	// state
	private final int STATE_NONE							= 0;
	/**
	 * Outcome codes set state and also serve as the nResult argument to show_page, which maps each
	 * one to a message on a result page.
	 */
	private final int STATE_DO_SMART_CONFIG					= 1;
	private final int STATE_CANCELED__SMART_CONFIG			= 11;
	private final int STATE_DO_CONNECT_CLOUD				= 2;
	private final int STATE_DO_CONNECT_CLOUD__NO_POS		= 3;
	private final int STATE_DO_CONNECT_CLOUD__DISCONNECTED	= 4;
	private final int STATE_CANCELED__CONNECT_CLOUD			= 12;
	private final int STATE_CANCELED__NEED_RESET			= 13;
	private final int STATE_AC_CALIBRATE					= 15;
	private final int STATE_CANNOT_CALIBRATE				= 15;
	private final int STATE_DONE							= 16;
	private final int STATE_FAILED__GENERAL					= 20;
	private final int STATE_FAILED__ANDROID_6__NO_PERMISSION= 21;
	private final int STATE_FAILED__GPS						= 22;
	private final int STATE_CANCELED__NBIOT_CONFIG			= 30;
	private final int STATE_FAILED__NBIOT_CONFIG__CAN_NOT_CONNECT	= 31;
	private final int STATE_FAILED__NBIOT_CONFIG__TIMEOUT			= 32;
	private final int STATE_FAILED__NBIOT_CONFIG__NG				= 33;
	/**
	 * Written on the main thread and read by the smart-config and NB-IoT worker threads, hence
	 * volatile. A result page stores its outcome here, and the END and timeout paths test it so
	 * they do not replace a result already shown.
	 */
	private volatile int state = STATE_NONE;
	
	private final int RESULT__WRITE_SETTINGS_PERMISSION = 1001;

	private ConnectivityManager connectivityManager;
	
	boolean bActivityActive = true;
	
	private Button btn_Back;
	private Button btn_Other;
	private Button btn_Next;
	private LinearLayout llDevideLine1;
	private LinearLayout llDevideLine2;

	private ScrollView svEnterData;     
	private ScrollView svWorking;
	private ScrollView svMessage;     
	private TextView textEnterData;  
	private TextView textWorking;
	private TextView textWorkingPercent;  
	private TextView textMessage;  
	private TextView textMessage_Map;
	private EditText editEnterData;
	private ImageButton btnRefresh;
	private ImageButton btnCancel;
	private ProgressBar pgRunning;
	private ProgressBar pgWorking;
	/**
	 * Percent shown by the progress messages; it is reset to 0 on Cancel during smart config and
	 * on Back from the Wi-Fi result.
	 */
	private int nProgress_Percent = 0;
	
	private final int PAGE_0_WELCOME_N_POWER_OFF		= 0;
	private final int PAGE_1_ENTER_CCID_LAST_4_DIGIT	= 1;
	/**
	 * Pages numbered 1x belong to the NB-IoT branch and 2x to the Wi-Fi branch, with x9 the result
	 * page of each.
	 */
	private final int PAGE_11_NBIOT__POWER_ON			= 11;
	private final int PAGE_12_NBIOT__PRESS_MSG_BUTTON	= 12;
	private final int PAGE_19_NBIOT__RESULT	= 19;
	
	private final int PAGE_21_WIFI__LOCATION_REMINDER	= 21;
	private final int PAGE_22_WIFI__BLUE_LIGHT			= 22;
	private final int PAGE_23_WIFI__PASSWORD			= 23;
	private final int PAGE_24_WIFI__PRESS_PAIRING_BUTTON= 24;
	
	private final int PAGE_29_WIFI__RESULT	= 29;
	/**
	 * Current page. show_page is its only writer, and the click listener dispatches every press on
	 * it, so the same button means different things on different pages.
	 */
	private int page = PAGE_0_WELCOME_N_POWER_OFF;

	int nSession_smart_config = 0;
	
    /**
     * A single instance is kept so onDestroy unregisters exactly the receiver onCreate registered.
     */
    private final MyReceiver my_receiver = new MyReceiver();
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String command= intent.getStringExtra("COMMAND");
            String msgtype= intent.getStringExtra("MSGTYPE");
            String p1= intent.getStringExtra("P1");
            // P1 defaults to "" so the equals test on the package-name action cannot throw for a
            // broadcast without a P1 extra.
            if (p1 == null)
            	p1 = "";
            String p2= intent.getStringExtra("P2");
            String p3= intent.getStringExtra("P3");
            
            Log.d(TAG, "onReceive(), Action=" + intent.getAction());
            if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
            	strIP_mine = Common.getLocalIpV4Address();
            	Log.i(TAG, "strIP_mine=" + strIP_mine);
            	if (strIP_mine.equals("0.0.0.0")) {	// Wifi 被移除
            		handler_general.sendEmptyMessage(MESSAGE_WIFI_DISCONNECTED);
            	}
            	else {
	            	NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	            	if (ni != null) {
	            		// Events for other network types, or for a Wi-Fi link that is not yet
	            		// connected, are logged or dropped without any message.
	            		if (ConnectivityManager.TYPE_WIFI == ni.getType()) {
	            			if (ni.isConnected()) {				
	            				WifiInfo i = m_WifiManager.getConnectionInfo();
	            				if (i != null) {
	            					String ss = i.getSSID();
		        					// WifiInfo.getSSID wraps a UTF-8 readable name in double
		        					// quotes, so stripping them gives the bare name, matching how
		        					// strSSID_original is stored.
		        					ss = ss.replaceAll("\"", "");
	            					
		        					Log.i(TAG, "  -- Connected! New ssid=[" + ss + "], state=" +  state);
		        					
		        					// 執行緒間的溝通，變成丟送一個MESSAGE給Handler
		        					Message msg = new Message();
		        					msg.what = MESSAGE_WIFI_CONNECTED;
		        					// The SSID travels in msg.obj, which handleMessage casts to
		        					// String.
		        					msg.obj = ss;
		        	        		handler_general.sendMessage(msg);
	            				}
	            			}
	            			else {
	            				Log.i(TAG, "  -- not connected");
	            			}
	            		}
	            	}
            	}
            }
            else if (intent.getAction().equalsIgnoreCase(getApplicationContext().getPackageName())) {
            	if (p1.equals("GPS")) {
            	}
            }
        }
    }

    /**
     * Obtained from the application context in onCreate; the receiver also reads it for the newly
     * connected network's info.
     */
    WifiManager m_WifiManager;
    int m_nWifiScan_Available = STAT_WIFI_SCAN_AVAILABLE_TBD;
	
	/**
	 * The network the phone is on when the wizard opens. Smart config sends these, not the
	 * device's values, together with the password, and the SSID also selects the remembered
	 * password.
	 */
	String strSSID_original = "";
	String strBSSID_original = "";
	/**
	 * Filled from the launching intent's extras and left as "" when there are none; the SSID's
	 * prefix picks the reminder text on page 22.
	 */
	private String strSSID_device = "";
	private String strBSSID_device = "";

    /**
     * Refreshed by each connectivity broadcast.
     */
    private String strIP_mine = "";
	/**
	 * The phone MAC with every colon removed, so six colon-separated pairs become twelve
	 * characters; it is sent as a field of the PAIRING_ADD3 command.
	 */
	String m_strMyMac = ""; 
	//--------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings_device_wizard);
        
        // Get MyMac
    	m_strMyMac = Common.read_mac(Activity_SettingsDeviceWizard.this);
    	m_strMyMac = m_strMyMac.replaceAll(":", "");
    	        
        // Get SSID & BSSID of device
        Bundle bundle = this.getIntent().getExtras();
        // Without extras the device SSID and BSSID stay at their empty defaults.
        if (bundle != null ) {
        	strSSID_device = bundle.getString("SSID");
        	strBSSID_device = bundle.getString("BSSID");
        	Log.i(TAG, "ssid=" + strSSID_device + ", bssid=" + strBSSID_device);
        }

		svEnterData = (ScrollView)findViewById(R.id.svEnterData);
		svWorking = (ScrollView)findViewById(R.id.svWorking);
		svMessage = (ScrollView)findViewById(R.id.svMessage);
		textEnterData = (TextView)findViewById(R.id.textEnterData);
		textWorking = (TextView)findViewById(R.id.textWorkingPercent);
		textWorkingPercent = (TextView)findViewById(R.id.textWorkingPercent);
		textMessage = (TextView)findViewById(R.id.textMessage);
		textMessage_Map = (TextView)findViewById(R.id.textMessage_Map);
		editEnterData = (EditText)findViewById(R.id.editEnterData);
	    btn_Back = (Button)findViewById(R.id.btn_Back);
	    btn_Back.setOnClickListener(btnClickListener);
	    btn_Next = (Button)findViewById(R.id.btn_Next);
	    btn_Next.setOnClickListener(btnClickListener);
	    
	    btn_Other = (Button)findViewById(R.id.btn_Other);
	    btn_Other.setOnClickListener(btnClickListener);

	    llDevideLine1 = (LinearLayout)findViewById(R.id.llDevideLine1);
	    llDevideLine2 = (LinearLayout)findViewById(R.id.llDevideLine2);
	    btnRefresh = (ImageButton)findViewById(R.id.btnRefresh);
	    btnRefresh.setVisibility(View.INVISIBLE);
	    btnCancel = (ImageButton)findViewById(R.id.btnCancel);
	    btnCancel.setVisibility(View.INVISIBLE);
	    pgRunning = (ProgressBar)findViewById(R.id.pgRunning);
	    // The spinner appears only on the working page; show_page hides it again on every page
	    // change.
	    pgRunning.setVisibility(View.GONE);
	    
	    pgWorking = (ProgressBar)findViewById(R.id.pgWorking);
	    
	    //--------------------------------------------------------
	    connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    // The current network is sampled once here. Later network changes do not update
	    // strSSID_original or strBSSID_original, so smart config always sends the network the
	    // phone was on at start.
	    m_WifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
	    WifiInfo wifiInfo = m_WifiManager.getConnectionInfo();
	    strSSID_original = wifiInfo.getSSID().replaceAll("\"", "");	// 去掉前後的雙引號
	    strBSSID_original = wifiInfo.getBSSID();
	    
	    Log.i(TAG, "strSSID_original=" + strSSID_original);
	    
	    // listen to connectivity changes and to broadcasts addressed to this package
		IntentFilter mainFilter = new IntentFilter(getApplicationContext().getPackageName());
		// The filter's first action is the package name, so broadcasts sent with that action also
		// reach MyReceiver, alongside connectivity changes.
		mainFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		// Registered here and removed in onDestroy, so the receiver stays active across pause and
		// resume.
		this.registerReceiver(my_receiver, mainFilter);
		//--------------------------------------------------------
	    
	    show_page(page, -1);
	}

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart()");
    }
    
    @Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");
		
		// Republished on every resume so Common and the running service hold this activity's
		// handler; result pages and onDestroy set the service's copy back to null.
		Common.handler_sdw = handler_general;
		if (Common.g_my_service != null)
			Common.g_my_service.set_handler_sdw(handler_general);
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onDestroy() {
	    Log.i(TAG, "onDestroy()");
	    super.onDestroy();
	    
    	// Marks the activity as gone once teardown has begun.
    	bActivityActive = false;
	    
	    // Clearing the shared references means Common and the service no longer point at this
	    // destroyed activity's handler.
	    Common.handler_sdw = null;
		if (Common.g_my_service != null)
			Common.g_my_service.set_handler_sdw(null);
	    //--------------------------------------------------------
	    try {
	    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
	    	// registered; the catch logs it so teardown continues.
	    	unregisterReceiver(my_receiver);
	    }
		catch (Exception e) {
			Log.e(TAG, "onDestroy(), e=" + e.getMessage());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult(), requestCode=" + requestCode + ", resultCode=" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == RESULT__WRITE_SETTINGS_PERMISSION) {
			// Only on API 23 is the return from the write-settings screen checked with
			// Settings.System.canWrite. A refusal jumps straight to the Wi-Fi result page with the
			// permission failure, and other API levels skip the check.
			Log.i(TAG, "  -- RESULT__WRITE_SETTINGS_PERMISSION");
			// check Android 6.0 permission
			if (Build.VERSION.SDK_INT == 23) {
				if (Settings.System.canWrite(this)) {
					Log.i(TAG, "     success!");
				}
				else {
					Log.e(TAG, "     failed ***");
					show_page(PAGE_29_WIFI__RESULT, STATE_FAILED__ANDROID_6__NO_PERMISSION);
				}
			}
			else {
				Log.i(TAG, "     not Android 6.0, bypass");
			}
		}
	}

	void dismiss_soft_keyboard() {
	    // Check if no view has focus:
	    View view = this.getCurrentFocus();
	    // getCurrentFocus returns null when no view holds focus; then there is no window token to
	    // hide the keyboard from, so nothing is done.
	    if (view != null) {
	        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    }
	    else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    }
	}
	
	/**
	 * Each press is dispatched first on the current page, then on which of the three bottom
	 * buttons it was; a button with no branch on that page is ignored.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // Welcome page: Back, labelled Cancel here, leaves the wizard.
		    if (page == PAGE_0_WELCOME_N_POWER_OFF) {		// action FIRST Page
			    if (v == btn_Back) {
					finish();
				}
				else if (v == btn_Other) {
				}
				else if (v == btn_Next) {
					show_page(PAGE_1_ENTER_CCID_LAST_4_DIGIT, -1);
				}
		    }
		    else if (page == PAGE_1_ENTER_CCID_LAST_4_DIGIT) {
				dismiss_soft_keyboard();
			    
			    if (v == btn_Back) {
					show_page(PAGE_0_WELCOME_N_POWER_OFF, -1);
				}
				else if (v == btn_Other) {
				}
				else if (v == btn_Next) {
					// The entry decides the branch: an empty field goes to the Wi-Fi pages, any
					// other text goes to the NB-IoT pages. editEnterData is also the field the
					// Wi-Fi password page uses.
					if (editEnterData.getText().toString().equals("")) {
						show_page(PAGE_21_WIFI__LOCATION_REMINDER, -1);
					}
					else {
						show_page(PAGE_11_NBIOT__POWER_ON, -1);
					}
				}
		    }
		    else if (page == PAGE_11_NBIOT__POWER_ON) {
		    	if (v == btn_Back) {
					show_page(PAGE_1_ENTER_CCID_LAST_4_DIGIT, -1);
				}
				else if (v == btn_Other) {
				}
				else if (v == btn_Next) {
					// The page switches before the thread starts, so the user sees the
					// press-button page, with Next disabled, while the command is sent and the
					// reply awaited.
					show_page(PAGE_12_NBIOT__PRESS_MSG_BUTTON, -1);

					// send PAIRING_ADD3 over TCP and wait for the pairing result
					new Thread(new Runnable(){ 
						@Override
						public void run() {
							// Reset before each attempt so a flag left from an earlier run cannot
							// end this wait at once.
							m_bReceived_PairingResult = false;
							
							int nFlag_TCP_Sent = 0;
							// Up to 30 checks two seconds apart, about 60 seconds in all, wait for
							// the shared TCP client to exist. For example, a client that appears 5
							// s in is found at the fourth check (0, 2, 4, 6 s).
							for (int i=0; i<30; i++) {
								if (Common.class_TcpClient != null) {
									// Fields are separated by semicolons: fixed words, the
									// colon-free phone MAC, then the entered text, read from the
									// field on this worker thread.
									Common.class_TcpClient.sendMessage("DPS;ACTION;PAIRING_ADD3;" + m_strMyMac + ";" + editEnterData.getText().toString());
									nFlag_TCP_Sent = 1;
									break;
								}

								try {
									Thread.sleep(2000);
								}
								catch (InterruptedException e) {
								}
							}

							// Once sent, the reply flag is polled every 500 ms, at most 120 times
							// (about 60 s); volatile makes handleMessage's write on the main
							// thread visible here.
							if (nFlag_TCP_Sent == 1) {
								// 等待 PAIRING_ADD3 回應
								int j = 0;
								while (true) {
									if (j >= 120)		// 60秒
										break;
									
									if (m_bReceived_PairingResult == true)
										break;
									
									try {
										Thread.sleep(500);
									}
									catch (InterruptedException e) {
									}
									j++;
								}

								Log.i(TAG, "end waiting, m_bReceived_PairingResult=" + m_bReceived_PairingResult);
								// An NG reply has already shown page 19 and set state to the NG
								// failure, so a timeout is posted only when that state is absent.
								// A flag set just before the last poll still counts as OK.
								if (m_bReceived_PairingResult == true) 
									handler_general.sendEmptyMessage(MESSAGE_NBIOT_PAIRING_OK);
								else
									if (state != STATE_FAILED__NBIOT_CONFIG__NG)
										handler_general.sendEmptyMessage(MESSAGE_NBIOT_PAIRING_TIMEOUT);
							}
							else {
								// No client appeared in any of the 30 checks, so no command was
								// sent and no reply wait was started.
								handler_general.sendEmptyMessage(MESSAGE_NBIOT_PAIRING_CANNOT_CONNECT);
							}
						}
					}).start();
				}
		    }
		    else if (page == PAGE_12_NBIOT__PRESS_MSG_BUTTON) {
		    }
		    else if (page == PAGE_19_NBIOT__RESULT) {
		    	if (v == btn_Back) {
				}
				else if (v == btn_Other) {
				}
				else if (v == btn_Next) {
					finish();
				}
		    }
		    else if (page == PAGE_21_WIFI__LOCATION_REMINDER) {
		    	if (v == btn_Back) {
					show_page(PAGE_1_ENTER_CCID_LAST_4_DIGIT, -1);
				}
				else if (v == btn_Other) {
				}
				else if (v == btn_Next) {
					show_page(PAGE_22_WIFI__BLUE_LIGHT, -1);
				}
		    }
		    else if (page == PAGE_22_WIFI__BLUE_LIGHT) {
		    	if (v == btn_Back) {
					show_page(PAGE_21_WIFI__LOCATION_REMINDER, -1);
				}
				else if (v == btn_Other) {	// No
					// Answering No ends on the Wi-Fi result page with the retry suggestion.
					show_page(PAGE_29_WIFI__RESULT, STATE_CANCELED__NEED_RESET);
				}
				else if (v == btn_Next) {	// Yes
					show_page(PAGE_23_WIFI__PASSWORD, -1);
				}
		    }
		    else if (page == PAGE_23_WIFI__PASSWORD) {
		    	dismiss_soft_keyboard();
		    	
				if (v == btn_Back) {
					show_page(PAGE_22_WIFI__BLUE_LIGHT, -1);
				}
				else if (v == btn_Other) {
				}
				else if (v == btn_Next) {
					// Page 24 is shown first, which saves the SSID and typed password as the
					// last-known pair; do_smart_config then reads the password from the same
					// field.
					show_page(PAGE_24_WIFI__PRESS_PAIRING_BUTTON, -1);
					
					// start smart config
					do_smart_config();
				}
		    }
		    else if (page == PAGE_24_WIFI__PRESS_PAIRING_BUTTON) {
		    	if (v == btn_Back) {
					show_page(PAGE_23_WIFI__PASSWORD, -1);
				}
				else if (v == btn_Other) {
					// cancel_smart_config sets state to canceled before the worker's END message
					// can arrive, so that message does not report a failure over the canceled
					// result.
					nProgress_Percent = 0;
					cancel_smart_config();
					show_page(PAGE_29_WIFI__RESULT, STATE_CANCELED__SMART_CONFIG);
				}
				else if (v == btn_Next) {
				}
		    }

		    else if (page == PAGE_29_WIFI__RESULT) {
		    	if (v == btn_Back) {
		    		// Back from the result restarts the Wi-Fi branch at its first page.
		    		nProgress_Percent = 0;
		    		show_page(PAGE_21_WIFI__LOCATION_REMINDER, -1);
		    	}
				else if (v == btn_Other) {
				}
				else if (v == btn_Next) {
					finish();
				}
		    }
		}
	};
	
	/**
	 * Shows page nIndex. For result pages 19 and 29, nResult is a STATE_ code whose outcome is
	 * displayed and stored in state; other pages pass -1. It sets page first, hides every panel
	 * and restores the default labels, and then each branch turns on only what its page needs, so
	 * no page inherits views or labels from the previous one.
	 */
	private void show_page(int nIndex, int nResult) {
		Log.i(TAG, "show_page(" + nIndex + ", " + nResult + ")");
		page = nIndex;
		
		pgRunning.setVisibility(View.GONE);
		svEnterData.setVisibility(View.GONE);
		svWorking.setVisibility(View.GONE);     
		svMessage.setVisibility(View.GONE);
		textMessage_Map.setVisibility(View.GONE);
		
		// Default labels; pages that need Cancel, Yes/No or Finish overwrite them below.
		btn_Back.setText(R.string.Back);
		btn_Other.setText(R.string.Bypass);
		btn_Next.setText(R.string.Next);
		if (nIndex == PAGE_0_WELCOME_N_POWER_OFF) {
			svMessage.setVisibility(View.VISIBLE);
			textMessage.setText(R.string.Welcome_n_Power_Off);   

		    btn_Back.setText(getString(R.string.Cancel));
		    btn_Back.setVisibility(View.VISIBLE);
		    btn_Back.setEnabled(true);
			llDevideLine1.setVisibility(View.VISIBLE);
			btn_Other.setVisibility(View.GONE);
			llDevideLine2.setVisibility(View.GONE);
			
			btn_Next.setVisibility(View.VISIBLE);
			btn_Next.setEnabled(true);
		}
		else if (nIndex == PAGE_1_ENTER_CCID_LAST_4_DIGIT) {
			svEnterData.setVisibility(View.VISIBLE);
			textEnterData.setText(R.string.Enter_CCID_Last_4_Digit);

		    btn_Back.setVisibility(View.VISIBLE);
		    btn_Back.setEnabled(true);
			llDevideLine1.setVisibility(View.VISIBLE);
			btn_Other.setVisibility(View.GONE);
			llDevideLine2.setVisibility(View.GONE);
			
			btn_Next.setVisibility(View.VISIBLE);
			btn_Next.setEnabled(true);
		}
		else if (nIndex == PAGE_11_NBIOT__POWER_ON) {
			svMessage.setVisibility(View.VISIBLE);
			textMessage.setText(R.string.NBIOT__Power_On);   

		    btn_Back.setVisibility(View.VISIBLE);
		    btn_Back.setEnabled(true);
			llDevideLine1.setVisibility(View.VISIBLE);
			btn_Other.setVisibility(View.GONE);
			llDevideLine2.setVisibility(View.GONE);
			
			btn_Next.setVisibility(View.VISIBLE);
			btn_Next.setEnabled(true);
		}
		else if (nIndex == PAGE_12_NBIOT__PRESS_MSG_BUTTON) {
			svMessage.setVisibility(View.VISIBLE);
			textMessage.setText(R.string.NBIOT__Press_Msg_Button);   

		    btn_Back.setText(getString(R.string.Cancel));
		    btn_Back.setVisibility(View.VISIBLE);
		    btn_Back.setEnabled(true);
			llDevideLine1.setVisibility(View.VISIBLE);
			btn_Other.setVisibility(View.GONE);
			llDevideLine2.setVisibility(View.GONE);
			
			btn_Next.setVisibility(View.VISIBLE);
			// Next stays disabled while the NB-IoT pairing runs; only a message from the worker
			// thread or a reply moves the wizard on.
			btn_Next.setEnabled(false);
		}
		else if (nIndex == PAGE_19_NBIOT__RESULT) {	// result
			svMessage.setVisibility(View.VISIBLE);
		    btn_Back.setVisibility(View.VISIBLE);
		    btn_Back.setEnabled(false);
			llDevideLine1.setVisibility(View.VISIBLE);
			btn_Other.setVisibility(View.GONE);
			llDevideLine2.setVisibility(View.GONE);
			btn_Next.setVisibility(View.VISIBLE);
			btn_Next.setEnabled(true);
			btn_Next.setText(R.string.Finish);

			// The pairing is settled, so the service is handed null in place of this handler;
			// onResume publishes it again if the activity resumes.
			if (Common.g_my_service != null)
				Common.g_my_service.set_handler_sdw(null);
			
			// Each outcome sets both the text and state. The NG and timeout outcomes share one
			// message text but keep distinct states, which the wait loop checks.
			if (nResult == STATE_DONE) {	// OK，pairing 成功
				textMessage.setText(R.string.NBIOT__Done); 

				state = STATE_DONE;
			}
			else if (nResult == STATE_FAILED__NBIOT_CONFIG__CAN_NOT_CONNECT) {
				textMessage.setText(R.string.NBIOT__Can_Not_Add);
				state = STATE_FAILED__NBIOT_CONFIG__CAN_NOT_CONNECT;
			}
			else if (nResult == STATE_FAILED__NBIOT_CONFIG__NG) {
				textMessage.setText(R.string.NBIOT__No_Result);
				state = STATE_FAILED__NBIOT_CONFIG__NG;
			}
			else if (nResult == STATE_FAILED__NBIOT_CONFIG__TIMEOUT) {
				textMessage.setText(R.string.NBIOT__No_Result);   
				state = STATE_FAILED__NBIOT_CONFIG__TIMEOUT;
			}
		}
		else if (nIndex == PAGE_21_WIFI__LOCATION_REMINDER) {
			svMessage.setVisibility(View.VISIBLE);
			textMessage.setText(R.string.SmartConfig_Reminder);   

			btn_Back.setVisibility(View.VISIBLE);
		    btn_Back.setEnabled(true);
			llDevideLine1.setVisibility(View.VISIBLE);
			btn_Other.setVisibility(View.GONE);
			llDevideLine2.setVisibility(View.GONE);

			btn_Next.setVisibility(View.VISIBLE);
			btn_Next.setEnabled(true);
		}
		else if (nIndex == PAGE_22_WIFI__BLUE_LIGHT) {
			svMessage.setVisibility(View.VISIBLE);
			// The device SSID's prefix chooses between two reminder strings; an empty device SSID
			// takes the second.
			if (strSSID_device.startsWith("UniSAS"))
				textMessage.setText(R.string.SmartConfig_Reminder2_10s);
			else
				textMessage.setText(R.string.SmartConfig_Reminder2_bibi);

			btn_Back.setVisibility(View.VISIBLE);
		    btn_Back.setEnabled(true);
			llDevideLine1.setVisibility(View.VISIBLE);
			
		    btn_Other.setText(getString(R.string.No));
		    btn_Other.setVisibility(View.VISIBLE);
		    btn_Other.setEnabled(true);
			llDevideLine2.setVisibility(View.VISIBLE);
			
			btn_Next.setText(getString(R.string.Yes));
			btn_Next.setVisibility(View.VISIBLE);
			btn_Next.setEnabled(true);
		}
		else if (nIndex == PAGE_23_WIFI__PASSWORD) {
			svEnterData.setVisibility(View.VISIBLE);
			// The prompt names the network the phone was on when the wizard opened, which is the
			// network smart config will send.
			textEnterData.setText(getString(R.string.EnterWifiPassword_1) + " " + strSSID_original + getString(R.string.EnterWifiPassword_2));
			
			// 如果與前次相同，就自動填上前次的密碼
			if (strSSID_original.equals(Common.strWiFI_ssid_lastKnown))
				editEnterData.setText(Common.strWiFI_pwd_lastKnown);
			
			btn_Back.setVisibility(View.VISIBLE);
		    btn_Back.setEnabled(true);
			llDevideLine1.setVisibility(View.VISIBLE);
			
			btn_Other.setVisibility(View.GONE);
			llDevideLine2.setVisibility(View.GONE);
			
			btn_Next.setVisibility(View.VISIBLE);
			btn_Next.setEnabled(true);
		}
		else if (nIndex == PAGE_24_WIFI__PRESS_PAIRING_BUTTON) {	// working page
			// 儲存這次的 ssid, pwd
			Common.strWiFI_ssid_lastKnown = strSSID_original;
			// The pair is saved when the working page opens, before smart config has run, so a
			// failed or canceled attempt still updates the remembered password.
			Common.strWiFI_pwd_lastKnown = editEnterData.getText().toString();
		
			pgRunning.setVisibility(View.VISIBLE);
			svMessage.setVisibility(View.VISIBLE);
			textMessage.setText(R.string.press_pairing_button);
			
			btn_Back.setVisibility(View.GONE);
			btn_Back.setEnabled(false);
			llDevideLine1.setVisibility(View.GONE);
			
		    btn_Other.setText(R.string.Cancel);
		    btn_Other.setVisibility(View.VISIBLE);
			llDevideLine2.setVisibility(View.VISIBLE);
			
			btn_Next.setVisibility(View.VISIBLE);
			// Back is hidden and Next disabled, leaving the middle button, relabelled Cancel, as
			// the way out until a result arrives.
			btn_Next.setEnabled(false);
		}
		else if (nIndex == PAGE_29_WIFI__RESULT) {	// result
			svMessage.setVisibility(View.VISIBLE);
		    btn_Back.setVisibility(View.VISIBLE);
		    btn_Back.setEnabled(false);
			llDevideLine1.setVisibility(View.VISIBLE);
			btn_Other.setVisibility(View.GONE);
			llDevideLine2.setVisibility(View.GONE);
			btn_Next.setVisibility(View.VISIBLE);
			btn_Next.setEnabled(true);
			btn_Next.setText(R.string.Finish);

			if (Common.g_my_service != null)
				Common.g_my_service.set_handler_sdw(null);

			// Setting DONE makes the END message that the smart-config thread posts afterwards a
			// no-op in handleMessage.
			if (nResult == STATE_DONE) {	// OK
				state = STATE_DONE;
				textMessage.setText(getString(R.string.RESULT_DONE)); 
			}
			
			else if (nResult == STATE_DO_SMART_CONFIG) {
				// Reached when the task ended while state was still DO_SMART_CONFIG, meaning no
				// success and no cancel; state becomes a general failure.
				textMessage.setText(getString(R.string.RESULT_CANNOT_SMART_CONFIG));   
				
				state = STATE_FAILED__GENERAL;
				Log.i(TAG, "\n*************************************************");
				Log.i(TAG, "state = STATE_DO_SMART_CONFIG");
				Log.i(TAG, "*************************************************");
			}
			
			else if (nResult == STATE_DO_CONNECT_CLOUD__NO_POS) {
				textMessage.setText(getString(R.string.RESULT_CANNOT_CONNECT_CLOUD__NO_POS));   
				
				state = STATE_FAILED__GENERAL;
				Log.i(TAG, "\n*************************************************");
				Log.i(TAG, "state = STATE_DO_CONNECT_CLOUD__NO_POS");
				Log.i(TAG, "*************************************************");
			}
			else if (nResult == STATE_DO_CONNECT_CLOUD__DISCONNECTED) {
				textMessage.setText(getString(R.string.RESULT_CANNOT_CONNECT_CLOUD__DISCONNECTED));   
				
				state = STATE_FAILED__GENERAL;
				Log.i(TAG, "\n*************************************************");
				Log.i(TAG, "state = STATE_DO_CONNECT_CLOUD__DISCONNECTED");
				Log.i(TAG, "*************************************************");
			}

			else if (nResult == STATE_CANCELED__SMART_CONFIG) {
				textMessage.setText(getString(R.string.CANCELED__SMART_CONFIG));    
				
				state = STATE_FAILED__GENERAL;
				Log.i(TAG, "\n*************************************************");
				Log.i(TAG, "state = STATE_CANCELED__SMART_CONFIG");
				Log.i(TAG, "*************************************************");
			}
			else if (nResult == STATE_CANCELED__CONNECT_CLOUD) {
				textMessage.setText(getString(R.string.CANCELED__CONNECT_CLOUD));   
				
				state = STATE_FAILED__GENERAL;
				Log.i(TAG, "\n*************************************************");
				Log.i(TAG, "state = STATE_CANCELED__CONNECT_CLOUD");
				Log.i(TAG, "*************************************************");
			}
			else if (nResult == STATE_FAILED__ANDROID_6__NO_PERMISSION) {
				textMessage.setText(getString(R.string.RESULT__ANDROID_6__NO_PERMISSION));    

				state = STATE_FAILED__ANDROID_6__NO_PERMISSION;
				Log.i(TAG, "\n*************************************************");
				Log.i(TAG, "state = STATE_FAILED__ANDROID_6__NO_PERMISSION");
				Log.i(TAG, "*************************************************");
			}
			else if (nResult == STATE_FAILED__GPS) {
				textMessage.setText(getString(R.string.RESULT__GPS_FAILED));   
				
				state = STATE_FAILED__GPS;
				Log.i(TAG, "\n*************************************************");
				Log.i(TAG, "state = STATE_FAILED__GPS");
				Log.i(TAG, "*************************************************");
			}
			
			else if (nResult == STATE_CANCELED__NEED_RESET) {
				textMessage.setText(getString(R.string.RetrySuggestion));   
				
				state = STATE_FAILED__GPS;
				Log.i(TAG, "\n*************************************************");
				Log.i(TAG, "state = STATE_CANCELED__NEED_RESET");
				Log.i(TAG, "*************************************************");
			}

			else if (nResult == STATE_CANNOT_CALIBRATE) {
				textMessage.setText(getString(R.string.RESULT_CANNOT_CALIBRATE));   
				
				state = STATE_CANNOT_CALIBRATE;
			}
			else
				textMessage.setText("");   
		}
	}

	//--------------------------------------------------------------------
	private void do_smart_config() {
		// State is set before the thread starts, so a Cancel pressed at any later point replaces
		// it with canceled, and both the worker and the END handler see that.
		state = STATE_DO_SMART_CONFIG;
		Log.i(TAG, "\n*************************************************");
		Log.i(TAG, "state = STATE_DO_SMART_CONFIG");
		Log.i(TAG, "*************************************************");
		
		Log.i(TAG, "SSID=" + strSSID_original + ", BSSID=" + strBSSID_original);

		// Counts smart-config starts.
		nSession_smart_config++;
		
		// .....................................................................
		new Thread(new Runnable(){ 
			@Override
			public void run() { 
				// The phone's own SSID, BSSID and typed password are converted to bytes; the
				// password is read from the field on this worker thread.
				byte[] ssid = ByteUtil.getBytesByString(strSSID_original);
				byte[] bssid = EspNetUtil.parseBssid2bytes(strBSSID_original);
				byte[] password = ByteUtil.getBytesByString(editEnterData.getText().toString());
				// The count text "1" has length 1, so the else branch parses it and asks the task
				// for a single result.
				byte[] deviceCountData = "1".getBytes();
				int taskResultCountI;
				if (deviceCountData.length == 0) {
					taskResultCountI = -1;
				}
				else {
					String countText = new String(deviceCountData);
					taskResultCountI = Integer.parseInt(countText);
				}

				Context context = getApplicationContext();
				// Kept in a field so cancel_smart_config can interrupt it. A cancel before this
				// assignment finds null, or an earlier task, so the state is checked after it.
				mEsptouchTask = new EsptouchTask(ssid, bssid, password, null, context);
				mEsptouchTask.setEsptouchListener(listener_EspTouch);
				if (state == STATE_CANCELED__SMART_CONFIG)
					mEsptouchTask.interrupt();
				// executeForResults blocks this worker thread until the task returns, whether by
				// success, interrupt or the library's own ending.
				mEsptouchTask.executeForResults(taskResultCountI);
				
				// END is posted however the task ended; handleMessage decides from state whether
				// it counts as a failure.
				handler_general.sendEmptyMessage(MESSAGE_SMART_CONFIG__END);
			} 
		} ).start();
		// .....................................................................
	}
	
	/**
	 * Runs on the main thread from the Cancel button. State is set before the interrupt so the END
	 * message that follows the interrupted task is ignored.
	 */
	private void cancel_smart_config() {
		Log.i(TAG, "cancel_smart_config()");

		state = STATE_CANCELED__SMART_CONFIG;
		
		if (mEsptouchTask != null)
			mEsptouchTask.interrupt();
	}

	/**
	 * Set on the main thread by the OK reply and polled by the NB-IoT worker thread, hence
	 * volatile.
	 */
	volatile boolean m_bReceived_PairingResult = false;

	//=============================================================
	public Handler handler_general = new Handler() {
		// The Handler is built with the no-argument constructor while the activity is constructed
		// on the main thread, so every message runs on the main looper. That is why worker threads
		// and the EspTouch listener post here instead of touching views.
		public void handleMessage(Message msg) {
			int nMessageCode = msg.what;
			// msg.obj is cast to String, so senders must put a String or nothing there; null
			// becomes "" for the log line.
			String strObj = (String)msg.obj;
			if (strObj == null)
				strObj = "";

			Log.i(TAG, "handler_general, received : what=" + nMessageCode + ", obj=" + strObj);
	        
			if (nMessageCode == MESSAGE_SHOW_PROGRESS_PERCENT) {
				Log.i(TAG, "MESSAGE_SHOW_PROGRESS_PERCENT");
				
				// Displayed progress is capped at 99 until the done message sets 100: 45 shows
				// 45%, 120 shows 99%.
				pgWorking.setProgress(nProgress_Percent >= 99 ? 99 : nProgress_Percent);
				textWorkingPercent.setText("" + (nProgress_Percent < 99 ? nProgress_Percent : 99) + "%");
			}
			else if (nMessageCode == MESSAGE_UPDATE_PROGRESS_DONE) {
				Log.i(TAG, "MESSAGE_UPDATE_PROGRESS_DONE");

				pgWorking.setProgress(100);
				textWorkingPercent.setText("100%");
			}
			
			else if (nMessageCode == MESSAGE_SHOW_PAGE_RESULT) {	// arg1 = result
				Log.i(TAG, "MESSAGE_SHOW_PAGE_RESULT");
				
				// arg1 carries the result code passed on to show_page.
				show_page(PAGE_29_WIFI__RESULT, msg.arg1);
			}

			// 連上 Wifi
			else if (nMessageCode == MESSAGE_WIFI_CONNECTED) {
				// Connectivity messages are only logged; they do not change the page.
				Log.i(TAG, "MESSAGE_WIFI_CONNECTED");   
			}
			else if (nMessageCode == MESSAGE_WIFI_DISCONNECTED) {
				Log.i(TAG, "MESSAGE_WIFI_DISCONNECTED");   
			}
			
			else if (nMessageCode == MESSAGE_SMART_CONFIG__ONE_MORE_DOT) {
				Log.i(TAG, "MESSAGE_SMART_CONFIG__ONE_MORE_DOT");   
				
				// Appends one dot to the current message text per message.
				textMessage.setText(textMessage.getText().toString() + ".");   
			}
			else if (nMessageCode == MESSAGE_SMART_CONFIG__OK) {
				Log.i(TAG, "MESSAGE_SMART_CONFIG__OK");

				// EspTouch reported a device, so success is shown; the DONE state this sets turns
				// the following END message into a no-op.
				show_page(PAGE_29_WIFI__RESULT, STATE_DONE);
			}
			else if (nMessageCode == MESSAGE_SMART_CONFIG__END) {
				// END arrives after every smart-config run, including successful and canceled
				// ones.
				Log.i(TAG, "MESSAGE_SMART_CONFIG__END");

				// 如果是按 Cancel 結束的果，state = STATE_CANCELLED
				if (state == STATE_DO_SMART_CONFIG) {
					show_page(PAGE_29_WIFI__RESULT, STATE_DO_SMART_CONFIG);
				}
			}
			else if (nMessageCode == Common.MESSAGE_RECEIVE_PAIRING_ADD3_OK) {
				Log.i(TAG, "MESSAGE_RECEIVE_PAIRING_ADD3_OK");   

				// Only the flag is set here; the NB-IoT wait loop sees it within 500 ms and posts
				// the OK message that changes the page.
				m_bReceived_PairingResult = true;
			}
			else if (nMessageCode == Common.MESSAGE_RECEIVE_PAIRING_ADD3_NG) {
				Log.i(TAG, "MESSAGE_RECEIVE_PAIRING_ADD3_NG");   
				
				// NG changes the page at once and sets state, so the wait loop later ends without
				// posting a timeout.
				show_page(PAGE_19_NBIOT__RESULT, STATE_FAILED__NBIOT_CONFIG__NG);
			}

			else if (nMessageCode == MESSAGE_NBIOT_PAIRING_OK) {
				Log.i(TAG, "MESSAGE_NBIOT_PAIRING_OK");   
				
				show_page(PAGE_19_NBIOT__RESULT, STATE_DONE);
			}
			else if (nMessageCode == MESSAGE_NBIOT_PAIRING_TIMEOUT) {
				show_page(PAGE_19_NBIOT__RESULT, STATE_FAILED__NBIOT_CONFIG__TIMEOUT);
			}
			else if (nMessageCode == MESSAGE_NBIOT_PAIRING_CANNOT_CONNECT) {
				show_page(PAGE_19_NBIOT__RESULT, STATE_FAILED__NBIOT_CONFIG__CAN_NOT_CONNECT);
			}
		}
	};
	
	// .................................................................
	private IEsptouchListener listener_EspTouch = new IEsptouchListener() {
		// Called by the EspTouch task on its own thread for a device result, so it only posts to
		// the handler.
		@Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
			Log.i(TAG, result.getBssid() + " is connected to the wifi");
			
			handler_general.sendEmptyMessage(MESSAGE_SMART_CONFIG__OK);
		}
	};
	
	/**
	 * The running task is set by the smart-config worker thread and read by cancel_smart_config on
	 * the main thread, hence volatile; it keeps the last task after that task ends.
	 */
	private volatile IEsptouchTask mEsptouchTask = null;
	// .................................................................

}
