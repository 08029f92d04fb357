package com.tordetix.scryer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, run under Robolectric as the Android host: launches the launcher activity, then does
 * the Unity engine's part, calling commands as the game's scripts do and printing each answer and
 * each message the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		Robolectric.buildActivity(MainActivity.class).setup();
		String[][] commands = {
			{ "system:locale", "" },
			{ "sdkmanager:getLoginSDKs", "" },
			{ "sdkmanager:getChargeSDKs", "" },
			{ "partner:login", "" },
			{ "TENCENTVOICE:getServerAddr", "" },
			{ "GOOGLEPAY:placeOrder", "http://127.0.0.1:8080/verify?order=1\nrole1\nserver1\ngold_100" },
		};
		for (String[] command : commands)
			System.out.println(command[0] + " -> " + StandardUnityPlayerActivity.handlerCommand(command[0], command[1]));
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage"))
			System.out.println("UnitySendMessage: " + item.msg);
	}
}
