/*
 * Fragment-based base activity with the same setup as StandardActivity: it initialises
 * SettingsApp, reports start and stop to EasyTracker, and handles a menu with logout and refresh
 * items. isAnswerCorrect and getErrorCodeFromResponse read error_message and error_code from
 * server replies, and afterErrorAction maps a code to closing the screen or logging out. Parse
 * errors are logged under fixed method-name tags rather than DEBUGTAG.
 */
package pl.soldanix.aplikacja;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.Misc;
import pl.soldanix.aplikacja.util.SettingsApp;

public class StandardFragmentActivity extends FragmentActivity {
	protected GoogleAnalytics mGaInstance;
	protected Tracker mGaTracker;
	protected String DEBUGTAG = "StandardActivity";

	GoogleCloudMessaging gcm;
	String regid;
	private static final String PROPERTY_APP_VERSION = "appVersion";

	public static final String PROPERTY_REG_ID = "01";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsApp.init(this);

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_base_login_refresh, menu);
		return true;
	}

	protected void initGoogleAnalytics(final Context context) {
		mGaTracker = EasyTracker.getInstance(this);

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Must run before both sends below, which would otherwise use an unset mGaTracker.
		initGoogleAnalytics(this);
		LogTT.d(DEBUGTAG, String.format("onMenuItemSelected: %d", item.getItemId()));
		switch (item.getItemId()) {
		case R.id.logout:
			mGaTracker.send(MapBuilder.createEvent("ui_action", "menu_button", "button_logout", null).build());
			logoutUser(this);
			return true;
		// Refresh calls SettingsApp.refreshAll, records the tap as an event with value 0, shows a
		// toast and always reports the item handled.
		case R.id.refresh:
			SettingsApp.refreshAll();
			mGaTracker.send(MapBuilder.createEvent("ui_action", "menu_button", "button_refresh", 0L).build());

			Toast.makeText(getApplicationContext(), "Nie wiem co odświeżyć", Toast.LENGTH_SHORT).show();
			return true;
		default:
			// Other items go to Misc first and reach the platform only when Misc returns false.
			return Misc.onMenuItemSelected(featureId, item, this) || super.onMenuItemSelected(featureId, item);
		}

	}

	protected void logoutUser(final Context context) {
		Misc.logoutUser(context);
		Intent loginIntent = new Intent(context, LoginActivity.class);
		// CLEAR_TOP closes the activities stacked above an existing LoginActivity, and finish()
		// removes this screen too.
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(loginIntent);
		finish();

	}

	protected int getErrorCodeFromResponse(final String response) {
		int errorCode = -1;
		// Returns -2 for null or empty text, -3 when parsing fails, -1 when there is no readable
		// integer error_code, else that code; {"error_code":403} gives 403.
		if (response == null || response.length() == 0) {
			errorCode = -2;
		} else {
			JSONObject answerJson;

			try {
				answerJson = new JSONObject(response);
			} catch (JSONException e) {
				LogTT.e("getErrorCodeFromResponse",e);

				return -3;
			}

			errorCode = getErrorCodeFromJson(answerJson);
		}

		return errorCode;
	}

	protected int getErrorCodeFromJson(final JSONObject answerJson) {
		int errorCode = -1;
		if (answerJson.has("error_code")) {

			try {
				errorCode = answerJson.getInt("error_code");
			} catch (JSONException e) {
				LogTT.e("getErrorCodeFromJson",e);
			}
		}
		return errorCode;
	}

	protected Boolean isAnswerCorrect(final String json) {
		// Empty input shows a long connection-error toast, while malformed JSON below only logs
		// and returns false with no toast.
		if (json == null || json.length() == 0) {

			LogTT.e("is AnswerCorrect", "Pusty string w odpowiedzi");
			Toast.makeText(getApplicationContext(), getString(R.string.network_connection_error2), Toast.LENGTH_LONG).show();
			return false;
		} else {
			JSONObject answerJson;

			try {
				answerJson = new JSONObject(json);
			} catch (JSONException e) {
				LogTT.e("isAnswerCorrect",e);

				return false;
			}

			return isAnswerCorrect(answerJson);
		}
	}

	protected Boolean isAnswerCorrect(final JSONObject answerJson) {

		// An error_message key always fails the reply, and the toast is shown only when its text
		// is non-empty.
		if (answerJson.has("error_message")) {
			String errorString;
			try {
				errorString = answerJson.get("error_message").toString();
			} catch (JSONException e) {
				LogTT.e("isAnswerCorrect",e);
				return false;
			}

			if (errorString.length() > 0) {
				Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_LONG).show();
			}

			return false;
		}
		return true;
	}

	protected void afterErrorAction(int errorCode, final Context context) {
		LogTT.d(DEBUGTAG,"afterErrorAction errorCode: " + errorCode);
		// 403 finishes this screen, 9 logs out, and all other codes, negative ones included, are
		// only logged above.
		switch (errorCode) {
			case 403:
				finish();
				break;

			case 9:
				logoutUser(context);
				break;
				
			default:
				break;
		}
	}
}
