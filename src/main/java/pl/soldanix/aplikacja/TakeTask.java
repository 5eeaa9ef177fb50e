package pl.soldanix.aplikacja;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.SettingsApp;

/**
 * Crash reports go out as JSON over HTTP PUT with basic auth. In TOAST mode only resToastText is
 * shown; the dialog and notification resources are for ACRA's other interaction modes.
 */
@ReportsCrashes(
		formKey = "", // This is required for backward compatibility but not used
		formUri = "https://crash-reports.example/acra-tt/_design/acra-storage/_update/report",
		formUriBasicAuthLogin = "<ACRA_LOGIN>",
		formUriBasicAuthPassword = "<ACRA_PASSWORD>",
		httpMethod = HttpSender.Method.PUT,
		reportType = HttpSender.Type.JSON,
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash_toast_text,
	    resNotifTickerText = R.string.crash_notif_ticker_text,
	    resNotifTitle = R.string.crash_notif_title,
	    resNotifText = R.string.crash_notif_text,
	    resDialogText = R.string.crash_dialog_text,
	    resDialogIcon = android.R.drawable.ic_dialog_info, //optional. default is a warning sign
	    resDialogTitle = R.string.crash_dialog_title, // optional. default is your application name
	    resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, // optional. when defined, adds a user text field input with this text resource as a label
	    resDialogOkToast = R.string.crash_dialog_ok_toast, // optional. displays a Toast message when the user accepts to send a report.
	    resNotifIcon = android.R.drawable.stat_notify_error
        )

public class TakeTask extends Application {
	
	
	@Override
    public void onCreate() {
		super.onCreate();
		LogTT.d("TakeTask_Application", "onCreate");
		
		// Set up in Application.onCreate so crash reporting is active before any activity starts.
		ACRA.init(this);
		// Reports go to the server that the base-URL setting points at, when it is set.
		if (!SettingsApp.BASEURL.equals(SettingsApp.BASEURL_PROD)) {
			ACRA.getConfig().setFormUri(SettingsApp.BASEURL + "acra/report");
		}
    }
	
	@Override
    public void onLowMemory() {
		LogTT.d("TakeTask_Application", "onLowMemory");
        super.onLowMemory();
    }
	
}
