/*
 * Shows the user's devices as a grid of icon tiles with a trailing add tile, and lets the user
 * open, call, authorize, add or delete a device. onCreateView runs loadData before initView,
 * because the SimpleAdapter is built over the same mMaplist that loadData fills. Later reloads
 * clear and refill that list in place and then call notifyDataSetChanged. Device records live in
 * the static MainActivity.ms_arrDevice with count ms_nCurDevNum, and grid position i matches array
 * slot i for every i below that count. Adding and authorizing go through other activities started
 * with request code 1, and a result code of 1 triggers a reload.
 */
package com.alvelia.svideobell2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.alvelia.netcalllive.netstream;
import com.alvelia.paramter.DatabaseManager;
import com.alvelia.paramter.netclientinfo;
import com.alvelia.paramter.netdevicestruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentDevicelist extends Fragment
{
	private View m_viewDevicelistPage = null;
	private Context m_contextThis = null;
	private GridView m_gridView = null;
	/**
	 * Bound to mMaplist in initView; any change to that list needs notifyDataSetChanged on this
	 * adapter before the grid shows it.
	 */
	private SimpleAdapter simpleAdapter = null;
	/**
	 * One map per grid tile, with keys itemText (the device name, or empty for the add tile) and
	 * itemImage (a drawable id). Entries 0 to ms_nCurDevNum-1 follow the order of ms_arrDevice,
	 * and the add tile, when present, is last.
	 */
	private List<HashMap<String, Object>> mMaplist = null;
	/**
	 * Created once in loadData and kept, so its capacity maxbuilddevcounts and its client domain
	 * name are reused on later reloads.
	 */
	private netclientinfo clientinfo = null;
	/**
	 * Set when the add-device dialog is shown, so that the icon click listener in AdapterAddDev
	 * can close it after starting an add activity.
	 */
	private AlertDialog mAlertDlgAddDev = null;
	
    public FragmentDevicelist()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	// Inflated without attaching, since the fragment manager adds the returned view to the
    	// container itself.
    	m_viewDevicelistPage = inflater.inflate(R.layout.fragment_devicelist, container, false);
        m_contextThis = m_viewDevicelistPage.getContext();
        // Must come before initView: the adapter is created over mMaplist, which stays null until
        // loadData allocates it.
        loadData();
        initView(m_viewDevicelistPage);
        return m_viewDevicelistPage;
    }

    /**
     * The lifecycle overrides here only delegate to the superclass and release nothing, so a
     * recreated view reuses the existing clientinfo and mMaplist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
    }
     
    @Override
    public void onDestroy() {
        super.onDestroy();
       
    }
    
    public void onAttach(Activity activity){
        super.onAttach(activity);
        
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
    }
    
    /**
     * Pulls the device list from the netstream layer, copies it into MainActivity.ms_arrDevice,
     * pushes it back as the friend list and rebuilds mMaplist. On a nonzero return nothing is
     * changed and only a log line is written.
     */
    private void loadData()							//添加数据源
    {
    	// First call only: fixes the shared device limit to this client's capacity and hands
    	// clientinfo.netclient to the database's getRegister before its domain name is read below.
    	if (clientinfo == null)
    	{
    		clientinfo = new netclientinfo();
    		MainActivity.MAX_DEVICE_NUM_SUPPORTED = clientinfo.maxbuilddevcounts;
    		DatabaseManager database = new DatabaseManager(getContext());
    		database.getRegister(clientinfo.netclient);
    	}

	    // Allocated once so the SimpleAdapter keeps pointing at the same list object; the
	    // do-not-disturb and video flags are sent to netstream on this first load only.
	    if (mMaplist == null)
	    {
	        mMaplist = new ArrayList<HashMap<String, Object>>();
	        netstream.netstreamsetopennodisturbflag(MainActivity.ms_nDontDisturb);
	        // The stored setting is inverted: an ms_nNovideoCalling of 0 sends 1, and any other
	        // value sends 0.
	        netstream.netstreamsetopenvideoflag(MainActivity.ms_nNovideoCalling == 0 ? 1 : 0);
	    }
	    
	    HashMap<String, Object> map;
	    int i;
	    // A fresh buffer is built on every call, so the null check below always passes.
	    netdevicestruct[] deviceinfo = null;
	    if (deviceinfo == null)
	    {
	        // Every slot is given an object before the call, which receives the array together
	        // with maxbuilddevcounts as its capacity and reports how many entries it filled in
	        // realcounts[0].
	        deviceinfo = new netdevicestruct[clientinfo.maxbuilddevcounts];
	        for (i = 0; i < clientinfo.maxbuilddevcounts; i++)
	        {
	            deviceinfo[i] = new netdevicestruct();
	        }
	    }
	    int rvalue;
	    int[] realcounts = { 0 };
	    // A return of 0 means success; realcounts[0] then holds how many leading entries of
	    // deviceinfo are valid.
	    rvalue = netstream.netstreamgetdeviceinfo(clientinfo.netclient.domainname, deviceinfo, clientinfo.maxbuilddevcounts, realcounts);
	    if (rvalue == 0) {

	        Log.i("FragmentDevicelist", "realcounts[0]=" + realcounts[0] + ", netstreamgetdeviceinfo(.)=" + rvalue);
	        // The shared count is rebuilt from zero. Existing objects in ms_arrDevice are reused
	        // and overwritten field by field, and slots at or past the new count are not touched.
	        MainActivity.ms_nCurDevNum = 0;
	        for (i = 0; i < realcounts[0]; i++) {
	            if (MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum] == null)
	            {
	                MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum] = new netdevicestruct();
	            }
	            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].dev_name = deviceinfo[i].dev_name;
	            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].dev_domain = deviceinfo[i].dev_domain;
	            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].dev_pwd = deviceinfo[i].dev_pwd;
	            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].devicetype = deviceinfo[i].devicetype;
	            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].status = deviceinfo[i].status;
	            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].regionid = deviceinfo[i].regionid;
	            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].period = deviceinfo[i].period;
	            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].building = deviceinfo[i].building;
	            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].unit = deviceinfo[i].unit;
	            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].floor = deviceinfo[i].floor;
	            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].room = deviceinfo[i].room;
	            MainActivity.ms_nCurDevNum++;

	        }
	        
	        // The netstream layer gets the freshly filled shared array and its count; for example,
	        // a count of 3 covers slots 0 to 2.
	        netstream.netstreamclientsetfriendinfo(MainActivity.ms_arrDevice, MainActivity.ms_nCurDevNum);

	        //更新配置表的数据
	        DatabaseManager database = new DatabaseManager(getContext());

	        database.getAllSettings();
	        // Cleared only after a successful fetch, so a failed reload keeps the previous tiles.
	        mMaplist.clear();

	        for (i = 0; i < MainActivity.ms_nCurDevNum; i++) {
	            map = new HashMap<String, Object>();
	            map.put("itemText", MainActivity.ms_arrDevice[i].dev_name);
	             //增加图片
	            if (MainActivity.ms_arrDevice[i].devicetype == netdevicestruct.DTYPE_INTERCOM) {
	                if (MainActivity.ms_arrDevice[i].status == netdevicestruct.STATUS_NOT_AUTH)
	                    map.put("itemImage", R.drawable.icon_intercom_not);
	                else
	                    map.put("itemImage", R.drawable.icon_intercom);
	            }
	            else if (MainActivity.ms_arrDevice[i].devicetype == netdevicestruct.DTYPE_BELL) {
	                if (MainActivity.ms_arrDevice[i].status == netdevicestruct.STATUS_NOT_AUTH)
	                    map.put("itemImage", R.drawable.icon_bell_not);
	                else
	                    map.put("itemImage", R.drawable.icon_bell);
	            }
	            else if (MainActivity.ms_arrDevice[i].devicetype == netdevicestruct.DTYPE_GUARD) {
	                if (MainActivity.ms_arrDevice[i].status == netdevicestruct.STATUS_NOT_AUTH)
	                    map.put("itemImage", R.drawable.icon_guard_not);
	                else
	                    map.put("itemImage", R.drawable.icon_guard);
	            }
	            else
	                map.put("itemImage", R.drawable.ic_launcher);

	            mMaplist.add(map);
	        }

	    	// The add tile has empty text, which the long-click handler checks for. Example: with
	    	// a limit of 4 and 3 devices the grid gets four tiles and index 3 is the add tile;
	    	// with 4 devices there is no add tile.
	    	if(MainActivity.ms_nCurDevNum < MainActivity.MAX_DEVICE_NUM_SUPPORTED)
	    	{
	    		map = new HashMap<String, Object>();
	    		map.put("itemText", "");							//增加文字
	    		map.put("itemImage", R.drawable.add);				//增加图片
	    		mMaplist.add(map);
	    	}
	    }
         else
	        Log.i("JNILOG", "netstreamgetdeviceinfo=" + rvalue);
	}
    
    /**
     * Backs the add-device dialog with one row per string in arr, each row holding three icons
     * that open different add screens. Rows carry no data, so getItem returns null and getItemId
     * returns 0.
     */
    private class AdapterAddDev extends BaseAdapter {
    	private Context mContext;
    	private String[] mArr;

    	public AdapterAddDev(Context c, String[] arr)
    	{
    		mContext = c;
    		mArr = arr;
    	}

    	public int getCount() {
    		return mArr.length;
    	}

    	public Object getItem(int position) {
    		return null;
    	}

    	public long getItemId(int position) {
    		return 0;
    	}

    	/**
    	 * A new row is inflated on every call and convertView is ignored. All three icons share
    	 * one click listener, which tells them apart by view id.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {
    		 /* 从XML布局文件中得到视图*/
    		LayoutInflater inflate = LayoutInflater.from(mContext);
    		View myView = inflate.inflate(R.layout.adapter_add_dev, null);
    		/* 渲染视图*/
    		ImageView icon1 = (ImageView)myView.findViewById(R.id.list_item_icon1);
    		ImageView icon2 = (ImageView)myView.findViewById(R.id.list_item_icon2);
    		ImageView icon3 = (ImageView)myView.findViewById(R.id.list_item_icon3);
    		icon1.setOnClickListener(OnClientListenerAlert);
    		icon2.setOnClickListener(OnClientListenerAlert);
    		icon3.setOnClickListener(OnClientListenerAlert);
    		
    		System.out.println("FragmentDevicelist.java ms_arrDevice.length="+MainActivity.ms_arrDevice.length);
    		if(MainActivity.ms_arrDevice.length > 0)
    		{
	    		// The row position indexes ms_arrDevice directly; with arr of length 1 this is
	    		// always slot 0, and STATUS_NOT_EXIST there greys out all three icons.
	    		netdevicestruct objDev = MainActivity.ms_arrDevice[position];
	    		// An empty slot leaves the icons as they are laid out in the XML.
	    		if(objDev == null)
	    			return myView;
	    		
	    		System.out.println("objDev.status="+objDev.status);
	    		if(objDev.status == netdevicestruct.STATUS_NOT_EXIST)
	    		{
	    			icon1.setImageResource(R.drawable.icon_intercom_not);
	    			icon2.setImageResource(R.drawable.icon_bell_not);
	    			icon3.setImageResource(R.drawable.icon_guard_not);
	    		}
    		}
    		return myView;
    	}
    	/**
    	 * Each icon starts its add activity with request code 1, so onActivityResult reloads the
    	 * grid when that activity finishes with result 1. The dialog is then dismissed and the
    	 * field cleared, so a later tap does not reach a closed dialog.
    	 */
    	View.OnClickListener OnClientListenerAlert = new View.OnClickListener(){
        	public void onClick(View v) {
        		switch (v.getId())
        		{
	        		case R.id.list_item_icon1:																		//楼宇对讲
	        			{
	        				Intent intent = new Intent(getActivity(), AddBuilderActivity.class);
	                		startActivityForResult(intent, 1);
	        			}
	        			break;
	        		case R.id.list_item_icon2:																		//可视门铃
	        			{
	        				Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
	                		startActivityForResult(intent, 1);
	        			}
	        			break;
	        		case R.id.list_item_icon3:																		//安防监控
	        			{
	        				Intent intent = new Intent(getActivity(), AddGuardActivity.class);
	                		startActivityForResult(intent, 1);
	        			}
	        			break;
	        		default:
	        			break;
        		}
        		
        		if(mAlertDlgAddDev != null)
        		{
        			mAlertDlgAddDev.dismiss();
        			mAlertDlgAddDev = null;
        		}
        	}
        };
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	System.out.println("FragmentDeviceList.java requestCode="+requestCode+",resultCode="+resultCode);
    	switch(requestCode)
    	{
	    	case 1:
	    		{
	    			// Only result code 1 reloads. AuthorizeActivity is started with the same
	    			// request code, so a result of 1 from it refreshes the grid too. loadData
	    			// refills mMaplist in place, and notifyDataSetChanged redraws the grid from
	    			// it.
	    			if(resultCode == 1)
	    			{
	    				loadData();
	    				simpleAdapter.notifyDataSetChanged();
	    			}
	    			break;
	    		}
    	}
    }
    
    /**
     * Binds mMaplist to the grid through a SimpleAdapter that puts itemText into R.id.imageText
     * and itemImage into R.id.imageView, then installs the tap and long-press handlers.
     */
    private void initView(View view) 
    {
    	m_gridView = (GridView) view.findViewById(R.id.gridView);
    	/**                这里定义的是gridview_item布局中用到的控件, 分别为文字和图标**/
        simpleAdapter = new SimpleAdapter(view.getContext(), mMaplist, R.layout.gridview_item,
                new String[] {"itemText", "itemImage"}, new int[] {R.id.imageText, R.id.imageView});
        /**       将simpleAdapter载入到gridview控件中     **/
        m_gridView.setAdapter(simpleAdapter);
        //gridview设置点击监听
        m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int index, long id) {
                	System.out.println("FragmentDeviclist, index="+index+", ms_nCurDevNum="+MainActivity.ms_nCurDevNum);
                	// Tiles below ms_nCurDevNum are devices, and any later index is the add tile.
                	// Example: with 3 devices, indexes 0 to 2 open a device and index 3 opens the
                	// add dialog.
                	if(index < MainActivity.ms_nCurDevNum)
                	{
                		HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(index);
                		String strDevName = (String) item.get("itemText");
                		netdevicestruct[] netDevice = new netdevicestruct[1];
                		// The device is looked up by its displayed name and the first match wins.
                		// A name with no match goes on with a blank netdevicestruct.
                		for(netdevicestruct objDev : MainActivity.ms_arrDevice)
                		{
                			if(objDev.dev_name.equals(strDevName))
                			{
                				netDevice[0] = objDev;
                				break;
                			}
                		}
                		if(netDevice[0] == null)
                			netDevice[0] = new netdevicestruct();
                		
                		// Bells only show their domain in an info dialog, intercoms and guards go
                		// to AuthorizeActivity, and other types get a call confirmation.
                		if(netDevice[0].devicetype == netdevicestruct.DTYPE_BELL)						//可视门铃
                		{
                			String strTips = m_contextThis.getResources().getString(R.string.str_tips);
                			String strDomain = String.format("%s: %s", m_contextThis.getResources().getString(R.string.str_username), netDevice[0].dev_domain);
                			new AlertDialog.Builder(m_contextThis).setTitle(strTips).setMessage(strDomain).show();
                		}
                		else
	                		if(netDevice[0].devicetype == netdevicestruct.DTYPE_INTERCOM ||
	                			netDevice[0].devicetype == netdevicestruct.DTYPE_GUARD)						//楼宇对讲, 安防监控
	                		{
				                int i;
				                // The slot index is found again by name and passed to
				                // AuthorizeActivity as INTENT_AUTH_DEVICEINDEX. If no slot
				                // matches, a toast is shown and nothing is started.
				                for(i = 0; i < MainActivity.ms_arrDevice.length; i ++)
				                {		//找到下标 index
				    				if(strDevName.equals(MainActivity.ms_arrDevice[i].dev_name))
				    					break;
				    			}
				                if(i >= MainActivity.ms_arrDevice.length)
				                {
				                	String str = m_contextThis.getResources().getString(R.string.str_search_fail_by_alias);
									Alert.showToast(m_contextThis, str);
									return;
				                }
				                Intent intent = new Intent(getActivity(), AuthorizeActivity.class);
				                intent.putExtra(Constant.INTENT_AUTH_DEVICETYPE, netDevice[0].devicetype);
				                intent.putExtra(Constant.INTENT_AUTH_DEVICEINDEX, i);
								startActivityForResult(intent, 1);
	                		}
	                		else
	                		{				//弹出框,确认是否呼叫
	                			String strTips = m_contextThis.getResources().getString(R.string.str_tips);
				                String strCall = m_contextThis.getResources().getString(R.string.str_calling);
				                String strManageCenter = m_contextThis.getResources().getString(R.string.str_manage_center);
				                // Floor and room are each padded to two digits, so floor 3 and
				                // room 12 give "0312", followed by the manage-center string and
				                // "!".
				                String strFloorRoom = String.format("%02d%02d %s!", netDevice[0].floor, netDevice[0].room, strManageCenter);
				                // Copied into a final local so the dialog listener can read it
				                // after this method has returned.
				                final int nRegionID = netDevice[0].regionid;
				                String strBack = m_contextThis.getResources().getString(R.string.str_back);
				                DialogInterface.OnClickListener OnClickDialogListener = new DialogInterface.OnClickListener() {
			            	    	@Override
			            	    	public void onClick(DialogInterface dialog, int which) {
			            	    		Intent intent = new Intent();
			                            intent.setClass(getActivity(), CallOutActivity.class);
			                            Bundle bundle = new Bundle(); 
			                            bundle.putString("devicenamestr", strDevName);
			                            bundle.putInt("regionid", nRegionID);
			                            intent.putExtras(bundle);
			                            // The call screen receives the device name and region id
			                            // as extras under devicenamestr and regionid.
			                            startActivity(intent);
			            	    	}
			                	};
				                new AlertDialog.Builder(m_contextThis).setTitle(strTips).setMessage(strFloorRoom).setPositiveButton(strCall, OnClickDialogListener)
				                .setNegativeButton(strBack, new DialogInterface.OnClickListener() {
			            	    	@Override
			            	    	public void onClick(DialogInterface dialog, int which) {
			            	    	}
			                	}).show();
	                			
	                		}

                	}
                	else
                	{		//弹出添加设备的框
                		// One empty string gives the adapter exactly one row, which is one set of
                		// three icons.
                		String[] arr = {""};
                		AlertDialog.Builder builder = new AlertDialog.Builder(m_contextThis);

                		//标题
                		LayoutInflater inflate = LayoutInflater.from(m_contextThis);
            			View viewAlertTitle = inflate.inflate(R.layout.alert_title, null);
                		builder.setCustomTitle(viewAlertTitle);

                		//列表项目
                		BaseAdapter adapterAddDev = new AdapterAddDev(m_contextThis, arr);
                		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            	dialogInterface.dismiss();
                            	System.out.println("alert, which="+i);
                            }
                        };
                        // No item listener is passed, so taps reach only the icon listeners inside
                        // the row.
                        builder.setAdapter(adapterAddDev, null);
                		builder.create();
                		// The shown dialog is kept so the icon listener can dismiss it once an add
                		// activity has been started.
                		mAlertDlgAddDev = builder.show();
                	}
                }
            });	
        
        m_gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        		@SuppressWarnings("unchecked")
				HashMap<String, Object> itemMap = (HashMap<String, Object>) parent.getItemAtPosition(position);
        		
        		int curdeleteindex = position;
        		
        		String strDevName = (String) itemMap.get("itemText");
        		// The add tile has empty text, so long-pressing it shows no dialog; the press is
        		// still consumed by the return below.
        		if(strDevName.length() > 0)
        		{

	                String strTips = m_contextThis.getResources().getString(R.string.str_tips);
	                String strOk = m_contextThis.getResources().getString(R.string.str_ok);
	                String strDelDev = m_contextThis.getResources().getString(R.string.str_del_dev);
	                String strBack = m_contextThis.getResources().getString(R.string.str_back);
	                
	                DialogInterface.OnClickListener OnClickDialogListener = new DialogInterface.OnClickListener() {
	    	    		@Override
	    	    		public void onClick(DialogInterface dialog, int which) {
	    	    			// Checked again when OK is pressed, so an index that is no longer a
	    	    			// device leads to no deletion.
	    	    			if(curdeleteindex< MainActivity.ms_nCurDevNum)
	    	    			{
	    	    				DatabaseManager database = new DatabaseManager(getContext());
	    	    				netdevicestruct objDev = MainActivity.ms_arrDevice[curdeleteindex];
	    	
	    	    				// The device is removed on the netstream side first. If that fails
	    	    				// with a nonzero result, a toast is shown and the database, shared
	    	    				// array and grid stay unchanged.
	    	    				int nRet = netstream.netstreamdeldevice(MainActivity.ms_strRegisterName, objDev);
	    	    				System.out.println("netstreamdeldevice, nRet="+nRet);
	    	    				if(nRet != 0)
	    	    				{
	    	    					String strFail = m_contextThis.getResources().getString(R.string.str_del_dev_fail);
	    	    		            Alert.showToast(m_contextThis, strFail);
	    	    		            
	    	    				}
	    	    				else
	    	    				{
	    	    					database.deleteDevice(objDev.dev_name);
	    	    					MainActivity.ms_nCurDevNum--;
	    	    					// Shifts the remaining devices down one slot so grid positions
	    	    					// stay aligned with array slots. Example: with 3 devices and
	    	    					// index 0 deleted, the count becomes 2, slots 1 and 2 move to
	    	    					// 0 and 1, and slot 2 is cleared next.
	    	    					System.arraycopy(MainActivity.ms_arrDevice, curdeleteindex + 1, MainActivity.ms_arrDevice, curdeleteindex, MainActivity.ms_nCurDevNum - curdeleteindex);
		    	    				MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum] = null;		//清空最后一项变量
		    						// Removing the same position keeps mMaplist in step with
		    						// ms_arrDevice, since both hold devices in the same order.
		    						mMaplist.remove(curdeleteindex);
		    						// A full list had no add tile; now there is room for one again.
		    						if(MainActivity.ms_nCurDevNum == MainActivity.MAX_DEVICE_NUM_SUPPORTED - 1)
		    						{
		    							HashMap<String, Object> map = new HashMap<String, Object>();
		    							map.put("itemText", "");
		    							map.put("itemImage", R.drawable.add);
		    							mMaplist.add(map);
		    						}
		    						int rvalue;
		    						// The friend list is rebuilt from the database rather than
		    						// from ms_arrDevice, with a fresh netclientinfo used only for
		    						// its capacity. If the database reports no rows, nothing is
		    						// sent.
		    						if(MainActivity.ms_nCurDevNum > 0)
		    						{
		    							netclientinfo clientinfo = new netclientinfo();
		    					        netdevicestruct[] deviceinfo = new netdevicestruct[clientinfo.maxbuilddevcounts];
		    					        for (int ii = 0; ii < clientinfo.maxbuilddevcounts; ii++) {
		    					            deviceinfo[ii] = new netdevicestruct();				//分配内存
		    					        }
		    					        int[] realcounts = new int[1];
	
		    					        database.getDevicelist(deviceinfo, clientinfo.maxbuilddevcounts, realcounts);
		    	        			    if(realcounts[0] > 0)
		    	        			    {		//通讯模块更新好友列表
		    	        			    	rvalue = netstream.netstreamclientsetfriendinfo(deviceinfo, realcounts[0]);
		    							    if(rvalue != 0)
		    							    	Log.i("JNILOG", "netstreamclientsetfriendinfo,err="+rvalue);
		    	        			    }
		    						}
		    						else
		    						{
		    							// With no devices left, the friend list is cleared by
		    							// passing null and a count of 0.
		    							rvalue = netstream.netstreamclientsetfriendinfo(null, 0);		//通讯模块删除好友
									    if(rvalue != 0)
									    	Log.i("JNILOG", "netstreamclientsetfriendinfo,num=0 err="+rvalue);
		    						}
		    						simpleAdapter.notifyDataSetChanged();						//刷新列表
	    	    				}
	    	    			}
	    	    		}
	                };
	                new AlertDialog.Builder(m_contextThis).setTitle(strTips).setMessage(strDelDev+"?").setPositiveButton(strOk, OnClickDialogListener)
	                .setNegativeButton(strBack, new DialogInterface.OnClickListener() {
	        	    	@Override
	    	    		public void onClick(DialogInterface dialog, int which) {
		            	}
	            	}).show();
        		}
				// Returning true consumes the press, so it does not also fire onItemClick.
				return true;
			}
        	
        });        
    }
}
