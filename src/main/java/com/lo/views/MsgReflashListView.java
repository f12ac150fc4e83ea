/*
 * Drives a pull-to-refresh header through four states from the list's own touch events.
 * onTouchEvent turns the finger's downward travel from a start point into the header's top padding
 * and picks a state. setState alone changes the arrow, spinner and text, and ignores repeats. A
 * release in RELEASE_TO_REFRESH enters REFRESHING and calls the listener, and only
 * onRefreshComplete leaves that state.
 */
package com.lo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lo.activity.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView with a pull-to-refresh header (msg_listview_head). Pulling the list down from its top
 * by more than the header's height and letting go calls the OnRefreshListener; the header stays
 * open until onRefreshComplete. The header is list position 0, so adapter item i is at position
 * i + 1.
 */
public class MsgReflashListView extends ListView {
	/**
	 * DONE hides the header, PULL_TO_REFRESH shows part of it, RELEASE_TO_REFRESH means the pull
	 * reached its full height, and REFRESHING pins it fully open.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** The header opens by a third of the finger's travel. */
	private static final int RATIO = 3;

	private View mHeadView;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mTipsTextView;
	private TextView mLastUpdatedTextView;
	private RotateAnimation mUpAnimation;
	private RotateAnimation mDownAnimation;
	private int mHeadHeight;
	private int mState = DONE;
	/** True once a touch is seen while the list is at its top; the pull counts from mStartY. */
	private boolean mIsRecorded = false;
	/**
	 * The y where pulling counts from; the pull is measured against it until the finger lifts.
	 */
	private int mStartY;
	private OnRefreshListener mRefreshListener;

	public MsgReflashListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeadView = LayoutInflater.from(context).inflate(R.layout.msg_listview_head, null);
		mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);

		// The header is hidden by a top padding of minus its own height.
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Measured with unspecified specs because the list has not laid the header out yet, so
		// this is its natural height.
		mHeadHeight = mHeadView.getMeasuredHeight();
		mHeadView.setPadding(0, -mHeadHeight, 0, 0);
		// Not selectable, so a tap on the header is no item click.
		addHeaderView(mHeadView, null, false);

		// Rotates about the arrow's centre; fill-after keeps the arrow at its end angle once the
		// 250 ms turn is over.
		mUpAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mUpAnimation.setDuration(250);
		mUpAnimation.setFillAfter(true);
		mDownAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mDownAnimation.setDuration(250);
		mDownAnimation.setFillAfter(true);

		mProgressBar.setVisibility(View.GONE);
		mTipsTextView.setText("下拉刷新");
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Pulling starts only when the header row is the first visible position, so a drag in
			// the middle of the list scrolls normally.
			if (getFirstVisiblePosition() == 0) {
				mIsRecorded = true;
				mStartY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A list that scrolls back to its top during a gesture starts counting the pull from
			// that point.
			if (!mIsRecorded && getFirstVisiblePosition() == 0) {
				mIsRecorded = true;
				mStartY = y;
			}
			// While refreshing, moves leave the header alone until onRefreshComplete.
			if (mIsRecorded && mState != REFRESHING) {
				// With a 60 px header, a 200 px drag gives 66, at least 60, so RELEASE_TO_REFRESH;
				// a 90 px drag gives 30, so PULL_TO_REFRESH; an upward drag gives 0 or less and
				// DONE.
				int pull = (y - mStartY) / RATIO;
				if (pull >= mHeadHeight) {
					setState(RELEASE_TO_REFRESH);
				} else if (pull > 0) {
					setState(PULL_TO_REFRESH);
				} else {
					setState(DONE);
				}
				if (mState != DONE) {
					// Padding is pull minus height: 30 - 60 = -30 shows half the header, and 66 -
					// 60 = 6 shows all of it with 6 px above.
					mHeadView.setPadding(0, pull - mHeadHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mState == RELEASE_TO_REFRESH) {
				// The state is set before onRefresh, so a listener that completes at once can
				// still close the header with onRefreshComplete.
				setState(REFRESHING);
				if (mRefreshListener != null)
					mRefreshListener.onRefresh();
			} else if (mState == PULL_TO_REFRESH) {
				setState(DONE);
			}
			// The next gesture must again begin at the top to pull.
			mIsRecorded = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled pull, as when a page swipe takes the touch, refreshes nothing.
			if (mState != REFRESHING)
				setState(DONE);
			mIsRecorded = false;
			break;
		}
		// The list still gets every event, so it keeps scrolling and clicking as usual.
		return super.onTouchEvent(ev);
	}

	private void setState(int state) {
		// Repeated moves in one state would otherwise restart the arrow animation on every event.
		if (mState == state)
			return;
		int oldState = mState;
		mState = state;
		switch (state) {
		case DONE:
			mHeadView.setPadding(0, -mHeadHeight, 0, 0);
			mProgressBar.setVisibility(View.GONE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.VISIBLE);
			mTipsTextView.setText("下拉刷新");
			break;
		case PULL_TO_REFRESH:
			mProgressBar.setVisibility(View.GONE);
			mArrowImageView.setVisibility(View.VISIBLE);
			mTipsTextView.setText("下拉刷新");
			// Turns the arrow back down when the pull falls short again.
			if (oldState == RELEASE_TO_REFRESH)
				mArrowImageView.startAnimation(mDownAnimation);
			break;
		case RELEASE_TO_REFRESH:
			// Reached from DONE too, when a single move jumps past the full height.
			mArrowImageView.startAnimation(mUpAnimation);
			mTipsTextView.setText("松开刷新");
			break;
		case REFRESHING:
			// Zero padding pins the header open at its natural height while the refresh runs.
			mHeadView.setPadding(0, 0, 0, 0);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTipsTextView.setText("正在刷新...");
			break;
		}
	}

	/**
	 * Closes the header and stamps the time of this refresh on it.
	 */
	public void onRefreshComplete() {
		setState(DONE);
		// Uses the device's default locale and time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		mLastUpdatedTextView.setText("最近更新:" + format.format(new Date()));
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	/**
	 * onRefresh is called on the UI thread from touch handling, so long work belongs elsewhere;
	 * onRefreshComplete must follow for the header to close.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}
}
