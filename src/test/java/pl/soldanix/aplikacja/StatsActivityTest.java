/*
 * Checks the statistics screen for two kinds of agent, an ordinary one and one tied to a preferred
 * shop. It also covers the pager buttons, refresh, cash-out and the level bar. Each test sets
 * values on the server account, then opens a fresh activity through open, which logs in and waits
 * for the first load. Cash-out goes through payOut, which fills in the dialog and sends it.
 * Results are then read from the views, from toasts or from the server account.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.soldanix.aplikacja.util.HorizontalPager;
import pl.soldanix.aplikacja.util.SettingsApp;

public class StatsActivityTest extends AppTest {

	/**
	 * Reads a view's text by id, and throws when that id is not a TextView in the activity.
	 */
	private static String text(StatsActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static StatsActivity open(String email, String password) throws Exception {
		logIn(email, password);
		StatsActivity a = Robolectric.setupActivity(StatsActivity.class);
		// The screen counts as loaded only once the progress bar is gone and the title has text,
		// so fields are never read before the data arrives.
		waitUntil(() -> a.findViewById(R.id.pbHeaderProgress).getVisibility() == View.GONE && !text(a, R.id.title_txt).isEmpty());
		return a;
	}

	@Test
	public void showsTheAgentsStatsPagesAndRefreshes() throws Exception {
		// These are set before opening so that the first load shows them; money is printed with
		// two decimals, so 45 reads "45.00 PLN" and 99.5 reads "99.50 PLN".
		server.account(ANNA).agentMoneyThisYear = 45;
		server.account(ANNA).agentMoneyEver = 99.5;
		StatsActivity a = open(ANNA, ANNA_PASSWORD);
		// Each expected text is paired by index with the view id at the same position below.
		String[] expected = {"Agent 042", "15 km", "Nowicjusz", "60 pkt", "20.00 PLN", "45.00 PLN", "99.50 PLN", "40", "3", "2", ANNA, "02-495"};
		int[] ids = {R.id.title_txt, R.id.zasieg_txt, R.id.ranga_txt, R.id.next_level, R.id.txt_wallet_value, R.id.stat_item_year_earnings_txt,
				R.id.stat_item_sum_earnings, R.id.stat_item_points_sum, R.id.stat_item_tasks_sum, R.id.stat_item_akcept_tasks_sum, R.id.stat_item_email, R.id.stat_item_zip};
		for (int i = 0; i < ids.length; i++) assertEquals(expected[i], text(a, ids[i]));
		assertEquals(15, SettingsApp.getUserRange());
		assertEquals(View.VISIBLE, a.findViewById(R.id.standardView).getVisibility());
		// An ordinary agent gets the standard view, and the preferred-shop view stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.preferredView).getVisibility());

		HorizontalPager pager = a.findViewById(R.id.horizontal_pager);
		a.findViewById(R.id.bttn_move_right).performClick();
		assertEquals(1, pager.getCurrentScreen());
		a.findViewById(R.id.bttn_move_left).performClick();
		assertEquals(0, pager.getCurrentScreen());

		server.account(ANNA).balance = 33.3;
		// The balance is changed on the server only, so the wallet shows 33.3 as "33.30 PLN" only
		// after the menu refresh has loaded it again.
		shadowOf(a).clickMenuItem(R.id.refresh);
		waitUntil(() -> text(a, R.id.txt_wallet_value).equals("33.30 PLN"));
	}

	@Test
	public void preferredShopAgentSeesLogoAndShopLabel() throws Exception {
		StatsActivity a = open(JAN, JAN_PASSWORD);
		assertEquals(View.GONE, a.findViewById(R.id.standardView).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.preferredView).getVisibility());
		// The name label keeps a trailing space after the surname.
		assertEquals("Jan Kowalski ", text(a, R.id.prefNameSurname));
		assertEquals("Market Słoneczko", text(a, R.id.prefType));
		assertNotNull(a.findViewById(R.id.prefLogo).getBackground());
	}

	private static void payOut(StatsActivity a, String password, String amount) {
		a.findViewById(R.id.buttonPay).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The amount field starts out filled with the current balance, compared as a number with
		// no tolerance.
		assertEquals(server.account(ANNA).balance, Double.parseDouble(((EditText) d.findViewById(R.id.editTextAmount)).getText().toString()), 0);
		((EditText) d.findViewById(R.id.editTextEmail)).setText("anna@paypal.example");
		((EditText) d.findViewById(R.id.editTextPassword)).setText(password);
		((EditText) d.findViewById(R.id.editTextAmount)).setText(amount);
		d.findViewById(R.id.bttnSend).performClick();
	}

	@Test
	public void cashOutLowersTheBalanceOrShowsTheServersMessage() throws Exception {
		StatsActivity a = open(ANNA, ANNA_PASSWORD);
		// A wrong password is refused first. Then 20.01 is refused because it is above the 20.00
		// balance, which stays 20.0. Finally 5 goes through and leaves 15.
		payOut(a, "zle-haslo", "5");
		waitUntil(() -> "Nieprawidłowe hasło.".equals(ShadowToast.getTextOfLatestToast()));
		payOut(a, ANNA_PASSWORD, "20.01");
		waitUntil(() -> "Kwota wypłaty przekracza stan konta.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(20.0, server.account(ANNA).balance, 0);
		payOut(a, ANNA_PASSWORD, "5");
		waitUntil(() -> text(a, R.id.txt_wallet_value).equals("15.00 PLN"));
		assertEquals(a.getString(R.string.dialog_paypal_info_ok), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.buttonPay).performClick();
		// The prefilled amount follows the new balance but is printed as a double, so 15 reads
		// "15.0" and not "15.00".
		assertEquals("15.0", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextAmount)).getText().toString());
	}

	@Test
	public void levelBandsAndBarFollowThePoints() throws Exception {
		// Each pair is the points value and the bar progress expected for it, and labels holds the
		// three band captions for the same case. From 3 and 180 points the bands are 0-100,
		// 100-250 and above 250, while at 300 and 600 they move up one step. A new activity is
		// opened for each case because the points are read on load.
		int[][] cases = {{180, 50}, {300, 39}, {3, 1}, {600, 79}};
		String[][] labels = {{"0-100", "100-250", "> 250"}, {"100-250", "250-500", "> 500"}, {"0-100", "100-250", "> 250"},
				{"100-250", "250-500", "> 500"}};
		for (int i = 0; i < cases.length; i++) {
			server.account(ANNA).points = cases[i][0];
			StatsActivity a = open(ANNA, ANNA_PASSWORD);
			assertEquals(labels[i][0], text(a, R.id.txt_min));
			assertEquals(labels[i][1], text(a, R.id.txt_mid));
			assertEquals(labels[i][2], text(a, R.id.txt_max));
			assertEquals(cases[i][1], ((SeekBar) a.findViewById(R.id.seekBar)).getProgress());
		}
	}
}
