/*
 * Simulates GCM deliveries and checks the service starts and notifications they lead to. push
 * broadcasts a RECEIVE intent under the C2D_MESSAGE permission and returns the service start it
 * caused, or null when there was none. notifyFrom runs GCMIntentService on that start and returns
 * the single notification posted. The tests check a task message's text and Splash content intent,
 * and that messages without task_id or with deleted or send_error types start no service.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushNotificationTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Sends a GCM message as Google Play services does and returns the service start it led to. */
	private Intent push(String... extras) throws Exception {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// Extras come as alternating key and value; an odd count makes extras[i + 1] throw.
		for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(message, app.getPackageName() + ".permission.C2D_MESSAGE");
		// An always-true condition gives waitUntil one pass before the started service is read.
		waitUntil(() -> true);
		// getNextStartedService takes the start off the shadow's queue, so each push sees only its
		// own; null means the receiver started nothing.
		return shadowOf(app).getNextStartedService();
	}

	private Notification notifyFrom(Intent start) {
		assertEquals(GCMIntentService.class.getName(), start.getComponent().getClassName());
		// startCommand with flags 0 and start id 1 runs the service's handling of the intent
		// before the notification check.
		Robolectric.buildService(GCMIntentService.class, start).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is expected; any other count fails before index 0 is read.
		assertEquals(1, shadowOf(nm).size());
		return shadowOf(nm).getAllNotifications().get(0);
	}

	@Test
	public void messageWithTaskPostsANotificationOpeningSplash() throws Exception {
		Notification n = notifyFrom(push("task_id", "101", "text", "Nowe zadanie: Sklep Pod Lipą"));
		assertEquals("Nowe zadanie: Sklep Pod Lipą", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void receiverFiltersMessages() throws Exception {
		assertNull(push("text", "bez zadania"));
		assertNull(push("task_id", "101", "message_type", "deleted_messages"));
		assertNull(push("task_id", "101", "message_type", "send_error"));
		Notification n = notifyFrom(push("task_id", "102"));
		// A message with a task but no text gets the notification_no_gps string as its text.
		assertEquals(app.getString(R.string.notification_no_gps), n.extras.getString(Notification.EXTRA_TEXT));
	}
}
