/*
 * Holds app-wide shared state and helpers as static members. Static fields keep the selected
 * server, the paired and control lists, and run flags in memory for any code that reads them.
 * read_conf loads the server fields from one SharedPreferences file and save_conf writes them
 * back, so read_conf has to run before those fields hold saved values. Smaller read_/save_ pairs
 * persist single values under their own keys in the same file. The integer constants are Handler
 * message codes, and the remaining methods are stateless helpers for network interfaces, device
 * identity, tag extraction, packages, accounts and running services.
 */
package net.jaldanix.DDPS;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Common
{
   private static String TAG = "Common";

   public static String			PACKAGE_NAME = "ReCView";
   public static String   SERVICE_NAME = "net.jaldanix.DDPS.MyService";
   
   public static String         g_strDI_1_message = "";
   
   /**
    * Name of the single preferences file that every read_ and save_ method here opens, in private
    * mode 0.
    */
   public static String			SETTING_PREF = "IAMHERE_PREF";
   public static String         PREF_NAME = "PREF_NAME";
   public static String         PREF_MAC = "PREF_MAC";
   public static final int MAX_PAIR_LIST_SIZE = 8;
   
   /**
    * No two message codes declared below share a value, so one Handler can switch on any mix of
    * them; the ACTIVITY_ values 1 and 2 repeat two of these numbers but are a separate set.
    */
   public static final int MESSAGE_NO_NETWORK		    	  = 60;
   public static final int MESSAGE_NETWORK_WAITING	       = 61;
   public static final int MESSAGE_CONFIG_WIFI = 72;
   public static final int MESSAGE_CLOSE_TCP_CLIENT	       = 17;
   
   public static final int MESSAGE_REFRESHED_PAIRING_LIST = 113;
   
   public static final int MESSAGE_WIFI_SCAN_RESULTS_AVAILABLE = 71;
   public static final int MESSAGE_WIFI_SCAN_DISMISS_PROGRESSDIALOG = 74;
   public static final int MESSAGE_WIFI_SCAN_TO_CANCEL = 75;
   
   public static final int ACTIVITY_MAIN     = 1;
   public static final int ACTIVITY_SEARCH   = 2;

   public static final int  MESSAGE_AUTO_DISCOVERY = 1;
   public static final int  MESSAGE_AUTO_DISCOVERY_DONE = 2;
   public static final int  MESSAGE_PAIRING_START_OR_DELETE = 12;
   public static final int  MESSAGE_PAIRING_RESULT = 13;
   public static final int  MESSAGE_UPLOAD_PROGRESS = 14;
   public static final int  MESSAGE_UPLOAD_STOP_SERVICE = 15;
   public static final int  MESSAGE_SELECT = 16;
   public static final int  MESSAGE_CONFIG_DEVICE = 120;
   
   
   public static final int  MESSAGE_RECEIVE_PAIRING_ADD3_OK = 111;
   public static final int  MESSAGE_RECEIVE_PAIRING_ADD3_NG = 112;
   
   public static final int CONTROL_TO_SEND = 93;
   public static final int CONTROL_GW_EXPAND_OR_SHRINK = 95;
   public static final int CONTROL_CONFIG_DEVICE = 96;
   public static final int CONTROL_DISMISS_ORDER_NOTIFICATION = 97;
   public static final int CONTROL_DEV_MORE = 98;
   public static final int  MESSAGE_RECEIVE_DEVICE_KEEPALIVE = 110;
   public static final int  MESSAGE_CHECK_TIMEOUT = 99;
   public static final int  MESSAGE_REFRESH_CONTROL = 100;
   public static final int MESSAGE_GREY_WAITING = 101;
   public static final int  MESSAGE_BLUE_OK = 102;
   public static final int  MESSAGE_RED_QUESTION = 103;
   public static final int  MESSAGE_GREY_NA = 104;
   public static final int  MESSAGE_ENABLE_CONTROL = 105;

   
   public static final int TCP_CONNECTED = 80;
   public static final int TCP_DISCONNECTED = 81;
   public static final int TCP_RECEIVED = 82;
   public static final int TCP_SEND_FAILED = 83;
   public static final int TCP_TO_CONNECT = 84;
   
   public static long                  TIMEOUT_DEVICE = 50;
   
   public static String   COMPANY_NAME = "ExampleCorp";
   
   
   public static String   strWiFI_ssid_lastKnown = "";
   public static String   strWiFI_pwd_lastKnown = "";

   public static boolean			g_bRunningAPP = true;
   public static boolean			g_bRunningService;
   
   public static boolean			g_bAlwaysReceiveEvent;
   
   /**
    * In-memory only; nothing in this class persists these, so they start at their defaults on each
    * process start.
    */
   public static MyService        g_my_service = null;
   public static Class_TcpClient	class_TcpClient;
   
   public static Handler handler_search = null;
   public static Handler handler_sdw = null;
   
   public static boolean			g_bDebugMode;
   public static int			      g_nDemoMode = -1;
   public static int				   g_nServer_Type = -1;
   /**
    * The server fields from here to g_nActivity are persisted by save_conf and reloaded by
    * read_conf under keys equal to their own names; g_strServer_IP, declared further down, is not
    * persisted.
    */
   public static String			   g_strServer_Name = "";
   public static String			   g_strServer_Mac = "";
   public static String			   g_strServer_Port = "";
   public static String			   g_strServer_Model = "";
   public static int				   g_nActivity = ACTIVITY_MAIN;
   
   public static String  		   g_strServer_IP = "";
   public static long                  INTERVAL_CHECK_TIMEOUT = 60;
   
   public static String  g_strLocaleEdition = "W";
   
   /**
    * Shared mutable lists: is_paired and the find_Item_Control_ methods scan them by MAC and
    * return positions, so an index they return stays valid only until the list is changed.
    */
   public static List	<Item_Paired>   g_lstPaired_Client = new ArrayList<Item_Paired>();
   public static List <Item_Control>  	g_lstItem_Control	=   new ArrayList<Item_Control>();
   public static List <Item_WiFi>      	g_lstItem_WiFi	      =	new ArrayList<Item_WiFi>();
   
   public static String     g_strPM25_SiteName = "";
   public static String     g_strPM25_LocationDesc = "";
   public static String     g_strWeather_StationId = "";
   public static String     g_strWeather_LocationDesc = "";
   
   public static int         g_nLocation_me = 0;
   
   public static boolean         g_bHas_Battery_Plugged_Info = false;
   

   public static String  IP__GTRACKER_CLOUD_SERVICE = "pm25.service.example";
   public static final int PORT__GTRACKER_CLOUD_SERVICE = 9603;
   
   // local mesh nodes answer Activity_Search's query on this UDP port
   public static final int PORT__MESH_UDP = 9610;
   /**
    * The limited broadcast address, which reaches every host on the local link without knowing its
    * subnet.
    */
   public static String  IP__UDP_BROADCAST = "255.255.255.255";
   
   public static void read_conf(Context context)
   {
      // Each key read here matches a key written by save_conf, save_DI_1_message or
      // save_Location_me; missing keys fall back to the defaults given, such as -1 for the server
      // type.
      SharedPreferences _prefs = context.getSharedPreferences(SETTING_PREF, 0);
      
      g_bDebugMode = _prefs.getBoolean("DebugMode", false);
     
      g_nServer_Type = _prefs.getInt("g_nServer_Type", -1);
      g_strServer_Name =  _prefs.getString("g_strServer_Name", "");
      g_strServer_Mac =  _prefs.getString("g_strServer_Mac", "");
      g_strServer_Port =  _prefs.getString("g_strServer_Port", "");
      g_strServer_Model =  _prefs.getString("g_strServer_Model", "");
      g_nActivity =  _prefs.getInt("g_nActivity", ACTIVITY_MAIN);
      
      g_bAlwaysReceiveEvent = _prefs.getBoolean("g_bAlwaysReceiveEvent", false);
      
      // The default is the resource string formatted with an empty argument, so it is used only
      // until save_DI_1_message stores a value.
      g_strDI_1_message =  _prefs.getString("g_strDI_1_message", context.getString(R.string.butten_pressed_notification, ""));
      g_nLocation_me =  _prefs.getInt("g_nLocation_me", 0);
   }
   
   public static void save_conf(Context context)
   {
      Log.v(TAG, "save_conf()");
      SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
      // Each key gets its own edit and commit, and commit writes synchronously, so when this
      // returns every value has been written. The DI message and location are not written here;
      // they have their own save_ methods.
      pref.edit().putBoolean("DebugMode", g_bDebugMode).commit();
      
      pref.edit().putInt("g_nServer_Type", g_nServer_Type).commit();
      pref.edit().putString("g_strServer_Name", g_strServer_Name).commit();
      pref.edit().putString("g_strServer_Mac", g_strServer_Mac).commit();
      pref.edit().putString("g_strServer_Port", g_strServer_Port).commit();
      pref.edit().putString("g_strServer_Model", g_strServer_Model).commit();
      pref.edit().putInt("g_nActivity", g_nActivity).commit();
      
      pref.edit().putBoolean("g_bAlwaysReceiveEvent", g_bAlwaysReceiveEvent).commit();
   }
   
   public static void save_DI_1_message(Context context)
   {
      SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
      pref.edit().putString("g_strDI_1_message", g_strDI_1_message).commit();
   }
   
   public static void save_Location_me(Context context)
   {
      SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
      pref.edit().putInt("g_nLocation_me", g_nLocation_me).commit();
   }
      
   public static void save_hbpi(Context context, boolean bValue)
   {
      SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
      // Uses the key constant declared just below; nothing in this class reads it back or updates
      // g_bHas_Battery_Plugged_Info.
      pref.edit().putBoolean(PREF_HAS_BATTERY_PLUGGED_INFO, bValue).commit();
   }
   
   public static String PREF_HAS_BATTERY_PLUGGED_INFO = "PREF_HAS_BATTERY_PLUGGED_INFO";
   
   public static int read_activity(Context context)
   {
      SharedPreferences _prefs = context.getSharedPreferences(SETTING_PREF, 0);
      // Shares the "g_nActivity" key with read_conf and save_conf, so saving here changes what the
      // next read_conf loads.
      int nValue = _prefs.getInt("g_nActivity", ACTIVITY_MAIN);
      return nValue;
   }
   public static void save_activity(Context context, int nValue)
   {
      SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
      pref.edit().putInt("g_nActivity", nValue).commit();
   }
   
   public static void save_alwaysReceiveEvent(Context context, boolean bValue)
   {
      SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
      pref.edit().putBoolean("g_bAlwaysReceiveEvent", bValue).commit();
   }
   
   public static long read_hdds_last_event_time(Context context)
   {
      SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
      // Returns 0 when no time has been saved yet; the same holds for the other long readers
      // below.
      long lValue = pref.getLong("m_lTime_event_HDDS", 0);
      return lValue;
   }
   
   public static void save_hdds_last_event_time(Context context, long lValue)
   {
      SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
      pref.edit().putLong("m_lTime_event_HDDS", lValue).commit();
   }
	    
   public static long read_hdds_last_read_notification(Context context)
   {
      SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
      long lValue = pref.getLong("hdds_last_read_notification", 0);
      return lValue;
   }
   
   public static void save_hdds_last_read_notification(Context context, long lValue)
   {
      SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
      pref.edit().putLong("hdds_last_read_notification", lValue).commit();
   }
   
   public static long read_eventlog_last_query_endtime(Context context)
   {
      SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
      long lValue = pref.getLong("eventlog_last_query_endtime", 0);
      return lValue;
   }
   
   public static void save_eventlog_last_query_endtime(Context context, long lValue)
   {
      SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
      pref.edit().putLong("eventlog_last_query_endtime", lValue).commit();
   }
   
   public static boolean read_myservice_running_status(Context context)
   {
      SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
      // Defaults to false, so a fresh install reports the service as not running until
      // save_myservice_running_status stores true.
      boolean bValue = pref.getBoolean("myservice_running_status", false);
      Log.i(TAG,"read_myservice_running_status() = " + bValue);
      return bValue;
   }

   public static void save_myservice_running_status(Context context, boolean bValue)
   {
      Log.i(TAG,"save_myservice_running_status(), value = " + bValue);
      SharedPreferences pref = context.getSharedPreferences(SETTING_PREF, 0);
      pref.edit().putBoolean("myservice_running_status", bValue).commit();
   }
	   
   public static boolean has_di_one_button()
   {
      // Prefix match on the model loaded by read_conf, so any model string beginning with that
      // text counts; an empty model gives false.
      return g_strServer_Model.startsWith("ASIO-025");
   }
   
   public static String read_name(Context context)
   {
      String strValue = context.getSharedPreferences(SETTING_PREF, 0).getString(PREF_NAME, "");
      
      // With no stored name, builds one from the last two MAC groups: "AA:BB:CC:DD:EE:FF" gives
      // "Me-EEFF". It needs at least six colon-separated groups.
      if(strValue.equals("")){
         String strMac = read_mac(context);
         String[] str4Temp = strMac.split(":");         
         strValue = "Me-" + str4Temp[4] + str4Temp[5];
         strValue = strValue.replaceAll(" ", "_");
         // The all-zero fallback MAC is not saved, so the name is rebuilt on a later call, when a
         // real MAC may be known.
         if(!strMac.equals("00:00:00:00:00:00"))
            context.getSharedPreferences(SETTING_PREF, 0).edit().putString(PREF_NAME, strValue).commit();
      }
      
      Log.i(TAG,"read_name(), strName=" + strValue);	   
      return strValue;
   }
   
   public static String read_mac(Context context)
   {
      String strMac = context.getSharedPreferences(SETTING_PREF, 0).getString(PREF_MAC, "");
      
      // A stored MAC wins; only when none is stored is it read from the network interfaces.
      if(strMac.equals("")){
         strMac = getLocalMac();
      }

      // Rewrites the value on every call, including one just read from the preferences, but never
      // stores the all-zero fallback, so a failed lookup is retried next time.
      if(!strMac.equals("00:00:00:00:00:00"))
         context.getSharedPreferences(SETTING_PREF, 0).edit().putString(PREF_MAC, strMac).commit();
      
      return strMac;
   }
   
	public static int is_paired(String strMac)
	{
		// Returns the index of the first paired entry with an equal MAC, or -1. strMac must not be
		// null, because equals is called on it.
		int nRet = -1;
		for(int i=0; i<g_lstPaired_Client.size(); i++)
		{
			if(strMac.equals(g_lstPaired_Client.get(i).get_mac()))
			{
				nRet = i;
				break;
			}
		}
		return nRet;
	}
	
	/**
	 * Same first-match search as is_paired, comparing the gateway MAC of each control item;
	 * returns -1 when none matches.
	 */
	public static int find_Item_Control_gw(String macGw)
   {
	   for(int i=0; i<g_lstItem_Control.size(); i++)
      {
         if(macGw.equals(g_lstItem_Control.get(i).getMacGw()))
         {
            return i;           
         }                  
      }	   
	   return -1;
   }
	
	/**
	 * Like find_Item_Control_gw but compares the device MAC, so one gateway MAC and one device MAC
	 * may match different items.
	 */
	public static int find_Item_Control_dev(String macDev)
   {
	   for(int i=0; i<g_lstItem_Control.size(); i++)
      {
         if(macDev.equals(g_lstItem_Control.get(i).getMacDev()))
         {
            return i;
         }                  
      }  
      return -1;
   }
   
   // method for converting dp to pixel
   public static int convert_dp_to_pixel(Context context, int dp)
   {
      // applyDimension multiplies dp by the display density and the cast truncates: 3 dp at
      // density 1.5 is 4.5, which becomes 4 px.
      int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,  context.getResources().getDisplayMetrics());
      
      Log.i(TAG, "convert_dp_to_pixel(), dp=" + dp + ", px=" + px);
      
      return px;
   }
   
   public static boolean isPowerConnected(Context context)
   {
      // With a null receiver, registerReceiver only returns the last sticky battery broadcast and
      // registers nothing, so there is nothing to unregister.
      Intent ret = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      int plugged = ret.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
      // Only AC or USB counts as connected; any other value, including the -1 used when the extra
      // is absent, gives false.
      return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
   }
   
	public static String getLocalIpV4Address()
	{
		String strIP = "0.0.0.0";
		try
		{
			List<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();
	
			if (NetworkInterface.getNetworkInterfaces() == null)
				Log.e(TAG, "NetworkInterface.getNetworkInterfaces() is null");
			
			for (@SuppressWarnings("rawtypes")
			Enumeration en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();)
				interfaces.add((NetworkInterface) en.nextElement());
	
			for (NetworkInterface iFace : interfaces)
			{
				List<InetAddress> addrs = new ArrayList<InetAddress>();
				for (Enumeration en = iFace.getInetAddresses(); en
						.hasMoreElements();)
				{
					addrs.add((InetAddress) en.nextElement());
				}
				
				for (InetAddress inetAddress : addrs)
				{
					String mIP = inetAddress.getHostAddress();
					// first non-loopback IPv4 address wins
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address)
					{
						strIP = mIP;
						return strIP;
					}
				}// for addr: addrs
			} // for iFace : interfaces
		}
		catch (Exception e)
		{
			Log.e(TAG, "getLocalIpV4Address(), error="+e.toString());
		}
		return strIP;
	}
   
  public static String getLocalMac()
  {
     String macAddress = "00:00:00:00:00:00";
     
     try
      {
         // Interfaces are copied to a list first and then scanned with the same rule as
         // getLocalIpV4Address, so both methods pick the same interface.
         List<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();
 
         for (@SuppressWarnings("rawtypes")
         Enumeration en = NetworkInterface.getNetworkInterfaces(); en
               .hasMoreElements();)
            interfaces.add((NetworkInterface) en.nextElement());
 
         for (NetworkInterface iFace : interfaces)
         {
            List<InetAddress> addrs = new ArrayList<InetAddress>();
            for (Enumeration en = iFace.getInetAddresses(); en.hasMoreElements();)
            {
               InetAddress inetAddress = (InetAddress) en.nextElement();
               String mIP = inetAddress.getHostAddress();
               Log.i(TAG,"address.getHostAddress() = " + mIP + ", isIPv4Address=" + (inetAddress instanceof Inet4Address) + ", ni.getHardwareAddress()=" + (iFace == null ? "(null)" : iFace.getHardwareAddress()));
               addrs.add(inetAddress);
            }
            
            for (InetAddress inetAddress : addrs)
            {
               // the MAC of the interface holding the first non-loopback IPv4 address
               if (!inetAddress.isLoopbackAddress()
                     && inetAddress instanceof Inet4Address)
               {
                 
                  byte[] mac = iFace.getHardwareAddress();
                  // When the chosen interface has no hardware address, the all-zero string is
                  // returned at once and later interfaces are not tried.
                  if(mac==null){
                     Log.i(TAG, "invalid mac, mac=" + macAddress);
                     return macAddress;
                  }
                  
                  // The Formatter keeps appending, and toString returns everything written so far,
                  // so after the last byte it holds the whole address: bytes 0x1A, 0x2B gives
                  // "1A:2B". There is no colon after the last byte.
                  Formatter formatter = new Formatter();
                  for (int i = 0; i < mac.length; i++) {
                      macAddress = formatter.format(Locale.getDefault(), "%02X%s", mac[i], (i < mac.length - 1) ? ":" : "")
                              .toString();
                  }
                  Log.i(TAG, "valid ip address, mac=" + macAddress);
                  return macAddress;
               }
                  
            }// for addr : adds
         } // for iFace
      }
      catch (Exception e)
      {
         Log.d(TAG, "getLocalMac(), error=" + e.getMessage());
      }
      
      return macAddress;
  }
  
  public static String getXmlValue(String strXML, String strTagName)
  {
     String strRet = "";
     
     // Takes the first opening tag and the first closing tag: "<a>5</a>" with tag "a" gives "5".
     // If either is missing, or the close comes first, the result is "".
     int i1 = strXML.indexOf("<" + strTagName + ">");
     int i2 = strXML.indexOf("</" + strTagName + ">");
     if(i1 == -1 || i2 == -1 || i1>i2) return strRet ;
     
     // Nested tags with the same name are not paired: the text runs to the first closing tag
     // found.
     strRet = strXML.substring(i1+("<" + strTagName + ">").length(), i2);
     
     return strRet;
  }
  
  public static boolean isPackageInstalled(String packagename, PackageManager packageManager)
  {
      try {
          // Only success or NameNotFoundException matters here; the returned info is discarded.
          packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
          return true;
      } catch (PackageManager.NameNotFoundException e)
      {
          return false;
      }
  }
  
  public static String get_default_account(Context context)
  {
     String strRet = "";
     Pattern emailPattern = Patterns.EMAIL_ADDRESS;

     AccountManager am = AccountManager.get(context);
     Account[] accts = am.getAccounts();
     // Returns the first account whose name looks like an email address and whose type is
     // "com.google", or "" when none match.
     for (Account ac : accts)
     {
        if(emailPattern.matcher(ac.name).matches())
              if(ac.type.equals("com.google"))
              {
                 strRet = ac.name;
                 break;
              }
     }
     
     return strRet;
  }
  
  private static boolean appInstalledOrNot(Context context, String uri)
   {
      PackageManager pm = context.getPackageManager();
      boolean app_installed = false;
      try
      {
         // Same check as isPackageInstalled, except that it gets the PackageManager from the
         // context.
         pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
         app_installed = true;
      }
      catch (PackageManager.NameNotFoundException e)
      {
         app_installed = false;
      }
      return app_installed;
   }
   
   public static String network_type(Context context)
   {
      String strRet = "na";
      ConnectivityManager cm  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = cm.getActiveNetworkInfo();
      
      try
      {
         // info may be null when there is no active network; the catch keeps the log call from
         // ending the method, and the null check below handles that case.
         Log.i(TAG, "type=" + info.getType() + "(WIFI=1, ETHERNET=9, MOBILE=0, DUN/HIPRI/MMS/SUPL=4/5/2/3)");
      }
      catch(Exception e)
      {
         Log.e(TAG, "network_type(), error=" + e.getMessage());
      }
      // Returns "na" when there is no active network or it is not connected; Wi-Fi and Ethernet
      // are named directly, and every other type falls to the mobile subtype switch.
      if((info == null) || (!info.isConnected())){// no network, or not connected
         strRet = "na";
      }else{
         if(info.getType()==ConnectivityManager.TYPE_WIFI)
            strRet = "WiFi";
         else if(info.getType()==ConnectivityManager.TYPE_ETHERNET)
            strRet = "Ethernet";
         else{
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tm.getNetworkOperatorName();
            
            switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT :    strRet = "Mobile.2G(1xRTT)";      break;
            case TelephonyManager.NETWORK_TYPE_CDMA :     strRet = "Mobile.2G(CDMA)";       break;
            case TelephonyManager.NETWORK_TYPE_EDGE :     strRet = "Mobile.2G(EDGE)";       break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0 :   strRet = "Mobile.3G(EVDO_0)";     break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A :   strRet = "Mobile.3G(EVDO_A)";     break;
            case TelephonyManager.NETWORK_TYPE_GPRS :     strRet = "Mobile.2G(GPRS)";       break;
            case TelephonyManager.NETWORK_TYPE_HSDPA :    strRet = "Mobile.3G(HSDPA)";      break;
            case TelephonyManager.NETWORK_TYPE_HSPA :     strRet = "Mobile.3G(HSPA)";       break;
            case TelephonyManager.NETWORK_TYPE_HSUPA :    strRet = "Mobile.3G(HSUPA)";      break;
            case TelephonyManager.NETWORK_TYPE_UMTS :     strRet = "Mobile.3G(UMTS)";       break;
            case TelephonyManager.NETWORK_TYPE_EHRPD :    strRet = "Mobile.3G(EHRPD)";      break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B :   strRet = "Mobile.3G(EVDO_B)";     break;
            case TelephonyManager.NETWORK_TYPE_HSPAP :    strRet = "Mobile.3G(HSPAP)";      break;
            case TelephonyManager.NETWORK_TYPE_IDEN :     strRet = "Mobile.2G(IDEN)";       break;
            // Any subtype not listed is labelled 2G with its raw number, for example
            // "Mobile.2G(unknown-13)".
            default:                                      strRet = "Mobile.2G(unknown-" + tm.getNetworkType()+")";    break;
            }
         }
      }
      
      return strRet;
   }
   
   public static boolean isServiceRunning(Context context, String serviceClassName)
   {
      final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      // Compares the full class name, in the same form as SERVICE_NAME, against each running
      // service, and returns true on the first match.
      final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

      for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
          if (serviceClassName.equals(runningServiceInfo.service.getClassName())){
              return true;
          }
      }
      return false;
   }

}
