package com.alvelia.paramter;

public class netclientinfo{

	
	//P2P service parameter
	public  String masterserver_name="203.0.113.10";
	public int masterserver_port = 9935;
	public int maxbuilddevcounts = 16;
	
/**
 * A non-static inner class, so each instance is tied to a netclientinfo object.
 */
public	class netclientstruct{
		//server use
		public String domainname = "";	//device id
		public String password = "";		//device password
		
		//user use
		public int getp2pflag;		//app处于获取登录包信息中
		public int openp2pflag;		//app处于p2p模块初始化中
		
		public int autologinflag = 0;
		
		public int rem_pwd_flag = 0;
		
		public int registernameflag;		//是否有注册用户名 =0:当前无注册用户，!=0:已经注册
		
		public String p2puid = "";
	}
	
	
	
	public	netclientstruct netclient = new netclientstruct();
	
	public netclientinfo()
	{
		// Replaces the struct made by the field initializer. Either way each netclientinfo starts
		// with a fresh default struct.
		netclient = new netclientstruct();
	}
	

	
}
