/*
 * Shows the details of one task place and lets the user book it, quit it, open it on a map or go
 * on to fill it in. onCreate renders the job passed in the intent at once. onResume and the
 * refresh menu item start UpdateTaskInfo, which fetches fresh JSON in the background and renders
 * it again through updateJobFromStringJson and setupJobInfo. The current job lives in the static
 * SettingsApp.tmpJobTT, which is shared with the click handlers and the quit task. Booking
 * re-renders from the server's reply, while quitting starts a new UpdateTaskInfo because its reply
 * is not parsed.
 */
package pl.soldanix.aplikacja;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

import pl.soldanix.aplikacja.util.JobTT;
import pl.soldanix.aplikacja.util.JsonDocumentProvider;
import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.Misc;
import pl.soldanix.aplikacja.util.SettingsApp;

public class TaskInfoActivity extends StandardActivity implements View.OnClickListener{
	
/**
 * Id the screen was opened for; it is used for the fetch, the booking, the analytics event and is
 * forced onto every parsed job.
 */
private int taskPlaceId;
/**
 * Passed unchanged as the second argument of JsonDocumentProvider.getTaskPlace.
 */
private int tasksListFrom;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_info);
		DEBUGTAG = "TaskInfoActivity";
		logD("onCreate");
		
		// Without extras the screen only logs: both ids stay 0, no listeners are attached, and
		// onResume still starts a fetch with id 0.
		Bundle extras = getIntent().getExtras();
		if(extras == null) {
			LogTT.e(DEBUGTAG, "Empty extras");
		}else {

			taskPlaceId = extras.getInt("TASK_PLACE_ID");
			// The key must match the sender's spelling exactly, or getInt returns 0.
			tasksListFrom = extras.getInt("TASKS_LIS_FROMT");
			// Put in the shared static before rendering, so onClick can use the coordinates, name
			// and job id even before the server refresh finishes.
			SettingsApp.tmpJobTT = (JobTT) extras.getSerializable("TASK_DATA");
			setupJobInfo(SettingsApp.tmpJobTT);
			
			
			TextView textViewShowMap = (TextView) findViewById(R.id.txt_show_map);
			textViewShowMap.setPaintFlags(textViewShowMap.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			
			RelativeLayout relativeLayoutLocationInfo = (RelativeLayout) findViewById(R.id.location_info);
			relativeLayoutLocationInfo.setOnClickListener(this); 
			
			Button bttnBookJob = (Button) findViewById(R.id.button_book);
			bttnBookJob.setOnClickListener(this);
			
			Button bttnDoJob = (Button) findViewById(R.id.button_do_job);
			bttnDoJob.setOnClickListener(this);
			
			Button bttnQuitJob = (Button) findViewById(R.id.button_quit_job);
			bttnQuitJob.setOnClickListener(this);
			
			ImageButton bttnImageHelp = (ImageButton) findViewById(R.id.button_help);
			bttnImageHelp.setOnClickListener(this);
			bttnImageHelp.setBackgroundColor(Color.TRANSPARENT);
			
			// This runs after setupJobInfo, so any availability text shown for the intent copy is
			// hidden again until a server refresh renders the job.
			findViewById(R.id.txt_reserve_availability).setVisibility(View.GONE);
			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		logD("onResume");
		// Runs on every resume, including the first one after onCreate and each return from
		// JobsActivity, so the status and buttons reflect the server.
		new UpdateTaskInfo().execute();
	}

	/**
	 * An empty response is ignored; a JSON error is only logged, and the view and shared job keep
	 * their previous state.
	 */
	private void updateJobFromStringJson(String jobString) {
		if(jobString.length() != 0){
			LogTT.d(DEBUGTAG, "updateJobFromStringJson");
			JSONObject responseJson;
			try {
				responseJson = new JSONObject (jobString);
				JobTT jobTT = new JobTT(responseJson);
				setupJobInfo(jobTT);
				if(jobTT != null) {
					// The parsed job's id is overwritten with taskPlaceId, so later clicks use the
					// id this screen was opened with whatever the reply contained.
					if(jobTT.getId() != taskPlaceId) {
						jobTT.setId(taskPlaceId);
					}
					SettingsApp.tmpJobTT = jobTT;
				}
			} catch (JSONException e) {
				logE(e);
			}
		}	
	}

	/**
	 * Sets visibility explicitly in most branches, so it can be called repeatedly on the same
	 * views (intent copy, refresh, booking reply); a null job leaves the screen untouched.
	 */
	private void setupJobInfo(JobTT jobTT) {
		if (jobTT != null){
			//informacja o cenie
			TextView textVievCash  = (TextView) findViewById(R.id.cash_txt);
			// Double.toString keeps a decimal point, e.g. 10 becomes "10.0 PLN" and 12.5 becomes
			// "12.5 PLN".
			textVievCash.setText(Double.toString(jobTT.getCash()) + " PLN");

			//informacja o punktach
			TextView textViewPoints = (TextView) findViewById(R.id.points);
			textViewPoints.setText(jobTT.getPoints() + " pkt");

			if (!jobTT.isShowPricesInAm()) {
				textVievCash.setVisibility(View.GONE);
				textViewPoints.setVisibility(View.GONE);
			}

			//czy jest czas na wykonanie zadania
			switch (jobTT.getAgentJobStatus()) {
				case JobTT.STATUS_DONE:
					findViewById(R.id.linear_info_time).setVisibility(View.GONE);
					findViewById(R.id.txt_more_info).setVisibility(View.VISIBLE);

					break;
				default:
					if(jobTT.getDateStart() != null){
						// Both ends are truncated to midnight, so now 10 March 23:00 and a start
						// of 12 March 01:00 give 2 days; a value of 0 or less leaves the labels as
						// they were.
						DateTime nowDay = new DateTime().withTimeAtStartOfDay();
						DateTime startDay = jobTT.getDateStart().withTimeAtStartOfDay();
						Days durationDays = Days.daysBetween(nowDay, startDay);
						int days = durationDays.getDays();
						if(days > 0) {
							((TextView) findViewById(R.id.text_info_time)).setText(getResources().getString(R.string.task_info_available_at));
							((TextView) findViewById(R.id.value_info_time)).setText(days + " " +
									(days > 1 ? getResources().getString(R.string.days) : getResources().getString(R.string.day)));
						}

					} else if(jobTT.getTimeStart() != null){
						String reserveAvailability = "";

						// Moving both values to the same date compares only the time of day; e.g.
						// now 14:20 and start 16:05 give 105 minutes, so hours is 1.
						DateTime nowDate = new DateTime().withDate(0, 1, 1);
						DateTime  startTime = jobTT.getTimeStart().withDate(0, 1, 1);
						int hours = Hours.hoursBetween(nowDate, startTime).getHours();
						int minutes = 0;
						// Unit word rule: 1 takes hour, 2 to 4 hours_multiple, 5 to 21 hours, and
						// above 21 a last digit of 2, 3 or 4 takes hours_multiple (22, 23) while
						// the rest take hours.
						if(hours > 0) {
							reserveAvailability += hours + " ";
							if(hours == 1) {
								reserveAvailability += getResources().getString(R.string.hour);
							}else if (hours > 1 && hours <= 4) {
								reserveAvailability += getResources().getString(R.string.hours_multiple);
							}else if (hours <= 21) {
								reserveAvailability += getResources().getString(R.string.hours);
							}else if(String.valueOf(hours).endsWith("2") || String.valueOf(hours).endsWith("3") || String.valueOf(hours).endsWith("4")) {
								reserveAvailability += getResources().getString(R.string.hours_multiple);
							}else {
								reserveAvailability +=getResources().getString(R.string.hours);
							}
						}

						// The remainder plus one adds a minute: 105 minutes gives 45+1 = 46,
						// exactly 120 gives 1, and a start 30 minutes in the past gives -30+1 =
						// -29, which the check below skips.
						minutes = Minutes.minutesBetween(nowDate, startTime).getMinutes()%60+1;
						if(minutes > 0) {
							reserveAvailability +=  ((hours > 0 ? ", " : "") + minutes + " ");
							if(minutes == 1) {
								reserveAvailability += getResources().getString(R.string.minute);
							}else if (minutes > 1 && minutes <= 4) {
								reserveAvailability += getResources().getString(R.string.minutes_multiple);
							}else if (minutes <= 21) {
								reserveAvailability += getResources().getString(R.string.minutes);
							}else if(String.valueOf(minutes).endsWith("2") || String.valueOf(minutes).endsWith("3") || String.valueOf(minutes).endsWith("4")) {
								reserveAvailability += getResources().getString(R.string.minutes_multiple);
							}else {
								reserveAvailability +=getResources().getString(R.string.minutes);
							}
						}

						((TextView) findViewById(R.id.text_info_time)).setText(getResources().getString(R.string.task_info_available_at));
						((TextView) findViewById(R.id.value_info_time)).setText(reserveAvailability);

					}else {
						((TextView) findViewById(R.id.value_info_time)).setText(jobTT.getTimeToEndOneLine());
						findViewById(R.id.linear_info_time).setVisibility(View.VISIBLE);
						findViewById(R.id.txt_more_info).setVisibility(View.GONE);
					}
					break;
			}

			//czy zadanie jest juz moje i ile jeszcze czasu mi zostalo na to
			if(jobTT.isMyBooking()) {
				TextView textViewValueTimeExec = (TextView) findViewById(R.id.txt_time_to_execute_value);
				textViewValueTimeExec.setText(jobTT.getTimeToExecOneLine());

				findViewById(R.id.time_to_execute).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.value_info_time)).setTextColor(getResources().getColor(R.color.light_gray_bttn));
			}else {
				findViewById(R.id.time_to_execute).setVisibility(View.GONE);
				((TextView) findViewById(R.id.value_info_time)).setTextColor(getResources().getColor(R.color.dark_blue));
			}

			//Miejsce (wraz z dystansem)
			if(jobTT.getType() == JobTT.TASK_TYPE_WITH_LOCATION && jobTT.getLatLng() != null) {//zadanie gpsowe
				findViewById(R.id.location_info).setVisibility(View.VISIBLE);
				TextView textViewDistance = (TextView) findViewById(R.id.txt_distance);
				textViewDistance.setText(jobTT.getDistance());

				TextView textViewPlaceName = (TextView) findViewById(R.id.txt_place_name);
				textViewPlaceName.setText(Html.fromHtml(jobTT.getLocationStringHtml()));
			}else {//zadanie nie mapowe
				findViewById(R.id.location_info).setVisibility(View.GONE);
			}

			//przyklad
			if(jobTT.getExampleImg() == null) {
				findViewById(R.id.image).setVisibility(View.GONE);
			}else {
				findViewById(R.id.image).setVisibility(View.VISIBLE);
				if(Misc.fileExist(jobTT.getExampleImgCacheFullPath())){
					LogTT.d(DEBUGTAG, "Image: " + jobTT.getExampleImg() + " from cache: " + jobTT.getExampleImgCacheFullPath());
					((ImageView)findViewById(R.id.image_example)).setImageURI(Uri.fromFile(new File(jobTT.getExampleImgCacheFullPath())));
				}else if(jobTT.getExampleImg() != null){
					LogTT.v(DEBUGTAG, "Image:" + jobTT.getExampleImg() + " from url " );
					new GetPhotoFromWeb().execute(jobTT.getExampleImg());
				}
			}

			// nazwa agenta
			TextView textViewAgentName = (TextView) findViewById(R.id.txt_agent_name);
			textViewAgentName.setText(""+ jobTT.getAgentName());

			//instrukcja
			TextView textViewDescriptio = (TextView) findViewById(R.id.txt_description);
			textViewDescriptio.setText("" + jobTT.getInstructions());

			//czy wyswietlac moje przyciski

			Button bttnBookJob = (Button) findViewById(R.id.button_book);//rezerwuj
			Button bttnDoJob = (Button) findViewById(R.id.button_do_job);//wypelnij
			Button bttnQuitJob = (Button) findViewById(R.id.button_quit_job);//zrezygnuj

			//0 - wyswietlac rezerwuj i czas	 1 - wykonaj i zrezygnuj	2 - nie_wyswietlac
			switch (jobTT.getAgentJobStatus()) {
				case 0: // agentJobStatus
					bttnDoJob.setVisibility(View.GONE);
					bttnQuitJob.setVisibility(View.GONE);
					if(jobTT.isAvaiable()) {
						bttnBookJob.setVisibility(View.VISIBLE);
						findViewById(R.id.txt_more_info_reserved).setVisibility(View.GONE);
					}else {
						bttnBookJob.setVisibility(View.GONE);
						findViewById(R.id.txt_more_info_reserved).setVisibility(View.VISIBLE);
					}
					break;
				case JobTT.STATUS_RESERVED:
					bttnBookJob.setVisibility(View.GONE);
					bttnDoJob.setVisibility(View.VISIBLE);
					bttnQuitJob.setVisibility(View.VISIBLE);
					break;
				default:
					//ukrywam wszystkie
					bttnBookJob.setVisibility(View.GONE);
					bttnDoJob.setVisibility(View.GONE);
					bttnQuitJob.setVisibility(View.GONE);
					break;
			}//switch (jobTT.getAgentJobStatus()){

				//sprawdzanie czy jest to zadanie przyszle
				String reserveAvailability = getResources().getString(R.string.task_available_at);
				// This block runs after the switch, so a future start date or time hides the book
				// button whatever the status chose.
				if(jobTT.getDateStart() != null){
					((TextView) findViewById(R.id.future_info)).setText(getResources().getString(R.string.task_available) + " " +
							DateTimeFormat.forPattern("dd-MM-yyyy").print(jobTT.getDateStart()));
					findViewById(R.id.future_info).setVisibility(View.VISIBLE);
					bttnBookJob.setVisibility(View.GONE);

					// Same midnight-based day count as above; when days is 0 or less nothing is
					// appended, so the availability text stays hidden.
					DateTime nowDay = new DateTime().withTimeAtStartOfDay();
					DateTime startDay = jobTT.getDateStart().withTimeAtStartOfDay();
					Days durationDays = Days.daysBetween(nowDay, startDay);
					int days = durationDays.getDays();
					if(days > 0) {
						reserveAvailability += days + " " + (days > 1 ? getResources().getString(R.string.days) : getResources().getString(R.string.day));
					}

				}else if(jobTT.getTimeStart() != null){
					((TextView) findViewById(R.id.future_info)).setText(getResources().getString(R.string.task_available_at_hour) + " "
							+ DateTimeFormat.forPattern(JobTT.HOUR_FORMAT).print(jobTT.getTimeStart()));
					findViewById(R.id.future_info).setVisibility(View.VISIBLE);
					bttnBookJob.setVisibility(View.GONE);

					// Same hour and minute computation as the earlier block, here appended to the
					// task_available_at prefix.
					DateTime nowDate = new DateTime().withDate(0, 1, 1);
					DateTime  startTime = jobTT.getTimeStart().withDate(0, 1, 1);
					int hours = Hours.hoursBetween(nowDate, startTime).getHours();
					int minutes = 0;
					if(hours > 0) {
						reserveAvailability += hours + " ";
						if(hours == 1) {
							reserveAvailability += getResources().getString(R.string.hour);
						}else if (hours > 1 && hours <= 4) {
							reserveAvailability += getResources().getString(R.string.hours_multiple);
						}else if (hours <= 21) {
							reserveAvailability += getResources().getString(R.string.hours);
						}else if(String.valueOf(hours).endsWith("2") || String.valueOf(hours).endsWith("3") || String.valueOf(hours).endsWith("4")) {
							reserveAvailability += getResources().getString(R.string.hours_multiple);
						}else {
							reserveAvailability += getResources().getString(R.string.hours);
						}
					}

					minutes = Minutes.minutesBetween(nowDate, startTime).getMinutes()%60+1;
					if(minutes > 0) {
						reserveAvailability += (hours > 0 ? ", " : "") + minutes + " ";
						if(minutes == 1) {
							reserveAvailability += getResources().getString(R.string.minute);
						}else if (minutes > 1 && minutes <= 4) {
							reserveAvailability += getResources().getString(R.string.minutes_multiple);
						}else if (minutes <= 21) {
							reserveAvailability += getResources().getString(R.string.minutes);
						}else if(String.valueOf(minutes).endsWith("2") || String.valueOf(minutes).endsWith("3") || String.valueOf(minutes).endsWith("4")) {
							reserveAvailability += getResources().getString(R.string.minutes_multiple);
						}else {
							reserveAvailability += getResources().getString(R.string.minutes);
						}
					}
				}
				// The text is shown only when something was appended to the prefix, that is, a
				// positive day, hour or minute count, and hidden otherwise.
				if(!reserveAvailability.equals(getResources().getString(R.string.task_available_at))){
					TextView raTxt = (TextView) findViewById(R.id.txt_reserve_availability);
					raTxt.setText(reserveAvailability);
					raTxt.setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.txt_reserve_availability).setVisibility(View.GONE);
				}
				//pytania (jezeli zdefiniowane)
				LinearLayout fullLinearLayout = (LinearLayout) findViewById(R.id.question_linear_layout);
				// Clearing first keeps rows from piling up, because each refresh or booking reply
				// renders the job again.
				fullLinearLayout.removeAllViews();
				if(jobTT.questionsList.size() > 0) {
					findViewById(R.id.question_header).setVisibility(View.VISIBLE);
					// The adapter only builds row views; they are added one by one into the
					// LinearLayout rather than shown through a list view.
					QuestionTTArrayAdapter questionAdapter = new QuestionTTArrayAdapter(this, R.layout.question_list_row, jobTT.questionsList);
					for(int i=0;i<jobTT.questionsList.size();i++) {
						View listItem = questionAdapter.getView(i, null, fullLinearLayout);
						fullLinearLayout.addView(listItem);
					}
				}else {
					findViewById(R.id.question_header).setVisibility(View.GONE);
				}
		}
	}

	@Override
	public void onClick(final View v) {
		// Initialised on every click, before the location branch uses mGaTracker.
		initGoogleAnalytics(this);
		logD(String.format("onClick: %d", v.getId()));

		switch (v.getId()) {
		case R.id.button_help:
			showDialogInfoHtml(getResources().getString(R.string.podpowiedz), getResources().getString(R.string.podpowiedz_txt_szczegoly_zadania));
			break;
		case R.id.location_info:
			// Coordinates go in twice, as the map centre and as the query, with the job name as
			// the query label in parentheses.
			String urlFormat = "geo:%s,%s?q=%s,%s(%s)";
			mGaTracker.send(MapBuilder.createEvent("ui_action","intent_out", "geo_place_id",(long) this.taskPlaceId).build());
			// Locale.US with %f gives a dot and six decimals, e.g. 52.2297 becomes "52.229700", so
			// the URI becomes geo:52.229700,21.012200?q=52.229700,21.012200(Name).
			String latStr = String.format(Locale.US, "%f", SettingsApp.tmpJobTT.getLatLng().latitude).replaceAll(",", ".");
			String lngStr = String.format(Locale.US, "%f", SettingsApp.tmpJobTT.getLatLng().longitude).replaceAll(",", ".");
			String url = String.format(Locale.US, urlFormat, latStr, lngStr, latStr,	lngStr, SettingsApp.tmpJobTT.getName());
			LogTT.d(DEBUGTAG, url);
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			startActivity(intent);
			break;
		case R.id.button_book:
			 // The task runs asynchronously, so both list refresh flags are set right away whether
			 // or not the booking later succeeds.
			 new BookJobAsyncTask().execute();
			 SettingsApp.refreshTasksListNew = true;
			 SettingsApp.refreshTasksListReserved = true;
			break;

		case R.id.button_do_job: //switch (jobTT.getAgentJobStatus()) case 1: 
			Intent intentJob = new Intent(this, JobsActivity.class);
			intentJob.putExtra("TASK_PLACE_ID", taskPlaceId);
			// JobsActivity gets the shared job as it currently stands, so a finished refresh or
			// booking reply is what gets passed on.
			intentJob.putExtra("TASK_DATA", SettingsApp.tmpJobTT);
			startActivity(intentJob);
			break;
		case R.id.button_quit_job: //switch (jobTT.getAgentJobStatus()) case 1: 
			// Like booking, the list refresh flags are set without waiting for the server's
			// answer.
			new QuitJobAsyncTask().execute();
			SettingsApp.refreshTasksListNew = true;
			SettingsApp.refreshTasksListReserved = true;
			break;
		
		default:
			logE(String.format("Bark obsługi dla onClick: %d", v.getId()));
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_base_login_refresh, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		LogTT.d(DEBUGTAG, String.format(Locale.US, "onMenuItemSelected: %d", item.getItemId()));
		switch (item.getItemId()) {
		case R.id.refresh:
			// Global refresh flags are set first, then this screen's job is fetched again.
			SettingsApp.refreshAll();
			new UpdateTaskInfo().execute();
			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}
		
	/**
	 * Fetches the current job: the network check and UI work run on the UI thread, the request
	 * runs in doInBackground, and parsing happens in onPostExecute.
	 */
	private class UpdateTaskInfo extends AsyncTask<Void, Void, Void> {
		protected final String DEBUGTAG = "UpdateTaskInfo";
		private ProgressBar progressBar, progresBottom;
		private boolean isConnectionAvailable;
		private String serverResponse = "";
			
		@Override	
		protected void onPreExecute() {
			LogTT.d(DEBUGTAG, "onPreExecute");
			progressBar = (ProgressBar) findViewById(R.id.pbHeaderProgress);
			progressBar.setVisibility(View.VISIBLE);
			progresBottom = (ProgressBar) findViewById(R.id.pbBottomProgress);
			progresBottom.setVisibility(View.VISIBLE);

			// The buttons stay hidden until setupJobInfo sets them again; if there is no
			// connection or the reply is an error they remain hidden.
			findViewById(R.id.button_do_job).setVisibility(View.GONE);
			findViewById(R.id.button_book).setVisibility(View.GONE);
			findViewById(R.id.button_quit_job).setVisibility(View.GONE);

			// Checked on the UI thread before the background step, which only reads the stored
			// result.
			isConnectionAvailable = Misc.checkNetworkShowInfoIfNo(TaskInfoActivity.this);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			LogTT.d(DEBUGTAG, "doInBackground");
			if (isConnectionAvailable) {
				serverResponse = JsonDocumentProvider.getTaskPlace(taskPlaceId, tasksListFrom);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			LogTT.d(DEBUGTAG, "onPostExecute");
                // With no connection nothing is parsed or reported here, because the check above
                // has already informed the user.
                if (isConnectionAvailable) {
                    if (isAnswerCorrect(serverResponse)) {
                        updateJobFromStringJson(serverResponse);
                    } else {
                        afterErrorAction(getErrorCodeFromResponse(serverResponse), TaskInfoActivity.this);
                    }
                }
			// Both progress bars are hidden in every outcome, including no connection and an error
			// reply.
			progressBar.setVisibility(View.GONE);
			progresBottom.setVisibility(View.GONE);
		}
	}
	
	private class QuitJobAsyncTask extends AsyncTask<Void, Void, Void> {
		protected final String DEBUGTAG = "QuitJobAsyncTask";
		private boolean isConnectionAvailable;
		private ProgressDialog dialog;
		private String serverResponse = "";
			
		@Override	
		protected void onPreExecute() {
			LogTT.d(DEBUGTAG, "onPreExecute");
			// The progress dialog is shown only when the network is available; the request is
			// skipped otherwise.
			isConnectionAvailable = Misc.checkNetworkShowInfoIfNo(TaskInfoActivity.this);
			
			if(isConnectionAvailable) {
				try {
					if(dialog == null || (dialog != null && !dialog.isShowing()))
						dialog = ProgressDialog.show(TaskInfoActivity.this, "", getResources().getString(R.string.task_info_dialog_quit), true);
				} catch (Exception e) {
					LogTT.e(DEBUGTAG,e);
				}
			}
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			LogTT.d(DEBUGTAG, "doInBackground");
			if (isConnectionAvailable) {
			// Quitting is keyed by the shared job's getJobId, not by taskPlaceId as booking and
			// fetching are.
			serverResponse = JsonDocumentProvider.quitJob(SettingsApp.tmpJobTT.getJobId());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			LogTT.d(DEBUGTAG, "onPostExecute");
						
			// On success the buttons are hidden and the job is fetched again, since the quit reply
			// is not used to render. Without a connection the else branch still runs, passing on
			// the unchanged empty response.
			if (isConnectionAvailable && isAnswerCorrect(serverResponse)) {
				findViewById(R.id.button_book).setVisibility(View.GONE);
				findViewById(R.id.button_do_job).setVisibility(View.GONE);
				findViewById(R.id.button_quit_job).setVisibility(View.GONE);
				new UpdateTaskInfo().execute();
			}else {
				afterErrorAction(getErrorCodeFromResponse(serverResponse), TaskInfoActivity.this);
			}
			
			// Dismissed whatever the outcome, once the result has been handled.
			if(dialog != null)
				dialog.dismiss();
		}
	}
	
	/**
	 * Books the job by taskPlaceId and renders the server's reply as the updated job, without a
	 * second fetch.
	 */
	private class BookJobAsyncTask extends AsyncTask<Void, Void, Void> {
		protected final String DEBUGTAG = "BookJobAsyncTask";
		private boolean isConnectionAvailable;
		private ProgressDialog dialog;
		private String serverResponse = "";
			
		@Override	
		protected void onPreExecute() {
			LogTT.d(DEBUGTAG, "onPreExecute");
			isConnectionAvailable = Misc.checkNetworkShowInfoIfNo(TaskInfoActivity.this);
			if(isConnectionAvailable) {
				try {
					if(dialog == null || (dialog != null && !dialog.isShowing()) )
						dialog = ProgressDialog.show(TaskInfoActivity.this, "", getResources().getString(R.string.task_info_dialog_book), true);
				} catch (Exception e) {
					LogTT.e(DEBUGTAG,e);
				}
			}
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			LogTT.d(DEBUGTAG, "doInBackground");
			if (isConnectionAvailable) {
				// Uses the screen's place id; the quit task instead uses the shared job's job id.
				serverResponse = JsonDocumentProvider.bookJob(taskPlaceId);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			LogTT.d(DEBUGTAG, "onPostExecute");

			if (isConnectionAvailable && isAnswerCorrect(serverResponse)) {
					// Made visible before rendering, but setupJobInfo then sets the final state of
					// the book button from the returned job's status and start time.
					findViewById(R.id.button_book).setVisibility(View.VISIBLE);
					updateJobFromStringJson(serverResponse);
			}else {
				// As in quitting, a missing connection also leads here, with the empty initial
				// response.
				afterErrorAction(getErrorCodeFromResponse(serverResponse), TaskInfoActivity.this);
			}		
			if(dialog != null)
				dialog.dismiss();
		}
	}

	/**
	 * Downloads the example image identified by the given id into the local cache and then shows
	 * it in the image view.
	 */
	private class GetPhotoFromWeb extends AsyncTask<Integer, Void, Void> {
		private final String DEBUGTAG = "GetPhotoFromWeb";
		private boolean isConnectionAvailable;
		private InputStream serverResponse = null;
		private String picturePath;

		
		@Override
		protected void onPreExecute() {
			LogTT.d(DEBUGTAG, "onPreExecute");
			isConnectionAvailable = Misc.checkNetworkShowInfoIfNo(TaskInfoActivity.this);
		}
		
		@Override
		protected Void doInBackground(Integer... ids) {
			 LogTT.d(DEBUGTAG, "doInBackground");
			 // The cache path and its folder are prepared even without a connection; the file is
			 // written only when the server returns a stream.
			 picturePath = Misc.prepareExampleImgCacheFullPath(ids[0]);
			 File outFile = new File(picturePath);
			 Misc.createDirIfNotExist(outFile.getParent());
			if (isConnectionAvailable) {
				serverResponse = JsonDocumentProvider.getImage(ids[0]);
				if(serverResponse != null) {
					LogTT.d(DEBUGTAG, "save cache file: " + Misc.prepareExampleImgCacheFullPath(ids[0]));
					OutputStream out;
					try {
					    out = new FileOutputStream(picturePath);
					    byte buf[]=new byte[1024];
					    int len;
					    // Copies in 1024-byte chunks until read returns -1 at the end of the
					    // stream.
					    while((len=serverResponse.read(buf))>0)
					    out.write(buf,0,len);
					    out.close();
					    serverResponse.close();
					} catch (IOException e) {
						LogTT.e(DEBUGTAG, e);
					}
				}
			}
			return null;//nic nie zwraca
		}
		
		@Override
		protected void onPostExecute(Void result) {
			LogTT.d(DEBUGTAG, "onPostExecute");
			// The check is on the stream rather than on the copy, so the image is loaded from the
			// cache path whenever the server returned a stream.
			if(serverResponse != null) {
				LogTT.i(DEBUGTAG, "onPostExecute pobrano cos z serwera");
				findViewById(R.id.image).setVisibility(View.VISIBLE);
			    ((ImageView)findViewById(R.id.image_example)).setImageURI(Uri.fromFile(new File(picturePath)));
			}
		}
	}
}
