/*
 * Shows one swipeable page per curtain, each with open, stop and close buttons that send a device
 * command and animate that page's curtain image. It reads the static curtains list, which the
 * caller must set before starting it, and the "currentId" extra, which picks the first page shown.
 * Pages are built in list order and each is tagged with its curtain. The button listeners and the
 * relogin handler find the device through the tag of the page that viewOnPageChangeListener
 * reports.
 */
package com.lo.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lo.adapter.ViewOnPageChangeListener;
import com.lo.adapter.ViewPagerAdapter;
import com.lo.app.AppConfig;
import com.lo.client.Client;
import com.lo.devices.DeviceCurtain;
import com.lo.entity.TranObject;
import com.lo.struct.DevCmd;
import com.lo.struct.DevParm;
import com.lo.util.Constants;
import com.lo.util.Utils;
import com.lo.views.MorePicturePlay;

import java.util.ArrayList;
import java.util.List;

/**
 * 窗帘,推拉 单独control 界面 
 * 
 *
 */
public class CurtainSlideControl extends LeadonActivity implements View.OnClickListener {
    private RelativeLayout relativeLayout;
    private int currIndex;
    
    private ViewPager viewPager;
    private ArrayList<View> mViews;
    // 推拉窗帘
    MorePicturePlay picturePlay;
    // 遮阳窗帘
    MorePicturePlay picturePlay2;
    /**
     * CurtainControlActivity sets this before starting the activity, and onCreate reads it at
     * once, so it must be non-null and hold more than currentId entries.
     */
    public static List<DeviceCurtain> curtains;
    private ViewOnPageChangeListener viewOnPageChangeListener;
    
    /**
     * Handles the three buttons of a pull-curtain page, sending cmd 1 for up, 0 for stop and 2 for
     * down. The animation runs only when sendCMD returns true; otherwise an error message is shown
     * through Utils.showInfo.
     */
    View.OnClickListener drapeClickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    // The page shown is tagged with its curtain; a sort may have reordered curtains since.
	    int pageId = viewOnPageChangeListener.getPos();
	    DeviceCurtain curtain = (DeviceCurtain) mViews.get(pageId).getTag();
	    int devId = curtain.getDeviceID();
	    // the curtain image of the page shown
	    picturePlay = (MorePicturePlay) mViews.get(pageId).findViewById(R.id.curtain_image);
	    int cmd;
	    switch (v.getId()) {
	    case R.id.drape_up_button:
		cmd = 1;
		if (sendCMD(devId, cmd))
		    picturePlay.open();
		else
		    Utils.showInfo(CurtainSlideControl.this, "操作失败.");
		break;
	    case R.id.drape_stop_button:
		cmd = 0;
		if (sendCMD(devId, cmd))
		    picturePlay.stop();
		else
		    Utils.showInfo(CurtainSlideControl.this, "操作失败.");
		break;
	    case R.id.drape_down_button:
		cmd = 2;
		if (sendCMD(devId, cmd))
		    picturePlay.close();
		else
		    Utils.showInfo(CurtainSlideControl.this, "操作失败.");
		break;
	    default:
		break;
	    }

	}
    };

    /**
     * Uses the same command codes as drapeClickListener, but for the open, stop and close buttons
     * of a shade-curtain page, and it keeps its own picturePlay2 field.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
	    int pageId = viewOnPageChangeListener.getPos();
	    DeviceCurtain curtain = (DeviceCurtain) mViews.get(pageId).getTag();
	    int devId = curtain.getDeviceID();
	    picturePlay2 = (MorePicturePlay) mViews.get(pageId).findViewById(R.id.curtain_image);
	    int cmd;
	    switch (v.getId()) {
	    case R.id.btn_open_curtain:
		cmd = 1;
		if (sendCMD(devId, cmd))
		    picturePlay2.open();
		else
		    Utils.showInfo(CurtainSlideControl.this, "操作失败.");
		break;
	    case R.id.btn_stop_curtain:
		cmd = 0;
		if (sendCMD(devId, cmd))
		    picturePlay2.stop();
		else
		    Utils.showInfo(CurtainSlideControl.this, "操作失败.");
		break;
	    case R.id.btn_close_curtain:
		cmd = 2;
		if (sendCMD(devId, cmd))
		    picturePlay2.close();
		else
		    Utils.showInfo(CurtainSlideControl.this, "操作失败.");
		break;
	    default:
		break;
	    }

	}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	setContentView(R.layout.slide_activity);
	super.onCreate(savedInstanceState);
	
	// The extras must carry "currentId", which is the grid position that was tapped and so an
	// index into curtains.
	currIndex = getIntent().getExtras().getInt("currentId");
	
	initView();
	initPagerViewer();
    }
        
    private void initView() {
	// currIndex gives the header title before any swipe; uiClientRelogined later takes the name
	// from the current page instead.
	mHeadText.setText(curtains.get(currIndex).getDeviceName());
	mHeadLeft.setVisibility(View.VISIBLE);
	mHeadRightBtn.setVisibility(View.GONE);
	mHeadLeft.setOnClickListener(this);
	
	relativeLayout = (RelativeLayout)findViewById(R.id.rl_slide);
	// 加载背景图片
	int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
	relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
    }
    
    private void initPagerViewer() {

	viewPager = (ViewPager) findViewById(R.id.viewpage);
	// Frame ids handed to MorePicturePlay for shade-type pages. Neither set has a frame 30, so the
	// shade set holds 40 ids and the pull set 46.
	int[] bitmap_curtain_shadeIds = { R.drawable.curtain_shade01, R.drawable.curtain_shade02,
		R.drawable.curtain_shade03, R.drawable.curtain_shade04, R.drawable.curtain_shade05,
		R.drawable.curtain_shade06, R.drawable.curtain_shade07, R.drawable.curtain_shade08,
		R.drawable.curtain_shade09, R.drawable.curtain_shade10, R.drawable.curtain_shade11,
		R.drawable.curtain_shade12, R.drawable.curtain_shade13, R.drawable.curtain_shade14,
		R.drawable.curtain_shade15, R.drawable.curtain_shade16, R.drawable.curtain_shade17,
		R.drawable.curtain_shade18, R.drawable.curtain_shade19, R.drawable.curtain_shade20,
		R.drawable.curtain_shade21, R.drawable.curtain_shade22, R.drawable.curtain_shade23,
		R.drawable.curtain_shade24, R.drawable.curtain_shade25, R.drawable.curtain_shade26,
		R.drawable.curtain_shade27, R.drawable.curtain_shade28, R.drawable.curtain_shade29,
		R.drawable.curtain_shade31, R.drawable.curtain_shade32, R.drawable.curtain_shade33,
		R.drawable.curtain_shade34, R.drawable.curtain_shade35, R.drawable.curtain_shade36,
		R.drawable.curtain_shade37, R.drawable.curtain_shade38, R.drawable.curtain_shade39,
		R.drawable.curtain_shade40, R.drawable.curtain_shade41 };
	int[] bitmap_curtain_pullIds = { R.drawable.curtain_pull01, R.drawable.curtain_pull02,
		R.drawable.curtain_pull03, R.drawable.curtain_pull04, R.drawable.curtain_pull05,
		R.drawable.curtain_pull06, R.drawable.curtain_pull07, R.drawable.curtain_pull08,
		R.drawable.curtain_pull09, R.drawable.curtain_pull10, R.drawable.curtain_pull11,
		R.drawable.curtain_pull12, R.drawable.curtain_pull13, R.drawable.curtain_pull14,
		R.drawable.curtain_pull15, R.drawable.curtain_pull16, R.drawable.curtain_pull17,
		R.drawable.curtain_pull18, R.drawable.curtain_pull19, R.drawable.curtain_pull20,
		R.drawable.curtain_pull21, R.drawable.curtain_pull22, R.drawable.curtain_pull23,
		R.drawable.curtain_pull24, R.drawable.curtain_pull25, R.drawable.curtain_pull26,
		R.drawable.curtain_pull27, R.drawable.curtain_pull28, R.drawable.curtain_pull29,
		R.drawable.curtain_pull31, R.drawable.curtain_pull32, R.drawable.curtain_pull33,
		R.drawable.curtain_pull34, R.drawable.curtain_pull35, R.drawable.curtain_pull36,
		R.drawable.curtain_pull37, R.drawable.curtain_pull38, R.drawable.curtain_pull39,
		R.drawable.curtain_pull40, R.drawable.curtain_pull41, R.drawable.curtain_pull42,
		R.drawable.curtain_pull43, R.drawable.curtain_pull44, R.drawable.curtain_pull45,
		R.drawable.curtain_pull46, R.drawable.curtain_pull47 };
	// Each page's index equals its list index at build time, which is why
	// setCurrentItem(currIndex) lands on the tapped curtain.
	mViews = new ArrayList<View>();
	View oneView = null;
	int size = curtains.size();
	for (int i = 0; i < size; i++) {
	    DeviceCurtain curtain = curtains.get(i);
	    // Type 0x24 gets the pull-curtain layout wired to drapeClickListener, and type 0x20 gets
	    // the shade layout wired to clickListener. Both layouts keep their image under the same id
	    // curtain_image, which the listeners and onDestroy rely on.
	    if (curtain.getDeviceType() == 0x24) {
		oneView = View.inflate(this, R.layout.pull_curtain_activity, null);
		picturePlay = (MorePicturePlay) oneView.findViewById(R.id.curtain_image);
		picturePlay.setBitmapIds(bitmap_curtain_pullIds);
		TextView devName = (TextView) oneView.findViewById(R.id.devname);
		devName.setText(curtain.getDeviceName());
		TextView devLocation = (TextView) oneView.findViewById(R.id.devlocation);
		devLocation.setText(curtain.getLocation());

		Button btnUp = (Button) oneView.findViewById(R.id.drape_up_button);
		btnUp.setOnClickListener(drapeClickListener);
		Button btnStop = (Button) oneView.findViewById(R.id.drape_stop_button);
		btnStop.setOnClickListener(drapeClickListener);
		Button btnDown = (Button) oneView.findViewById(R.id.drape_down_button);
		btnDown.setOnClickListener(drapeClickListener);
	    }
	    else if(curtain.getDeviceType() == 0x20){
		 oneView = View.inflate(this, R.layout.shade_curtain_activity, null);
		 picturePlay2 = (MorePicturePlay) oneView.findViewById(R.id.curtain_image);
		 picturePlay2.setBitmapIds(bitmap_curtain_shadeIds);
		 TextView devName = (TextView) oneView.findViewById(R.id.devname);
		 devName.setText(curtain.getDeviceName());
		 TextView devLocation = (TextView) oneView.findViewById(R.id.devlocation);
		 devLocation.setText(curtain.getLocation());

		 Button btnOpen = (Button) oneView.findViewById(R.id.btn_open_curtain);
		 btnOpen.setOnClickListener(clickListener);
		 Button btnStop = (Button) oneView.findViewById(R.id.btn_stop_curtain);
		 btnStop.setOnClickListener(clickListener);
		 Button btnDown = (Button) oneView.findViewById(R.id.btn_close_curtain);
		 btnDown.setOnClickListener(clickListener);
	    }
	    // The listeners and uiClientRelogined read the device back from this tag, not from the
	    // list position.
	    oneView.setTag(curtain);
	    mViews.add(oneView);
	}
	viewPager.setAdapter(new ViewPagerAdapter(mViews));
	viewOnPageChangeListener = new ViewOnPageChangeListener();
	// Every button handler and uiClientRelogined call getPos on this listener to pick the page.
	viewPager.setOnPageChangeListener(viewOnPageChangeListener);

	viewPager.setCurrentItem(currIndex);
    }
    
    /**
     * Builds and sends one device command. A 3-byte parameter buffer is filled from DevParm(1,
     * cmd, 1), wrapped in a DevCmd of type 1 for devId, and sent as LONET_CMD_DEVCMD. It returns
     * whatever build_send_msg returns, which the callers treat as success.
     */
    private boolean sendCMD(int devId, int cmd) {
	// 生成设备参数并组装操作命令
	int nparms = 3;
        byte[] parm = new byte[nparms];
        DevParm devParm = new DevParm(1, cmd, 1);
        // The copy length is the DevParm byte length, so that length must not exceed nparms, or
        // arraycopy throws.
        System.arraycopy(devParm.getDevParmBytes(), 0, parm, 0, devParm.getDevParmBytes().length);
    
        int type = 1;
        DevCmd devCmd = new DevCmd(devId, type, nparms, parm);
    
        TranObject msg = new TranObject(Constants.BinTranInfo.LONET_CMD_DEVCMD, devCmd.getDevCmd_bytes());
    
        return Client.getInstance().build_send_msg(msg);
    }
    
    @Override
    public void onClick(View v) {
	switch (v.getId()) {

	case R.id.header_back:
	    finish();
	    break;
	default:
	    break;
	}

    }
    
    @Override
    protected void onDestroy() {
	// Stops every page's frame animation so they do not outlive the activity.
	super.onDestroy();
	
	for (View view : mViews)
	    ((MorePicturePlay) view.findViewById(R.id.curtain_image)).cancel();
    }
    
    @Override
    public void uiClientRelogined() {
	// The title follows the page currently shown, read from its tag, rather than currIndex.
	int pageId = viewOnPageChangeListener.getPos();
	mHeadText.setText(((DeviceCurtain) mViews.get(pageId).getTag()).getDeviceName());
    }
}
