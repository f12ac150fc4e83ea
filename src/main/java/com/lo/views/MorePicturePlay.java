/*
 * An ImageView that steps its background through an array of drawable ids on a Timer thread. open
 * plays forward to the last frame and close plays backward to the first. Either one sets the
 * direction and, if no task is running, schedules a task that loops every playTime ms. Each step
 * updates mCurrentId and posts to a handler, which applies the frame on the handler's thread. stop
 * ends the loop at its next check, and after cancel the Timer can no longer schedule tasks.
 */
package com.lo.views;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lo.util.WeakReferenceHandler;

import java.util.Timer;
import java.util.TimerTask;

public class MorePicturePlay extends ImageView {
	private static long DEFAULT_DELAY = 300;
	Context context;
	private int mBitmapIds[];
	/**
	 * Shared between callers and the timer thread, which is why it is volatile.
	 */
	private volatile int mCurrentId;
	private long playTime;
	private Timer timer;
	private volatile boolean isRunning;
	
	public enum Action {OPEN, STOP, CLOSE}
	private volatile Action action;
	
	public MorePicturePlay(Context context) {
		super(context);
		init();
	}

	public MorePicturePlay(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init();
	}
	
	public MorePicturePlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		init();
    }
	
	private void init() {
		context = getContext();
		timer = new Timer();
		mCurrentId = 0;
		playTime = DEFAULT_DELAY;
		isRunning = false;
	}
	
	public int getCurrentBitmapId(){
		return mCurrentId;
	}
	
	public void setBitmapIds(int bitmaps[]){
		mBitmapIds = bitmaps;
	}
	
	public void setPlayTime(long playTime) {
		this.playTime = playTime;
	}
	
	public void open() {
		action = Action.OPEN;
		// While a task is already running, open only changes the direction, and the running loop
		// picks it up on its next step.
		if(!isRunning){
			isRunning = true;
			timer.schedule(new PicturePlayTask(), playTime);
		}
	}
	
	public void stop() {
		action = Action.STOP;
		isRunning = false;
	}
	
	public void close() {
		action = Action.CLOSE;
		if(!isRunning){
			isRunning = true;
			timer.schedule(new PicturePlayTask(), playTime);
		}
	}
	
	public void cancel() {
		timer.cancel();
	}
	
	private class PicturePlayTask extends TimerTask {

		@Override
		public void run() {
			// An empty or missing id array clears isRunning, so a later open or close can schedule
			// again.
			if((mBitmapIds==null)||(mBitmapIds.length==0)){isRunning = false;return;}
			final int bitmapCount = mBitmapIds.length;
			while(isRunning) {
				if(action == Action.OPEN) {
					// With 4 ids starting at 0, the frames shown are 1, 2 and 3. Reaching 4 clamps
					// back to 3 and calls stop, and frame 3 is posted once more before the loop
					// exits.
					mCurrentId ++;
					if(mCurrentId == bitmapCount) {
						mCurrentId = bitmapCount-1;
						stop();
					}
				}
				else if(action == Action.CLOSE) {
					mCurrentId --;
					if(mCurrentId<0) {
						mCurrentId = 0;
						stop();
					}
				}
				// Under STOP neither branch runs, so this re-posts the current frame. The handler
				// reads mCurrentId when the message is handled, not when it is posted.
				mHandler.sendEmptyMessage(0);
				try {
					Thread.sleep(playTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private MorePicturePlayHandler mHandler = 
			new MorePicturePlayHandler(this);
	
	/**
	 * Holds the view through a weak reference, so a pending message does not keep the view alive.
	 */
	static class MorePicturePlayHandler extends WeakReferenceHandler<MorePicturePlay> {
		public MorePicturePlayHandler(MorePicturePlay reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(MorePicturePlay reference, Message msg) {			
			reference.setBackgroundResource(
					reference.mBitmapIds[reference.mCurrentId]);
		}	
	}
}
