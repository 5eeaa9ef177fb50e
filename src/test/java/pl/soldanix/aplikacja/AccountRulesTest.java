/*
 * Checks the account rules shared by the app's activities, driven through EmptyActivity and
 * ConfigActivity against the stub server. The tests cover logging out from the menu and from the
 * config screen, the info dialog's values, how server answers are judged and turned into error
 * codes, which codes end the session, and how DatabaseHandler config values feed SettingsApp.init
 * and logoutUser.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.soldanix.aplikacja.util.DatabaseHandler;
import pl.soldanix.aplikacja.util.Installation;
import pl.soldanix.aplikacja.util.JsonDocumentProvider;
import pl.soldanix.aplikacja.util.Misc;
import pl.soldanix.aplikacja.util.SettingsApp;

public class AccountRulesTest extends AppTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The terms flag is set too, so the logout checks can see it reset to 0 both in memory and in
	 * the stored config.
	 */
	private void logInWithTerms() throws Exception {
		logIn(JAN, JAN_PASSWORD);
		SettingsApp.setTasksAcceptedTerms(context, "1");
	}

	/**
	 * Logging out must clear the in-memory values and the stored config rows, finish the activity
	 * and start LoginActivity next.
	 */
	private static void assertLoggedOutTo(Activity activity) {
		assertEquals("", SettingsApp.getUserToken());
		assertEquals(0, SettingsApp.getTasksAcceptedTerms());
		assertEquals("", LoginActivityTest.configValue("login_key"));
		assertEquals("0", LoginActivityTest.configValue("user_tasks_accepted_terms"));
		assertTrue(activity.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOutFromMenuAndFromConfig() throws Exception {
		logInWithTerms();
		EmptyActivity screen = Robolectric.setupActivity(EmptyActivity.class);
		// clickMenuItem returns true only when the activity handled the logout item.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.logout));
		assertLoggedOutTo(screen);

		logInWithTerms();
		ConfigActivity config = Robolectric.setupActivity(ConfigActivity.class);
		config.findViewById(R.id.buttonLogout).performClick();
		assertLoggedOutTo(config);
		// After a restart the app stays logged out.
		SettingsApp.setUserToken("");
		SettingsApp.init(context);
		assertEquals("", SettingsApp.getUserToken());
	}

	@Test
	public void appInfoDialog() throws Exception {
		String token = logIn(JAN, JAN_PASSWORD);
		EmptyActivity screen = Robolectric.setupActivity(EmptyActivity.class);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.info));
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] ids = {R.id.dialog_info_version, R.id.dialog_info_uuid, R.id.dialog_info_token, R.id.dialog_info_android_id};
		// In order: the version shown in the dialog, the installation id, the token from logIn and
		// the ANDROID_ID that AppTest puts in place before each test.
		String[] values = {"0.9.33.13301", Installation.id(context), token, "a1b2c3d4e5f60718"};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(values[i], ((TextView) dialog.findViewById(ids[i])).getText().toString());
		}
		// A UUID's string form is 36 characters: 32 hex digits and 4 hyphens.
		assertEquals(36, values[1].length());
		assertEquals(View.GONE, dialog.findViewById(R.id.more_info).getVisibility());
		dialog.findViewById(R.id.bttn_close).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void answerChecksAndErrorCodes() throws Exception {
		EmptyActivity a = Robolectric.setupActivity(EmptyActivity.class);
		// A missing, empty or non-JSON answer counts as a connection error and shows the same
		// toast.
		for (String bad : new String[] {null, "", "<html>"}) {
			ShadowToast.reset();
			assertFalse(a.isAnswerCorrect(bad));
			assertEquals("Błąd połączenia z serwerem", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(a.isAnswerCorrect("{\"error_message\":\"Zły adres\"}"));
		assertEquals("Zły adres", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// An empty error_message still fails the answer, but neither it nor the valid login answer
		// shows a toast, as the count of 0 shows.
		assertFalse(a.isAnswerCorrect("{\"error_message\":\"\"}"));
		assertTrue(a.isAnswerCorrect("{\"login_key\":\"abc\"}"));
		assertEquals(0, ShadowToast.shownToastCount());

		// Codes: -2 for a null or empty answer, -3 for non-JSON, -1 when there is no numeric
		// error_code, and 9 for the stub server's account-stats answer.
		assertEquals(-2, a.getErrorCodeFromResponse(null));
		assertEquals(-2, a.getErrorCodeFromResponse(""));
		assertEquals(-3, a.getErrorCodeFromResponse("<html>"));
		assertEquals(-1, a.getErrorCodeFromResponse("{\"error_message\":\"x\"}"));
		assertEquals(-1, a.getErrorCodeFromResponse("{\"error_code\":\"abc\"}"));
		assertEquals(9, a.getErrorCodeFromResponse(JsonDocumentProvider.getAccountStats()));
	}

	@Test
	public void afterErrorActions() throws Exception {
		logInWithTerms();
		EmptyActivity a = Robolectric.setupActivity(EmptyActivity.class);
		// Codes -1 and 5 leave the activity open; 403 finishes it without starting another
		// activity or clearing the token; 9 logs out fully.
		a.afterErrorAction(-1, a);
		a.afterErrorAction(5, a);
		assertFalse(a.isFinishing());
		a.afterErrorAction(403, a);
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(SettingsApp.getUserToken().length() > 0);

		EmptyActivity b = Robolectric.setupActivity(EmptyActivity.class);
		b.afterErrorAction(9, b);
		assertLoggedOutTo(b);
	}

	@Test
	public void configValuesAndInit() {
		DatabaseHandler db = new DatabaseHandler(context);
		// A missing key reads as "" or as the given default; the int overload parses the stored
		// text and falls back to its default when the key is missing.
		assertEquals("", db.getConfigValue("login_key"));
		assertEquals("-", db.getConfigValue("login_key", "-"));
		assertEquals(10, db.getConfigValue("user_range", 10));
		db.setConfigValue("user_range", "25");
		assertEquals(25, db.getConfigValue("user_range", 10));
		db.setConfigValue("login_key", "t1");
		// A second write to the same key replaces the first, so "t2" is read back.
		db.setConfigValue("login_key", "t2");
		db.setConfigValue("user_tasks_accepted_terms", "1");
		assertEquals("t2", db.getConfigValue("login_key"));

		// Range 0 in memory with a blank stored range makes init fall back to 10, and a blank UUID
		// makes init take Installation.id.
		SettingsApp.setUserRange(context, 0);
		db.setConfigValue("user_range", "");
		SettingsApp.setUUID("");
		SettingsApp.init(context);
		assertEquals("t2", SettingsApp.getUserToken());
		assertEquals(10, SettingsApp.getUserRange());
		assertTrue(SettingsApp.isTasksTermsAccepted());
		assertEquals(Installation.id(context), SettingsApp.getUUID());

		// The token is read once; the terms flag on every call.
		db.setConfigValue("login_key", "t3");
		db.setConfigValue("user_tasks_accepted_terms", "0");
		SettingsApp.init(context);
		assertEquals("t2", SettingsApp.getUserToken());
		assertFalse(SettingsApp.isTasksTermsAccepted());

		// logoutUser blanks the token in memory and in the database and stores "0" for the terms
		// flag.
		Misc.logoutUser(context);
		assertEquals("", SettingsApp.getUserToken());
		assertEquals("", db.getConfigValue("login_key"));
		assertEquals("0", db.getConfigValue("user_tasks_accepted_terms"));
		db.close();
	}
}
