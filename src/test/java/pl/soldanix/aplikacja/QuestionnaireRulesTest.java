/*
 * Checks the questionnaire rules against the server stub's places.json. place parses one place's
 * questions into QuestionTT objects under job 7000 plus the place id. valid sets an answer and
 * runs validateAnswer with the last flag false. The tests cover parsing of all 13 types, per-type
 * validation, JSON answer shapes and the per-job answer cache. They also cover the answer and
 * temp-file tables keyed by job and question, HorizontalPager's clamping and swipes, and
 * ImageTool's storage check, naming, downscaling and saving.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.soldanix.aplikacja.util.DatabaseHandler;
import pl.soldanix.aplikacja.util.HorizontalPager;
import pl.soldanix.aplikacja.util.ImageTool;
import pl.soldanix.aplikacja.util.QuestionTT;
import pl.soldanix.aplikacja.util.SettingsApp;

/** The rules behind the questionnaire: QuestionTT, the answer and file tables, the pager, ImageTool. */
public class QuestionnaireRulesTest extends AppTest {
	/**
	 * Application context passed to validation, the cache and the database.
	 */
	private final Context c = RuntimeEnvironment.getApplication();

	/** The seed place's questions, as the server sends them. */
	private static List<QuestionTT> place(int id) throws Exception {
		// Path is relative to the working directory of the test run.
		JSONArray places = new JSONArray(new String(Files.readAllBytes(new File("stubs/server/data/places.json").toPath()), "UTF-8"));
		for (int i = 0; i < places.length(); i++) {
			if (places.getJSONObject(i).getInt("agent_task_place_id") == id) {
				JSONArray qs = places.getJSONObject(i).getJSONArray("questions");
				List<QuestionTT> out = new ArrayList<>();
				for (int q = 0; q < qs.length(); q++) {
					// Job id is 7000 plus the place id, so place 101's questions all carry job
					// 7101.
					out.add(new QuestionTT(qs.getJSONObject(q), 7000 + id));
				}
				return out;
			}
		}
		// An id absent from the file fails the test with the id as message.
		throw new AssertionError(id);
	}

	private boolean valid(QuestionTT q, String answer) {
		q.setAnswer(answer);
		// "01" is the question number used in any message; the false flag is kept for plain
		// checks, while the call passing true below is followed by a toast naming the question.
		return q.validateAnswer(c, "01", false);
	}

	@Test
	public void parsesEveryQuestionType() throws Exception {
		List<QuestionTT> q = place(101);
		// Place 101 lists one question per type in order: types 1 to 13 with ids 1001 to 1013.
		for (int i = 0; i < 13; i++) {
			assertEquals(i + 1, q.get(i).getType());
			assertEquals(1001 + i, q.get(i).getId());
			assertEquals(7101, q.get(i).getJobId());
		}
		assertEquals("Od 0 do 50", q.get(2).getHint());
		assertEquals(Integer.valueOf(50), q.get(2).getCountMax());
		assertEquals(40.0, q.get(3).getPriceMax(), 0);
		// Yes/no options begin with an empty entry ahead of tak and nie.
		assertArrayEquals(new String[] {"", "tak", "nie"}, q.get(1).getOptions());
		assertArrayEquals(new String[] {"Plakat", "Stojak", "Wobler", "Brak"}, q.get(4).getOptions());
		assertEquals("Bardzo dobrze", q.get(6).getOptions()[4]);
		assertEquals(7, q.get(7).getOptions().length);
		// Scales of 10 run 0..10; a missing label is its number.
		assertArrayEquals(new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"}, q.get(8).getOptions());
		assertArrayEquals(new String[] {"1", "2", "3", "4", "5"}, place(105).get(2).getOptions());
		assertTrue(q.get(11).isPhotoIsMandatory());
		assertEquals(2, (int) q.get(11).getFileId());
		QuestionTT adv = q.get(12);
		assertTrue(adv.isRequireDiscountPrice() && adv.isAddTextField() && !adv.isRequireNetPrice() && !adv.isPhotoIsMandatory());
		assertEquals(5.0, adv.getPriceMin(), 0);
		assertTrue(place(105).get(3).isRequireNetPrice());
		assertNull(place(105).get(3).getPriceMin());
		// Either code list of an EAN or QR question is accepted; empty entries are dropped.
		assertTrue(valid(q.get(9), "5900000000007"));
		assertFalse(valid(q.get(9), "TT-101-QR"));
		assertFalse(valid(q.get(10), ""));
	}

	@Test
	public void validatesEachTypeByItsRule() throws Exception {
		List<QuestionTT> q = place(101);
		assertFalse(valid(q.get(0), ""));
		assertTrue(valid(q.get(0), "x"));
		assertFalse(valid(q.get(1), "")); // yes/no
		assertFalse(valid(q.get(1), "może"));
		assertTrue(valid(q.get(1), "nie"));
		// A valid yes/no answer is rewritten to its code: nie becomes "0", and tak comes back from
		// the cache as "1" in the cache test.
		assertEquals("0", q.get(1).getAnswer());
		assertFalse(valid(q.get(6), "")); // scale
		QuestionTT count = q.get(2);
		assertTrue(valid(count, "0") && valid(count, "50"));
		assertFalse(valid(count, "51") || valid(count, "-1") || valid(count, "dużo"));
		// A count question built without a maximum accepts even non-numeric text.
		assertTrue(valid(new QuestionTT(1, "ile", QuestionTT.TYPE_COUNT), "dużo"));
		QuestionTT price = q.get(3);
		assertTrue(valid(price, "5") && valid(price, "40.00"));
		// The limits run from 5 to 40 inclusive, so 4.99 and 40.01 fail; a comma decimal fails for
		// this price type, unlike the advanced price below.
		assertFalse(valid(price, "4.99") || valid(price, "40.01") || valid(price, "12,50") || valid(price, ""));
		assertTrue(valid(place(105).get(0), "500"));
		QuestionTT multi = q.get(4);
		// A multi-choice question fails with nothing checked and passes once any option is
		// checked.
		assertFalse(multi.validateAnswer(c, "05", false));
		multi.setAnswerMulti(3, true);
		assertTrue(multi.validateAnswer(c, "05", false));
		QuestionTT ean = new QuestionTT(2, "ean", QuestionTT.TYPE_EAN);
		assertTrue(valid(ean, "123"));
		QuestionTT photo = q.get(11);
		// A mandatory photo with no path fails and is not answered; setNoPhoto makes it valid with
		// answer "0", and a path gives "1".
		assertFalse(valid(photo, null) || photo.isAnswer());
		photo.setNoPhoto(true);
		assertTrue(photo.validateAnswer(c, "12", false) && photo.isAnswer());
		assertEquals("0", photo.getJsonAnswer().getString("answer"));
		photo.setNoPhoto(false);
		assertTrue(valid(photo, "/x.jpg"));
		assertEquals("1", photo.getJsonAnswer().getString("answer"));

		QuestionTT adv = q.get(12);
		// The advanced price question is read through setAnswer's four arguments: the fourth set
		// to true lets an empty price pass, and non-numeric text fails.
		assertFalse(adv.validateAnswer(c, "13", false)); // no answer at all
		assertFalse(valid(adv, "12"));
		adv.setAnswer("", false, null, false);
		assertFalse(adv.validateAnswer(c, "13", false));
		adv.setAnswer("", false, null, true);
		assertTrue(adv.validateAnswer(c, "13", false));
		adv.setAnswer("dwa", false, null, false);
		assertFalse(adv.validateAnswer(c, "13", false));
		adv.setAnswer("12,50", true, "tekst", false);
		assertTrue(adv.validateAnswer(c, "13", false));
		// The comma price is stored as "12.50"; the JSON answer is [price, second argument as 0 or
		// 1, text].
		assertEquals("[\"12.50\",1,\"tekst\"]", adv.getJsonAnswer().getJSONArray("answer").toString());
		adv.setAnswer("60", false, "", false);
		// With the flag true a failing check also shows a toast naming the question; 60 fails here
		// until a label photo is set.
		assertFalse(adv.validateAnswer(c, "13", true));
		assertEquals("Brak zdjęcia w pytaniu 13", ShadowToast.getTextOfLatestToast());
		adv.setAdvPriceImage("/etykieta.jpg");
		assertTrue(adv.validateAnswer(c, "13", false));
		// The label image path is carried inside getAnswer's JSON, while the empty text becomes
		// null in the JSON answer.
		assertEquals("/etykieta.jpg", new JSONObject(adv.getAnswer()).getString("image"));
		assertEquals("[\"60\",0,null]", adv.getJsonAnswer().getJSONArray("answer").toString());
		adv.setAnswer("", false, null, true);
		// An empty price given with the fourth argument true is sent as null.
		assertEquals("[null,0,null]", adv.getJsonAnswer().getJSONArray("answer").toString());
		QuestionTT noLimits = place(105).get(3);
		noLimits.setAnswer("99999", false, null, false);
		// Place 105's fourth question has no minimum, and 99999 passes.
		assertTrue(noLimits.validateAnswer(c, "04", false));
	}

	@Test
	public void buildsAnswersAndCachesThemPerJob() throws Exception {
		List<QuestionTT> q = place(101);
		QuestionTT multi = q.get(4);
		multi.setAnswerMulti(2, true);
		multi.setAnswerMulti(0, true);
		multi.setAnswerMulti(3, true);
		multi.setAnswerMulti(3, false);
		// Checked indices are joined sorted, whatever order they were checked in; unchecking 3
		// drops it, and the JSON answer lists them as numbers.
		assertEquals("0,2", multi.getAnswer());
		assertEquals("{\"id\":1005,\"answer\":[0,2]}", multi.getJsonAnswer().toString());
		q.get(5).setAnswer("2");
		// A type 6 answer is wrapped in an array, while the type 7 answer stays a plain string.
		assertEquals("{\"id\":1006,\"answer\":[2]}", q.get(5).getJsonAnswer().toString());
		q.get(6).setAnswer("5");
		assertEquals("{\"id\":1007,\"answer\":\"5\"}", q.get(6).getJsonAnswer().toString());
		q.get(1).setAnswer("tak");
		q.get(12).setAnswer("50", true, "x", false);
		q.get(12).setAdvPriceImage("/cena.jpg");
		// Each question saves under its job and question id, so the fresh copies below read these
		// values back.
		for (QuestionTT each : q) {
			each.saveAnswerToDbCache(c);
		}

		List<QuestionTT> again = place(101);
		// getAnswerFromCache returns the cached string and also restores the checked state.
		assertEquals("0,2", again.get(4).getAnswerFromCache(c));
		assertTrue(again.get(4).isElementAnswerMultiChecked(2) && !again.get(4).isElementAnswerMultiChecked(1));
		again.get(1).getAnswerFromCache(c);
		assertEquals("1", again.get(1).getAnswer());
		again.get(12).getAnswerFromCache(c);
		// The cached label image comes back too, which is why the restored price validates.
		assertEquals("/cena.jpg", again.get(12).getAdvPriceImage());
		assertTrue(again.get(12).validateAnswer(c, "13", false));
		again.get(5).getAnswerFromCache(c);
		assertEquals("2", again.get(5).getAnswer());
		// Cached without a label photo, an out-of-range price still asks for one.
		q.get(12).setAdvPriceImage(null);
		q.get(12).setAnswer("60", false, "", false);
		q.get(12).saveAnswerToDbCache(c);
		QuestionTT noPhoto = place(101).get(12);
		noPhoto.getAnswerFromCache(c);
		assertFalse(noPhoto.validateAnswer(c, "13", false));
		// Nothing cached: "" and the answer stays.
		assertEquals("", again.get(0).getAnswerFromCache(c));
		assertNull(again.get(0).getAnswer());
		// Another job's questions don't see these answers.
		QuestionTT other = new QuestionTT(new JSONObject("{\"id\":1006,\"type\":6}"), 1);
		assertEquals("", other.getAnswerFromCache(c));
	}

	@Test
	public void answerAndFileTablesKeepOneValuePerJobAndQuestion() {
		DatabaseHandler db = new DatabaseHandler(c);
		// The default is returned only when no row exists; a second set overwrites the first, and
		// a stored null reads back as "" rather than the default.
		assertEquals("brak", db.getAnswerValue(1, 2, "brak"));
		db.setAnswerValue(1, 2, "a");
		db.setAnswerValue(1, 2, "b");
		db.setAnswerValue(1, 3, null);
		db.setAnswerValue(2, 2, "c");
		assertEquals("b", db.getAnswerValue(1, 2, ""));
		assertEquals("", db.getAnswerValue(1, 3, "brak"));
		assertEquals("c", db.getAnswerValue(2, 2, ""));
		// A missing temp path reads "", and paths are kept per job and question just like answers.
		assertEquals("", db.getTmpFilePath(1, 2));
		db.setTmpFilePath(1, 2, "/a.jpg");
		db.setTmpFilePath(1, 2, "/b.jpg");
		db.setTmpFilePath(1, 4, "/c.jpg");
		assertEquals("/b.jpg", db.getTmpFilePath(1, 2));
		assertEquals("/c.jpg", db.getTmpFilePath(1, 4));
		assertEquals("", db.getTmpFilePath(2, 2));
		db.close();
	}

	private static void touch(View v, int action, float x) {
		// Down time 0 and a fixed y of 10; only x and the action vary between calls.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void pagerSwitchesScreensAndTellsItsListener() {
		HorizontalPager hp = new HorizontalPager(c);
		for (int i = 0; i < 3; i++) {
			hp.addView(new View(c));
		}
		hp.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		hp.layout(0, 0, 300, 200);
		List<Integer> told = new ArrayList<>();
		hp.setOnScreenSwitchListener(told::add);
		// Targets are clamped: 5 becomes the last screen, 2, scrolled to 2 × 300 = 600, and -1
		// becomes 0.
		hp.setCurrentScreen(5, true);
		assertEquals(2, hp.getCurrentScreen());
		assertEquals(600, hp.getScrollX());
		hp.setCurrentScreen(-1, false);
		assertEquals(0, hp.getCurrentScreen());
		// Only the first switch was reported; the jump back with false added nothing.
		assertEquals("[2]", told.toString());
		// A swipe to the left moves one screen on; a short one stays.
		touch(hp, MotionEvent.ACTION_DOWN, 250);
		touch(hp, MotionEvent.ACTION_MOVE, 100);
		// A drag from 250 to 40 moves one screen on, to scroll 300, while the 150 to 148 touch
		// moves 2 px and stays.
		touch(hp, MotionEvent.ACTION_UP, 40);
		touch(hp, MotionEvent.ACTION_DOWN, 150);
		touch(hp, MotionEvent.ACTION_UP, 148);
		assertEquals(1, hp.getCurrentScreen());
		assertEquals(300, hp.getScrollX());
		touch(hp, MotionEvent.ACTION_DOWN, 40);
		touch(hp, MotionEvent.ACTION_UP, 250);
		// A right swipe from 40 to 250 goes back to screen 0.
		assertEquals(0, hp.getCurrentScreen());
		hp.setScrollDisabled(true);
		touch(hp, MotionEvent.ACTION_DOWN, 250);
		touch(hp, MotionEvent.ACTION_UP, 40);
		// With scrolling disabled the same left swipe leaves the screen at 0 and adds nothing to
		// the listener's list.
		assertEquals(0, hp.getCurrentScreen());
		assertEquals("[2, 1, 0]", told.toString());
	}

	@Test
	public void imageToolResizesAndSavesPhotos() throws Exception {
		// Photos need mounted storage; the image folder is then made.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Removed storage reports no folder; mounted storage reports one and the image folder then
		// exists.
		assertFalse(ImageTool.isDirAvalieble());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(ImageTool.isDirAvalieble() && new File(SettingsApp.IMAGE_DIRECTORY).isDirectory());
		String path = ImageTool.getOutputMediaFileUri().getPath();
		assertEquals(SettingsApp.IMAGE_DIRECTORY, new File(path).getParent());
		// Two calls in a row return different paths, both inside the image folder.
		assertFalse(path.equals(ImageTool.getOutputMediaFileUri().getPath()));
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Scaled by powers of two while both sides stay at least the size asked.
		assertEquals(250, ImageTool.decodeResaizedFile(path, 200, 100).getWidth());
		assertEquals(500, ImageTool.decodeResaizedFile(path, 200, 300).getWidth());
		assertEquals(1000, ImageTool.decodeResaizedFile(path, 600, 600).getWidth());
		// Asked 200x200, a factor of 2 gives 500x300 and 4 would leave height 150, so the saved
		// file is 500 wide.
		ImageTool.saveNewPhoto(path, ImageTool.decodeResaizedFile(path, 200, 200));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		assertEquals(500, o.outWidth);
		byte[] saved = Files.readAllBytes(new File(path).toPath());
		// JPEG data starts with the bytes FF D8, so the second byte is D8.
		assertEquals((byte) 0xD8, saved[1]); // a JPEG
		// Saving a null bitmap leaves the file byte for byte as it was.
		ImageTool.saveNewPhoto(path, null);
		assertArrayEquals(saved, Files.readAllBytes(new File(path).toPath()));
	}
}
