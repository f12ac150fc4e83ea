/*
 * Works the equipment management page reached from Main: rooms and floors, devices that are moved
 * or deleted, scenes, and linkage events. Each change is checked in the shared DatabaseUITree,
 * ScenesManager or EventManager. Scenes and events are checked again after relogin reloads them
 * from the HCS. open() logs in and sets main and page, and every test calls it first. Most edits
 * go through the popup that tapRow opens or through a confirmation answered with answer(), which
 * acts on the latest dialog. Replies come on network threads, so results are polled with waitFor's
 * 5 s limit, and timeOut moves the main looper's clock so the page's 10 s timeouts fire.
 */
package com.lo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lo.AppHarness;
import com.lo.adapter.ScenesExpandableListAdapter;
import com.lo.db.DatabaseUITree;
import com.lo.entity.UIPhase;
import com.lo.linkage.EventManager;
import com.lo.scenes.ScenesManager;
import com.lo.scenes.SingleScenes;
import com.lo.views.GeneralDevicePopup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import hcs.HcsServer;

/** Rooms and devices, scenes and linkage on the equipment management page. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentTest {
	private final AppHarness app = new AppHarness();
	/**
	 * main and page are set by open() and are null until it runs.
	 */
	private Main main;
	private EquipmentManagementActivity page;

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void roomsAndFloorsAreAddedRenamedMovedAndDeleted() throws Exception {
		open();
		ExpandableListAdapter floors = ((ExpandableListView) page.findViewById(R.id.floor_list)).getExpandableListAdapter();
		page.onClickAddRoom(null);
		AppHarness.type(page, R.id.et_roomname, "书房");
		tap(page, R.id.btn_newadd);
		// Three children in group 0 means the new room joined the first floor.
		assertTrue(waitFor(() -> floors.getChildrenCount(0) == 3));
		page.onClickAddFloor(null);
		AppHarness.type(page, R.id.et_floorname, "三楼");
		tap(page, R.id.btn_addfloorok);
		// Three groups means the new floor was stored.
		assertTrue(waitFor(() -> floors.getGroupCount() == 3));

		tapRow(R.id.floor_list, 0, 2, R.id.btn_edit_device_name);
		((EditText) shadowOf(dialog()).getView()).setText("茶室");
		answer(AlertDialog.BUTTON_POSITIVE);
		// The dialog's own view is its EditText. The new name shows in the tree once the HCS
		// accepts it.
		assertTrue(waitFor(() -> "茶室".equals(((UIPhase) floors.getChild(0, 2)).getName())));
		// The rename dialog must hide the keyboard it raised when it closes.
		assertFalse(shadowOf(page.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		tapRow(R.id.floor_list, 0, 2, R.id.btn_change_device_location);
		shadowOf(dialog()).clickOnItem(2);
		// Picking item 2 moves the room into group 2. The first floor drops from 3 rooms to 2, and
		// the room becomes the only child of group 2.
		assertTrue(waitFor(() -> floors.getChildrenCount(2) == 1 && floors.getChildrenCount(0) == 2));
		// The moved room is now child 0 of group 2.
		tapRow(R.id.floor_list, 2, 0, R.id.btn_edit_delete_device);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> floors.getChildrenCount(2) == 0));
	}

	@Test
	public void aMovedDeviceShowsUnderItsNewRoomOnlyAndADeletedOneLeavesScenesAndLinkage() throws Exception {
		open();
		tap(page, R.id.tabBarShowDevice);
		// 客厅吊灯 (101) to 主卧
		tapRow(R.id.devices_list, 0, 0, R.id.btn_change_device_location);
		shadowOf(dialog()).clickOnItem(2);
		// The move is stored in the tree: the parent of 101 becomes phase 22.
		assertTrue(waitFor(() -> phase(101).getParentUIPhase().getDevID() == 22));
		main.onClickPower(null);
		LightControlActivity lights = AppHarness.open(LightControlActivity.class);
		AdapterView<?> grid = lights.findViewById(R.id.lignt_gridView);
		// doSelectRoom filters the grid by room. Room 22 now holds two lights, including 101, and
		// room 20 holds none.
		lights.doSelectRoom(phase(22));
		assertEquals(2, grid.getAdapter().getCount());
		lights.doSelectRoom(phase(20));
		assertEquals(0, grid.getAdapter().getCount());

		// the central alarm (114): in both scenes, the source of the alarm linkage
		tapRow(R.id.devices_list, 2, 2, R.id.btn_edit_delete_device);
		answer(AlertDialog.BUTTON_POSITIVE);
		// One deletion removes 114 from the tree, from the actions of scene 2, and from the alarm
		// linkage events.
		assertTrue(waitFor(() -> phase(114) == null));
		assertNull(ScenesManager.getInstance().getSingleScenesById(2).getActionByDevId(114));
		assertTrue(EventManager.getInstance().getEventListByType(EventManager.LINKAGE_TYPE_ALARM).isEmpty());
		// a new alarm linkage has no device: Back, then 确定 closes the editor
		tap(page, R.id.tabBarShowLinkage);
		tap(page, R.id.linkageAddEvent);
		EventModifyActivity editor = AppHarness.open(EventModifyActivity.class);
		// With 114 gone, no device fits a new alarm event, so the editor says so instead of naming
		// a device.
		assertEquals("没有符合的设备", text(editor, R.id.EML_roomAndDeviceTV));
		tap(editor, R.id.header_back);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitFor(editor::isFinishing));
	}

	@Test
	public void aSceneIsAddedWithActionsEditedAndDeleted() throws Exception {
		open();
		ScenesModifiyActivity editor = openNewSceneEditor();
		// Checking row 0 adds that device's action to the new scene.
		checkRow(editor, R.id.scene_list, 0);
		AppHarness.type(editor, R.id.editTextScenesName, "观影");
		// an icon from the camera, chosen in the gallery
		tap(editor, R.id.scenes_icon);
		AlertDialog icons = dialog();
		icons.findViewById(R.id.btn_choose_img_from_camera).performClick();
		// The camera request is answered with a 300 × 200 bitmap in the data extra, as a capture
		// returns it.
		shadowOf(editor).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
		((AdapterView<?>) icons.findViewById(R.id.scence_gallery)).performItemClick(null, 0, 0);
		editor.onBackPressed();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitFor(editor::isFinishing));
		// The saved scene gets id 3. Its icon bytes are kept so they can be compared after
		// relogin.
		byte[] icon = ScenesManager.getInstance().getSingleScenesById(3).getIconBytes();

		// 回家 loses its first device, 离家 goes
		tapScene(0);
		ScenesModifiyActivity modify = openWhenStarted(ScenesModifiyActivity.class);
		// Unchecking row 0 removes the first device's action from that scene. Back then saves with
		// no confirmation to answer.
		checkRow(modify, R.id.scene_list, 0);
		modify.onBackPressed();
		assertTrue(waitFor(modify::isFinishing));
		tap(page, R.id.other);
		tapScene(1);
		// Scene 2 is gone from the manager once the HCS has acknowledged the deletion.
		assertTrue(waitFor(() -> ScenesManager.getInstance().getSingleScenesById(2) == null));

		// Everything below is read back after a fresh login, so it checks what the HCS stored and
		// not only the page's memory.
		relogin();
		assertEquals(2, ScenesManager.getInstance().getScenesList().size());
		SingleScenes added = ScenesManager.getInstance().getSingleScenesById(3);
		assertEquals("观影", added.getScenesName());
		assertArrayEquals(icon, added.getIconBytes());
		// The new scene keeps one command parameter for 101, the row checked in its editor, while
		// scene 1 has lost its action for 101.
		assertEquals(1, added.getActionByDevId(101).getCmdParams().size());
		assertNull(ScenesManager.getInstance().getSingleScenesById(1).getActionByDevId(101));
	}

	/** A picker that ignores the crop returns only the image's link: the picture joins the gallery. */
	@Test
	public void aSceneIconIsReadFromAPickedImagesLink() throws Exception {
		open();
		ScenesModifiyActivity editor = openNewSceneEditor();
		tap(editor, R.id.scenes_icon);
		AdapterView<?> gallery = dialog().findViewById(R.id.scence_gallery);
		// The gallery is counted before the pick.
		int icons = gallery.getAdapter().getCount();
		dialog().findViewById(R.id.btn_choose_img_from_file).performClick();
		// The result carries only a link from AppHarness.imageLink and no data extra, so the
		// editor must read the image itself.
		shadowOf(editor).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(AppHarness.imageLink(editor)));
		assertEquals(icons + 1, gallery.getAdapter().getCount());
	}

	/** A pull curtain's action holds 1 (up) or 2 (down), whether its box is checked or its switch flipped. */
	@Test
	public void aPullCurtainsBoxAndSwitchStoreTheSameValues() throws Exception {
		open();
		UIPhase curtain = phase(104);
		SingleScenes scene = new SingleScenes();
		// The row is built straight from an adapter holding one curtain and an empty scene, so the
		// clicks below touch neither a page nor the HCS.
		View row = new ScenesExpandableListAdapter(Collections.singletonList(curtain), scene, page).getChildView(0, 0, true, null, null);
		row.findViewById(R.id.item_cb).performClick();
		// Checking the box alone stores 2.
		assertEquals(2, value(scene, 104));
		row.findViewById(R.id.scenesActionSwitch).performClick();
		// Each flip of the switch alternates between 1 and 2, matching what the box stores.
		assertEquals(1, value(scene, 104));
		row.findViewById(R.id.scenesActionSwitch).performClick();
		assertEquals(2, value(scene, 104));
	}

	/** The device popup, centred across the screen, points its arrow at the centre of the row it is for. */
	@Test
	public void theDevicePopupsArrowIsUnderItsAnchorsCentre() throws Exception {
		open();
		View anchor = page.findViewById(R.id.tabBarShowScenes);
		new GeneralDevicePopup(page).show(anchor, phase(104), null, null);
		View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		View arrow = root.findViewById(R.id.general_dev_arrow_up);
		int[] at = new int[2];
		anchor.getLocationOnScreen(at);
		// The popup is centred: a screen 1080 wide and a popup 600 wide give xPos = (1080 − 600) /
		// 2 = 240.
		int xPos = (page.getResources().getDisplayMetrics().widthPixels - root.getMeasuredWidth()) / 2;
		// A zero xPos would mean the popup spans the screen, and the check below would prove
		// little.
		assertTrue(xPos != 0);
		// The arrow's centre is the popup's left edge plus the arrow's margin plus half the
		// arrow's width. It must equal the anchor's centre.
		assertEquals(at[0] + anchor.getWidth() / 2, xPos + ((ViewGroup.MarginLayoutParams) arrow.getLayoutParams()).leftMargin
				+ arrow.getMeasuredWidth() / 2);
	}

	private static int value(SingleScenes scene, int device) {
		// Reads the first command parameter of the device's action. The action must exist, because
		// a null action throws here.
		return ((SingleScenes.ActionCMDParam) scene.getActionByDevId(device).getCmdParams().get(0)).paramValue;
	}

	@Test
	public void aLinkageEventIsAddedWithAnActionEditedAndDeleted() throws Exception {
		open();
		tap(page, R.id.tabBarShowLinkage);
		// when the balcony door contact (event 2 of the central alarm) goes off, the kitchen light
		tap(page, R.id.linkageAddEvent);
		EventModifyActivity editor = AppHarness.open(EventModifyActivity.class);
		// The next button moves from choosing the event to the action list, which becomes visible
		// once it is filled.
		tap(editor, R.id.EML_nextButton);
		assertTrue(waitFor(() -> editor.findViewById(R.id.EML_eventModifyListView).isShown()));
		checkRow(editor, R.id.EML_eventModifyListView, 3);
		tap(editor, R.id.header_back);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitFor(editor::isFinishing));
		// The editor's result is handed to the page by hand with request code 10010, and the
		// page's list then holds two events.
		shadowOf(page).receiveResult(new Intent(page, EventModifyActivity.class), 10010, null);
		ListView linkage = page.findViewById(R.id.linkageShowListView);
		assertEquals(2, linkage.getAdapter().getCount());

		// it turns the living-room light on too; the first event goes
		linkage.performItemClick(null, 1, 0);
		EventModifyActivity modify = openWhenStarted(EventModifyActivity.class);
		checkRow(modify, R.id.EML_eventModifyListView, 0);
		modify.onBackPressed();
		// populateItems lays out the rows so that child 0 and its slide delete button exist.
		shadowOf(linkage).populateItems();
		linkage.getChildAt(0).findViewById(R.id.slideDeleteButton).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> linkage.getAdapter().getCount() == 1));

		relogin();
		// After relogin the HCS holds 3 events: event 1 of 114 is gone, and event 2 of 114 has two
		// actions.
		assertEquals(3, EventManager.getInstance().getAllEvents().size());
		assertNull(EventManager.getInstance().getEventByDeviceIdAndId(114, 1));
		assertEquals(2, EventManager.getInstance().getEventByDeviceIdAndId(114, 2).getEventActionCount());
	}

	@Test
	public void theEventEditorOffersOnlyDevicesWithAFreeEvent() throws Exception {
		open();
		tap(page, R.id.tabBarShowLinkage);
		tap(page, R.id.linkageShowNormal);
		tap(page, R.id.linkageAddEvent);
		EventModifyActivity editor = AppHarness.open(EventModifyActivity.class);
		// of the lights, curtains and valves, the bedroom light has both its events in use
		tap(editor, R.id.EML_chooseDevice);
		// Seven devices are offered, each with at least one event not yet used.
		assertEquals(7, popupList().getAdapter().getCount());
		popupList().performItemClick(null, 6, 0);
		// Entry 6 is chosen, and its room and name show joined by an arrow.
		assertEquals("主卧 \u2192 卧室开合帘", text(editor, R.id.EML_roomAndDeviceTV));
		tap(editor, R.id.EML_chooseAction);
		popupList().performItemClick(null, 2, 0);
		assertEquals("当 卧室开合帘 关闭", text(editor, R.id.EML_deviceActionTV));
	}

	@Test
	public void refusalsChangeNothingAndUnansweredRequestsTimeOut() throws Exception {
		open();
		// the HCS refuses a room without a name
		tapRow(R.id.floor_list, 0, 0, R.id.btn_edit_device_name);
		((EditText) shadowOf(dialog()).getView()).setText("");
		answer(AlertDialog.BUTTON_POSITIVE);
		// This is a plain 1 s wait. A refusal changes nothing, so only the unchanged name of phase
		// 20 can be checked.
		AppHarness.waitFor(() -> false, 1000);
		assertEquals("客厅", phase(20).getName());

		// and a scene without a name: its editor stays open and times out
		ScenesModifiyActivity editor = openNewSceneEditor();
		AppHarness.type(editor, R.id.editTextScenesName, "");
		editor.onBackPressed();
		answer(AlertDialog.BUTTON_POSITIVE);
		// Nothing ends the nameless scene's wait except the editor's 10 s timeout, which leaves
		// the editor open with a toast.
		timeOut();
		assertFalse(editor.isFinishing());
		assertEquals("添加/修改情景超时，请重试。", ShadowToast.getTextOfLatestToast());
		editor.onBackPressed();
		// The negative answer leaves without saving, and the editor finishes.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(waitFor(editor::isFinishing));

		// the unsaved scene stays listed; the HCS refuses to edit it and the page times out
		tapScene(2);
		// The progress dialog of the edit request is grabbed before the timeout hides it.
		Dialog progress = ShadowDialog.getLatestDialog();
		timeOut();
		assertEquals("操作超时，请重试。", ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());
	}

	private void open() throws Exception {
		main = app.loginToMain();
		main.equipmentManagment(null);
		page = AppHarness.open(EquipmentManagementActivity.class);
	}

	/** The scenes tab's add button opens the editor for a new scene. */
	private ScenesModifiyActivity openNewSceneEditor() {
		tap(page, R.id.tabBarShowScenes);
		tap(page, R.id.btn_addscence);
		return openWhenStarted(ScenesModifiyActivity.class);
	}

	/** Logs in again to the same stand-in, which sends its devices.db anew. */
	private void relogin() throws Exception {
		HcsServer hcs = app.hcs;
		// app.hcs is cleared across close and restored afterwards, so open() logs in again to the
		// same HcsServer instance.
		app.hcs = null;
		app.close();
		app.hcs = hcs;
		open();
	}

	private static boolean waitFor(BooleanSupplier condition) {
		return AppHarness.waitFor(condition, 5000);
	}

	private static <T extends Activity> T openWhenStarted(Class<T> pageClass) {
		// The next page may be started from a network reply. Waiting until a start is queued keeps
		// AppHarness.open from finding none.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return AppHarness.open(pageClass);
	}

	/** Lets the HCS answer, then the 10 s of the page's timeout pass. */
	private static void timeOut() {
		// First 1 s of real time for the HCS reply, then 10 s on the looper clock.
		AppHarness.waitFor(() -> false, 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	private static UIPhase phase(int id) {
		return DatabaseUITree.getInstance().getUiPhaseById(id);
	}

	private static ListView popupList() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.linkageChooseListView);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void answer(int button) {
		dialog().getButton(button).performClick();
	}

	private static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps a room or device row and then a button of the popup it opens. */
	private void tapRow(int listId, int group, int child, int button) {
		ExpandableListView list = page.findViewById(listId);
		list.expandGroup(group);
		// The packed child position becomes the row's index in the flattened list of groups and
		// children.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.setSelection(flat);
		// Selecting scrolls the row into view, and idling lays it out so getChildAt can find it.
		shadowOf(Looper.getMainLooper()).idle();
		// The flat position minus the first visible position gives the row's index among the
		// laid-out children.
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
		// The row click must have opened the page's mPopupWindow, whose button is tapped here.
		page.mPopupWindow.getContentView().findViewById(button).performClick();
	}

	private void tapScene(int position) {
		((AdapterView<?>) page.findViewById(R.id.scene_gridView)).performItemClick(null, position, 0);
	}

	private static void checkRow(Activity editor, int listId, int position) {
		ListView list = editor.findViewById(listId);
		// Lays out every row so getChildAt reaches positions past the first layout.
		shadowOf(list).populateItems();
		list.getChildAt(position).findViewById(R.id.item_cb).performClick();
	}
}
