/*
 * Robolectric tests of the engine host's core jobs: activity events reaching ApplicationListeners,
 * what resume does, key handling, system and partner commands, system properties, exit and
 * restart, and the device facts Platform reports. Each test starts the activity through Launcher,
 * then sets Robolectric shadows to a known device state before asking.
 */
package com.tordetix.scryer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.tordetix.scryer.partner.PartnerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
	/** A partner the tests add; its public String methods answer "test:" commands. */
	public static class TestPartner extends PartnerInterface {
		/**
		 * What onKeyBackDown returns: true consumes the back key, and then no exit dialog appears.
		 */
		boolean consumeBack;

		@Override
		public String getCommandPrefix() {
			return "test:";
		}

		@Override
		public boolean onKeyBackDown() {
			return consumeBack;
		}

		public String join(String a, String b) {
			return a + "+" + b;
		}

		/**
		 * Takes an Integer, so calling it as a command is expected to fail with a parameter
		 * mismatch.
		 */
		public String count(Integer n) {
			return "" + n;
		}

		/**
		 * Returns a primitive int, so calling it as a command is expected to fail with a return
		 * type mismatch.
		 */
		public int number() {
			return 1;
		}
	}

	@Test
	public void lifecycleReachesTheListeners() {
		MainActivity activity = Launcher.start();
		final List<String> calls = new ArrayList<String>();
		ScryerApplication.instance.addListener((ApplicationListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ApplicationListener.class }, (proxy, method, args) -> {
					// A proxy routes equals here too; answering by identity keeps it out of the
					// recorded calls.
					if (method.getName().equals("equals"))
						return proxy == args[0];
					// Records each call by name with an Integer first argument appended, so the
					// request code 7 shows as onActivityResult7.
					calls.add(method.getName() + (args != null && args[0] instanceof Integer ? args[0] : ""));
					// Methods with a boolean result must not get null, which a proxy cannot unbox
					// into a primitive.
					return method.getReturnType() == boolean.class ? false : null;
				}));
		// This order gives the first five expected names; onActivityCreate is absent because the
		// listener joined after start.
		Launcher.controller.pause().stop().restart().resume();
		Launcher.controller.newIntent(new Intent("again")).saveInstanceState(new Bundle());
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		Launcher.controller.configurationChange(landscape);
		Intent request = new Intent("pick");
		activity.startActivityForResult(request, 7);
		shadowOf(activity).receiveResult(request, -1, null);
		assertEquals(Arrays.asList("onActivityPause", "onActivityStop", "onRestart", "onActivityStart", "onActivityResume",
				"onNewIntent", "onSaveInstanceState", "onConfigurationChanged", "onActivityResult7"), calls);
	}

	@Test
	public void resumeMeasuresThePauseSendsAnEventAndClearsNotifications() throws Exception {
		MainActivity activity = Launcher.start();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(3, new Notification());
		Launcher.controller.pause();
		// The pause lasts at least 60 ms, and resume is expected to store its length under
		// PAUSE_TIME_IN_MILLIS.
		Thread.sleep(60);
		Launcher.controller.resume();
		long pause = Long.parseLong(ScryerJNI.getSystemProperty("PAUSE_TIME_IN_MILLIS", "-1"));
		assertTrue(pause >= 60 && pause < 5000);
		// Exactly two identical 30014 partner events by now, and nothing else was sent.
		assertEquals(Collections.nCopies(2, "ScryerEventReceiver partnerEvent 30014"), Launcher.sent());
		// Resume also clears the notification posted under id 3.
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(Platform.isActive);
	}

	@Test
	public void backAsksListenersThenTheExitDialog() {
		MainActivity activity = Launcher.start();
		TestPartner partner = new TestPartner();
		partner.consumeBack = true;
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		partner.consumeBack = false;
		// When no listener consumes back, the key is still reported handled but the exit dialog
		// opens.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出", shadowOf(dialog).getTitle());
		assertEquals("确定退出游戏？", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs what the click queued on the main looper before the dialog and activity are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The negative button only closes the dialog; the positive one below finishes the
		// activity.
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuIsConsumedAndVolumeGoesToTheSystem() {
		MainActivity activity = Launcher.start();
		// Menu is consumed on both down and up, while volume keys return false so the system still
		// changes the volume.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
	}

	@Test
	public void systemCommandsAnswerFromTheDevice() {
		MainActivity activity = Launcher.start();
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setRssi(-60);
		// The parameter is the number of levels, here 5; a non-numeric one such as "five" gives an
		// empty answer.
		assertEquals(String.valueOf(WifiManager.calculateSignalLevel(-60, 5)), ScryerJNI.handleCommand("system:wifi_signal_level", "5"));
		assertEquals("", ScryerJNI.handleCommand("system:wifi_signal_level", "five"));

		assertEquals("100", ScryerJNI.handleCommand("system:battery_level", ""));
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		shadowOf(Looper.getMainLooper()).idle();
		// 45 of a 50 scale is 45 * 100 / 50 = 90 percent.
		assertEquals("90", StandardUnityPlayerActivity.handlerCommand("system:battery_level", ""));

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = 3L << 30;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals(String.valueOf(3L << 30), ScryerJNI.handleCommand("system:total_memory", ""));

		// openApp answers true and starts an ACTION_VIEW intent for the given URL.
		assertEquals("true", ScryerJNI.handleCommand("system:openApp", "https://example.com/game"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/game", view.getDataString());
	}

	@Test
	public void prefixedCommandsGoToTheFirstMatchingListener() {
		Launcher.start();
		// Constructing the partner is enough to make "test:" commands reach it through
		// handlerCommand and ScryerJNI.
		new TestPartner();
		assertEquals("a+b", StandardUnityPlayerActivity.handlerCommand("test:join", "a\nb"));
		assertEquals("", ScryerJNI.handleCommand("nobody:join", "a\nb"));
		// Through ScryerCommandHandler directly the same command answers empty until a TestPartner
		// is added to it below.
		assertEquals("", ScryerCommandHandler.handleCommand("test:join", "a\nb"));

		ScryerCommandHandler.addCommandListener(new TestPartner());
		assertEquals("x+y", ScryerCommandHandler.handleCommand("test:join", "x\ny"));
		assertEquals("", ScryerCommandHandler.handleCommand("other:join", "x\ny"));
	}

	@Test
	public void partnerDispatchReportsFailuresAsText() {
		Launcher.start();
		new TestPartner();
		// Parameters come as lines; lines beyond the method's parameter count are ignored.
		assertEquals("a+b", ScryerJNI.handleCommand("test:join", "a\nb\nextra"));
		// Failures come back as the exception's class name and message instead of being thrown.
		assertEquals("java.lang.NoSuchMethodError: missing", ScryerJNI.handleCommand("test:missing", ""));
		assertEquals("java.lang.IllegalArgumentException: Too few parameter.", ScryerJNI.handleCommand("test:join", "a"));
		assertEquals("java.lang.IllegalArgumentException: Parameter miss match.", ScryerJNI.handleCommand("test:count", "1"));
		assertEquals("java.lang.IllegalArgumentException: Return type miss match.", ScryerJNI.handleCommand("test:number", ""));
	}

	@Test
	public void systemPropertiesFallBackToTheDefault() {
		// Values set through either class are read through the other, and a missing key returns
		// the caller's default.
		StandardUnityPlayerActivity.setSystemProperty("server", "eu-1");
		assertEquals("eu-1", ScryerJNI.getSystemProperty("server", "none"));
		ScryerJNI.setSystemProperty("channel", "beta");
		assertEquals("beta", StandardUnityPlayerActivity.getSystemProperty("channel", "none"));
		assertEquals("none", StandardUnityPlayerActivity.getSystemProperty("missing", "none"));
	}

	@Test
	public void exitGameAndRestartFinishTheMainActivity() {
		MainActivity activity = Launcher.start();
		ScryerJNI.exitGame();
		assertTrue(activity.isFinishing());
		activity = Launcher.start();
		Platform.restart();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deviceQueriesAnswerFromTheDevice() {
		MainActivity activity = Launcher.start();
		Context app = RuntimeEnvironment.getApplication();
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true);
		// A connected mobile network whose extra info getAPN is expected to return.
		shadowOf(mobile).setExtraInfo("cmnet");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		assertEquals("cmnet", Platform.getAPN());
		assertEquals("1.0.0", Platform.getClientVersion());

		FeatureInfo gl = new FeatureInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower,
		// so 0x30002 reads as 3.2.
		gl.reqGlEsVersion = 0x30002;
		shadowOf(app.getPackageManager()).addSystemAvailableFeature(gl);
		assertEquals("OpenGL3.2", Platform.getGLVersion());
		// The phone model joins Build.MODEL and the release with a dash, then adds the GL version
		// after a space.
		assertEquals(Build.MODEL + "-" + Build.VERSION.RELEASE + " OpenGL3.2", Platform.getPhoneModel());
		assertEquals("020000000000", Platform.getMacAddress());

		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+8613800000001");
		assertEquals("+8613800000001", Platform.getPhoneNumber());
		assertEquals(320, Platform.getScreenSize().x);
		assertEquals(470, Platform.getScreenSize().y);
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), Platform.persistentDataPath());
	}

	@Test
	public void deviceIdFallsBackToAndroidIdAndRejectsKnownBadValues() {
		Launcher.start();
		Context app = RuntimeEnvironment.getApplication();
		// Grants READ_PHONE_STATE, which reading the telephony device ID requires on Android.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("861234567890123");
		assertEquals("861234567890123", Platform.getDeviceID());

		// Clearing the stored ID makes getDeviceID work it out again instead of returning the last
		// answer.
		Platform.deviceID = null;
		// This device ID is expected to be rejected, so the Android ID is used instead.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000123");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		assertEquals("a1b2c3d4e5f60718", Platform.getDeviceID());

		Platform.deviceID = null;
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// This Android ID is rejected as well, and with no usable value the answer is empty.
		assertEquals("", Platform.getDeviceID());
	}
}
