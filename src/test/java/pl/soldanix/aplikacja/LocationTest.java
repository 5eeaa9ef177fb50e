/*
 * Drives the task list from simulated GPS fixes and checks the distances it shows. moveTo feeds a
 * fix through Robolectric's LocationManager shadow and idles the main looper. rows reads the list
 * adapter back as "id distance" strings. The test logs in, sets the accepted-terms setting and
 * opens TasksActivity. It then checks that each fix reaches SettingsApp.location and that the
 * list, reloaded after the second move, matches that position.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.soldanix.aplikacja.util.JobTT;
import pl.soldanix.aplikacja.util.SettingsApp;

public class LocationTest extends AppTest {

	/**
	 * Shared clock for fixes; being static, it keeps rising across calls in one run, so each fix
	 * is 60 s newer than the one before.
	 */
	private static long time = 1_000_000;

	/** The device's GPS reports a position, as the location provider would. */
	private static void moveTo(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(12);
		// Pre-increment: the first call stamps 1_060_000 ms and the next 1_120_000 ms;
		// elapsed-realtime nanos is the same millisecond value times a million.
		l.setTime(time += 60_000);
		l.setElapsedRealtimeNanos(time * 1_000_000);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Idling the main looper delivers the simulated fix to its listeners before the caller
		// asserts on SettingsApp.location.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static List<String> rows(TasksActivity a) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = ((ListView) a.findViewById(R.id.list)).getAdapter();
		// The null check on the adapter lets waitUntil poll before the list has one, giving an
		// empty list instead of a crash.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			JobTT job = (JobTT) adapter.getItem(i);
			rows.add(job.getId() + " " + job.getDistance());
		}
		return rows;
	}

	@Test
	public void devicePositionsReachTheTaskListDistances() throws Exception {
		logIn(ANNA, ANNA_PASSWORD);
		SettingsApp.setTasksAcceptedTerms(RuntimeEnvironment.getApplication(), "1");
		TasksActivity a = Robolectric.setupActivity(TasksActivity.class);
		moveTo(LAT, LON);
		assertEquals(LAT, SettingsApp.location.getLatitude(), 0);
		waitUntil(() -> !rows(a).isEmpty());
		assertEquals(List.of("101 0.45 km", "102 3.21 km", "104 2.77 km", "105 0.00 km"), rows(a));

		moveTo(52.39, 20.93);
		assertEquals(52.39, SettingsApp.location.getLatitude(), 0);
		// The list is reloaded through the refresh menu item, and the wait ends once task 103
		// heads it, so the assertion sees the list for the new position.
		shadowOf(a).clickMenuItem(R.id.refresh);
		waitUntil(() -> rows(a).get(0).startsWith("103 "));
		assertEquals(List.of("103 1.25 km", "105 0.00 km"), rows(a));
	}
}
