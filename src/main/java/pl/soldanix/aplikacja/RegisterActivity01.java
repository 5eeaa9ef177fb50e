/*
 * Runs the first registration step: email, password and its repeat, first and last name, postal
 * code, birth year and sex, plus statute text fetched in the background at creation. The create
 * button leads to clickRegisterNext, which validates the form locally and, only when every field
 * passes, starts CheckEmailAsyncTask to check the email with the server. On a server answer of
 * "1", the entered values and the statute text go as Intent extras to RegisterActivity02, which
 * reads them under the same keys. The regulamin field carries the statute from GetStatuteAsyncTask
 * to the moment that Intent is built.
 */
package pl.soldanix.aplikacja;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.soldanix.aplikacja.util.JsonDocumentProvider;
import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.Misc;

public class RegisterActivity01 extends StandardActivity implements View.OnClickListener {

	/**
	 * Stays null until GetStatuteAsyncTask stores a non-null "data" value, and is passed on as it
	 * is, so the next screen may receive null.
	 */
	private String regulamin;
	
	private EditText editTextEmail;
	private EditText editTextPassword;
	private EditText editTextPassword2;
	private EditText editTextName;
	private EditText editTextSurname;
	
	private Spinner spinnerYear;
	private Spinner spinnerSex;
		
	private String response;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register01);
        DEBUGTAG = "RegisterActivity01";
		
		// Must run after setContentView, because it looks the spinners up in the inflated layout.
		addItemOnSpinner();
		
		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextPassword2 = (EditText) findViewById(R.id.editTextPassword2);
        // Each watcher clears its field's error marker on the first edit, so a message set by
        // clickRegisterNext disappears as soon as the user starts correcting it; the other two
        // callbacks do nothing.
        editTextEmail.addTextChangedListener(
        		new TextWatcher() {
				
					@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {
						editTextEmail.setError(null);
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
					@Override
					public void afterTextChanged(Editable s) {}
				});
        editTextPassword.addTextChangedListener(
        		new TextWatcher() {
				
					@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {
						editTextPassword.setError(null);
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
					@Override
					public void afterTextChanged(Editable s) {}
				});
        editTextPassword2.addTextChangedListener(
        		new TextWatcher() {
				
					@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {
						editTextPassword2.setError(null);
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
					@Override
					public void afterTextChanged(Editable s) {}
				});
        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextName.addTextChangedListener(
				new TextWatcher() {
				
					@Override
					public void afterTextChanged(Editable arg0) {
					}
				
					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					}
				
					@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {
						editTextName.setError(null);
					}
				});
        editTextSurname = (EditText) findViewById(R.id.editTextSurname);
        editTextSurname.addTextChangedListener(
				new TextWatcher() {
				
					@Override
					public void afterTextChanged(Editable arg0) {
					}
				
					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
					}
				
					@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {
						editTextSurname.setError(null);
					}
				});
        
        //  Przygotowanie guzika potwierdzającego dane rejestracyjne "Dalej"
        Button bttn_create = (Button) findViewById(R.id.buttonCreate);
        bttn_create.setOnClickListener(this);
        
        // pobieranie regulaminu
        new GetStatuteAsyncTask().execute(); 
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base, menu);
        return true;
    }
    
    
    /**
     * Both spinners get fixed string lists whose positions matter later: CheckEmailAsyncTask reads
     * the year by selected position and turns the sex position into a one-letter code.
     */
    private void addItemOnSpinner() {
		
    	//	Przygotowanie spinnera z rokiem urodzenia - wyłączanie wszystkich lat, dla których rejestracja niemożliwa 
		spinnerYear = (Spinner) findViewById(R.id.spinnerYear);
		List<String> list = new ArrayList<String>();
		
		int year = Calendar.getInstance().get(Calendar.YEAR);
				
		//	Od 18 lat wstecz do najstarszego rocznika, który może się rejestrować
		for (int i = year-18; i > year-90 ; i--) {
			// For a current year Y the loop adds Y-18 down to Y-89, newest first, which is 72
			// entries; Y-90 itself is excluded, and the first entry is what the spinner shows by
			// default.
			list.add(Integer.toString(i));
		}
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerYear.setAdapter(dataAdapter);
		
		//	Przygotowanie spinnera z płcią rejestrującego
		spinnerSex = (Spinner) findViewById(R.id.spinnerSex);
		// Position 0 becomes "F" and position 1 becomes "M" when the Intent is built. Reordering
		// or adding entries here needs the switch in CheckEmailAsyncTask.onPostExecute changed to
		// match.
		List<String> listSex = new ArrayList<String>();
		listSex.add("kobieta");
		listSex.add("mężczyzna");
		ArrayAdapter<String> dataAdapterSex = new ArrayAdapter<String>(this,
				R.layout.spinner_item, listSex);
		dataAdapterSex.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSex.setAdapter(dataAdapterSex);
	}
    
	@Override
	public void onClick( View v ) {
		logD(String.format("onClick: %d", v.getId()));
		switch (v.getId()) {
			case R.id.buttonCreate:
				logD("Button create");
				clickRegisterNext();
				break;
		}			
	}
	
	//	Metoda wywołana po naciśnięciu przycisku "Dalej". Sprawdza poprawność wpisanych danych rejestracyjnych i uruchamia sprawdzenie adresu email
	private void clickRegisterNext() {
		
		// With no network the method returns before any dialog or validation.
		if(!Misc.checkNetworkShowInfoIfNo(this))
			return;
		
		// The wait dialog goes into the shared dialog field. If showing it throws, loaderOn stays
		// false and the cancel at the end of the method is skipped.
		try {
			dialog = ProgressDialog.show(RegisterActivity01.this, "", getResources().getString(R.string.dialog_please_wait_register), true);
			loaderOn = true;
		} catch (Exception e) {
			logE(e);
			loaderOn = false;
		}
		// Every check runs even after a failure, so all invalid fields get their own error marker
		// in one pass.
		Boolean isCorrectToSend = true;
	
		//	Sprawdzam poprawność pola Email
		editTextEmail.setError(null);
		editTextPassword.setError(null);
		editTextPassword2.setError(null);
		
		if (editTextEmail.getText().toString().length() == 0) {
			editTextEmail.setError(getString(R.string.login_error_fill));
			isCorrectToSend = false;
		}
			
		//	Sprawdzam poprawność pola Password i Password2
		if (editTextPassword.getText().toString().length() < 8) {
			editTextPassword.setError(getString(R.string.password_error_fill));
			isCorrectToSend = false;
		}
		else
			if (!editTextPassword.getText().toString().equals(editTextPassword2.getText().toString())) {
				editTextPassword2.setError(getString(R.string.join_error_password2));
				isCorrectToSend = false;
			}
		
		//	Sprawdzam poprawność pola Name
		EditText editTextName = (EditText) findViewById(R.id.editTextName);
		if (editTextName.getText().toString().length() == 0){
			editTextName.setError(getString(R.string.login_error_fill));
			isCorrectToSend = false;
		}
		
		//	Sprawdzam poprawność pola Surname
		EditText editTextSurname = (EditText) findViewById(R.id.editTextSurname);
		if (editTextSurname.getText().toString().length() == 0){
			editTextSurname.setError(getString(R.string.login_error_fill));
			isCorrectToSend = false;
		}
				
		//	Sprawdzam poprawność pola zip_code
		EditText editTextZipCode = (EditText) findViewById(R.id.editTextZipCode);
		// matches needs the whole text to fit: "12-345" passes, while "12345" and "12-3456" are
		// rejected.
		if (editTextZipCode.getText().toString().length() < 6 || !editTextZipCode.getText().toString().matches("[0-9]{2}-[0-9]{3}")){
			editTextZipCode.setError(getString(R.string.login_error_fill));
			isCorrectToSend = false;
		}

		//	Po sprawdzeniu całego formularza - jeśli nie było błędów, sprawdzam email
		if (isCorrectToSend) {
		
			response = "";
			// Passing the local checks is not enough to move on; the next screen opens only on the
			// server's answer, handled in CheckEmailAsyncTask.onPostExecute.
			new CheckEmailAsyncTask().execute();
				
		} 
		else 
		{
			Toast.makeText(getApplicationContext(), getString(R.string.join_error_01), Toast.LENGTH_LONG).show();
		}		
		// This dialog is cancelled in both branches as soon as validation ends.
		// CheckEmailAsyncTask keeps its own dialog in a separate field, so that one stays up until
		// the email check finishes.
		if (loaderOn && (dialog != null && dialog.isShowing()))
			dialog.cancel();

	}	
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
	 * they pass state through the fields below.
	 */
	private class CheckEmailAsyncTask extends AsyncTask<Void, Void, Void> {
		
		protected final String DEBUGTAG = "CheckEmailAsyncTask";
		private ProgressDialog dialog;
		private String serverResponse = "";
		/**
		 * Set again in onPreExecute. When false, doInBackground skips the request and
		 * onPostExecute does nothing beyond closing a dialog.
		 */
		private boolean isConnectionAvailable;
		
		@Override
		protected void onPreExecute() {
			LogTT.d(DEBUGTAG, "onPreExecute");
			
			isConnectionAvailable = Misc.checkNetworkShowInfoIfNo(RegisterActivity01.this);
			if (isConnectionAvailable) {
				try {
					if (dialog == null || (dialog != null && !dialog.isShowing())) {
						dialog = ProgressDialog.show(RegisterActivity01.this, "", getResources().getString(R.string.dialog_please_wait_send), true);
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
					// An exception is only logged and leaves serverResponse as "", which
					// onPostExecute then passes to isAnswerCorrect.
					serverResponse = JsonDocumentProvider.getCheckEmail(editTextEmail.getText().toString());
				} catch (Exception e) {
					LogTT.e(DEBUGTAG, e);
				}
			}
			return null;
		}
		
        @Override
        protected void onPostExecute(Void result) {
			LogTT.d(DEBUGTAG, "onPostExecute");
			// Starts at "0", so a JSON parse failure or a missing "response" key ends in the
			// wrong-email toast. For {"response":"1"} the next screen opens; any other value, such
			// as "0", shows the toast.
			String response = "0";
			if (isConnectionAvailable && isAnswerCorrect(serverResponse)) {
				try {
					JSONObject responseJson = new JSONObject(serverResponse);
					response = responseJson.getString("response");
				} catch (JSONException e) {
					logE(e);
				}
				if (response.equals("1")) {
					//	Przejście do drugiego kroku rejestracji
					Intent intent = new Intent(RegisterActivity01.this, RegisterActivity02.class);
					intent.putExtra("email", editTextEmail.getText().toString());
					intent.putExtra("password", editTextPassword.getText().toString());
					intent.putExtra("first_name", ((EditText) findViewById(R.id.editTextName)).getText().toString());
					intent.putExtra("last_name", ((EditText) findViewById(R.id.editTextSurname)).getText().toString());
					intent.putExtra("agent_promo_code", ((EditText) findViewById(R.id.editTextPromoCode)).getText().toString());
					intent.putExtra("agent_postal_code", ((EditText) findViewById(R.id.editTextZipCode)).getText().toString());
					final Spinner spinnerYear = (Spinner) findViewById(R.id.spinnerYear);
					String yearSelected =  spinnerYear.getItemAtPosition(spinnerYear.getSelectedItemPosition()).toString();
					intent.putExtra("agent_birth_year", yearSelected);
					// May still be null if GetStatuteAsyncTask has not finished or found no
					// "data"; RegisterActivity02 then shows "..." instead.
					intent.putExtra("regulamin", regulamin);
					final Spinner spinneeSex = (Spinner) findViewById(R.id.spinnerSex);
					switch (spinneeSex.getSelectedItemPosition()) {
						case 0: 
							intent.putExtra("agent_sex", "F");
							break;
						case 1: 
							intent.putExtra("agent_sex", "M");
							break;
						default: 
							intent.putExtra("agent_sex", "N");
							break;
					}
					startActivity(intent);
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.join_error_wrong_email), Toast.LENGTH_LONG).show();
				}
			}
			// Closed on every path, including no connection and a rejected email.
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
        }
	}
	
	/**
	 * Shows no dialog, so the form stays usable while the statute loads.
	 */
	private class GetStatuteAsyncTask extends AsyncTask<Void, Void, Void> {
		
		protected final String DEBUGTAG = "GetStatuteAsyncTask";
		private String serverResponse = "";
		private boolean isConnectionAvailable;
		
		@Override
		protected void onPreExecute() {
			LogTT.d(DEBUGTAG, "onPreExecute");
			isConnectionAvailable = Misc.isConnectionAvailable(RegisterActivity01.this);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			LogTT.d(DEBUGTAG, "doInBackground");
			if (isConnectionAvailable) {
				try {
					// If the request fails, serverResponse stays "". new JSONObject("") in
					// onPostExecute then throws JSONException, which is caught and logged, leaving
					// regulamin unchanged.
					serverResponse = JsonDocumentProvider.getStatute();
				} catch (Exception e) {
					LogTT.e(DEBUGTAG, e);
				}
			}
			return null;
		}
		
        @Override
        protected void onPostExecute(Void result) {
			LogTT.d(DEBUGTAG, "onPostExecute");
			if (isConnectionAvailable) {
				try {
					JSONObject answerJson = new JSONObject(serverResponse);
					// A missing or JSON-null "data" leaves regulamin as it was.
					if (!answerJson.isNull("data")) {
						regulamin = answerJson.getString("data");
						LogTT.d(DEBUGTAG, regulamin);
					}
				} catch (JSONException e) {
					logE(e);
				}
			}
        }
	}
}
