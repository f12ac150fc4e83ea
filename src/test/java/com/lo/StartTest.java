package com.lo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lo.activity.LoginActivity;
import com.lo.activity.R;
import com.lo.app.LeadonApplication;
import com.lo.service.GetMsgService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the launcher opens under Robolectric and shows the login form. It
 * prints the screen's visible texts and writes the screenshot target/login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void launcherShowsTheLoginForm() throws Exception {
		LoginActivity login = app.launch();

		assertTrue(RuntimeEnvironment.getApplication() instanceof LeadonApplication);
		assertNotNull("GetMsgService runs", GetMsgService.service);
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_user_name).getVisibility());
		assertTrue(login.findViewById(R.id.login).isShown());
		assertNotNull(shadowOf(login).getOptionsMenu().findItem(android.view.Menu.FIRST + 1));

		View screen = login.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		visibleTexts(screen, texts);
		System.out.println("Login screen: " + texts);
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(new File("target", "login.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void visibleTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
