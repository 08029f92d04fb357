// Stand-in for the Tencent GCloud voice engine: init only logs and answers 0 (success).
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GCloudVoiceEngine {
	protected static final GCloudVoiceEngine instance = new GCloudVoiceEngine();

	public static GCloudVoiceEngine getInstance() {
		return instance;
	}

	public int init(Context context, Activity activity) {
		Log.i("GCloudVoice", "init " + context.getPackageName() + " " + activity.getClass().getName());
		return 0;
	}
}
