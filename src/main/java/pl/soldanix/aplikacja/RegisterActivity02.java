/*
 * Runs the second registration step: it shows the statute text and, on the create button, posts
 * the values passed from RegisterActivity01 to the server. A successful answer stores the user
 * token in SettingsApp and the token and nickname in the local database, then opens
 * WelcomeActivity. Coming back from that screen sends the user to SplashActivity with an EXIT
 * extra, which makes it finish at once.
 */
package pl.soldanix.aplikacja;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import pl.soldanix.aplikacja.util.DatabaseHandler;
import pl.soldanix.aplikacja.util.JsonDocumentProvider;
import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.Misc;
import pl.soldanix.aplikacja.util.SettingsApp;

public class RegisterActivity02 extends StandardActivity implements View.OnClickListener {

	private String regulamin;
	/**
	 * Built once in onCreate from the Intent extras and reused unchanged by every
	 * RegisterAsyncTask. It stays empty when the Intent carried no extras.
	 */
	private ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register02);
        DEBUGTAG = "RegisterActivity02";
    
        // załadowanie danych rejestracyjnych z poprzedniego widoku
        Bundle bundle = getIntent().getExtras();
		if( bundle != null){
			// A key missing from the extras gives a pair with a null value instead of being
			// skipped.
			postParameters.add(new BasicNameValuePair("email", bundle.getString("email")));
			postParameters.add(new BasicNameValuePair("password", bundle.getString("password")));
			postParameters.add(new BasicNameValuePair("first_name", bundle.getString("first_name")));
			postParameters.add(new BasicNameValuePair("last_name", bundle.getString("last_name")));
			postParameters.add(new BasicNameValuePair("agent_promo_code", bundle.getString("agent_promo_code")));
			postParameters.add(new BasicNameValuePair("agent_postal_code", bundle.getString("agent_postal_code")));
			postParameters.add(new BasicNameValuePair("agent_birth_year", bundle.getString("agent_birth_year")));
			postParameters.add(new BasicNameValuePair("agent_sex", bundle.getString("agent_sex")));
			regulamin = bundle.getString("regulamin");
			LogTT.d(DEBUGTAG, "regulamin: " + regulamin);
		} 
        // Covers both a missing bundle and a missing statute, so the text view shows a
        // placeholder.
        if (regulamin == null) {
        	regulamin = "...";
        }
        
        //  Przygotowanie guzika potwierdzającego dane rejestracyjne "utwórz konto"
        Button bttn_create = (Button) findViewById(R.id.buttonCreate);
        bttn_create.setOnClickListener(this);
        
        //	Wpisanie regulaminu do wyznaczonego miejsca
        TextView textViewStatute = (TextView) findViewById(R.id.textViewStatute);
		textViewStatute.setText(Html.fromHtml(regulamin));
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base, menu);
        return true;
    }
    
	@Override
	public void onClick( View v ) {
		logD(String.format("onClick buttonLogin: %d", v.getId()));
		// Every click starts a new request, even while an earlier one is still running.
		new RegisterAsyncTask().execute();
	}
	
	/**
	 * Runs for any request code and result. The EXIT extra makes SplashActivity finish inside
	 * onCreate, so no further screen opens from there.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// powrót z ekranu powitalnego po rejestracji
    	Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXIT", true);
		startActivity(intent);
    }
	
	private class RegisterAsyncTask extends AsyncTask<Void, Void, Void> {
		
		protected final String DEBUGTAG = "RegisterAsyncTask";
		private ProgressDialog dialog;
		private String serverResponse = "";
		private boolean isConnectionAvailable;

		@Override
		protected void onPreExecute() {
			// Marks a request in progress; onPostExecute sets it back to false.
			loaderOn = true;
			LogTT.d(DEBUGTAG, "onPreExecute");
			isConnectionAvailable = Misc.checkNetworkShowInfoIfNo(RegisterActivity02.this);
			if (isConnectionAvailable) {
				try {
					if (dialog == null || (dialog != null && !dialog.isShowing())) {
						dialog = ProgressDialog.show(RegisterActivity02.this, "", getResources().getString(R.string.dialog_please_wait_register), true);
					}
				} catch (Exception e) {
					LogTT.e(DEBUGTAG, e);
				}
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			LogTT.d(DEBUGTAG, "doInBackground");
			if (isConnectionAvailable) {
				try {
					serverResponse = JsonDocumentProvider.getRegister(postParameters);
				} catch (Exception e) {
					LogTT.e(DEBUGTAG, e);
				}
			}
			return null;
		}
		
        @Override
        protected void onPostExecute(Void result) {
        	loaderOn = false;
			LogTT.d(DEBUGTAG, "onPostExecute");
			// Everything below depends on isAnswerCorrect. On failure, the only visible effect is
			// the dialog closing.
			if ( isConnectionAvailable && isAnswerCorrect(serverResponse) ) {
				String agentNickName = "";
				// zapisanie ustawień użytkownika (token, pseudonim)
				try {
					JSONObject responseJson = new JSONObject(serverResponse);
					DatabaseHandler db = new DatabaseHandler(getApplicationContext());
					// Without login_key the token SettingsApp already held is kept, and the
					// database write below stores that older token.
					if (responseJson.has("login_key")) {
						SettingsApp.setUserToken(responseJson.getString("login_key"));
					}
					if (responseJson.has("agent_nickname")) {
						agentNickName = responseJson.getString("agent_nickname");
						db.setConfigValue("agent_nickname", agentNickName);
					}
					db.setConfigValue("login_key", SettingsApp.getUserToken());
					db.close();
				} catch (JSONException e) {
					logE(e);
				} 
				// przekierowanie jeśli poprawny token
				if (SettingsApp.getUserToken().length() > 0) {
					Intent intent = new Intent(RegisterActivity02.this, WelcomeActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("AGENT_NICKNAME", agentNickName);
					startActivityForResult(intent, 12);
				}
			}
			if (dialog != null) {
				dialog.dismiss();
				loaderOn = false;
			}
        }
	}
}
