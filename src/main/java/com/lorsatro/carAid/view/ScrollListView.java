/*
 * Shows a table with fixed header columns beside movable ones, above a ListView. A horizontal drag
 * scrolls the movable header, and every view registered through setMovabaleView, by the same
 * offset, so rows stay lined up with the header. onInterceptTouchEvent claims the gesture once the
 * finger has moved more than 15 px horizontally. onTouchEvent then scrolls, and actionUP on
 * release either snaps back to 0 or clamps at the right end. Until a non-empty list is registered,
 * touches are never intercepted.
 */
package com.lorsatro.carAid.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ScrollListView extends RelativeLayout {
	private Context mContext;

	/**
	 * Heights and widths are pixel values used directly as layout sizes.
	 */
	private int mTitleHeight = 50;

	private int mFixTitleWidth = 120;

	/**
	 * Each entry gives the width of the title at the same index in mTitleMovableStr. The default
	 * total is 720 px, and setMovableHead must not pass more titles than there are widths.
	 */
	private int[] mTitleMovableWidth = { 100, 100, 100, 140, 140, 140, };

	private String[] mTitleMovableStr = { "里程", "金额", "单价", "百公里油耗", "每升油能开",
			"每公里费用", };

	private String[] mTitleFixStr = { "日期" };

	private ListView listViewMovable;

	/**
	 * These are the row views scrolled in step with the header; the caller supplies them.
	 */
	private ArrayList<View> mArrayList;

	private LinearLayout mLayoutTitleMovable;

	private LinearLayout mLayoutListMovable;

	private LinearLayout mLayoutHeader;

	/** 触摸时按下的点 **/
	private float mStartX = 0;
	/**
	 * The first row's current scroll is added to the recorded start point, so a new drag continues
	 * from where the rows already sit.
	 */
	private float mStartY = 0;

	public ScrollListView(Context context) {
		this(context, null);
	}

	/**
	 * Builds the header and the list.
	 */
	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mLayoutListMovable = new LinearLayout(mContext);
		mLayoutListMovable.setOrientation(LinearLayout.VERTICAL);
		LayoutParams mainLayoutLp = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The whole table is one vertical LinearLayout with the header above the list, filling
		// this view.
		addView(buidScrollListView(), mainLayoutLp);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/*** 构造移动表头 ***/
	private View buildMovableHead() {
		LinearLayout relativeLayout = new LinearLayout(mContext);
		for (int i = 0; i < mTitleMovableStr.length; i++) {
			TextView tx = new TextView(mContext);
			tx.setText(mTitleMovableStr[i]);
			tx.setTextColor(Color.WHITE);
			tx.setGravity(Gravity.CENTER);
			tx.setBackgroundColor(Color.BLACK);
			relativeLayout
					.addView(tx, mTitleMovableWidth[i], mTitleHeight);
		}
		// The field points at the newest movable header, so drags and actionUP scroll the one on
		// screen.
		mLayoutTitleMovable = relativeLayout;
		return relativeLayout;
	}

	/*** 构造固定表头 ***/
	private View buildFixHead() {
		LinearLayout relativeLayout = new LinearLayout(mContext);
		for (int i = 0; i < mTitleFixStr.length; i++) {
			TextView tx = new TextView(mContext);
			tx.setText(mTitleFixStr[i]);
			tx.setTextColor(Color.WHITE);
			tx.setGravity(Gravity.CENTER);
			tx.setBackgroundColor(Color.GRAY);

			// LinearLayout converts these RelativeLayout params into its own type and keeps the
			// width and height.
			relativeLayout.addView(tx, i, new LayoutParams(mFixTitleWidth,
					mTitleHeight));
		}
		return relativeLayout;
	}

	private View buildHeadLayout() {
		LinearLayout relativeLayout = new LinearLayout(mContext);

		relativeLayout.addView(buildFixHead());
		relativeLayout.addView(buildMovableHead());

		// The outer header row is kept so that rebuildHead can swap its children in place.
		mLayoutHeader = relativeLayout;
		return relativeLayout;
	}

	private View buildMoveableListView() {
		LinearLayout relativeLayout = new LinearLayout(mContext);

		listViewMovable = new ListView(mContext);
		listViewMovable.setCacheColorHint(0x00000000);
		relativeLayout.addView(listViewMovable);

		return relativeLayout;
	}

	private View buidScrollListView() {
		LinearLayout relativeLayout = new LinearLayout(mContext);
		relativeLayout.setOrientation(LinearLayout.VERTICAL);

		relativeLayout.addView(buildHeadLayout());
		relativeLayout.addView(buildMoveableListView());

		return relativeLayout;

	}

	/*** 当移动布局左右拖动时,其他的移动 ***/
	private int mOffsetX = 0;

	/*** 当移动布局左右拖动时,需要固定在一边的距离 ***/
	private int fixX = 0;

	/*** 最后一次触摸的点 ***/
	private float mLastMotionX = 0;

	/**
	 * While no rows are registered, the method returns early, so the list handles every touch.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mArrayList == null || mArrayList.size() == 0) {
			Log.e("TEST", "1111111");
			return false;
		}

		float x = 0;

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			x = ev.getX();
			// For example, a finger at 200 with rows scrolled to 300 gives mStartX 500.
			mStartX = x + mArrayList.get(0).getScrollX();
			mStartY = ev.getY();
			Log.e("TEST", "中断按下x= " + ev.getX());
			return super.onInterceptTouchEvent(ev);
		case MotionEvent.ACTION_MOVE:
			Log.e("TEST", "中断移动x= " + ev.getX());
			// mStartX holds the rows' scroll as well, so it is added back to measure the move
			int dx = (int) Math.abs(ev.getX() + mArrayList.get(0).getScrollX() - mStartX);
			// Continuing the example, a finger at 180 gives |180+300-500| = 20 > 15, so the
			// gesture is taken from the list. Smaller moves leave vertical scrolling to the
			// ListView.
			if (dx > 15) {
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
			Log.e("TEST", "中断抬起x= " + ev.getX());
			// actionUP uses fixX as last set by onTouchEvent; the value is not updated here.
			actionUP();
			return super.onInterceptTouchEvent(ev);
		case MotionEvent.ACTION_CANCEL:
			return super.onInterceptTouchEvent(ev);
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// With mStartX 500 and the finger at 180, the offset 320 exceeds 15, so the header and
			// rows scroll to 320 and the content moves with the finger.
			int offsetX = (int) Math.abs(ev.getX() - mStartX);

			if (offsetX > 15) {
				Log.e("TEST", "移动偏移" + offsetX);
				mOffsetX = (int) (mStartX - ev.getX());
				mLayoutTitleMovable.scrollTo(mOffsetX, 0);
				for (int i = 0; i < mArrayList.size(); i++) {
					mArrayList.get(i).scrollTo(mOffsetX, 0);
				}
				Log.e("TEST", "List数量" + mArrayList.size());

			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			Log.e("TEST", "移动抬起x= " + ev.getX());
			// A positive result means the finger ended right of the start point. In the example,
			// 180-500 gives -320.
			fixX = (int) ((int) ev.getX() - mStartX);
			actionUP();
			break;
		case MotionEvent.ACTION_DOWN:
			Log.e("TEST", "移动按下x= " + ev.getX());

			// Returning true on a down event makes this view receive the rest of the gesture.
			return true;
		}

		return super.onTouchEvent(ev);
	}

	/*** 根据需要进行固定移动 ***/
	private void actionUP() {
		// A rightward drag snaps the header and rows back to the left edge.
		if (fixX > 0) {
			mLayoutTitleMovable.scrollTo(0, 0);
			for (int i = 0; i < mArrayList.size(); i++) {
				mArrayList.get(i).scrollTo(0, 0);
			}
			return;
		}
		int movabletotlaWidth = 0;
		for (int width : mTitleMovableWidth) {
			movabletotlaWidth += width;
		}
		// For example, with a total of 720 and a 400-wide header, any |fixX| above 320 clamps the
		// scroll to 320. Smaller drags leave the scroll where the drag ended.
		if ((Math.abs(fixX) + mLayoutTitleMovable.getWidth()) > movabletotlaWidth) {
			mLayoutTitleMovable.scrollTo(movabletotlaWidth
					- mLayoutTitleMovable.getWidth(), 0);
			for (int i = 0; i < mArrayList.size(); i++) {
				mArrayList.get(i).scrollTo(
						movabletotlaWidth - mLayoutTitleMovable.getWidth(), 0);
			}
		}
	}

	public interface OnHeaderClickedListener {
		public void onClick(int which, int count);
	}

	public void setMovableHead(String[] strs) {
		mTitleMovableStr = strs;
		rebuildHead();
	}

	/**
	 * The height and fixed width apply to the header only; rows are sized by the adapter's views.
	 */
	public void setFixHead(String[] strs, int height, int fixWidth) {
		mTitleHeight = height;
		mFixTitleWidth = fixWidth;
		mTitleFixStr = strs;
		rebuildHead();
	}

	/*** 用新的标题重建表头 ***/
	private void rebuildHead() {
		// Rebuilt headers start unscrolled, while the registered rows keep their current scroll.
		mLayoutHeader.removeAllViews();
		mLayoutHeader.addView(buildFixHead());
		mLayoutHeader.addView(buildMovableHead());
	}

	public View getHeaderLayout() {
		return mLayoutHeader;
	}

	public void setScrollListViewAdapter(BaseAdapter ba) {
		listViewMovable.setAdapter(ba);
	}

	public void setOnHeaderClickedListener(
			OnHeaderClickedListener onHeaderClickedListener) {

	}

	/**
	 * The caller's list is kept as is, and these views are scrolled alongside the movable header.
	 */
	public void setMovabaleView(ArrayList<View> mArrayList) {
		this.mArrayList = mArrayList;
	}

	public void setOnItemClickedListener(
			AdapterView.OnItemClickListener onItemClickListener) {
		listViewMovable.setOnItemClickListener(onItemClickListener);
	}
}
