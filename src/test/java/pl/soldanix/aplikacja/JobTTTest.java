/*
 * Builds JobTT objects from lenient JSON literals, which org.json accepts with unquoted keys and
 * single quotes, and checks the parsed flags, the distance text, the rules for showing the start
 * date and time, the time-to-end text and the list rows that JobTTArrayAdapter draws. Dates are
 * built relative to the current clock, so the checks on the time of day adapt to, or skip, a run
 * at or after 23:59.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import pl.soldanix.aplikacja.util.JobTT;

public class JobTTTest extends AppTest {

	static JobTT job(String json) throws Exception {
		return new JobTT(new JSONObject(json));
	}

	static String day(int plusDays) {
		return new DateTime().plusDays(plusDays).toString("yyyy-MM-dd");
	}

	/**
	 * The end time has its seconds and milliseconds zeroed, so by the time getTimeToEnd runs, a
	 * little less than the given offset remains.
	 */
	static String endIn(int days, int hours, int minutes) throws Exception {
		String end = new DateTime().withSecondOfMinute(0).withMillisOfSecond(0).plusDays(days).plusHours(hours).plusMinutes(minutes).toString("yyyy-MM-dd HH:mm");
		return job("{task_end_date_time:'" + end + "'}").getTimeToEnd();
	}

	@Test
	public void parsing() throws Exception {
		// Place 7 is free and available by location, and question type 1 or 12 makes it a picture
		// job; status 1 marks a job as the agent's own booking and type 10 a QR job; a null status
		// reads as 0, and type 11 is also a QR job.
		JobTT free = job("{agent_task_place_id:7, location_job_available:1, task_question_types:[1,12], distance:1234.5}");
		assertTrue(free.isAvaiable() && free.isLocationJobAvailable() && !free.isMyBooking() && free.isPicture() && !free.isQrCode());
		assertEquals(7, (int) free.getId());
		Locale locale = Locale.getDefault();
		// The expected text keeps comma grouping and a dot decimal even under a Polish default
		// locale, so the formatting does not follow the default; the locale is restored before the
		// assert so a failure can't leak it.
		Locale.setDefault(new Locale("pl", "PL"));
		String distance = free.getDistance();
		Locale.setDefault(locale);
		assertEquals("1,234.50 km", distance);
		JobTT mine = job("{agent_job_status:1, location_job_available:1, task_question_types:[10]}");
		assertTrue(mine.isMyBooking() && !mine.isAvaiable() && mine.isQrCode() && !mine.isPicture());
		JobTT held = job("{agent_job_status:null, location_job_available:0, task_question_types:[11]}");
		assertTrue(held.getAgentJobStatus() == 0 && !held.isAvaiable() && held.isQrCode());

		// A future day gives a start date; a past day gives neither date nor time; today gives
		// only a time, and only while the current time is still before hour_start, so 00:00 today
		// gives none.
		assertNotNull(job("{date_start:'" + day(1) + "', hour_start:'00:00'}").getDateStart());
		assertNull(job("{date_start:'" + day(1) + "', hour_start:'23:59'}").getTimeStart());
		JobTT past = job("{date_start:'" + day(-1) + "', hour_start:'23:59'}");
		assertTrue(past.getDateStart() == null && past.getTimeStart() == null);
		JobTT today = job("{date_start:'" + day(0) + "', hour_start:'23:59'}");
		assertNull(today.getDateStart());
		assertEquals(LocalTime.now().isBefore(LocalTime.of(23, 59)), today.getTimeStart() != null);
		assertNull(job("{date_start:'" + day(0) + "', hour_start:'00:00'}").getTimeStart());
	}

	@Test
	public void timeToEndText() throws Exception {
		DateTimeZone zone = DateTimeZone.getDefault();
		// With UTC as the default zone, adding days crosses no daylight-saving change.
		DateTimeZone.setDefault(DateTimeZone.UTC);
		// Traced: 2d 5h 30m shows as "2d 5h"; 2d 0h 1m drops the zero hours to "2d"; 3h 21m, minus
		// the seconds already past, truncates to "3h 20m"; 40 days shows months and 400 days
		// "ponad rok".
		String[] texts = {endIn(2, 5, 30), endIn(2, 0, 1), endIn(0, 3, 21), endIn(40, 0, 0), endIn(400, 0, 0)};
		DateTimeZone.setDefault(zone);
		assertArrayEquals(new String[] {"2d 5h", "2d", "3h 20m", "1mies.", "ponad rok"}, texts);
		// A job with no end date gives a single space.
		assertEquals(" ", job("{}").getTimeToEnd());
		String timeout = new DateTime().plusHours(5).plusMinutes(30).toString("yyyy-MM-dd HH:mm");
		// The timeout keeps its seconds, so the minutes may land anywhere from 20 to 29 when the
		// check runs.
		assertTrue(job("{job_reservation_timeout:'" + timeout + "'}").getTimeToExecOneLine().matches("5h 2\\dm"));
	}

	@Test
	public void rowStates() throws Exception {
		// Row A is held by location, priced, with a distance of 2; row B is available but starts
		// today at 23:59.
		List<JobTT> jobs = List.of(job("{job_name:'A', location_job_available:0, task_type:1, distance:2, show_prices_in_am:'1'}"),
				job("{job_name:'B', location_job_available:1, date_start:'" + day(0) + "', hour_start:'23:59'}"));
		JobTTArrayAdapter adapter = new JobTTArrayAdapter(RuntimeEnvironment.getApplication(), R.layout.job_list_row, new ArrayList<>(jobs));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		View held = adapter.getView(0, null, parent), later = adapter.getView(1, null, parent);
		// The held row shows the "unavailable" text, its points and the locate icon, and the
		// distance 2 reads "2.00 km".
		assertEquals("Zadanie niedostępne", text(held, R.id.txt_more_info));
		assertTrue(shown(held, R.id.txt_more_info) && shown(held, R.id.points) && shown(held, R.id.icon_lokalize));
		assertEquals("2.00 km", text(held, R.id.txt_distance));
		// Neither row shows future_info except B, and B shows neither the more-info text nor
		// points.
		assertFalse(shown(held, R.id.future_info) || shown(later, R.id.txt_more_info) || shown(later, R.id.points));
		if (LocalTime.now().isBefore(LocalTime.of(23, 59)))
			assertEquals("Zadanie dostępne od godziny 23:59", text(later, R.id.future_info));
	}
}
