package com.lo.activity;

import static com.lo.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.encoder.util.EncG726;
import com.lo.AppHarness;
import com.lo.adapter.ItemCurtainAdapter;
import com.lo.adapter.SceneListApapter;
import com.lo.devices.AbstractDevice;
import com.lo.ffmpeg.AudioConn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import hcs.HcsServer;

/** The camera page against the stand-in's cameras; then how the relayed stream is parsed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
	private final AppHarness app = new AppHarness();
	private final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, pcm, format) -> played.add(pcm);
	private HcsServer hcs;
	private MonitorSlideControl camera;

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(speaker);
		app.close();
	}

	@Test
	public void cameraPageJobs() throws Exception {
		AudioRecord[] mic = new AudioRecord[1];
		ShadowAudioRecord.setSourceProvider(record -> {
			mic[0] = record;
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
					LockSupport.parkNanos(20000000);
					System.arraycopy(tone(size), 0, data, offset, size);
					return size;
				}
			};
		});
		ActivityController<MonitorSlideControl> page = openCameraPage();
		ImageView video = camera.findViewById(R.id.rl_monitor);
		later(500);
		assertTrue(hcs.isStreaming(112) && shows(video, "640x360"));

		click(R.id.monitor_btn_mute);
		assertTrue(waitFor(() -> played.stream().anyMatch(pcm -> pcm.length == 640), 5000));
		click(R.id.monitor_btn_mute);
		assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("AudioPlayThread")), 2000));

		click(R.id.monitor_btn_talk_back);
		assertTrue(waitFor(() -> hcs.getTalkAudio(112).length >= 200, 5000));
		click(R.id.monitor_btn_talk_back);
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, mic[0].getRecordingState());
		byte[] encoded = new byte[40];
		EncG726.g726_enc_state_create((byte) 0, (byte) 2);
		EncG726.g726_encode(tone(320), 320, encoded, new long[1]);
		assertArrayEquals(encoded, Arrays.copyOf(hcs.getTalkAudio(112), 40));

		click(R.id.ib_video_right, R.id.ib_video_right, R.id.ib_video_up, R.id.ib_video_up, R.id.ib_video_left, R.id.ib_video_down);
		points(1, 1);
		touch(video, MotionEvent.ACTION_DOWN, 100, 100);
		for (int x = 140; x <= 220; x += 40) {
			touch(video, MotionEvent.ACTION_MOVE, x, 100);
		}
		touch(video, MotionEvent.ACTION_MOVE, 220, 60);
		points(4, 2);
		camera.findViewById(R.id.btn_1).performLongClick();
		click(R.id.ib_video_right);
		points(5, 2);
		click(R.id.btn_1);
		points(4, 2);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(R.id.monitor_btn_capture);
		assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("保存为:"), 2000));
		byte[] png = Files.readAllBytes(Paths.get(ShadowToast.getTextOfLatestToast().substring(4)));
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));

		click(R.id.iv_light);
		list().performItemClick(null, 0, 0);
		state(101, 1);
		click(R.id.iv_condition);
		AdapterView<?> curtains = list();
		int row = ((ItemCurtainAdapter) curtains.getAdapter()).getItem(0).getDeviceID() == 104 ? 0 : 1;
		// a row first shown for the other curtain, rebound: it commands the curtain it now shows
		View recycled = curtains.getAdapter().getView(1 - row, null, curtains);
		curtains.getAdapter().getView(row, recycled, curtains).findViewById(R.id.btn_up_curtain_item).performClick();
		state(104, 1);
		click(R.id.iv_electrical);
		list().performItemClick(null, 0, 0);
		state(103, 1);
		click(R.id.iv_scene);
		AdapterView<?> scenes = list();
		scenes.performItemClick(null, ((SceneListApapter) scenes.getAdapter()).getItem(0).getScenesId() == 2 ? 0 : 1, 0);
		state(101, 0);
		state(104, 0);

		click(R.id.secondMonitorBtn);
		assertTrue(waitFor(() -> !hcs.isStreaming(112) && hcs.isStreaming(121), 2000));
		assertTrue(shows(video, "640x360"));

		click(R.id.setfullScreen);
		page.pause();
		assertTrue(waitFor(() -> !hcs.isStreaming(121), 2000));
		Robolectric.buildActivity(MonitorFullScreenShow.class, started(MonitorFullScreenShow.class)).setup().pause().stop().destroy();
		later(600);
		assertFalse("no start after leaving", waitFor(() -> hcs.isStreaming(121), 500));
		click(R.id.setfullScreen);
		ActivityController<MonitorFullScreenShow> full = Robolectric.buildActivity(MonitorFullScreenShow.class, started(MonitorFullScreenShow.class)).setup();
		later(500);
		assertTrue(shows(full.get().findViewById(R.id.fullScreenVideo), "640x360"));
		full.pause().stop().destroy();
		assertTrue(waitFor(() -> !hcs.isStreaming(121), 2000));
		page.stop().destroy();
	}

	@Test
	public void pausedBeforeItsStreamStartsThePageStartsItOnlyOnReturn() throws Exception {
		ActivityController<MonitorSlideControl> page = openCameraPage();
		page.pause();
		later(600);
		assertFalse("no start while paused", waitFor(() -> hcs.isStreaming(112), 500));
		page.resume();
		later(500);
		assertTrue(waitFor(() -> hcs.isStreaming(112), 2000));
		page.pause().stop().destroy();
	}

	@Test
	public void streamIsParsedWholeSplitAndJoined() throws Exception {
		ActivityController<MonitorSlideControl> page = openCameraPage();
		ImageView video = camera.findViewById(R.id.rl_monitor);
		click(R.id.monitor_btn_mute);

		byte[] header = "HTTP/1.1 200 OK\r\nHost: cam9:554\r\n\r\nm=video/H264/320/240/G726\r\n\r\n".getBytes();
		hcs.push(0x8113, Arrays.copyOf(header, 40));
		assertFalse(waitFor(() -> video.getDrawable() != null, 300));
		hcs.push(0x8113, Arrays.copyOfRange(header, 40, header.length));
		assertTrue(shows(video, "320x240 black"));

		byte[] first = rtp(0x8060, 700);
		for (int[] part : new int[][] { { 0, 6 }, { 6, 300 }, { 300, 720 } }) {
			hcs.push(0x8113, Arrays.copyOfRange(first, part[0], part[1]));
		}
		assertTrue(waitFor(() -> colour(video) == colour(first), 2000));

		byte[] second = rtp(0x80E0, 500);
		byte[] audio = rtp(0x8061, 164);
		hcs.push(0x8113, ByteBuffer.allocate(header.length + second.length + audio.length).put(header).put(second).put(audio).array());
		assertTrue(waitFor(() -> colour(video) == colour(second), 2000));
		assertTrue(waitFor(() -> played.stream().anyMatch(pcm -> pcm.length == 1280), 2000));

		hcs.push(0x8113, "HTTP/1.1 404 Not Found\r\nHost: cam9:554\r\n\r\nv=0\r\n\r\n".getBytes());
		assertTrue(waitFor(() -> "视频获取错误".equals(ShadowToast.getTextOfLatestToast()), 2000));
		page.pause().stop().destroy();
	}

	/** The sound queue, cleared when full, takes chunks again: its buffers are back in the pool. */
	@Test
	public void clearedSoundQueueTakesChunksAgain() {
		AudioConn sound = new AudioConn();
		for (int i = 0; i < 10; i++) {
			assertTrue(sound.addData('H', new byte[640], 640));
		}
		assertFalse(sound.addData('H', new byte[640], 640));
		sound.ClearAll();
		assertTrue(sound.addData('H', new byte[640], 640));
	}

	/** Main → 安防 → the camera tile, as the user goes. */
	private ActivityController<MonitorSlideControl> openCameraPage() throws Exception {
		ShadowAudioTrack.addAudioDataListener(speaker);
		Main main = app.loginToMain();
		hcs = app.hcs;
		((View) find(main.getWindow().getDecorView(), TextView.class, "安防").getParent()).performClick();
		AdapterView<?> tiles = AppHarness.open(SafeControlActivity.class).findViewById(R.id.gridView);
		// The user sees the tiles first: the state replies they asked for land before the camera page
		// is created (one landing during its creation finds its lists unset, see MonitorSlideControl).
		waitFor(() -> false, 300);
		for (int i = 0; i < tiles.getCount(); i++) {
			if (((AbstractDevice) tiles.getItemAtPosition(i)).getDeviceType() == 76) {
				tiles.performItemClick(null, i, i);
			}
		}
		ActivityController<MonitorSlideControl> page = Robolectric.buildActivity(MonitorSlideControl.class, started(MonitorSlideControl.class)).setup();
		camera = page.get();
		return page;
	}

	private static Intent started(Class<? extends Activity> page) {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (!page.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	private void click(int... ids) {
		for (int id : ids) {
			camera.findViewById(id).performClick();
		}
	}

	private void points(int pan, int tilt) {
		assertTrue(waitFor(() -> Arrays.equals(new int[] { pan, tilt }, hcs.getCameraPosition(112)), 2000));
	}

	private void state(int device, int value) {
		assertTrue(waitFor(() -> hcs.getState(device)[0] == value, 2000));
	}

	/** The page's delayed work comes due. */
	private static void later(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for the picture shown to have that size and (unless black is asked for) a frame in it. */
	private static boolean shows(ImageView view, String picture) {
		return waitFor(() -> view.getDrawable() instanceof BitmapDrawable && picture.equals(size(((BitmapDrawable) view.getDrawable()).getBitmap())), 5000);
	}

	/** A camera switch clears the picture, which leaves a drawable with no bitmap for a moment. */
	private static String size(Bitmap shown) {
		return shown == null ? "none" : shown.getWidth() + "x" + shown.getHeight() + (shown.getPixel(0, 0) == Color.BLACK ? " black" : "");
	}

	/** The RGB 565 colour shown, or (for a packet) the one the stand-in player makes of it. */
	private static int colour(ImageView view) {
		int pixel = ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
		return (Color.red(pixel) >> 3) << 11 | (Color.green(pixel) >> 2) << 5 | Color.blue(pixel) >> 3;
	}

	private static int colour(byte[] packet) {
		int hash = Arrays.hashCode(packet);
		return ((hash >> 16) & 0xF800) | ((hash >> 5) & 0x07E0) | (hash & 0x001F);
	}

	/** A '$'-framed RTP packet: NAL head (payload type), then data from byte 20. */
	private static byte[] rtp(int nal, int data) {
		ByteBuffer packet = ByteBuffer.allocate(20 + data).put((byte) '$').put((byte) 0).putShort((short) 8).putInt(12 + data).putShort((short) nal);
		while (packet.hasRemaining()) {
			packet.put((byte) (packet.position() * 7 + nal));
		}
		return packet.array();
	}

	/** 440 Hz at 8 kHz, 16-bit PCM. */
	private static byte[] tone(int bytes) {
		ByteBuffer pcm = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < bytes / 2; i++) {
			pcm.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
		}
		return pcm.array();
	}

	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static AdapterView<?> list() {
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AdapterView.class, null);
	}

	private static <T extends View> T find(View view, Class<T> type, String text) {
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
