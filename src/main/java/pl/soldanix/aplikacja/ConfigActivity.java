/*
 * Screen where the user can send a free-text message to the server, switch push notifications on
 * or off, or log out. The push checkbox is seeded from the "push_notifi" config value kept by
 * DatabaseHandler, and each toggle writes "1" or "0" back through a short-lived handler. A send
 * click with non-empty text starts SendMailAsyncTask. That task checks the network and shows a
 * progress dialog on the UI thread, then posts the text through JsonDocumentProvider in the
 * background. Finally it either toasts success and clears the field or passes the server's error
 * code to afterErrorAction. The message field treats config_default_message as a placeholder and
 * empties it when the field is tapped or gains focus.
 */
package pl.soldanix.aplikacja;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import pl.soldanix.aplikacja.util.DatabaseHandler;
import pl.soldanix.aplikacja.util.JsonDocumentProvider;
import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.Misc;

public class ConfigActivity extends StandardActivity implements View.OnClickListener {

	private EditText editTextMessage;
	private CheckBox checkBoxPush;	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		DEBUGTAG = "ConfigActivity";
		logD("onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);

		Button bttn_send = (Button) findViewById(R.id.buttonSend);
		bttn_send.setOnClickListener(this);

		Button bttn_logout = (Button) findViewById(R.id.buttonLogout);
		bttn_logout.setOnClickListener(this);

		editTextMessage = (EditText) findViewById(R.id.editTextMessage);
		editTextMessage.setSelected(false);
		editTextMessage.setOnClickListener(this);
		// Clearing on focus as well as on click means moving into the field by keyboard also
		// removes the placeholder, not only a tap.
		editTextMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					clearDefautlText(editTextMessage,
							getResources().getString(R.string.config_default_message));
				}
			}
		});
		
		checkBoxPush = (CheckBox) findViewById(R.id.checkBoxPush);
		
		DatabaseHandler db = new DatabaseHandler(this);
		// A stored value of 1 checks the box and any other value leaves it unchecked.
		if (db.getConfigValue("push_notifi", 1) == 1)
			checkBoxPush.setChecked(true);
		else 
			checkBoxPush.setChecked(false);
		db.close();
		
		// The listener is attached only after the initial setChecked, so seeding the box from the
		// database does not trigger a write back.
		checkBoxPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DatabaseHandler db = new DatabaseHandler(ConfigActivity.this);
				if (isChecked)
					db.setConfigValue("push_notifi", "1");
				else
					db.setConfigValue("push_notifi", "0");
				db.close();
			}
		});
	}

	public void onClick(View v) {
		logD(String.format("onClick: %d", v.getId()));
		switch (v.getId()) {
		case R.id.editTextMessage:
			clearDefautlText(editTextMessage,
					getResources().getString(R.string.config_default_message));
			break;
		case R.id.buttonSend:
			// Only a completely empty field is rejected; the unchanged placeholder text or
			// whitespace passes and is sent as typed.
			if (editTextMessage.getText().toString().length() == 0)
				Toast.makeText(this, R.string.error_empty_string_edit, Toast.LENGTH_SHORT).show();
			else {
				new SendMailAsyncTask().execute();
			}
			break;
		case R.id.buttonLogout:
			logoutUser(this);
			break;
		default:
			logW("Jakis inny button, pomijamy");
			break;
		}
	}

	@Override
	public void onBackPressed() {
		logD("onBackPressed");
		super.onBackPressed();
	}

	/**
	 * Empties the field only when its whole text equals defaultString exactly, so any edit by the
	 * user, even one character, leaves the text untouched.
	 */
	private void clearDefautlText(EditText editText, String defaultString) {
		if (editText.getText().toString().equals(defaultString))
			editText.setText("");
	}

	/**
	 * Runs in the AsyncTask order onPreExecute, doInBackground, onPostExecute;
	 * isConnectionAvailable, set in the first step, gates the other two.
	 */
	private class SendMailAsyncTask extends AsyncTask<Void, Void, Void> {

		protected final String DEBUGTAG = "SendMailAsyncTask";
		private ProgressDialog dialog;
		private String serverResponse = "";
		private boolean isConnectionAvailable;

		@Override
		protected void onPreExecute() {
			LogTT.d(DEBUGTAG, "onPreExecute");

			// Runs on the UI thread; when it is false, no dialog is created and no request is
			// sent.
			isConnectionAvailable = Misc.checkNetworkShowInfoIfNo(ConfigActivity.this);

			if (isConnectionAvailable) {
				try {
					// A new dialog is created only if none exists or the old one is no longer
					// showing, so dialogs never stack.
					if (dialog == null
							|| (dialog != null && !dialog.isShowing())) {
						dialog = ProgressDialog.show(ConfigActivity.this, "",
								getResources().getString(R.string.config_dialog_send),
								true);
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
				serverResponse = JsonDocumentProvider.sendMail(editTextMessage.getText().toString());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			LogTT.d(DEBUGTAG, "onPostExecute");
			// Without a connection the else branch still runs, and afterErrorAction receives the
			// code parsed from the unchanged serverResponse.
			if (isConnectionAvailable && isAnswerCorrect(serverResponse)) {
				Toast.makeText(ConfigActivity.this, R.string.config_send_ok, Toast.LENGTH_SHORT).show();
				editTextMessage.setText("");
			} else {
				afterErrorAction(getErrorCodeFromResponse(serverResponse), ConfigActivity.this);
			}

			// Dialog is null when offline, because onPreExecute never created one.
			if (dialog != null) {
				dialog.dismiss();
			}
		}

	}

}
