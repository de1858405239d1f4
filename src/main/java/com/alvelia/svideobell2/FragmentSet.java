/*
 * Shows the settings page: after inflating the layout it binds the views, sets the account text
 * and three checkboxes from static values held in MainActivity, and attaches click handlers.
 * Clicking a checkbox sends the first two settings to the native netstream layer and saves all
 * three through DatabaseManager. The static MainActivity value is copied only when the save
 * returns a positive count. The exit button asks for confirmation, writes register state 0 and
 * finishes the parent activity, so setParentActivity must have been called before exit is
 * confirmed.
 */
package com.alvelia.svideobell2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alvelia.netcalllive.netstream;
import com.alvelia.paramter.DatabaseManager;

public class FragmentSet extends Fragment {
	
	/**
	 * Taken from the inflated view; the exit handler uses it for string resources and as the
	 * dialog's context.
	 */
	private Context m_contextThis = null;
    View viewSetPage = null;
    
    // 控件集合
    TextView tv_appVersion = null;
    TextView tv_account = null;
    CheckBox checkbox1 = null;
    CheckBox checkbox2 = null;
    CheckBox checkbox3 = null;
    Button btn_exit = null;
    
    /**
     * Set only through setParentActivity; the exit dialog's OK handler calls finish on it.
     */
    MainActivity m_thisMain = null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		viewSetPage = inflater.inflate(R.layout.fragment_set,
				container, false);
        m_contextThis = viewSetPage.getContext();
        
        System.out.println("---Main..,container="+container);
        
        // findViews must run first, because setListener and initUI both dereference the view
        // fields it fills.
        findViews(viewSetPage);
        setListener(viewSetPage);
        // initUI uses setChecked, which does not fire the click listeners, so restoring the saved
        // state writes nothing to the database or the native layer.
        initUI();
        
		return viewSetPage;
	}
	
	@Override  
	public void onDestroyView() {  
	    super.onDestroyView();
	}  
	
	@Override  
	public void onDestroy() {  
	    super.onDestroy();  
	} 
	
	@Override  
	public void onAttach(Activity activity)   
	{  
	    super.onAttach(activity);  
	}  
	  
	@Override  
	public void onDetach() {  
	    super.onDetach();  
	} 
	
	public void setParentActivity(MainActivity o)
	{
		m_thisMain = o;
	}
	
   /**
    * Each ID must exist in fragment_set; a missing one leaves its field null, and setListener or
    * initUI would then throw.
    */
   private void findViews(View view) {
	    tv_appVersion  = (TextView)view.findViewById(R.id.tv_appVersion);
	    tv_account     = (TextView)view.findViewById(R.id.tv_account);
	    checkbox1 = (CheckBox)view.findViewById(R.id.checkbox1);
	    checkbox2 = (CheckBox)view.findViewById(R.id.checkbox2);
	    checkbox3 = (CheckBox)view.findViewById(R.id.checkbox3);
        btn_exit  = (Button)view.findViewById(R.id.btn_exit);
    }
   
   	// 设置各个控件的监听器
	private void setListener(View view) {
		checkbox1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox)v;
				// CompoundButton toggles before calling the click listener, so this is the new
				// state the user just chose.
				boolean bCheck = chk.isChecked();
				System.out.println("checkbox1="+bCheck);
		
				if(bCheck)
				{
					// Checked passes 1 here, while checkbox2 passes 0 when checked.
					netstream.netstreamsetopennodisturbflag(1);
				}
				else
				{
					netstream.netstreamsetopennodisturbflag(0);
				}
		        
		        DatabaseManager database = new DatabaseManager(getContext());
		        // Only a positive return is taken as a stored change; otherwise the static value
		        // keeps its old value and the box no longer matches it.
		        int nRet = database.setDontDisturb(bCheck?1:0);
		        if(nRet>0)
		        {
		        	// initUI reads this static value the next time the page's view is created.
		        	MainActivity.ms_nDontDisturb = bCheck?1:0;
		        }
			}
		});
		
		checkbox2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox)v;
				boolean bCheck = chk.isChecked();
				System.out.println("checkbox2="+bCheck);
				// The database stores 1 when checked, while the native flag receives the opposite
				// value, so the two copies of this setting differ in sense.
				if(bCheck)
				{
					netstream.netstreamsetopenvideoflag(0);
				}
				else
				{
					netstream.netstreamsetopenvideoflag(1);
				}
		        
		        DatabaseManager database = new DatabaseManager(getContext());
		        int nRet = database.setNovideoCalling(bCheck?1:0);
		        if(nRet>0)
		        {
		        	MainActivity.ms_nNovideoCalling = bCheck?1:0;
		        }
			}
		});
		
		checkbox3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox)v;
				boolean bCheck = chk.isChecked();
				System.out.println("checkbox3="+bCheck);
				// Unlocking by shaking has no native flag; the video flag stays as checkbox2 set it.
		        
		        DatabaseManager database = new DatabaseManager(getContext());
		        // Like the other boxes, but only the database and the static value are updated.
		        int nRet = database.setUnlockShaking(bCheck?1:0);
		        if(nRet>0)
		        {
		        	MainActivity.ms_nUnlockShaking = bCheck?1:0;
		        }
			}
		});
		
		btn_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strTips = m_contextThis.getResources().getString(R.string.str_tips);
		        String strOk = m_contextThis.getResources().getString(R.string.str_ok);
		        String strBack = m_contextThis.getResources().getString(R.string.str_cancel);
		        String strExitTips = m_contextThis.getResources().getString(R.string.str_exit_tips);
		        // The dialog is built on the view's context; the negative button only closes it.
		        new AlertDialog.Builder(m_contextThis)
		        .setTitle(strTips)
		        .setMessage(strExitTips)
		        .setPositiveButton(strOk, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
			        	DatabaseManager database = new DatabaseManager(getContext());
				        // The return value of updateRegister is ignored; the activity is finished
				        // either way.
				        database.updateRegister(0);
				        
				        m_thisMain.finish();
		        	}
		        }).setNegativeButton(strBack, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {  
	                }  
			    }).show();
			}
		});
	}
   
    // 初始化界面
    private void initUI() {
    	// If the version lookup fails, getAppVersion returns an empty string and the label reads
    	// just "V".
    	tv_appVersion.setText("V"+getAppVersion());
    	
    	// A null registered name is shown as an empty field.
    	if( MainActivity.ms_strRegisterName == null )
    	{
    		tv_account.setText( "" );
    	}
    	else
    	{
    		tv_account.setText( MainActivity.ms_strRegisterName );
    	}
    	
    	// Any nonzero stored value counts as checked, for this box and the two below.
    	if(MainActivity.ms_nDontDisturb == 0)
    	{
    		checkbox1.setChecked(false);
    	}
    	else
    	{
    		checkbox1.setChecked(true);
    	}
    	
    	if( MainActivity.ms_nNovideoCalling == 0 )
    	{
    		checkbox2.setChecked(false);
    	}
    	else
    	{
    		checkbox2.setChecked(true);
    	}
    	
    	if( MainActivity.ms_nUnlockShaking == 0 )
    	{
    		checkbox3.setChecked(false);
    	}
    	else
    	{
    		checkbox3.setChecked(true);
    	}
    }
    
    /**
     * Reads versionName for this app's own package; NameNotFoundException is caught and printed,
     * and the empty default is returned.
     */
    private String getAppVersion(){
        PackageManager packageManager =getContext().getPackageManager();
        String strAppVer = "";
        try {
            String packageName =  getContext().getPackageName();
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            strAppVer = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        return strAppVer;
    }
}
