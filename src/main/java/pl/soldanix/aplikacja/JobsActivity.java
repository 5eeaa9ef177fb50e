/*
 * Runs one job's questionnaire. The job arrives serialized in the launching intent and is kept in
 * SettingsApp.tmpJobTT. Each question gets one page in a HorizontalPager, followed by a summary
 * page with a send button, so a page index equals the question's index in tasksList. Widget
 * listeners write answers straight into the QuestionTT objects, which are cached to the database
 * when pages switch or the checklist refreshes. Camera and scanner results return through
 * onActivityResult, keyed by that same index. For list-mode jobs, a ViewFlipper first shows a
 * checklist that opens single pages. SendAnswer uploads everything and opens DoneJobActivity on
 * success.
 */
package pl.soldanix.aplikacja;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.soldanix.aplikacja.util.BitmapWorkerTask;
import pl.soldanix.aplikacja.util.DatabaseHandler;
import pl.soldanix.aplikacja.util.HorizontalPager;
import pl.soldanix.aplikacja.util.ImageTool;
import pl.soldanix.aplikacja.util.JobTT;
import pl.soldanix.aplikacja.util.JobsLinearLayout;
import pl.soldanix.aplikacja.util.JsonDocumentProvider;
import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.Misc;
import pl.soldanix.aplikacja.util.QrIntentIntegrator;
import pl.soldanix.aplikacja.util.QuestionTT;
import pl.soldanix.aplikacja.util.SettingsApp;

/**
 * The activity handles its own help-button clicks and also acts as the LocationClient's connection
 * callbacks, failure listener and location listener, so no separate listener objects are created.
 */
public class JobsActivity extends StandardActivity implements OnClickListener, LocationListener,
		OnConnectionFailedListener, ConnectionCallbacks {
	/**
	 * Indexes of screenFlipper's children. FLIP_LIST is the checklist shown for list-mode jobs,
	 * and FLIP_QUESTION is the pager holding the question pages.
	 */
	private static final int FLIP_LIST = 0;
	private static final int FLIP_QUESTION = 1;
	/**
	 * Bound in pixels for both width and height, passed to ImageTool.decodeResaizedFile when a
	 * cached example picture is shown.
	 */
	public static final int IMAGE_CACHE_SIZE_PX = 200;
	private HorizontalPager hp;
	private JobsLinearLayout layout;
	/**
	 * Question order defines page order. Index i here is pager child i and also the request code
	 * used for that question's camera or scanner launch, so the two lists must stay aligned.
	 */
	private ArrayList<QuestionTT> tasksList = new ArrayList<QuestionTT>();
	private TextView currentTask;
	private ImageButton bttnMoveRight;
	private ImageButton bttnMoveBack;
	private ImageButton bttnClose;
	/**
	 * Mirrors the pager's page. It is updated on switches, checklist taps and the first-focus
	 * restore, and read by the buttons, the help handler and CheckPager.
	 */
	private int currentScreen;
	private SeekBar seekBar;
	/**
	 * Page read from the database on first focus. A value above zero reopens the page the user was
	 * on when a photo was taken.
	 */
	private int screenToSwitch = 0;
	/**
	 * Stays true until a saved page above zero has been applied in onWindowFocusChanged.
	 */
	private boolean isFristFocus;
	/**
	 * Output URI of the latest camera launch. Its path is also written to the database, and
	 * onActivityResult reads it back from there.
	 */
	private Uri fileUri;
	private ViewFlipper screenFlipper;
	/**
	 * Offset added to an option's index to form the ids of generated radio buttons and checkboxes.
	 * Option 0 gets 1000 and option 2 gets 1002, and the listeners subtract it to recover the
	 * index.
	 */
	private static final int VIEW_INDEX_START = 1000;
	/**
	 * High-accuracy updates at the regular interval. The fastest interval of 16 ms lets the client
	 * accept fixes much sooner whenever they are available.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000) // 5 seconds
			.setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	/**
	 * Created lazily in onResume, connected on every resume and disconnected in onPause.
	 */
	private LocationClient mLocationClient;

	/**
	 * Builds the whole UI up front. The job is taken from the TASK_DATA extra, loadTaskViews adds
	 * all question pages plus the summary page, and then the navigation listeners and the optional
	 * checklist are set up. Without extras it only logs, so no pages or listeners are created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pager, buttons, flipper and seek bar looked up below live inside this custom content
		// view. hideKeyboard also uses its window token.
		layout = new JobsLinearLayout(this);
		setContentView(layout);
		DEBUGTAG = "JobsActivity";
		LogTT.d(DEBUGTAG, "onCreate");

		hp = (HorizontalPager) findViewById(R.id.horizontal_pager);
		currentTask = (TextView) findViewById(R.id.currentTask);
		bttnMoveRight = (ImageButton) findViewById(R.id.bttn_move_right);
		bttnMoveBack = (ImageButton) findViewById(R.id.bttn_back_screen);
		bttnClose = (ImageButton) findViewById(R.id.bttn_close);
		screenFlipper = (ViewFlipper) findViewById(R.id.screenFlipper);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		currentScreen = 0;
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			LogTT.e(DEBUGTAG, "Empty extras");
		} else {
			// Stored statically so the back handlers, the checklist mode test and SendAnswer can
			// all read the job.
			SettingsApp.tmpJobTT = (JobTT) extras.getSerializable("TASK_DATA");
			if (SettingsApp.tmpJobTT != null && SettingsApp.tmpJobTT.questionsList.size() > 0) {
				// The copy holds the same QuestionTT objects, so answers set through tasksList are
				// also visible through tmpJobTT.questionsList.
				tasksList = new ArrayList<QuestionTT>(SettingsApp.tmpJobTT.questionsList);
			} else {
				Toast.makeText(this, "Brak pytań!!!", Toast.LENGTH_SHORT).show();
				// finish() only requests closing, so the code below still runs, with tasksList
				// left empty.
				finish();
			}
			loadTaskViews(tasksList);

			// Fires once the pager lands on a page. If the advanced-price check fails, only a
			// toast is shown and none of the updates below happen. Otherwise the question just
			// before the new page (index screen - 1) is validated with its two-digit number and
			// cached. The counter then shows the 1-based number, so screen 2 displays "03".
			hp.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
				@Override
				public void onScreenSwitched(int screen) {
					logD("onScreenSwitched screen: " + screen);
					if (!validateAdvancedOnScreenSwitch()) {
						Toast.makeText(getApplicationContext(), getString(R.string.answer_error_no_price_image),
								Toast.LENGTH_LONG).show();
					} else {
						// Screen 0 has no question before it. From screen 3, for example, the
						// question at index 2 is validated.
						if (screen > 0) {
							tasksList.get(screen - 1).validateAnswer(JobsActivity.this, pad(screen), true);
							tasksList.get(screen - 1).saveAnswerToDbCache(JobsActivity.this);
						}
						currentTask.setText(pad(screen + 1));
						currentScreen = screen;
						seekBar.setProgress(seekBarPosition(currentScreen));
						// The last child is the summary page. With 4 questions there are 5
						// children, so reaching screen 4 hides the forward button.
						if (screen + 1 == hp.getChildCount()) {
							bttnMoveRight.setVisibility(View.INVISIBLE);
						} else {
							if (bttnMoveRight.getVisibility() == View.INVISIBLE)
								bttnMoveRight.setVisibility(View.VISIBLE);
						}
						// Closes any soft keyboard left open by a text field on the previous page.
						hideKeyboard();
					}
				}
			});

			bttnMoveRight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Forward moves are blocked by the same advanced-price check as swipes and the
					// back button.
					if (!validateAdvancedOnScreenSwitch()) {
						Toast.makeText(getApplicationContext(), getString(R.string.answer_error_no_price_image),
								Toast.LENGTH_LONG).show();
					} else {
						if (bttnMoveRight.getVisibility() == View.VISIBLE) {
							hp.setCurrentScreen((currentScreen + 1), true);
						}
					}

				}
			});

			// Consuming every touch makes the seek bar a read-only progress display, moved only by
			// seekBarPosition.
			seekBar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			bttnMoveBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back is also guarded by the price-photo check. In list mode it returns to
					// the checklist after refreshing the ticks. In pager mode it steps one page
					// back, or finishes on the first page.
					logD("onClick bttnMoveBack currentScreen: " + currentScreen);
					if (!validateAdvancedOnScreenSwitch()) {
						Toast.makeText(getApplicationContext(), getString(R.string.answer_error_no_price_image),
								Toast.LENGTH_LONG).show();
					} else {
						if (SettingsApp.tmpJobTT.isUseQuestionList()) {
							updateJobListItemsCheck();
							screenFlipper.setDisplayedChild(FLIP_LIST);
						} else {
							if (currentScreen == 0) {
								finish();
							} else {
								hp.setCurrentScreen((currentScreen - 1), true);
							}
						}
					}
					// If current screen == 0 user click close
				}
			});

			bttnClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes without running the validation or caching steps that the other
					// navigation paths perform.
					logD("onClick bttnClose");
					finish();
				}
			});
			ImageButton bttnImageHelp = (ImageButton) findViewById(R.id.button_help);
			// Routed to this activity's onClick, which shows the help dialog.
			bttnImageHelp.setOnClickListener(this);
			bttnImageHelp.setBackgroundColor(Color.TRANSPARENT);
			// Set only when extras exist, so the page restore in onWindowFocusChanged runs only
			// for a loaded job.
			isFristFocus = true;

			// In list mode, swiping, the forward button and the seek bar are all disabled. Pages
			// are then reached only from checklist rows through onJobListItemClick, and the send
			// button starts disabled.
			if (SettingsApp.tmpJobTT.isUseQuestionList()) {
				findViewById(R.id.jobListDoJob).setOnClickListener(buttonCreateListener);
				findViewById(R.id.jobListDoJob).setEnabled(false);
				hp.setScrollDisabled(true);
				bttnMoveRight.setVisibility(View.GONE);
				seekBar.setVisibility(View.GONE);
				findViewById(R.id.seekBarLayout).setVisibility(View.GONE);
				LayoutInflater inflater = LayoutInflater.from(this);
				LinearLayout jobListItems = (LinearLayout) findViewById(R.id.jobListItems);
				int number = 1;
				boolean allOk = true;
				for (QuestionTT q : tasksList) {
					// Row layout order matters: child 0 is the number, child 1 the name and child
					// 2 the tick image. Rows are added in tasksList order, so row index equals
					// question index, which updateJobListItemsCheck and onJobListItemClick depend
					// on.
					LinearLayout ql = (LinearLayout) inflater.inflate(R.layout.job_list_item, null);
					((TextView) ql.getChildAt(0)).setText(pad(number));
					((TextView) ql.getChildAt(1)).setText(q.getName());
					// Here validation runs with false as its last argument, unlike the true passed
					// on page switches. Only passing questions get the tick.
					if (q.validateAnswer(this, pad(number), false)) {
						((ImageView) ql.getChildAt(2)).setImageResource(R.drawable.icon_check_true);
					} else {
						allOk = false;
					}
					jobListItems.addView(ql);
					number++;
				}
				// The send button is enabled and turned green only when every question validated,
				// and the info text is then hidden.
				if (allOk) {
					findViewById(R.id.jobListDoJob).setEnabled(true);
					findViewById(R.id.jobListDoJob).setBackgroundResource(R.drawable.bttn_green_normal);
					findViewById(R.id.jobListDoInfo).setVisibility(View.GONE);
				}
				screenFlipper.setDisplayedChild(FLIP_LIST);
			} else {
				screenFlipper.setDisplayedChild(FLIP_QUESTION);
			}
		}
	}

	/**
	 * Shared by the checklist send button and the summary page's button. It requires isAnswer on
	 * every question, sets the two refresh flags before the upload starts (even if the upload
	 * later fails), and then runs SendAnswer.
	 */
	private View.OnClickListener buttonCreateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (areEveryJobsDone()) {
				SettingsApp.refreshTasksListVerify = true;
				SettingsApp.refreshTasksListReserved = true;
				new SendAnswer().execute();
			} else {
				Toast.makeText(JobsActivity.this, "Brakuje jakiś odpowiedzi!", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * The tapped row's position in its parent gives the question index. While the pager has not
	 * been laid out, its width is 0, so the jump is deferred to CheckPager, which waits for a
	 * positive width. The counter is updated right away in both cases.
	 */
	public void onJobListItemClick(View view) {
		screenFlipper.setDisplayedChild(FLIP_QUESTION);
		int questionNumber = ((LinearLayout) view.getParent()).indexOfChild(view);
		currentScreen = questionNumber;
		if (hp.getWidth() == 0) {
			new CheckPager().execute();
		} else {
			hp.setCurrentScreen(currentScreen, false);
		}
		currentTask.setText(pad(questionNumber + 1));
	}

	/**
	 * Caches every answer, re-validates it and sets the row's tick to true or false. The send
	 * button and info text follow the combined result, so a single failing question disables
	 * sending again.
	 */
	private void updateJobListItemsCheck() {
		LinearLayout jobListItems = (LinearLayout) findViewById(R.id.jobListItems);
		int number = 1;
		boolean allOk = true;
		for (QuestionTT q : tasksList) {
			q.saveAnswerToDbCache(JobsActivity.this);
			ImageView checkImage = (ImageView) (((LinearLayout) jobListItems.getChildAt(number - 1)).getChildAt(2));
			if (q.validateAnswer(this, pad(number), false)) {
				checkImage.setImageResource(R.drawable.icon_check_true);
			} else {
				checkImage.setImageResource(R.drawable.icon_check_false);
				allOk = false;
			}
			number++;
		}
		if (allOk) {
			findViewById(R.id.jobListDoJob).setEnabled(true);
			findViewById(R.id.jobListDoJob).setBackgroundResource(R.drawable.bttn_green_normal);
			findViewById(R.id.jobListDoInfo).setVisibility(View.GONE);
		} else {
			findViewById(R.id.jobListDoJob).setEnabled(false);
			findViewById(R.id.jobListDoJob).setBackgroundResource(R.drawable.bttn_gray);
			findViewById(R.id.jobListDoInfo).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * The first fix is copied into a new Location. Later fixes overwrite that same object with
	 * set(), so anything holding SettingsApp.location sees the newest values.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (SettingsApp.location == null) {
			SettingsApp.location = new Location(location);
		} else {
			SettingsApp.location.set(location);
		}
	}

	/**
	 * Each handled type adds exactly one pager child, in list order, and the summary page is
	 * appended last. A type reaching the default branch only logs and adds no page. If the
	 * advanced-price builder throws before its addView, that question also gets no page.
	 */
	private void loadTaskViews(ArrayList<QuestionTT> queryList) {
		for (int i = 0; i < queryList.size(); i++) {
			switch (queryList.get(i).getType()) {
			case QuestionTT.TYPE_IMAGE:
				loadCameraTypeTask(queryList.get(i), i);
				break;
			case QuestionTT.TYPE_QR:
			case QuestionTT.TYPE_EAN:
				loadQrEanTypeTask(queryList.get(i), i);
				break;
			case QuestionTT.TYPE_TEXT:
				loadTextTypeTask(queryList.get(i));
				break;
			case QuestionTT.TYPE_PRICE:
				loadPriceTypeTask(queryList.get(i));
				break;
			case QuestionTT.TYPE_PRICE_ADVANCED:
				try {
					loadAdvancedPriceTypeTask(queryList.get(i), i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case QuestionTT.TYPE_YES_NO:
				loadYesNoTypeTasl(queryList.get(i));
				break;
			case QuestionTT.TYPE_COUNT:
				loadCoutTypeTask(queryList.get(i));
				break;
			case QuestionTT.TYPE_MULTI_SELECT:
				loadCheck01TypeTask(queryList.get(i));
				break;
			case QuestionTT.TYPE_SELECT:
			case QuestionTT.TYPE_RANGE_5:
			case QuestionTT.TYPE_RANGE_7:
			case QuestionTT.TYPE_RANGE_10:
				loadRadio01TypeTask(queryList.get(i));
				break;
			default:
				logE(new RuntimeException("Nieobsługiwany typ pytania: " + queryList.get(i).getType()));
			}
		}
		loadSummaryView();
	}

	/**
	 * Prefills the field from the database cache and mirrors every edit into task.setAnswer. Every
	 * text page is inflated from the same layout, so all its EditTexts share one id. Disabling
	 * saved state stops Android from restoring one page's text into another over the cached value.
	 */
	private void loadTextTypeTask(final QuestionTT task) {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.query_textedit_layout, null);
		TextView name = ((TextView) layout.findViewById(R.id.txt_title));
		name.setText(task.getName());
		((TextView) layout.findViewById(R.id.txt_hint)).setText(task.getHint());
		EditText editText = ((EditText) layout.findViewById(R.id.editText));
		editText.bringToFront();
		editText.setSaveEnabled(false);
		editText.setText(task.getAnswerFromCache(this));
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				task.setAnswer(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		ImageView imageView = (ImageView) layout.findViewById(R.id.img_prev);
		// The example picture is only requested for questions with a positive file id and a
		// preview view in the layout.
		if (task.getFileId() > 0 && imageView != null) {
			imageView.setVisibility(View.VISIBLE);
			loadExampleImageForQuestion(imageView, task.getFileId(), task.getId());
		}
		hp.addView(layout);
	}

	/**
	 * If the cache file exists, the picture is decoded down to IMAGE_CACHE_SIZE_PX and shown at
	 * once. Otherwise the cache directory is created, the view is tagged "Image" plus the question
	 * id (for example "Image42"), and GetPhotoFromWeb downloads the file and later finds the view
	 * by that tag.
	 */
	private void loadExampleImageForQuestion(View v, int pictureId, int questionId) {
		if (Misc.fileExist(Misc.prepareExampleImgCacheFullPath(pictureId))) {
			LogTT.v(DEBUGTAG, "Image: " + pictureId + " from cache: " + Misc.prepareExampleImgCacheFullPath(pictureId));
			((ImageView) v).setImageBitmap(ImageTool.decodeResaizedFile(
					Misc.prepareExampleImgCacheFullPath(pictureId), IMAGE_CACHE_SIZE_PX, IMAGE_CACHE_SIZE_PX));
			v.setVisibility(View.VISIBLE);
		} else {
			LogTT.v(DEBUGTAG, "Image: " + pictureId + " from url ");
			File outFile = new File(Misc.prepareExampleImgCacheFullPath(pictureId));
			Misc.createDirIfNotExist(outFile.getParent());
			v.setTag("Image" + questionId);
			new GetPhotoFromWeb().execute(pictureId, questionId);
		}
	}

	/**
	 * Maps the cached answer to a radio id. Range-5 and range-7 answers are 1-based, while select
	 * and range-10 answers are 0-based. A range-5 answer "3" checks id 1000 + 3 - 1 = 1002 (the
	 * third button), and a select answer "3" checks 1003 (the fourth). The listener applies the
	 * reverse mapping.
	 */
	private void loadRadio01TypeTask(final QuestionTT taskQuestion) {
		RelativeLayout newLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.query_radio_layout, null);
		TextView name = ((TextView) newLayout.findViewById(R.id.txt_title));
		name.setText(taskQuestion.getName());
		((TextView) newLayout.findViewById(R.id.txt_hint)).setText(taskQuestion.getHint());
		if (createRadioButton(newLayout, taskQuestion.getOptions(), taskQuestion.getId())) {
			// Found by the question id, because createRadioButton gives the group that id.
			RadioGroup rg = ((RadioGroup) newLayout.findViewById(taskQuestion.getId()));
			String tmpAnswer = taskQuestion.getAnswerFromCache(this);
			if (tmpAnswer != null && tmpAnswer.length() > 0) {
				switch (taskQuestion.getType()) {
				case QuestionTT.TYPE_RANGE_5:
				case QuestionTT.TYPE_RANGE_7:
					rg.check(Integer.parseInt(tmpAnswer) + VIEW_INDEX_START - 1);
					break;
				default:
					rg.check(Integer.parseInt(tmpAnswer) + VIEW_INDEX_START);
					break;
				}

			}
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					LogTT.v(DEBUGTAG, "RadioGroup onCheckedChanged: " + checkedId);
					switch (taskQuestion.getType()) {
					case QuestionTT.TYPE_RANGE_5:
					case QuestionTT.TYPE_RANGE_7:
						taskQuestion.setAnswer(Integer.toString(checkedId - VIEW_INDEX_START + 1));
						break;
					default:
						taskQuestion.setAnswer(Integer.toString(checkedId - VIEW_INDEX_START));
						break;
					}
				}
			});
		}
		ImageView imageView = (ImageView) newLayout.findViewById(R.id.img_prev);
		if (taskQuestion.getFileId() > 0 && imageView != null) {
			imageView.setVisibility(View.VISIBLE);
			loadExampleImageForQuestion(imageView, taskQuestion.getFileId(), taskQuestion.getId());
		}
		hp.addView(newLayout);
	}

	private void loadCheck01TypeTask(final QuestionTT taskQuestion) {
		RelativeLayout newLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.query_check_layout, null);
		TextView name = ((TextView) newLayout.findViewById(R.id.txt_title));
		name.setText(taskQuestion.getName());
		((TextView) newLayout.findViewById(R.id.txt_hint)).setText(taskQuestion.getHint());
		// Called before createCheckButton reads each box's checked state from the task. Its return
		// value is not used.
		taskQuestion.getAnswerFromCache(this);
		if (createCheckButton(newLayout, taskQuestion)) {
			// This click listener only logs.
			newLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LogTT.d(DEBUGTAG, "loadCheck01TypeTask view klik");
				}
			});
		}
		ImageView imageView = (ImageView) newLayout.findViewById(R.id.img_prev);
		if (taskQuestion.getFileId() > 0 && imageView != null) {
			imageView.setVisibility(View.VISIBLE);
			loadExampleImageForQuestion(imageView, taskQuestion.getFileId(), taskQuestion.getId());
		}
		hp.addView(newLayout);
	}

	/**
	 * Spinner page that stores the selected position as a string. A cached answer is parsed back
	 * into that position. With null options it only logs, and the page is added without an
	 * adapter.
	 */
	private void loadSelectionTypeTask(final QuestionTT task) {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.spinner_layout, null);
		TextView name = ((TextView) layout.findViewById(R.id.txt_title));
		name.setText(task.getName());
		((TextView) layout.findViewById(R.id.txt_hint)).setText(task.getHint());
		if (task.getOptions() != null) {
			Spinner spinner = (Spinner) layout.findViewById(R.id.mySpinner);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, task.getOptions());
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);

			String tmpAnswer = task.getAnswerFromCache(this);
			LogTT.d(DEBUGTAG, "Selected from cahe: " + tmpAnswer);
			if (tmpAnswer != null && tmpAnswer.length() > 0) {
				spinner.setSelection((Integer.parseInt(tmpAnswer)));
			}
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					task.setAnswer(Integer.toString(position));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else {
			LogTT.e(DEBUGTAG, "loadSelectionTypeTask empty options, task id: " + task.getId());
		}
		ImageView imageView = (ImageView) layout.findViewById(R.id.img_prev);
		if (task.getFileId() > 0 && imageView != null) {
			imageView.setVisibility(View.VISIBLE);
			loadExampleImageForQuestion(imageView, task.getFileId(), task.getId());
		}
		hp.addView(layout);
	}

	/**
	 * Builds one RadioGroup with buttons whose ids are VIEW_INDEX_START + i and whose own id is
	 * the question id, then adds it to radio_group_linear. For null or empty options it adds
	 * nothing and returns false, so the caller skips the restore and listener.
	 */
	private boolean createRadioButton(View view, String[] options, int id) {
		boolean created;
		if (options != null && options.length != 0) {
			RadioButton rb[] = new RadioButton[options.length];
			RadioGroup rg = new RadioGroup(this);
			for (int i = 0; i < options.length; i++) {
				rb[i] = new RadioButton(this);
				rg.addView(rb[i]);
				rb[i].setText(options[i]);
				rb[i].setTextColor(getResources().getColor(R.color.black));
				rb[i].setId(i + VIEW_INDEX_START);
			}
			rg.setId(id);
			((LinearLayout) view.findViewById(R.id.radio_group_linear)).addView(rg);
			created = true;
		} else {
			created = false;
		}
		return created;
	}

	/**
	 * Creates one CheckBox per option with id VIEW_INDEX_START + i, tagged with the question, so a
	 * single listener shape recovers both the question and the index. Box 1002 calls
	 * setAnswerMulti(2, isChecked). The initial state is set before the listener is attached, so
	 * restoring the boxes does not write answers back.
	 */
	private boolean createCheckButton(View view, final QuestionTT taskQuestion) {
		LogTT.d(DEBUGTAG, "createCheckButton");
		boolean created;
		if (taskQuestion.getOptions() == null || taskQuestion.getOptions().length == 0) {
			created = false;
		} else {
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.check_group_scroll);
			for (int i = 0; i < taskQuestion.getOptions().length; i++) {
				CheckBox cb = new CheckBox(this);
				cb.setText(taskQuestion.getOptions()[i]);
				cb.setTag(taskQuestion);
				cb.setTextColor(getResources().getColor(R.color.black));
				cb.setId(i + VIEW_INDEX_START);
				cb.setChecked(taskQuestion.isElementAnswerMultiChecked(i));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						((QuestionTT) buttonView.getTag()).setAnswerMulti(buttonView.getId() - VIEW_INDEX_START,
								isChecked);
						if (isChecked) {
							LogTT.d(DEBUGTAG, "onCheckedChanged " + buttonView.getId() + " checked");
						} else {
							LogTT.d(DEBUGTAG, "onCheckedChanged " + buttonView.getId() + " not checked");
						}
					}
				});
				ll.addView(cb);
			}
			created = true;
		}
		return created;
	}

	/**
	 * Same pattern as the text page, except the field is filled from task.getAnswer() right after
	 * getAnswerFromCache.
	 */
	private void loadPriceTypeTask(final QuestionTT task) {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.query_price_layout, null);
		TextView name = ((TextView) layout.findViewById(R.id.txt_title));
		name.setText(task.getName());
		((TextView) layout.findViewById(R.id.txt_hint)).setText(task.getHint());
		task.getAnswerFromCache(this);
		EditText editText = ((EditText) layout.findViewById(R.id.editText));
		editText.bringToFront();
		editText.setSaveEnabled(false);
		editText.setText(task.getAnswer());
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				task.setAnswer(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		ImageView imageView = (ImageView) layout.findViewById(R.id.img_prev);
		if (task.getFileId() > 0 && imageView != null) {
			imageView.setVisibility(View.VISIBLE);
			loadExampleImageForQuestion(imageView, task.getFileId(), task.getId());
		}
		hp.addView(layout);
	}

	/**
	 * The answer is a JSON object written by the four-argument setAnswer and read with the
	 * ADV_ANS_* keys. A missing answer is first replaced by an empty one so that there is an
	 * object to parse. The camera area for a price-label photo appears only when the typed price
	 * cannot be parsed or falls outside getPriceMin..getPriceMax.
	 */
	private void loadAdvancedPriceTypeTask(final QuestionTT task, final int position) throws JSONException {
		task.getAnswerFromCache(this);
		if (task.getAnswer() == null) {
			task.setAnswer("", false, "", false);
		}
		final JSONObject answer = new JSONObject(task.getAnswer());
		final LayoutInflater inflater = LayoutInflater.from(this);
		final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.query_advanced_price_layout, null);

		TextView name = ((TextView) layout.findViewById(R.id.txt_title));
		name.setText(task.getName());

		final EditText editText = (EditText) layout.findViewById(R.id.editText);
		editText.setSaveEnabled(false);
		final EditText openText = (EditText) layout.findViewById(R.id.openText);
		final CheckBox discount = (CheckBox) layout.findViewById(R.id.checkbox_discount);
		discount.setSaveEnabled(false);
		final CheckBox noPrice = (CheckBox) layout.findViewById(R.id.checkbox_noprice);
		noPrice.setSaveEnabled(false);

		final LinearLayout llphoto = (LinearLayout) layout.findViewById(R.id.llphoto);
		RelativeLayout cameraLayout = (RelativeLayout) inflater.inflate(R.layout.camera_layout, null);
		ImageButton camera = (ImageButton) cameraLayout.findViewById(R.id.cameraBttn);
		camera.setImageResource(R.drawable.bttn_camera_big);
		camera.setOnClickListener(new OnClickListener() {
			// Before the camera opens, the current form state is saved into the answer and the
			// database cache. The output path is stored with setTmpFilePath, keyed by job and
			// question, because onActivityResult reads the path from there. The list position is
			// the request code, and tasksList.get(position) is the same object as task.
			@Override
			public void onClick(View v) {
				if (ImageTool.isDirAvalieble()) {
					String textOpen = null;
					if (tasksList.get(position).isAddTextField()) {
						textOpen = openText.getText().toString();
					}

					String price = editText.getText().toString();
					boolean isDiscount = false;
					if (tasksList.get(position).isRequireDiscountPrice() && discount.isChecked()) {
						isDiscount = true;
					}
					tasksList.get(position).setAnswer(price, isDiscount, textOpen, noPrice.isChecked());
					tasksList.get(position).saveAnswerToDbCache(JobsActivity.this);
					fileUri = ImageTool.getOutputMediaFileUri();
					DatabaseHandler db = new DatabaseHandler(JobsActivity.this);
					db.setTmpFilePath(tasksList.get(position).getJobId(), tasksList.get(position).getId(),
							fileUri.getPath());
					db.close();
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
					startActivityForResult(cameraIntent, position);
				} else {
					Toast.makeText(getApplicationContext(), "Aby robić zdjęcia, włóż kartę SD!", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});
		String tmpFilePath = tasksList.get(position).getAdvPriceImage();
		LogTT.d(DEBUGTAG, "tmpFilePath on load from getAnswer: " + tmpFilePath);
		// A label photo taken earlier is previewed asynchronously, but only if its file still
		// exists.
		if (tmpFilePath != null && !tmpFilePath.equals("") && Misc.fileExist(tmpFilePath)) {
			BitmapWorkerTask bitmapTask = new BitmapWorkerTask((ImageView) cameraLayout.findViewById(R.id.img_prev),
					false);
			bitmapTask.execute(tmpFilePath);
		}

		((TextView) cameraLayout.findViewById(R.id.txt_description))
				.setText("Cena którą podałeś jest poza zakresem, prosimy zrób zdjęcie etykiety cenowej.");
		((TextView) cameraLayout.findViewById(R.id.txt_description)).setGravity(Gravity.CENTER);
		// With no price, the camera area is hidden. Otherwise it is hidden for an in-range price:
		// with bounds 2.00..5.00, "3.49" hides it and "7.00" keeps it. Text that fails to parse
		// leaves it visible.
		if (answer.getString(QuestionTT.ADV_ANS_PRICE).equals("")) {
			cameraLayout.findViewById(R.id.cameraBttn).setVisibility(View.GONE);
			cameraLayout.findViewById(R.id.img_prev).setVisibility(View.GONE);
			cameraLayout.findViewById(R.id.txt_description).setVisibility(View.GONE);
			cameraLayout.findViewById(R.id.viewBorder).setVisibility(View.GONE);
		} else {
			Double price = null;
			try {
				price = Double.parseDouble(answer.getString(QuestionTT.ADV_ANS_PRICE));
			} catch (NumberFormatException nfe) {
			}
			if (price != null && task.getPriceMin() != null && task.getPriceMax() != null
					&& price >= task.getPriceMin() && price <= task.getPriceMax()) {
				cameraLayout.findViewById(R.id.cameraBttn).setVisibility(View.GONE);
				cameraLayout.findViewById(R.id.img_prev).setVisibility(View.GONE);
				cameraLayout.findViewById(R.id.txt_description).setVisibility(View.GONE);
				cameraLayout.findViewById(R.id.viewBorder).setVisibility(View.GONE);
			} else {
				if (task.getAdvPriceImage() != null && !task.getAdvPriceImage().equals("")) {
					cameraLayout.findViewById(R.id.img_prev).setVisibility(View.VISIBLE);
				}

			}

		}
		llphoto.addView(cameraLayout);

		((TextView) layout.findViewById(R.id.txt_hint)).setText(task.getHint());
		// The label switches between the net price prompt and the gross price prompt.
		if (task.isRequireNetPrice()) {
			((TextView) layout.findViewById(R.id.txt_price)).setText("Podaj cenę netto:");
		} else {
			((TextView) layout.findViewById(R.id.txt_price)).setText("Podaj cenę brutto:");
		}

		// The discount box appears only for questions that require it, and it is ticked when the
		// stored flag is "1". Its listener is attached after that restore, so restoring does not
		// rewrite the answer.
		if (task.isRequireDiscountPrice()) {
			if (answer.getString(QuestionTT.ADV_ANS_DISCOUNT).equals("1")) {
				discount.setChecked(true);
			}
			discount.setVisibility(View.VISIBLE);
			discount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String textOpen = null;
					if (task.isAddTextField()) {
						textOpen = openText.getText().toString();
					}

					String price = editText.getText().toString();
					task.setAnswer(price, isChecked, textOpen, noPrice.isChecked());
				}
			});
		}
		// Ticking stores an empty price with no discount, clears the field and disables it.
		// Clearing the field also fires the price watcher, which rewrites the answer with the same
		// empty price and keeps this box visible. Unticking only re-enables the field.
		noPrice.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String textOpen = null;
				if (task.isAddTextField()) {
					textOpen = openText.getText().toString();
				}
				task.setAnswer("", false, textOpen, isChecked);
				if (isChecked) {
					editText.setText("");
					editText.setEnabled(false);
				} else {
					editText.setEnabled(true);
				}
			}
		});

		// The open text field is restored from ADV_ANS_TEXT and shown only for questions with an
		// extra text field. Each edit rebuilds the answer from all four inputs.
		if (task.isAddTextField()) {
			if (answer != null) {
				openText.setText(answer.getString(QuestionTT.ADV_ANS_TEXT));
			}
			openText.setVisibility(View.VISIBLE);
			openText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					boolean isDiscount = false;
					if (task.isRequireDiscountPrice() && discount.isChecked()) {
						isDiscount = true;
					}
					String price = editText.getText().toString();
					task.setAnswer(price, isDiscount, s.toString(), noPrice.isChecked());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		editText.bringToFront();
		// The price is restored before its watcher is attached, so restoring does not call
		// setAnswer or change the visibility of any area.
		if (answer != null) {
			editText.setText(answer.getString(QuestionTT.ADV_ANS_PRICE));
		}
		// Each change rebuilds the whole answer from the four inputs and shows the no-price box
		// only while the field is empty. It then re-decides the camera area: empty text, missing
		// bounds or an in-range price hide it, and an out-of-range price shows it. Text that
		// Double.parseDouble rejects, such as "3,49", reaches the catch branch and shows it as
		// well.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				boolean isDiscount = false;
				if (task.isRequireDiscountPrice() && discount.isChecked()) {
					isDiscount = true;
				}
				String textOpen = null;
				if (task.isAddTextField()) {
					textOpen = openText.getText().toString();
				}
				task.setAnswer(s.toString(), isDiscount, textOpen, noPrice.isChecked());

				if (s.length() == 0) {
					noPrice.setVisibility(View.VISIBLE);
				} else {
					noPrice.setVisibility(View.GONE);
				}

				try {
					Double price = s.length() == 0 ? null : Double.parseDouble(s.toString());

					if (s.length() == 0 || task.getPriceMin() == null || task.getPriceMax() == null
							|| price >= task.getPriceMin() && price <= task.getPriceMax()) {
						llphoto.findViewById(R.id.cameraBttn).setVisibility(View.GONE);
						llphoto.findViewById(R.id.img_prev).setVisibility(View.GONE);
						llphoto.findViewById(R.id.txt_description).setVisibility(View.GONE);
						llphoto.findViewById(R.id.viewBorder).setVisibility(View.GONE);
					} else {
						llphoto.findViewById(R.id.cameraBttn).setVisibility(View.VISIBLE);
						llphoto.findViewById(R.id.txt_description).setVisibility(View.VISIBLE);
						llphoto.findViewById(R.id.viewBorder).setVisibility(View.VISIBLE);
						if (task.getAdvPriceImage() != null) {
							llphoto.findViewById(R.id.img_prev).setVisibility(View.VISIBLE);
						}
					}

				} catch (Exception e) {
					// price could not be parsed, ask for a photo of the price label
					llphoto.findViewById(R.id.cameraBttn).setVisibility(View.VISIBLE);
					llphoto.findViewById(R.id.txt_description).setVisibility(View.VISIBLE);
					llphoto.findViewById(R.id.viewBorder).setVisibility(View.VISIBLE);

					llphoto.findViewById(R.id.img_prev).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Uses its own id, distinct from the camera preview img_prev inside llphoto. The preview
		// is not made visible here; it is shown after the picture is loaded.
		ImageView imageView = (ImageView) layout.findViewById(R.id.img_prev_example);
		if (task.getFileId() > 0 && imageView != null) {
			loadExampleImageForQuestion(imageView, task.getFileId(), task.getId());
		}
		hp.addView(layout);
	}

	/**
	 * Same pattern as the text page: the typed count is stored as a raw string on every change.
	 */
	private void loadCoutTypeTask(final QuestionTT task) {
		final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.query_count_layout, null);
		TextView name = ((TextView) layout.findViewById(R.id.txt_title));
		name.setText(task.getName());
		((TextView) layout.findViewById(R.id.txt_hint)).setText(task.getHint());
		final EditText editText = ((EditText) layout.findViewById(R.id.editText));
		editText.setSaveEnabled(false);
		editText.bringToFront();
		editText.setText(task.getAnswerFromCache(this));
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				task.setAnswer(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		ImageView imageView = (ImageView) layout.findViewById(R.id.img_prev);
		if (task.getFileId() > 0 && imageView != null) {
			imageView.setVisibility(View.VISIBLE);
			loadExampleImageForQuestion(imageView, task.getFileId(), task.getId());
		}
		hp.addView(layout);
	}

	/**
	 * The selected option's text is stored as the answer. A cached numeric answer is mapped to a
	 * spinner position: 0 selects position 2 and 1 selects position 1. Any other number leaves the
	 * default selection.
	 */
	private void loadYesNoTypeTasl(final QuestionTT task) {
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.spinner_layout, null);
		TextView name = ((TextView) layout.findViewById(R.id.txt_title));
		name.setText(task.getName());
		((TextView) layout.findViewById(R.id.txt_hint)).setText(task.getHint());

		Spinner spinner = (Spinner) layout.findViewById(R.id.mySpinner);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, task.getOptions());
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		String tmpAnswer = task.getAnswerFromCache(this);
		if (tmpAnswer != null && tmpAnswer.length() > 0) {
			switch (Integer.parseInt(tmpAnswer)) {
			case 0:
				spinner.setSelection(2);
				break;
			case 1:
				spinner.setSelection(1);
				break;
			}
		}
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				task.setAnswer(task.getOptions()[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		ImageView imageView = (ImageView) layout.findViewById(R.id.img_prev);
		if (task.getFileId() > 0 && imageView != null) {
			imageView.setVisibility(View.VISIBLE);
			loadExampleImageForQuestion(imageView, task.getFileId(), task.getId());
		}
		hp.addView(layout);
	}

	/**
	 * Built in code inside a ScrollView rather than from a layout file. It stacks the title, hint,
	 * a no-photo checkbox, a divider, the inflated camera_layout and a closing divider.
	 * onActivityResult casts this page's pager child to ScrollView.
	 */
	private void loadCameraTypeTask(final QuestionTT task, final int position) {
		ScrollView scrollView = new ScrollView(this);
		scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView name = new TextView(this);
		name.setText(task.getName());
		name.setTextColor(getResources().getColor(R.color.black));
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		name.setTypeface(null, Typeface.BOLD);
		LinearLayout.LayoutParams text_llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Margins are in pixels. One params object is shared by the title, hint and checkbox,
		// giving each a 10 px bottom gap.
		text_llp.setMargins(0, 0, 0, 10);
		name.setLayoutParams(text_llp);
		ll.addView(name);

		TextView hint = new TextView(this);
		hint.setText(task.getHint());
		hint.setTextColor(getResources().getColor(R.color.green_standard));
		hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		hint.setTypeface(null, Typeface.BOLD);
		hint.setLayoutParams(text_llp);
		ll.addView(hint);

		final LayoutInflater inflater = LayoutInflater.from(this);
		final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.camera_layout, null);

		CheckBox noPhoto = new CheckBox(this);
		noPhoto.setSaveEnabled(false);
		noPhoto.setId((task.getId() * 100));
		noPhoto.setText(getString(R.string.cant_make_photo));
		noPhoto.setLayoutParams(text_llp);
		noPhoto.setTextColor(getResources().getColor(R.color.black));
		// Ticking marks the question as having no photo and hides the whole camera area. Unticking
		// clears the flag and shows the area again, including the preview.
		noPhoto.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					task.setNoPhoto(true);
					layout.findViewById(R.id.cameraBttn).setVisibility(View.GONE);
					layout.findViewById(R.id.img_prev).setVisibility(View.GONE);
					layout.findViewById(R.id.txt_description).setVisibility(View.GONE);
					layout.findViewById(R.id.viewBorder).setVisibility(View.GONE);
				} else {
					task.setNoPhoto(false);
					layout.findViewById(R.id.cameraBttn).setVisibility(View.VISIBLE);
					layout.findViewById(R.id.img_prev).setVisibility(View.VISIBLE);
					layout.findViewById(R.id.txt_description).setVisibility(View.VISIBLE);

					layout.findViewById(R.id.viewBorder).setVisibility(View.VISIBLE);
				}
			}
		});
		ll.addView(noPhoto);
		// Questions with a mandatory photo never offer the no-photo option.
		if (task.isPhotoIsMandatory()) {
			noPhoto.setVisibility(View.GONE);
		}
		View view = new View(this);
		// One pixel high, used for both dividers around the camera area.
		LinearLayout.LayoutParams view_llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		view.setBackgroundColor(getResources().getColor(R.color.gray_devider));
		ll.addView(view, view_llp);

		ImageButton camera = (ImageButton) layout.findViewById(R.id.cameraBttn);
		camera.setImageResource(R.drawable.bttn_camera_big);
		// The output path is stored in the database under this job and question before the camera
		// opens. The request code is the list position, which is also this page's index in the
		// pager.
		camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ImageTool.isDirAvalieble()) {
					fileUri = ImageTool.getOutputMediaFileUri();
					DatabaseHandler db = new DatabaseHandler(JobsActivity.this);
					db.setTmpFilePath(tasksList.get(position).getJobId(), tasksList.get(position).getId(),
							fileUri.getPath());
					db.close();
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
					startActivityForResult(cameraIntent, position);
				} else {
					Toast.makeText(getApplicationContext(), "Aby robić zdjęcia, włóż kartę SD!", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});
		ImageView imageView = (ImageView) layout.findViewById(R.id.img_prev);
		if (task.getFileId() > 0 && imageView != null) {
			imageView.setVisibility(View.VISIBLE);
			loadExampleImageForQuestion(imageView, task.getFileId(), task.getId());
		}
		ll.addView(layout);
		View view2 = new View(this);
		ll.addView(view2, view_llp);

		scrollView.addView(ll);
		// The preview source is the in-memory answer first and the database cache second. When a
		// stored photo file exists it is shown and the no-photo box is hidden. Otherwise the
		// example picture is requested for the same preview view.
		String tmpFilePath = tasksList.get(position).getAnswer();
		if (tmpFilePath == null || tmpFilePath.equals("")) {
			tmpFilePath = task.getAnswerFromCache(this);
		}
		LogTT.d(DEBUGTAG, "tmpFilePath on load from getAnswer: " + tmpFilePath);
		if (tmpFilePath != null && !tmpFilePath.equals("") && Misc.fileExist(tmpFilePath)) {
			BitmapWorkerTask bitmapTask = new BitmapWorkerTask((ImageView) layout.findViewById(R.id.img_prev), false);
			bitmapTask.execute(tmpFilePath);
			noPhoto.setVisibility(View.GONE);
		} else {
			loadExampleImageForQuestion(layout.findViewById(R.id.img_prev), task.getFileId(), task.getId());
		}
		hp.addView(scrollView);
	}

	/**
	 * Shows the cached scan result in txt_answer. EAN questions only swap the button image. The
	 * scanner is started with the list position as request code, so onActivityResult can find the
	 * question and its page.
	 */
	private void loadQrEanTypeTask(final QuestionTT task, final int position) {
		LogTT.v(DEBUGTAG, "łądujemy ean / qr " + position);
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.query_qr_ean_layout, null);
		TextView name = ((TextView) layout.findViewById(R.id.txt_title));
		name.setText(task.getName());
		((TextView) layout.findViewById(R.id.txt_hint)).setText(task.getHint());
		((TextView) layout.findViewById(R.id.txt_answer)).setText(task.getAnswerFromCache(this));
		ImageButton qrButton = ((ImageButton) layout.findViewById(R.id.qr_bttn));
		if (task.getType() == QuestionTT.TYPE_EAN) {
			LogTT.v(DEBUGTAG, "zmieniam obrazek na ean dla " + position);
			qrButton.setImageResource(R.drawable.bttn_ean_big);
		}
		qrButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LogTT.d(DEBUGTAG, "onClick qr");
				QrIntentIntegrator integrator = new QrIntentIntegrator(JobsActivity.this);
				integrator.setRequestCode(position);
				integrator.initiateScan(QrIntentIntegrator.ALL_CODE_TYPES);
			}
		});
		ImageView imageView = (ImageView) layout.findViewById(R.id.img_prev);
		if (task.getFileId() > 0 && imageView != null) {
			imageView.setVisibility(View.VISIBLE);
			loadExampleImageForQuestion(imageView, task.getFileId(), task.getId());
		}
		hp.addView(layout);
	}

	/**
	 * Appended after all question pages. Its button shares buttonCreateListener with the
	 * checklist's send button.
	 */
	private void loadSummaryView() {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.jobs_last_layout, null);
		Button buttonCreate = ((Button) layout.findViewById(R.id.buttonCreate));
		buttonCreate.setOnClickListener(buttonCreateListener);
		hp.addView(layout);
	}

	/**
	 * Stops at the first unanswered question. An empty list returns true.
	 */
	private boolean areEveryJobsDone() {
		boolean isOk = true;
		for (int i = 0; i < tasksList.size(); i++) {
			if (!tasksList.get(i).isAnswer()) {
				LogTT.v(DEBUGTAG, "isAnswer() false question: " + tasksList.get(i).getId());
				isOk = false;
				break;
			}
		}
		return isOk;
	}

	/**
	 * requestCode is the question index set when the camera or scanner was launched. The
	 * question's type selects the branch, and the page is found by the same index in the pager.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogTT.d(DEBUGTAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
		switch (tasksList.get(requestCode).getType()) {
		case QuestionTT.TYPE_EAN:
		case QuestionTT.TYPE_QR:
		{// qr
			// Parsed with the integrator's standard request code instead of requestCode, because
			// requestCode here carries the question index set through setRequestCode.
			IntentResult result = QrIntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, data);
			if (result != null) {
				String contents = result.getContents();
				// Null contents means the scan was cancelled, so the answer stays unchanged.
				if (contents != null) {
					LogTT.d(DEBUGTAG, "SCAN QR result: " + result.toString() + " content: " + contents);
					tasksList.get(requestCode).setAnswer(contents);
					((TextView) ((RelativeLayout) hp.getChildAt(requestCode)).findViewById(R.id.txt_answer))
							.setText(contents);
				} else {
					LogTT.d(DEBUGTAG, "SCAN QR RESULT_CANCELED");
				}
			}
		}
			break;
		case QuestionTT.TYPE_IMAGE:
		{// camera
			// fileUri is an unsaved field, so the path is read back from the database, where it
			// was written before the camera launch. This still works if the activity was recreated
			// meanwhile.
			DatabaseHandler db = new DatabaseHandler(this);
			String tmpFilePath = db.getTmpFilePath(tasksList.get(requestCode).getJobId(), tasksList.get(requestCode)
					.getId());
			// Saves this page index under value slot 0 of the job. onWindowFocusChanged reads that
			// slot to reopen the page. It is written even when the photo was cancelled.
			db.setAnswerValue(tasksList.get(requestCode).getJobId(), 0, Integer.toString(requestCode));
			db.close();
			LogTT.d(DEBUGTAG, "extrasData filename tmpFileNameTT:" + tmpFilePath);
			// A cancelled capture or missing path leaves the answer and the preview untouched.
			if (resultCode == RESULT_OK && tmpFilePath != null && !tmpFilePath.equals("")) {
				// Camera questions are built by loadCameraTypeTask inside a ScrollView, so their
				// pager child must be cast to ScrollView here. Type 13 pages are RelativeLayouts.
				BitmapWorkerTask task = new BitmapWorkerTask((ImageView) ((ScrollView) hp.getChildAt(requestCode))
						.findViewById(R.id.img_prev), true);
				task.execute(tmpFilePath);
				tasksList.get(requestCode).setAnswer(tmpFilePath);
				// The no-photo checkbox is looked up by the id given in loadCameraTypeTask,
				// question id × 100 (question 7 → 700). It is hidden once a photo exists.
				tasksList.get(requestCode).setNoPhoto(false);
				((CheckBox) ((ScrollView) hp.getChildAt(requestCode)).findViewById((tasksList.get(requestCode).getId() * 100)))
						.setVisibility(View.GONE);
				tasksList.get(requestCode).saveAnswerToDbCache(this);
				// Returns the pager to the question that took the photo.
				hp.setCurrentScreen(requestCode, false);
			}
		}
			break;
		case QuestionTT.TYPE_PRICE_ADVANCED:
		{
			// Same flow as the camera branch, but the path is kept with setAdvPriceImage so the
			// typed price in the JSON answer stays as it is.
			DatabaseHandler dbHandler = new DatabaseHandler(this);
			String filePath = dbHandler
					.getTmpFilePath(tasksList.get(requestCode).getJobId(), tasksList.get(requestCode).getId());
			dbHandler.setAnswerValue(tasksList.get(requestCode).getJobId(), 0, Integer.toString(requestCode));
			dbHandler.close();
			LogTT.d(DEBUGTAG, "extrasData filename tmpFileNameTT:" + filePath);
			if (resultCode == RESULT_OK && filePath != null && !filePath.equals("")) {
				// Finds the label-photo preview inside llphoto on this page.
				BitmapWorkerTask task = new BitmapWorkerTask((ImageView) ((RelativeLayout) hp.getChildAt(requestCode))
						.findViewById(R.id.img_prev), true);
				task.execute(filePath);
				tasksList.get(requestCode).setAdvPriceImage(filePath);
				tasksList.get(requestCode).saveAnswerToDbCache(this);
				hp.setCurrentScreen(requestCode, false);
			}
		}
			break;
		}
	}

	/**
	 * The client is created once and connected on every resume. Updates start only in onConnected.
	 */
	@Override
	protected void onResume() {
		LogTT.d(DEBUGTAG, "onResume");
		super.onResume();
		setUpLocationClientIfNeeded();
		mLocationClient.connect();

	}

	/**
	 * Disconnecting stops location updates while the activity is not in the foreground.
	 */
	@Override
	public void onPause() {
		LogTT.d(DEBUGTAG, "onPause");
		super.onPause();
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
	}

	/**
	 * Only the help button is handled. The log names the current question's type, or END on the
	 * summary page, where currentScreen equals the question count. The dialog text is the same for
	 * every page.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_help: {
			if (tasksList.size() == currentScreen) {
				LogTT.d(DEBUGTAG, "onClick help screen: " + currentScreen + " END ");
			} else {
				LogTT.d(DEBUGTAG, "onClick help screen: " + currentScreen + " type "
						+ tasksList.get(currentScreen).getType());
			}
			showDialogInfoHtml(getResources().getString(R.string.podpowiedz),
					getResources().getString(R.string.podpowiedz_txt_pytanie));
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Two-digit labels for counters and rows: 3 gives "03" and 12 gives "12".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * Percentage of questions passed, clamped to 4..96. With 10 questions, screen 0 gives 0 and
	 * becomes 4, screen 5 gives 50, and the summary screen 10 gives 100 and becomes 96.
	 */
	private int seekBarPosition(int pos) {
		int position = (pos * 100) / tasksList.size();
		if (position < 4) {
			position = 4;
		} else if (position > 96) {
			position = 96;
		}
		return position;
	}

	/**
	 * Uses the content layout's window token, so it works whichever page had focus.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
	}

	/**
	 * Behaves like the back button, with two differences. In list mode it checks which flipper
	 * child is shown, so from the checklist it finishes. In pager mode it reads the pager's own
	 * current screen instead of currentScreen.
	 */
	@Override
	public void onBackPressed() {
		logD("onBackPressed");
		if (!validateAdvancedOnScreenSwitch()) {
			Toast.makeText(this, getString(R.string.answer_error_no_price_image), Toast.LENGTH_LONG).show();
		} else {
			if (SettingsApp.tmpJobTT.isUseQuestionList()) {
				if (screenFlipper.getDisplayedChild() == FLIP_QUESTION) {
					updateJobListItemsCheck();
					screenFlipper.setDisplayedChild(FLIP_LIST);
				} else {
					finish();
				}
			} else {
				if (hp.getCurrentScreen() == 0) {
					finish();
				} else {
					hp.setCurrentScreen(hp.getCurrentScreen() - 1, true);
				}
			}
		}
	}

	/**
	 * Checks the question one index before the pager's current screen. It returns false only when
	 * that question is an advanced price with the no-price flag at 0, a non-empty price, both
	 * bounds set, a price outside them and no image. With bounds 2..5, price "9" and no image, it
	 * returns false. An unparseable price stays 0.0 and counts as below a positive minimum. JSON
	 * errors leave the result true.
	 */
	public boolean validateAdvancedOnScreenSwitch() {
		boolean valid = true;
		if (hp.getCurrentScreen() > 0) {
			QuestionTT currentQuestion = tasksList.get(hp.getCurrentScreen() - 1);
			if (currentQuestion.getType() == QuestionTT.TYPE_PRICE_ADVANCED) {
				JSONObject answer;
				try {
					answer = new JSONObject(currentQuestion.getAnswer());
					if (answer.getInt(QuestionTT.ADV_ANS_NOPRICE) == 0 && !answer.getString(QuestionTT.ADV_ANS_PRICE).equals("")) {
						Double price = new Double(0);
						try {
							price = Double.parseDouble(answer.getString(QuestionTT.ADV_ANS_PRICE));
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
						String image = answer.getString(QuestionTT.ADV_ANS_IMAGE);
						if (currentQuestion.getPriceMin() != null
								&& currentQuestion.getPriceMax() != null
								&& (price < currentQuestion.getPriceMin() || price > currentQuestion.getPriceMax())
								&& (image == null || image.equals(""))) {
							valid = false;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return valid;
	}

	/**
	 * Serialises each question's getJsonAnswer in list order. A question whose answer throws is
	 * logged and left out, so the array becomes shorter.
	 */
	private String getAnswers() {
		JSONArray answersArray = new JSONArray();
		for (int i = 0; i < tasksList.size(); i++) {
			try {
				answersArray.put(tasksList.get(i).getJsonAnswer());
			} catch (JSONException e) {
				LogTT.e(DEBUGTAG, e);
			}
		}
		return answersArray.toString();
	}

	/**
	 * Form pairs named "file_" plus the question id, with the local file path as the value
	 * (question 12 gives "file_12"). They are added for image questions not marked no-photo and
	 * for advanced-price questions that have a label photo.
	 */
	private ArrayList<NameValuePair> getAnswersPhoto() {
		ArrayList<NameValuePair> postPhoto = new ArrayList<NameValuePair>();
		for (int i = 0; i < tasksList.size(); i++) {
			if (tasksList.get(i).getType() == QuestionTT.TYPE_IMAGE && !tasksList.get(i).isNoPhoto()) {
				postPhoto.add(new BasicNameValuePair("file_" + tasksList.get(i).getId(), tasksList.get(i).getAnswer()));
			}
			if (tasksList.get(i).getAdvPriceImage() != null && !tasksList.get(i).getAdvPriceImage().equals("")
					&& tasksList.get(i).getType() == QuestionTT.TYPE_PRICE_ADVANCED) {
				postPhoto.add(new BasicNameValuePair("file_" + tasksList.get(i).getId(), tasksList.get(i)
						.getAdvPriceImage()));
			}
		}
		return postPhoto;
	}

	/**
	 * AsyncTask sending data about task to server
	 */
	private class SendAnswer extends AsyncTask<Void, Void, Void> {
		// Before
		private ProgressDialog dialog;
		/**
		 * Set on the UI thread in onPreExecute and read by the later steps.
		 */
		private boolean isConnectionAvailable;

		protected final String DEBUGTAG = "SendAnswerAsyncTask";
		/**
		 * Stays empty when there is no connection or the send throws. In that case the error
		 * handling receives the empty string.
		 */
		private String serverResponse = "";

		/**
		 * The network check runs first. The progress dialog is shown only when a connection is
		 * available and no dialog is already showing.
		 */
		@Override
		protected void onPreExecute() {
			LogTT.d(DEBUGTAG, "onPreExecute");
			isConnectionAvailable = Misc.checkNetworkShowInfoIfNo(JobsActivity.this);
			if (isConnectionAvailable) {
				try {
					if (dialog == null || (dialog != null && !dialog.isShowing())) {
						dialog = ProgressDialog.show(JobsActivity.this, "", getResources().getString(
								R.string.dialog_please_wait_send), true);
					}
				} catch (Exception e) {
					LogTT.e(DEBUGTAG, e);
				}
			}
		}

		// During
		@Override
		protected Void doInBackground(Void... params) {
			LogTT.d(DEBUGTAG, "doInBackground");
			if (isConnectionAvailable) {
				try {
					// The answer JSON and photo list are built here on the background thread, by
					// reading the QuestionTT objects.
					serverResponse = JsonDocumentProvider.sendAnswers(SettingsApp.tmpJobTT.getJobId().toString(),
							getAnswers(), getAnswersPhoto());
				} catch (Exception e) {
					LogTT.e(DEBUGTAG, e);
				}
			}
			return null;
		}

		// After
		@Override
		protected void onPostExecute(Void result) {
			LogTT.d(DEBUGTAG, "onPostExecute");
			// On success it opens DoneJobActivity and finishes. Otherwise afterErrorAction
			// receives the code extracted from the response. The dialog is dismissed in both
			// paths.
			if (isConnectionAvailable && isAnswerCorrect(serverResponse)) {
				if (dialog != null)
					dialog.dismiss();
				Intent intent = new Intent(JobsActivity.this, DoneJobActivity.class);
				startActivity(intent);
				finish();
			} else {
				afterErrorAction(getErrorCodeFromResponse(serverResponse), JobsActivity.this);
			}
			if (dialog != null)
				dialog.dismiss();
		}
	}

	/**
	 * AsyncTask downloading a question's example image into the cache
	 */
	private class GetPhotoFromWeb extends AsyncTask<Integer, Void, Void> {
		private boolean isConnectionAvailable;
		private InputStream serverResponse = null;
		protected final String DEBUGTAG = "JobGetPhotoFromWeb";
		/**
		 * Filled from the task's arguments in doInBackground and used afterwards to find the
		 * tagged view.
		 */
		private Integer questionId = 0;
		private int pictureId = 0;
		/**
		 * Becomes true only after the whole stream has been copied into the cache file.
		 */
		private boolean gotImage = false;

		@Override
		protected void onPreExecute() {
			LogTT.d(DEBUGTAG, "onPreExecute");
			isConnectionAvailable = Misc.checkNetworkShowInfoIfNo(JobsActivity.this);
		}

		@Override
		protected Void doInBackground(Integer... ids) {
			LogTT.d(DEBUGTAG, "doInBackground");
			pictureId = ids[0];
			questionId = ids[1];
			if (isConnectionAvailable) {
				serverResponse = JsonDocumentProvider.getImage(ids[0]);
				if (serverResponse != null) {
					LogTT.d(DEBUGTAG, "save cache file: " + Misc.prepareExampleImgCacheFullPath(ids[0]));
					try {
						OutputStream out = new FileOutputStream(Misc.prepareExampleImgCacheFullPath(ids[0]));
						byte buf[] = new byte[1024];
						int len;
						while ((len = serverResponse.read(buf)) > 0)
							out.write(buf, 0, len);
						out.close();
						gotImage = true;
						serverResponse.close();
					} catch (IOException e) {
						LogTT.e(DEBUGTAG, e);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread. It looks up the view tagged "Image" plus the question id
			// within the pager and sets the bitmap only when the file was fully written.
			LogTT.d(DEBUGTAG, "onPostExecute questionPageId:" + questionId);
			if (serverResponse != null) {
				LogTT.i(DEBUGTAG, "onPostExecute pobrano cos z serwera: "
						+ Misc.prepareExampleImgCacheFullPath(pictureId));
				ImageView imgPrev = null;
				if (questionId != null) {
					imgPrev = (ImageView) hp.findViewWithTag("Image" + questionId);
				} else {
					LogTT.e(DEBUGTAG, "onPostExecute error search ScrollView on questionPageId:" + questionId);
				}
				if (imgPrev != null && gotImage) {
					imgPrev.setImageBitmap(ImageTool.decodeResaizedFile(
							Misc.prepareExampleImgCacheFullPath(pictureId), IMAGE_CACHE_SIZE_PX,
							IMAGE_CACHE_SIZE_PX));
					imgPrev.setVisibility(View.VISIBLE);
				} else {
					LogTT.e(DEBUGTAG, "onPostExecute error search ImageView on questionPageId:" + questionId);
				}
			}
		}
	}

	/**
	 * Polls every 100 ms in the background until the pager reports a positive width, then jumps to
	 * currentScreen on the UI thread. The jump is not animated.
	 */
	private class CheckPager extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(final Void... params) {
			while (hp.getWidth() <= 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			hp.setCurrentScreen(currentScreen, false);
		}
	}

	/**
	 * The activity serves as both the connection callbacks and the failure listener.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext(), this, // ConnectionCallbacks
					this); // OnConnectionFailedListener
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Updates are delivered to onLocationChanged at the REQUEST rates.
		mLocationClient.requestLocationUpdates(REQUEST, this);
	}

	@Override
	public void onDisconnected() {
	}

	/**
	 * Restores the page saved in value slot 0 of the first question's job, with "0" as the
	 * default. A stored 0 leaves the flag set, so the database is read again on the next focus
	 * gain. A value above 0 jumps there once and clears the flag.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isFristFocus) {
			DatabaseHandler db = new DatabaseHandler(this);
			screenToSwitch = Integer.parseInt(db.getAnswerValue(tasksList.get(0).getJobId(), 0, "0"));
			db.close();
			if (screenToSwitch > 0) {
				LogTT.d(DEBUGTAG, "onWindowFocusChanged isFristFocus, current: " + currentScreen + " screen: "
						+ screenToSwitch);
				currentScreen = screenToSwitch;
				hp.setCurrentScreen(screenToSwitch, false);
				currentTask.setText(pad(currentScreen + 1));
				seekBar.setProgress(seekBarPosition(currentScreen));
				isFristFocus = false;
			}
		}
	}

	/**
	 * Queries the content URI and returns the DATA column of its first row, closing the cursor
	 * before returning.
	 */
	public String getImagePath(Uri uri) {
		Context context = getApplicationContext();
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		cursor.moveToFirst();
		int idx = cursor.getColumnIndex(ImageColumns.DATA);
		String path = cursor.getString(idx);
		cursor.close();
		return path;
	}
}
