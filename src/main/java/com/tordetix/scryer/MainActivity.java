/*
 * Launcher activity that gives itself a new ScryerApplication and, only when that object became
 * ScryerApplication.instance, builds the DemoPartner, GooglePay, GoogleSignIn, Facebook, AppsFlyer
 * and TencentVoice interfaces from string resources, then hands on to the parent's onCreate.
 */
package com.tordetix.scryer;

import android.os.Bundle;

import com.tordetix.scryer.appsflyer.AppsFlyerInterface;
import com.tordetix.scryer.facebook.FacebookInterface;
import com.tordetix.scryer.google.GooglePayInterface;
import com.tordetix.scryer.google.GoogleSignInInterface;
import com.tordetix.scryer.partner.DemoPartnerInterface;
import com.tordetix.scryer.tencentvoice.TencentVoiceInterface;

/**
 * The launcher activity: sets application before onCreate, and the first instance creates the
 * partner SDKs, which register themselves.
 */
public class MainActivity extends StandardUnityPlayerActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		application = new ScryerApplication(this);
		// A later activity fails this check, so no second set of interfaces is built and the
		// engine's SDK lists stay as they were.
		if(ScryerApplication.instance == application) {
			new DemoPartnerInterface();
			new GooglePayInterface();
			new GoogleSignInInterface(getString(R.string.google_server_client_id));
			new FacebookInterface();
			new AppsFlyerInterface(getString(R.string.appsflyer_dev_key));
			new TencentVoiceInterface(this, getString(R.string.tencent_voice_app_id),
					getString(R.string.tencent_voice_app_key), getString(R.string.tencent_voice_server_addr));
		}
		super.onCreate(savedInstanceState);
	}
}
