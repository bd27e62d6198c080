/*
 * Record of one paired device keyed by a MAC string. The name, id, dev, pwd and model strings are
 * fixed at construction, and only the last-updated long can change afterwards.
 */
package net.jaldanix.DDPS;

public class Item_Paired {

	private String strMac = "";
	private String strName = "";
	private String strId = "";
	private String strDev = "";
	private String strPwd = "";
	private String strModel = "";
	private long lLastUpdated = 0;//最後更新時間
	
	//建構子
	public Item_Paired(String _Mac){
		
		strMac = _Mac;
		
	}
	
	//建構子
	public Item_Paired(String _Mac, String _Name, String _Id, String _Dev, String _Pwd, String _Model){
		
		strMac = _Mac;
		strName = _Name;
		strId = _Id;
		strDev = _Dev;
		strPwd = _Pwd;
		strModel = _Model;
		
	}
	
	//取得資料	
	public String get_mac(){
		return strMac;
	}
	
	public String get_name(){
		return strName;
	}
	
	public String get_id(){
		return strId;
	}
	
	public String get_dev(){
		return strDev;
	}
	
	public String get_pwd(){
		return strPwd;
	}
	
	public String get_model(){
		return strModel;
	}
	
	public void set_lastUpdated(long _lLastUpdated){
		lLastUpdated = _lLastUpdated;
	}
	
	public long get_lastUpdated(){
		return lLastUpdated;
	}
	
}
