/*
 * Gathers static helpers used across the app: logout, info dialogs, network and location checks,
 * image cache paths, and storage of the push registration id. setRegistrationId saves the id in
 * SharedPreferences together with the app version, the user token and an expiry time.
 * getRegistrationId checks all three of those before returning the id, and it returns "" when any
 * check fails. checkLocationOrWait polls the shared SettingsApp.location field, so it blocks the
 * calling thread while it waits.
 */
package pl.soldanix.aplikacja.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.Timestamp;

import pl.soldanix.aplikacja.R;
import pl.soldanix.aplikacja.TasksActivity;

public class Misc {

	public static void logoutUser(Context context){
		// The placeholder token "-" is then also what every later request sends as "login_key".
		SettingsApp.setUserToken("-");	
		SettingsApp.setTasksAcceptedTerms(context, "0");
		DatabaseHandler db = new DatabaseHandler(context);
	    db.setConfigValue("login_key", SettingsApp.getUserToken());
	    // The terms flag is read back from SettingsApp after it is set, so the database stores
	    // whatever SettingsApp makes of "0".
	    db.setConfigValue("user_tasks_accepted_terms", Integer.toString(SettingsApp.getTasksAcceptedTerms()));
	    // The handler is closed straight after the two writes.
	    db.close();  
	}
    
    public static boolean onMenuItemSelected(int featureId, MenuItem item, Context context) {
        // Only the info item is handled here; any other id returns false so the caller can deal
        // with it.
        switch (item.getItemId()) {
        case R.id.info:
            showDialogAppInfo(context);
            return true;
        default:
            return false;
        }
    }
    
    public static void showDialogAppInfo(Context context){
		final Dialog dialogInfo = new Dialog(context);
		dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogInfo.setContentView(R.layout.dialog_app_info);
		TextView dialogTextInfo = (TextView) dialogInfo.findViewById(R.id.dialog_info_version);
		// Shows the version name and version code joined by a dot.
		dialogTextInfo.setText(SettingsApp.APP_VERSION_NAME + "." + SettingsApp.APP_VERSION);
		TextView dialogTextInfoUuid = (TextView) dialogInfo.findViewById(R.id.dialog_info_uuid);
		dialogTextInfoUuid.setText(SettingsApp.getUUID());
		TextView dialogTextInfoToken = (TextView) dialogInfo.findViewById(R.id.dialog_info_token);
		dialogTextInfoToken.setText(SettingsApp.getUserToken());
		TextView dialogTextAndroidId = (TextView) dialogInfo.findViewById(R.id.dialog_info_android_id);
		// Reads ANDROID_ID straight from the system settings instead of going through
		// SettingsApp.getAndroidId, the helper that requests use.
		dialogTextAndroidId.setText(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		Button dialogButton = (Button) dialogInfo.findViewById(R.id.bttn_close);
		// if button is clicked, close the custom dialog
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogTT.d("showDialogInfo", "dialog info close");
				dialogInfo.dismiss();
			}
		}); 
		if("https://api.example/panel/".equals("http://dev.example/panel/")){
			LinearLayout ll = (LinearLayout) dialogInfo.findViewById(R.id.more_info);
			ll.setVisibility(View.VISIBLE);
		}
		// Shows the dialog after all its fields have been filled in.
		dialogInfo.show();
	}	

    public static Boolean isConnectionAvailable(Context context){
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
	  	// Only a null active network counts as unavailable; the state of a network that is present
	  	// is not checked.
	  	if (ni == null) {
	  		LogTT.d("checkNetworkShowInfoIfNo", "no network");
	  		return false;
	  	} else {
	  		LogTT.d("checkNetworkShowInfoIfNo", "network ok");
	  		return true;
	  	}
    }
    
	public static Boolean checkNetworkShowInfoIfNo(Context context) {
		if(!isConnectionAvailable(context)){
			// Logs the message and shows a short toast, then returns false so the caller can stop.
			LogTT.e("checkNetworkShowInfoIfNo", context.getString(R.string.network_connection_error));
			Toast.makeText(context, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	public static void showDialogInfo(String title, String info, Context context) {
	    final Dialog dialogInfo = new Dialog(context);
	    dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialogInfo.setContentView(R.layout.dialog_info);
	    Button dialogButton = (Button) dialogInfo.findViewById(R.id.bttn_close);
	    TextView dialogTextTitle = (TextView) dialogInfo.findViewById(R.id.dialog_info_title);
	    dialogTextTitle.setText(title);
	    TextView dialogTextInfo = (TextView) dialogInfo.findViewById(R.id.dialog_info_text);
	    dialogTextInfo.setText(info);
	    dialogButton.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        // The dialog dismisses itself when its close button is tapped.
	        dialogInfo.dismiss();
	      }
	    });    
	    dialogInfo.show();
	}
	
	public static void showDialogInfoHtml(String title, String infoHtml, Context context) {
	    final Dialog dialogInfo = new Dialog(context);
	    dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialogInfo.setContentView(R.layout.dialog_info);
	    Button dialogButton = (Button) dialogInfo.findViewById(R.id.bttn_close);
	    TextView dialogTextTitle = (TextView) dialogInfo.findViewById(R.id.dialog_info_title);
	    dialogTextTitle.setText(title);
	    TextView dialogTextInfo = (TextView) dialogInfo.findViewById(R.id.dialog_info_text);
	    // The HTML body is aligned left, while the plain-text version keeps the layout's gravity.
	    dialogTextInfo.setGravity(Gravity.LEFT);
	    // The text is rendered as HTML markup instead of being shown as raw text.
	    dialogTextInfo.setText(Html.fromHtml(infoHtml));
	    dialogButton.setOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        dialogInfo.dismiss();
	      }
	    });    
	    dialogInfo.show();
	}
	
	public static boolean checkLocationOrWait() {
		// With 55, the loop below sleeps 55 times for 100 ms each, so it waits at most about 5.5
		// seconds.
		return checkLocationOrWait(55);		
	}
	
	public static boolean checkLocationOrWait(int waitTimeInSeconds) {								
		try{		
			// The value is scaled by 100 and the loop steps by 100, so the number of iterations
			// equals the argument. For example, 10 gives 10 sleeps of 100 ms, about 1 second.
			waitTimeInSeconds = waitTimeInSeconds*100;
        	if(SettingsApp.location == null){
        		LogTT.d("checkLocationOrWait", "Brak GPS, czekamy...");
        		for(int i = 0; i < waitTimeInSeconds; i = i+100){
        			// Blocks the calling thread; the loop ends early as soon as another thread
        			// sets the location.
        			Thread.sleep(100);
            		if(SettingsApp.location != null){
            			LogTT.d("checkLocationOrWait", "Jest pozycja, lecimy...");
            			break;
            		}
        		}
        	}        	    		
		} catch (Exception e){
			// An exception such as an interrupt during sleep is logged, and the method then falls
			// through to the final check.
			LogTT.e("checkLocationOrWait", e);
		}
    	// The result reflects the location at return time, whether or not the method waited.
    	return (SettingsApp.location != null);
	}
	
	//---------------------------------------------------------------------------------------------
	//------------------------------- Metody do obsugi zdjec --------------------------------------
	//---------------------------------------------------------------------------------------------
	
	public static String prepareExampleImgCacheFullPath(int pictureId){
    	// For example, picture 42 gives IMAGE_DIRECTORY + "/42.jpg".
    	return SettingsApp.IMAGE_DIRECTORY +"/"+ pictureId +".jpg";
    }    
    
    public static boolean fileExist(String imgCacheFullPath){
    	// A null path returns false without calling ImageTool.
    	return (imgCacheFullPath != null)?ImageTool.fileExist(imgCacheFullPath):false;
    }
    
    public static boolean createDirIfNotExist(String path) {
	    boolean ret = true;
	    // A path that already exists returns true; otherwise the result is false only when mkdirs
	    // fails and the directory still does not exist.
	    if (!fileExist(path)) {
	        File file = new File(path);
	        if (!file.exists() && !file.mkdirs()) {
	            LogTT.d("ImageTool", "failed to create directory");
	            ret = false;
	        }
	    }	    
	    return ret;
    }
    //---------------------------------------------------------------------------------------------
  	//------------------------------- Metody do obsugi GCM ----------------------------------------
  	//---------------------------------------------------------------------------------------------
    
	private static final String PROPERTY_REG_ID = "01";
    /**
     * Preference keys shared by setRegistrationId, getRegistrationId and isRegistrationExpired.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_USERKEY = "key";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
    /**
     * Default lifespan (7 days) of a registration until it is considered expired.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    
    
    
    /**
     * Stores the id with the current version, the current user token and an expiry of now plus
     * REGISTRATION_EXPIRY_TIME_MS. That constant is 1000*3600*24*7 = 604,800,000 ms. Any of these
     * three values going stale makes getRegistrationId return "".
     */
    public static void setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion();
        LogTT.v("setRegistrationId","Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putString(PROPERTY_USERKEY, SettingsApp.getUserToken());
        long expirationTime =
                System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        LogTT.v("setRegistrationId","Setting registration expiry time to " + new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        // commit writes synchronously, so the values can be read back as soon as it returns.
        editor.commit();
    }

    public static SharedPreferences getGCMPreferences(Context context) {
        // The preferences file is named after TasksActivity's simple class name, so every caller
        // shares the same file.
        return context.getSharedPreferences(
                TasksActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Throws NumberFormatException if APP_VERSION is not a plain integer.
     */
    public static int getAppVersion() {return Integer.parseInt(SettingsApp.APP_VERSION);}

    public static boolean isRegistrationExpired(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // checks if the information is not stale
        long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        // A missing expiry defaults to -1, so it always counts as expired.
        return System.currentTimeMillis() > expirationTime;
    }

    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // Returns "" when there is no stored id; the version and token checks below are skipped in
        // that case.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
        	LogTT.v("getRegistrationId","Registration not found.");
            return "";
        }
        // If no version was stored, MIN_VALUE makes the comparison fail, so the method returns "".
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
        	LogTT.v("getRegistrationId","App version changed or registration expired..");
            return "";
        }else{
        	String tmpUserKey = SettingsApp.getUserToken();
            String userKey = prefs.getString(PROPERTY_USERKEY, "");
            // Returns "" if the stored token differs from the current one, for example after
            // logging out or when another user logs in.
            if (!userKey.equals(tmpUserKey)) {
                LogTT.v("getRegistrationId","User token changed..");
                return "";
            }
        }
        return registrationId;
    }
}
