/*
 * Each start shows one notification with the pushed task text and then stops the service. onCreate
 * builds the LocationClient and each onStartCommand calls connect. Once connected, onConnected
 * subscribes to REQUEST, and every fix is copied into the shared static SettingsApp.location.
 * onDestroy disconnects the client, which ends the location updates.
 */
package pl.soldanix.aplikacja;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.SettingsApp;

/**
 * Shows a notification for a pushed task and keeps the last known location
 * in {@code SettingsApp} up to date while running.
 */
public class GCMIntentService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	static final String TAG = "GCMIntentService";

	/**
	 * One fixed id means each new task notification replaces the previous one instead of adding
	 * another.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final int FORCE_NOTIFI_TASK_ID = 1;

	private NotificationManager mNotificationManager;
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000) // 5 seconds
			.setFastestInterval(16) // 16ms = 60fps
			.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

	private LocationClient mLocationClient;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		super.onStart(intent, startId);
		// onCreate has already run setUpLocationClientIfNeeded, so the client exists by the time
		// this is reached.
		mLocationClient.connect();
		
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			LogTT.d(TAG, "Google Play services is available.");
		} else {
			LogTT.d(TAG, "Google Play services error: " + resultCode);
		}

		LogTT.d(TAG, "onStartCommand");

		String taskIdString = null;
		String taskText = null;
		Integer task_id = null;

		taskIdString = intent.getExtras().getString("task_id");
		LogTT.d(TAG, "task_id_string: ---" + taskIdString + "---");
		task_id = Integer.parseInt(taskIdString);
		taskText = intent.getExtras().getString("task_text");

		if (task_id == null) {
			task_id = FORCE_NOTIFI_TASK_ID;
		}

		// Null or empty text falls back to the notification_no_gps string, so the notification
		// never has a blank body.
		if (taskText == null || taskText.isEmpty()) {
			taskText = getString(R.string.notification_no_gps);
		}

		// START_NOT_STICKY tells the system not to recreate the service after it is killed, since
		// there would be no task to show.
		showNotification(taskText);
		stopSelf();
		
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		LogTT.d(TAG, "onCreate");
		super.onCreate();
		setUpLocationClientIfNeeded();
	}

	@Override
	public void onDestroy() {
		LogTT.d(TAG, "onDestroy");
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		LogTT.d(TAG, "onBind");
		return null;
	}

	private void showNotification(String msg) {
		// Every notification from this service uses the fixed title "TakeTask".
		showNotification("TakeTask", msg);
	}

	private void showNotification(String title, String msg) {

		LogTT.d(TAG, "showNotification");

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Builds an android.resource URI that points at the raw resource sound_empty by its
		// numeric id, and uses it as the notification sound instead of the default.
		Uri notificationSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.sound_empty);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(msg)
				.setSound(notificationSound)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
		
		// Tapping the notification opens SplashActivity; FLAG_CANCEL_CURRENT replaces any earlier
		// pending intent with request code 0.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, SplashActivity.class),
				PendingIntent.FLAG_CANCEL_CURRENT);
		
		notification.setContentIntent(contentIntent);
		
		mNotificationManager.notify(NOTIFICATION_ID, notification.build());
	}

	/**
	 * LocationListener
	 */	
	@Override
	public void onLocationChanged(Location location) {
		LogTT.v(TAG, "onLocationChanged");
		
		// The first fix is copied into a new Location. Later fixes overwrite that object in place,
		// so code holding the reference sees the latest values.
		if (SettingsApp.location == null) {
			SettingsApp.location = new Location(location);
		} else {
			SettingsApp.location.set(location);
		}
	}

	private void setUpLocationClientIfNeeded() {

		// Repeated calls reuse the existing client. This service acts as its connection callback
		// and its failure listener.
		if (mLocationClient == null) {
			LogTT.d(TAG, "setUpLocationClientIfNeeded mLocationClient is null");
			mLocationClient = new LocationClient(this, this, this);
		} else {
			LogTT.d(TAG, "setUpLocationClientIfNeeded mLocationClient is not null");
		}
	}

	/**
	 * ConnectionCallback
	 */
	public void onConnected(Bundle arg0) {
		LogTT.d(TAG, "onConnected");

		// Updates are requested only here, because the client must be connected before
		// requestLocationUpdates can be called.
		mLocationClient.requestLocationUpdates(REQUEST, this);

	}

	/**
	 * OnConnectionFailedListener
	 */
	public void onConnectionFailed(ConnectionResult arg0) {
		LogTT.d(TAG, "onConnectionFailed");
	}

	/**
	 * onDisconnect
	 */
	public void onDisconnected() {
		LogTT.d(TAG, "onDisconnected");
	}

}
