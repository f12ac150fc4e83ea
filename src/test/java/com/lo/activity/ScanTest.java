/*
 * Drives scan login on the login page and the device manager's scan button through the real
 * CaptureActivity, feeding it a generated camera preview frame that holds a QR code. The first
 * test waits until the app knows the controller by its UUID. It then scans a cancel, two rejected
 * codes and the controller's UUID, which logs in exactly once. The device tests scan device codes,
 * test, rename and save devices, and check the UI tree's parents and names. scan() consumes the
 * page's pending start-for-result request and delivers the scanner's result back, so every click
 * that opens the scanner must be followed by one scan() call.
 */
package com.lo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lo.AppHarness;
import com.lo.client.Client;
import com.lo.db.DatabaseUITree;
import com.lo.entity.TranObject;
import com.lo.entity.UIPhase;
import com.lo.service.GetMsgService;
import com.lo.struct.DevGetState;
import com.lo.struct.GetVideo;
import com.lo.util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import hcs.HcsServer;

/** Scan login through SSDP and the device manager, with the scanner they open. */
@RunWith(RobolectricTestRunner.class)
// The camera's player loads native libraries, which the JVM lets only one class loader hold: the
// sandbox of CameraTest, whose graphics mode decides which sandbox a test class gets.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
	/**
	 * One harness per test; it holds the HCS server as app.hcs, and tearDown closes it after every
	 * test, pass or fail.
	 */
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void scanLogsInOnTheLanController() throws Exception {
		app.startHcs();
		// Set before the launch, so the login page sees a connected Wi-Fi network from its start.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		LoginActivity login = app.launch();
		// Waits up to 5000 ms for the controller to be known by its UUID, before any scan depends
		// on it.
		assertTrue(AppHarness.waitFor(() -> GetMsgService.getValidHomeCtrlByUUID(HcsServer.CONTROLLER_UUID) != null, 5000));
		// Each click on Menu.FIRST queues one start-for-result request, which the scan() call
		// after it consumes.
		shadowOf(login).clickMenuItem(Menu.FIRST);
		// The single toast counted after the next scan covers this cancel too, so Back in the
		// scanner must show no toast.
		assertEquals(Activity.RESULT_CANCELED, scan(login, null));
		shadowOf(login).clickMenuItem(Menu.FIRST);
		scan(login, "1A2B3C4D5E6F708");
		// The page posts its toast on the main looper, so the looper is idled before the toast is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("二维码无效，请扫描主机上的二维码", ShadowToast.getTextOfLatestToast());
		shadowOf(login).clickMenuItem(Menu.FIRST);
		// Sixteen hex digits this time, yet not the controller's UUID, and the toast differs from
		// the one above.
		scan(login, "F00DBABE12345678");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("没有扫描到主机的二维码", ShadowToast.getTextOfLatestToast());
		shadowOf(login).clickMenuItem(Menu.FIRST);
		scan(login, HcsServer.CONTROLLER_UUID);
		// Scanning the controller's UUID ends the login page; a server login count of exactly 1
		// shows that the earlier scans sent no login.
		assertTrue(AppHarness.waitFor(login::isFinishing, 20000));
		assertEquals(1, app.hcs.getLoginCount());
		app.destroyLauncher();
		AppHarness.open(Main.class);
	}

	@Test
	public void devicesOfACodeAreTestedAndSavedIntoTheRoom() throws Exception {
		DeviceManagerActivity page = openDeviceManager();
		// Floor row 1 and room row 0 are picked before scanning; the last test picks the room
		// after the scan instead.
		pick(page, R.id.btn_sel_floor, 1);
		pick(page, R.id.btn_sel_room, 0);
		page.findViewById(R.id.btn_scan_code).performClick();
		scan(page, "LD3D0001");
		ViewGroup frame = (ViewGroup) page.findViewById(R.id.embed_layout);
		// This code yields three widgets, for devices 201, 202 and 203, at children 0, 1 and 2 of
		// embed_layout.
		assertTrue(waitFor(() -> frame.getChildCount() == 3));
		DeviceManagerActivity.DeviceLightLayout light = (DeviceManagerActivity.DeviceLightLayout) frame.getChildAt(0);
		// the state replies that reached the page (it takes only those that come while it waits)
		List<Integer> heard = new CopyOnWriteArrayList<Integer>();
		// The list is copy-on-write so the listener can add to it while the waits' checks iterate
		// it.
		GetMsgService.addLeaMessagesListener(message -> {
			if (message.getType() == Constants.BinTranInfo.LONET_RESP_EDVSTATE) {
				heard.add(new DevGetState(message.getBytes()).getDevID());
			}
		});
		// the light's test (command 7) shows it on
		light.button.performClick();
		// The server's state for 201 must turn on first, then the page's icon must switch to the
		// on drawable.
		settle(() -> app.hcs.getState(201)[0] == 1);
		assertTrue(waitFor(() -> shadowOf(light.img.getDrawable()).getCreatedFromResId() == R.drawable.light_switch_on));
		((ViewGroup) ((ViewGroup) frame.getChildAt(1)).getChildAt(1)).getChildAt(0).performClick();
		// The middle widget's switch sits two levels down; both the server's state for 202 and a
		// state reply naming 202 must arrive.
		assertTrue(waitFor(() -> app.hcs.getState(202)[0] == 1 && heard.contains(202)));
		shadowOf(Looper.getMainLooper()).idle();
		// the IR converter's test (command 7, then its IR command) gets its state reply
		DeviceManagerActivity.DeviceLightLayout ir = (DeviceManagerActivity.DeviceLightLayout) frame.getChildAt(2);
		ir.button.performClick();
		// Counting two replies for 203 means a single reply does not pass; the drawable is
		// null-checked because the icon may not be set yet.
		assertTrue(waitFor(() -> ir.img.getDrawable() != null
				&& shadowOf(ir.img.getDrawable()).getCreatedFromResId() == R.drawable.light_switch_on
				&& Collections.frequency(heard, 203) == 2));
		// A long click opens the rename dialog, whose first child is the name field; the button
		// must show the new name before the save.
		light.button.performLongClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ViewGroup) shadowOf(rename).getView()).getChildAt(0)).setText("台灯");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> "台灯".equals(light.button.getText().toString())));
		save(page);

		page.findViewById(R.id.btn_scan_code).performClick();
		scan(page, "LD4C0001");
		AlertDialog camera = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 4; i++) {
			((EditText) ((ViewGroup) shadowOf(camera).getView()).getChildAt(i)).setText("554");
		}
		// Each of the camera dialog's four fields gets the same value; confirming must leave one
		// widget and start the server streaming 204.
		camera.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> frame.getChildCount() == 1 && app.hcs.isStreaming(204)));
		save(page);
		// 22 is the parent that follows from the floor and room rows picked at the start.
		assertEquals(22, DatabaseUITree.getInstance().getUiPhaseById(204).getParentDevID());
		page.findViewById(R.id.btn_cancel).performClick();
		// Leaving the page by cancel must stop the stream of 204.
		assertTrue(waitFor(() -> !app.hcs.isStreaming(204)));

		// With app.hcs cleared during close(), the same server is put back for a fresh login, so
		// the checks below read what the restarted app got after the saves.
		HcsServer hcs = app.hcs;
		app.hcs = null;
		app.close();
		app.hcs = hcs;
		app.loginToMain();
		// 203's parent and 201's new name both survive the restart.
		assertEquals(22, DatabaseUITree.getInstance().getUiPhaseById(203).getParentDevID());
		assertEquals("台灯", DatabaseUITree.getInstance().getUiPhaseById(201).getName());
	}

	/** Video before the page has layouts; a device with no widget gets its state and moves to the room chosen after the scan. */
	@Test
	public void devicesWithoutAWidgetAreSavedIntoTheRoomChosen() throws Exception {
		DeviceManagerActivity page = openDeviceManager();
		// The video request for 112 goes out before the scan, while the page has no widgets yet.
		Client.getInstance().build_send_msg(new TranObject(Constants.BinTranInfo.LONET_CMD_GETVIDEO, new GetVideo(GetVideo.IPCAM_VIDEO_ACTION, GetVideo.IPCAM_CMD_VAL_OPEN, GetVideo.IPCAM_STREAM_VAL_MIN, 112).getVideoBytes()));
		page.findViewById(R.id.btn_scan_code).performClick();
		scan(page, "LD5D0001");
		settle(() -> app.hcs.isStreaming(112));
		ViewGroup frame = (ViewGroup) page.findViewById(R.id.embed_layout);
		assertTrue(waitFor(() -> frame.getChildCount() == 2));
		((DeviceManagerActivity.DeviceLightLayout) frame.getChildAt(0)).button.performClick();
		// 206 is switched on straight through the client, and settle waits for the server's state
		// and its pushes.
		Client.getInstance().sendComOperateDevice(206, 1);
		settle(() -> app.hcs.getState(206)[0] == 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The room is changed only after the scan; the save must still move 206 into it.
		pick(page, R.id.btn_sel_room, 1);
		save(page);
		DatabaseUITree tree = DatabaseUITree.getInstance();
		UIPhase plug = tree.getUiPhaseById(206);
		// Room row 1 gives parent 21; the plug must also be among 21's children and gone from
		// 20's, so the tree's child lists move along with the parent id.
		assertEquals(21, plug.getParentDevID());
		assertTrue(tree.getUiPhaseById(21).getChildren().contains(plug) && !tree.getUiPhaseById(20).getChildren().contains(plug));
	}

	private DeviceManagerActivity openDeviceManager() throws Exception {
		// Main, then equipment management, then add device; each open returns the activity just
		// started.
		app.loginToMain().equipmentManagment(null);
		AppHarness.open(EquipmentManagementActivity.class).onClickAddDevice(null);
		return AppHarness.open(DeviceManagerActivity.class);
	}

	private static void save(DeviceManagerActivity page) {
		// Cleared so a success toast from an earlier save cannot satisfy the wait below.
		ShadowToast.reset();
		page.findViewById(R.id.btn_save).performClick();
		// The save's reply can end the dialog while its thread still sends the moves and renames.
		assertTrue(waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "LoadingDialog-Thread".equals(t.getName()))));
	}

	private static void pick(Activity page, int button, int row) {
		page.findViewById(button).performClick();
		// The selector shows its rows in a popup; the row is passed as both position and id.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		list.performItemClick(null, row, row);
	}

	/** The scanner the page started: Back for no code, else a 640x480 NV21 preview frame holding its QR code. */
	private static int scan(Activity page, String code) throws Exception {
		// Consumes the request the page queued; it fails if the page started no activity for a
		// result.
		ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup();
		CaptureActivity capture = controller.get();
		if (code == null) {
			capture.onBackPressed();
		} else {
			BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
			// NV21 size: 640*480 = 307200 luma bytes plus half as many chroma bytes, 460800 in
			// all, every byte set to 255 (white).
			byte[] frame = new byte[640 * 480 * 3 / 2];
			Arrays.fill(frame, (byte) 255);
			for (int y = 0; y < 300; y++) {
				for (int x = 0; x < 300; x++) {
					// The 300x300 code is drawn into the luma plane, black for set modules,
					// centred: x offset (640-300)/2 = 170, y offset (480-300)/2 = 90.
					frame[(y + 90) * 640 + x + 170] = qr.get(x, y) ? 0 : (byte) 255;
				}
			}
			// mCamera is private, so reflection reaches it to push the frame as if the preview had
			// delivered it.
			Field camera = CaptureActivity.class.getDeclaredField("mCamera");
			camera.setAccessible(true);
			shadowOf((Camera) camera.get(capture)).invokePreviewCallback(frame);
		}
		// In both cases the scanner must already have finished itself before its lifecycle is
		// wound down.
		assertTrue(capture.isFinishing());
		controller.pause().stop().destroy();
		// Delivers the scanner's result code and intent to the page, as the platform would after
		// the scanner finishes.
		shadowOf(page).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		return shadowOf(capture).getResultCode();
	}

	/** Waits for the stand-in's state and its pushes to reach the app, the main looper not running. */
	private static void settle(BooleanSupplier state) throws InterruptedException {
		// Polls up to 500 times at 10 ms (about 5 s) and does not fail if the state never comes;
		// the 300 ms after that lets the pushes arrive.
		for (int i = 0; i < 500 && !state.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		Thread.sleep(300);
	}

	private static boolean waitFor(BooleanSupplier condition) {
		// 5000 ms is the default wait of these tests.
		return AppHarness.waitFor(condition, 5000);
	}
}
