/*
 * Checks the task list screen and the app-wide pieces around it. These are the menu of each tab,
 * the terms step shown before the list, the list rows and map pins for each kind of place,
 * refreshes after bookings change, registration of the push id, and logout on an unknown token.
 * The helpers openTasks, waitLoaded and row are static because other test classes use them as
 * well. Bookings are made and freed through JsonDocumentProvider by switching the logged-in agent
 * with logIn. Because of this, the order of logIn and bookJob calls decides who holds which place.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.soldanix.aplikacja.util.DatabaseHandler;
import pl.soldanix.aplikacja.util.JsonDocumentProvider;
import pl.soldanix.aplikacja.util.Misc;
import pl.soldanix.aplikacja.util.SettingsApp;

public class TasksActivityTest extends AppTest {
	/**
	 * Gives the Robolectric application as the Context for settings and database calls.
	 */
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens the task list with the terms accepted and waits until it is loaded. */
	static TasksActivity openTasks() throws Exception {
		// The terms are marked as accepted first so that the list opens instead of the terms step.
		SettingsApp.setTasksAcceptedTerms(app(), "1");
		TasksActivity a = Robolectric.setupActivity(TasksActivity.class);
		waitLoaded(a);
		return a;
	}

	static void waitLoaded(Activity a) throws Exception {
		// Loading is done once the list's header progress bar is gone; the reserved tab uses the
		// same id, so this also works for TasksBookActivity.
		waitGone(a.getWindow().getDecorView(), R.id.linlaHeaderProgress);
	}

	static View row(ListView lv, int i) {
		// Builds a new row view from the adapter with no view to reuse, so it reflects the
		// adapter's current data whether or not the row is on screen.
		return lv.getAdapter().getView(i, null, lv);
	}

	@Test
	public void eachTabsActivityAndItsMenu() throws Exception {
		logIn(JAN, JAN_PASSWORD);
		setLocation(LAT, LON);
		SettingsApp.setTasksAcceptedTerms(app(), "1");
		TabHost tabHost = Robolectric.setupActivity(TabStart.class).getTabHost();
		for (String tag : new String[] {"tasks", "tasks_book", "stats", "config"}) {
			Intent content = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
			// Each tab's activity is built from the intent its tab holds, so the test follows the
			// tab wiring and not a fixed list of classes.
			Activity a = Robolectric.buildActivity(Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content).setup().get();
			RoboMenu menu = new RoboMenu(a);
			assertTrue(a.onCreateOptionsMenu(menu));
			// Choosing info opens a dialog with the version, and it is dismissed so that the next
			// tab's dialog becomes the latest one.
			a.onMenuItemSelected(0, menu.findItem(R.id.info));
			Dialog info = ShadowDialog.getLatestDialog();
			assertEquals("0.9.33.13301", ((TextView) info.findViewById(R.id.dialog_info_version)).getText().toString());
			info.dismiss();
		}
	}

	@Test
	public void termsAcceptedThenTabStartWithTheList() throws Exception {
		logIn(JAN, JAN_PASSWORD);
		setLocation(LAT, LON);
		// A slow network (downloads start once let, or after 2 s): the screen is up before the terms.
		CountDownLatch network = new CountDownLatch(1);
		// Each async task gets its own thread that waits for the latch or for 2 s and then runs;
		// an interrupt only makes it run sooner.
		ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(() -> {
			try {
				network.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			r.run();
		}).start());
		// Only create is called and the download is still held back, so the terms view still shows
		// its "..." placeholder.
		TasksActivity a = Robolectric.buildActivity(TasksActivity.class).create().get();
		assertEquals("...", text(a.getWindow().getDecorView(), R.id.textViewTerms));
		network.countDown();
		waitUntil(() -> text(a.getWindow().getDecorView(), R.id.textViewTerms).startsWith("Regulamin agenta"));
		// Accepting must set the flag in memory and in the config table, finish the screen and
		// open the tab host.
		a.findViewById(R.id.buttonAcceptTaskTerms).performClick();
		assertTrue(SettingsApp.isTasksTermsAccepted());
		DatabaseHandler db = new DatabaseHandler(app());
		assertEquals("1", db.getConfigValue("user_tasks_accepted_terms"));
		db.close();
		assertTrue(a.isFinishing());
		assertEquals(TabStart.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		TasksActivity b = Robolectric.setupActivity(TasksActivity.class);
		waitLoaded(b);
		// With the terms now accepted, a new list opens straight away and loads four places.
		assertEquals(4, ((ListView) b.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void listAndMapOfThePlaces() throws Exception {
		logIn(JAN, JAN_PASSWORD);
		// JAN holds 101 and ANNA holds 102, and ANNA is the agent who opens the list.
		JsonDocumentProvider.bookJob(101);
		logIn(ANNA, ANNA_PASSWORD);
		JsonDocumentProvider.bookJob(102);
		setLocation(LAT, LON);
		TasksActivity a = openTasks();
		ListView lv = a.findViewById(R.id.list);
		// 101 is held by Jan, 103 is farther than Anna's 15 km.
		assertEquals(3, lv.getAdapter().getCount());
		// Rows are read in adapter order: ANNA's booked place, a place that starts later, and a
		// place with no location.
		View booked = row(lv, 0), future = row(lv, 1), noPlace = row(lv, 2);
		assertEquals("Ankieta obsługi klienta", text(booked, R.id.name_txt));
		assertEquals("3.21 km", text(booked, R.id.txt_distance));
		assertEquals("Zarezerwowane", text(booked, R.id.txt_more_info));
		assertTrue(shown(booked, R.id.icon_camera) && !shown(booked, R.id.icon_qr_code) && !shown(booked, R.id.points));
		assertTrue(text(booked, R.id.txt_time).matches("1d( \\d+h)?|2d"));
		assertEquals("+15 pkt", text(future, R.id.points));
		assertEquals("12.0 PLN", text(future, R.id.cash_txt));
		assertTrue(text(future, R.id.future_info).startsWith("Zadanie dostępne od "));
		assertTrue(shown(future, R.id.icon_qr_code) && !shown(future, R.id.icon_camera) && !shown(future, R.id.txt_more_info));
		// A place with no location shows a blank distance and no locate icon.
		assertEquals(" ", text(noPlace, R.id.txt_distance));
		assertTrue(!shown(noPlace, R.id.icon_lokalize) && !shown(noPlace, R.id.future_info));

		GoogleMap map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		List<Marker> pins = map.getMarkers();
		// The place with no location gets no pin, so three rows give two pins, and ANNA's own
		// booking uses the violet icon.
		assertEquals(2, pins.size());
		assertEquals(R.drawable.map_item_violet, pins.get(0).getIcon().getResourceId());
		assertEquals(R.drawable.map_item, pins.get(1).getIcon().getResourceId());
		assertEquals(52.2150, pins.get(1).getPosition().latitude, 1e-9);
		a.findViewById(R.id.bttn_mapa).performClick();
		assertTrue(shown(a.getWindow().getDecorView(), R.id.mapLayout) && !shown(a.getWindow().getDecorView(), R.id.listLayout));
		assertEquals("Twój zasięg: 15 km", text(a.getWindow().getDecorView(), R.id.zasieg_txt));
		assertEquals(1, map.getCircles().size());
		// The circle radius is the range in metres, so 15 km is 15000.
		assertEquals(15000, map.getCircles().get(0).getRadius(), 0);
		// Clicking the pin opens place 104 and also stores its job in SettingsApp.tmpJobTT.
		map.click(pins.get(1));
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(TaskInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(104, info.getIntExtra("TASK_PLACE_ID", 0));
		assertEquals(104, (int) SettingsApp.tmpJobTT.getId());
		TaskInfoActivity fromPin = Robolectric.buildActivity(TaskInfoActivity.class, info).setup().get();
		TaskInfoActivityTest.waitLoaded(fromPin);
		assertEquals("Sprawdzenie nowej dostawy", text(fromPin.getWindow().getDecorView(), R.id.txt_agent_name));
		a.findViewById(R.id.bttn_lista).performClick();
		assertTrue(shown(a.getWindow().getDecorView(), R.id.listLayout));
		// A row click sends that row's place id, which is 102 for row 0.
		lv.performItemClick(row(lv, 0), 0, 0);
		assertEquals(102, shadowOf(a).getNextStartedActivity().getIntExtra("TASK_PLACE_ID", 0));

		// Jan lets 101 go and the refresh button brings it in; then Jan holds 105, Anna frees 102
		// and moves away, and the menu's refresh finds nothing.
		logIn(JAN, JAN_PASSWORD);
		// In this test 5001 is JAN's booking of 101 and 5002 is ANNA's booking of 102, numbered in
		// the order bookJob was called.
		JsonDocumentProvider.quitJob(5001);
		logIn(ANNA, ANNA_PASSWORD);
		a.findViewById(R.id.bttn_refresh).performClick();
		waitLoaded(a);
		// With 101 free again there are four rows and three pins, and the info line stays hidden
		// while the list has rows.
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals(3, map.getMarkers().size());
		assertTrue(!shown(a.getWindow().getDecorView(), R.id.info_line));
		JsonDocumentProvider.quitJob(5002);
		logIn(JAN, JAN_PASSWORD);
		JsonDocumentProvider.bookJob(105);
		logIn(ANNA, ANNA_PASSWORD);
		// Moving the location far away leaves every place that is still free out of range.
		setLocation(50.0614, 19.9366);
		a.onMenuItemSelected(0, new RoboMenuItem(R.id.refresh));
		waitLoaded(a);
		// An empty result shows the info line and removes every pin from the map.
		assertEquals(0, lv.getAdapter().getCount());
		assertTrue(shown(a.getWindow().getDecorView(), R.id.info_line));
		assertEquals(0, map.getMarkers().size());
	}

	@Test
	public void pushIdSentAndKept() throws Exception {
		logIn(JAN, JAN_PASSWORD);
		setLocation(LAT, LON);
		openTasks();
		// The push id is registered without blocking the screen. Once it is stored, the server
		// must hold exactly that one id for JAN.
		waitUntil(() -> !Misc.getRegistrationId(app()).isEmpty());
		assertEquals(List.of(Misc.getRegistrationId(app())), server.account(JAN).pushIds);
	}

	@Test
	public void registrationIdRules() {
		// The registration id is kept per token: after it is stored under t1, it reads as empty
		// under t2.
		SettingsApp.setUserToken("t1");
		assertEquals("", Misc.getRegistrationId(app()));
		Misc.setRegistrationId(app(), "r1");
		assertEquals("r1", Misc.getRegistrationId(app()));
		SettingsApp.setUserToken("t2");
		assertEquals("", Misc.getRegistrationId(app()));
		SettingsApp.setUserToken("t1");
		// A stored appVersion of 13300 also makes the id read as empty until it is set again.
		Misc.getGCMPreferences(app()).edit().putInt("appVersion", 13300).commit();
		assertEquals("", Misc.getRegistrationId(app()));
		Misc.setRegistrationId(app(), "r1");
		assertTrue(!Misc.isRegistrationExpired(app()));
		// An expiry time in the past marks the registration as expired and hides the stored id.
		Misc.getGCMPreferences(app()).edit().putLong("onServerExpirationTimeMs", System.currentTimeMillis() - 1).commit();
		assertTrue(Misc.isRegistrationExpired(app()));
		assertEquals("", Misc.getRegistrationId(app()));
	}

	@Test
	public void unknownTokenLogsOut() throws Exception {
		// This token is unknown to the server. The list must show the session toast, open login,
		// clear the token and reset the terms flag.
		SettingsApp.setUserToken("nieznany");
		setLocation(LAT, LON);
		SettingsApp.setTasksAcceptedTerms(app(), "1");
		TasksActivity a = Robolectric.setupActivity(TasksActivity.class);
		waitUntil(a::isFinishing);
		assertEquals("Sesja wygasła. Zaloguj się ponownie.", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", SettingsApp.getUserToken());
		assertTrue(!SettingsApp.isTasksTermsAccepted());
	}
}
