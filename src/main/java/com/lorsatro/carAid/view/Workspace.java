/*
 * A horizontal pager that stacks its children side by side, each exactly one view width apart, and
 * shows one at a time by moving its own scroll offset. Touch events pass through
 * onInterceptTouchEvent and onTouchEvent, which share mState, mLastTouchX/Y and mTracker: a drag
 * starts once horizontal travel passes the touch slop, follows the finger, and on release animates
 * mScroller to a neighbouring or the nearest screen. computeScroll advances that animation on each
 * frame and, when it ends, commits mNextScreen to mCurrentScreen. While changeCurrentScreen's
 * animation runs, mLock makes the view take every touch and ignore it.
 */
package com.lorsatro.carAid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * workspace，用于维护所有screens
 * 
 */
public class Workspace extends ViewGroup {
	
	private int mCurrentScreen;
	private boolean mFirstLayout;  //只被初始化了一次
	private VelocityTracker mTracker;
	private Scroller mScroller;
	/**
	 * Distance in pixels a finger must move horizontally before a gesture counts as a drag.
	 */
	private int TOUCH_SLOP;
	/**
	 * STATE_SCROLLING once a horizontal drag has been recognised or an animation was still running
	 * at ACTION_DOWN; reset on up or cancel.
	 */
	private int mState;
	// 滚动状态
	public static final int STATE_RESET = 0;
	public static final int STATE_SCROLLING = 1;
	
	// 模式
	public static final int MODE_SCROLL = 0;
	public static final int MODE_FLING = 1;
	private int mMode;
	
	private boolean canCycle = false;
	
	private static final int INVALID_SCREEN = -1;
	/**
	 * Target screen of the running animation, or INVALID_SCREEN when none; computeScroll copies it
	 * into mCurrentScreen when the animation ends.
	 */
	private int mNextScreen;
	
	// 保存屏幕上一次的坐标
	private int mLastTouchX;
	private int mLastTouchY;
	/**
	 * Compared with velocity from computeCurrentVelocity(100), which is pixels per 100 ms, so 50
	 * means 500 pixels per second.
	 */
	private static final int SNAP_VELOCITY = 50;
	private Paint mPaint;
	/**
	 * Snapshot of the children taken on the first measure; drawIndex draws one dot per entry.
	 */
	private List<View> order;
	/**
	 * While true, onInterceptTouchEvent takes every event and onTouchEvent drops it, so a
	 * programmatic scroll cannot be disturbed.
	 */
	private boolean mLock;
	private boolean needEnableDrawableCache = true;
	
	
	public Workspace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWorkspace();
	}

	public Workspace(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Workspace(Context context) {
		this(context, null);
	}
	
	/**
	 * 构造方法之后可执行
	 */
	private void initWorkspace(){
		mCurrentScreen = 0;
		mFirstLayout = true;
		mMode = MODE_SCROLL;
		mPaint = new Paint();
		mScroller = new Scroller(getContext());
		ViewConfiguration.get(getContext());
		TOUCH_SLOP = ViewConfiguration.getTouchSlop();
		mState = STATE_RESET;
		mNextScreen = INVALID_SCREEN;
		order = new ArrayList<View>();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.e("Workspace","---------->onLayout "+l+" "+t+" "+r+" "+b);
		// children are placed in this view's own coordinates, which start at 0
		int childLeft = 0;
		int childCount = getChildCount();
		
		for(int i=0;i<childCount;++i){
			final View child = getChildAt(i);
			if(child.getVisibility() != GONE){
				final int childWidth = child.getMeasuredWidth();
				// Each visible child sits right after the previous one, e.g. with width 480 the
				// children start at 0, 480 and 960.
				child.layout(childLeft, 0, childLeft + childWidth, b - t);
				childLeft += childWidth;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.e("Workspace","---------->onMeasure");
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Both dimensions must be exact; any other mode throws rather than letting children get a
		// width the paging arithmetic cannot use.
		if(widthMode != MeasureSpec.EXACTLY){
			throw new IllegalArgumentException("Workspace can only be used in EXACTLY mode!");
		}
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if(heightMode != MeasureSpec.EXACTLY){
			throw new IllegalArgumentException("Workspace can only be used in EXACTLY mode!");
		}
		int count = getChildCount();
		// Every child gets the workspace's own specs, so each screen is exactly as wide as the
		// workspace, which the index times width arithmetic depends on.
		for(int i=0;i<count;i++)
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		// Only on the first measure: record the children and jump straight to mCurrentScreen, e.g.
		// screen 0 gives scrollTo(0, 0).
		if(mFirstLayout){
			for(int i=0;i<getChildCount();i++)
				order.add(getChildAt(i));
			scrollTo(mCurrentScreen*width, 0);
			mFirstLayout = false;
		}else
			return;
	}
	
	/**
	 * 触摸事件拦截器
	 * 
	 * ACTION_DOWN:保存点击位置，并且判断是否滚动完成
	 * 
	 * ACTION_MOVE:计算当前位置，如果在scroll模式中，需要处理状态的切换
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 锁定时拦截所有事件
		if(mLock)
			return true;
		if(mTracker == null)
			mTracker = VelocityTracker.obtain();
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			Log.e("Workspace","MotionEvent onInterceptTouchEvent Down");
			mTracker.addMovement(ev);
			mLastTouchX = (int) ev.getX();
			mLastTouchY = (int) ev.getY();
			// A touch landing while the scroller is still moving counts as scrolling at once, so
			// the gesture is taken from the children.
			if(mMode == MODE_SCROLL)
				mState = mScroller.isFinished()? STATE_RESET : STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			Log.e("Workspace","MotionEvent onInterceptTouchEvent MOVE");
			mTracker.addMovement(ev);
			if(mMode == MODE_SCROLL && mState != STATE_SCROLLING){
				int xAbs = (int) ev.getX();
				int yAbs = (int) ev.getY();
				int absX = Math.abs(xAbs - mLastTouchX);
				int absY = Math.abs(yAbs - mLastTouchY);
				// Horizontal travel must beat both the slop and twice the vertical travel, e.g. 20
				// px across against 9 px down passes, since 20 > 18.
				if(absX > TOUCH_SLOP && absX > absY*2){
					mState = STATE_SCROLLING;
					enableChildrenDrawableCache();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			Log.e("Workspace","MotionEvent onInterceptTouchEvent UP");
			if(mTracker != null){
				mTracker.recycle();
				mTracker = null;
			}
			cancelChildrenDrawableCache();
			mState = STATE_RESET;
			break;
		}
		// Returning true once scrolling routes the remaining events of the gesture to
		// onTouchEvent.
		return mState != STATE_RESET;
	}
	
	public void changeCurrentScreen(int screen){
		// The target is clamped to [0, count-1]. With no children it becomes -1, and nothing moves.
		int toScreen = Math.min(getChildCount()-1, Math.max(screen, 0));
		if(toScreen != mCurrentScreen && toScreen != INVALID_SCREEN){
			// 滚动已完成时，同步到mScroller的最终位置
			if(mScroller.isFinished()){
				mScroller.abortAnimation();
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			}
			// The lock stays on until computeScroll sees the animation end.
			lock();
			int dx = toScreen * getMeasuredWidth() - getScrollX();
			// Duration is 2 ms per pixel, e.g. screen 0 to screen 2 at width 480 gives dx 960 and
			// 1920 ms.
			mScroller.startScroll(getScrollX(), getScrollY(), dx, 0, Math.abs(dx*2));
			mNextScreen = toScreen;
			invalidate();
		}
	}
	
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Each child goes through drawScreen, which skips screens that do not overlap the visible
		// area.
		int count = getChildCount();
		for(int i=0;i<count;i++){
			drawScreen(canvas, i, getDrawingTime());
		}
	}
	
	private void drawScreen(Canvas canvas,int index,long drawingTime) {
		final int width = getMeasuredWidth();
		final int left = index * width;
		// Draws the screen when it touches the viewport, e.g. width 480 and scrollX 600 draws
		// screens 1 and 2 but not screen 0, whose right edge 480 lies left of 600.
		if(left <= getScrollX()+width && left+width >= getScrollX()){
			View child = getChildAt(index);
			canvas.save();
			drawChild(canvas, child, drawingTime);
			canvas.restore();
		}
	}

	protected void drawIndex(Canvas canvas){
		int defaultLen = 20;
		int start = getMeasuredWidth()/2+getScrollX();
		if(getChildCount() % 2 == 0)
			start = start - defaultLen/2;
		// Centres the dots in the visible area, e.g. 3 children at width 480 and scrollX 0: start
		// 240 becomes 220, len is 40, dots land at 220, 240 and 260.
		start -= getChildCount()/2 * defaultLen;
		int len = defaultLen * (getChildCount() - 1);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xEEFF0000);
		RectF rect1 = new RectF(start-defaultLen-1,getMeasuredHeight()-20*2-1,start+len+defaultLen,getMeasuredHeight()-20);
		canvas.drawRoundRect(rect1, 5, 5, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		RectF rect = new RectF(start-defaultLen,getMeasuredHeight()-20*2,start+len+defaultLen,getMeasuredHeight()-20);
		mPaint.setColor(0xEEFFFFFF);
		
		canvas.drawRoundRect(rect, 5, 5, mPaint);
		mPaint.setColor(0xFF000000);
		// The dot whose view is the child at mCurrentScreen gets radius 4, the others radius 2.
		for(int i=0;i<order.size();i++)
			if(order.get(i) != getChildAt(mCurrentScreen))
				canvas.drawCircle(start+i*defaultLen, getMeasuredHeight()-30, 2, mPaint);
			else
				canvas.drawCircle(start+i*defaultLen, getMeasuredHeight()-30, 4, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(mLock)
			return false;
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			Log.e("Workspace","MotionEvent onTouchEvent Down");
			// Touching during an animation freezes it where it is and drops the target, so
			// mCurrentScreen keeps its old value.
			if(!mScroller.isFinished()){
				mScroller.abortAnimation();
				mNextScreen = INVALID_SCREEN;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			Log.e("Workspace","MotionEvent onTouchEvent MOVE");
			if(mMode == MODE_SCROLL){
				if(mState == STATE_SCROLLING){
					final int currentX = (int) event.getX();
					mTracker.addMovement(event);
					final int delta = currentX - mLastTouchX;
					// A finger moving right gives a positive delta and lowers scrollX, bringing
					// the left-hand screen into view.
					makeCycle(delta > 0 ? true : false);
					scrollBy(-delta, 0);	
					mLastTouchX = currentX;
				}else{
					int xAbs = (int) event.getX();
					int yAbs = (int) event.getY();
					int absX = Math.abs(xAbs - mLastTouchX);
					int xYAbs = Math.abs(yAbs - mLastTouchY);
					if(absX > TOUCH_SLOP && absX > xYAbs * 2){
						mState = STATE_SCROLLING;
						enableChildrenDrawableCache();
					}
				}
			}else{
				mTracker.addMovement(event);
				// In fling mode a single fast move starts a page change at once instead of waiting
				// for the finger to lift.
				mTracker.computeCurrentVelocity(100);
				float velocity = mTracker.getXVelocity();
				if(velocity > SNAP_VELOCITY){
					makeCycle(true);
					if(mCurrentScreen > 0){
						lock();
						mNextScreen = mCurrentScreen -1;
						final int dx = mNextScreen * getMeasuredWidth() - getScrollX();
						mScroller.startScroll(getScrollX(), getScrollY(), dx, 0, Math.abs(dx)*2);
						invalidate();
					}
				}else if(velocity < -SNAP_VELOCITY){
					makeCycle(false);
					if(mCurrentScreen < getChildCount()-1){
						lock();
						mNextScreen = mCurrentScreen + 1;
						final int dx = mNextScreen * getMeasuredWidth() - getScrollX();
						mScroller.startScroll(getScrollX(), getScrollY(), dx, 0, Math.abs(dx)*2);
						invalidate();
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			Log.e("Workspace","MotionEvent onTouchEvent UP");
			if(mState == STATE_SCROLLING){
				mTracker.addMovement(event);
				mTracker.computeCurrentVelocity(100);
				float velocity = mTracker.getXVelocity();
				Log.e("Workspace", "velocity="+velocity);
				// Positive velocity means the finger moved right, so the previous screen is
				// chosen; without a fast enough fling the nearest screen wins.
				if(velocity > SNAP_VELOCITY && mCurrentScreen > 0){
					scrollToScreen(mCurrentScreen - 1);
				}else if(velocity < -SNAP_VELOCITY && mCurrentScreen < getChildCount()-1){
					scrollToScreen(mCurrentScreen + 1);
				}else{
					scrollToDestination();
				}
				mState = STATE_RESET;
			}
			if(mTracker != null){
				mTracker.recycle();
				mTracker = null;
			}
			cancelChildrenDrawableCache();
			break;
		}
		return true;
	}
	
	private void scrollToScreen(int screen){
		Log.e("Workspace","scrollToScreen:" +screen);
		int count = getChildCount();
		// Clamps to [0, count-1]; unlike changeCurrentScreen this does not lock, so a new touch
		// can stop the animation.
		screen = Math.max(0, Math.min(screen, count-1));
		final int scrollWidth = getMeasuredWidth();
		final int newX = screen * scrollWidth;
		int delta = newX - getScrollX ();
		// 设置当前滚动的位移，设置好滚动的时间
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
		// 设置好转跳的目的ScreenIndex
		mNextScreen = screen;
		invalidate();
	}
	
	private void scrollToDestination(){
		int width = getMeasuredWidth();
		// Rounds to the nearest screen, e.g. width 480: scrollX 700 gives 940 / 480 = 1, scrollX
		// 730 gives 970 / 480 = 2.
		int whichScreen = (getScrollX() + width/2) / width;
		scrollToScreen(whichScreen);
	}
	
	/**
	 * 滚动动画进行中时跟随mScroller的位置；动画结束后切换到mNextScreen并解锁
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();
		if(mScroller.computeScrollOffset()){	//滚动动画未结束时返回true
			int currX = mScroller.getCurrX();
			int currY = mScroller.getCurrY();
			scrollTo(currX, currY);
			postInvalidate();
		}else if(mNextScreen != INVALID_SCREEN){
			// After the animation ends, apply its final position in case the last frame did not
			// reach it.
			if(mScroller.getCurrX() != getScrollX()){
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postInvalidate();
			}
			if(mLock)
				unlock();
			mCurrentScreen = mNextScreen;
			mNextScreen = INVALID_SCREEN;
		}
	}
	
	private void makeCycle(boolean forward){
		// With canCycle false this returns without change; otherwise dragging past an end moves
		// the end child to the other end and jumps there, e.g. 3 children at width 480 going back
		// from screen 0 leaves the old first child last and scrollX at 960.
		if(canCycle)
			if(forward && mCurrentScreen == 0){
				View remove = getChildAt(0);
				removeView(remove);
				addView(remove);
				mCurrentScreen = getChildCount()-1;
				scrollTo(mCurrentScreen*getMeasuredWidth(), 0);
			}else if(!forward && mCurrentScreen == getChildCount()-1){
				View remove = getChildAt(getChildCount()-1);
				removeView(remove);
				addView(remove, 0);
				mCurrentScreen = 0;
				scrollTo(mCurrentScreen*getMeasuredWidth(), 0);
			}
		return;
	}
	
	void enableChildrenDrawableCache() {
		// Drawing caches are switched on when a drag starts and off on up or cancel.
		if(needEnableDrawableCache){
			setDrawingCacheEnabled(true);
			setAlwaysDrawnWithCacheEnabled(true);
		}
	}

	void cancelChildrenDrawableCache() {
		if(needEnableDrawableCache){
			setDrawingCacheEnabled(false);
			setAlwaysDrawnWithCacheEnabled(false);
		}
	}

	public void lock(){
		mLock = true;
	}
	
	public void unlock(){
		mLock = false;
	}

	/**
	 * When false, both drawing-cache methods do nothing.
	 */
	public void setNeedEnableDrawableCache(boolean needEnableDrawableCache) {
		this.needEnableDrawableCache = needEnableDrawableCache;
	}

	public boolean isNeedEnableDrawableCache() {
		return needEnableDrawableCache;
	}
	
	
}
