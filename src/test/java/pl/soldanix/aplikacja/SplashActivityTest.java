package pl.soldanix.aplikacja;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.soldanix.aplikacja.util.SettingsApp;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void withoutTokenOpensLogin() throws Exception {
		SettingsApp.setUserToken("");
		SplashActivity activity = Robolectric.setupActivity(SplashActivity.class);
		assertEquals("v.: 0.9.33.13301", ((TextView) activity.findViewById(R.id.splashTextView)).getText().toString());
		Thread.sleep(500);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
