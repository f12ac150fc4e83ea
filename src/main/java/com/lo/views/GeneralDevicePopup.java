/*
 * A device action popup with rename, relocate and delete buttons plus an optional extra button,
 * placed above or below an anchor view with an arrow pointing at it. The constructor loads the
 * track animation and inflates the layout through setRootViewId, which caches the arrows and
 * buttons used by the listener setters and by show. show configures the extra button, centres the
 * window horizontally on the screen, picks the arrow and the animation style from where the anchor
 * sits, fills in the device's parent location name and displays the window. A dismissal is relayed
 * to the external listener only while mDidAction is false.
 */
package com.lo.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lo.activity.R;
import com.lo.entity.UIPhase;

import java.util.ArrayList;
import java.util.List;

public class GeneralDevicePopup extends PopupWindows implements PopupWindow.OnDismissListener {
	private ViewGroup mTrack;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private LayoutInflater inflater;
	/**
	 * Reset to false on every show. onDismiss forwards to the external listener only while it is
	 * false.
	 */
	private boolean mDidAction;
	private Animation mTrackAnim;
	/**
	 * Holds one of the ANIM_ constants. The constructor sets it to ANIM_AUTO.
	 */
	private int mAnimStyle;
	private boolean mAnimateTrack;
	private List<ActionItem> mActionItemList = new ArrayList<ActionItem>();
	private Button btnChangeDeviceName;
	private Button btnChangeDeviceLocation;
	private Button btnDeleteDevice;
	private Button btnExtraButton;
	private OnDismissListener mDismissListener;
	public final static int ANIM_GROW_FROM_LEFT = 1;
	public final static int ANIM_GROW_FROM_RIGHT = 2;
	public final static int ANIM_GROW_FROM_CENTER = 3;
	public final static int ANIM_AUTO = 4;

	public GeneralDevicePopup(Context context) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTrackAnim = AnimationUtils.loadAnimation(context, R.anim.rail); // 加载动画
		// Maps t to 1.2 - (1.55t - 1.1)². At t=0 this gives -0.01, it peaks at 1.2 near t≈0.71,
		// and at t=1 it gives 0.9975. The track therefore overshoots and then settles back near
		// its end position.
		mTrackAnim.setInterpolator(new Interpolator() {
			public float getInterpolation(float t) {
				final float inner = (t * 1.55f) - 1.1f;
				return 1.2f - inner * inner;
			}
		});

		// 设置弹框视图
		setRootViewId(R.layout.general_device_popup_layout);
		mAnimStyle = ANIM_AUTO;
		mAnimateTrack = true;
	}


	/**
	 * Get action item at an index
	 * 
	 * @param index
	 *            Index of item (position from callback)
	 * 
	 * @return Action Item at the position
	 */
	public ActionItem getActionItem(int index) {
		// Throws IndexOutOfBoundsException when index is outside 0 to size-1.
		return mActionItemList.get(index);
	}

	/**
	 * Set root view.
	 * 
	 * @param id
	 *            Layout resource id
	 */
	public void setRootViewId(int id) {
		// Inflates with no parent. Layout params are therefore assigned explicitly further down,
		// before the view is set as the content.
		mRootView = (ViewGroup) inflater.inflate(id, null); // 当前弹框的视图
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks); // 当弹框显示时，其子控件显示动画
		
		mArrowDown = (ImageView) mRootView.findViewById(R.id.general_dev_arrow_down); // 指向屏幕下方的箭头指示符
		mArrowUp = (ImageView) mRootView.findViewById(R.id.general_dev_arrow_up); // 指向屏幕上方的箭头指示符

		btnChangeDeviceName =(Button)mRootView.findViewById(R.id.btn_edit_device_name);//变更设备名称按钮
		btnChangeDeviceLocation = (Button)mRootView.findViewById(R.id.btn_change_device_location);//变更设备地点按钮
		btnDeleteDevice = (Button)mRootView.findViewById(R.id.btn_edit_delete_device);//删除设备按钮
		btnExtraButton = (Button)mRootView.findViewById(R.id.btn_extra_ctrl_device);  //附加的可自定义按钮
		// The extra button starts hidden. Only setExtraCtrlButtonOnClickListener with non-empty
		// text makes it visible.
		btnExtraButton.setVisibility(View.GONE);
		
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); // 弹框视图的大小
		setContentView(mRootView);
	}

	/**
	 * 设置动画效果,弹框效果。
	 * 
	 * @param animateTrack
	 *            Flag to animate track
	 */
	public void setAnimateTrack (boolean animateTrack) {
		mAnimateTrack = animateTrack;
	}

	/**
	 * 设置动画的风格.
	 * 
	 * @param mAnimStyle
	 *            Animation style to use
	 */
	public void setAnimStyle (int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}
	
	/**
	 * 设置设备名称修改按钮的点击事件。
	 * @param l
	 */
	public void setChangeNameOnClickListener(View.OnClickListener l){
		btnChangeDeviceName.setOnClickListener(l);
	}
	
	/**
	 * 设置设备位置修改按钮的点击事件
	 * @param l
	 */
	public void setChangeLocationOnClickListener(View.OnClickListener l){
		btnChangeDeviceLocation.setOnClickListener(l);
	}
	
	/**
	 * 设置设备删除按钮的点击事件。
	 * @param l
	 */
	public void setDeleteDeviceOnClickListener(View.OnClickListener l){
		btnDeleteDevice.setOnClickListener(l);
	}
	
	private void setExtraCtrlButtonOnClickListener(CharSequence btnTxt,View.OnClickListener l){
		// Null or empty text hides the button and returns early, so any listener attached earlier
		// stays in place.
		if((btnTxt==null)||(btnTxt.length()==0)){
			btnExtraButton.setVisibility(View.GONE);
			return;
		}
		btnExtraButton.setVisibility(View.VISIBLE);
		btnExtraButton.setText(btnTxt);
		btnExtraButton.setOnClickListener(l);
	}
	/**
	 * 显示弹框
	 * @param anchor 
	 * @param device
	 * @param btnTxt
	 * @param extrListener
	 */
	public void show (View anchor, UIPhase device, CharSequence btnTxt, View.OnClickListener extrListener) {
	    
		// Runs on every show, so calling it with empty text hides an extra button that an earlier
		// show revealed.
		this.setExtraCtrlButtonOnClickListener(btnTxt,extrListener);
		
		preShow();

		int xPos, yPos;

		int[] location = new int[2];
        
		mDidAction = false;

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		// The popup is measured here so that its width and height can be used to place the window
		// before it is shown.
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootWidth = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();
		int screenWidth;
		// Display.getSize is used from API 13 onward. Older devices fall back to getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			mWindowManager.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
		} else {
			screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		}
		// Centres the window on the screen regardless of where the anchor is. For example, a
		// 1080px screen and a 600px popup give xPos 240.
		xPos = ((screenWidth - rootWidth) / 2);
		yPos = (anchorRect.top - rootHeight);
		boolean onTop = true;
		// display on bottom
		if (rootHeight > anchorRect.top) {
			// Applies when the popup is taller than the space above the anchor. For example, an
			// anchor top of 300 and a popup height of 400 put the popup at the anchor's bottom
			// edge.
			yPos = anchorRect.bottom;
			onTop = false;
		}

		// The arrow's margin is inside the popup, which starts at xPos.
		showArrow(((onTop) ? R.id.general_dev_arrow_down : R.id.general_dev_arrow_up), anchorRect.centerX() - xPos);

		// Receives the anchor's centre in screen coordinates, not the arrow's offset inside the
		// popup.
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		
		TextView tvLoaction = (TextView)mRootView.findViewById(R.id.tv_loction_detail);
		// Both device and its parent UIPhase must be non-null, because the name is read without
		// checks.
		tvLoaction.setText(device.getParentUIPhase().getName());

		mWindow.showAtLocation(anchor,Gravity.NO_GRAVITY, xPos, yPos);

		// The track animation replays on each show while mAnimateTrack is true.
		if (mAnimateTrack) mTrack.startAnimation(mTrackAnim);
	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth
	 *            screen width
	 * @param requestedX
	 *            distance from left edge
	 * @param onTop
	 *            flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view
	 *            and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		int popUpCenter = R.style.Animations_PopUpMenu_Center;
		int popUpLeft =  R.style.Animations_PopUpMenu_Left;

		// Subtracts half the up arrow's measured width from the anchor centre, so the
		// screen-quarter tests below use the arrow's left edge.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth()/2;

		// A style value outside the four constants matches no case, and the window keeps its
		// previous animation style.
		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? popUpLeft : R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_AUTO:
			// On a 1080px screen a quarter is 270. An arrowPos of 270 or less grows from the left,
			// 271 to 809 from the centre, and 810 or more from the right.
			if (arrowPos <= screenWidth/4) {
				mWindow.setAnimationStyle( (onTop) ? popUpLeft : R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4)) {
				mWindow.setAnimationStyle((onTop) ? popUpCenter: R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}
			break;
		}
	}

	/**
	 * Show arrow
	 * 
	 * @param whichArrow
	 *            arrow type resource id
	 * @param requestedX
	 *            distance from the popup's left edge
	 */
	private void showArrow(int whichArrow, int requestedX) {
		// Any id other than the up arrow selects the down arrow.
		final View showArrow = (whichArrow == R.id.general_dev_arrow_up) ? mArrowUp : mArrowDown;
		final View hideArrow = (whichArrow == R.id.general_dev_arrow_up) ? mArrowDown : mArrowUp;

		final int arrowWidth = mArrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();

		// Centres the arrow on requestedX. For example, requestedX 300 and an arrow 40px wide give
		// a left margin of 280.
		param.leftMargin = requestedX - arrowWidth / 2;

		// INVISIBLE, unlike GONE, keeps the hidden arrow's space in the layout, so the popup's
		// height does not change between above and below placement.
		hideArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Set listener on window dismissed.
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(GeneralDevicePopup.OnDismissListener listener) {
		// Registers this object as the underlying dismiss listener so that onDismiss can apply the
		// mDidAction filter. The caller's listener is stored separately.
		setOnDismissListener(this);

		mDismissListener = listener;
	}

	@Override
	public void onDismiss () {
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	/**
	 * Listener for window dismiss
	 */
	public interface OnDismissListener {
		public abstract void onDismiss();
	}
}
