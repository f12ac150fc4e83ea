package com.lo.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lo.AppHarness;
import com.lo.db.DatabaseUITree;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: logging in to the stand-in HCS downloads and parses devices.db and opens Main. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.close();
	}

	@Test
	public void loginReachesMainWithTheHome() throws Exception {
		Main main = app.loginToMain();
		assertFalse(main.isFinishing());
		assertTrue(DatabaseUITree.getInstance().getDeviceList().size() > 20);
	}
}
