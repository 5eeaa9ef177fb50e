/*
 * Shows two lists of jobs fetched from the server, reserved jobs and jobs awaiting validation, in
 * two tabs switched by the top buttons, and keeps the device location current while the screen is
 * in the foreground. onResume reads shared flags in SettingsApp to decide which list to reload,
 * then connects a location client. Once connected, it subscribes to updates that are copied into
 * SettingsApp.location. Each reload is an AsyncTask that checks the network and shows a progress
 * bar, then waits on the location check and parses the "jobs" array off the UI thread, then swaps
 * in a new adapter. Tapping a row opens TaskInfoActivity, passing the job both as an intent extra
 * and through SettingsApp.tmpJobTT.
 */
package pl.soldanix.aplikacja;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.soldanix.aplikacja.util.JobTT;
import pl.soldanix.aplikacja.util.JsonDocumentProvider;
import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.Misc;
import pl.soldanix.aplikacja.util.SettingsApp;

public class TasksBookActivity extends StandardFragmentActivity implements View.OnClickListener,
		LocationListener, GooglePlayServicesClient.OnConnectionFailedListener,
		GooglePlayServicesClient.ConnectionCallbacks

{

	/**
	 * Asks for an update every 5000 ms, accepts them as often as every 16 ms, and uses balanced
	 * power accuracy. It is static, so all instances share it, and onConnected passes it to
	 * requestLocationUpdates.
	 */
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000).setFastestInterval(16)
			.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

	/**
	 * Backs the reserved tab's adapter and is replaced with a fresh copy after each fetch. The row
	 * click listener reads this field at click time, so it always sees the list the current
	 * adapter shows.
	 */
	private ArrayList<JobTT> tasksList = new ArrayList<JobTT>();
	/**
	 * Stays null until the first validation fetch completes, and onClick uses that null to decide
	 * whether opening the verify tab must fetch.
	 */
	private ArrayList<JobTT> tasksListVerify;

	private ListView lvReserved;
	private ListView lvVerify;
	private LinearLayout linelaInfoLine;
	private Button bttnListActive;
	private Button bttnListVerify;
	private ImageButton bttnRefresh;
	private ImageButton bttnRefreshVerify;
	private LinearLayout listLayout;
	private LinearLayout listLayoutVerify;
	private LinearLayout linlaHeaderProgress;

	private LocationClient mLocationClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so any use of DEBUGTAG during the superclass's onCreate
		// already sees this value.
		this.DEBUGTAG = "TasksBookActivity";

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tasks_book);

		LogTT.d(DEBUGTAG, "onCreate");

		// przygotowywanie widoków
		listLayout = (LinearLayout) findViewById(R.id.listLayout);
		listLayout.setVisibility(View.VISIBLE);

		linlaHeaderProgress = (LinearLayout) findViewById(R.id.linlaHeaderProgress);
		linelaInfoLine = (LinearLayout) findViewById(R.id.info_line);
		listLayoutVerify = (LinearLayout) findViewById(R.id.listLayoutVerify);
		// The screen starts on the reserved tab with the verify tab hidden.
		listLayoutVerify.setVisibility(View.GONE);

		bttnListActive = (Button) findViewById(R.id.bttn_active);
		bttnListActive.setOnClickListener(this);

		bttnListVerify = (Button) findViewById(R.id.bttn_verify);
		bttnListVerify.setOnClickListener(this);

		bttnRefresh = (ImageButton) findViewById(R.id.bttn_refresh);
		bttnRefresh.setOnClickListener(this);

		bttnRefreshVerify = (ImageButton) findViewById(R.id.bttn_refresh_verify);
		bttnRefreshVerify.setOnClickListener(this);

		// Makes the onResume that follows onCreate load the reserved list, and onResume then
		// clears the flag. The verify list is not loaded here; it waits for its tab, a refresh or
		// its own flag.
		SettingsApp.refreshTasksListReserved = true;
	}

	/**
	 * Uaktualnia listę zadań.
	 * 
	 * @param taskType 1 - zarezerwowane, 2 - do walidacji
	 */
	private void updateTaskList(int taskType){
		LogTT.d(DEBUGTAG, "updateTaskList: " + taskType);
		
		switch (taskType) {
		case 1:
			new UpdateTaskListReserved().execute();
			break;
			
		case 2:
			new UpdateTaskListValidate().execute();
			break;
			
		default:
			LogTT.e(DEBUGTAG, "Nieobsługiwany taskType " + taskType
					+ " updateTaskList");
			break;
		}
	}

	/**
	 * Odswieżamy listę zadań i pobieramy dane o lokalizacji.
	 */
	@Override
	protected void onResume() {
		LogTT.d(DEBUGTAG, "onResume");
		super.onResume();

		// The flags are static in SettingsApp, so other screens can ask for a reload. Each flag is
		// cleared once its fetch starts, so a later resume does not fetch again unless it is set
		// anew.
		if (SettingsApp.refreshTasksListReserved) {
			updateTaskList(1);
			SettingsApp.refreshTasksListReserved = false;
		}

		if (SettingsApp.refreshTasksListVerify) {
			updateTaskList(2);
			SettingsApp.refreshTasksListVerify = false;
		}

		// The client is created once per activity but connected on every resume, and onPause
		// disconnects it, so location updates arrive only while this screen is in the foreground.
		setUpLocationClientIfNeeded();
		mLocationClient.connect();
	}

	@Override
	public void onPause() {
		LogTT.d(DEBUGTAG, "onPause");

		super.onPause();
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
	}

	@Override
	public void onClick(View v) {
		// Analytics is initialised on every click, before any branch uses mGaTracker.
		this.initGoogleAnalytics(this);
		LogTT.d(DEBUGTAG, String.format("onClick button: %d", v.getId()));
		
		switch (v.getId()) {
		case R.id.bttn_refresh:

			updateTaskList(1);
			// Both refresh buttons send the label "button_refresh"; the value 2 marks the reserved
			// list and 3 marks the verify list.
			mGaTracker.send(MapBuilder.createEvent("ui_action", // category
					"menu_button", // action
					"button_refresh", // label
					2L) // value
					.build());
			break;
			
		case R.id.bttn_active:

			// Switching tabs restyles both buttons. The selected one gets the active background, a
			// light icon and gray text, the other the plain background, a dark icon and black
			// text. Padding is set again after each background change because a new background
			// drawable can replace the view's padding.
			bttnListActive.setBackgroundResource(R.drawable.bttn_top_active);
			bttnListActive.setTextColor(getResources().getColor(
					R.color.gray_spanner_border));
			bttnListActive.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.tick_icon_light, 0, 0, 0);
			bttnListActive.setPadding(10, 0, 0, 0);
			bttnListVerify.setBackgroundResource(R.drawable.bttn_top);
			bttnListVerify
					.setTextColor(getResources().getColor(R.color.black));
			bttnListVerify.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.clock_icon_dark, 0, 0, 0);
			bttnListVerify.setPadding(10, 0, 0, 0);

			listLayout.setVisibility(View.VISIBLE);
			listLayoutVerify.setVisibility(View.GONE);
			
			mGaTracker.send(MapBuilder.createEvent("ui_action", // category
					"top_tab", // action
					"button_active", // label
					null) // value
					.build());
			break;
			
		case R.id.bttn_verify:
			
			// jeśli puste to pobieramy nowe
			if(tasksListVerify == null){
				// Only null triggers the fetch, that is before the first validation fetch
				// completes. An empty list from an earlier fetch is kept until a refresh.
				updateTaskList(2);
			}

			bttnListVerify.setBackgroundResource(R.drawable.bttn_top_active);
			bttnListVerify.setTextColor(getResources().getColor(
					R.color.gray_spanner_border));
			bttnListVerify.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.clock_icon_light, 0, 0, 0);
			bttnListVerify.setPadding(10, 0, 0, 0);
			bttnListActive.setBackgroundResource(R.drawable.bttn_top);
			bttnListActive.setTextColor(getResources()
					.getColor(R.color.black));
			bttnListActive.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.tick_icon_dark, 0, 0, 0);
			bttnListActive.setPadding(10, 0, 0, 0);

			listLayout.setVisibility(View.GONE);
			listLayoutVerify.setVisibility(View.VISIBLE);
			
			mGaTracker.send(MapBuilder.createEvent("ui_action", // category
					"top_tab", // action
					"button_verify", // label
					null) // value
					.build());
			break;
			
		case R.id.bttn_refresh_verify:
			
			mGaTracker.send(MapBuilder.createEvent("ui_action", // category
					"menu_button", // action
					"button_refresh", // label
					3L) // value
					.build());

			updateTaskList(2);
			break;
			
		default:
			LogTT.w(DEBUGTAG, "Jakis inny button, pomijamy");
			break;
		}
	}

	/**
	 * Obsługa zmiany lokalizacji.
	 */
	@Override
	public void onLocationChanged(Location location) {
		LogTT.d(DEBUGTAG, "onLocationChanged");
		// The first fix is copied into a new object. Later fixes are written into that same object
		// with set, so code holding the SettingsApp.location reference sees each new fix.
		if (SettingsApp.location == null) {
			SettingsApp.location = new Location(location);
		} else {
			SettingsApp.location.set(location);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		LogTT.d(DEBUGTAG, String.format("onMenuItemSelected: %d", item.getItemId()));

		switch (item.getItemId()) {
		case R.id.refresh:

			// wywołujemy metode uaktualniania stanu osoby i listy zadań
			SettingsApp.refreshAll();
			// The refresh menu item reloads both lists whichever tab is showing, after
			// SettingsApp.refreshAll.
			updateTaskList(1);
			updateTaskList(2);

			break;

		default:
			// Other items go to the superclass; only the refresh item returns true here.
			return super.onMenuItemSelected(featureId, item);
		}

		return true;
	}

	/**
	 * Pobieramy klienta geolokalizacyjnego.
	 */
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			// This activity receives both the connection callbacks and the failure callback.
			mLocationClient = new LocationClient(getApplicationContext(),
					this, // ConnectionCallbacks
					this); // OnConnectionFailedListener
		}
	}

	// Implementacja interfejsu OnConnectionFailedListener
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	// Implementacja interface ConnectionCallbacks
	@Override
	public void onConnected(Bundle dataBundle) {
		// Updates are requested only after the connection succeeds. onConnectionFailed and
		// onDisconnected do nothing, so on failure SettingsApp.location keeps its last value.
		mLocationClient.requestLocationUpdates(REQUEST, this); // LocationListener
	}

	@Override
	public void onDisconnected() {
	}

	/**
	 * Klasa odpowiedzialna za pobranie i wyświetlenie listy zadań
	 * zarezerwowanych
	 */
	private class UpdateTaskListReserved extends
			AsyncTask<Void, Void, Void> {
		private static final String DEBUGTAG = "UpdateTaskListReserved";
		/**
		 * Set on the UI thread in onPreExecute and read in doInBackground. When it is false,
		 * doInBackground skips the fetch and the list ends up empty.
		 */
		private boolean isConnectionAvailable;
		ArrayList<JobTT> newTasksList = new ArrayList<JobTT>();
		private String serverResponse = "";
		/**
		 * Stays false when there is no network, because the location check is then skipped, so
		 * onPostExecute also shows the no-GPS toast in that case.
		 */
		private boolean gpsOk = false;

		@Override
		protected void onPreExecute() {
			LogTT.d(DEBUGTAG, "onPreExecute");

			// np. pokazywanie kołowrotka
			linelaInfoLine.setVisibility(View.GONE);
			linlaHeaderProgress.setVisibility(View.VISIBLE);
			isConnectionAvailable = Misc
					.checkNetworkShowInfoIfNo(TasksBookActivity.this);
		}

		/**
		 * Pobieranie zadań.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			LogTT.d(DEBUGTAG, "doInBackground");
			if (isConnectionAvailable) {

				gpsOk = Misc
						.checkLocationOrWait();

				serverResponse = JsonDocumentProvider.getTasks(JobTT.STATUS_RESERVED);

				// A null or empty response leaves newTasksList empty. A JSONException partway
				// through keeps the jobs parsed before it: with three jobs where the third fails,
				// two are shown.
				if (serverResponse != null && serverResponse.length() > 0) {
					try {
						JSONObject serverResponseJson = new JSONObject(
								serverResponse);

						// A response without a "jobs" key also yields an empty list, which brings
						// up the info line in onPostExecute.
						if (serverResponseJson != null
								&& serverResponseJson.has("jobs")) {
							JSONArray jsonJobsArry = serverResponseJson
									.getJSONArray("jobs");

							for (int i = 0; i < jsonJobsArry.length(); i++) {
								LogTT.d(DEBUGTAG,
										"Dodajemy job");
								newTasksList.add(new JobTT(
										jsonJobsArry.getJSONObject(i)));
							}
						}
					} catch (JSONException e) {
						LogTT.e(DEBUGTAG, e);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			LogTT.d(DEBUGTAG, "onPostExecute ");

			if (!gpsOk) {
				Toast.makeText(TasksBookActivity.this, R.string.no_gps,
						Toast.LENGTH_LONG).show();
			}

			linlaHeaderProgress.setVisibility(LinearLayout.GONE);
			lvReserved = (ListView) findViewById(R.id.list);
			lvReserved.setVisibility(LinearLayout.GONE);
			// The fetched jobs are copied into a new list for the adapter and for the click
			// listener.
			tasksList = new ArrayList<JobTT>(newTasksList);

			lvReserved.setAdapter(new JobTTArrayAdapter(
					TasksBookActivity.this, R.layout.job_list_row,
					tasksList));

			lvReserved.setVisibility(LinearLayout.VISIBLE);
			lvReserved.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					LogTT.d(
							DEBUGTAG,
							"onItemClick Id: "
									+ tasksList.get(position).getId()
									+ " Name: "
									+ tasksList.get(position).getName());

					Intent intent = new Intent(TasksBookActivity.this,
							TaskInfoActivity.class);
					intent.putExtra("TASK_PLACE_ID", tasksList.get(position)
							.getId());
					intent.putExtra("TASK_DATA", tasksList.get(position));
					// The selected job also goes into SettingsApp.tmpJobTT, alongside the
					// TASK_DATA extra.
					SettingsApp.tmpJobTT = tasksList.get(position);
					startActivity(intent);
				}
			});

			// The info line, hidden in onPreExecute, appears only for an empty result, which
			// includes a skipped fetch when there is no network.
			if (tasksList.size() == 0) {
				linelaInfoLine.setVisibility(LinearLayout.VISIBLE);
			}
		}
	}

	/**
	 * Klasa odpowiedzialna za pobranie i wyświetlenie listy do walidacji
	 */
	private class UpdateTaskListValidate extends
			AsyncTask<Void, Void, Void> {
		private static final String DEBUGTAG = "UpdateTaskListValidate";
		private boolean isConnectionAvailable;
		ArrayList<JobTT> newTasksList = new ArrayList<JobTT>();
		private String serverResponse = "";
		private boolean gpsOk = false;

		@Override
		protected void onPreExecute() {
			LogTT.d(DEBUGTAG, "onPreExecute");

			// Unlike the reserved task, this one toggles the info line and progress bar only when
			// the network is available.
			isConnectionAvailable = Misc
					.checkNetworkShowInfoIfNo(TasksBookActivity.this);
			if (isConnectionAvailable) {
				findViewById(R.id.info_line_verify)
						.setVisibility(View.GONE);
				findViewById(R.id.linlaHeaderProgressVerify)
						.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Pobieranie zadań
		 */
		@Override
		protected Void doInBackground(Void... params) {
			LogTT.d(DEBUGTAG, "doInBackground");
			if (isConnectionAvailable) {

				gpsOk = Misc
						.checkLocationOrWait();

				// This list asks the server for jobs with JobTT.STATUS_DONE, where the reserved
				// task uses STATUS_RESERVED.
				serverResponse = JsonDocumentProvider.getTasks(JobTT.STATUS_DONE);

				if (serverResponse != null && serverResponse.length() > 0) {
					try {
						JSONObject serverResponseJson = new JSONObject(
								serverResponse);
						if (serverResponseJson != null
								&& serverResponseJson.has("jobs")) {
							JSONArray jsonJobsArry = serverResponseJson
									.getJSONArray("jobs");

							for (int i = 0; i < jsonJobsArry.length(); i++) {
								LogTT.d(DEBUGTAG,
										"Dodajemy job");
								newTasksList.add(new JobTT(
										jsonJobsArry.getJSONObject(i)));
							}
						}
					} catch (JSONException e) {
						LogTT.e(DEBUGTAG, e);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			LogTT.d(DEBUGTAG, "onPostExecute ");

			if (!gpsOk) {
				Toast.makeText(TasksBookActivity.this, R.string.no_gps,
						Toast.LENGTH_LONG).show();
			}

			if (isConnectionAvailable) {
				// Only the validation list checks the response with isAnswerCorrect and hands the
				// error code to afterErrorAction. The list is still rebuilt afterwards from
				// whatever was parsed.
				if (!isAnswerCorrect(serverResponse)) {
					// istnieje konkretny błąd
					afterErrorAction(
							getErrorCodeFromResponse(serverResponse),
							TasksBookActivity.this);
				}
			}

			findViewById(R.id.linlaHeaderProgressVerify)
					.setVisibility(LinearLayout.GONE);
			lvVerify = (ListView) findViewById(R.id.listVerify);
			lvVerify.setVisibility(LinearLayout.GONE);
			tasksListVerify = new ArrayList<JobTT>(newTasksList);

			lvVerify.setAdapter(new JobTTArrayAdapter(TasksBookActivity.this,
					R.layout.job_list_row_validate, tasksListVerify));
			lvVerify.setVisibility(LinearLayout.VISIBLE);
			lvVerify.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					LogTT.d(
							DEBUGTAG,
							"onItemClick Id: "
									+ tasksListVerify.get(position).getId()
									+ " Name: "
									+ tasksListVerify.get(position).getName());

					Intent intent = new Intent(TasksBookActivity.this,
							TaskInfoActivity.class);
					// Only this list adds TASKS_LIS_FROMT, with the value 2, the same number
					// updateTaskList uses for this list.
					intent.putExtra("TASKS_LIS_FROMT", 2);
					intent.putExtra("TASK_PLACE_ID", tasksListVerify.get(
							position).getId());
					intent.putExtra("TASK_DATA",
							tasksListVerify.get(position));
					SettingsApp.tmpJobTT = tasksListVerify.get(position);

					startActivity(intent);
				}
			});
			// An empty result, including one from a failed or skipped fetch, shows the verify info
			// line.
			if (tasksListVerify.size() == 0) {
				findViewById(R.id.info_line_verify)
						.setVisibility(View.VISIBLE);
			}
		}
	}

}
