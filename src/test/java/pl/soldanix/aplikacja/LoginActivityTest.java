/*
 * Exercises the login, password-reset and first registration screens through their views. Helpers
 * type into EditTexts, read a field's error, wait for a toast and read a value from the app's
 * config table. Each test starts its activity with Robolectric, clicks buttons and checks field
 * errors, toasts, dialogs and the next started activity, polling with waitUntil where the outcome
 * comes later. Registration step one ends by checking every extra handed to RegisterActivity02,
 * including the terms text read from the server stub's data file.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.soldanix.aplikacja.util.DatabaseHandler;
import pl.soldanix.aplikacja.util.SettingsApp;

public class LoginActivityTest extends AppTest {

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static CharSequence error(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getError();
	}

	/**
	 * Passes as soon as the latest toast has this text, so a toast with the same text shown
	 * earlier would satisfy it too.
	 */
	static void waitForToast(String text) throws Exception {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String configValue(String key) {
		// Opens its own DatabaseHandler and closes it after the read, so each call stands alone.
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		String value = db.getConfigValue(key);
		db.close();
		return value;
	}

	@Test
	public void logIn() throws Exception {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		// With both fields empty, one click puts the required-field error on login and password
		// alike.
		activity.findViewById(R.id.buttonLogin).performClick();
		assertEquals("Wypełnij to pole", error(activity, R.id.editTextLogin).toString());
		assertEquals("Wypełnij to pole", error(activity, R.id.editTextPass).toString());

		type(activity, R.id.editTextLogin, JAN);
		type(activity, R.id.editTextPass, "zlehaslo1");
		activity.findViewById(R.id.buttonLogin).performClick();
		waitForToast("Nieprawidłowy adres e-mail lub hasło.");
		// A failed login leaves the user token as the empty string.
		assertEquals("", SettingsApp.getUserToken());

		type(activity, R.id.editTextPass, JAN_PASSWORD);
		activity.findViewById(R.id.buttonLogin).performClick();
		// A successful login finishes the activity; only then is the TabStart intent read and the
		// token checked.
		waitUntil(activity::isFinishing);
		assertEquals(TabStart.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(32, SettingsApp.getUserToken().length());
		// The token is also stored in the config table under login_key.
		assertEquals(SettingsApp.getUserToken(), configValue("login_key"));
	}

	private static void resetPassword(LoginActivity activity, String email) throws Exception {
		// textView3 opens the reset dialog; the helper asserts the dialog closed after the reset
		// click, whatever the server later answers.
		activity.findViewById(R.id.textView3).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editTextEmail)).setText(email);
		dialog.findViewById(R.id.bttnReset).performClick();
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void resetPassword() throws Exception {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		resetPassword(activity, ANNA);
		// Success shows a new dialog holding dialog_info_text; it is polled for because the reply
		// arrives later.
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_info_text) != null);
		assertEquals("Instrukcję zmiany hasła wysłaliśmy na adres " + ANNA,
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_info_text)).getText().toString());

		resetPassword(activity, "nikt@example.com");
		waitForToast("Nie znaleziono konta o adresie nikt@example.com.");
		// For an unknown address only a toast appears, so the latest dialog is still the closed
		// reset dialog without an info text.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_info_text));
	}

	@Test
	public void registerStepOne() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.buttonJoin).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity01.class.getName(), next.getComponent().getClassName());
		RegisterActivity01 activity = Robolectric.buildActivity(RegisterActivity01.class, next).setup().get();

		activity.findViewById(R.id.buttonCreate).performClick();
		// An all-empty form gives a toast plus one error per required field; the password field
		// has its own message.
		assertEquals("Nie udało się założyć konta", ShadowToast.getTextOfLatestToast());
		int[] fill = {R.id.editTextEmail, R.id.editTextName, R.id.editTextSurname, R.id.editTextZipCode};
		for (int id : fill) {
			assertEquals("Wypełnij to pole", error(activity, id).toString());
		}
		assertEquals("Podaj hasło", error(activity, R.id.editTextPassword).toString());

		type(activity, R.id.editTextEmail, JAN);
		type(activity, R.id.editTextPassword, "dlugiehaslo");
		type(activity, R.id.editTextPassword2, "innehaslo1");
		type(activity, R.id.editTextName, "Ewa");
		type(activity, R.id.editTextSurname, "Lis");
		type(activity, R.id.editTextZipCode, "12345");
		activity.findViewById(R.id.buttonCreate).performClick();
		// Mismatched passwords and the zip "12345" both fail, while the filled email and name
		// carry no error; the next step shows the accepted form "12-345".
		assertEquals("Hasła się różnią", error(activity, R.id.editTextPassword2).toString());
		assertEquals("Wypełnij to pole", error(activity, R.id.editTextZipCode).toString());
		assertNull(error(activity, R.id.editTextEmail));
		assertNull(error(activity, R.id.editTextName));

		type(activity, R.id.editTextPassword2, "dlugiehaslo");
		type(activity, R.id.editTextZipCode, "12-345");
		// Cleared so the wait below can only match a toast from this click; the
		// taken-or-bad-address toast means no next activity starts.
		ShadowToast.reset();
		activity.findViewById(R.id.buttonCreate).performClick();
		waitForToast("Ten adres e-mail jest już zajęty albo błędny");
		assertNull(shadowOf(activity).getNextStartedActivity());

		type(activity, R.id.editTextEmail, "ewa.lis@example.com");
		type(activity, R.id.editTextPromoCode, "PROMO1");
		activity.findViewById(R.id.buttonCreate).performClick();
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent step2 = shadowOf(activity).getNextStartedActivity();
		assertEquals(RegisterActivity02.class.getName(), step2.getComponent().getClassName());
		// The expected birth year is the current year minus 18, computed at run time so the test
		// holds in any year.
		String year = Integer.toString(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 18);
		String[][] extras = {{"email", "ewa.lis@example.com"}, {"password", "dlugiehaslo"}, {"first_name", "Ewa"},
				{"last_name", "Lis"}, {"agent_promo_code", "PROMO1"}, {"agent_postal_code", "12-345"},
				{"agent_birth_year", year}, {"agent_sex", "F"}};
		for (String[] e : extras) {
			// The key is the assertion message, so a failure names the extra that differs.
			assertEquals(e[0], e[1], step2.getStringExtra(e[0]));
		}
		// Read relative to the working directory of the test run.
		String terms = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/data/terms.html")), "UTF-8");
		assertEquals(terms, step2.getStringExtra("regulamin"));
	}
}
