/*
 * Shows a plug's hourly electricity use for one day as a line chart, and lists its schedules with
 * switches and add/edit screens. Electricity requests go out through the plug for the chosen day.
 * Replies come back through getMessage, which parses the bytes and passes them to the handler on
 * the UI thread, where the chart is rebuilt. A schedule switch sends a modify command, blocks the
 * page with a progress dialog and arms a 10 s timeout. A matching OK reply or the timeout then
 * ends the wait, and the timeout also reverts the switch.
 */
package com.lo.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lo.adapter.ScheduleListAdaper;
import com.lo.app.AppConfig;
import com.lo.devices.DevPlug;
import com.lo.entity.TranObject;
import com.lo.schedule.ScheduleManager;
import com.lo.schedule.SingleSchedule;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;
import com.lo.util.Utils;
import com.lo.util.WeakReferenceHandler;
import com.lo.views.LeaProgressDialog;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class PlugShowElecAndSchedule extends LeadonActivity{
	
	/**
	 * One request code serves both adding and editing a schedule; onActivityResult tells them
	 * apart by the result code.
	 */
	public static final int REQUEST_CODE_MONIFY_SCHEDULE = 2;
	private static final LOlogger mLogger = new LOlogger(PlugShowElecAndSchedule.class);	
	private DevPlug plug = null;
	
	private GraphicalView chartView;
	private XYMultipleSeriesRenderer mRenderer;
	/**
	 * Holds at most one series: updateChartData removes series 0 before adding the new day.
	 */
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	/**
	 * Both bounds start at 0 and updateChartData only ever widens them, so the Y range always
	 * includes 0 and covers every day loaded since the page opened.
	 */
	private float maxElec = 0;
	private float minElec = 0;
	private Button selectTimeButton;
	/**
	 * The day the next request asks for: set to today in onCreate and replaced by the date picker.
	 */
	private Time queryElecTime = new Time();
	private PlugShowElecAndScheduleHandler mHandler = new PlugShowElecAndScheduleHandler(
			this);
	
	private ListView mScheduleListView;
	private ScheduleListAdaper mScheduleListAdaper;
	
	private LeaProgressDialog mProgressDialog;
	/** The schedule whose switch was sent, until the HCS answers or the wait times out. */
	private SingleSchedule switchedSchedule = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate; the header views used below (mHeadLeft,
		// mHeadText) come from the base class.
		setContentView(R.layout.plug_electricity_consumption);
		super.onCreate(savedInstanceState);
		RelativeLayout rlLayout = (RelativeLayout) this.findViewById(R.id.plug_electricity_consumption_layout);
		int bg_position = AppConfig.getAppConfig(this).getLayoutBg();
		rlLayout.setBackgroundResource(Constants.resIds[bg_position]);
		
		// The plug arrives as the Serializable extra "plug"; without it the page closes before any
		// view is touched.
		plug = (DevPlug) this.getIntent().getSerializableExtra("plug");
		if(plug == null){
			finish();
			return;
		}
						
		mHeadLeft.setVisibility(View.VISIBLE);
		mHeadRightBtn.setVisibility(View.GONE);
		mHeadLeft.setOnClickListener(onBackClickListner);
		
		mHeadText.setText(plug.getDeviceName());
		
		//request elec data
		Time now = new Time();
		now.setToNow();
		queryElecTime.set(now);
		// The reply arrives later through getMessage, so the chart is first drawn with an empty
		// dataset.
		plug.request24hElecData((short)now.year, (short)now.month, (short)now.monthDay);
		
		setupLineChartView();
		
		
		selectTimeButton = (Button)this.findViewById(R.id.selectTimeButton);
		selectTimeButton.setOnClickListener(onSelectTimeButtonClicked);
		// "%x" formats the date in the locale's short form; onDateSet uses the same format when
		// the day changes.
		selectTimeButton.setText(now.format("%x"));
		
		mScheduleListView = (ListView) this.findViewById(R.id.ScheduleListView);
		//footer
		LayoutInflater mInflater= (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mFooterView = mInflater.inflate(R.layout.schedule_listview_footer,null);
		mScheduleListView.addFooterView(mFooterView);
		
		Button addSchedule = (Button)mFooterView.findViewById(R.id.listViewAddScheduleButton);
		addSchedule.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent2 = new Intent(PlugShowElecAndSchedule.this,ScheduleSetupActivity.class);
				// Schedule id -1 asks the setup screen for a new schedule rather than an existing
				// one.
				intent2.putExtra("ScheduleId", (short)-1);
				intent2.putExtra("DeviceId", plug.getDeviceID());
				PlugShowElecAndSchedule.this.startActivityForResult(intent2, REQUEST_CODE_MONIFY_SCHEDULE);			
			}			
		});
		
		mScheduleListAdaper = new ScheduleListAdaper(PlugShowElecAndSchedule.this,plug.getDeviceID());
		mScheduleListView.setAdapter(mScheduleListAdaper);
		mScheduleListView.setOnItemClickListener(scheduleListViewItemClicked);				
		mScheduleListAdaper.setScheduleSwitchListener(new ScheduleListAdaper.ScheduleSwitchListener() {
			@Override
			public void onScheduleSwitched(SingleSchedule schedule) {
				// Remembered so the handler can match the reply by schedule id, and revert this
				// schedule if the timeout fires.
				switchedSchedule = schedule;
				ScheduleManager.getInstance().sendModifyScheduleNetCMD(schedule.getScheduleId());
				mProgressDialog.show();
				// The timeout is cancelled in dimissDialog, which runs only when the OK reply for
				// this schedule arrives.
				mHandler.postDelayed(hcNotResp10SRunnable, 10000);
			}
		});
		mProgressDialog = LeaProgressDialog.createDialog(this);
		// Not cancelable, so the user cannot start another switch until the current one is
		// answered or times out.
		mProgressDialog.setCancelable(false);
	}

	/**
	 * Must differ from 33537 and the response codes, which reach the same handler as message what
	 * values.
	 */
	private final static int HC_NOT_RESP_IN_10_S = 1396316948;
	private Runnable hcNotResp10SRunnable = new Runnable() {
		@Override
		public void run() {
			// The timeout goes through the handler, so reverting the switch follows the same path
			// as the network replies.
			mHandler.sendEmptyMessage(HC_NOT_RESP_IN_10_S);
		}
	};

	private final void dimissDialog() {
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Removing the pending timeout stops a late runnable from reverting a switch that the HCS
		// has already confirmed.
		mHandler.removeCallbacks(hcNotResp10SRunnable);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mLogger.debug("requestCode is {}, resultCode is {}",requestCode,resultCode);
		if(requestCode == REQUEST_CODE_MONIFY_SCHEDULE){
			// Only an add result reloads the schedules; any other result code just redraws the
			// list with the data it already holds.
			switch(resultCode){
			case ScheduleSetupActivity.SCHEDULE_TYPE_ADD:
				mScheduleListAdaper.reLoadSchedules();
				break;
			}	
			mScheduleListAdaper.notifyDataSetChanged();
		}
	}

	AdapterView.OnItemClickListener scheduleListViewItemClicked = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer row after the schedules is no schedule; its button adds one.
			if (position >= mScheduleListAdaper.getCount()) {
				return;
			}
			Intent intent = new Intent(PlugShowElecAndSchedule.this,ScheduleSetupActivity.class);
			intent.putExtra("ScheduleId", mScheduleListAdaper.getItem(position).getScheduleId());
			intent.putExtra("DeviceId", plug.getDeviceID());
			PlugShowElecAndSchedule.this.startActivityForResult(intent, REQUEST_CODE_MONIFY_SCHEDULE);					
		}		
	};
	
	
	View.OnClickListener onSelectTimeButtonClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Time time = new Time();
			time.setToNow();
			
			// The picker always opens at today, not at the previously chosen day.
			DatePickerDialog datePickerDialog = new DatePickerDialog(PlugShowElecAndSchedule.this,
					new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear,
								int dayOfMonth) {
							// Time.set(day, month, year) takes a zero-based month, like
							// DatePicker's monthOfYear, so the request sends the same month form
							// as onCreate. Choosing a date only stores it; the request goes out in
							// queryElecDataButtonClicked.
							queryElecTime.set(dayOfMonth, monthOfYear, year);
							selectTimeButton.setText(queryElecTime.format("%x"));
						}
					}, time.year, time.month, time.monthDay);
			
			datePickerDialog.show();
		}
	};

	View.OnClickListener onBackClickListner = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			PlugShowElecAndSchedule.this.onBackPressed();
		}
	};

	/**
	 * Queries the day the button shows: today until another is picked in the dialog.
	 */
	public void queryElecDataButtonClicked(View view){

		plug.request24hElecData((short)queryElecTime.year, (short)queryElecTime.month, (short)queryElecTime.monthDay);
	}

	private void updateChartData(int[] data){
		// Example: data {3, 0, 7, 2, …} gives points (0,3), (1,0), (2,7), … and, with no earlier
		// day, maxElec 7 and minElec 0.
		XYSeries elecDataSeries = new XYSeries("");
		float []elecData = new float[24];
		// Reads exactly the first 24 entries, one per hour, so data must hold at least 24 values.
		for(int i=0;i<elecData.length;i++){
			elecData[i] = data[i];
			maxElec = maxElec > elecData[i] ? maxElec : elecData[i];
			minElec = minElec < elecData[i] ? minElec : elecData[i];
			elecDataSeries.add(i, elecData[i]);
		}
		// Replacing the old series keeps the dataset at one series, paired with the single
		// renderer at index 0.
		if( mDataset.getSeriesCount() > 0){
			mDataset.removeSeries(0);
		}
		mDataset.addSeries(elecDataSeries);
	}
	
	private void setupLineChartView(){		
		// Opaque green line with filled circle points.
		mRenderer = buildXYSeriesRenderer(0xFF4BB000, PointStyle.CIRCLE,true);
		mRenderer.setPanEnabled(false, false);
		mRenderer.setZoomEnabled(false, false);
		
		mRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
		mRenderer.setAxisTitleTextSize(20);
		
		// set title
		mRenderer.setChartTitle("24小时用电图");
		mRenderer.setChartTitleTextSize(30);
		// set color
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.TRANSPARENT);
		
		mRenderer.setMarginsColor(this.getResources().getColor(R.color.transparent_background));		
		
		mRenderer.setAxesColor(Color.LTGRAY);
		mRenderer.setGridColor(Color.TRANSPARENT);
		mRenderer.setXLabelsColor(Color.LTGRAY);
		mRenderer.setYLabelsColor(0, Color.LTGRAY);
		mRenderer.setPointSize(3f);
		
		// 设置Y轴的最大值和最小值
		mRenderer.setYAxisMin(minElec);
		mRenderer.setYAxisMax(maxElec);
		// 设置Y轴标签个数
		mRenderer.setYLabels(8);
		mRenderer.setYLabelsPadding(10);
		// 设置X轴最大值
		mRenderer.setXAxisMax(23.0, 0);		
		// 设置X轴标签个数
		mRenderer.setXLabels(13);
		// 是否显示网格
		mRenderer.setShowGrid(true);
		// The achartengine margin order is top, left, bottom, right.
		mRenderer.setMargins(new int[] { 50, 30, 0, 30 });
		
		// 不显示图表说明
		mRenderer.setShowLegend(false);
		
		// create graphical view
		chartView = ChartFactory.getLineChartView(this, mDataset, mRenderer);
		LinearLayout layout = (LinearLayout) findViewById(R.id.ll_electricity_consumption);
		// The width wraps its content and the height is fixed at 280 pixels.
		layout.addView(chartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 280));
		
	}
	
	private XYMultipleSeriesRenderer buildXYSeriesRenderer(int color,PointStyle style, boolean isFill){
		// Builds a renderer holding a single series renderer at index 0, which draws dataset
		// series 0.
		XYMultipleSeriesRenderer xyMultipleSeriesRenderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer xYSeriesRenderer = new XYSeriesRenderer();
		xYSeriesRenderer.setPointStyle(style);//节点类型
		xYSeriesRenderer.setFillPoints(isFill); //填充节点
		xYSeriesRenderer.setLineWidth(2.5f);
		xYSeriesRenderer.setColor(color);//直线颜色
		
		xyMultipleSeriesRenderer.addSeriesRenderer(xYSeriesRenderer);
		return xyMultipleSeriesRenderer;
	}
	
	
	@Override
	public void getMessage(TranObject msg) {
		super.getMessage(msg);
		switch (msg.getType()) {
		case Constants.BinTranInfo.LONET_RESP_EDB_GET:{ //24小时每一次的用电统计数据
			Message edbMsg = mHandler.obtainMessage();
			edbMsg.what = msg.getType();
			// Payload layout: an int data type at offset 0, then the hourly values as 4-byte ints
			// at 8 + i*4. Hour 0 is at offset 8 and hour 23 at offset 100, so 104 bytes are read.
			// Data types other than hourly send no message.
			int dataType = NetDataTypeTransform.bytesToInt(msg.getBytes(), 0);
			if(dataType == Constants.ElecDataType.EDB_GET_TYPE_HOUR){
				int[] elecUsage = new int[24];
				for(int i=0;i<elecUsage.length;i++){
					elecUsage[i] = NetDataTypeTransform.bytesToInt(msg.getBytes(), 8+i*4);
					mLogger.debug(" elecUsage[{}] is {}", i, elecUsage[i]);	
				}
				
				edbMsg.obj = elecUsage;
				mHandler.sendMessage(edbMsg);
			}
		}
		break;
		// The schedule id (bytes 0-1), then the response code (2-3); only code 1 is acted on.
		case Constants.BinTranInfo.LONET_RESP_SCHEDULE:
			// what = the response code, arg1 = the schedule id. The handler compares what with
			// RESP_CODE_SCHEDULE_OK and arg1 with the pending schedule.
			mHandler.sendMessage(mHandler.obtainMessage(NetDataTypeTransform.bytesToShort(msg.getBytes(), 2),
					NetDataTypeTransform.bytesToShort(msg.getBytes(), 0), 0));
			break;
		
		default:
			break;
		}
		
	}
	
	static class PlugShowElecAndScheduleHandler extends
			WeakReferenceHandler<PlugShowElecAndSchedule> {
		public PlugShowElecAndScheduleHandler(PlugShowElecAndSchedule reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(PlugShowElecAndSchedule reference,
				Message msg) {
			switch (msg.what) {
			case Constants.BinTranInfo.LONET_RESP_EDB_GET:{
				// update chart
				reference.updateChartData((int[])msg.obj);
				reference.mRenderer.setYAxisMin(reference.minElec);
				reference.mRenderer.setYAxisMax(reference.maxElec);
				reference.chartView.invalidate();
			}
			
			break;
			case ScheduleManager.RESP_CODE_SCHEDULE_OK:
				// Only the answer for the switch this page sent ends its wait.
				if (reference.switchedSchedule != null
						&& msg.arg1 == reference.switchedSchedule.getScheduleId()) {
					reference.switchedSchedule = null;
					reference.dimissDialog();
				}
				break;
			// A refusal or no answer: the switch goes back to what the HCS holds.
			case HC_NOT_RESP_IN_10_S:
				reference.dimissDialog();
				Utils.showInfo(reference, "操作超时，请重试。");
				if (reference.switchedSchedule != null) {
					// Inverting the enabled flag and redrawing the list puts the switch back to
					// the state it had before the tap.
					reference.switchedSchedule.setEnabled(!reference.switchedSchedule.isEnabled());
					reference.switchedSchedule = null;
					reference.mScheduleListAdaper.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}

		}
	}

	@Override
	public void uiClientRelogined() {
	}

}
