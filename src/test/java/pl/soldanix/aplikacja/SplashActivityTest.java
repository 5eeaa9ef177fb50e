/*
 * Checks where the splash screen leads: to login when there is no token, and to the tab host when
 * a token was stored by an earlier login. It also checks that the tab host ties each of its four
 * tags to its activity. The helper posts a notification and starts the splash screen. It checks
 * the version label and that the notification was cleared, then waits for the screen to finish and
 * returns the intent it started.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pl.soldanix.aplikacja.util.SettingsApp;

public class SplashActivityTest extends AppTest {

	private Intent nextAfterSplash() throws Exception {
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification is posted first so that the splash screen's clearing of notifications can
		// be seen in the count below.
		notifications.notify(1, new android.app.Notification());
		SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
		assertEquals("v.: 0.9.33.13301", ((TextView) activity.findViewById(R.id.splashTextView)).getText().toString());
		assertEquals(0, shadowOf(notifications).size());
		ShadowActivity shadow = shadowOf(activity);
		waitUntil(() -> activity.isFinishing());
		return shadow.getNextStartedActivity();
	}

	@Test
	public void withoutTokenOpensLogin() throws Exception {
		assertEquals(LoginActivity.class.getName(), nextAfterSplash().getComponent().getClassName());
	}

	@Test
	public void withStoredTokenOpensTabStart() throws Exception {
		logIn(JAN, JAN_PASSWORD);
		// The token is then read from the database, as after a restart of the app.
		SettingsApp.setUserToken("");
		assertEquals(TabStart.class.getName(), nextAfterSplash().getComponent().getClassName());
	}

	@Test
	public void tabStartHasFourTabsEachWithItsActivity() {
		TabHost tabHost = Robolectric.setupActivity(TabStart.class).getTabHost();
		String[] tags = {"tasks", "tasks_book", "stats", "config"};
		Class<?>[] activities = {TasksActivity.class, TasksBookActivity.class, StatsActivity.class, ConfigActivity.class};
		// Tags and activities are paired by index, so both arrays must keep the same order.
		for (int i = 0; i < tags.length; i++) {
			Intent content = shadowOf(shadowOf(tabHost).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(activities[i].getName(), content.getComponent().getClassName());
		}
	}
}
