/*
 * Shows the user's tasks as a list and as map markers, behind a one-time terms screen. onCreate
 * either shows the terms, filled in by GetTermsAsyncTask, or builds the list and map tabs;
 * accepting the terms stores the flag and opens TabStart. Each onResume registers for cloud
 * messaging when no id is stored, connects the location client, and runs UpdateTaskList when
 * SettingsApp.refreshTasksListNew is set. Location updates are copied into the shared
 * SettingsApp.location, redraw the range circle and centre the map once. UpdateTaskList downloads
 * jobs in the background, then replaces tasksList, rebinds the list and redraws markers whose
 * snippets index into that list.
 */
package pl.soldanix.aplikacja;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.soldanix.aplikacja.util.JobTT;
import pl.soldanix.aplikacja.util.JsonDocumentProvider;
import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.Misc;
import pl.soldanix.aplikacja.util.SettingsApp;

/**
 * Acts as its own listener for button clicks, location-client connection callbacks, marker taps
 * and location updates, so all of these arrive on this one instance.
 */
public class TasksActivity extends StandardFragmentActivity implements View.OnClickListener, 
	GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener,
	GoogleMap.OnMarkerClickListener, LocationListener
{
	
	private ListView lv;
	private ImageButton bttnLista, bttnMapa, bttnRefresh;
	private GoogleMap map;
	private Circle circle;
	private LinearLayout listLayout;
	private RelativeLayout mapLayout;
	private TextView zasiegText;
	private LinearLayout linlaHeaderProgress;
	private LinearLayout linelaInfoLine;
	
	/**
	 * Set false only in onCreate, so the automatic centre-and-zoom happens at most once per
	 * activity instance, not once per resume.
	 */
	private boolean zoomInDone;
	
	/**
	 * Backs both the list adapter and marker taps; UpdateTaskList replaces it with a fresh copy
	 * instead of changing it in place, so marker snippet numbers match list positions.
	 */
	private ArrayList<JobTT> tasksList = new ArrayList<JobTT>();
	
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000)         // 5 seconds
			.setFastestInterval(16)    // 16ms = 60fps
			.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

	/**
	 * Created lazily in onResume, connected on each resume and disconnected in onPause, so
	 * location updates stop while the activity is paused.
	 */
	private LocationClient mLocationClient;
	
	/**
	 * Obtained in onCreate only on the tabs path; registerBackground fetches its own instance when
	 * this is still null.
	 */
	GoogleCloudMessaging gcm;
    /**
     * Read from local storage in onResume; an empty value triggers registerBackground, which
     * overwrites this field with the new id.
     */
    String regid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DEBUGTAG = "TasksActivity";

        super.onCreate(savedInstanceState);

		// Until the terms are accepted, none of the tabs, the map or the location client are set
		// up; onResume checks the same flag before touching them.
		if(!SettingsApp.isTasksTermsAccepted())
		{
			GetTermsAsyncTask termsAsyncTask = new GetTermsAsyncTask();
			try {
				// The download runs in the background and onPostExecute fills in the terms text.
				// Until then, or if it fails or there is no network, "..." is shown.
				termsAsyncTask.execute();
			}
			catch (Exception e)
			{
				LogTT.e(DEBUGTAG, e);
			}
			
			// Setting the layout after starting the task is still in time: onPostExecute runs on
			// the main thread, which cannot run it before onCreate returns, so textViewTerms
			// exists when it is filled in.
			setContentView(R.layout.activity_tasks_accept_terms);
			((TextView)findViewById(R.id.textViewTerms)).setText(Html.fromHtml(regulamin != null ? regulamin : "..."));

			Button acceptTerms = (Button)findViewById(R.id.buttonAcceptTaskTerms);
			acceptTerms.setOnClickListener(this);
		}
		else
		{
			setContentView(R.layout.activity_tasks);

			zoomInDone = false;
			
			LogTT.d(DEBUGTAG, "onCreate");
	
			listLayout = (LinearLayout) findViewById(R.id.listLayout);
			listLayout.setVisibility(LinearLayout.VISIBLE);
			
			linlaHeaderProgress = (LinearLayout) findViewById(R.id.linlaHeaderProgress);
			linelaInfoLine = (LinearLayout) findViewById(R.id.info_line);
			
			mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
			mapLayout.setVisibility(RelativeLayout.GONE);
			
			bttnLista = (ImageButton) findViewById(R.id.bttn_lista); 
			bttnLista.setOnClickListener(this);
			
			bttnMapa = (ImageButton) findViewById(R.id.bttn_mapa);
			bttnMapa.setOnClickListener(this);
			
			bttnRefresh = (ImageButton) findViewById(R.id.bttn_refresh);
			bttnRefresh.setOnClickListener(this);
			
	
			updateRangeTextOnMap(SettingsApp.getUserRange());
			
			setUpMapIfNeeded();
	
			// Makes the first onResume load the list; onResume clears the flag once it has started
			// the download.
			SettingsApp.refreshTasksListNew = true;
			

            gcm = GoogleCloudMessaging.getInstance(this.getApplicationContext());
		}
	};
	
	private void updateRangeTextOnMap(int range)
	{
		zasiegText = (TextView) findViewById(R.id.zasieg_txt);
		// Built as HTML so only the number and unit are coloured; e.g. a range of 15 gives the
		// radius label followed by "15 km".
		String text = getResources().getString(R.string.your_radius)+" <font color=#089a10>"+range+" km</font>";
		zasiegText.setText(Html.fromHtml(text));
	}
	
	private void updateTaskList()
	{
		LogTT.d(DEBUGTAG, "updateTaskList()");
		new UpdateTaskList().execute();
	}
	
	@Override
	protected void onResume() {
		LogTT.d(DEBUGTAG, "onResume");
		

        regid = Misc.getRegistrationId(this.getApplicationContext());

        
        // An empty stored id means no registration has been reported yet, so one is requested in
        // the background on each resume until it succeeds.
        if (regid.length() == 0) {
        	LogTT.d(DEBUGTAG, "Brak rejestracji w GCM, rejestrujemy");
        	registerBackground();
        } else {
        	LogTT.d(DEBUGTAG, "Jest: "+regid);
        }
		
		super.onResume();

		// The connect here pairs with the disconnect in onPause, and onConnected then starts the
		// updates.
		if(SettingsApp.isTasksTermsAccepted())
		{
			setUpMapIfNeeded();
			setUpLocationClientIfNeeded();
			
			
			mLocationClient.connect();
		}
		
		if(SettingsApp.refreshTasksListNew && SettingsApp.isTasksTermsAccepted())
		{
			LogTT.d(DEBUGTAG, "onResume refresh true");
			updateTaskList();
			SettingsApp.refreshTasksListNew = false;
		}	
			
	}
	
	/**
	 * Called when we no longer are visible. In our case, disconnect from LocationClient, stopping
	 * location updates.
	 */
	@Override
	public void onPause() {
		LogTT.d(DEBUGTAG, "onPause");
		super.onPause();
		if (mLocationClient != null)
		{
			mLocationClient.disconnect();
		}
	}
	
	/**
	 * getMap can return null while the fragment's map is not ready; map then stays null and the
	 * next call tries again, which is why later uses check map first.
	 */
	private void setUpMapIfNeeded() {
	    // Do a null check to confirm that we have not already instantiated the map.
	    if (map == null) {
	    	map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
	                            .getMap();
	        // Check if we were successful in obtaining the map.
	        if (map != null) {
	        	setUpMap();
	        }
	    }
	}
	
	private void setUpMap() {
		LogTT.d(DEBUGTAG, "setUpMap");
	    map.setMyLocationEnabled(true);
	    map.setOnMarkerClickListener(this);
	    
	    // The zoom is skipped while no location is stored or its latitude is exactly 0.
	    if(SettingsApp.location != null && SettingsApp.location.getLatitude() != 0)
	    {
	    	map.animateCamera(CameraUpdateFactory.zoomTo(10));
	    }
	}
	
	 /*
	  * Set up the {@link LocationClient} if it's not set up already.
	  */
	private void setUpLocationClientIfNeeded() {
	    if (mLocationClient == null) {
	    	mLocationClient = new LocationClient(
	    			getApplicationContext(),
	                this,  // ConnectionCallbacks
	                this); // OnConnectionFailedListener
	    }
	}
	
	@Override
	public void onClick(View v)
	{
		// Analytics is initialised on each click, before any event is sent through mGaTracker
		// below.
		initGoogleAnalytics(this);
		
		LogTT.d(DEBUGTAG, String.format(Locale.ENGLISH, "onClick button: %d", v.getId()));
		
		switch(v.getId())
		{
			case R.id.bttn_mapa:
				// Obsluga klikniecia na button mapa
				bttnMapa.setImageResource(R.drawable.mapa_bttn_selected);
				bttnMapa.setBackgroundResource(R.drawable.bttn_top_active);

				bttnLista.setImageResource(R.drawable.lista_bttn);
				bttnLista.setBackgroundResource(R.drawable.bttn_top);
				
				listLayout.setVisibility(LinearLayout.GONE);
				mapLayout.setVisibility(RelativeLayout.VISIBLE);
				
				mGaTracker.send(MapBuilder
					      .createEvent("ui_action",     // Event category (required)
					                   "top_tab",  // Event action (required)
					                   "button_mapa",   // Event label
					                   null)            // Event value
					   .build()
					  );
				
				// zoomInDone is shared with onLocationChanged, so the camera is centred and zoomed
				// at most once, whichever comes first once the map is there.
				if (SettingsApp.location != null && !zoomInDone && map != null) {
					zoomInDone = true;
					
					map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(SettingsApp.location.getLatitude(), SettingsApp.location.getLongitude())));
					map.animateCamera(CameraUpdateFactory.zoomTo(10));
					
					updateCircle(SettingsApp.location);
				}
				
				break;
			case R.id.bttn_lista:
				
				// obsluga klikniecia na button lista
				
				bttnLista.setImageResource(R.drawable.lista_bttn_selected);
				bttnLista.setBackgroundResource(R.drawable.bttn_top_active);	
				
				bttnMapa.setImageResource(R.drawable.mapa_bttn);
				bttnMapa.setBackgroundResource(R.drawable.bttn_top);
				
				listLayout.setVisibility(LinearLayout.VISIBLE);
				mapLayout.setVisibility(RelativeLayout.GONE);
				
				mGaTracker.send(MapBuilder
					      .createEvent("ui_action",     // Event category (required)
					                   "top_tab",  // Event action (required)
					                   "button_lista",   // Event label
					                   null)            // Event value
					   .build()
					  );
				
				break;
			case R.id.bttn_refresh:
				
				// obsluga klikniecia na button od odswiezania listy zadan
				mGaTracker.send(MapBuilder
					      .createEvent("ui_action",     // Event category (required)
					                   "button",  		// Event action (required)
					                   "button_refresh",   // Event label
					                   1L)            // Event value
					   .build()
					  );
				
				updateTaskList();
				
				break;
			// Stores the acceptance, then closes this terms screen and opens TabStart instead of
			// switching layouts in place.
			case R.id.buttonAcceptTaskTerms:
				SettingsApp.setTasksAcceptedTerms(this, "1");
				Intent intent = new Intent(getApplicationContext(), TabStart.class);
				finish();
		        startActivity(intent);
				break;
			default:
				LogTT.w(DEBUGTAG, "Jakis inny button, pomijamy");
				break;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		LogTT.v(DEBUGTAG, "onLocationChanged");
		
		
		// The first fix is copied into a new Location; later ones are copied into the same object
		// with set, so anything holding SettingsApp.location sees the update.
		if(SettingsApp.location == null)
		{
			SettingsApp.location = new Location(location);
		}
		else SettingsApp.location.set(location);

		// The circle follows every fix, while the camera moves only on the first one (see
		// zoomInDone).
		updateCircle(location);
		
		if (!zoomInDone && map != null) {
			zoomInDone = true;
			
			map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
			map.animateCamera(CameraUpdateFactory.zoomTo(10));
		}
	}
	
	/**
	 * Removing the previous circle first keeps a single range circle on the map; a null location
	 * draws nothing and leaves the old circle.
	 */
	public void updateCircle(Location location)
	{
		LogTT.d(DEBUGTAG, "updateCircle");
		if (location != null)
		{
			if(circle != null)
			circle.remove();
			
			setUpCircleInMap(SettingsApp.getUserRange(), location);
		}
	}
	
	private void setUpCircleInMap(int radiusInKiloMeters, Location location)
	{
		setUpMapIfNeeded();
		// Without a map yet, no circle is drawn; the next location update or range change adds it.
		if (map == null)
			return;
		
		circle = map.addCircle(new CircleOptions()
	     .center(new LatLng(location.getLatitude(), location.getLongitude()))
	     .radius(radiusInKiloMeters*1000)
	     .strokeColor(Color.parseColor("#2449de07"))
	     .fillColor(Color.parseColor("#242e901e")));
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}

	/**
	 * Runs after each connect from onResume; the request ends with the disconnect in onPause.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		mLocationClient.requestLocationUpdates(REQUEST, this);  // LocationListener
		
	}

	@Override
	public void onDisconnected() {
		
	}
	
	// Wynik listy zadan
	private class UpdateTaskList extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Results of doInBackground, read in onPostExecute on the main thread; with no network,
		 * gpsOk and agentRange keep their defaults, so that case shows the no-GPS toast and leaves
		 * the range unchanged.
		 */
		private final static String DEBUGTAG = "UpdateTasksList";
		private boolean isConnectionAvailable;
		private String serverResponse = "";
		private boolean gpsOk = false;
		private int agentRange = 0;
		/**
		 * At most one of these is set: an error message naming a known string resource becomes a
		 * dialog, any other message a toast.
		 */
		String errorToastMsg = null;
		AlertDialog.Builder alertBuilder;

		/**
		 * Filled only in the background; onPostExecute copies it into tasksList, so an empty reply
		 * empties the list and clears the markers.
		 */
		ArrayList<JobTT> newTasksList = new ArrayList<JobTT>();

		@Override
		protected void onPreExecute()
		{
			LogTT.d(DEBUGTAG, "onPreExecute");
			
			linelaInfoLine.setVisibility(LinearLayout.GONE);
			linlaHeaderProgress.setVisibility(LinearLayout.VISIBLE);
			// When false, doInBackground skips the whole download and onPostExecute skips the
			// answer check.
			isConnectionAvailable = Misc.checkNetworkShowInfoIfNo(TasksActivity.this);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			LogTT.d(DEBUGTAG, "doInBackground");
			if (isConnectionAvailable) {
				// Runs before the download; its result only decides whether the no-GPS toast
				// appears.
				gpsOk = Misc.checkLocationOrWait();

				serverResponse = JsonDocumentProvider.getTasks(0);

				// analiza tablicy json
				JSONObject serverResponseJson;

				try
				{
					// A null or empty reply leaves newTasksList empty; onPostExecute still runs
					// its answer check and shows an empty list.
					if(serverResponse == null || serverResponse.length()<=0)
						return null;
					
					serverResponseJson = new JSONObject(serverResponse);
					if (serverResponseJson.has("error") && serverResponseJson.getInt("error") == 1) {
						if (serverResponseJson.has("error_message")) {

							// error_message is looked up as the name of a string resource; 0 means
							// there is no such resource, so the raw text becomes a toast instead.
							// The dialog is only built here and shown later on the main thread.
							int errorId = getResources().getIdentifier(serverResponseJson.getString("error_message"), "string", getPackageName());
							if (errorId != 0) {

								alertBuilder= new AlertDialog.Builder(TasksActivity.this);
								alertBuilder.setMessage(errorId)
								.setTitle("Oops...")
								.setCancelable(false)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});

							} else errorToastMsg = serverResponseJson.getString("error_message");
						}
						// Any error reply stops parsing; with a dialog pending, onPostExecute
						// skips the whole refresh, while with a toast or no message it goes on and
						// shows an empty list.
						return null;
					}

				}
				catch (JSONException e){
					LogTT.e(DEBUGTAG, e);
					return null;
				}

				if(serverResponseJson == null) return null;
				
				try
				{
					if(serverResponseJson.has("jobs"))
					{
						JSONArray jsonJobsArry = serverResponseJson.getJSONArray("jobs");
						
						// Each element becomes one JobTT in server order; list rows and marker
						// snippets both use these positions.
						for(int i=0;i<jsonJobsArry.length();i++)
						{
							// tworze obiekt zadania
							LogTT.d(DEBUGTAG,"Dodajemy job");
							newTasksList.add(new JobTT(jsonJobsArry.getJSONObject(i)));
						}
					}
			
					// response_data and agent_range are optional; a missing or null value leaves
					// agentRange at 0, which onPostExecute ignores.
					if(serverResponseJson.has("response_data") && (!serverResponseJson.isNull("response_data")))
					{
						JSONObject responseData = serverResponseJson.getJSONObject("response_data");
						
						if(responseData.has("agent_range") && (!responseData.isNull("agent_range")))
						{
							agentRange = responseData.getInt("agent_range");
						}
						else {
							LogTT.d(DEBUGTAG, "Brak agent_range");
						}
					}
				}
				catch (JSONException e)
				{
					// A bad job or range entry ends parsing there; jobs already added are still
					// shown.
					LogTT.e(DEBUGTAG, e);
				}
				
			}
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result)
		{
			LogTT.d(DEBUGTAG, "onPostExecute");
			linlaHeaderProgress.setVisibility(LinearLayout.GONE);
			
			// A pending dialog replaces all other feedback and the refresh below, so the previous
			// list and markers stay.
			if (alertBuilder != null) {
				alertBuilder.show();
			} else {
				if (errorToastMsg != null) {
					Toast.makeText(TasksActivity.this, errorToastMsg, Toast.LENGTH_LONG).show();
				}
				if (!gpsOk) {
					Toast.makeText(TasksActivity.this, R.string.no_gps, Toast.LENGTH_LONG).show();
				}

				// Offline runs skip this check, since serverResponse is then still empty.
				if (isConnectionAvailable && !isAnswerCorrect(serverResponse)) {
					afterErrorAction(getErrorCodeFromResponse(serverResponse), TasksActivity.this);
				}

				// Adopts a server range when it is positive and differs from the stored one; e.g.
				// stored 10 and received 25 updates the setting, the label and the circle.
				if(agentRange>0 && agentRange != SettingsApp.getUserRange())
				{
					LogTT.d(DEBUGTAG, "Aktualizujemy range: "+agentRange); // TODO Sprawdzic czy ma sens
					SettingsApp.setUserRange(TasksActivity.this, agentRange);
					updateRangeTextOnMap(agentRange);
					updateCircle(SettingsApp.location);
				}
				
				// Inicjalizujemy liste tasków

				lv = (ListView) findViewById(R.id.list);
				lv.setVisibility(ListView.GONE);
				// A fresh copy is bound, so positions passed to the click listener match the
				// marker snippet numbers built from newTasksList below.
				tasksList = new ArrayList<JobTT>(newTasksList);
				lv.setAdapter(new JobTTArrayAdapter(TasksActivity.this, R.layout.job_list_row, tasksList));
				
				lv.setVisibility(ListView.VISIBLE);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						LogTT.d(DEBUGTAG, "onItemClick Id: " + tasksList.get(position).getId() + " Name: " + tasksList.get(position).getName());
	
						Intent intent = new Intent(TasksActivity.this, TaskInfoActivity.class);
						intent.putExtra("TASK_PLACE_ID",tasksList.get(position).getId());
						intent.putExtra("TASK_DATA", tasksList.get(position));
						startActivity(intent);
					}
				});
				
				// The info line, hidden in onPreExecute, reappears only when no job came back.
				if (tasksList.size() == 0) {
					linelaInfoLine.setVisibility(LinearLayout.VISIBLE);
				}
				
				///////////////////
				// Uzupelnienie mapy
				///////////////////
				
				if(map!=null)
				{
					// clear also removes the range circle; the next location update redraws it
					// through updateCircle.
					map.clear();
		
					if(newTasksList != null && newTasksList.size()>0)
					{
						int tmpMapPin = R.drawable.map_item;
						
						for (int i = 0; i < newTasksList.size(); i++) {
							if (newTasksList.get(i).getLatLng() != null)
							{
								// Status 0 gets the default pin when isLocationJobAvailable holds
								// and the yellow one otherwise; STATUS_RESERVED gets violet and
								// any other status blue.
								if (newTasksList.get(i).getAgentJobStatus() == 0) {
									if (newTasksList.get(i).isLocationJobAvailable()) tmpMapPin = R.drawable.map_item; 
									else tmpMapPin = R.drawable.map_item_yellow; 
								} else if (newTasksList.get(i).getAgentJobStatus() == JobTT.STATUS_RESERVED) {
									tmpMapPin = R.drawable.map_item_violet;
								} else {
									tmpMapPin = R.drawable.map_item_blue;
								}
		
								// The snippet keeps i, the job's position in the whole list, not a
								// count of markers; e.g. with jobs 0 and 2 located and job 1 not,
								// the snippets are 0 and 2, which still match tasksList.
								map.addMarker(new MarkerOptions()
										.position(newTasksList.get(i).getLatLng())
										.icon(BitmapDescriptorFactory
												.fromResource(tmpMapPin))
												.anchor(0.5f, 1.0f)
												.snippet(Integer.toString(i))
												
										);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {

		LogTT.d(DEBUGTAG, "Tap marker: "+marker.getSnippet());

		// Parses the index stored by UpdateTaskList; here the job is handed over through
		// SettingsApp.tmpJobTT, not as an intent extra as the list click does.
		int position = Integer.parseInt(marker.getSnippet());
		
		Intent intent = new Intent(TasksActivity.this, TaskInfoActivity.class);

		intent.putExtra("TASK_PLACE_ID",tasksList.get(position).getId());
		SettingsApp.tmpJobTT = tasksList.get(position);
		startActivity(intent);

		// Returning false lets the map also run its default marker handling, such as moving the
		// camera to the marker.
		return false;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		initGoogleAnalytics(this);
		
		boolean handled = true;

		LogTT.d(DEBUGTAG, String.format(Locale.ENGLISH, "onMenuItemSelected: %d", item.getItemId()));
		
		 // Handle item selection
	    switch (item.getItemId()) {
	    	case R.id.refresh:
	    		// Unlike the top refresh button, the menu item first calls SettingsApp.refreshAll
	    		// before reloading tasks.
	    		SettingsApp.refreshAll();
	    		updateTaskList();
	    		mGaTracker.send(MapBuilder
					      .createEvent("ui_action",     		// Event category (required)
					                   "menu_button",  		// Event action (required)
					                   "button_refresh",   	// Event label
					                   1L) // Event value
					   .build()
					  );
	    		break;
	    	default:
	    		handled = super.onMenuItemSelected(featureId, item);
	    		break;
	    }

	    return handled;
	}
	
	private void registerBackground() {
        new AsyncTask<Void,Void,String>() {
	       @Override
	       protected String doInBackground(Void... params) {
	           String msg;
	           try {
        	   if (gcm == null) {
                       gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                   }
	                // A blocking network call, hence the background task; regid is the activity
	                // field, so onPostExecute logs the same value.
	                regid = gcm.register(SettingsApp.GCM_SENDER_ID);
	               msg = "Device registered, registration id="+regid;
	               if ((regid!=null) && !regid.equals("")) {
	         String response = JsonDocumentProvider.registerGcmId(regid);
	                   if (response != null) {
	                 // The id is stored locally only when the server answered, so a failed report
	                 // leaves it empty and the next onResume tries again.
	                 Misc.setRegistrationId(getApplicationContext(), regid);
	                   }
	               }
	           } catch (IOException ex) {
	       LogTT.e(DEBUGTAG, ex);
	               // The message is only returned; onPostExecute logs regid rather than it.
	               msg = "Error :" + ex.getMessage();
	           }
	           return msg;
	       }
	       @Override
	       protected void onPostExecute(String msg) { 
	      LogTT.d(DEBUGTAG, "Register id:"+regid);
	       }
        }.execute(null, null, null);
	}
	
	/**
	 * Written on the background thread by GetTermsAsyncTask and read on the main thread; null
	 * means nothing was loaded and is shown as "...".
	 */
	private String regulamin;
	
	private class GetTermsAsyncTask extends AsyncTask<Void, Void, Integer>
	{
		protected final String DEBUGTAG = "GetTermsAsyncTask";
		private boolean isConnectionAvailable;
		private String serverResponse = "";
		
		@Override
		protected void onPreExecute()
		{
			LogTT.d(DEBUGTAG, "onPreExecute");
			// When false, doInBackground does nothing and the terms stay "...".
			isConnectionAvailable = Misc.isConnectionAvailable(TasksActivity.this);

		};
		
		@Override
		protected Integer doInBackground(Void... params) {
			LogTT.d(DEBUGTAG, "doInBackground");

			if (isConnectionAvailable) {
					try
					{
				serverResponse = JsonDocumentProvider.getStatute();
				JSONObject answerJson = new JSONObject(serverResponse);
				
				// A null data field and any exception both end in "..." being shown, the first by
				// setting it and the second by leaving regulamin null.
				if(!answerJson.isNull("data")) 
				{
					regulamin = answerJson.getString("data");
				}
				else regulamin = "...";
				
			}
			catch(Exception e)
			{
				LogTT.e(DEBUGTAG, e);
			}
			}// if connection available
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			((TextView)findViewById(R.id.textViewTerms)).setText(Html.fromHtml(regulamin != null ? regulamin : "..."));
		}
	}
	
}
