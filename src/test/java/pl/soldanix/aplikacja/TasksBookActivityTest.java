/*
 * Checks the two lists on the reserved tab. The first holds places booked but not yet answered,
 * and the second holds places whose answers were sent. The test books and answers places through
 * JsonDocumentProvider, then opens the tab and switches between the lists. It checks each list's
 * rows, the extras a row click sends, and what each refresh button loads.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.soldanix.aplikacja.TasksActivityTest.row;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.soldanix.aplikacja.util.JsonDocumentProvider;

public class TasksBookActivityTest extends AppTest {
	/**
	 * Answers to the four questions of place 105, in the form sendAnswers takes: plain text, a
	 * list of chosen indexes, or a mixed list.
	 */
	static final String ANSWERS_105 = "[{\"id\":1051,\"answer\":\"12.50\"},{\"id\":1052,\"answer\":[0]},{\"id\":1053,\"answer\":\"3\"},{\"id\":1054,\"answer\":[\"10.00\",0,null]}]";

	@Test
	public void reservedAndToVerifyLists() throws Exception {
		logIn(JAN, JAN_PASSWORD);
		setLocation(LAT, LON);
		JsonDocumentProvider.bookJob(101);
		JsonDocumentProvider.bookJob(105);
		// Once its answers are sent, 105 moves to the verify list, so the reserved list shows only
		// 101.
		JsonDocumentProvider.sendAnswers("5002", ANSWERS_105, new ArrayList<>());
		TasksBookActivity a = Robolectric.setupActivity(TasksBookActivity.class);
		View root = a.getWindow().getDecorView();
		waitGone(root, R.id.linlaHeaderProgress);
		ListView reserved = a.findViewById(R.id.list);
		assertEquals(1, reserved.getAdapter().getCount());
		assertEquals("Kontrola półki z kawą", text(row(reserved, 0), R.id.name_txt));
		assertEquals("Zarezerwowane", text(row(reserved, 0), R.id.txt_more_info));
		reserved.performItemClick(row(reserved, 0), 0, 0);
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(TaskInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(101, info.getIntExtra("TASK_PLACE_ID", 0));
		// Reserved rows open the place without the list marker, while verify rows send
		// TASKS_LIS_FROMT set to 2.
		assertTrue(!info.hasExtra("TASKS_LIS_FROMT"));

		a.findViewById(R.id.bttn_verify).performClick();
		assertTrue(shown(root, R.id.listLayoutVerify) && !shown(root, R.id.listLayout));
		waitGone(root, R.id.linlaHeaderProgressVerify);
		ListView verify = a.findViewById(R.id.listVerify);
		assertEquals(1, verify.getAdapter().getCount());
		assertEquals("Ankieta telefoniczna", text(row(verify, 0), R.id.name_txt));
		verify.performItemClick(row(verify, 0), 0, 0);
		info = shadowOf(a).getNextStartedActivity();
		assertEquals(105, info.getIntExtra("TASK_PLACE_ID", 0));
		assertEquals(2, info.getIntExtra("TASKS_LIS_FROMT", 0));

		// Both refresh buttons load their list again.
		JsonDocumentProvider.bookJob(102);
		// 102 is booked and answered as 5003, so it joins the verify list, and 5001, the booking
		// of 101, is quit, so the reserved list becomes empty.
		JsonDocumentProvider.sendAnswers("5003", "[{\"id\":1021,\"answer\":\"Miło\"},{\"id\":1022,\"answer\":\"1\"},{\"id\":1023,\"answer\":[0]},{\"id\":1024,\"answer\":\"0\"}]", new ArrayList<>());
		JsonDocumentProvider.quitJob(5001);
		a.findViewById(R.id.bttn_refresh_verify).performClick();
		waitGone(root, R.id.linlaHeaderProgressVerify);
		assertEquals(2, verify.getAdapter().getCount());
		a.findViewById(R.id.bttn_active).performClick();
		a.findViewById(R.id.bttn_refresh).performClick();
		waitGone(root, R.id.linlaHeaderProgress);
		assertEquals(0, reserved.getAdapter().getCount());
		// An empty reserved list shows the info line.
		assertTrue(shown(root, R.id.info_line));
	}
}
