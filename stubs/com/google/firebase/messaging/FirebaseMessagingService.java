// Stand-in for Firebase's messaging service: started with an intent whose action is
// "com.google.firebase.messaging.NEW_TOKEN", it hands the intent's "token" extra to onNewToken;
// started with any other intent, it hands the message built from the intent's extras to
// onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	public void onDeletedMessages() {
	}

	public void onMessageReceived(a_2 message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (intent != null && "com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction()))
			onNewToken(intent.getStringExtra("token"));
		else
			onMessageReceived(new a_2(extras == null ? new Bundle() : extras));
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
