/*
 * On every broadcast it first initialises SettingsApp and then asks GoogleCloudMessaging for the
 * message type. Except for send-error and deleted notices, it forwards "task_id" and "text" to
 * GCMIntentService, where "text" is passed on under the key "task_text". The result code is set to
 * OK in every case.
 */
package pl.soldanix.aplikacja;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.SettingsApp;

/**
 * Receives GCM messages and, when a task id is present, passes it with the
 * message text on to {@code GCMIntentService}.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver  {
	
	static final String TAG = "BroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		SettingsApp.init(context);
		
		LogTT.d(TAG, "Bu " + intent.getExtras().toString());

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		String messageType = gcm.getMessageType(intent);

		LogTT.d(TAG, "messageType: " + messageType);

		// equals is called on the constants, so a null message type fails both comparisons and is
		// handled as an ordinary message.
		if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR	.equals(messageType)
				&& !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			
			String taskId = intent.getExtras().getString("task_id");
			String text     = intent.getExtras().getString("text");
			
			LogTT.d(TAG, "task_id: " + taskId);
			LogTT.d(TAG, "text: "    + text);

			// A message without task_id is dropped even if it carries text.
			if (taskId != null) {
				Intent serviceIntent = new Intent(context, GCMIntentService.class);

				serviceIntent.putExtra("task_id", taskId);
				serviceIntent.putExtra("task_text", text);

				context.startService(serviceIntent);

			}
		}

		setResultCode(Activity.RESULT_OK);
	}

}
