/*
 * Base activity that screens extend to share setup, menu handling and checks on server JSON
 * replies. onCreate initialises SettingsApp, and onStart/onStop report the visible span to
 * EasyTracker. Menu taps either log the user out or go to Misc and then the platform. Replies pass
 * through isAnswerCorrect, which shows any error_message as a toast, or through
 * getErrorCodeFromResponse, whose code afterErrorAction turns into closing the screen or logging
 * out.
 */
package pl.soldanix.aplikacja;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.Misc;
import pl.soldanix.aplikacja.util.SettingsApp;

public class StandardActivity extends Activity {

	protected GoogleAnalytics mGaInstance;
	protected Tracker mGaTracker;
	protected String DEBUGTAG = "StandardActivity";

	protected final static String CAMPAIGN_SOURCE_PARAM = "utm_source";

	protected static boolean loaderOn = false;

	protected static ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsApp.init(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the tracker sees where this activity's visible
		// time begins and ends.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_base_login, menu);
		return true;
	}

	protected void initGoogleAnalytics(final Context context) {
		mGaTracker = EasyTracker.getInstance(this);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Sets mGaTracker before either branch uses it; without this call the send below would run
		// on a null field.
		initGoogleAnalytics(this);
		LogTT.d(DEBUGTAG, String.format("onMenuItemSelected: %d", item.getItemId()));
		switch (item.getItemId()) {
		case R.id.logout:
			mGaTracker.send(MapBuilder.createEvent("ui_action", "menu_button", "button_logout", null).build());
			logoutUser(this);
			return true;

		default:
			// Misc gets the first chance at other items, and the platform's own handling runs only
			// when Misc returns false.
			return Misc.onMenuItemSelected(featureId, item, this) || super.onMenuItemSelected(featureId, item);
		}

	}

	protected void logoutUser(final Context context) {
		Misc.logoutUser(context);

		Intent loginIntent = new Intent(context, LoginActivity.class);
		// With CLEAR_TOP an existing LoginActivity in the task is brought forward and the
		// activities above it are closed; finish() then removes this one as well.
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(loginIntent);
		finish();
	}

	/**
	 * Null or empty text and text that is not a JSON object both fail with a generic
	 * connection-error toast; otherwise the object overload decides.
	 */
	protected Boolean isAnswerCorrect(final String json) {
		if (json == null || json.length() == 0) {

			logE("Pusty string w odpowiedzi");
			Toast.makeText(getApplicationContext(), getString(R.string.network_connection_error2), Toast.LENGTH_SHORT).show();
			return false;
		} else {
			JSONObject answerJson;

			try {
				answerJson = new JSONObject(json);
			} catch (JSONException e) {
				LogTT.e(DEBUGTAG, e);
				Toast.makeText(getApplicationContext(), getString(R.string.network_connection_error2), Toast.LENGTH_SHORT).show();
				return false;
			}

			return isAnswerCorrect(answerJson);
		}
	}

	protected Boolean isAnswerCorrect(final JSONObject answerJson) {

		// Any error_message key marks the reply failed, even an empty one; the toast appears only
		// for non-empty text, so an empty message fails silently.
		if (answerJson.has("error_message")) {
			String errorString;
			try {
				errorString = answerJson.get("error_message").toString();
			} catch (JSONException e) {
				logE(e);

				return false;
			}

			if (errorString.length() > 0) {
				Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_LONG).show();
			}

			return false;
		}
		return true;
	}

	/**
	 * Returns -2 for null or empty text, -3 for text that is not a JSON object, -1 when no
	 * readable integer error_code exists, else that code; a reply of {"error_code":9} yields 9.
	 */
	protected int getErrorCodeFromResponse(final String response) {
		int errorCode = -1;
		if (response == null || response.length() == 0) {
			errorCode = -2;
		} else {
			JSONObject answerJson;

			try {
				answerJson = new JSONObject(response);
			} catch (JSONException e) {
				logE(e);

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
				logE(e);
			}
		}
		return errorCode;
	}

	protected void logD(String msg) {
		LogTT.d(DEBUGTAG, msg);
	}

	protected void logW(String msg) {
		LogTT.w(DEBUGTAG, msg);
	}

	protected void logE(String msg) {
		LogTT.e(DEBUGTAG, msg);
	}

	protected void logE(Throwable throwable) {
		LogTT.e(DEBUGTAG, throwable);
	}

	/**
	 * Unlike the other log helpers, logs under the caller's tag and only while SettingsApp reports
	 * the debugger on.
	 */
	protected void logE(String msg, String tag) {
		if (SettingsApp.isDebugerOn())
			LogTT.e(tag, msg);
	}

	protected void showDialogInfo(final String title, final String info) {
		Misc.showDialogInfo(title, info, this);
	}

	protected void showDialogInfoHtml(final String title, final String info) {
		Misc.showDialogInfoHtml(title, info, this);
	}

	protected void afterErrorAction(int errorCode, final Context context) {
		LogTT.d(DEBUGTAG, "afterErrorAction errorCode: " + errorCode);
		// 403 closes only this screen, 9 logs the user out, and every other code, including the
		// negative ones, does nothing.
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

	/**
	 * Builds a hit parameter Map from a campaign url. If the url carries a
	 * utm_source parameter its campaign parameters are used, otherwise the
	 * url authority is reported as a referral source.
	 * 
	 * @param campaignUrl
	 *            a url, possibly with utm parameters indicating a campaign
	 * 
	 * @return a Map built with {@link MapBuilder}
	 */
	Map<String, String> getReferrerMapFromUri(Uri campaignUrl) {
		MapBuilder hitParamBuilder = new MapBuilder();

		// If no URI, return an empty Map.
		if (campaignUrl == null) {
			return hitParamBuilder.build();
		}

		if (campaignUrl.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) {
			hitParamBuilder.setCampaignParamsFromUrl(campaignUrl.toString());
		} else if (campaignUrl.getAuthority() != null) {
			// Without utm_source but with an authority, the medium is set to referral and the
			// source to that authority, such as a host name; a url with neither yields an empty
			// map.
			hitParamBuilder.set("&cm", "referral");
			hitParamBuilder.set("&cs", campaignUrl.getAuthority());
		}

		return hitParamBuilder.build();
	}

}
