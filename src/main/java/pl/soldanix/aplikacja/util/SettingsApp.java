/*
 * Holds app-wide configuration and per-user state in static fields. The constants cover messaging
 * registration, HTTP behaviour, the server address and version strings. The mutable values are
 * read from a local database and from device settings. init(context) fills only the user values
 * that are still at their empty or zero defaults, so it should run before the getters are relied
 * on. The range and terms setters write to the database at once, and the public refresh flags are
 * shared state that refreshAll raises together.
 */
package pl.soldanix.aplikacja.util;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

public class SettingsApp {

	// for GCM
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String GCM_PROPERTY_REG_ID = "01";
	public static final String GCM_PROPERTY_APP_VERSION = "appVersion";
	public static final String GCM_PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	public static final String GCM_PROPERTY_LOGIN_KEY = "key";
	/**
	 * Default registration expiration time in milliseconds.
	 *  = 7 days
	 */
	public static final long GCM_REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;

    public static final int WAIT_TIME = 5;

    public static final boolean HTTP_FORCE_SLEEP = false;
    
    public static final boolean HTTP_FORCE_LOG_ON_SERVER = true;

    // wysyłanie logów na serwer aplikacji
    public static final boolean ACRA_ERROR_LOG = true;
    
	public static final String BASEURL_TEST = "http://dev2.devserver.example/panel/";
    public static final String BASEURL_PROD = "https://mob-01.appserver.example/panel/";
    
	/**
	 * The system property pl.soldanix.aplikacja.baseurl points the app at another server.
	 */
	public static final String BASEURL = System.getProperty("pl.soldanix.aplikacja.baseurl", BASEURL_PROD);

    /**
     * True only when the system property names exactly the test URL string; with no property the
     * production URL is used, so this returns false.
     */
    public static boolean isDebugerOn() {
        return BASEURL.equals(BASEURL_TEST);
    }
    
    public static final String FOLDER_NAME = "TakeTask";
    public static final String APP_VERSION = "13301"; // int value
	public static final String APP_VERSION_NAME = "0.9.33"; // real value
    /**
     * With the values above this yields "TT 0.9.33.13301 (Android)".
     */
    public static final String HTTP_USER_AGENT_VERSION = "TT " + APP_VERSION_NAME + "." + APP_VERSION + " (Android)";
    /**
     * Evaluated once when the class loads: the external storage root joined with the folder name.
     */
    public static final String IMAGE_DIRECTORY = Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME;

    /**
     * Empty strings and zero act as "not loaded yet" markers that init checks before reading the
     * database or device settings.
     */
    private static String UUID = "";
    private static String ANDROID_ID = "";
    private static String USER_TOKEN = "";
    private static int USER_RANGE = 0;
    private static int USER_TASKS_ACCEPTED_TERMS = 0;
    
    // ostatnia lokalizacja użytkownika
    public static Location location = null;
  
    public static JobTT tmpJobTT = null;
  
    // flagi odświeżania
    public static boolean refreshTasksListNew = true;
    public static boolean refreshTasksListReserved = true;
    public static boolean refreshTasksListVerify = false;

    public static String getUUID(){
        return UUID;
    }
    
    public static void setUUID(String uuid){
        SettingsApp.UUID = uuid;
    }
    
    public static String getAndroidId() { return ANDROID_ID; }
    
    public static String getUserToken(){
        // init stores "-" when no login key is saved, so "-" means "no token" and callers receive
        // an empty string.
        if (USER_TOKEN.equals("-")) {
            return "";
        }
        return USER_TOKEN;
    }
    
    public static void setUserToken(String token){
        SettingsApp.USER_TOKEN = token;
    }

    public static void setTasksAcceptedTerms(Context context, String status){
        // parseInt throws on a non-numeric status before anything is written to the database; a
        // stored "1" means accepted.
        USER_TASKS_ACCEPTED_TERMS = Integer.parseInt(status);

        // zapisz do ustawień bazy danych
        DatabaseHandler db = new DatabaseHandler(context);
        db.setConfigValue("user_tasks_accepted_terms", status);
        db.close();

        LogTT.d("SettingsApp", "setTasksAcceptedTerms: " + status);
    }
    
    public static int getTasksAcceptedTerms() {
        return USER_TASKS_ACCEPTED_TERMS;
    }

    public static boolean isTasksTermsAccepted(){
        // Only the value 1 counts as accepted; 0 or any other number does not.
        return (USER_TASKS_ACCEPTED_TERMS == 1);
    }

    public static int getUserRange(){
        return USER_RANGE;
    }
    
    public static void setUserRange(Context context, int range){
        // The in-memory value is saved as a string, for example 25 becomes "25". Setting 0 makes
        // the next init reload the range from the database.
        USER_RANGE = range;
        
        // zapisz do ustawień bazy danych
        DatabaseHandler db = new DatabaseHandler(context);
        db.setConfigValue("user_range", Integer.toString(USER_RANGE));
        db.close();

        LogTT.d("SettingsApp", "setUserRange: " + range);
    }

    public static void init(Context context){
        // Each step is guarded, so repeated init calls keep the values already held in memory.
        if (SettingsApp.getUUID().equals("")) {
            SettingsApp.setUUID(Installation.id(context));
        }
        
        if (USER_TOKEN.equals("")) {
            DatabaseHandler db = new DatabaseHandler(context);
            // The "-" default fills USER_TOKEN even when no key is stored, so later init calls do
            // not query the database again.
            SettingsApp.setUserToken(db.getConfigValue("login_key", "-"));
            db.close();
        }
        
        if (SettingsApp.getUserRange() == 0) {
            DatabaseHandler db = new DatabaseHandler(context);
            // Falls back to 10 when no range is stored.
            USER_RANGE = db.getConfigValue("user_range", 10);
            db.close();
        }
        
        if (ANDROID_ID.equals("")) {
            SettingsApp.ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        DatabaseHandler db = new DatabaseHandler(context);
        // Unlike the other values, this is reread on every init; a stored non-numeric value would
        // throw here.
        USER_TASKS_ACCEPTED_TERMS = Integer.parseInt(db.getConfigValue("user_tasks_accepted_terms", "0"));
        db.close();
    }
    
    public static void refreshAll() {
        SettingsApp.refreshTasksListNew = true;
        SettingsApp.refreshTasksListReserved = true;
        // The verify flag starts false, unlike the other two, and becomes true only here or by
        // direct assignment.
        SettingsApp.refreshTasksListVerify = true;
    }
}
