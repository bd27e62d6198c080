/*
 * Holds one row of a list of GW and DEV entries: a type code, names, MAC strings, model and
 * version, plus status codes and UI flags that callers read and overwrite through plain accessors.
 * A GW row is built with the nine-argument constructor and a DEV row with the eleven-argument one.
 * Each constructor leaves the other kind's status fields at their NONE value of -1 and its strings
 * empty. No method checks that a status or type value is one of the constants declared here.
 */
package net.jaldanix.DDPS;

public class Item_Control {
	
	private String TAG = "Item_Control";
	/**
	 * Type codes stored in nType; each constructor takes the value from the caller, and neither
	 * checks it against the form that was called.
	 */
	public static final int ITEM_TYPE_NONE = -1;
	public static final int ITEM_TYPE_GW = 0;
	public static final int ITEM_TYPE_DEV = 1;
	/**
	 * Status codes for a GW row. Each group uses -1 for NONE, 0 for NORMAL and 1 or 2 for the
	 * other states, and the matching fields start at -1, so an unset status reads as NONE.
	 */
	public static final int STATUS_GW_NONE = -1;
	public static final int STATUS_GW_NORMAL = 0;//正常連線
	public static final int STATUS_GW_OFFLINE = 1;//斷線
	public static final int STATUS_GW_OFF = 2;//電源關閉
	public static final int STATUS_GWDEV_NONE = -1;//不存在
	public static final int STATUS_GWDEV_NORMAL = 0;//全部正常
	public static final int STATUS_GWDEV_SOMEOFFLINE= 1;//某些已斷線
	public static final int STATUS_GWORDER_NONE = -1;//不存在
	public static final int STATUS_GWORDER_NORMAL = 0;//全部未缺料
	public static final int STATUS_GWORDER_SOMEORDER = 1;//某些缺料
	public static final int STATUS_GWLOW_NONE = -1;//不存在
	public static final int STATUS_GWLOW_NORMAL = 0;//全部數量正常
	public static final int STATUS_GWLOW_SOMELOW = 1;//某些數量不足
	/**
	 * Status codes for a DEV row, laid out with the same -1/0/1/2 pattern as the GW groups.
	 */
	public static final int STATUS_DEV_NONE = -1;//不存在
	public static final int STATUS_DEV_NORMAL = 0;//正常連線
	public static final int STATUS_DEV_OFFLINE = 1;//斷線
	public static final int STATUS_DEV_OFF = 2;//電源關閉
	public static final int STATUS_DEVORDER_NONE = -1;//不存在
	public static final int STATUS_DEVORDER_NORMAL = 0;//未缺料
	public static final int STATUS_DEVORDER_ORDER = 1;//缺料
	public static final int STATUS_DEVLOW_NONE = -1;//不存在
	public static final int STATUS_DEVLOW_NORMAL = 0;//數量正常
	public static final int STATUS_DEVLOW_LOW = 1;//數量不足
	//部件變數
	private int nType = ITEM_TYPE_NONE;
	private String str_Name = "";
	private String str_MacGw = "";
	private String str_MacDev = "";
	private String str_Model = "";
	private String str_Version = "";
	private int nStatusGw = STATUS_GW_NONE;
	private int nStatusGwDev = STATUS_GWDEV_NONE;
	private int nStatusGwOrder = STATUS_GWORDER_NONE;
	private int nStatusGwLow = STATUS_GWLOW_NONE;
	/**
	 * UI flags with differing defaults: the GW expand flag starts true, the DEV more flag starts
	 * false, and enabled starts true. Neither constructor sets them, so every new row gets these
	 * values.
	 */
	private boolean bButtonGwExpand = true;
	/**
	 * Quantity is kept as text, while nTh is an int; only the DEV constructor or their setters
	 * change them, so a GW row has an empty quantity and nTh of 0.
	 */
	private String strQty = "";
	private int nTh = 0;
	private int nStatusDev = STATUS_DEV_NONE;
	private int nStatusDevOrder = STATUS_DEVORDER_NONE;
	private int nStatusDevLow = STATUS_DEVLOW_NONE;
	private boolean bButtonDevMore = false;
	/**
	 * Stays 0 until setTime_lastUpdated is called; no constructor sets it.
	 */
	private long lTime_lastUpdated = 0;
	private boolean bEnabled = true;
	
	//建構子GW
	public Item_Control(int _nType, String _str_Name, String _str_MacGw, String _str_Model, String _str_Version, int _nStatusGw,
						int _nStatusGwDev, int _nStatusGwOrder, int _nStatusGwLow){
		// str_MacDev and all DEV status fields keep their defaults here, so getMacDev on a GW row
		// returns an empty string.
		nType = _nType;
		str_Name = _str_Name;
		str_MacGw = _str_MacGw;
		str_Model = _str_Model;
		str_Version = _str_Version;
		nStatusGw = _nStatusGw;
		nStatusGwDev = _nStatusGwDev;
		nStatusGwOrder = _nStatusGwOrder;
		nStatusGwLow = _nStatusGwLow;
	}
	
	//建構子DEV
	public Item_Control(int _nType, String _str_Name, String _str_MacGw, String _str_MacDev, String _str_Model, String _str_Version, int _nStatusDev,
						String _strQty, int _nTh, int _nStatusDevOrder, int _nStatusDevLow){
		// Takes both MAC strings, so a DEV row carries the str_MacGw of its GW; the GW status
		// fields stay at -1.
		nType = _nType;
		str_Name = _str_Name;
		str_MacGw = _str_MacGw;
		str_MacDev = _str_MacDev;
		str_Model = _str_Model;
		str_Version = _str_Version;
		nStatusDev = _nStatusDev;
		strQty = _strQty;
		nTh = _nTh;
		nStatusDevOrder = _nStatusDevOrder;
		nStatusDevLow = _nStatusDevLow;
	}
	
	//取得資料
	public int getType(){
		return nType;
	}
	
	public String getMacGw(){
		return str_MacGw;
	}
	
	public String getMacDev(){
		return str_MacDev;
	}
	
	public String getName(){
		return str_Name;
	}
	
	/**
	 * Unlike the other setters, returns the stored name, so a caller can assign and use it in one
	 * expression.
	 */
	public String setName(String _strName){
		str_Name = _strName;
		return str_Name;
	}

	public String getModel(){
		return str_Model;
	}
	
	public String getVersion(){
		return str_Version;
	}
	
	public int getStatusGw(){
		return nStatusGw;
	}
	
	public void setStatusGw(int _nStatusGw){
		nStatusGw = _nStatusGw;
	}
	
	public int getStatusGwDev(){
		return nStatusGwDev;
	}
	
	public void setStatusGwDev(int _nStatusGwDev){
		nStatusGwDev = _nStatusGwDev;
	}
	
	public int getStatusGwOrder(){
		return nStatusGwOrder;
	}
	
	public void setStatusGwOrder(int _nStatusGwOrder){
		nStatusGwOrder = _nStatusGwOrder;
	}
	
	public int getStatusGwLow(){
		return nStatusGwLow;
	}
	
	public void setStatusGwLow(int _nStatusGwLow){
		nStatusGwLow = _nStatusGwLow;
	}
	
	public  boolean getButtonGwExpand(){
		return bButtonGwExpand;
	}
	
	public void setButtonGwExpand(boolean _bButtonGwExpand){
		bButtonGwExpand = _bButtonGwExpand;
	}
	
	public int getStatusDev(){
		return nStatusDev;
	}
	
	public void setStatusDev(int _nStatusDev){
		nStatusDev = _nStatusDev;
	}
	
	public String getQty(){
		return strQty;
	}
	
	public void setQty(String _strQty){
		strQty = _strQty;
	}
	
	public int getTh(){
		return nTh;
	}
	
	public void setTh(int _nTh){
		nTh = _nTh;
	}
	
	public int getStatusDevOrder(){
		return nStatusDevOrder;
	}
	
	public void setStatusDevOrder(int _nStatusDevOrder){
		nStatusDevOrder = _nStatusDevOrder;
	}
	
	public int getStatusDevLow(){
		return nStatusDevLow;
	}
	
	public void setStatusDevLow(int _nStatusDevLow){
		nStatusDevLow = _nStatusDevLow;
	}
	
	public boolean getButtonDevMore(){
		return bButtonDevMore;
	}
	
	public void setButtonDevMore(boolean _bButtonDevMore){
		bButtonDevMore = _bButtonDevMore;
	}
	
	public long getTime_lastUpdated(){
		return lTime_lastUpdated;
	}
	
	public void setTime_lastUpdated(long _lTime_lastUpdated){
		lTime_lastUpdated = _lTime_lastUpdated;
	}

	public boolean getEnabled(){
		return bEnabled;
	}
	
	public void setEnabled(boolean _bEnabled){
		bEnabled = _bEnabled;
	}
	
	
	
	
}
