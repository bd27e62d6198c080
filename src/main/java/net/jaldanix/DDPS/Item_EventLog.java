/*
 * Record of one event log entry: date-time, nickname, device name, content, id and role account.
 * All are kept as the strings passed to the constructor and read back through get_ methods, with
 * no setters, parsing or validation.
 */
package net.jaldanix.DDPS;

public class Item_EventLog {

	private String strDateTime = "";
	private String strNickname = "";
	private String strDeviceName = "";
	private String strContent = "";
	private String strId = "";
	private String strRoleAccount = "";
	
	public Item_EventLog(String _strDateTime, String _strNickname, String _strDeviceName, String _strContent, String _strId, String _strRoleAccount){
		
		strDateTime = _strDateTime;
		strNickname = _strNickname;
		strDeviceName = _strDeviceName;
		strContent = _strContent;
		strId = _strId;
		strRoleAccount = _strRoleAccount;
		
	}
	
	//取得資料	
	public String get_DateTime(){
		return strDateTime;
	}
	
	public String get_Nickname(){
		return strNickname;
	}
	
	public String get_DeviceName(){
		return strDeviceName;
	}
	
	public String get_Content(){
		return strContent;
	}
	
	public String get_Id(){
		return strId;
	}
	
	public String get_RoleAccount(){
		return strRoleAccount;
	}
	
}
