/*
 * Lets the user sign in, open registration, or ask for a password reset by email. Taps on the
 * login button, join button and reset link all arrive in onClick, which validates the fields,
 * opens the email dialog or starts the registration screen. Network work runs in two inner
 * AsyncTasks that read this activity's fields: the reset task uses emailString set by the dialog,
 * and the login task reads the EditTexts bound in clickLogin, so those must be assigned before
 * each task starts. A successful login stores the returned login_key and replaces this screen with
 * TabStart, while loaderOn marks a login in progress.
 */
package pl.soldanix.aplikacja;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import pl.soldanix.aplikacja.util.DatabaseHandler;
import pl.soldanix.aplikacja.util.JsonDocumentProvider;
import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.Misc;
import pl.soldanix.aplikacja.util.SettingsApp;

/**
 * Activity gdzie uzytkownik moze sie zalogowac.
 */
public class LoginActivity extends StandardActivity implements View.OnClickListener {

	/** Pole z loginem wpisanym */
	private EditText editTextLogin;

	/** Pole z haslem wpisanym */
	private EditText editTextPassword;

	/** Pole zawierajace tekst linku zmiany hasla */
	private TextView resetPasswordLink;

	/** Wysuwana belka */
	private SlidingDrawer slidingDrawer;

	/** View tla belki */
	private View borderView;

	/** Mail wpisany do przywracania hasla */
	private String emailString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		DEBUGTAG = "LoginActivity";

		Button bttn_login = (Button) findViewById(R.id.buttonLogin);
		bttn_login.setOnClickListener(this);

		Button bttn_join = (Button) findViewById(R.id.buttonJoin);
		bttn_join.setOnClickListener(this);

		resetPasswordLink = (TextView) findViewById(R.id.textView3);
		// OR-ing the underline flag into the existing paint flags keeps every flag the view
		// already had, so the link only gains an underline.
		resetPasswordLink.setPaintFlags(resetPasswordLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		resetPasswordLink.setOnClickListener(this);

		slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
		borderView = findViewById(R.id.borderView);

		slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				// The border strip takes the hint background colour while the drawer is open and
				// returns to the border colour when it closes, so it follows the drawer state.
				borderView.setBackgroundColor(getResources().getColor(R.color.podpowiedz_bg));
			}
		});
		slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				borderView.setBackgroundColor(getResources().getColor(R.color.podpowiedz_border));
			}
		});

		((TextView) findViewById(R.id.txt_podpowiedz)).setText(Html.fromHtml(getString(R.string.podpowiedz_txt_login)));

		// Starting with no login in progress means the first tap on the login button runs
		// clickLogin.
		loaderOn = false;
	}

	@Override
	public void onBackPressed() {
		logD("onBackPressed");

		// Back first closes an open hint drawer; only when the drawer is already closed does the
		// activity handle back normally.
		if (slidingDrawer.isOpened()) {
			slidingDrawer.close();
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * Menu opcji
	 * 
	 * @see pl.soldanix.aplikacja.StandardActivity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_base, menu);
		return true;
	}

	/**
	 * Logika dla klikniec
	 */
	public void onClick(final View v) {
		logD(String.format("onClick: %d", v.getId()));

		switch (v.getId()) {

		case R.id.textView3:

			// wysunac dialog
			final Dialog dialogPassword = new Dialog(this);
			dialogPassword.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialogPassword.setContentView(R.layout.dialog_new_pass);

			Button dialogButton = (Button) dialogPassword.findViewById(R.id.bttnReset);
			// if button is clicked, close the custom dialog
			dialogButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					logD("reset hasło");

					// mail
					EditText editTextEmail = (EditText) dialogPassword.findViewById(R.id.editTextEmail);
					// The email is copied into the activity field before the task starts, because
					// ResetPasswordAsyncTask reads emailString both for the request and for the
					// confirmation text.
					emailString = editTextEmail.getText().toString();

					dialogPassword.dismiss();

					new ResetPasswordAsyncTask().execute();
				}
			});

			dialogPassword.show();

			break;

		case R.id.buttonLogin:

			// While a login task runs loaderOn is true, so a tap then starts nothing and only
			// clears the flag; the tap after that starts a new login attempt.
			if (loaderOn == false) {
				clickLogin();
				logD("Button Login");
			} else {
				loaderOn = false;

				logD("Button juz tapniety");
			}

			break;

		case R.id.buttonJoin:
			Intent intent = new Intent(this, RegisterActivity01.class);
			startActivity(intent);
			break;

		default:
			logW("Jakis inny button, pomijamy");
			break;
		}
	}

	/**
	 * Metoda logowania
	 */
	private void clickLogin() {
		// The fields are bound here rather than in onCreate, and CheckLoginAsyncTask reads them in
		// doInBackground, so this method must run before that task.
		editTextLogin = (EditText) findViewById(R.id.editTextLogin);
		editTextPassword = (EditText) findViewById(R.id.editTextPass);

		boolean isCorrectToSend = true;

		// Both fields are checked separately, so when both are empty each shows its own error at
		// once.
		if (editTextLogin.getText().toString().length() == 0) {
			editTextLogin.setError(getString(R.string.login_error_fill));
			isCorrectToSend = false;
		}

		if (editTextPassword.getText().toString().length() == 0) {
			editTextPassword.setError(getString(R.string.login_error_fill));
			isCorrectToSend = false;
		}

		if (isCorrectToSend) {
			new CheckLoginAsyncTask().execute();
		}
	}

	private class ResetPasswordAsyncTask extends AsyncTask<Void, Void, Void> {
		/** Tag dla debuga */
		protected final String DEBUGTAG = "ResetPasswordAsyncTask";

		/**
		 * Stays null when no connection is found in onPreExecute, which is why onPostExecute
		 * checks it before dismissing.
		 */
		private ProgressDialog dialog;

		/** Odp z servera w Stringu */
		private String serverResponse = "";

		/** czy polaczenie jest dostepne */
		private boolean isConnectionAvailable;

		@Override
		protected void onPreExecute() {
			LogTT.d(DEBUGTAG, "onPreExecute");

			isConnectionAvailable = Misc.checkNetworkShowInfoIfNo(LoginActivity.this);

			// pokazac loadera
			if (isConnectionAvailable) {
				try {
					// A dialog is created only when none exists or the existing one is hidden, so
					// one task never stacks a second loader.
					if ((dialog == null) || ((dialog != null) && (dialog.isShowing() == false))) {
						dialog = ProgressDialog.show(LoginActivity.this, "",
								getResources().getString(R.string.dialog_please_wait_send), true);
					}
				} catch (Exception e) {
					LogTT.e(DEBUGTAG, e);
				}
			}
		}

		/**
		 * Wysyla prosbe o reset hasla w osobnym watku.
		 */
		protected Void doInBackground(Void... params) {
			LogTT.d(DEBUGTAG, "doInBackground");

			if (isConnectionAvailable) {
				try {
					// Runs off the main thread; on any exception the response keeps its initial
					// empty string, which onPostExecute then passes to isAnswerCorrect.
					serverResponse = JsonDocumentProvider.resetPassword(emailString);
				} catch (Exception e) {
					LogTT.e(DEBUGTAG, e);
				}
			}

			return null;
		}

		protected void onPostExecute(final Void unused) {
			LogTT.d(DEBUGTAG, "onPostExecute");

			if (dialog != null) {
				dialog.dismiss();
			}
			// The confirmation, with the entered email formatted into it, appears only when a
			// connection was found and isAnswerCorrect accepts the response; otherwise the loader
			// just closes.
			if (isConnectionAvailable && isAnswerCorrect(serverResponse)) {
				showDialogInfo(getResources().getString(R.string.dialog_info_title),
						String.format(getResources().getString(R.string.reset_password_info), emailString));

			}
		}
	}

	/**
	 * Check login
	 */
	private class CheckLoginAsyncTask extends AsyncTask<Void, Void, Void> {
		/** Tag dla debuga */
		protected final String DEBUGTAG = "CheckLoginAsyncTask";

		private ProgressDialog dialog;

		/** Odp z servera w Stringu */
		private String serverResponse = "";

		/** czy polaczenie jest dostepne */
		private boolean isConnectionAvailable;

		@Override
		protected void onPreExecute() {
			// Set before anything else so a login-button tap during the request is caught by the
			// check in onClick.
			loaderOn = true;

			LogTT.d(DEBUGTAG, "onPreExecute");

			isConnectionAvailable = Misc.checkNetworkShowInfoIfNo(LoginActivity.this);

			// pokazac loadera
			if (isConnectionAvailable) {
				try {
					if ((dialog == null) || ((dialog != null) && (dialog.isShowing() == false))) {
						dialog = ProgressDialog.show(LoginActivity.this, "",
								getResources().getString(R.string.dialog_please_wait_login), true);
					}
				} catch (Exception e) {
					LogTT.e(DEBUGTAG, e);
				}
			}
		}

		/**
		 * Wysyla dane logowania w osobnym watku.
		 */
		protected Void doInBackground(Void... params) {
			LogTT.d(DEBUGTAG, "doInBackground");

			if (isConnectionAvailable) {
				try {
					// The entered login and password are sent with an empty third argument; a
					// failed request leaves serverResponse empty.
					serverResponse = JsonDocumentProvider.getLogin(editTextLogin.getText().toString(),
							editTextPassword.getText().toString(), "");
				} catch (Exception e) {
					LogTT.e(DEBUGTAG, e);
				}
			}

			return null;
		}

		protected void onPostExecute(final Void unused) {
			// Cleared first so the login button starts a new attempt again whatever the outcome.
			loaderOn = false;

			LogTT.d(DEBUGTAG, "onPostExecute");

			if (isConnectionAvailable) {
				if (isAnswerCorrect(serverResponse)) {

					// sprawdzic czy jest token
					try {
						JSONObject responseJson = new JSONObject(serverResponse);
						// A login_key in the response becomes the user token, kept in SettingsApp
						// and also saved in the database config under the same key.
						if (responseJson.has("login_key")) {
							SettingsApp.setUserToken(responseJson.getString("login_key"));

							// zapis tokena w konfiguracji
							DatabaseHandler db = new DatabaseHandler(LoginActivity.this);
							db.setConfigValue("login_key", SettingsApp.getUserToken());
							db.close();
						}
					} catch (JSONException e) {
						logE(e);
					}

					// The token is read back from SettingsApp, not from the parsed response, so
					// navigation depends on whatever token SettingsApp holds after the step above.
					if (SettingsApp.getUserToken().length() > 0) {
						// wejsc w drugiego tabhosta
						Intent intent = new Intent(LoginActivity.this, TabStart.class);

						// finish() drops this screen so back from TabStart does not return here;
						// CLEAR_TOP clears activities above an existing TabStart in the task.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(intent);
						finish();
					}
				}
			}

			// The loader is closed last, after any navigation has been started.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}
