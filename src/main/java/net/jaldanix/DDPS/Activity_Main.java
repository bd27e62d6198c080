/*
 * Shows gateways and the devices under them as rows of the shared Common.g_lstItem_Control list
 * that Adapter_Control draws, and keeps those rows in step with text lines received over a TCP
 * client. Almost all work goes through handler_general: the configuration dialog posts to it, the
 * bound MyService and the adapter are handed it, and its branches sign in, parse DATA and ACTION
 * lines, set device and gateway flags and call notifyDataSetChanged. A gateway row's low, order
 * and offline flags are worked out from the device rows that carry the same gateway MAC. onResume
 * starts and binds the service, and onDestroy stops it or leaves it running depending on the
 * always-receive setting. parse_pairing_list turns a pairing list into gateway rows and then asks
 * the server for each gateway's quantities.
 */
package net.jaldanix.DDPS;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The lists this activity edits are static fields of Common, so they outlive any one instance;
 * they are cleared explicitly on TCP connect and after returning from the device wizard, never on
 * destroy.
 */
public class Activity_Main extends Activity {
	
	/**
	 * Positions of items inside the inflated R.menu.main, passed to getItem(index) to hide them,
	 * so they must match the item order in that menu resource; menu clicks themselves are told
	 * apart by item id, not by these positions.
	 */
	final static int MENU_TEST1					= 0;     
	final static int MENU_CHANGE_EVENT_MESSAGE	= 1;
	final static int MENU_ALWAYS_RECEIVE_EVENT	= 2;
	final static int MENU_ABOUT			 		= 3;
	final static int DEFAULT_THRESHOLD			= 4;
	
	private static String TAG = "Main";

	/**
	 * Registered in start_service and unregistered in stop_service or onDestroy; an unregister
	 * without a matching register throws, which those callers catch and log.
	 */
	private final MyReceiver my_receiver = new MyReceiver();	
	
	/**
	 * On this code handler_general sets linearBack's background to color 0.
	 */
	public static final int MESSAGE_RESET_BACK_BUTTON = 9001;

	TextView lblAppName, lblNameServer;
	
	ImageView ivStatus, ivIcon;
	ProgressBar pgRunning;
	WifiManager wifiManager;
	
	ImageButton btnMenu, btnAdd, btn_refresh;
	
	/**
	 * The phone's own MAC from Common.read_mac with the colons removed; it is the sender field of
	 * every command built here and is compared with the addressee field of incoming PAIRING_ADD3
	 * and QUERY_PAIRING_LIST lines.
	 */
	String strMyMac;
	
	PopupMenu m_menu;
	
	int screenWidth = 0;
	
	/**
	 * While false, every received line is only checked for a sign-in result and all data lines are
	 * dropped; a SIGNIN reply sets it and TCP_DISCONNECTED clears it again.
	 */
	boolean bTcpClient_login_OK = false;

	LinearLayout linearBack;
	
	/**
	 * Set when the Add button opens the device wizard; the next onResume consumes it and rebuilds
	 * the list from scratch instead of running the normal startup path.
	 */
	boolean bJust_Go_SDW = false;
	
	private Adapter_Control m_adapterControl;
	private ListView m_lv_Control;
	private ListView m_lv_Schedule;
	
	private float m_fx0;
	
	/**
	 * onResume overwrites this with one fifth of the screen width in pixels, for example 216 on a
	 * screen 1080 pixels wide.
	 */
	int threshold_W = 80;
	int nMaxNode = -1;
	
	int nSession_LoadControl = 0;

	// ======================
	// service
	// ======================
	private ServiceConnection serviceConnection_mine = new ServiceConnection()
	{
		// Publishes the service in Common.g_my_service, hands it handler_general and calls its
		// disable_control; the cast only works when the binder is a MyService.thisBinder,
		// otherwise a ClassCastException is thrown here.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			Log.i(TAG, "onServiceConnected() ");
			
			Common.g_my_service = ((MyService.thisBinder)binder).getService();
			Common.g_my_service.set_handler_main(handler_general);
			
			Common.g_my_service.disable_control();
		
		}

		// Clearing the reference makes stop_service and onDestroy skip their calls on the service
		// instead of using a dead one.
		public void onServiceDisconnected(ComponentName name)
		{
			Log.i(TAG, "onServiceDisconnected()");
			Common.g_my_service = null;			
		}
	};


		
	/**
	 * One listener serves several views and picks the branch by comparing the clicked view with
	 * the stored fields, so a view must be looked up in onCreate before its click can match.
	 */
	private View.OnClickListener ClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if ( v == ivIcon ){
				// no action for the icon

			}else if ( v == btnAdd ){
				Log.i(TAG, "Add");

				// bJust_Go_SDW is set after the wizard is started; when the wizard closes,
				// onResume runs again on this activity and sees the flag.
				Intent intent = new Intent(Activity_Main.this, Activity_SettingsDeviceWizard.class);
				startActivity(intent);
				bJust_Go_SDW = true;
				
			}else if ( v == linearBack ){
				// Opens the search screen on each tap; nothing is passed to it.
				startActivity(new Intent(Activity_Main.this, Activity_Search.class));

			}else if ( v == btn_refresh ){
				// refresh button is hidden and has no action
				
			}else if( v == btnMenu ) {
				
				
				// A fresh PopupMenu is built on every press, so the hidden items, icons and
				// listener have to be applied each time before show.
				m_menu = new PopupMenu(Activity_Main.this, v);
				MenuInflater inflater = m_menu.getMenuInflater();
				inflater.inflate(R.menu.main, m_menu.getMenu());
				
				// hide the unused items
				m_menu.getMenu().getItem(MENU_TEST1).setVisible(false);
				m_menu.getMenu().getItem(MENU_ALWAYS_RECEIVE_EVENT).setVisible(false);
				m_menu.getMenu().getItem(MENU_CHANGE_EVENT_MESSAGE).setVisible(false);
				
				// Done through reflection; when it fails the error is logged and the menu still
				// shows, only without icons.
				setForceShowIcon(m_menu);
				m_menu.setOnMenuItemClickListener(listener_menu);
				m_menu.show();
			}
		}
	};
	
    
    /**
     * Returns true for every item, so the click counts as handled even for ids that match no
     * branch.
     */
    private PopupMenu.OnMenuItemClickListener listener_menu = new PopupMenu.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            int id = item.getItemId();
            
            if( id == R.id.menu_about ){
        		show_info();
            	
        	}else if ( id == R.id.menu_always_receive_event ){
        		// The toggled flag is saved right away; onDestroy reads it to decide whether the
        		// service is stopped or left running.
        		Common.g_bAlwaysReceiveEvent = !Common.g_bAlwaysReceiveEvent;
        		item.setChecked(Common.g_bAlwaysReceiveEvent);
        		Common.save_alwaysReceiveEvent(Activity_Main.this, Common.g_bAlwaysReceiveEvent);
        	}
        	
            return true;
        }

    };
		

	
	/**
	 * Times in milliseconds of the last three taps on the about text, shifted left on each tap;
	 * all start at 0, so the first two taps can never span less than two seconds.
	 */
	private long m_lClick1 = 0;
	private long m_lClick2 = 0;
	private long m_lClick3 = 0;

	
	// ======================
	//   general handler
	// ======================
	public Handler handler_general = new Handler()
	{
		// The handler is created as a field initialiser on the main thread, so it binds to the
		// main looper and every branch here runs on that thread, where views and the adapter may
		// be touched.
		public void handleMessage(Message msg)
		{
			int msg_what = msg.what;
			// obj is cast to String; a null obj becomes an empty string so the split calls below
			// never see null.
			String msg_obj = (msg.obj == null) ? "" : (String) msg.obj;
			
			Log.i(TAG, "handler_general, received : what=" + msg_what + ", obj=" + msg_obj);
			
			if( msg_what == MESSAGE_RESET_BACK_BUTTON ){
				Log.i(TAG, "MESSAGE_RESET_BACK_BUTTON");
				linearBack.setBackgroundColor(0);
				
			}else if ( msg_what == Common.MESSAGE_REFRESH_CONTROL ){
				Log.i(TAG, "MESSAGE_REFRESH_CONTROL");
				Activity_Main.this.m_adapterControl.notifyDataSetChanged();
				
			}else if ( msg_what == Common.MESSAGE_ENABLE_CONTROL ){
				Log.i(TAG, "MESSAGE_ENABLE_CONTROL");
				enable_control();
			
			}else if ( msg_what == Common.MESSAGE_GREY_WAITING ){
				Log.i(TAG, "MESSAGE_GREY_WAITING");
				// Unlike the other status messages this one leaves the progress bar as it is.
				ivStatus.setImageResource(R.drawable.ic_grey_waiting);
				ivStatus.setVisibility(View.VISIBLE);	
				
			}else if ( msg_what == Common.MESSAGE_BLUE_OK ){
				Log.i(TAG, "MESSAGE_BLUE_OK");
				ivStatus.setImageResource(R.drawable.ic_blue_ok);
				ivStatus.setVisibility(View.VISIBLE);
				pgRunning.setVisibility(View.GONE);
				
			}else if ( msg_what == Common.MESSAGE_RED_QUESTION ){
				Log.i(TAG, "MESSAGE_RED_QUESTION");
				ivStatus.setImageResource(R.drawable.ic_red_question);
				ivStatus.setVisibility(View.VISIBLE);
				pgRunning.setVisibility(View.GONE);
				
			}else if ( msg_what == Common.MESSAGE_GREY_NA ){
				Log.i(TAG, "MESSAGE_GREY_NA");
				ivStatus.setImageResource(R.drawable.ic_radio_button_unchecked_dgrey_24dp);
				ivStatus.setVisibility(View.VISIBLE);
				pgRunning.setVisibility(View.GONE);
			
			}else if ( msg_what == Common.CONTROL_GW_EXPAND_OR_SHRINK ){
				// gateway expand / collapse
				int pos = msg.arg1;
				
				// arg1 is a row index into g_lstItem_Control; the old state is read first so
				// children get the gateway's new value rather than each being toggled, e.g.
				// expanded true makes the gateway and every device with its MAC false, which also
				// brings mixed children into one state.
				boolean bExpand = Common.g_lstItem_Control.get(pos).getButtonGwExpand();
				String strParentMac = Common.g_lstItem_Control.get(pos).getMacGw();		
				
				Common.g_lstItem_Control.get(pos).setButtonGwExpand(! bExpand);	 // invert 
				
				// set all devices under this gateway have the same expand state
				for( int i = 0; i < Common.g_lstItem_Control.size(); ++i ){
					if ( Common.g_lstItem_Control.get(i).getType() == Item_Control.ITEM_TYPE_DEV
							&& Common.g_lstItem_Control.get(i).getMacGw().equals(strParentMac) ){
						Common.g_lstItem_Control.get(i).setButtonGwExpand(! bExpand);
					}
				}				
				
				m_adapterControl.notifyDataSetChanged();
			
			}else if ( msg_what == Common.CONTROL_DEV_MORE ){
				// device menu
				int pos = msg.arg1;
				// set all ButtonDevMore to false
				for( int i = 0; i < Common.g_lstItem_Control.size(); ++i )
					Common.g_lstItem_Control.get(i).setButtonDevMore(false);
				// After the reset loop only row arg1 carries the flag, so at most one device shows
				// its extra buttons at a time.
				Common.g_lstItem_Control.get(pos).setButtonDevMore(true);
				
				m_adapterControl.notifyDataSetChanged();

			}else if ( msg_what == Common.CONTROL_CONFIG_DEVICE ){
				// pop up a device configuration dialog
				
				final int deviceIndex = msg.arg1;
				// arg1 is the row index; the dialog fields are filled from that row's current name
				// and threshold.
				Item_Control item = Common.g_lstItem_Control.get(deviceIndex);
				
				// ====================
				//   dialog_device
				// ====================
				final View dialogView = View.inflate(Activity_Main.this, R.layout.dialog_device, null);
				
				//
				// set values as current setting
				//
				final EditText textDeviceName = (EditText) dialogView.findViewById(R.id.textDeviceName);
				textDeviceName.setText(item.getName());
				
				final EditText textThreshold = (EditText) dialogView.findViewById(R.id.textThreshold);
				textThreshold.setText("" + item.getTh());
				
				// instantiate and view dialogue box
				AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Main.this);
				
				builder.setTitle("Config Device");
				builder.setView(dialogView);
		
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int which) 
	                {
						// The OK click posts MESSAGE_CONFIG_DEVICE rather than acting directly, so
						// parsing, sending and the list update all happen in that handler branch;
						// the row index travels in arg1.
						Message msg = new Message();
						msg.what = Common.MESSAGE_CONFIG_DEVICE;
						msg.arg1 = deviceIndex;
						
						// Joined as name;threshold, e.g. "Kitchen;12"; a name that itself contains
						// a semicolon shifts the threshold out of the second field and the change
						// is then dropped.
						msg.obj = textDeviceName.getText().toString() + ";" + textThreshold.getText().toString();
						
						handler_general.sendMessage(msg);
						
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						// The keyboard is hidden with the dialog view's window token because the
						// dialog, not the activity, holds focus while it is open.
						imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);					
	                }
	            }); 
		
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{	            
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);					
	                }
	            }); 

				builder.show();
				
			}else if ( msg_what == Common.MESSAGE_CONFIG_DEVICE ){
				Log.i(TAG, "MESSAGE_CONFIG_DEVICE");
				int deviceIndex = msg.arg1;
				
				// Examples: "Kitchen;12" gives name Kitchen and 12; "Kitchen;" splits to one
				// field, parts[1] throws and nTh stays -1; "Kitchen;abc" fails parseInt and also
				// leaves -1.
				String[] parts = msg_obj.split(";");
				String strDevName = "";
				int nTh = -1;
				
				try{
					strDevName = parts[0];
					nTh = Integer.parseInt(parts[1]);
				}catch ( Exception e ){
				}
				
				Log.i(TAG, "name=" + strDevName + ", th=" + nTh);
				
				// Any threshold below zero, including the -1 left by a parse failure, skips both
				// the command and the local change.
				if ( nTh >= 0 ){
					// The command names the sender, then gateway and device MAC, name and
					// threshold as key=value pairs joined by tildes.
					String strCmd = "DPS;CONFIG;DEVICE;" + strMyMac + ";"
							+ "MACGW=" + Common.g_lstItem_Control.get(deviceIndex).getMacGw() + "~"
							+ "MACDEV=" + Common.g_lstItem_Control.get(deviceIndex).getMacDev() + "~"
							+ "NAME=" + strDevName + "~"
							+ "TH=" + nTh;
					
					// Without a TCP client the row below is still changed locally, but nothing
					// reaches the server.
					if ( Common.class_TcpClient != null )
						Common.class_TcpClient.sendMessage(strCmd);
					
					Item_Control item = Common.g_lstItem_Control.get(deviceIndex);
					
					item.setButtonDevMore(false);
					item.setName(strDevName);
					item.setTh(nTh);
					// The low flag is recomputed from the row's stored quantity and the new
					// threshold, e.g. quantity "LE.3" with threshold 5 becomes low, with threshold
					// 2 normal.
					item.setStatusDevLow(isLow(item.getQty(), nTh) ? Item_Control.STATUS_DEVLOW_LOW : Item_Control.STATUS_DEVLOW_NORMAL);

					
					// 上限值更新後，Gateway 也重新更新 low 狀態
					String strMacGw = item.getMacGw();
					int gw_idx = Common.find_Item_Control_gw(strMacGw);					
					
					// stays true while no device under this gateway is low
					boolean bNoneLow_new = true;
					
					// Every device of the gateway is tested with its own threshold, so a change on
					// one device can clear the gateway flag only when no sibling is low either.
					for( int i = 0; i < Common.g_lstItem_Control.size(); ++i ){
						// find the children under this gateway
						Item_Control itemAll = Common.g_lstItem_Control.get(i);
						
						if ( itemAll.getType() == Item_Control.ITEM_TYPE_DEV 
								&& itemAll.getMacGw().equals(strMacGw)
								&& isLow(itemAll.getQty(), itemAll.getTh()) ){
							bNoneLow_new = false;
							break;
						}
					}					
					
					Common.g_lstItem_Control.get(gw_idx).setStatusGwLow(bNoneLow_new ? Item_Control.STATUS_GWLOW_NORMAL : Item_Control.STATUS_GWLOW_SOMELOW);					
				
					m_adapterControl.notifyDataSetChanged();	
				}
				
			}else if ( msg_what == Common.CONTROL_DISMISS_ORDER_NOTIFICATION ){
				Log.i(TAG, "CONTROL_DISMISS_ORDER_NOTIFICATION");
				int deviceIndex = msg.arg1;
				
				// Clears this device's order flag and its open menu before the gateway flag is
				// recomputed from all of its devices.
				Common.g_lstItem_Control.get(deviceIndex).setStatusDevOrder(Item_Control.STATUS_DEVORDER_NORMAL);
				Common.g_lstItem_Control.get(deviceIndex).setButtonDevMore(false);
				
				// gateway should be rebuilt depend on children below
				String strGwMac = Common.g_lstItem_Control.get(deviceIndex).getMacGw();
				
				int idx = Common.find_Item_Control_gw(strGwMac);
				
				boolean bHasOrder_new = false;
				
				for( int i = 0; i < Common.g_lstItem_Control.size(); ++i ){
					// find the children under this gateway
					Item_Control item = Common.g_lstItem_Control.get(i);
					
					if ( item.getType() == Item_Control.ITEM_TYPE_DEV 
							&& item.getMacGw().equals(strGwMac)
							&& item.getStatusDevOrder() == Item_Control.STATUS_DEVORDER_ORDER ){
						
						bHasOrder_new = true;
						
						break;
					}
				}
				
				// The gateway stays SOMEORDER while any other device under it still has an order,
				// and returns to NORMAL once the last one is dismissed.
				Common.g_lstItem_Control.get(idx).setStatusGwOrder(bHasOrder_new ? Item_Control.STATUS_GWORDER_SOMEORDER : Item_Control.STATUS_GWORDER_NORMAL);
				m_adapterControl.notifyDataSetChanged();		
			
				
				// ==================================================================================
				// send to others in the same network, so that other clients can update their data.
				// ==================================================================================
				if ( Common.class_TcpClient != null ){
					// Sent as gateway MAC and device MAC joined by a comma after the sender MAC.
					String strCmd = "DPS;CONTROL;DISMISS_ORDER;" + strMyMac + ";" + strGwMac + "," + Common.g_lstItem_Control.get(deviceIndex).getMacDev();
					Common.class_TcpClient.sendMessage(strCmd);
				}
				
			}else if ( msg_what == Common.MESSAGE_CHECK_TIMEOUT ){
				Log.i(TAG, "MESSAGE_CHECK_TIMEOUT");
				
				// Each row's age in seconds is now minus its last-update time, e.g. now 1,000,000
				// ms and last update 400,000 ms give 600 s, which is compared with
				// Common.TIMEOUT_DEVICE.
				long time_now_ms = System.currentTimeMillis();
				
				long delta_ss = 0;
				Item_Control item;
				boolean bChanged = false;
				
				for ( int i = 0; i < Common.g_lstItem_Control.size(); ++i ){
					item = Common.g_lstItem_Control.get(i);
					
					delta_ss = (time_now_ms - item.getTime_lastUpdated()) / 1000;
					
					if ( item.getType() == Item_Control.ITEM_TYPE_DEV ){
						Log.i(TAG, i + ", dev name=" + item.getName() + ", time delta=" + delta_ss);
						
						if ( delta_ss > Common.TIMEOUT_DEVICE ){
							Log.i(TAG, "  -- timeout");
							
							// update only if not yet marked offline
							if ( item.getStatusDev() == Item_Control.STATUS_DEV_NORMAL ){
								// This branch only moves rows from normal to offline; bringing
								// them back is left to the DATA lines below.
								item.setStatusDev(Item_Control.STATUS_DEV_OFFLINE);
								
								// The parent gateway is looked up by the device's gateway MAC;
								// when no gateway row exists only the device itself changes.
								int idx_gw = Common.find_Item_Control_gw(item.getMacGw());
								if ( idx_gw != -1 )
									Common.g_lstItem_Control.get(idx_gw).setStatusGwDev(Item_Control.STATUS_GWDEV_SOMEOFFLINE);
								
								bChanged = true;
							}
						}
						
					}else if ( item.getType() == Item_Control.ITEM_TYPE_GW ){
						Log.i(TAG, i + ", gw name=" + item.getName() + ", time delta=" + delta_ss);
						
						if ( delta_ss > Common.TIMEOUT_DEVICE ){
							Log.i(TAG, "  -- timeout");
							
							// update only if not yet marked offline
							if ( item.getStatusGw() == Item_Control.STATUS_GW_NORMAL ){
								item.setStatusGw(Item_Control.STATUS_GW_OFFLINE);
								
								bChanged = true;
							}
						}
					}
				}
				
				// The list is redrawn only when at least one row changed state, so a periodic
				// check with nothing new does no layout work.
				if ( bChanged )
					m_adapterControl.notifyDataSetChanged();

				
				
			}else if ( msg_what == Common.CONTROL_TO_SEND ){
				Log.i(TAG, "CONTROL_TO_SEND");
				
			}else if (msg_what == Common.TCP_CONNECTED) {
				Log.i(TAG, "TCP_CONNECTED");
				
				
				// Both lists are emptied before signing in, so the pairing list in the sign-in
				// reply rebuilds the rows from nothing.
				Common.g_lstPaired_Client.clear();
				Common.g_lstItem_Control.clear();
								
				String strRequest = "DPS;SIGNIN;APP;" + strMyMac;		
				
				if ( Common.class_TcpClient != null ){
					Common.class_TcpClient.sendMessage(strRequest);
				}				
				
			}else if ( msg_what == Common.TCP_DISCONNECTED ){
				Log.i(TAG, "TCP_DISCONNECTED");
				
				// The grey status is posted back to this handler rather than set directly;
				// clearing the login flag makes the next received lines count as sign-in replies
				// again.
				handler_general.sendEmptyMessage(Common.MESSAGE_GREY_WAITING);			
				
				bTcpClient_login_OK = false;
				
			}else if ( msg_what == Common.TCP_TO_CONNECT ){
				Log.i(TAG, "TCP_TO_CONNECT");
				
			}else if ( msg_what == Common.TCP_SEND_FAILED ){
				Log.i(TAG, "TCP_SEND_FAILED");
				
				// The client is stopped and dropped; every send in this class checks for null, so
				// later commands are skipped until a new client is set in Common.
				if ( Common.class_TcpClient != null  ) {
					Common.class_TcpClient.stopClient();
					Common.class_TcpClient = null;
				}
				
			}else if ( msg_what == Common.TCP_RECEIVED ){
				Log.i(TAG, "TCP_RECEIVED");
				
				// One message can hold several CRLF-separated lines, handled in order; a SIGNIN
				// line sets the login flag, so the lines after it in the same message already go
				// to the data branch.
				String[] protocols = msg_obj.split("\r\n");
				String[] parts;
				
				for ( int j = 0; j < protocols.length; ++j ){

					if ( bTcpClient_login_OK == false ){
						
						parts = protocols[j].split(";");
			
						// The pairing list is taken from the fifth field; when it is missing the
						// catch leaves it empty, parse_pairing_list then finds no usable entry and
						// the rows stay empty.
						if ( parts.length > 1 && parts[1].equals("SIGNIN") ){
							Log.i(TAG, "  -- SIGNOK!");
							
							bTcpClient_login_OK = true;
							
							String mac_dev_gw_list = "";
							
							try{
								mac_dev_gw_list = parts[4];
							}catch ( Exception e ){

							}
							
							// parse_pairing_list clears the paired list itself as well; the
							// gateway rows it adds are appended to the control list, which
							// TCP_CONNECTED emptied before sign-in.
							Common.g_lstPaired_Client.clear();
							parse_pairing_list(mac_dev_gw_list);
							
							m_adapterControl.notifyDataSetChanged();
							
							handler_general.sendEmptyMessage(Common.MESSAGE_BLUE_OK);
							
						}else if ( parts[0].equals("SIGNNG") ){
							Log.i(TAG, "  -- SIGNNG");
							
							Common.class_TcpClient.stopClient();
							Common.class_TcpClient = null;

						}else{
							
							Log.i(TAG, "  -- not login, bypass");					
						}

					}else{
						
						// Fields are read by position after the leading one; assignment stops at
						// the first missing index, so "DPS;DATA;ALIVE;mac" fills data, action and
						// addressee but leaves the payload empty.
						parts = protocols[j].split(";");
						String otData = "";
						String otAction = "";
						String otMacTo = "";
						String otPayload = "";
						
						try{
							otData = parts[1];
							otAction = parts[2];
							otMacTo = parts[3];
							otPayload = parts[4];
						}catch ( Exception e ){}

						// =====================================
						//   DATA;PAIRED
						// =====================================
						if ( otData.equals("DATA") && otAction.equals("PAIRED") ){
							Log.i(TAG, "DATA/PAIRED");
						
							// Handled exactly like the pairing list of a sign-in reply.
							Common.g_lstPaired_Client.clear();
							
							parse_pairing_list(otPayload);	

							m_adapterControl.notifyDataSetChanged();		
	
							handler_general.sendEmptyMessage(Common.MESSAGE_BLUE_OK);
							
						// =====================================
						//   DATA;QTY
						// =====================================
						// payload: macGw,macDev=name~status~qty~th~lut,macDev=...
						}else if ( otData.equals("DATA") && otAction.equals("QTY") ){
							Log.i(TAG, "DATA/QTY");
							
							// The first comma field is the gateway MAC and each later field one
							// device entry, so the loop below starts at index one.
							String[] gateways = otPayload.split(",");
							
							String macGw = "";
							
							try{
								macGw = gateways[0];
							}catch (Exception e ){}
							
							Log.i(TAG, "macGw=" + macGw);
							
							// macGw下面有連結，則逐一整理 status, name, th, lut
							if ( macGw.equals("") == false ){
								
								for( int k = 1; k < gateways.length; ++k ){
									String macDev = "";
									String strDevInfo = "";
									String strName = "";
									String strStatus = "";
									String strQty = "";
									long time_last_update = 0;
									// Defaults kept when an entry is short: no name, status or
									// quantity, threshold -1 and last update 0.
									int threshold = -1;
									
									// An entry without an equals sign leaves the info empty, so
									// the quantity stays empty and the device is skipped below.
									parts = gateways[k].split("=");
									
									try{
										macDev = parts[0];
										strDevInfo = parts[1];
									}catch (Exception e ){}

									if ( strDevInfo.equals("") == false ){							
										String[] status = strDevInfo.split("~");
										
										// Fields are read in order and the first failure stops the
										// rest, e.g. "Tank~RQ~LE.3~x~500" keeps name, status and
										// quantity but threshold stays -1 and last update 0.
										try{
											strName = status[0];
											strStatus = status[1];
											strQty = status[2];
											threshold = Integer.parseInt(status[3]);
											time_last_update = Long.parseLong(status[4]);
										}catch (Exception e ){}
									}
									
									Log.i(TAG, "macDev=" + macDev + ", name=" + strName + ", status1=" + strStatus + ", qty=" + strQty + ", th=" + threshold + ", lut=" + time_last_update);
									
									// 這裡整理 Device 連結狀態
									if ( macDev.equals("") == false && strQty.equals("") == false ){
										boolean bAtLeastOneLow = false;
										long now = System.currentTimeMillis();
										
										// only the first gateway with this mac is updated
										for( int i = 0; i < Common.g_lstItem_Control.size(); ++i ){
											Item_Control item = Common.g_lstItem_Control.get(i);
											
											if ( item.getType() == Item_Control.ITEM_TYPE_GW
													&& item.getMacGw().equals(macGw) ){
												
												// Device rows are found by device MAC anywhere in
												// the list, not only under this gateway.
												int idx = Common.find_Item_Control_dev(macDev);
												
												if ( idx == -1 ){
													// A new device is inserted right after its gateway
													// row, so later ones sit above earlier ones: [A]
													// becomes [A, d1] and then [A, d2, d1]; it starts
													// with status NONE, so without a last-update time
													// the order and low block below skips it.
													Common.g_lstItem_Control.add(i+1, new Item_Control(Item_Control.ITEM_TYPE_DEV, strName, macGw, macDev, "", "", Item_Control.STATUS_DEV_NONE, strQty, threshold,
															Item_Control.STATUS_DEVORDER_NORMAL, Item_Control.STATUS_DEVLOW_NORMAL));
													idx = Common.find_Item_Control_dev(macDev);
													Log.i(TAG, "(added)");
												}else{
													// An existing row takes the new name, quantity and
													// threshold, including the -1 left when the
													// threshold did not parse.
													Common.g_lstItem_Control.get(idx).setName(strName);
													Common.g_lstItem_Control.get(idx).setQty(strQty);
													Common.g_lstItem_Control.get(idx).setTh(threshold);
												}
												
												if ( idx != -1 ){
													Item_Control itemChild = Common.g_lstItem_Control.get(idx);
													
													if ( time_last_update > 0 ){
														// 如果有 lut，則 parent 和 child 更新之
														itemChild.setTime_lastUpdated(time_last_update);
														// Example: now 1,000,000 ms and last update 700,000
														// ms give 300 s; above Common.TIMEOUT_DEVICE the
														// device goes offline and its gateway gets
														// SOMEOFFLINE.
														long timeout_ss = (now - time_last_update) / 1000;
														
														if ( timeout_ss > Common.TIMEOUT_DEVICE ){
															itemChild.setStatusDev(Item_Control.STATUS_DEV_OFFLINE);
															item.setStatusGwDev(Item_Control.STATUS_GWDEV_SOMEOFFLINE);
															
															Log.i(TAG, "(offline), delta=" + timeout_ss + "s > " + Common.TIMEOUT_DEVICE + "s");
														}else{
															itemChild.setStatusDev(Item_Control.STATUS_DEV_NORMAL);
															
															Log.i(TAG, "(normal), delta=" + timeout_ss + "s < " + Common.TIMEOUT_DEVICE + "s");
														}
													}else{
														// 如果沒有 lut，則不處理 parent 與 child
														Log.i(TAG, "(no lut)");
													}
													
													// Order and low flags are set only for an online
													// device; status RQ means an order, any other status
													// clears it.
													if ( itemChild.getStatusDev() == Item_Control.STATUS_DEV_NORMAL ){
														itemChild.setStatusDevOrder(strStatus.equals("RQ") ? Item_Control.STATUS_DEVORDER_ORDER : Item_Control.STATUS_DEVORDER_NORMAL);
														
														if ( isLow(strQty, threshold) ){
															// Here the gateway's low and order flags are only
															// raised; lowering the low flag is left to the
															// recomputation after the loop.
															item.setStatusGwLow(Item_Control.STATUS_GWLOW_SOMELOW);	
															itemChild.setStatusDevLow(Item_Control.STATUS_DEVLOW_LOW);															
															bAtLeastOneLow = true;
														}else
															itemChild.setStatusDevLow(Item_Control.STATUS_DEVLOW_NORMAL);
																															
														if ( strStatus.equals("RQ") )
															item.setStatusGwOrder(Item_Control.STATUS_GWORDER_SOMEORDER);																		
													}
												}
												
												break;
											}	// end of if item type == gateway
										}	// end of for all controls
										
										// After the row update the gateway's low flag is
										// recomputed from its online devices' stored low flags,
										// unless this entry already raised it, and its offline
										// flag from all of its devices.
										int gw_idx_new = Common.find_Item_Control_gw(macGw);
										
										if ( gw_idx_new != -1 ){
										
											if ( bAtLeastOneLow == false ){											
												for( int i = 0; i < Common.g_lstItem_Control.size(); ++i ){
													// find the children under this gateway
													Item_Control itemAll = Common.g_lstItem_Control.get(i);
													
													if ( itemAll.getType() == Item_Control.ITEM_TYPE_DEV 
															&& itemAll.getMacGw().equals(macGw) 
															&& itemAll.getStatusDev() == Item_Control.STATUS_DEV_NORMAL 
															&& itemAll.getStatusDevLow() == Item_Control.STATUS_DEVLOW_LOW){
														
														bAtLeastOneLow = true;
														
														break;
													}
												}
												
												Common.g_lstItem_Control.get( gw_idx_new ).setStatusGwLow(bAtLeastOneLow ? Item_Control.STATUS_GWLOW_SOMELOW : Item_Control.STATUS_GWLOW_NORMAL);				
											}
											
											// gateway is marked when at least one child is offline
											boolean bAnyOffline = false;
											
											for( int i = 0; i < Common.g_lstItem_Control.size(); ++i ){
												Item_Control child = Common.g_lstItem_Control.get(i);
												
												if ( child.getType() == Item_Control.ITEM_TYPE_DEV
														&& child.getMacGw().equals(macGw)
														&& child.getStatusDev() == Item_Control.STATUS_DEV_OFFLINE ){
													bAnyOffline = true;
													break;
												}
											}
											
											Common.g_lstItem_Control.get(gw_idx_new ).setStatusGwDev(bAnyOffline ? Item_Control.STATUS_GWDEV_SOMEOFFLINE : Item_Control.STATUS_GWDEV_NORMAL);														
										}
									}
									
									// refresh
									m_adapterControl.notifyDataSetChanged();																			
								}							
							}
							
						// =====================================
						//   DATA;ALIVE
						// =====================================	
						// payload: macGw,macDev=qty~lut,macDev=qty~lut,...
						// without devices: macGw,NODEV=NOQTY~lut
						} else if ( otData.equals("DATA") && otAction.equals("ALIVE") ){
							Log.i(TAG, "DATA/ALIVE");
							
							// 更新GW下面連結的狀態，也順便將呼吸時間反映到 gateway 上面
							String[] devices = otPayload.split(",");
							
							String macGw = "";
							
							try{
								macGw = devices[0];
							}catch (Exception e ){}
							
							// The gateway index is looked up once before the loop; every gateway
							// update below is skipped when no gateway row matches.
							int gw_idx_new = Common.find_Item_Control_gw(macGw);
							
							// kept from the previous entry when an entry has no lut
							long time_last_update = 0;
							boolean bChanged = false;
							
							long now = System.currentTimeMillis();	
							
							for( int k = 1; k < devices.length; ++k ){								
								String macDev = "";
								String strQty = "";
								
								parts = devices[k].split("=");
								
								// The inner try keeps a missing time from discarding the quantity,
								// e.g. in "d1=LE.3~500,d2=LE.4" the second device reuses 500.
								try{
									macDev = parts[0];
									String[] status = parts[1].split("~");
									strQty = status[0];
									
									try{
										time_last_update = Long.parseLong(status[1]);
									}catch ( Exception e ){}
								}catch (Exception e ){}
								
								Log.i(TAG, "macgw=" + macGw + ", macdev=" + macDev + ", qty=" + strQty + ", lut=" + time_last_update);
								
								// A gateway reporting no devices marks all of its device rows
								// offline; the gateway status becomes NORMAL either way, and its
								// low and order flags are cleared.
								if ( macDev.equals("NODEV") && strQty.equals("NOQTY") ){
									
									boolean bHasDevice = false;
										
									// 如果沒有設備，則改成所有設備offline
									for( int i = 0; i < Common.g_lstItem_Control.size(); ++i ){
										Item_Control itemChild = Common.g_lstItem_Control.get(i);
										
										if ( itemChild.getType() == Item_Control.ITEM_TYPE_DEV
												&& itemChild.getMacGw().equals(macGw) ){
									
											itemChild.setStatusDev(Item_Control.STATUS_DEV_OFFLINE);	// gateway 的狀態是相關其底下device的狀態	
											
											bHasDevice = true;
										}
									}	
									
									long timeout_ss = (now - time_last_update) / 1000;
								
									if ( timeout_ss > Common.TIMEOUT_DEVICE ){
										Log.i(TAG, "(offline), delta=" + timeout_ss + "s > " + Common.TIMEOUT_DEVICE + "s");
										
										if(gw_idx_new != -1)
											Common.g_lstItem_Control.get(gw_idx_new).setStatusGw(Item_Control.STATUS_GW_NORMAL);
										
									}else{
										Log.i(TAG, "(normal), delta=" + timeout_ss + "s < " + Common.TIMEOUT_DEVICE + "s");
										
										if(gw_idx_new != -1){
											Common.g_lstItem_Control.get(gw_idx_new).setStatusGw(Item_Control.STATUS_GW_NORMAL);
											// With a recent time, the gateway shows SOMEOFFLINE if
											// it has any device rows, which were all just set
											// offline, and NORMAL if it has none.
											Common.g_lstItem_Control.get(gw_idx_new).setStatusGwDev(bHasDevice ? Item_Control.STATUS_GWDEV_SOMEOFFLINE : Item_Control.STATUS_GWDEV_NORMAL); 
										}
									}										
									
									if(gw_idx_new != -1){
										Common.g_lstItem_Control.get( gw_idx_new ).setStatusGwLow(Item_Control.STATUS_GWLOW_NORMAL);
										
										// 沒有連線，不會有 Order 事件
										Common.g_lstItem_Control.get( gw_idx_new ).setStatusGwOrder(Item_Control.STATUS_GWORDER_NORMAL);
									}

									bChanged = true;
									
								}else if ( macDev.equals("") == false && strQty.equals("") == false ){
									boolean bAtLeastOneLow = false;
										
									for( int i = 0; i < Common.g_lstItem_Control.size(); ++i ){
										Item_Control itemChild = Common.g_lstItem_Control.get(i);
										
										// The device is matched by its own MAC only, and only the
										// first matching row is updated.
										if ( itemChild.getType() == Item_Control.ITEM_TYPE_DEV
												&& itemChild.getMacDev().equals(macDev) ){
									
											// The quantity is stored even when no time came with
											// the entry.
											itemChild.setQty(strQty);
											
											// 1 = offline, 0 = normal, -1 = no lut
											int nLutState;
											
											if ( time_last_update > 0 ){
												// 如果有 lut，則 parent 和 child 更新之
												itemChild.setTime_lastUpdated(time_last_update);

												long timeout_ss = (now - time_last_update) / 1000;
												
												if ( timeout_ss > Common.TIMEOUT_DEVICE ){
													itemChild.setStatusDev(Item_Control.STATUS_DEV_OFFLINE);	// 如果失聯
													Log.i(TAG, "(offline), delta=" + timeout_ss + "s > " + Common.TIMEOUT_DEVICE + "s");
													if(gw_idx_new != -1)
														Common.g_lstItem_Control.get(gw_idx_new).setStatusGwDev(Item_Control.STATUS_GWDEV_SOMEOFFLINE);
													nLutState = 1;
												}else{
													itemChild.setStatusDev(Item_Control.STATUS_DEV_NORMAL);
													Log.i(TAG, "(normal), delta=" + timeout_ss + "s < " + Common.TIMEOUT_DEVICE + "s");
													// A fresh device also sets its gateway status back
													// to NORMAL, so one live device brings an offline
													// gateway back.
													if(gw_idx_new != -1)
														Common.g_lstItem_Control.get(gw_idx_new).setStatusGw(Item_Control.STATUS_GW_NORMAL);
													nLutState = 0;
												}
											}else{
												nLutState = -1;
											}
											
											// The low flag is set or cleared only when a fresh lut
											// marked the device online; otherwise it keeps its old
											// value.
											if ( isLow(strQty, itemChild.getTh()) && nLutState == 0 ){
												itemChild.setStatusDevLow(Item_Control.STATUS_DEVLOW_LOW);	// 設定為 dev low
												
												// 這個 dev low 會影響到 gateway low
												if(gw_idx_new != -1)
													Common.g_lstItem_Control.get( gw_idx_new ).setStatusGwLow(Item_Control.STATUS_GWLOW_SOMELOW);
												bAtLeastOneLow = true;
											}else if ( nLutState == 0 )
												itemChild.setStatusDevLow(Item_Control.STATUS_DEVLOW_NORMAL);
											
											bChanged = true;
											break;
										}
									}	// end of all devices
									
									// Unlike the QTY branch, this recomputation counts every
									// stored low flag under the gateway, offline devices included.
									if(gw_idx_new != -1){
										if ( bAtLeastOneLow == false ){
											for( int i = 0; i < Common.g_lstItem_Control.size(); ++i ){
												// find the children under this gateway
												Item_Control itemAll = Common.g_lstItem_Control.get(i);
												
												if ( itemAll.getType() == Item_Control.ITEM_TYPE_DEV 
														&& itemAll.getMacGw().equals(macGw) 
														&& itemAll.getStatusDevLow() == Item_Control.STATUS_DEVLOW_LOW){
													
													bAtLeastOneLow = true;
													
													break;
												}
											}
											
											Common.g_lstItem_Control.get(gw_idx_new).setStatusGwLow(bAtLeastOneLow ? Item_Control.STATUS_GWLOW_SOMELOW : Item_Control.STATUS_GWLOW_NORMAL);
										}
										
										boolean bAnyOffline = false;
										
										for( int i = 0; i < Common.g_lstItem_Control.size(); ++i ){
											// find the children under this gateway
											Item_Control itemAll = Common.g_lstItem_Control.get(i);
											
											if ( itemAll.getType() == Item_Control.ITEM_TYPE_DEV 
													&& itemAll.getMacGw().equals(macGw)
													&& itemAll.getStatusDev() == Item_Control.STATUS_DEV_OFFLINE){
												bAnyOffline = true;
												break;
											}
										}										
									
										Common.g_lstItem_Control.get(gw_idx_new).setStatusGwDev(bAnyOffline ? Item_Control.STATUS_GWDEV_SOMEOFFLINE : Item_Control.STATUS_GWDEV_NORMAL);
									}
									
								} // end of if ...
							}	// end of all links
							
							if ( gw_idx_new != -1 ){
								// The gateway's last-update time becomes the time of the last
								// entry parsed, or 0 when none carried one, and
								// MESSAGE_CHECK_TIMEOUT later measures the gateway's age from this
								// value.
								Common.g_lstItem_Control.get(gw_idx_new).setTime_lastUpdated(time_last_update);
								bChanged = true;
							}
							
							if ( bChanged )
								m_adapterControl.notifyDataSetChanged();
							
							
						// =====================================
						//   ACTION;ORDER
						// =====================================
						// payload: macGw,macDev=RQ
						}else if ( otData.equals("ACTION") && otAction.equals("ORDER") ){
							Log.i(TAG, "ACTION/ORDER");
							
							// Only the first device entry after the gateway MAC is read; an entry
							// without an equals sign still yields its whole text as the device
							// MAC.
							String[] gateways = otPayload.split(",");
							String strGWin = "";
							String macDev = "";
							boolean bChanged = false;
							
							try{
								strGWin = gateways[0];
								
								parts = gateways[1].split("=");
							
								macDev = parts[0];
							}catch (Exception e ){}

							Log.i(TAG, "macgw=" + strGWin + ", macdev=" + macDev);
							
							// 有 macDev，就更新
							if ( macDev.equals("") == false ){								
								// A low device raises the gateway's low flag; one that is
								// not low leaves the flag its other children gave it.
								boolean bLow = false;
								
								for( int i = 0; i < Common.g_lstItem_Control.size(); ++i ){
									Item_Control itemChild = Common.g_lstItem_Control.get(i);
									
									// The first device row with this MAC gets the order flag; low
									// is checked with the row's stored quantity and threshold,
									// since the order line carries neither.
									if ( itemChild.getType() == Item_Control.ITEM_TYPE_DEV 
											&& itemChild.getMacDev().equals(macDev) ){
								
										itemChild.setStatusDevOrder(Item_Control.STATUS_DEVORDER_ORDER);

										// check low
										if ( isLow(itemChild.getQty(), itemChild.getTh()) ){
											itemChild.setStatusDevLow(Item_Control.STATUS_DEVLOW_LOW);
											
											// low will affect gateway
											int gw_idx_new = Common.find_Item_Control_gw(strGWin);
											
											if(gw_idx_new != -1)
												Common.g_lstItem_Control.get( gw_idx_new ).setStatusGwLow(Item_Control.STATUS_GWLOW_SOMELOW);
											
											bLow = true;
										}
										
										bChanged = true;
										
										break;
									}
								}								
								
								// The gateway gets SOMEORDER whenever its row exists, even if no
								// device row matched the MAC.
								int idx = Common.find_Item_Control_gw(strGWin);
								if ( idx != -1 ){
									Common.g_lstItem_Control.get(idx).setStatusGwOrder(Item_Control.STATUS_GWORDER_SOMEORDER);
									if ( bLow )
										Common.g_lstItem_Control.get(idx).setStatusGwLow(Item_Control.STATUS_GWLOW_SOMELOW);
								}
							}
							
							if ( bChanged )
								m_adapterControl.notifyDataSetChanged();						
							
						// =====================================
						//   ACTION;EVENT
						// =====================================
						}else if ( otData.equals("ACTION") && otAction.equals("EVENT") ){
							Log.i(TAG, "ACTION/EVENT is bypassed.");	
							
						// =====================================
						//   DATA;CONFIG_DEVICE
						// =====================================
						// payload: MACGW=..~MACDEV=..~NAME=..~TH=..~RESULT=..
						} else if ( otData.equals("DATA") && otAction.equals("CONFIG_DEVICE") ){
							Log.i(TAG, "DATA/CONFIG_DEVICE");
							
							// Fields are key=value pairs in any order; each key is read in its own
							// try so a missing value affects only that key, unknown keys are
							// ignored and a repeated key keeps its last value, e.g.
							// "MACDEV=d1~TH=7~MACGW=g1" gives threshold 7 and an empty name.
							String[] fields = otPayload.split("~");
							
							String strDevName = "";
							int nTh = -1;
							
							String strMacGw = "";
							String strMacDev = "";
							String strDevResult = "";
						
							for ( int i = 0; i < fields.length; ++i ){
								parts = fields[i].split("=");
																
								try{
									if ( parts[0].equals("MACGW") )
										strMacGw = parts[1];
								}catch ( Exception e ){}
								
								try{
									if ( parts[0].equals("MACDEV") )
										strMacDev = parts[1];
								}catch ( Exception e ){}
										
								try{
									if ( parts[0].equals("NAME") )
										strDevName = parts[1];
								}catch ( Exception e ){}
								
								try{
									if ( parts[0].equals("TH") )
										nTh = Integer.parseInt(parts[1]);
								}catch ( Exception e ){}
								
								try{
									if ( parts[0].equals("RESULT") )
										strDevResult = parts[1];
								}catch ( Exception e ){}
							}
							
							Log.i(TAG, "macgw=" + strMacGw + ", macdev=" + strMacDev + ", name=" + strDevName + ", th=" + nTh + ", result=" + strDevResult);
							
							int idx_gw = Common.find_Item_Control_gw(strMacGw);
							
							boolean bChanged = false;
							
							boolean bAtLeastOneLow_new = false;
							
							// Nothing changes without a device MAC; with one, the name is always
							// overwritten, so a payload without NAME leaves the device with an
							// empty name.
							if ( strMacDev.equals("") == false ){
								for( int j2 = 0; j2 < Common.g_lstItem_Control.size(); ++j2 ){
									Item_Control item = Common.g_lstItem_Control.get(j2);
									
									if ( item.getType() == Item_Control.ITEM_TYPE_DEV 
											&& item.getMacDev().equals(strMacDev) ){
									
										// change name
										item.setName(strDevName);
										
										// change th if value is available
										if ( nTh >= 0 ){
											// Example: stored quantity "GE.4" with new threshold 7
											// is low, so the gateway row, when found, is raised to
											// SOMELOW.
											item.setTh(nTh);
											
											if ( isLow(item.getQty(), item.getTh()) ){
												item.setStatusDevLow(Item_Control.STATUS_DEVLOW_LOW);
												
												bAtLeastOneLow_new = true;
												
												if ( idx_gw != -1 )
													Common.g_lstItem_Control.get(idx_gw).setStatusGwLow(Item_Control.STATUS_GWLOW_SOMELOW);
											}else
												item.setStatusDevLow(Item_Control.STATUS_DEVLOW_NORMAL);
										}
										
										bChanged = true;
										break;
									}
								}								
							
								// ====================================================
								// 檢查 gateway 底下的所有 device 是否有 Low
								// ====================================================							
								if ( bAtLeastOneLow_new == false ){
									// When this device is not low, the gateway flag is rebuilt
									// from every device with the payload's gateway MAC, each
									// tested with its own threshold.
									boolean bGwLow = false;
									
									for( int j2 = 0; j2 < Common.g_lstItem_Control.size(); ++j2 ){
										// find the children under this gateway
										Item_Control item = Common.g_lstItem_Control.get(j2);
										
										if ( item.getType() == Item_Control.ITEM_TYPE_DEV 
												&& item.getMacGw().equals(strMacGw)
												&& isLow(item.getQty(), item.getTh()) ){
											
											bGwLow = true;
											
											break;
										}
									}
									
									if ( idx_gw != -1 )
										Common.g_lstItem_Control.get( idx_gw ).setStatusGwLow(bGwLow ? Item_Control.STATUS_GWLOW_SOMELOW : Item_Control.STATUS_GWLOW_NORMAL);				
								}
							}
							
							if ( bChanged ){
								m_adapterControl.notifyDataSetChanged();
							}
							
						// =====================================
						//   DATA;PAIRING_ADD3
						// =====================================
						// payload: macDev~OK/NG
						} else if (otData.equals("DATA") && otAction.equals("PAIRING_ADD3")) {
							// The payload is device MAC and result joined by a tilde; the line is
							// acted on only when addressed to this phone and the wizard has
							// registered its handler.
							String[] result = otPayload.split("~");
							String mac = "", status = "";
							
							try{
								mac = result[0];
								status = result[1];
							}catch ( Exception e ){
								
							}
							
							if ( otMacTo.equals(strMyMac) && Common.handler_sdw != null ){
								
								if ( status.equals("OK") ){
									Common.handler_sdw.sendEmptyMessage(Common.MESSAGE_RECEIVE_PAIRING_ADD3_OK);

									
									int idx = -1;
									for( int i = 0; i < Common.g_lstPaired_Client.size(); ++i ){
										if ( mac.equals(Common.g_lstPaired_Client.get(i).get_mac()) ){
											idx = i;
											break;
										}								
									}
									
									// On OK the MAC is added to the paired list only if absent,
									// stamped with the current time, and the search screen is told
									// to refresh when its handler exists; an NG result only
									// informs the wizard, and any other result is ignored.
									if ( idx == -1 ){
										Common.g_lstPaired_Client.add(new Item_Paired(mac));
										idx = Common.g_lstPaired_Client.size() - 1;
										Common.g_lstPaired_Client.get(idx).set_lastUpdated(System.currentTimeMillis());
										
										if ( Common.handler_search != null ){
											Common.handler_search.sendEmptyMessage(Common.MESSAGE_REFRESHED_PAIRING_LIST);
										}								
									}
									
								}else if ( status.equals("NG") ){
									Common.handler_sdw.sendEmptyMessage(Common.MESSAGE_RECEIVE_PAIRING_ADD3_NG);	
								}
							}
							
							
						// 所有client都會收到，故需要檢查MAC
						} else if ( parts[0].equals("KEEPALIVE") ){			
							
							// Matched on the first field, so the line has the layout
							// KEEPALIVE;name;mac;sid;time with no leading DPS; parsing stops at
							// the first bad field, so a bad sid still leaves the MAC set.
							String strName = "";
							String strMac = "";
							int nSid = 0;
							long time_last_update = 0;

							// only the mac is used, the other fields are parsed to validate the message
							try{
								strName = parts[1];
								strMac = parts[2];
								nSid = Integer.parseInt(parts[3]);
								time_last_update = Long.parseLong(parts[4]);
							}catch ( Exception e ){
								Log.e(TAG, "parse error, error=" + e.getMessage());						
							}
							
							// Every paired entry with this MAC is stamped with the phone's clock,
							// not with the time in the line.
							for( int i = 0; i < Common.g_lstPaired_Client.size(); ++i ){
								if ( strMac.equals(Common.g_lstPaired_Client.get(i).get_mac()) ){
									Common.g_lstPaired_Client.get(i).set_lastUpdated(System.currentTimeMillis());
								}
							}
							
							if ( Common.handler_search != null ){
								Message msg1 = new Message();
								
								msg1.what = Common.MESSAGE_RECEIVE_DEVICE_KEEPALIVE;
								msg1.obj = strMac;
								
								// The search screen receives the MAC even when it could not be
								// parsed and is empty.
								Common.handler_search.sendMessage(msg1);
							}	
							
							
						} else if ( parts[0].equals("EVENT") ){
							// fields are parsed only, the event is not handled
							try{
								String strGw = parts[1];
								String nSid = parts[2];
								String strMac = parts[3];
								String nStatus = parts[4];
								String strNickname = parts[5];
								String timestamp = parts[6];
							}catch ( Exception e ){
								Log.e(TAG, "parse failed, error=" + e.getMessage());						
							}
							
						// DPS;QUERY_PAIRING_LIST;macTo;macGW,macGW....
						} else if (parts[0].equals("QUERY_PAIRING_LIST")) {
							// The addressee is the second field and the MAC list the third; lines
							// addressed to another phone are ignored.
							String macTo = "", mac_dev_gw_list = "";
							
							try {
								macTo = parts[1];
								mac_dev_gw_list = parts[2];
							} catch (Exception e) {

							}
							
							if (macTo.equals(strMyMac)) {
								Common.g_lstPaired_Client.clear();
								
								Log.i(TAG, "g_lstMac_Paired_Client:");
								
								try {
									String[] macs = mac_dev_gw_list.split(",");

									for (int k = 0; k < macs.length; ++k) {
										// Empty and repeated MACs are skipped because is_paired
										// checks the list while it is being refilled, e.g.
										// "a,,a,b" yields a and b; only the paired list changes
										// here, not the control rows.
										if (macs[k].equals("") == false
												&& Common.is_paired(macs[k]) == -1) {
											Common.g_lstPaired_Client.add(new Item_Paired(macs[k]));
											Log.i(TAG, "  " + k + ", " + macs[k]);
										}
									}
								} catch (Exception e) {

								}
								
								if ( Common.handler_search != null )
									Common.handler_search.sendEmptyMessage(Common.MESSAGE_REFRESHED_PAIRING_LIST);
	
							}
							
							
						}else{
								
							Log.i(TAG, "  -- unknown data, bypass");	
							
						}									
					}
				}	// end of for all protocols	
			}
		}
	};
	
	
	// ======================================
	// on create. everything should be init
	// ======================================
	public void onCreate( Bundle savedInstanceState )
	{
		// Builds the views and wires the click listener. Adapter_Control receives the same list
		// object the handler edits, so each change followed by notifyDataSetChanged shows in the
		// list, and it also receives handler_general.
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate()");
		
		setContentView(R.layout.activity_main);

		lblAppName = (TextView)findViewById(R.id.lblAppName);
		lblNameServer = (TextView)findViewById(R.id.lblNameServer);
		// The server name label is hidden, but its text is still filled in below.
		lblNameServer.setVisibility(View.GONE);	
		
		ivStatus = (ImageView)findViewById(R.id.ivStatus);

		pgRunning = (ProgressBar) findViewById(R.id.pgRunning);

		btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		btnMenu.setOnClickListener(ClickListener);
		
		btnAdd = (ImageButton) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(ClickListener);
			
		btn_refresh = (ImageButton) findViewById(R.id.btnRefresh);
		// The refresh button is hidden, and its branch in ClickListener does nothing.
		btn_refresh.setVisibility(View.GONE);
		btn_refresh.setOnClickListener(ClickListener);
			
		linearBack = (LinearLayout) findViewById(R.id.linearBack);
		linearBack.setOnClickListener(ClickListener);

		ivIcon = (ImageView) findViewById(R.id.ivIcon);
		
		// ====================
		//   read name server
		// ====================
		lblNameServer.setText(Common.read_name(Activity_Main.this));
		
		pgRunning.setVisibility(View.GONE);
		
		m_lv_Control = (ListView) findViewById(R.id.lv_Control);
		m_adapterControl = new Adapter_Control( Activity_Main.this,
													    R.layout.item_control,
														Common.g_lstItem_Control,
														handler_general);
	
		m_lv_Control.setAdapter(m_adapterControl);
		
		// ======================
		//  some special value
		// ======================
		strMyMac = Common.read_mac(Activity_Main.this).replaceAll(":", "");
		
		// Resets the last-known Wi-Fi password held in Common each time the activity is created.
		Common.strWiFI_pwd_lastKnown = "";
	}
	
	
	@Override
	public void onStart()
	{
		Log.d(TAG, "onStart()");
		super.onStart();
	}
	
	@Override
	public void onRestart()
	{
		Log.d(TAG, "onRestart()");
		super.onRestart();
	}
	

	@Override
	public void onResume()
	{
		Log.d(TAG, "onResume()");
		super.onResume();

		// When the app flag in Common is false, it is set and this activity closes at once, so the
		// code below runs only on a resume with the flag already true.
		if ( Common.g_bRunningAPP == false ){
			Common.g_bRunningAPP = true;
			this.finish();
			return;
		}

		
		// Coming back from the wizard skips the normal startup: rows and paired list are emptied,
		// the grey status is shown and the paired list is queried again, and its DATA;PAIRED reply
		// rebuilds the rows.
		if ( bJust_Go_SDW ){
			bJust_Go_SDW = false;
			
			// setting is finished, UI should be empty
			handler_general.sendEmptyMessage(Common.MESSAGE_GREY_WAITING);						
			
			Common.g_lstPaired_Client.clear();
			Common.g_lstItem_Control.clear();
			m_adapterControl.notifyDataSetChanged();
			
			// 這裡更新 m_adapterControl list
			String strCmd = "DPS;QUERY;PAIRED;" + strMyMac + ";";
			
			if ( Common.class_TcpClient != null ){
				Common.class_TcpClient.sendMessage(strCmd);
			}
				
			
		}else{
		
			// Configuration is read on each normal resume, after any change made while paused was
			// saved in onPause.
			Common.read_conf(this);
			show_debug_ui(Common.g_bDebugMode);
		
			// get wifiManager service
			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics); 
	
			// The width comes from the default display's metrics in pixels.
			screenWidth = metrics.widthPixels;
			threshold_W = screenWidth / 5;
	
			Common.g_bRunningService = false;
			
			if ( Common.g_bRunningService ){
				handler_general.sendEmptyMessage(Common.MESSAGE_GREY_WAITING);
				
				disable_control();
				
				if ( Common.g_my_service == null ){
					Intent intent = new Intent(this, MyService.class);
					
					Log.i(TAG, "bindService()");
					
					bindService(intent, this.serviceConnection_mine, Context.BIND_AUTO_CREATE);		
					
					IntentFilter filter = new IntentFilter(this.getApplicationContext().getPackageName());
					registerReceiver(my_receiver, filter);
				}else{
					Common.g_my_service.set_handler_main(handler_general);
				}
				
			}else{
				// Rows stay greyed out until an ENABLE_CONTROL message reaches this handler.
				handler_general.sendEmptyMessage(Common.MESSAGE_GREY_WAITING);		
				disable_control();
			
				start_service();
			}						
	
	
			// With neither a server name nor a server MAC the app name is the title; otherwise the
			// title is MESH- plus the tail of the name or MAC chosen by server type, Add is hidden
			// and the menu button shown, and any other server type leaves the title unchanged.
			if ( Common.g_strServer_Name.equals("") && Common.g_strServer_Mac.equals("") ){
				lblAppName.setText(getString(R.string.app_name));
				
			}else{
				
				if(Common.g_nServer_Type == Item_Server.TYPE_SERVER_UDP){
					lblAppName.setText("MESH-" + Common.g_strServer_Name.substring(13));
				}else if(Common.g_nServer_Type == Item_Server.TYPE_SERVER_HERMIOT_BRIDGE){
					lblAppName.setText("MESH-" + Common.g_strServer_Mac.substring(8));
				}
				
				btnAdd.setVisibility(View.GONE);
				btnMenu.setVisibility(View.VISIBLE);
			}
			
		}
	}


	@Override
	public void onPause()
	{
		Log.d(TAG, "onPause()");
		super.onPause();
		
		// The configuration is saved on every pause, so changes made while the screen was visible
		// are stored before the process can be stopped.
		Common.save_conf(this);		
	}
	
	
	@Override
	public void onStop()
	{
		Log.d(TAG, "onStop()");
		super.onStop();
	}
	
	
	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy()");

		super.onDestroy();
		
		// With always-receive on, the activity only unbinds and unregisters; a service started
		// with startService keeps running after unbind, and clear_handler_main detaches it from
		// this activity. Otherwise stop_service ends it.
		if ( Common.g_bAlwaysReceiveEvent ){
			try{	
				this.unbindService(this.serviceConnection_mine);
			}
			catch ( Exception e )
			{ 
				Log.e(TAG, "onDestroy() -1, e=" + e.getMessage()); 
			}			
			
			try{
				unregisterReceiver(my_receiver);
			}catch ( Exception e ){
				Log.e(TAG, "onDestroy() -2, e=" + e.getMessage());				
			}
	
			if ( Common.g_my_service != null )
				Common.g_my_service.clear_handler_main();
	
		}else{
			stop_service();
		}	
		
		// The TCP client is stopped on both paths and its reference cleared.
		if ( Common.class_TcpClient != null  ) {
			Common.class_TcpClient.stopClient();
			Common.class_TcpClient = null;
		}		
	}
	
	
	// shows the icons of a popup menu through its hidden helper
	@SuppressLint("PrivateApi")
	public static void setForceShowIcon(PopupMenu popupMenu) {
	    // PopupMenu has no public call for icons, so its mPopup helper is read by reflection and
	    // its setForceShowIcon(true) is invoked; any Throwable, such as a missing field or method,
	    // is logged and the menu stays as it was.
	    try {
	        Field[] fields = popupMenu.getClass().getDeclaredFields();
	        for (Field field : fields) {
	            if ("mPopup".equals(field.getName())) {
	                field.setAccessible(true);
	                Object menuPopupHelper = field.get(popupMenu);
	                Class<?> cls = Class.forName(menuPopupHelper.getClass().getName());
	                Method setForceIcons = cls.getMethod("setForceShowIcon", boolean.class);
	                setForceIcons.invoke(menuPopupHelper, true);
	                break;
	            }
	        }
	    } catch (Throwable e) {
	        Log.e(TAG, "error=" + e.getMessage());
	    }
	}

	
	void disable_control(){
		Log.i(TAG, "disable_control()");
		
		// Every row, gateways and devices alike, is disabled before the redraw.
		for( int i = 0; i < Common.g_lstItem_Control.size(); ++i )
			Common.g_lstItem_Control.get(i).setEnabled(false);
		
		m_adapterControl.notifyDataSetChanged();
	}
	
	
	void enable_control(){
		Log.i(TAG, "enable_control()");
		
		// Reverses disable_control for every row; it is run when ENABLE_CONTROL arrives.
		for( int i = 0; i < Common.g_lstItem_Control.size(); ++i )
			Common.g_lstItem_Control.get(i).setEnabled(true);
		
		m_adapterControl.notifyDataSetChanged();
	}
	
	
	void dismiss_soft_keyboard()
	{
		// Check if no view has focus:
		View view = this.getCurrentFocus();
		if (view != null) {
			// Hides the keyboard through the focused view's window token; with no focused view
			// nothing happens.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}	
	
	
	private void show_info()
	{
		String msg_text = "";

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionCode = pInfo.versionCode;
			String versionName = pInfo.versionName;
			
			msg_text = getString(R.string.lblVersion) + ": " + versionName + " (build " + versionCode + ")";
			msg_text += "\n\n" + getString(R.string.lblCopyright);
			
		} catch (Exception e) {
			msg_text = getString(R.string.lblCopyright);
		}
		
		// font size in sp
        Resources resources = this.getResources();
        float fontSize = resources.getDimension(R.dimen.AboutFontSize);
        
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // getDimension returns pixels, so dividing by density and truncating gives a size in sp,
        // e.g. 24 px at density 2.0 gives 12, applied below with COMPLEX_UNIT_SP.
        float spPixelFloat = fontSize / metrics.density;
        int spPixel = (int) spPixelFloat;
        
		TextView t = new TextView(this);
		t.setText("\n" + msg_text);
		
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, spPixel);
		
		// three clicks within 2 seconds toggle the debug mode
	    t.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v)
			{
				m_lClick1 = m_lClick2;
				m_lClick2 = m_lClick3;
				m_lClick3 = System.currentTimeMillis();
				// The span covers three taps, e.g. taps at 0, 800 and 1500 ms give 1500 < 2000 and
				// toggle debug mode, while 0, 1500 and 2500 give 2500 and do not.
				long sp = m_lClick3 - m_lClick1;
				
				if ( sp < 2000 ){
					if ( Common.g_bDebugMode ){
						Common.g_bDebugMode = false;
						Toast.makeText( Activity_Main.this, "Debug Mode is off", Toast.LENGTH_LONG).show();
						
						show_debug_ui(false);
						
					}else{
						Common.g_bDebugMode = true;
						Toast.makeText( Activity_Main.this, "Debug Mode is on", Toast.LENGTH_LONG).show();
						
						show_debug_ui(true);
					}
					// a fourth tap starts a new count
					m_lClick1 = m_lClick2 = m_lClick3 = 0;
				}
			}		
		} );
	        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setView(t);
		
	    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	dialog.dismiss();
	        }
	    }); 
	
		builder.show();
		
        // The layout params are read after show, because the TextView gets its parent's margin
        // layout params only once the dialog has placed it.
        ViewGroup.LayoutParams params = t.getLayoutParams();

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
        marginParams.setMargins(Common.convert_dp_to_pixel(this, 15), Common.convert_dp_to_pixel(this, 0),
        		Common.convert_dp_to_pixel(this, 15), Common.convert_dp_to_pixel(this, 10));
	}
	
	
	/**
	 * Each comma entry has the form gatewayMAC=deviceMAC~info~name~field~time; for each gateway
	 * not yet paired it adds a paired entry and appends a gateway row named by the name field,
	 * marked offline when the time is older than the timeout. Each entry has its own try, so one
	 * short or badly formed entry is logged and skipped while the rest are still read.
	 */
	void parse_pairing_list(String mac_dev_gw_list){
		Log.i(TAG, "parse_pairing_list(), mac_dev_list=" + mac_dev_gw_list);
		
		Common.g_lstPaired_Client.clear();
		
		Log.i(TAG, "g_lstMac_Paired_Client:");
		
		String[] parts, devGw;
		String strMacDev, strMacGw, strInfo, strField3, strDevName = "", strLUT = "";
		
		long time_last_update = 0;
		
		try {
			String[] devices = mac_dev_gw_list.split(",");

			for (int i = 0; i < devices.length; ++i ){
				Log.i(TAG, "  " + i + ", dev=" + devices[i]);
				
				long current_time = System.currentTimeMillis();
				
				try {
					parts = devices[i].split("=");
					
					strMacGw = parts[0];//MACGW
					devGw = parts[1].split("~");
					strMacDev = devGw[0];
					strInfo = devGw[1];
					strDevName = devGw[2];
					strField3 = devGw[3];	// required, but not used here
					strLUT = devGw[4];
					time_last_update = Long.parseLong(strLUT);
					
					long delta_ss = (current_time - time_last_update) / 1000;
					
					Log.i(TAG, "  mac_gw=" + strMacGw + ", lut=" + time_last_update + ", now=" + current_time + ", timeDelta=" + delta_ss + "s");
					
					// The paired list was cleared at the start of this call, so within one call
					// each gateway MAC yields at most one row.
					if (Common.is_paired(strMacGw) == -1) {						
						Common.g_lstPaired_Client.add(new Item_Paired(strMacGw));
						// A new gateway row starts normal with low state NONE; its low flag is set
						// later, when QTY and ALIVE lines arrive for its devices.
						Common.g_lstItem_Control.add(new Item_Control(Item_Control.ITEM_TYPE_GW, strDevName, strMacGw, strMacDev, strInfo, Item_Control.STATUS_GW_NORMAL,
								Item_Control.STATUS_GWDEV_NORMAL, Item_Control.STATUS_GWORDER_NORMAL, Item_Control.STATUS_GWLOW_NONE));
						
						int gw_idx_new = Common.find_Item_Control_gw(strMacGw);
						if(gw_idx_new != -1){
							if(delta_ss > Common.TIMEOUT_DEVICE){
								Common.g_lstItem_Control.get(gw_idx_new).setStatusGw(Item_Control.STATUS_GW_OFFLINE);
							}
						}
						
						Log.i(TAG, "  (added)");
					}
					
				} catch (Exception e) {
					Log.e(TAG, "e1=" + e.toString());
				}

			}
			
		} catch (Exception e) {
			Log.e(TAG, "e2=" + e.toString());
		}
		
		// query the quantities of each paired gateway, one per second, from a copy of the list, which
		// the main thread may clear and refill meanwhile
		final List<Item_Paired> lstPaired = new ArrayList<>(Common.g_lstPaired_Client);
		// One QTY query per paired gateway is sent from a background thread, one second apart, so
		// the replies come in as DATA;QTY lines on the handler; the thread also starts when the
		// list is empty and then ends at once.
		new Thread(new Runnable() {
			public void run() {
				String strCmd = "";
				
				for( int i = 0; i < lstPaired.size(); ++i ){
					strCmd = "DPS;QUERY;QTY;" + strMyMac + ";" + lstPaired.get(i).get_mac() + ";";
					
					if ( Common.class_TcpClient != null ){
						Common.class_TcpClient.sendMessage(strCmd);
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			} // end of run()
		}).start(); // end of new Thread
	}
	
	// strQtyInfo is "OP.value" with OP one of LE/EQ/GE; low when value <= nTh
	boolean isLow(String strQtyInfo, int nTh){
		// Example: "LE.3" splits into LE and 3 and is low for thresholds of 3 or more; text
		// without a dot or a number leaves the value at -1, so it is never low.
		String[] info = strQtyInfo.split("\\.");
		
		String strOperator = "";
		int nVal = -1;
		boolean bIsLow = false;
		
		try{
			strOperator = info[0];
			nVal = Integer.parseInt(info[1]);
		}catch ( Exception e ){
		
		}
		
		// Each of the three operators uses the same value-at-or-below-threshold test; a negative
		// value, or any other operator, is never low.
		if ( strOperator.equals("LE") && nVal >= 0 ){
			if ( nVal <= nTh )
				bIsLow = true;
			
		}else if ( strOperator.equals("EQ") && nVal >= 0 ){
			if ( nVal <= nTh )
				bIsLow = true;
			
		}else if ( strOperator.equals("GE") && nVal >= 0 ){
			if ( nVal <= nTh )
				bIsLow = true;
			
		}
		
		return bIsLow;
	}
	
	
	
	// ===========
	//   service
	// ===========
	private void start_service()
	{
		// startService lets the service outlive the binding, and bindService supplies the handle
		// through serviceConnection_mine; the receiver listens for broadcasts whose action is this
		// package's name, and the running state is stored both in Common and in saved settings.
		Log.i(TAG, "start_service()");
		
		Intent intent = new Intent(this, MyService.class);

		startService(intent);
		
		bindService(intent, this.serviceConnection_mine, Context.BIND_AUTO_CREATE);		
		
		IntentFilter filter = new IntentFilter(this.getApplicationContext().getPackageName());
		registerReceiver(my_receiver, filter);		
		
		Common.g_bRunningService = true;
		Common.save_myservice_running_status(Activity_Main.this, true);
		
		handler_general.sendEmptyMessage(Common.MESSAGE_GREY_WAITING);		
	}
	
	
	private void stop_service()
	{
		Log.i(TAG, "stop_service()");
		
		// Each shutdown step has its own try, so a failed stop or an unbind without a binding does
		// not keep the receiver from being unregistered or the running flag from being cleared.
		try{			
			if ( Common.g_my_service == null ){
				Log.e(TAG, "try to stop service, but g_my_service is null (why?)");
			}else				
				Common.g_my_service.stop_service();
			
		}catch ( Exception e )
		{
			Log.e(TAG, "stop_service() -1, e=" + e.toString()); 
		}
		

		try{	
			this.unbindService(this.serviceConnection_mine);
		}
		catch ( Exception e )
		{ 
			Log.e(TAG, "stop_service() -2, e=" + e.getMessage()); 
		}
		

		
		try{
			unregisterReceiver(my_receiver);
		}catch ( Exception e ){
			Log.e(TAG, "stop_service() -3, e=" + e.getMessage());
		}				

		Common.g_bRunningService = false;
		Common.save_myservice_running_status(Activity_Main.this, false);
		
		// Hiding the status icon shows that the service is no longer running.
		ivStatus.setVisibility(View.GONE);
	}

	
	
	private void show_debug_ui(boolean bShow){
		
	}


	// ======================
	// receiver
	// ======================
	private class MyReceiver extends BroadcastReceiver
	{
		/**
		 * Missing extras are turned into empty strings so the log line can be built without null
		 * checks.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String strCOMMAND = intent.getStringExtra("COMMAND");
			if ( strCOMMAND == null )
				strCOMMAND = "";
			
			String strMSGTYPE = intent.getStringExtra("MSGTYPE");			
			if ( strMSGTYPE == null )
				strMSGTYPE = "";
			
			String strP1 = intent.getStringExtra("P1");
			if ( strP1 == null )
				strP1 = "";

			String strP2 = intent.getStringExtra("P2");
			if ( strP2 == null )
				strP2 = "";

			String strP3 = intent.getStringExtra("P3");
			if ( strP3 == null )
				strP3 = "";
			
			Log.d(TAG, "onReceive(), Action=" + intent.getAction() + ", COMMAND=" + strCOMMAND + ", MSGTYPE=" + strMSGTYPE + ", P1=" + strP1 + ", P2=" + strP2 + ", P3=" + strP3);

			if (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				String new_extra_info = Common.getLocalIpV4Address();
				Log.i(TAG, "_strIP=" + new_extra_info);
				
				if (new_extra_info.equals("0.0.0.0") == false) {
					NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (netInfo != null && ConnectivityManager.TYPE_WIFI == netInfo.getType()) {
	
						if (netInfo.isConnected()) {
							
							WifiInfo wifiInfo = wifiManager.getConnectionInfo();
							
							if (wifiInfo != null) {
								String new_ssid = wifiInfo.getSSID();
	
								// getSSID wraps names in double quotes, so they are removed before
								// logging.
								new_ssid = new_ssid.replaceAll("\"", "");
								
								Log.i(TAG, "  -- Connected! New ssid=[" + new_ssid + "]");
								
							}
							
						}else{
							Log.i(TAG, "  -- not connected");
						}
					}
				}
				
			}else if (intent.getAction().equalsIgnoreCase(getApplicationContext().getPackageName()))
			{
				// broadcasts of this package are not handled here
			}
		}
	}
	// end of class MyReceiver extends BroadcastReceiver
}
