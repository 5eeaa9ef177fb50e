/*
 * Drives the questionnaire on a simulated device that has mounted storage, a media provider and a
 * resolvable barcode scanner, logged in as Jan and located at LAT and LON. doJob books a place,
 * opens TaskInfoActivity and follows its "do" intent into JobsActivity, whose questions are pages
 * of a HorizontalPager or, in list mode, rows behind a ViewFlipper. Answers are entered into the
 * page views, judged by toasts when moving on, and kept in SettingsApp.tmpJobTT, so reopening the
 * same place restores them. Sending posts the answers and photo files to the stub server and moves
 * on to DoneJobActivity.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.soldanix.aplikacja.util.HorizontalPager;
import pl.soldanix.aplikacja.util.JsonDocumentProvider;
import pl.soldanix.aplikacja.util.SettingsApp;

/** The questionnaire from TaskInfoActivity's "do" button to DoneJobActivity. */
public class JobsActivityTest extends AppTest {
	/** Host quirk: a device's media provider answers the camera intent's scan of its output file. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Whatever the method, the argument is returned as a file URI under EXTRA_STREAM; the
		 * extras are ignored.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		/**
		 * Queries find nothing and writes change nothing.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void device() throws Exception {
		// A device with mounted storage, its media provider and a barcode scanner app.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering under MediaStore.AUTHORITY makes calls to the media provider reach Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// With this entry, a package-manager lookup for the SCAN action in the default category
		// finds one activity.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		// Every test starts logged in and located at the seed origin.
		logIn(JAN, JAN_PASSWORD);
		setLocation(LAT, LON);
	}

	/** Books the place (once) and opens JobsActivity through TaskInfoActivity's "do" button. */
	private static JobsActivity doJob(int place) throws Exception {
		JsonDocumentProvider.bookJob(place);
		TaskInfoActivity info = Robolectric.buildActivity(TaskInfoActivity.class,
				new Intent().putExtra("TASK_PLACE_ID", place)).setup().get();
		View doButton = info.findViewById(R.id.button_do_job);
		// The button becomes visible only after the task details have loaded in the background.
		waitUntil(() -> doButton.getVisibility() == View.VISIBLE);
		doButton.performClick();
		Intent next = shadowOf(info).getNextStartedActivity();
		assertEquals(JobsActivity.class.getName(), next.getComponent().getClassName());
		// JobsActivity is built from the started intent itself, so it gets the extras
		// TaskInfoActivity put there.
		return Robolectric.buildActivity(JobsActivity.class, next).setup().get();
	}

	private static HorizontalPager pager(Activity a) {
		return a.findViewById(R.id.horizontal_pager);
	}

	private static View page(Activity a, int i) {
		return pager(a).getChildAt(i);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling the main looper lets posted work such as screen switches and toasts run before
		// the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void moveTo(Activity a, int screen) {
		// Each click moves one screen when the current page's answer passes its check.
		while (pager(a).getCurrentScreen() < screen) {
			click(a, R.id.bttn_move_right);
		}
	}

	private static String toast(int id, String number) {
		// The question number comes in already as the test writes it, for example
		// toast(R.string.answer_error_empty, "02").
		return String.format(RuntimeEnvironment.getApplication().getString(id), number);
	}

	/** Plays the camera: writes a 4000x3000 JPEG where the intent says and returns RESULT_OK. */
	private static String takePhoto(Activity a, int page) throws Exception {
		page(a, page).findViewById(R.id.cameraBttn).performClick();
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The request code is the page index, which is how the result finds its page.
		assertEquals(page, camera.requestCode);
		String path = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		// The app chose a file in IMAGE_DIRECTORY as the camera's output.
		assertEquals(SettingsApp.IMAGE_DIRECTORY, new File(path).getParent());
		Bitmap photo = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(path)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		// The result carries no data, so the app must read the photo from the output path it
		// chose.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The 2000x1500 copy is saved first, then its 500x375 thumbnail shows.
		ImageView thumb = page(a, page).findViewById(R.id.img_prev);
		waitUntil(() -> thumb.getDrawable() != null && thumb.getDrawable().getIntrinsicWidth() == 500);
		BitmapFactory.Options saved = new BitmapFactory.Options();
		saved.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, saved);
		// A width of 2000 shows that the 4000-wide photo was replaced on disk by its resized copy.
		assertEquals(2000, saved.outWidth);
		return path;
	}

	/** Plays the scanner app: the scan intent's result carries the code. */
	private static void scan(Activity a, int page, String code) {
		page(a, page).findViewById(R.id.qr_bttn).performClick();
		IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		// The code travels in the SCAN_RESULT extra and shows as the page's answer at once,
		// without waiting.
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		assertEquals(code, ((TextView) page(a, page).findViewById(R.id.txt_answer)).getText().toString());
	}

	@Test
	public void pagerBuildsEveryTypeValidatesAndCachesAnswers() throws Exception {
		JobsActivity a = doJob(101);
		// The soft keyboard shrinks the screen: the header stays hidden through later passes at
		// that height and shows again once the screen grows back.
		View jobs = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// The header is checked after measure and before layout, the state each 400-high pass
		// leaves.
		for (int h : new int[] {800, 400, 400, 800}) {
			jobs.requestLayout();
			jobs.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			if (h == 400) {
				assertEquals(View.GONE, a.findViewById(R.id.header_layout).getVisibility());
			}
			jobs.layout(0, 0, 480, h);
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.header_layout).getVisibility());
		HorizontalPager hp = pager(a);
		// Place 101 has 13 question pages plus a final page holding the create button.
		assertEquals(14, hp.getChildCount());
		for (int i = 0; i < 13; i++) {
			ArrayList<View> title = new ArrayList<>();
			// Page i shows its question's name exactly once, so pages follow questionsList in
			// order.
			page(a, i).findViewsWithText(title, SettingsApp.tmpJobTT.questionsList.get(i).getName(), View.FIND_VIEWS_WITH_TEXT);
			assertEquals(1, title.size());
		}
		assertTrue(page(a, 13).findViewById(R.id.buttonCreate) != null);
		((EditText) page(a, 0).findViewById(R.id.editText)).setText("Ola");
		click(a, R.id.bttn_move_right);
		click(a, R.id.bttn_move_right);
		// The spinner on question 02 still holds its default, which counts as no answer.
		assertEquals(toast(R.string.answer_error_empty, "02"), ShadowToast.getTextOfLatestToast());
		click(a, R.id.bttn_back_screen);
		assertEquals(1, hp.getCurrentScreen());
		((Spinner) page(a, 1).findViewById(R.id.mySpinner)).setSelection(2);
		click(a, R.id.bttn_move_right);
		((EditText) page(a, 2).findViewById(R.id.editText)).setText("51");
		click(a, R.id.bttn_move_right);
		assertEquals(toast(R.string.answer_error_out_of_limit, "03"), ShadowToast.getTextOfLatestToast());
		assertEquals("04", ((TextView) a.findViewById(R.id.currentTask)).getText().toString());
		click(a, R.id.bttn_back_screen);
		((EditText) page(a, 2).findViewById(R.id.editText)).setText("12");
		click(a, R.id.bttn_move_right);
		((EditText) page(a, 3).findViewById(R.id.editText)).setText("abc");
		click(a, R.id.bttn_move_right);
		assertEquals(toast(R.string.answer_error_wrong_format, "04"), ShadowToast.getTextOfLatestToast());
		click(a, R.id.bttn_back_screen);
		((EditText) page(a, 3).findViewById(R.id.editText)).setText("12.99");
		((CheckBox) page(a, 4).findViewById(1000)).setChecked(true);
		((CheckBox) page(a, 4).findViewById(1002)).setChecked(true);
		((RadioButton) page(a, 5).findViewById(1001)).setChecked(true);
		((RadioButton) page(a, 6).findViewById(1003)).setChecked(true);
		((RadioButton) page(a, 8).findViewById(1010)).setChecked(true);
		moveTo(a, 9);
		// The advanced price asks for a label photo only while the price is out of range.
		View labelCamera = page(a, 12).findViewById(R.id.cameraBttn);
		assertEquals(View.GONE, labelCamera.getVisibility());
		EditText price = page(a, 12).findViewById(R.id.editText);
		// 50 is out of range and shows the label camera; 20 is in range and hides it again.
		price.setText("50");
		assertEquals(View.VISIBLE, labelCamera.getVisibility());
		price.setText("20");
		assertEquals(View.GONE, labelCamera.getVisibility());
		((CheckBox) page(a, 12).findViewById(R.id.checkbox_discount)).setChecked(true);
		((EditText) page(a, 12).findViewById(R.id.openText)).setText("promocja");
		moveTo(a, 13);
		// On the last page the right button is invisible and still keeps its space.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.bttn_move_right).getVisibility());
		// Closing leaves the answers in tmpJobTT, so reopening place 101 brings them back.
		click(a, R.id.bttn_close);
		assertTrue(a.isFinishing());

		JobsActivity b = doJob(101);
		assertEquals("Ola", ((EditText) page(b, 0).findViewById(R.id.editText)).getText().toString());
		assertEquals(2, ((Spinner) page(b, 1).findViewById(R.id.mySpinner)).getSelectedItemPosition());
		assertEquals("12", ((EditText) page(b, 2).findViewById(R.id.editText)).getText().toString());
		assertEquals("12.99", ((EditText) page(b, 3).findViewById(R.id.editText)).getText().toString());
		assertTrue(((CheckBox) page(b, 4).findViewById(1002)).isChecked());
		// Box 1002 comes back checked while 1001, never touched, stays unchecked.
		assertFalse(((CheckBox) page(b, 4).findViewById(1001)).isChecked());
		assertTrue(((RadioButton) page(b, 5).findViewById(1001)).isChecked());
		assertTrue(((RadioButton) page(b, 6).findViewById(1003)).isChecked());
		assertTrue(((RadioButton) page(b, 8).findViewById(1010)).isChecked());
		assertEquals("20", ((EditText) page(b, 12).findViewById(R.id.editText)).getText().toString());
		assertTrue(((CheckBox) page(b, 12).findViewById(R.id.checkbox_discount)).isChecked());
		assertEquals("promocja", ((EditText) page(b, 12).findViewById(R.id.openText)).getText().toString());
		// Text and number answers are strings, multiple choice gives index arrays, and the price
		// question gives [price, discount flag, note].
		assertEquals("[\"12\",\"12.99\",[0,2],[1],\"4\",\"10\",[\"20\",1,\"promocja\"]]", answers(b, 2, 3, 4, 5, 6, 8, 12));
	}

	private static String answers(JobsActivity a, int... questions) throws Exception {
		JSONArray out = new JSONArray();
		for (int q : questions) {
			out.put(SettingsApp.tmpJobTT.questionsList.get(q).getJsonAnswer().get("answer"));
		}
		return out.toString();
	}

	private static LinearLayout row(Activity a, int i) {
		return (LinearLayout) ((LinearLayout) a.findViewById(R.id.jobListItems)).getChildAt(i);
	}

	private static boolean checked(Activity a, int i) {
		// The third child of a row is its check icon, recognised by the icon_check_true resource
		// it was made from.
		return shadowOf(((ImageView) row(a, i).getChildAt(2)).getDrawable()).getCreatedFromResId() == R.drawable.icon_check_true;
	}

	private static void openRow(Activity a, int i) throws Exception {
		ShadowToast.reset();
		row(a, i).performClick();
		// A row click flips to the pager (flipper child 1) and scrolls to the row's screen; the
		// label is the zero-padded 1-based number, e.g. row 2 shows "03".
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.screenFlipper)).getDisplayedChild());
		waitUntil(() -> pager(a).getCurrentScreen() == i);
		assertEquals("0" + (i + 1), ((TextView) a.findViewById(R.id.currentTask)).getText().toString());
		// Opening a row judges no other question.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** Place 102 in question-list mode, answered row by row; returns the activity on the list. */
	private static JobsActivity answerList(boolean withPhoto) throws Exception {
		JobsActivity a = doJob(102);
		assertEquals(0, ((ViewFlipper) a.findViewById(R.id.screenFlipper)).getDisplayedChild());
		assertEquals("03", ((TextView) row(a, 2).getChildAt(0)).getText().toString());
		assertEquals("Ile osób stało w kolejce?", ((TextView) row(a, 2).getChildAt(1)).getText().toString());
		// Send stays disabled until every row is answered.
		assertFalse(a.findViewById(R.id.jobListDoJob).isEnabled());
		openRow(a, 2);
		((RadioButton) page(a, 2).findViewById(1002)).setChecked(true);
		// The back button in the pager returns to the list, where the answered row now has a
		// check.
		click(a, R.id.bttn_back_screen);
		assertEquals(0, ((ViewFlipper) a.findViewById(R.id.screenFlipper)).getDisplayedChild());
		assertTrue(checked(a, 2));
		assertFalse(checked(a, 0));
		openRow(a, 0);
		((EditText) page(a, 0).findViewById(R.id.editText)).setText("Dzień dobry");
		// The system back key does the same as the back button here.
		a.onBackPressed();
		openRow(a, 1);
		((Spinner) page(a, 1).findViewById(R.id.mySpinner)).setSelection(1);
		// Idling lets the spinner's selection listener run before leaving the page.
		shadowOf(Looper.getMainLooper()).idle();
		a.onBackPressed();
		// Still disabled, since the photo question in row 3 is unanswered.
		assertFalse(a.findViewById(R.id.jobListDoJob).isEnabled());
		openRow(a, 3);
		if (withPhoto) {
			takePhoto(a, 3);
		} else {
			// Not mandatory here: "I can't take a photo" answers it.
			((CheckBox) page(a, 3).findViewById(102400)).setChecked(true);
		}
		a.onBackPressed();
		assertTrue(checked(a, 3));
		// With all four rows checked, send becomes enabled.
		assertTrue(a.findViewById(R.id.jobListDoJob).isEnabled());
		return a;
	}

	@Test
	public void listModeChecksRowsAndEnablesSendWhenAllPass() throws Exception {
		// Closing from the list view keeps the cached answers as well.
		answerList(false).findViewById(R.id.bttn_close).performClick();
		// Reopened, the cached answers come back with their check marks (the photo one was "no photo").
		JobsActivity b = doJob(102);
		assertTrue(checked(b, 0));
		assertTrue(checked(b, 2));
		assertTrue(checked(b, 1));
		assertEquals("Dzień dobry", ((EditText) page(b, 0).findViewById(R.id.editText)).getText().toString());
	}

	@Test
	public void photoAnswersAreResizedSavedAndShown() throws Exception {
		JobsActivity a = doJob(101);
		moveTo(a, 11);
		// The photo is mandatory here: no "I can't take a photo".
		assertEquals(View.GONE, page(a, 11).findViewById(101200).getVisibility());
		String path = takePhoto(a, 11);
		// The answer holds the file path, while the JSON sent for it carries "1" in place of the
		// photo.
		assertEquals(path, SettingsApp.tmpJobTT.questionsList.get(11).getAnswer());
		assertEquals("1", SettingsApp.tmpJobTT.questionsList.get(11).getJsonAnswer().getString("answer"));
		// An out-of-range price can't be left without its label photo.
		((EditText) page(a, 12).findViewById(R.id.editText)).setText("45");
		moveTo(a, 12);
		click(a, R.id.bttn_move_right);
		assertEquals(a.getString(R.string.answer_error_no_price_image), ShadowToast.getTextOfLatestToast());
		String label = takePhoto(a, 12);
		// The failed check left the pager on question 12.
		assertEquals(12, pager(a).getCurrentScreen());
		ShadowToast.reset();
		click(a, R.id.bttn_move_right);
		assertNull(ShadowToast.getTextOfLatestToast());
		// The price answer is a JSON object whose image field is the label photo's path.
		assertEquals(label, new JSONObject(SettingsApp.tmpJobTT.questionsList.get(12).getAnswer()).getString("image"));
	}

	@Test
	public void scannedCodesBecomeAnswersAndAreChecked() throws Exception {
		JobsActivity a = doJob(101);
		moveTo(a, 9);
		// The first code fails question 10's check; after the QR code on page 10, the code
		// 5900000000007 on page 9 passes.
		scan(a, 9, "4006381333931");
		click(a, R.id.bttn_move_right);
		assertEquals(toast(R.string.answer_error_wrong_ean_qr, "10"), ShadowToast.getTextOfLatestToast());
		scan(a, 10, "TT-101-QR");
		click(a, R.id.bttn_back_screen);
		scan(a, 9, "5900000000007");
		ShadowToast.reset();
		moveTo(a, 11);
		assertNull(ShadowToast.getTextOfLatestToast());
		// Both scanned answers are stored as plain strings.
		assertEquals("[\"5900000000007\",\"TT-101-QR\"]", answers(a, 9, 10));
	}

	@Test
	public void sendNeedsEveryAnswerThenFinishesTheJobWithItsPhotos() throws Exception {
		// Place 105 is left with an answer missing, so create refuses with a toast, the activity
		// stays open and the server records no finished job.
		JobsActivity partial = doJob(105);
		moveTo(partial, 4);
		click(partial, R.id.buttonCreate);
		assertEquals("Brakuje jakiś odpowiedzi!", ShadowToast.getTextOfLatestToast());
		assertFalse(partial.isFinishing());
		assertTrue(server.finishedJobs().isEmpty());

		JobsActivity a = answerList(true);
		String photo = SettingsApp.tmpJobTT.questionsList.get(3).getAnswer();
		click(a, R.id.jobListDoJob);
		waitUntil(() -> a.isFinishing());
		assertEquals(DoneJobActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Answers are keyed by question id: the text, the spinner's "1", the radio's [2] and "1"
		// for the photo, whose file is posted as file_1024 byte for byte.
		assertEquals("[{\"id\":1021,\"answer\":\"Dzień dobry\"},{\"id\":1022,\"answer\":\"1\"},{\"id\":1023,\"answer\":[2]},"
				+ "{\"id\":1024,\"answer\":\"1\"}]", server.finishedJobs().get(0).answers.toString());
		assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), server.finishedJobs().get(0).files.get("file_1024"));
		// Afterwards the stub server lists place 102 in the getTasks(2) answer.
		assertTrue(JsonDocumentProvider.getTasks(2).contains("\"agent_task_place_id\":102"));
	}

	@Test
	public void doneJobReturnsToTabStart() {
		// Both the OK button and the splash image finish the screen and open TabStart.
		for (int id : new int[] {R.id.bttn_ok, R.id.splashImageView}) {
			DoneJobActivity done = Robolectric.setupActivity(DoneJobActivity.class);
			done.findViewById(id).performClick();
			Intent next = shadowOf(done).getNextStartedActivity();
			assertEquals(TabStart.class.getName(), next.getComponent().getClassName());
			assertTrue(done.isFinishing());
		}
	}
}
