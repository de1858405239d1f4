/*
 * Holds one device's data: name, domain and password text, a type code, location numbers (region,
 * period, building, unit, floor, room) and a status. New instances default to DTYPE_BELL and zero
 * location.
 */
package com.alvelia.paramter;

public class netdevicestruct {
	//默认该设备为门口机设备
	//系列化的结构体保存设备列表
	public String dev_name;
    public String dev_domain ;
    public String dev_pwd ;
    public int devicetype = DTYPE_BELL;
    
    public int regionid = 0;
    
    public int period = 0;
    
    public int building = 0;
    public int unit = 0;
    public int floor = 0;
    public int room = 0;
    
    public int status;
    
    public static int DTYPE_INTERCOM = 3;
    public static int DTYPE_BELL = 6;
    public static int DTYPE_GUARD = 8;
    
    public static int STATUS_NOT_EXIST = 0;
    public static int STATUS_OK = 1;
    public static int STATUS_NOT_AUTH = 2;
}
