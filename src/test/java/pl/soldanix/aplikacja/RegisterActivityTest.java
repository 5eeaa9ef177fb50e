/*
 * Walks a new agent through the last registration step and on into the app. The second
 * registration screen is started with the extras the first step would send. Its create button
 * makes an account on the test server, and the welcome screen it opens is then started by hand.
 * The second test starts at the welcome screen for an agent who is logged in, and follows the
 * chain through the splash screen to the tab host. At each step the test reads the next started
 * intent instead of letting Robolectric launch it.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.soldanix.aplikacja.util.SettingsApp;
import stubserver.StubServer;

public class RegisterActivityTest extends AppTest {

	@Test
	public void registerStepTwoCreatesAccount() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity02.class)
				.putExtra("email", "ewa.lis@example.com").putExtra("password", "dlugiehaslo").putExtra("first_name", "Ewa")
				.putExtra("last_name", "Lis").putExtra("agent_promo_code", "").putExtra("agent_postal_code", "12-345")
				.putExtra("agent_birth_year", "1990").putExtra("agent_sex", "F").putExtra("regulamin", "<b>Regulamin</b> serwisu");
		RegisterActivity02 activity = Robolectric.buildActivity(RegisterActivity02.class, intent).setup().get();
		// The statute extra holds markup, and the view must show only its text, so
		// "<b>Regulamin</b> serwisu" reads "Regulamin serwisu".
		assertEquals("Regulamin serwisu", ((TextView) activity.findViewById(R.id.textViewStatute)).getText().toString());

		activity.findViewById(R.id.buttonCreate).performClick();
		// Account creation finishes later than the click, so the test waits until a
		// started-for-result intent is recorded before taking it.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent welcome = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		StubServer.Account account = server.account("ewa.lis@example.com");
		assertEquals("Lis", account.lastName);
		assertEquals("12-345", account.agentPostalCode);
		// The codename comes from the server, so it is read from the stored account and must match
		// both the intent extra and the saved config value.
		assertEquals(account.codename, welcome.getStringExtra("AGENT_NICKNAME"));
		assertEquals(account.codename, LoginActivityTest.configValue("agent_nickname"));
		// The token must be 32 characters long and be the same value that was saved as login_key.
		assertEquals(32, SettingsApp.getUserToken().length());
		assertEquals(SettingsApp.getUserToken(), LoginActivityTest.configValue("login_key"));

		WelcomeActivity shown = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
		assertEquals(account.codename, ((TextView) shown.findViewById(R.id.welcome_kryptonim)).getText().toString());
	}

	@Test
	public void welcomeGoesOnThroughSplashToTabStart() throws Exception {
		logIn(ANNA, ANNA_PASSWORD);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).putExtra("AGENT_NICKNAME", "Agent 042");
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		assertEquals("Agent 042", ((TextView) activity.findViewById(R.id.welcome_kryptonim)).getText().toString());
		assertEquals("Witaj!\nWybieraj zadania z listy lub mapy.",
				((TextView) activity.findViewById(R.id.txt_podpowiedz)).getText().toString());
		SlidingDrawer drawer = activity.findViewById(R.id.slidingDrawer);
		drawer.open();
		// With the drawer open, back must only close the drawer and must not finish the activity.
		activity.onBackPressed();
		assertTrue(!drawer.isOpened() && !activity.isFinishing());

		activity.findViewById(R.id.buttonWelcome).performClick();
		Intent splash = shadowOf(activity).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		SplashActivity next = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
		// The splash screen finishes by itself once it picks a target, and with ANNA logged in
		// that target is the tab host.
		waitUntil(next::isFinishing);
		assertEquals(TabStart.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}
}
