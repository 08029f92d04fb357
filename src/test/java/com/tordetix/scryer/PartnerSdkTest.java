/*
 * Drives the partner SDK commands end to end under Robolectric. Each test starts MainActivity
 * through Launcher.start, which clears the static state left by earlier tests. It then calls
 * ScryerJNI.handleCommand with "PREFIX:name" commands and checks the string answers, the system
 * properties, the logged SDK calls and the UnitySendMessage lines that Launcher.sent collects.
 * Screens that a command starts for a result are answered through answer, which feeds the result
 * back as the host would.
 */
package com.tordetix.scryer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartnerSdkTest {
	/**
	 * The "object method " part of a UnitySendMessage log line in Launcher.sent's format; the
	 * event id is appended to it.
	 */
	static final String EVENT = "ScryerEventReceiver partnerEvent ";

	/** Answers the screen the command started with resultCode and data, as the host does. */
	static ShadowActivity.IntentForResult answer(Activity activity, String action, int resultCode, Intent data) {
		// Taking the next started screen removes it from the shadow's queue, so successive calls
		// check successive screens; when no screen was started this is null and the next line
		// throws.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Checks that the command opened the expected screen before sending it a result.
		assertEquals(action, started.intent.getAction());
		// Replays the recorded requestCode so the result is matched to the request that started
		// the screen.
		shadowOf(activity).callOnActivityResult(started.requestCode, resultCode, data);
		return started;
	}

	static List<String> events(String... ids) {
		// The list is copied into an ArrayList because singletonList is fixed-size and add would
		// throw; for example, events("30001") gives EVENT+"30014" then EVENT+"30001", the first
		// entry being the message every start sends before any command.
		List<String> events = new java.util.ArrayList<String>(Collections.singletonList(EVENT + "30014"));
		for (String id : ids)
			events.add(EVENT + id);
		return events;
	}

	@Test
	public void demoPartnerLogsInAndOut() {
		Launcher.start();
		// The demo partner answers "success" for both commands without starting any screen.
		assertEquals("success", ScryerJNI.handleCommand("partner:login", ""));
		assertEquals("success", ScryerJNI.handleCommand("partner:logout", ""));
	}

	@Test
	public void facebookLoginResultsReachTheGame() {
		MainActivity activity = Launcher.start();
		assertEquals("true", ScryerJNI.handleCommand("FACEBOOK:login", ""));
		// On an OK result, the user_id and access_token extras become partner:uid and
		// partner:sessionid.
		answer(activity, "com.facebook.LOGIN", Activity.RESULT_OK, new Intent().putExtra("user_id", "u42").putExtra("access_token", "tok42"));
		assertEquals("u42", ScryerJNI.getSystemProperty("partner:uid", null));
		assertEquals("tok42", ScryerJNI.getSystemProperty("partner:sessionid", null));
		// The session token must never reach the log output.
		assertFalse(org.robolectric.shadows.ShadowLog.getLogs().toString().contains("tok42"));
		assertEquals("", ScryerJNI.getSystemProperty("partner:extrainfo", null));
		// A canceled result and a RESULT_FIRST_USER result follow, and each one sends its own
		// event id.
		ScryerJNI.handleCommand("FACEBOOK:login", "");
		answer(activity, "com.facebook.LOGIN", Activity.RESULT_CANCELED, null);
		ScryerJNI.handleCommand("FACEBOOK:login", "");
		answer(activity, "com.facebook.LOGIN", Activity.RESULT_FIRST_USER, null);
		ScryerJNI.handleCommand("FACEBOOK:logout", "");
		// One message per outcome after start's: OK, canceled, first user, then logout.
		assertEquals(events("30001", "30003", "30002", "30021"), Launcher.sent());
		assertEquals("false", ScryerJNI.handleCommand("FACEBOOK:required", ""));
	}

	@Test
	public void facebookSharesAndInvites() throws Exception {
		MainActivity activity = Launcher.start();
		ScryerJNI.handleCommand("FACEBOOK:shareLink", "https://example.com/invite");
		// shareLink passes its URL as the intent's data.
		Intent link = answer(activity, "com.facebook.SHARE", Activity.RESULT_OK, null).intent;
		assertEquals("https://example.com/invite", link.getDataString());
		// A bundled asset is copied into the files directory so that sharePhoto receives a real
		// image path.
		File image = new File(activity.getFilesDir(), "shot.png");
		try (InputStream in = activity.getAssets().open("webview_closebtn.png")) {
			Files.copy(in, image.toPath());
		}
		ScryerJNI.handleCommand("FACEBOOK:sharePhoto", image.getPath());
		assertNotNull(answer(activity, "com.facebook.SHARE", Activity.RESULT_CANCELED, null).intent.getParcelableExtra("photo"));
		// Only the canceled photo share sent a message; the successful link share sent none.
		assertEquals(events("30022"), Launcher.sent());
		// The invite arguments are separated by newlines: the app link first, then the preview
		// image.
		ScryerJNI.handleCommand("FACEBOOK:invite", "https://example.com/app\nhttps://example.com/preview.png");
		// No result is sent back here, so the test only reads the started intent.
		Intent invite = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.INVITE", invite.getAction());
		assertEquals("https://example.com/app", invite.getStringExtra("app_link_url"));
	}

	@Test
	public void facebookEventsReachTheLogger() {
		Launcher.start();
		// Arguments: the event name, then comma-separated keys with an optional "int@" or "float@"
		// type, then the values. "orphan" has no fourth value and so is left out of the bundle.
		assertEquals("true", ScryerJNI.handleCommand("FACEBOOK:trackEvent", "level_up\nint@level,float@score,name,orphan\n5,2.5,bob"));
		// Index 1 is the event line; index 2, read below, is the purchase that follows it.
		String logged = Launcher.logs("AppEventsLogger").get(1);
		assertTrue(logged, logged.startsWith("logEvent level_up Bundle[{") && logged.contains("level=5") && logged.contains("score=2.5")
				&& logged.contains("name=bob") && !logged.contains("orphan"));
		assertEquals("true", ScryerJNI.handleCommand("FACEBOOK:trackPurchaseEvent", "4.99\nUSD"));
		assertEquals("logPurchase 4.99 USD", Launcher.logs("AppEventsLogger").get(2));
		// An unknown currency code makes the command answer with the exception's class name
		// instead of "true".
		assertEquals("java.lang.IllegalArgumentException", ScryerJNI.handleCommand("FACEBOOK:trackPurchaseEvent", "4.99\nXX"));
	}

	@Test
	public void googleSignInConnectsAndReportsResults() {
		MainActivity activity = Launcher.start();
		// The sign-in client connects during start and logs it.
		assertTrue(Launcher.logs("scryer").contains("Google api client connect succ"));
		ScryerJNI.handleCommand("GOOGLE:login", "");
		// The id_token extra becomes partner:sessionid, and partner:uid stays empty for this
		// sign-in.
		Intent signIn = answer(activity, "com.google.android.gms.auth.GOOGLE_SIGN_IN", Activity.RESULT_OK, new Intent().putExtra("id_token", "gid-1")).intent;
		assertEquals("scryer-server.apps.googleusercontent.com", signIn.getStringExtra("server_client_id"));
		assertEquals("gid-1", ScryerJNI.getSystemProperty("partner:sessionid", null));
		assertEquals("", ScryerJNI.getSystemProperty("partner:uid", null));
		ScryerJNI.handleCommand("GOOGLE:login", "");
		answer(activity, "com.google.android.gms.auth.GOOGLE_SIGN_IN", Activity.RESULT_CANCELED, null);
		ScryerJNI.handleCommand("GOOGLE:login", "");
		// An OK result that carries status_code 8 sends a different id from the cancel.
		answer(activity, "com.google.android.gms.auth.GOOGLE_SIGN_IN", Activity.RESULT_OK, new Intent().putExtra("status_code", 8));
		ScryerJNI.handleCommand("GOOGLE:logout", "");
		// Once the activity is stopped, login starts no screen but still sends a message, the last
		// 30002.
		Launcher.controller.pause().stop();
		ScryerJNI.handleCommand("GOOGLE:login", "");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(events("30001", "30003", "30002", "30021", "30002"), Launcher.sent());
		assertEquals("false", ScryerJNI.handleCommand("GOOGLE:required", ""));
	}

	@Test
	public void googleConnectionFailureStartsItsResolutionOnce() {
		MainActivity activity = Launcher.start();
		// Finds the sign-in listener among the application listeners; if several match, the last
		// one wins, and if none does, google stays null and the test throws.
		com.tordetix.scryer.google.GoogleSignInInterface google = null;
		for (ApplicationListener listener : ScryerApplication.listeners)
			if (listener instanceof com.tordetix.scryer.google.GoogleSignInInterface)
				google = (com.tordetix.scryer.google.GoogleSignInInterface) listener;
		com.google.android.gms.common.a_2 failure = new com.google.android.gms.common.a_2(4, new Intent("resolve"));
		// The same failure is reported twice before any result, and only one resolution screen may
		// start, with request code 1001.
		google.onConnectionFailed(failure);
		google.onConnectionFailed(failure);
		assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// The result for 1001 allows the next failure to start its resolution again.
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, null);
		google.onConnectionFailed(failure);
		assertEquals("resolve", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void appsFlyerTracksWithTheDevKeyAndTypedValues() {
		// ANDROID_ID must be set before start, because start logs it through setAndroidIdData.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		Launcher.start();
		assertTrue(Launcher.logs("AppsFlyer").containsAll(Arrays.asList("setAndroidIdData a1b2c3d4", "startTracking scryer-appsflyer-dev-key")));
		assertEquals("true", ScryerJNI.handleCommand("APPSFLYER:setUserID", "player-9"));
		// Traced: int@count "007" becomes 7, float@price "2" becomes 2.0, and the untyped label
		// keeps "007"; orphan has no value and is dropped.
		assertEquals("true", ScryerJNI.handleCommand("APPSFLYER:trackEvent", "buy\nint@count,float@price,label,orphan\n007,2,007"));
		List<String> logs = Launcher.logs("AppsFlyer");
		// setUserID and trackEvent are the last two AppsFlyer lines, in that order.
		assertEquals("setCustomerUserId player-9", logs.get(logs.size() - 2));
		String event = logs.get(logs.size() - 1);
		assertTrue(event, event.startsWith("trackEvent buy {") && event.contains("count=7") && event.contains("price=2.0")
				&& event.contains("label=007") && !event.contains("orphan"));
		assertEquals("true", ScryerJNI.handleCommand("APPSFLYER:support", ""));
	}

	@Test
	public void tencentVoiceIsInitialisedAndAnswersItsSettings() {
		Launcher.start();
		// singletonList means that init is the only line logged under this tag, with the package
		// and activity class names.
		assertEquals(Collections.singletonList("init com.tordetix.scryer com.tordetix.scryer.MainActivity"), Launcher.logs("GCloudVoice"));
		assertEquals("true", ScryerJNI.handleCommand("TENCENTVOICE:support", ""));
		// The voice settings come back as fixed strings.
		assertEquals("scryer-voice-app", ScryerJNI.handleCommand("TENCENTVOICE:getAppId", ""));
		assertEquals("scryer-voice-key", ScryerJNI.handleCommand("TENCENTVOICE:getAppKey", ""));
		assertEquals("udp://127.0.0.1:10001", ScryerJNI.handleCommand("TENCENTVOICE:getServerAddr", ""));
	}
}
