/*
 * Describes one file entry for a list: names, paths, size and type as strings, a date as a boxed
 * Long, a thumbnail path, an image order number, a file type code, a selection flag, the source
 * server string and a progress value. The constructor sets everything except progress, which
 * always starts at 0. Afterwards only selection, progress, thumbnail path and image order can
 * change.
 */
package net.jaldanix.DDPS;

public class Item_File {
	
	private String str_name = "";
	private String str_nameFullByte = "";
	private String str_path = "";
	private String str_pathFullByte = "";
	private String str_size = "";//檔案大小
	private String str_type = "";//類型
	/**
	 * Boxed Long holding 0 before construction; the constructor replaces it with the caller's
	 * value, which can be null because the parameter is a Long object.
	 */
	private Long long_date = Long.parseLong("0");//日期、時間
	private String str_thumbnail_path = "";
	private int imgNo = 0;
	private String str_filetype = "";//檔案類型代碼
	private boolean b_selected = false;//選取狀態
	private String str_local_server = "";
	private int n_done = 0;
	
	//建構子
	public Item_File(	String _strName, 
						String _strNameFullByte,
						String _strPath, 
						String _strPathFullByte, 
						String _strSize, 
						String _strType, 
						Long _long_date, 
						String _str_thumbnail_path,
						int _imgNo,
						String _str_filetype,
						boolean _b_selected,
						String _str_local_server )
												{
													str_name = _strName;
													str_nameFullByte = _strNameFullByte;
													str_path = _strPath;
													str_pathFullByte = _strPathFullByte;
													str_size = _strSize;
													str_type = _strType;
													long_date = _long_date;
													str_thumbnail_path = _str_thumbnail_path;
													imgNo = _imgNo;
													str_filetype = _str_filetype;
													b_selected = _b_selected;
													str_local_server = _str_local_server;
													// Progress is not a constructor argument; each new
													// item starts at 0 and changes only through done().
													n_done = 0;
												}
	
	//取得檔案名稱
	public String getname(){
		return str_name;
	}
	//取得檔案類型
	public String getfiletype(){
		return str_filetype;
	}
	//取得檔案日期
	public Long getdate(){
		return long_date;
	}
	//取得完整檔案名稱
	public String getnameFullByte(){
		return str_nameFullByte;
	}
	//取得路徑
	public String getpath(){
		return str_path;
	}
	//取得縮圖路徑
	public String getThumbnailPath(){
		return str_thumbnail_path;
	}
	//取得完整路徑
	public String getpathFullByte(){
		return str_pathFullByte;
	}
	//取得檔案大小
	public String getsize(){
		return str_size;
	}
	//取得類型
	public String gettype(){
		return str_type;
	}
	//取得檔案選取狀態
	public boolean getselected(){
		return b_selected;
	}
	//取得完成進度
	public int getdone(){
		return n_done;
	}
	//取得圖片順序
	public int getimgNo(){
		return imgNo;
	}
	//改檔案狀態
	public void selected(boolean _b_selected){
		b_selected = _b_selected;
	}
	//檔案本來是來自哪台
	public String get_local_server(){
		return str_local_server;
	}
	//改完成進度
	public void done(int _n_done){
		n_done = _n_done;
	}
	//改縮圖路徑
	public void setThumbnailPath(String _str_path){
		str_thumbnail_path = _str_path;
	}
	//改圖片順序
	public void setimgNo(int _imgNo){
		imgNo =_imgNo;
	}
	
}
