/*
 * Signed in as Anna, checks the config screen: an empty message is refused with a toast, while a
 * filled one is sent in the background, recorded by the stub server with its sender and cleared
 * from the field. Unchecking the push box is kept for the next ConfigActivity, and logout finishes
 * the screen and opens LoginActivity.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class ConfigActivityTest extends AppTest {

	@Test
	public void sendsMessagesKeepsThePushChoiceAndLogsOut() throws Exception {
		logIn(ANNA, ANNA_PASSWORD);
		ConfigActivity a = Robolectric.setupActivity(ConfigActivity.class);
		EditText message = a.findViewById(R.id.editTextMessage);
		message.performClick();
		a.findViewById(R.id.buttonSend).performClick();
		assertEquals(a.getString(R.string.error_empty_string_edit), ShadowToast.getTextOfLatestToast());
		message.setText("Proszę o nowe zadania w Ursusie");
		a.findViewById(R.id.buttonSend).performClick();
		// The send runs off the main thread, and waitUntil pumps the main looper until the success
		// toast appears.
		waitUntil(() -> a.getString(R.string.config_send_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(java.util.List.of(new StubServer.Message(ANNA, "Proszę o nowe zadania w Ursusie")), server.messages());
		assertEquals("", message.getText().toString());

		CheckBox push = a.findViewById(R.id.checkBoxPush);
		assertTrue(push.isChecked());
		push.performClick();
		// A freshly created activity reads the stored choice, so an unchecked box here shows that
		// the click was saved and not only drawn.
		CheckBox again = Robolectric.setupActivity(ConfigActivity.class).findViewById(R.id.checkBoxPush);
		assertFalse(again.isChecked());

		a.findViewById(R.id.buttonLogout).performClick();
		assertTrue(a.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
