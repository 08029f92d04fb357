/*
 * Tests what launching the activity sets up: SDK registration, a single main instance, and
 * teardown on destroy.
 */
package com.tordetix.scryer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void engineCommandsAnswerThroughTheBuild() {
		// No activity is started first, so system:locale must answer from the default Locale
		// alone.
		Locale.setDefault(new Locale("pt", "BR"));
		assertEquals("pt_BR", ScryerJNI.handleCommand("system:locale", ""));
		assertEquals("", ScryerJNI.handleCommand("unknown:command", ""));
	}

	@Test
	public void launchRegistersTheSdksAndCreatesTheListeners() {
		MainActivity activity = Launcher.start();
		// The SDK lists come back comma-separated, in this order.
		assertEquals("GOOGLE,FACEBOOK", ScryerJNI.handleCommand("sdkmanager:getLoginSDKs", ""));
		assertEquals("GOOGLEPAY", ScryerJNI.handleCommand("sdkmanager:getChargeSDKs", ""));
		// The scryer log tag records that partners saw the create event.
		assertTrue(Launcher.logs("scryer").contains("PartnerInterface.onActivityCreate"));
		assertEquals(activity, Platform.mainActivity);
	}

	@Test
	public void secondInstanceBringsTheMainActivityToFront() {
		MainActivity main = Launcher.start();
		// A second activity finishes at once and asks to bring the existing one to the front,
		// leaving the SDK lists unchanged.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(second.isFinishing());
		assertFalse(main.isFinishing());
		Intent next = shadowOf(second).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertEquals("GOOGLE,FACEBOOK", ScryerJNI.handleCommand("sdkmanager:getLoginSDKs", ""));
	}

	@Test
	public void destroyTellsListenersUnregistersTheBatteryReceiverAndEndsTheProcess() {
		Launcher.start();
		// One battery receiver is registered while the activity lives.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
		// Destroy is expected to end the process with status 0, which exitStatus captures.
		Integer status = Launcher.exitStatus(() -> Launcher.controller.pause().stop().destroy());
		assertEquals(Integer.valueOf(0), status);
		assertTrue(Launcher.logs("scryer").contains("PartnerInterface.onActivityDestroy"));
		// Destroy also unregisters the battery receiver.
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
	}
}
