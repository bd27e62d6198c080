/*
 * Named point with latitude and longitude as doubles, set once in the constructor and read back
 * through getters.
 */
package net.jaldanix.DDPS;

public class Item_WS {
	
	public static final String TAG = "Item_WS";
	private String strName = "";
	/**
	 * The initial value is always overwritten, since the only constructor assigns both
	 * coordinates.
	 */
	private double dblLat = 200.1;//緯度
	private double dblLng = 200.1;//經度
	
	//建構子
	public Item_WS(String _strName, double _dblLat, double _dblLng){
		
		strName = _strName;
		dblLat = _dblLat;
		dblLng = _dblLng;
	}
	
	//取得名稱
	public String getName(){
		
		return strName;
		
	}
	//取得緯度LAT
	public double getLat(){
		
		return dblLat;
		
	}
	//取得經度LNG
	public double getLng(){
		
		return dblLng;
		
	}
}
