/*
 * Edits an existing scene, or builds a new one, for the id in the ScenesId extra, and sends the
 * result to HC over the network. onCreate looks the id up in ScenesManager; a miss switches to add
 * mode with a default name. The list shows scene-capable device records, and the icon is chosen
 * from a gallery of stored, built-in, camera and file images. Back sends the scene, after a
 * confirm dialog in add mode, then shows a progress dialog and arms a 10-second timeout. A success
 * reply for this scene's id closes the screen, while the timeout only hides the dialog and asks
 * for a retry.
 */
package com.lo.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lo.adapter.ImageAdapter;
import com.lo.adapter.ScenesModifyAdapter;
import com.lo.app.AppConfig;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.scenes.ScenesManager;
import com.lo.scenes.SingleScenes;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;
import com.lo.util.Utils;
import com.lo.util.WeakReferenceHandler;
import com.lo.views.LeaProgressDialog;
import com.lo.views.RoundImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 情景修改和添加的界面，如果情景已存在则为修改情景界面，否则为添加情景。
 **/
public class ScenesModifiyActivity extends LeadonActivity implements View.OnClickListener {

	/**
	 * Request codes for startActivityForResult, letting onActivityResult tell the camera result
	 * from the file-picker result.
	 */
	private static final int CAMERA_WITH_DATA = 1001;
	private static final int PHOTO_PICKED_WITH_DATA = 1002;

	private final static LOlogger mLogger = new LOlogger(ScenesModifiyActivity.class);

	private SingleScenes mScenes = null;
	private ListView scenesListView = null;
	private EditText scenesNameEditText = null;
	private RoundImageView imageBtnScenesIcon;

	/**
	 * 1 means add (no stored scene for the id) and 2 means modify; only onBackPressed reads it, to
	 * decide whether to ask before saving.
	 */
	private int modifyOrAdd = 2; // 是添加模式还是修改模式

	/**
	 * Gallery source: the stored icon comes first when editing a scene that has icon bytes, then
	 * the built-in icons in ScenesManager order.
	 */
	private List<Bitmap> mBitmaps = new ArrayList<Bitmap>();
	private LeaProgressDialog mProgressDialog;
	/**
	 * True from sending a save until HC confirms it; the handler ignores success replies while it
	 * is false.
	 */
	private boolean actionDoing = false;

	/**
	 * Lets the disconnect alert show only once; a confirmed save also clears it, so no alert
	 * follows.
	 */
	private boolean isFirstAlert = true;

	private Gallery gallery;
	// 自定义适配器
	private ImageAdapter imageAdapter;

	private AlertDialog imageChooseDialog;
	
	private RelativeLayout relativeLayout;

	/**
	 * Rebuilds the dialog on every tap, but the gallery reuses imageAdapter, so images added from
	 * the camera or a file stay listed.
	 */
	View.OnClickListener ChooseScenesIconClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			initImageChooseDialog();
			imageChooseDialog.show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.scenes_modify_layout);
		super.onCreate(savedInstanceState);

		// getInt returns 0 when the key is absent, so scene 0 is then looked up.
		int scenesId = getIntent().getExtras().getInt("ScenesId");
		mHeadLeft.setVisibility(View.VISIBLE);
		mHeadRightBtn.setVisibility(View.GONE);
		mHeadLeft.setOnClickListener(this);
		
		relativeLayout = (RelativeLayout) findViewById(R.id.rl_scencemodify);
		int bg_position =  AppConfig.getAppConfig(this).getLayoutBg();
		if (bg_position != -1) {
			relativeLayout.setBackgroundResource(Constants.resIds[bg_position]);
		}

		mScenes = ScenesManager.getInstance().getSingleScenesById(scenesId);
		scenesListView = (ListView) findViewById(R.id.scene_list);
		scenesNameEditText = (EditText) findViewById(R.id.editTextScenesName);
		imageBtnScenesIcon = (RoundImageView) findViewById(R.id.scenes_icon);
		mHeadText.setText("修改情景");
		// Add mode: a new scene with this id, no icon bytes and a name built from the id, e.g. id
		// 5 becomes "情景5".
		if (mScenes == null) {
			mScenes = new SingleScenes();
			mScenes.setScenesId(scenesId);
			mScenes.setIconBytes(null);
			mScenes.setScenesName("情景" + scenesId); // 以情景ID作为情景的默认名
			mHeadText.setText("添加情景");
			modifyOrAdd = 1;
			mLogger.debug("mScenes is null, add mScenes!");
		} else if (mScenes.getIconBytes() != null)
		{
			ByteArrayInputStream isBm = new ByteArrayInputStream(mScenes.getIconBytes());
			Bitmap bitmap =  BitmapFactory.decodeStream(isBm, null, null);
			mBitmaps.add(bitmap);
		}
		for (int image : ScenesManager.getInstance().getScenesIconResources()) {

			Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(image)).getBitmap();
			mBitmaps.add(bitmap);
		}

		imageAdapter = new ImageAdapter(this, mBitmaps);
		initScenesShow();
		// The dialog cannot be cancelled, so while a save is pending it is hidden only by the
		// reply handler, the timeout or the disconnect alert.
		if (mProgressDialog == null) {
			mProgressDialog = LeaProgressDialog.createDialog(this);
			mProgressDialog.setCancelable(false);
		}
	}

	/**
	 * 从数据库中取出所有能储存进情景的设备，显示在相应的列表中，以便用户进行修改。
	 */
	private void initScenesShow() {

		// 仅从数据库中找到可以储存进情景的设备类型
		List<UIPhase> DevListHasScenes = databaseUITree.findDevicesByTypes(61, 62,
				93, 32, 36, 74,
				75, 73);

		// The adapter gets mScenes along with the device records; it is the same object that
		// onBackPressed later sends.
		ScenesModifyAdapter adapter = new ScenesModifyAdapter(DevListHasScenes, mScenes, this);

		scenesListView.setAdapter(adapter);
		scenesNameEditText.setText(mScenes.getScenesName());
		imageBtnScenesIcon.setImageBitmap(mScenes.getIconBitmap());
		imageBtnScenesIcon.setOnClickListener(ChooseScenesIconClicked);
	}

	private void initImageChooseDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择图片");

		LayoutInflater inflater = LayoutInflater.from(this);
		View dlgview = inflater.inflate(R.layout.imageswitch, null);

		gallery = (Gallery) dlgview.findViewById(R.id.scence_gallery);
		Button btnChooseImgFromFile = (Button) dlgview.findViewById(R.id.btn_choose_img_from_file);
		Button btnChooseImgFromCamera = (Button) dlgview.findViewById(R.id.btn_choose_img_from_camera);
		// The crop extras ask the picker for a 1:1 crop of 120 by 120, returned in the result;
		// compressImage still rescales it to 150 by 150.
		btnChooseImgFromFile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent("android.intent.action.GET_CONTENT");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);// 裁剪框比例
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 120);// 输出图片大小
				intent.putExtra("outputY", 120);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
			}
		});

		btnChooseImgFromCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If no app handles the capture intent, the exception is only printed and the
				// dialog stays open.
				try {
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					startActivityForResult(intent, CAMERA_WITH_DATA);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		gallery.setAdapter(imageAdapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				imageBtnScenesIcon.setImageBitmap(imageAdapter.getItem(position));
				mScenes.setIconBitmap(imageAdapter.getItem(position));
				imageChooseDialog.dismiss();
			}
		});

		// Selection sets the icon just as a tap does, but without closing the dialog, so scrolling
		// the gallery alone already changes the scene's icon.
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				imageBtnScenesIcon.setImageBitmap(imageAdapter.getItem(position));
				mScenes.setIconBitmap(imageAdapter.getItem(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		builder.setView(dlgview);
		imageChooseDialog = builder.create();
	}

	/**
	 * Callers send their command first and then call this; dimissDialog removes the posted
	 * runnable, so a reply within 10000 ms stops the timeout.
	 */
	private void start10sAutoCancelProgress() {
		mProgressDialog.show();
		mHandler.postDelayed(hcNotResp10SRunnable, 10000);
	}

	/**
	 * A what-value for the timeout message, handled in the same switch as the forwarded response
	 * codes.
	 */
	private final static int HC_NOT_RESP_IN_10_S = 1396316948;
	private Runnable hcNotResp10SRunnable = new Runnable() {

		@Override
		public void run() {
			mHandler.sendEmptyMessage(HC_NOT_RESP_IN_10_S);
		}
	};

	private ScenesModifiyActivityHandler mHandler = new ScenesModifiyActivityHandler(this);

	private final void dimissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		mHandler.removeCallbacks(hcNotResp10SRunnable);
	}

	/**
	 * super.onBackPressed is never called, so back never closes the screen by itself. It closes
	 * only when HC confirms the save, or at once when a new scene is discarded. In modify mode the
	 * scene is sent without asking.
	 */
	@Override
	public void onBackPressed() {
		// 先保存情景名
		mScenes.setScenesName(scenesNameEditText.getText().toString());
		// 先弹出提示框让用户确定是否要更改
		if (modifyOrAdd == 1) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("保存情景");
			dialog.setMessage("是否保存当前情景? 如果点击放弃，所有的操作将不会被保存而直接退出。");
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The scene goes into ScenesManager before HC has replied.
					ScenesManager.getInstance().addSecnes(mScenes);
					mScenes.sendModifyScenesNetCMD();
					actionDoing = true;
					start10sAutoCancelProgress();
					mLogger.info("给HC发送消息——保存新建的情景");
				}

			});
			dialog.setNegativeButton("放弃", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Discarding tells HC to cancel this id, yet still returns
					// RESULT_CODE_ADD_SCENES_OK to the caller.
					ScenesManager.getInstance().sendCancelScenesNetCMD(mScenes.getScenesId());
					ScenesModifiyActivity.this.setResult(Constants.ResultCode.RESULT_CODE_ADD_SCENES_OK);
					ScenesModifiyActivity.this.finish();
					actionDoing = false;
					mLogger.info("放弃保存新建的情景");
				}
			});
			dialog.show();
		} else {
			// 最终保存修改给HC
			mScenes.sendModifyScenesNetCMD();
			start10sAutoCancelProgress();
			actionDoing = true;
			mLogger.info("给HC发送消息——完成修改情景");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// New images go to index 0 of the gallery and become the icon only once chosen there.
		switch (requestCode) {
		case CAMERA_WITH_DATA:
			if (resultCode == RESULT_OK && data != null) {
				// The capture intent sets no output target, so the image comes back in the
				// result's "data" extra.
				Bitmap bitmap2 = (Bitmap) data.getExtras().get("data");
				bitmap2 = compressImage(bitmap2);
				mLogger.debug("Bitmap final size is {}", bitmap2.getByteCount());
				imageAdapter.addBitmap(0, bitmap2);
				imageAdapter.notifyDataSetChanged();
			}
			break;
		case PHOTO_PICKED_WITH_DATA:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Bitmap bitmap = Utils.getPickedBitmap(this, data);
					if (bitmap != null) {
						mLogger.debug("Bitmap size1 is {}", bitmap.getByteCount());
						bitmap = compressImage(bitmap);
						mLogger.debug("Bitmap final size is {}", bitmap.getByteCount());
						imageAdapter.addBitmap(0, bitmap);
						imageAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Scales to exactly 150 by 150, ignoring aspect ratio: a 600 by 300 image gets factors 0.25
	 * and 0.5. JPEG quality then drops by 10 per pass while the output exceeds 10240 bytes. The
	 * pass at quality 10 is the last one, so the result can still be larger. The bytes are decoded
	 * back, so the returned bitmap carries the JPEG loss.
	 */
	private Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int widthBitmap = image.getWidth();
		int heightBitmap = image.getHeight();
		// 缩放图片
		float newWidth = 150.0f;
		float newHeight = 150.0f;
		float scaleWidth = newWidth / widthBitmap;
		float scaleHeight = newHeight / heightBitmap;
		Matrix mat = new Matrix();
		mat.postScale(scaleWidth, scaleHeight);

		Bitmap newbm = Bitmap.createBitmap(image, 0, 0, widthBitmap, heightBitmap, mat, true);
		int option = 100;
		newbm.compress(Bitmap.CompressFormat.JPEG, option, baos);
		while (baos.toByteArray().length > 10 * 1024) // 一个情景的头像图片大小为10k
		{
			baos.reset();
			newbm.compress(Bitmap.CompressFormat.JPEG, option, baos);
			option -= 10;
			if (option == 0)
				break;
			mLogger.debug("image size1 is {}", baos.toByteArray().length);
		}
		Bitmap finalBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
		mLogger.debug("bitmap size1 is {}", finalBitmap.getByteCount());
		return finalBitmap;
	}

	@Override
	public void uiClientRelogined() {
	}

	@Override
	protected void uiClientDisconnected() {
		// The alert's button finishes the screen and removes the progress dialog along with its
		// pending timeout.
		if (isFirstAlert) {
			Utils.alert(this, "和主机失去连接", "点击退出，所有的操作将被保存在主机上，您可以等重新连接后重新进行编辑！",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							dialog.dismiss();
							dimissDialog();
						}
					});
			isFirstAlert = false;
		}
	}

	@Override
	public void getMessage(TranObject msg) {
		super.getMessage(msg);
		if (msg.getType() == Constants.BinTranInfo.LONET_RESP_SCENES) {
			// Reply layout: the scene id is in bytes 0-1 and the response code in bytes 2-3, each
			// read unsigned and narrowed to short. The handler narrows the scene's id the same
			// way, so an id of 40000 becomes -25536 on both sides and still matches.
			short scenesId = (short) NetDataTypeTransform.bytesToUShort(msg.getBytes(), 0);
			short resp = (short) NetDataTypeTransform.bytesToUShort(msg.getBytes(), 2);
			mLogger.debug("resp = {}, scenes id = {}", resp, scenesId);
			// Only these three codes reach the handler; any other code is dropped here.
			switch (resp) {
			case ScenesManager.RESP_CODE_SCENES_OK:
			case ScenesManager.RESP_CODE_ALLOW_ADD_SCENES:
			case ScenesManager.RESP_CODE_ALLOW_MODIFY_SCENES:
				final Message msg2 = mHandler.obtainMessage();
				msg2.what = resp;
				msg2.arg1 = scenesId;
				mHandler.sendMessage(msg2);
				break;
			default:
				break;
			}
		}
	}

	static class ScenesModifiyActivityHandler extends WeakReferenceHandler<ScenesModifiyActivity> {

		public ScenesModifiyActivityHandler(ScenesModifiyActivity reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(ScenesModifiyActivity reference, Message msg) {
			switch (msg.what) {
			case ScenesManager.RESP_CODE_SCENES_OK:
				// actionDoing makes a code 1 do nothing when this screen has sent no save; a code 1
				// for another scene leaves this one's save pending.
				if (reference.actionDoing && msg.arg1 == (short) reference.mScenes.getScenesId()) {
					reference.setResult(Constants.ResultCode.RESULT_CODE_ADD_SCENES_OK);
					reference.finish();
					mLogger.info("HC 确认完成增加情景");

					reference.actionDoing = false;
					reference.isFirstAlert = false;
					reference.dimissDialog();
				}

				break;
			// Only the dialog is hidden; actionDoing stays true, so a late success reply for this
			// scene still closes the screen.
			case HC_NOT_RESP_IN_10_S:
				reference.dimissDialog();
				Utils.showInfo(reference, "添加/修改情景超时，请重试。");
				break;
			default:
				break;

			}
		}

	}

}
