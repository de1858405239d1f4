/*
 * Lists the .jpg and .txt files in MainActivity.SDCARD_ROOT + SMS_DIR in a swipe-menu list.
 * searchRecordList rebuilds the shared item list from disk, and sortList orders it by the text
 * after each name's first underscore, largest first; the adapter is then notified. Tapping a .jpg
 * row opens it in an external image viewer. Swiping a row reveals a delete button that removes
 * that one file. A long press offers to delete every listed file. The same list instance is held
 * by the adapter, so every change here must be followed by notifyDataSetChanged.
 */
package com.alvelia.svideobell2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentSms extends Fragment {
	
    private View viewSmsPage = null;

    /**
     * Wrapped by Collections.synchronizedList, so each single call is synchronized; the adapter
     * receives this same instance.
     */
    private List<LocalFileInfo> mAdapterItemList = null;
    private AdapterSmsList mAdapter = null;
    private SwipeMenuListView mListView = null;
    
    /**
     * Message code the handler answers with a delayed adapter refresh.
     */
    private static final int WHAT_NOTIFY_UPDATE_LIST = 0x01;
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		viewSmsPage = inflater.inflate(R.layout.fragment_sms,
				container, false);

        // listViewInit also reads the directory, so the list is already filled when the view is
        // returned.
        listViewInit(viewSmsPage);
        
		return viewSmsPage;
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
	
	// 单位转换
	public static int dp2px(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context
						.getResources().getDisplayMetrics());
	}
	
	// 列表展示初始化
	private void listViewInit(View lsDevices)
	{
		mAdapterItemList = Collections
				.synchronizedList(new ArrayList<LocalFileInfo>());
        mListView = (SwipeMenuListView)lsDevices.findViewById(R.id.listView);
        mAdapter = new AdapterSmsList(getContext(), mAdapterItemList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(listViewOnItemClickListener);
        mListView.setOnItemLongClickListener(listViewOnItemLongClickListener);
        // 设置分隔线
        mListView.setDivider(new ColorDrawable( this.getResources().getColor(R.color.color_ui_main)));
        mListView.setDividerHeight(  1 );    
        
        // The library calls this once per row; it adds a single item, so the menu's only index is
        // 0.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getContext());
				// set item background
				deleteItem
						.setBackground(new ColorDrawable(Color.rgb(0xF9, 63,
								0x25)));
				// set item width
				deleteItem.setWidth(dp2px(getContext(), 80));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
       
		mListView.setMenuCreator(creator);
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The position from the menu is used directly as the index into the item list.
				LocalFileInfo item = mAdapterItemList.get(position);
				switch (index) {
				case 0:
					String strJpg = item.getRecordThumbnailFile();
					File file = new File(strJpg);
					// The row is removed only if the file was actually deleted. The adapter is told
					// at once, as a layout in between would find the count changed; a second
					// refresh is posted 200 ms later through the main-thread handler.
					if (file.delete()) {
						mAdapterItemList.remove(position);
						mAdapter.notifyDataSetChanged();
						handler.sendEmptyMessageDelayed(WHAT_NOTIFY_UPDATE_LIST, 200);
					}
					break;
				}
			}
		});
        
		// set SwipeListener
		mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			
			@Override
			public void onSwipeStart(int position) {
				
			}
			
			@Override
			public void onSwipeEnd(int position) {
			}
		});

		// Runs after mAdapter is assigned, which it needs because it calls notifyDataSetChanged.
		searchRecordList();
	}
	
	private AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long id) {
			// Returns early when the list is empty.
			if (mAdapterItemList.size() == 0
					|| mAdapterItemList.size() < position) {
				return;
			}

			// Header rows count in the click position but are not in the item list; with no
			// headers added here, pos equals position.
			int pos = position - mListView.getHeaderViewsCount();
			if (pos < 0)
				return;

			LocalFileInfo info = mAdapterItemList.get(pos);
			
			String strFilename = info.strFileName;
			// Only .jpg rows open; tapping a .txt row does nothing.
			if(strFilename.endsWith(".jpg")){
				// Builds the same path that LocalFileInfo.getRecordThumbnailFile returns.
				String file = MainActivity.SDCARD_ROOT+ MainActivity.SMS_DIR+ strFilename;
				showPicture( file );
			}
		}
	};// end listViewOnItemClickListener
	
	private AdapterView.OnItemLongClickListener listViewOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View v,
				final int postion, long id) {
			Context contexThis = getContext();
			String strTips = contexThis.getResources().getString(
					R.string.str_tips);
			String strMsg = contexThis.getResources().getString(
					R.string.tips_del_all_sms);
			String strOk = contexThis.getResources()
					.getString(R.string.str_ok);
			String strBack = contexThis.getResources().getString(
					R.string.str_back);

			// A confirmation comes first because OK deletes every file in the list, not only the
			// pressed row.
			new AlertDialog.Builder(getContext())
					.setTitle(strTips)
					.setMessage(strMsg + "?")
					.setPositiveButton(strOk,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// nPos counts the items whose file was deleted.
									int nPos = 0;
									// Tries each item's file; items whose path is null are skipped
									// and not counted.
									for (LocalFileInfo item : mAdapterItemList) {
										
										String strJpg = item
												.getRecordThumbnailFile();
										if (strJpg != null) {
											File file = new File(strJpg);
											if (file.delete()) {
												++nPos;
											}
										}
									}

									// The list is emptied only when every file was deleted;
									// otherwise it is read again and shows the files left.
									if (nPos == mAdapterItemList.size()) {
										mAdapterItemList.clear();
									} else {
										// Rebuilds the list from disk; if nothing is left,
										// searchRecordList shows the no-messages toast.
										searchRecordList();
									}
									
									mAdapter.notifyDataSetChanged();
								}
							})
					.setNegativeButton(strBack,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();// 在按键响应事件中显示此对话框

			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	};// end listViewOnItemLongClickListener
	
	/**
	 * A Handler made with no arguments is bound to the Looper of the thread that constructs the
	 * fragment, and the delayed refresh runs there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_NOTIFY_UPDATE_LIST:
				mAdapter.notifyDataSetChanged();
				break;
			}
		};
	};
  
	public void showPicture( String strFile)
	{
		if (strFile.trim().length() <= 0)
			return;
		String strUrl = "file://" + strFile;

		Intent it = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(strUrl);
		it.setDataAndType(uri, "image/jpeg");
		startActivity(it);
	}
	
	public void searchRecordList()
	{
		// The list is cleared first, so a failed or empty scan leaves no old rows behind.
		if(mAdapterItemList!=null)
		{
			 mAdapterItemList.clear();
		}
		
		File fRecord = new File(MainActivity.SDCARD_ROOT + MainActivity.SMS_DIR);
		FilenameFilter fileNameFilter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				// Requiring the dot to be past position 0 rejects names such as ".jpg". The
				// extension match is case-sensitive, so "a.JPG" is not listed.
				if (name.lastIndexOf('.') > 0) {
					int lastIndex = name.lastIndexOf('.');
					String str = name.substring(lastIndex);
					if (str.equals(".jpg") || str.equals(".txt")) {
						return true;
					}
				}
				return false;
			}
		};
		// listFiles returns null when the directory is missing or cannot be read.
		File[] allFiles = fRecord.listFiles(fileNameFilter);
		if (allFiles == null || allFiles.length == 0) {
			String msg = getText(R.string.tips_no_sms_found).toString();
			Alert.showToast(getContext(), msg);
			// Notifies even in the empty case, so the cleared list is shown.
			mAdapter.notifyDataSetChanged();
			return;
		}

		for (File item : allFiles) {
			LocalFileInfo info = new LocalFileInfo(item.getName());
			if (mAdapterItemList != null && info != null) {
				mAdapterItemList.add(info);
			}
		}
		sortList();
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * A bubble sort, largest key first, where a name's key is the text after its first underscore,
	 * or the whole name if it has none. For example, with "p_1.jpg" at j and "q_2.jpg" at j+1,
	 * "1.jpg".compareTo("2.jpg") < 0 swaps them, so q_2 comes first.
	 */
	private void sortList()
	{
		int nCount = mAdapterItemList.size();
		// After pass i, the i+1 smallest keys are in their final places at the end, so the inner
		// loop stops before them.
		for (int i = 0; i < nCount; ++i) {
			for (int j = 0; j < nCount - i - 1; ++j) {
				String strFilename1 = "";
				String strTmp = mAdapterItemList.get(j).strFileName;
				int nPos = strTmp.indexOf('_');
				if (nPos > -1) {
					strFilename1 = strTmp.substring(nPos + 1);
				}
				else
					strFilename1 = strTmp;

				String strFilename2 = "";
				strTmp = mAdapterItemList.get(j + 1).strFileName;
				nPos = strTmp.indexOf('_');
				if (nPos > -1)
					strFilename2 = strTmp.substring(nPos + 1);
				else
					strFilename2 = strTmp;

				if (strFilename1.compareTo(strFilename2) < 0) {
					LocalFileInfo temp = mAdapterItemList.get(j);
					mAdapterItemList.set(j, mAdapterItemList.get(j + 1));
					mAdapterItemList.set(j + 1, temp);
				}
			}
		}
	}
}
