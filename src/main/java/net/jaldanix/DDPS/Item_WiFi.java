/*
 * Read-only snapshot of one scanned Wi-Fi access point: SSID, BSSID, signal level and
 * capabilities, set in the constructor and returned unchanged by getters. It carries the same four
 * values as the access-point form of Item_Server.
 */
package net.jaldanix.DDPS;

public class Item_WiFi {
	
	public static final String TAG = "Item_WiFi";
	private String strSSID = "";
	private String strBSSID = "";
	private int nLevel = 0;
	private String strCapabilities = "";
	
	//建構子
	public Item_WiFi(String _strSSID, String _strBSSID, int _nLevel, String _strCapabilities){
		
		strSSID = _strSSID;
		strBSSID = _strBSSID;
		nLevel = _nLevel;
		strCapabilities = _strCapabilities;
		
	}
	
	//取得WiFiAP SSID
	public String getSSID(){
		
		return strSSID;
		
	}
	//取得WiFiAP BSSID
	public String getBSSID(){
		
		return strBSSID;
		
	}
	//取得WiFiAP LEVEL
	public int getLevel(){
		
		return nLevel;
		
	}
	//取得WiFiAP Capabilities
	public String getCapabilities(){
		
		return strCapabilities;
		
	}
}
