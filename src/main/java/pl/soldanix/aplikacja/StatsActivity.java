/*
 * Shows the signed-in agent's account statistics and opens a payout form. UpdateStats fetches the
 * stats JSON in the background and then fills the labels, a three-band points scale with a seek
 * bar, and either the standard or the preferred-shop panel. It runs on every resume, on the
 * refresh menu item, and after each payout attempt. The Pay button opens a dialog whose send
 * button stores email, password and amount in activity fields, which PayPalAsyncTask reads off the
 * main thread. balanceValue is written only when a stats load parses "balance", so the dialog's
 * amount shows 0.0 until the first successful load.
 */
package pl.soldanix.aplikacja;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.soldanix.aplikacja.util.CustomTextView;
import pl.soldanix.aplikacja.util.HorizontalPager;
import pl.soldanix.aplikacja.util.JsonDocumentProvider;
import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.Misc;
import pl.soldanix.aplikacja.util.SettingsApp;

public class StatsActivity extends StandardActivity implements View.OnClickListener {

	private static final String PREFFERED_SHOP_ID = "18";
	private CustomTextView nextLevel;
    private CustomTextView txtMax, txtMid, txtMin;
	private HorizontalPager hp;	
	private ImageButton bttnLeft, bttnRight;
	private ProgressBar pbHeaderProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 // The tag is assigned before the first logD call so that even the onCreate log line
		 // carries this activity's name.
		 DEBUGTAG = "StatsActivity";
		 logD("onCreate");
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_stats);
		 hp = (HorizontalPager)findViewById(R.id.horizontal_pager);
		 pbHeaderProgress = (ProgressBar)findViewById(R.id.pbHeaderProgress);
		 bttnLeft = (ImageButton)findViewById(R.id.bttn_move_left);
		 bttnRight = (ImageButton)findViewById(R.id.bttn_move_right);
		 bttnLeft.setOnClickListener(this);
		 bttnRight.setOnClickListener(this);
		 Button bttnPay = (Button)findViewById(R.id.buttonPay);
		 bttnPay.setOnClickListener(this);
		 nextLevel = (CustomTextView)findViewById(R.id.next_level);
		 txtMin = (CustomTextView)findViewById(R.id.txt_min);
		 txtMid = (CustomTextView)findViewById(R.id.txt_mid);
		 txtMax = (CustomTextView)findViewById(R.id.txt_max);

		 // The asset font is loaded once here and applied to all four scale labels; the band texts
		 // set later keep it.
		 Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/Eurostile.ttf");
		 nextLevel.setTypeface(typeface);
		 txtMin.setTypeface(typeface);
		 txtMid.setTypeface(typeface);
		 txtMax.setTypeface(typeface);
		 SeekBar seek = (SeekBar)findViewById(R.id.seekBar);
	    	// the seek bar only displays progress, so touches are swallowed
	    	seek.setOnTouchListener(new View.OnTouchListener() {

	    	    @Override
	    	    public boolean onTouch(View v, MotionEvent event) {
	    	        // Consuming every event stops the user from dragging the bar, but setProgress
	    	        // in UpdateStats still moves it.
	    	        return true; 
	    	    }
	    	});
	}
	
	@Override
	public void onResume() {
	  super.onResume();
	  LogTT.d(DEBUGTAG, "onResume");
	  // Reloading here rather than in onCreate means the stats are fetched again each time the
	  // user returns to this screen.
	  new UpdateStats().execute();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bttn_move_right:
			// The pager is driven as two screens, index 0 on the left and 1 on the right, and the
			// switch is animated.
			hp.setCurrentScreen(1, true);
			break;
		case R.id.bttn_move_left:
			hp.setCurrentScreen(0, true);
			break;
		case R.id.buttonPay:
			// The tracker is initialised on demand right before the event is sent, so it is ready
			// even if nothing else on this screen set it up.
			initGoogleAnalytics(this);
	        mGaTracker.send(MapBuilder.createEvent("ui_action",  // Event category (required)
                  "button",  // Event action (required)
                  "button_paypal",  // Event label
                  null).build());     
			// Declared final so the send listener below can read the dialog's fields after the
			// user types into them.
			final Dialog dialogPayPalForm = new Dialog(StatsActivity.this);
			dialogPayPalForm.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogPayPalForm.setContentView(R.layout.dialog_paypal);
			Button dialogButton = (Button) dialogPayPalForm.findViewById(R.id.bttnSend);
			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logD("Wyślij PayPal");
					EditText editTextEmail = (EditText) dialogPayPalForm.findViewById(R.id.editTextEmail);
					// The inputs go into activity fields instead of task arguments;
					// PayPalAsyncTask reads them in doInBackground, so each send overwrites the
					// previous values.
					payPalEmail = editTextEmail.getText().toString();
					EditText editTextPassword = (EditText) dialogPayPalForm.findViewById(R.id.editTextPassword);
					password = editTextPassword.getText().toString();
					EditText editTextAmount = (EditText) dialogPayPalForm.findViewById(R.id.editTextAmount);
					amountPayPal = editTextAmount.getText().toString();
					// The form is dismissed before the task starts, leaving the task's progress
					// dialog as the only one on screen.
					dialogPayPalForm.dismiss();
					
					new PayPalAsyncTask().execute();
				}
			});
			EditText editTextAmount = (EditText) dialogPayPalForm.findViewById(R.id.editTextAmount);
			// The amount is prefilled with the last parsed balance, for example "12.5" from the
			// server becomes 12.5 and shows as "12.5"; before any balance is parsed it shows
			// "0.0".
			editTextAmount.setText(Double.toString(balanceValue));
			dialogPayPalForm.show();
			break;
		default:
			break;
		}	
		
	}
	
	private String payPalEmail, amountPayPal, password;

	private double balanceValue;
	/**
	 * Sends the payout request and then reloads the statistics; the request and the success toast
	 * both depend on the network check made in onPreExecute.
	 */
	private class PayPalAsyncTask extends AsyncTask<Void, Void, Void> {
	    
		protected final String DEBUGTAG = "PayPalAsyncTask";
		private ProgressDialog dialog;
		/**
		 * Starts as an empty string so isAnswerCorrect gets "" rather than null when the request
		 * is skipped or throws.
		 */
		private String serverResponse = "";

		/**
		 * Set on the UI thread in onPreExecute and read later by doInBackground and onPostExecute,
		 * so all three steps agree on whether the request ran.
		 */
		private boolean isConnectionAvailable;
		
		@Override
		protected void onPreExecute() {
			LogTT.d(DEBUGTAG, "onPreExecute");
			isConnectionAvailable = Misc.checkNetworkShowInfoIfNo(StatsActivity.this);
			if(isConnectionAvailable) {
				try {
				    // A new progress dialog is created only when none is showing, so repeated runs
				    // do not stack dialogs.
				    if (dialog == null || (dialog != null && !dialog.isShowing())){
				    	dialog = ProgressDialog.show(StatsActivity.this, "", getResources().getString(R.string.dialog_please_wait_send), true);
				    }
				} catch (Exception e) {
					LogTT.e(DEBUGTAG, e);
				}
			}
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			LogTT.d(DEBUGTAG, "doInBackground");
			if(isConnectionAvailable) {					
				try {
					// Any exception is logged and serverResponse stays "", which onPostExecute
					// then checks like any other answer.
					serverResponse = JsonDocumentProvider.sendPayPal(payPalEmail, password, amountPayPal);
					
				} catch (Exception e) {
					LogTT.e(DEBUGTAG, e);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			LogTT.d(DEBUGTAG, "onPostExecute");
			// The stats reload starts whatever the outcome, so the shown balance follows the
			// server after every attempt.
			new UpdateStats().execute();
			if (dialog != null) {
				dialog.dismiss();
			}
			if(isConnectionAvailable) {
				// Only a correct answer produces feedback here; a rejected or empty response shows
				// no message.
				if(isAnswerCorrect(serverResponse)) {
					Toast.makeText(getApplicationContext(), getString(R.string.dialog_paypal_info_ok), Toast.LENGTH_LONG).show();
				}
			}
			
		}
	}	
	
	/**
	 * doInBackground writes the response, the connection flag, the preferred-shop flag, the logo
	 * and the user type; onPostExecute reads them on the UI thread to fill the views.
	 */
	private class UpdateStats extends AsyncTask<Void, Void, Void> {
		
	    private JSONObject dataResponse;
	    private boolean networkConnection;
	    private boolean isPreferredId;
	    /**
	     * Stays null if the logo download throws, and onPostExecute then skips sizing the logo.
	     */
	    Drawable preferredImage;
	    private String userType;
	    
		@Override
		protected void onPreExecute() {
			LogTT.d(DEBUGTAG, "onPreExecute");
			pbHeaderProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			LogTT.d(DEBUGTAG, "doInBackground");
			if (Misc.isConnectionAvailable(StatsActivity.this)) {
				networkConnection = true;
				try {
					final String serverResponse = JsonDocumentProvider.getAccountStats();
					
						// An empty response leaves dataResponse null, which onPostExecute handles
						// like a lost connection by showing the error toast.
						if(serverResponse.length() > 0) {
							JSONObject serverResponseJson;
	        				try {
	        					serverResponseJson = new JSONObject(serverResponse);
	        					if(serverResponseJson != null) {
	        						if(serverResponseJson.has("data")) {
	        							// If "data" is not a JSON object the cast throws
	        							// ClassCastException, which the outer catch logs, leaving
	        							// dataResponse null.
	        							dataResponse = (JSONObject) serverResponseJson.get("data");
	        							if(dataResponse != null) {
	        								// The preferred layout is chosen only when show_stats
	        								// is 0 and a non-null preferred shop id is present;
	        								// any other show_stats value keeps the standard view.
	        								isPreferredId = (dataResponse.has("show_stats")) && (dataResponse.getInt("show_stats") == 0) &&
	        										(dataResponse.has("agent_preferred_shop_id")) && (!dataResponse.isNull("agent_preferred_shop_id"));	        		
	        								if(isPreferredId) {
	        									// The logo URL is the base URL, the logo folder and
	        									// the shop id plus ".png", so id 7 gives
	        									// "<BASEURL>public/files/preffered_shop_logo/7.png".
	        									String imageUrl = SettingsApp.BASEURL + "public/files/preffered_shop_logo/" + dataResponse.getString("agent_preferred_shop_id") + ".png";			
	    										URL logoUrl = new URL(imageUrl);
	    										// This download runs on the background thread; if it
	    										// throws, isPreferredId stays true while
	    										// preferredImage and userType stay null.
	    										InputStream logoStream = (InputStream) logoUrl.getContent(); 
	    										preferredImage = Drawable.createFromStream(logoStream, imageUrl); 
	    										logoStream.close();
	    										Map<String, String> preferredShops = JsonDocumentProvider.getPreferredShops();
	    										// userType is the map entry for the shop id, null
	    										// when the map has no such key.
	    										userType = preferredShops.get(dataResponse.getString("agent_preferred_shop_id"));
	        								}
	        							}
	        						}
	        					}
	        				} catch (JSONException e) {
	        					LogTT.e(DEBUGTAG, e);
	        				}
	        			
	        			}
				} catch (Exception e) {
					LogTT.e(DEBUGTAG, e);
				}					
			} else {
				networkConnection = false;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			LogTT.d(DEBUGTAG, "onPostExecute");
			// The progress bar is hidden before any check, so it disappears on failure too.
			pbHeaderProgress.setVisibility(View.GONE);
			if(networkConnection && dataResponse != null) {
		    		try {
		    			// Stays 0 when "points" is missing, so the band search and seek bar below
		    			// then work on 0 points.
		    			int tmpPoints=0;
		    			if(dataResponse.has("codename") && !dataResponse.isNull("codename")) {
							((TextView)findViewById(R.id.title_txt)).setText(dataResponse.getString("codename"));
							LogTT.d(DEBUGTAG + "codename", dataResponse.getString("codename"));
						}
		    			if(dataResponse.has("agent_range") && !dataResponse.isNull("agent_range")) {
							((TextView)findViewById(R.id.zasieg_txt)).setText(dataResponse.getString("agent_range") + " km");
							LogTT.d(DEBUGTAG, "save range agent: " + dataResponse.getString("agent_range"));
							SettingsApp.setUserRange(StatsActivity.this, Integer.valueOf(dataResponse.getString("agent_range")));
						}
		    			if(dataResponse.has("agent_points_to_level") && !dataResponse.isNull("agent_points_to_level")) {
		    				((TextView)findViewById(R.id.next_level)).setText(dataResponse.getString("agent_points_to_level") + " pkt");
		    			}
		    			if(dataResponse.has("agent_rank_name") && !dataResponse.isNull("agent_rank_name")) {
							((TextView)findViewById(R.id.ranga_txt)).setText(dataResponse.getString("agent_rank_name"));
		    			}
		    			if(dataResponse.has("balance") && !dataResponse.isNull("balance")) {
		    				final String balance = dataResponse.getString("balance");
		    				// Kept for prefilling the payout dialog's amount.
		    				balanceValue = Double.parseDouble(balance);
		    				((TextView)findViewById(R.id.txt_wallet_value)).setText(balance+" PLN");
		    			}
		    			if(dataResponse.has("agent_money_this_year") && !dataResponse.isNull("agent_money_this_year")) {
		    				final String agentMoneyYear = dataResponse.getString("agent_money_this_year");
		    				((TextView)findViewById(R.id.stat_item_year_earnings_txt)).setText(agentMoneyYear+" PLN");
		    			}
		    			if(dataResponse.has("agent_money_ever") && !dataResponse.isNull("agent_money_ever")) {
		    				final String agentMoneyEver = dataResponse.getString("agent_money_ever");
		    				((TextView)findViewById(R.id.stat_item_sum_earnings)).setText(agentMoneyEver+" PLN");
		    			}
		    			if(dataResponse.has("points") && !dataResponse.isNull("points")) {
		    				tmpPoints = dataResponse.getInt("points");
		    				((TextView)findViewById(R.id.stat_item_points_sum)).setText(Integer.toString(tmpPoints));
		    			}
		    			if(dataResponse.has("agent_realized_jobs") && !dataResponse.isNull("agent_realized_jobs")) {
		    				((TextView)findViewById(R.id.stat_item_tasks_sum)).setText(dataResponse.getString("agent_realized_jobs"));
		    			}
		    			if(dataResponse.has("agent_accepted_jobs") && !dataResponse.isNull("agent_accepted_jobs")) {
		    				((TextView)findViewById(R.id.stat_item_akcept_tasks_sum)).setText(dataResponse.getString("agent_accepted_jobs"));
		    			}
		    			if(dataResponse.has("email") && !dataResponse.isNull("email")) {
		    				((TextView)findViewById(R.id.stat_item_email)).setText(dataResponse.getString("email"));
		    			}	    			
		    			if(dataResponse.has("agent_postal_code") && !dataResponse.isNull("agent_postal_code")) {
		    				((TextView)findViewById(R.id.stat_item_zip)).setText(dataResponse.getString("agent_postal_code"));
		    			}
		    			// Thresholds are a ";"-separated ascending list. Each band ends at the
		    			// first threshold at or above the points, or at the last threshold for
		    			// points above them all; a 0 threshold can never end a band. For
		    			// "0;100;250;500" and 180 points the labels become "0-100", "100-250" and
		    			// "> 250".
		    			if(dataResponse.has("agent_points_tresholds") && !dataResponse.isNull("agent_points_tresholds")) {
		    				String[] tmpAgentPointsTresholds = dataResponse.getString("agent_points_tresholds").split("\\;");
		    				int tmpLastRange = 0;
		    				int tmpNextRange = 0;
		    				int tmpFirstRange = 0;
		    				for(String s : tmpAgentPointsTresholds) {
		    					tmpNextRange = Integer.parseInt(s);
		    					// The cutoff is min(points, last threshold), so points above every
		    					// threshold still stop at the last one; the tmpLastRange check
		    					// keeps a leading 0 from ending a band. If the loop ends without
		    					// break, the three labels keep their previous text.
		    					if(tmpNextRange >= Math.min(tmpPoints, Integer.parseInt(tmpAgentPointsTresholds[tmpAgentPointsTresholds.length - 1])) && tmpLastRange != 0) {
		    						((TextView)findViewById(R.id.txt_max)).setText("> "+tmpNextRange);
		    						((TextView)findViewById(R.id.txt_mid)).setText(tmpLastRange+"-"+tmpNextRange);
		    						((TextView)findViewById(R.id.txt_min)).setText(tmpFirstRange+"-"+tmpLastRange);
		    						break;
		    					}
		    					else {
		    						tmpFirstRange = tmpLastRange;
		    						tmpLastRange = tmpNextRange;
		    					}
		    				}
		    				// The seek bar gets 33 units per band, with the middle band starting
		    				// at 33. For thresholds 100 and 250 and 180 points this gives (80 /
		    				// 150) * 33 = 17.6, so progress is 17 + 33 = 50.
		    				float progresScale = ((float)(tmpPoints - tmpLastRange) / (tmpNextRange - tmpLastRange)) * 33 ;
		    				LogTT.i("progresScale", " " + progresScale + " points: " +tmpPoints);
		    				LogTT.i("dzialkowanie"," "+(tmpPoints - tmpLastRange)+" "+(tmpNextRange - tmpLastRange));
		    				// Below 5 points the bar is pinned at 1 whatever the bands say.
		    				if (tmpPoints < 5){
		    					((SeekBar)findViewById(R.id.seekBar)).setProgress(1);
		    				}
		    				else{
		    					((SeekBar)findViewById(R.id.seekBar)).setProgress(((int) progresScale)+33);
		    				}
		    			} else {
		    				LogTT.w("split_test", "nimo");
		    			}
		    			// In preferred mode the standard panel is hidden and the preferred one
		    			// shown; otherwise only the standard panel is made visible.
		    			if(isPreferredId) {
		    				findViewById(R.id.standardView).setVisibility(View.GONE);
		    				findViewById(R.id.preferredView).setVisibility(View.VISIBLE);
		    				// Each present name part is followed by one space, so a profile with
		    				// only a first name shows that name plus a trailing space.
		    				String nameSurname = "";
		    				if((dataResponse.has("first_name")) && (!dataResponse.isNull("first_name"))) {
		    					nameSurname += dataResponse.getString("first_name") + " ";
		    				}
		    				if((dataResponse.has("last_name")) && (!dataResponse.isNull("last_name"))) {
		    					nameSurname += dataResponse.getString("last_name") + " ";
		    				}
		    				((TextView)findViewById(R.id.prefNameSurname)).setText(nameSurname);
		    				((TextView)findViewById(R.id.prefType)).setText(userType);
		    				if(preferredImage != null) {
			    				DisplayMetrics dm = new DisplayMetrics();
				    			getWindowManager().getDefaultDisplay().getMetrics(dm);
								// The logo is fitted to the screen width minus 50 px, with height
								// scaled to keep its aspect ratio. A 1080 px screen and a 400x200
								// logo give width 1030 and height 1030*200/400 = 515, using
								// integer division.
								int width = dm.widthPixels - 50;
								int height = (width*preferredImage.getIntrinsicHeight())/preferredImage.getIntrinsicWidth();
								findViewById(R.id.prefLogo).setBackground(preferredImage);
 								@SuppressWarnings("deprecation")
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
								params.setMargins(30, 5, 30, 5);
								findViewById(R.id.prefLogo).setLayoutParams(params);
		    				}
		    			} else {
		    				findViewById(R.id.standardView).setVisibility(View.VISIBLE);
		    			}
		    		} catch (JSONException e) {
		    			LogTT.e(DEBUGTAG, e);
		    		}
			} else {
				// Covers both a missing connection and a response that produced no "data" object.
				Toast.makeText(StatsActivity.this, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
			}	    		
		}
	}	
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base_login_refresh, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	LogTT.d(DEBUGTAG, String.format("onMenuItemSelected: %d", item.getItemId()));
    	boolean result = true;
    	switch(item.getItemId()) {
	    	case R.id.refresh:
				// Called before the reload, so the stats request follows whatever refreshAll
				// resets.
				SettingsApp.refreshAll();
				new UpdateStats().execute();
	    		break;
    	default:
            // Items other than refresh go to the base class, and its answer becomes the result.
            result = super.onMenuItemSelected(featureId, item);
    	}
    	return result;
    }	
	
}
