/*
 * Shows a list of LocalFileInfo entries as rows, each with a thumbnail, the entry's prefix as a
 * name, and its record time. getView reuses recycled rows through a ViewHolder kept in the row's
 * tag, so finding the child views happens once per inflated row. Each call then loads the
 * thumbnail from disk at reduced size and formats the time.
 */
package com.alvelia.svideobell2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

public class AdapterSmsList extends BaseAdapter{
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	/**
	 * Backing list, held by reference; a null list is allowed and shows as zero rows.
	 */
	private List<LocalFileInfo> mAdapterItemList = null;
	
	public final static String LOG_NAME_SUFFIX = ".txt";
	public final static String IMG1_NAME_SUFFIX = ".jpg";
	
	public AdapterSmsList(Context context, List<LocalFileInfo> list){
		mContext = context;
		mAdapterItemList = list;
		mInflater = LayoutInflater.from(context);	
	}
	
	@Override
	public int getCount() {
		return mAdapterItemList == null ? 0 : mAdapterItemList.size();
	}
	
	@Override
	public LocalFileInfo getItem(int position) {
		return mAdapterItemList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than the entries
		// themselves.
		return position;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		LocalFileInfo evt = getItem(position);
		// A fresh row is inflated only when there is no recycled view; the holder is stored as the
		// tag so later calls can skip the lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.itemlist_sms, null);
			holder = new ViewHolder(convertView);
			holder.img = (ImageView) convertView.findViewById(R.id.record_thumbnail_image);	
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.indicator = (FrameLayout) convertView.findViewById(R.id.eventLayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Bitmap bm;
		// Only names ending in .jpg are decoded. Any other name clears the image a recycled row held.
		if (evt.getRecordThumbnailFile().endsWith(IMG1_NAME_SUFFIX)) {
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			// A sample size of 2 halves width and height, so a 640x480 JPEG decodes to 320x240, a
			// quarter of the pixels.
			bfo.inSampleSize = 2;
			String strThumbnailFile = evt.getRecordThumbnailFile();
			// decodeFile returns null for a file it cannot decode, which leaves the row without an
			// image.
			bm = BitmapFactory.decodeFile(strThumbnailFile, bfo);
			holder.img.setImageBitmap(bm);
		} else {
			holder.img.setImageDrawable(null);
		}
		
		// Four-digit year, then month, day and 24-hour time, all zero-padded.
		SimpleDateFormat stf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		holder.name.setText(evt.getPrefix());
		holder.time.setText(stf.format(evt.getRecordTime()));
		
		// Set on every bind, so a recycled row always shows the indicator.
		holder.indicator.setVisibility(View.VISIBLE);
		
		return convertView;
	}
	
	/**
	 * Holds the row's four child views; the constructor looks them up and attaches itself to the
	 * row as its tag.
	 */
	class ViewHolder{
		public ImageView img = null;
		public TextView name = null;
		public TextView time = null;
		public FrameLayout indicator = null;
		
		public ViewHolder(View view){
			img = (ImageView) view.findViewById(R.id.record_thumbnail_image);	
			name = (TextView) view.findViewById(R.id.tv_name);
			time = (TextView) view.findViewById(R.id.tv_time);
			indicator = (FrameLayout) view.findViewById(R.id.eventLayout);
			
			view.setTag(this);
		}
	}	
}
