/*
 * Stand-in for the SwipeMenuListView library (no registry serves it). Own code, written from
 * FragmentSms's calls: a left swipe on a row opens that row's menu beside it.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * Each row is the adapter's view with its menu beside it, hidden until the row is swiped to the
 * left. A swipe back to the right or a tap elsewhere hides it again.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private OnSwipeListener mOnSwipeListener;
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private int mTouchPosition = INVALID_POSITION;
	private int mOpenPosition = INVALID_POSITION;
	private boolean mSwiping = false;
	private boolean mSwallow = false;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		mMenuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		mOnSwipeListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiping = false;
			mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
			// A tap outside the open menu closes it and goes no further.
			mSwallow = mOpenPosition != INVALID_POSITION && !isInOpenMenu(ev);
			if (mSwallow) {
				closeMenu();
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mSwallow) return true;
			if (!mSwiping && mTouchPosition != INVALID_POSITION && Math.abs(dx) > mTouchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
				mSwiping = true;
				if (mOnSwipeListener != null) mOnSwipeListener.onSwipeStart(mTouchPosition);
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (mSwiping) return true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mSwallow) {
				mSwallow = false;
				return true;
			}
			// The menu only appears or hides when the finger lifts, by switching its visibility;
			// the row never slides with the finger in this stub, unlike the library, which scrolls
			// the row open as it is dragged.
			if (mSwiping) {
				mSwiping = false;
				if (dx < 0) openMenu(mTouchPosition);
				else closeMenu();
				if (mOnSwipeListener != null) mOnSwipeListener.onSwipeEnd(mTouchPosition);
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isInOpenMenu(MotionEvent ev) {
		View row = getChildAt(mOpenPosition - getFirstVisiblePosition());
		if (!(row instanceof RowLayout)) return false;
		View menu = ((RowLayout) row).menuView;
		int x = (int) ev.getX() - row.getLeft() - menu.getLeft();
		int y = (int) ev.getY() - row.getTop() - menu.getTop();
		return x >= 0 && y >= 0 && x < menu.getWidth() && y < menu.getHeight();
	}

	private void openMenu(int position) {
		mOpenPosition = position;
		refreshRows();
	}

	private void closeMenu() {
		mOpenPosition = INVALID_POSITION;
		refreshRows();
	}

	private void refreshRows() {
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			if (row instanceof RowLayout) {
				((RowLayout) row).menuView.setVisibility(
						getFirstVisiblePosition() + i == mOpenPosition ? View.VISIBLE : View.GONE);
			}
		}
	}

	/** One row: the adapter's view, then the menu built by the creator. */
	private class RowLayout extends LinearLayout {
		View contentView;
		LinearLayout menuView;
		int position;

		RowLayout(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			menuView = new LinearLayout(context);
			menuView.setOrientation(HORIZONTAL);
			addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}

		void bind(View content, int pos) {
			position = pos;
			if (content != contentView) {
				if (contentView != null) removeView(contentView);
				contentView = content;
				addView(content, 0, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			menuView.removeAllViews();
			final SwipeMenu menu = new SwipeMenu();
			if (mMenuCreator != null) mMenuCreator.create(menu);
			for (int i = 0; i < menu.items.size(); i++) {
				SwipeMenuItem item = menu.items.get(i);
				ImageView v = new ImageView(getContext());
				v.setBackground(item.background);
				if (item.icon != 0) v.setImageResource(item.icon);
				final int index = i;
				v.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						closeMenu();
						if (mOnMenuItemClickListener != null) mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
					}
				});
				menuView.addView(v, new LayoutParams(item.width, LayoutParams.MATCH_PARENT));
			}
			menuView.setVisibility(pos == mOpenPosition ? View.VISIBLE : View.GONE);
		}
	}

	/** Hands each row of the app's adapter on inside a RowLayout. */
	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RowLayout row = convertView instanceof RowLayout ? (RowLayout) convertView : new RowLayout(getContext());
			row.bind(mAdapter.getView(position, row.contentView, row), position);
			return row;
		}

		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		public int getCount() {
			return mAdapter.getCount();
		}

		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		public int getItemViewType(int position) {
			// Every row reports one view type in this stub, unlike the library, which passes on
			// the wrapped adapter's view types so a creator can build a different menu for each
			// type; here a wrapped adapter with several types may be handed a recycled content
			// view of another type.
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}
}
