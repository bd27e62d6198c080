/*
 * Describes one discovered server entry of three kinds, chosen by which constructor runs: a UDP
 * service (name, model, IP, port), a Wi-Fi access point (SSID, BSSID, level, capabilities) or a
 * bridge (MAC, model). The type code is fixed at construction. The found flags, Wi-Fi config
 * support, pairing, selection and the IP, port, MAC and name fields can be changed later through
 * setters.
 */
package net.jaldanix.DDPS;

public class Item_Server {

	/**
	 * Type codes returned by getServerType, with the bridge using 3. No constructor produces the
	 * NA value -1; it is only the field's initial value.
	 */
	public static final int TYPE_SERVER_NA = -1;
	public static final int TYPE_SERVER_WIFI_AP = 0;
	public static final int TYPE_SERVER_UDP = 1;
	public static final int TYPE_SERVER_HERMIOT_BRIDGE = 3;
	public static final String TAG = "Item_Server";
	private int nServerType = TYPE_SERVER_NA;
	private boolean bFound_WiFiAP = false;
	private boolean bFound_UDP = false;
	private boolean bFound_HDDS = false;
	private String strIP = "";
	private String strPort = "";
	private String strMAC = "";
	private String strName = "";
	private String strModel = "";
	private boolean bSelected = false;
	//WiFi AP
	private String strSSID = "";
	private String strBSSID = "";
	private int nLevel = 0;
	private String strCapabilities = "";
	private boolean bAllowWifiConfig = false;
	boolean bDeviceIsPaired = false;
	
	//建構子UDP
	public Item_Server(String _strName, String _strModel, String _strIP, int _nPort){
		
		// Port is kept as text, for example _nPort 8080 becomes "8080". bFound_UDP is not set here
		// and stays false until setFound_UDP is called.
		nServerType = TYPE_SERVER_UDP;
		strName = _strName;
		strIP = _strIP;
		strPort = "" + _nPort;
		strModel = _strModel;
		
	}
	
	//建構子AP
	public Item_Server(String _strSSID, String _strBSSID, int _nLevel, String _strCapabilities){
		
		// Only this form marks its entry as found at construction; the UDP and bridge forms leave
		// every found flag false.
		nServerType = TYPE_SERVER_WIFI_AP;
		bFound_WiFiAP = true;
		strSSID = _strSSID;
		strBSSID = _strBSSID;
		nLevel = _nLevel;
		strCapabilities = _strCapabilities;
		
	}
	
	//建構子BRIDGE
	public Item_Server(String _strMAC, String _strModel){
		
		// Overloads are told apart by parameter types: two Strings here, three Strings and an int
		// for UDP, and String, String, int, String for an access point.
		nServerType = TYPE_SERVER_HERMIOT_BRIDGE;
		strMAC = _strMAC;
		strModel = _strModel;
		
	}
	
	//取得服務類型
	public int getServerType(){
		
		return nServerType;
		
	}
	
	//設定AP是否有搜尋到
	public void setFound_WiFiAP(boolean _bFound_WiFiAP){
		
		bFound_WiFiAP = _bFound_WiFiAP;
		
	}
	
	//設定UDP是否有搜尋到
	public void setFound_UDP(boolean _bFound_UDP){
		
		bFound_UDP = _bFound_UDP;

	}
	
	//設定HDDS是否有搜尋到
	public void setFound_HDDS(boolean _bFound_HDDS){
		
		bFound_HDDS = _bFound_HDDS;
		
	}
	
	//取得WiFiAP找到訊號
	public boolean getFound_WiFiAP(){
		
		return bFound_WiFiAP;
		
	}
	
	//取得UDP是否找到訊號
	public boolean getFound_UDP(){
		
		return bFound_UDP;
		
	}
	
	//取得HDDS是否找到訊號
	public boolean getFound_HDDS(){
		
		return bFound_HDDS;
		
	}
	
	//取得WIFI_AP ssid
	public String getSSID(){
		
		return strSSID;
		
	}
	
	//取得WIFI_AP bssid
	public String getBSSID(){
		
		return strBSSID;
		
	}
	
	//取得WIFI_AP level
	public int getLevel(){
		
		return nLevel;
		
	}
	
	//取得WIFI_AP capabilities
	public String getCapabilities(){
		
		return strCapabilities;
		
	}
	
	//取得是否支援Wi-Fi設定服務
	public boolean getAllowWifiConfig(){
		
		return bAllowWifiConfig;
		
	}
	
	//設定是否支援Wi-Fi設定服務
	public void setAllowWifiConfig(boolean _bAllowWifiConfig){
		
		bAllowWifiConfig = _bAllowWifiConfig;
		
	}
	
	//取得是否已綁定裝置
	public boolean getDeviceIsPaired(){
		
		return bDeviceIsPaired;
		
	}
	
	//設定是否已綁定裝置
	public void setDeviceIsPaired(boolean _bDeviceIsPaired){
		
		bDeviceIsPaired = _bDeviceIsPaired;
		
	}
	
	//取常用參數
	public String getIP(){
		return strIP;
	}
	
	public String getPort(){
		return strPort;
	}
	
	public String getMAC(){
		return strMAC;
	}
	
	public String getName(){
		return strName;
	}
	
	public String getModel(){
		return strModel;
	}
	
	//設定常用參數
	public void setIP(String _strIP){
		strIP = _strIP;
	}
	
	public void setPort(String _strPort){
		strPort = _strPort;
	}
	
	public void setMAC(String _strMAC){
		strMAC = _strMAC;
	}
	
	public void setName(String _strName){
		strName = _strName;
	}
	
	public void setSelected(boolean _bSelected){
		bSelected = _bSelected;
	}
	
	public boolean getSelected(){
		return bSelected;
	}
}
