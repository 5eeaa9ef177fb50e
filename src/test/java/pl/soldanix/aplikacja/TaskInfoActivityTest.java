/*
 * Checks the task detail screen for one place. It covers what is shown before booking, the image
 * download and cache, the help dialog and map intent, a place that starts later, booking and
 * quitting, a place already held by another agent, and an unknown token. The open helper builds
 * the intent that a tap on a list row would send, starts the screen and waits for it to load. It
 * is also used by the task list tests.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.soldanix.aplikacja.util.JobTT;
import pl.soldanix.aplikacja.util.JsonDocumentProvider;
import pl.soldanix.aplikacja.util.SettingsApp;

public class TaskInfoActivityTest extends AppTest {
	/** Opens the place as a tap on its row of the task list does, and waits until it is loaded. */
	static TaskInfoActivity open(int placeId) throws Exception {
		// The intent always carries the place id. It also carries the job data, but only when a
		// job with that place id is in the tasks document read with argument 0; otherwise no
		// TASK_DATA is set.
		JSONArray jobs = new JSONObject(JsonDocumentProvider.getTasks(0)).getJSONArray("jobs");
		Intent intent = new Intent().putExtra("TASK_PLACE_ID", placeId);
		for (int i = 0; i < jobs.length(); i++)
			if (jobs.getJSONObject(i).getInt("agent_task_place_id") == placeId)
				intent.putExtra("TASK_DATA", new JobTT(jobs.getJSONObject(i)));
		TaskInfoActivity a = Robolectric.buildActivity(TaskInfoActivity.class, intent).setup().get();
		waitLoaded(a);
		return a;
	}

	static void waitLoaded(TaskInfoActivity a) throws Exception {
		// The screen counts as loaded once its header progress bar is gone.
		waitGone(a.getWindow().getDecorView(), R.id.pbHeaderProgress);
	}

	@Test
	public void showsThePlace() throws Exception {
		logIn(JAN, JAN_PASSWORD);
		setLocation(LAT, LON);
		File cached = new File(SettingsApp.IMAGE_DIRECTORY, "1.jpg");
		// Deleting the cached copy forces the image to be downloaded during this open.
		cached.delete();
		TaskInfoActivity a = open(101);
		View root = a.getWindow().getDecorView();
		assertEquals("15.5 PLN", text(root, R.id.cash_txt));
		assertEquals("20 pkt", text(root, R.id.points));
		// Time left is counted from the current time, so a small range of texts is accepted and
		// not one fixed value.
		assertTrue(text(root, R.id.value_info_time).matches("2d( \\d+h)?|3d"));
		// Before booking, the location link is shown and the time-to-execute row is hidden.
		assertTrue(shown(root, R.id.location_info) && !shown(root, R.id.time_to_execute));
		assertEquals("0.45 km", text(root, R.id.txt_distance));
		assertEquals("ul. Marszałkowska 104, Warszawa, Market Słoneczko", text(root, R.id.txt_place_name));
		assertEquals("Kontrola półki z kawą", text(root, R.id.txt_agent_name));
		assertTrue(text(root, R.id.txt_description).startsWith("Sprawdź ekspozycję kawy"));
		ViewGroup questions = a.findViewById(R.id.question_linear_layout);
		// Each question adds one child view, so the thirteenth question, numbered "13", is at
		// index 12.
		assertEquals(13, questions.getChildCount());
		assertEquals("13", text(questions.getChildAt(12), R.id.txt_number));
		assertEquals("Podaj cenę promocyjną kawy", text(questions.getChildAt(12), R.id.txt_value));
		assertTrue(shown(root, R.id.button_book) && !shown(root, R.id.button_do_job) && !shown(root, R.id.button_quit_job));

		byte[] image = Files.readAllBytes(new File("stubs/server/data/images/1.jpg").toPath());
		// The image is saved in the background, so the test waits until the file reaches the full
		// length before it compares the bytes.
		waitUntil(() -> cached.length() == image.length);
		assertArrayEquals(image, Files.readAllBytes(cached.toPath()));
		assertTrue(shown(root, R.id.image));
		// The example image's tag holds the file Uri of the cached copy.
		assertEquals(Uri.fromFile(cached), a.findViewById(R.id.image_example).getTag());

		a.findViewById(R.id.button_help).performClick();
		assertEquals("Podpowiedź", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_info_title));
		a.findViewById(R.id.location_info).performClick();
		Intent geo = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The map intent gives latitude and longitude with six decimals, both as the point and in
		// the query, followed by the place name in brackets.
		assertEquals("geo:52.231900,21.006700?q=52.231900,21.006700(Market Słoneczko)", geo.getData().toString());

		// The next time the image comes from the cache.
		Files.write(cached.toPath(), new byte[] {1, 2, 3});
		a = open(101);
		// The three-byte file is left as it was, which shows that this open did not download the
		// image again.
		assertEquals(3, cached.length());

		// A place that starts later offers no booking yet.
		a = open(104);
		root = a.getWindow().getDecorView();
		assertTrue(text(root, R.id.future_info).startsWith("Zadanie dostępne od "));
		assertTrue(!shown(root, R.id.button_book) && !shown(root, R.id.image));
	}

	@Test
	public void bookThenQuit() throws Exception {
		logIn(JAN, JAN_PASSWORD);
		setLocation(LAT, LON);
		TaskInfoActivity a = open(102);
		View root = a.getWindow().getDecorView();
		// A successful booking swaps the buttons: do-job and quit appear and book disappears.
		a.findViewById(R.id.button_book).performClick();
		waitUntil(() -> shown(root, R.id.button_do_job));
		assertTrue(shown(root, R.id.button_quit_job) && !shown(root, R.id.button_book));
		assertEquals(1, server.bookings().size());
		assertEquals(102, server.bookings().get(0).placeId);
		assertTrue(shown(root, R.id.time_to_execute));
		// The time left to do the job is about 24 hours from the moment of booking, so either 23h
		// with minutes or 24h is accepted.
		assertTrue(text(root, R.id.txt_time_to_execute_value).matches("23h \\d+m|24h"));

		// The booking must also show on the reserved tab and as a reserved label on the place's
		// row in the task list.
		TasksBookActivity book = Robolectric.setupActivity(TasksBookActivity.class);
		TasksActivityTest.waitLoaded(book);
		ListView reserved = book.findViewById(R.id.list);
		assertEquals(1, reserved.getAdapter().getCount());
		assertEquals(102, (int) ((JobTT) reserved.getAdapter().getItem(0)).getId());
		TasksActivity tasks = TasksActivityTest.openTasks();
		ListView list = tasks.findViewById(R.id.list);
		assertEquals("Zarezerwowane", text(TasksActivityTest.row(list, 1), R.id.txt_more_info));

		// Quitting swaps the buttons back and removes the booking from the server and from the
		// reserved tab.
		a.findViewById(R.id.button_quit_job).performClick();
		waitUntil(() -> shown(root, R.id.button_book));
		assertTrue(!shown(root, R.id.button_do_job) && !shown(root, R.id.button_quit_job));
		assertEquals(0, server.bookings().size());
		book = Robolectric.setupActivity(TasksBookActivity.class);
		TasksActivityTest.waitLoaded(book);
		assertEquals(0, ((ListView) book.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void placeHeldByAnotherAgent() throws Exception {
		logIn(JAN, JAN_PASSWORD);
		setLocation(LAT, LON);
		// The page is opened while the place is free. ANNA then books it by switching the login,
		// and JAN is logged in again before pressing book.
		TaskInfoActivity a = open(101);
		logIn(ANNA, ANNA_PASSWORD);
		JsonDocumentProvider.bookJob(101);
		logIn(JAN, JAN_PASSWORD);
		a.findViewById(R.id.button_book).performClick();
		// The server refuses the booking with this toast, and the booking stays with ANNA.
		waitUntil(() -> "To zadanie zarezerwował już inny agent.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(ANNA, server.bookings().get(0).agent.email);
		// Calling onResume loads the place again, and it now shows the reserved label and no book
		// button.
		a.onResume();
		waitLoaded(a);
		View root = a.getWindow().getDecorView();
		assertTrue(shown(root, R.id.txt_more_info_reserved) && !shown(root, R.id.button_book));
	}

	@Test
	public void unknownTokenLogsOut() throws Exception {
		logIn(JAN, JAN_PASSWORD);
		setLocation(LAT, LON);
		// This token is unknown to the server, so the page must finish, open login and clear the
		// stored token; no TASK_DATA is passed here.
		SettingsApp.setUserToken("nieznany");
		TaskInfoActivity a = Robolectric.buildActivity(TaskInfoActivity.class, new Intent().putExtra("TASK_PLACE_ID", 101)).setup().get();
		waitUntil(a::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", SettingsApp.getUserToken());
	}
}
