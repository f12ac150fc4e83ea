/*
 * Pages horizontally through its children with a Scroller. onMeasure and onLayout give every child
 * the layout's size and place child i at i times the width. onInterceptTouchEvent takes a gesture
 * from the children once it is clearly horizontal, and onTouchEvent then drags the scroll
 * position. On release, a screen is picked by fling speed or by position. snapToScreen sets
 * mCurScreen and notifies the listener before its animation, which computeScroll advances frame by
 * frame.
 */
package com.lo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, one screen wide each, and shows one at a time. A horizontal
 * drag or fling moves to the next or previous screen; snapToScreen moves there directly.
 */
public class ScrollLayout extends ViewGroup {
	/** A fling faster than this, in pixels per second, turns the page. */
	private static final int SNAP_VELOCITY = 600;

	/**
	 * Produces the snap animation's positions; computeScroll reads them on each frame.
	 */
	private Scroller mScroller;
	/**
	 * Obtained on the first touch event and recycled on release or cancel, so it exists only
	 * during a gesture.
	 */
	private VelocityTracker mVelocityTracker;
	/**
	 * Set as soon as a snap begins, not when it ends, so it may differ from what is on screen
	 * during the animation.
	 */
	private int mCurScreen = 0;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * True once the gesture belongs to this layout rather than a child.
	 */
	private boolean mIsBeingDragged = false;
	private OnViewChangeListener mOnViewChangeListener;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child gets exactly the size of this layout, so screen i starts at i * getWidth().
		int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		// Every child gets exactly this layout's size.
		int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			// With a width of 720, three children sit at 0, 720 and 1440.
			child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
			childLeft += childWidth;
		}
		// Keeps the current screen in view after a size change, unless a snap is under way.
		if (mScroller.isFinished())
			scrollTo(mCurScreen * getWidth(), 0);
	}

	/**
	 * Scrolls to the screen whichScreen (clamped to the children) and tells the listener at once.
	 */
	public void snapToScreen(int whichScreen) {
		// With three children, 5 becomes 2 and -1 becomes 0; with no children it becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// At scrollX 800 with width 720, screen 2 gives 1440 - 800 = 640 px still to travel.
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// Uses the Scroller's default duration.
			mScroller.startScroll(getScrollX(), 0, delta, 0);
			// The redraw makes the framework call computeScroll, which moves the view along the
			// animation.
			invalidate();
		}
		// Set even when delta is 0, so tapping the current screen still notifies the listener.
		mCurScreen = whichScreen;
		if (mOnViewChangeListener != null)
			mOnViewChangeListener.OnViewChange(mCurScreen);
	}

	/** Snaps to the screen that shows more than half. */
	private void snapToDestination() {
		int screenWidth = getWidth();
		// Integer division rounds to the nearer screen: with width 720, scrollX 400 gives (400 +
		// 360) / 720 = 1 and scrollX 300 gives 0.
		snapToScreen((getScrollX() + screenWidth / 2) / screenWidth);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Asks for the next frame until computeScrollOffset reports the animation finished.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// A touch during a snap takes the pages over at once.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a move that is more across than down takes the touch from the children.
			float dx = Math.abs(x - mLastMotionX);
			if (dx > mTouchSlop && dx > Math.abs(y - mLastMotionY)) {
				mIsBeingDragged = true;
				// Resetting the start here makes the first drag step begin at this point, so the
				// page does not jump by the slop distance.
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent, and the child gets a
		// cancel.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		// Every event is recorded, so the velocity at release covers the whole drag.
		mVelocityTracker.addMovement(event);

		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch stops a running snap where it is and lets the finger take over from there.
			if (!mScroller.isFinished())
				mScroller.abortAnimation();
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// With three 720 px screens the drag is clamped to 0..1440, so it never runs past the
			// first or last screen.
			int maxScrollX = (getChildCount() - 1) * getWidth();
			// Moving the finger left lowers x and raises scrollX, bringing the next screen in.
			int scrollX = getScrollX() + (int) (mLastMotionX - x);
			mLastMotionX = x;
			scrollTo(Math.max(0, Math.min(scrollX, maxScrollX)), 0);
			break;
		case MotionEvent.ACTION_UP:
			// Units of 1000 give pixels per second, the unit of SNAP_VELOCITY; positive means the
			// finger moved right.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// At screen 1, a fling of 800 goes to screen 0; a fling of 300 falls through to
			// snapToDestination, which decides by position.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			// Recycled and cleared, so the next gesture obtains a fresh tracker.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag settles on the nearest screen, without using its speed.
			snapToDestination();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsBeingDragged = false;
			break;
		}
		// Claims every event, including a down on empty space, so the layout receives the whole
		// gesture.
		return true;
	}

	/**
	 * The listener is called only from snapToScreen, once per snap, with the target index.
	 */
	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	public interface OnViewChangeListener {
		/** Called with the index of the screen being moved to. */
		public void OnViewChange(int viewIndex);
	}
}
