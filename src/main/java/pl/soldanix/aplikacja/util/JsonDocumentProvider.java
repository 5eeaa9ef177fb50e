/*
 * Wraps each mobile API call as a multipart HTTP POST and returns the server's reply, usually as
 * JSON text. Each public method builds its own name/value list and passes it to getJsonFromUrl, or
 * getImageFromUrl for images. Both of those call getFromUrl, which adds the device info, app info,
 * device id, login key and GPS fields to every request and then runs it. Failures anywhere along
 * that path do not throw to the caller; they end as a null return. Only getPreferredShops parses
 * the reply itself, turning its "data" object into a map.
 */
package pl.soldanix.aplikacja.util;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDocumentProvider {

	/**
	 * Charset for every text part that is built with an explicit encoding; the "force_log" part is
	 * the only one created without it.
	 */
	private static final Charset ENCODING_TYPE = Charset.forName("UTF-8");

	//-----------------------------------------------------------------------------------------
	//------------------------------- Publiczne metody dostępu do API -------------------------
	//-----------------------------------------------------------------------------------------
	
	public static String getAccountStats(){
		// An empty list is sent on purpose: the only fields in this request are the common ones
		// that getFromUrl adds.
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		return getJsonFromUrl("mobile/refresh", postParameters);
	}
	
	/**
	 * Returns an empty map when the reply is null, empty or has no "data" key. A reply that is not
	 * valid JSON, or whose "data" is not an object, throws JSONException to the caller. The key
	 * order of the result is not kept, because it is a HashMap.
	 */
	public static Map<String, String> getPreferredShops() throws JSONException {
		String jsonString = null;
		Map<String, String> preferredShops = new HashMap<String, String>();
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("name", "preferred_shop"));
		jsonString = getJsonFromUrl("mobile/dictionary", postParameters);
		if (jsonString != null && jsonString.length() > 0) {
			JSONObject jsonResult = new JSONObject(jsonString);
	        if (jsonResult != null && jsonResult.has("data")) {
	        	JSONObject json = jsonResult.getJSONObject("data");
				// Copies every key of the "data" object. A duplicate key cannot occur here, since
				// a JSON object already keeps only one value per key.
				Iterator<String> iter = json.keys();
				while(iter.hasNext()){
		            String key = iter.next();
		            preferredShops.put(key, json.getString(key));
		        }
	        }
		}
		return preferredShops;
	}
	
	// ---------------------------- placówki ---------------------------------------------	
	public static String getTasks(int agentJobStatus) {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		// The status is sent as its decimal string, for example 3 becomes "3".
		postParameters.add(new BasicNameValuePair("agent_job_status", Integer.toString(agentJobStatus)));
		return getJsonFromUrl("mobile/tasks", postParameters);
	}
	
	public static String getTasksPush(int agentJobStatus) {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("agent_job_status", Integer.toString(agentJobStatus)));
		// Builds the same parameters as getTasks but sends them to a different endpoint.
		return getJsonFromUrl("mobile/tasks-push", postParameters);
	}
	
	public static String sendMail(String data) {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("text", data));
		return getJsonFromUrl("mobile/send-mail", postParameters);
	}
	
	public static String bookJob(int taskPlaceId) {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("task_place_id", Integer.toString(taskPlaceId)));
		// The task place id is sent as "task_place_id"; the reply is returned unparsed, or null on
		// failure.
		return getJsonFromUrl("mobile/get-job", postParameters);
	}
	
	public static String quitJob(int jobId) {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("job_id", Integer.toString(jobId)));
		// Sends the job id as "job_id" and returns the raw reply, or null.
		return getJsonFromUrl("mobile/free-job", postParameters);
	}
	
	public static String getTaskPlace(int taskPlaceId, int agentJobStatus){
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("task_place_id", Integer.toString(taskPlaceId)));
		// Only a positive status is sent, so 0 or a negative value leaves "agent_job_status" out
		// of the request completely. The one-argument overload relies on this by passing 0.
		if(agentJobStatus > 0){
			postParameters.add(new BasicNameValuePair("agent_job_status", Integer.toString(agentJobStatus)));
		}
		return getJsonFromUrl("mobile/task-place", postParameters);
	}
	
	public static String getTaskPlace(int taskPlaceId){
		// Same as calling getTaskPlace(taskPlaceId, 0), so no status filter is sent.
		return getTaskPlace(taskPlaceId, 0);
	}
	
	public static InputStream getImage(int imageId){
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("question_file_id", Integer.toString(imageId)));
		// Returns the live response stream, or null on failure. The caller must read it and close
		// it.
		return getImageFromUrl("mobile/get-question-file", postParameters);
	}
	
	//---------------------------- Konto ----------------------------------------------------
	
	public static String resetPassword(String emailAddress){
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("email", emailAddress));
		// Sends the address as "email" and returns the raw reply.
		return getJsonFromUrl("mobile/remind", postParameters);
	}
	
	public static String sendPayPal(String email, String password, String amount){
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("email", email));
		postParameters.add(new BasicNameValuePair("password", password));
		postParameters.add(new BasicNameValuePair("amount", amount));
		// The amount goes out as the caller's string exactly as given; no formatting or checking
		// is done here.
		return getJsonFromUrl("mobile/cashout", postParameters);
	}
	
	//---------------------------- logowanie ------------------------------------------------
	
	public static String getRegister(ArrayList<NameValuePair> postParameters){
		// Appends consent=1 to the caller's own list, so that list changes. Passing the same list
		// twice sends "consent" twice.
		postParameters.add(new BasicNameValuePair("consent", "1"));
		return getJsonFromUrl("mobile/register", postParameters);
	}
	
	public static String getStatute(){
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("key", "am_regulations"));
		// The fixed key selects which text block the server returns.
		return getJsonFromUrl("mobile/text-block", postParameters);
	}
	
	public static String getCheckEmail(String email){
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("email", email));
		// Sends only "email" on top of the common fields and returns the raw reply.
		return getJsonFromUrl("mobile/check-email", postParameters);
	}

	
	public static String registerGcmId(String gcmRegistrationId) {
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("registration_id", gcmRegistrationId));
		// The registration id is sent under "registration_id"; the user's login key comes from the
		// common fields.
		return getJsonFromUrl("mobile/register-gcm", postParameters);
	}
	
	public static String getLogin(String email, String password, String registrationID){
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("email", email));
		postParameters.add(new BasicNameValuePair("password", password));
		// A null or empty id is replaced by "-", so the "registration_id" field is always present
		// and never empty.
		if(registrationID == null || registrationID.length() == 0){
			registrationID = "-";
		}
		postParameters.add(new BasicNameValuePair("registration_id", registrationID));
		return getJsonFromUrl("mobile/login", postParameters);
	}
	
	//---------------------------- wypełnianie ankiety --------------------------------------
	
	public static String sendAnswers(String jobId, String answersString, ArrayList<NameValuePair> picturesFilePaths){
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>(); 				
		postParameters.add(new BasicNameValuePair("job_id", jobId));
		postParameters.add(new BasicNameValuePair("answers", answersString));
		// Each pair in picturesFilePaths supplies a part name (its name) and a file path (its
		// value). getFromUrl attaches each file as a JPEG part under that name.
		return  getJsonFromUrl("mobile/finish-job", postParameters, picturesFilePaths); 			
	}
	
	//-----------------------------------------------------------------------------------------
	//------------------------------- Metoda pobierająca plik Json ----------------------------
	//----------------------------------------------------------------------------------------- 	
	protected static String getJsonFromUrl(String apiUrl, ArrayList<NameValuePair> postParameters){		
		// Delegates with no files.
		return getJsonFromUrl(apiUrl, postParameters, null);
	}
	
	/**
	 * Returns the whole response body as a string. It returns null when getFromUrl returned null,
	 * that is, when the request failed or built no entity, or when reading the body threw.
	 */
	protected static String getJsonFromUrl(String apiUrl, ArrayList<NameValuePair> postParameters, ArrayList<NameValuePair> picturesFilePaths){
		HttpEntity httpEntity = null; // pobieramy plik
		String out = null;
		try {
			httpEntity = getFromUrl(apiUrl, postParameters, picturesFilePaths);
			if(httpEntity != null){
				// Reads the entity to the end, which consumes its content stream.
				out = EntityUtils.toString(httpEntity);	
			}
		} catch (ParseException e) {
			LogTT.e("getJsonFromUrl_ParseException", e);
		} catch (IOException e) {
			LogTT.e("getJsonFromUrl_IOException", e);
		}
		// Logs both the endpoint and the response, even when the response is null.
		LogTT.v("getJsonFromUrl", "request: "+apiUrl+" response: "+out);
		return out;
	}
	
	/**
	 * Unlike getJsonFromUrl, this does not read the body. The stream handed back stays tied to the
	 * open response until the caller consumes it.
	 */
	protected static InputStream getImageFromUrl(String apiUrl, ArrayList<NameValuePair> postParameters){
		HttpEntity httpEntity = null; // pobieramy plik
		InputStream out = null;
		try {
			httpEntity = getFromUrl(apiUrl, postParameters);
			if(httpEntity != null){
				// getContent may throw IllegalStateException if the content cannot be provided;
				// that case, like IOException, is logged and ends in a null return.
				out = httpEntity.getContent();
			}
		} catch (IllegalStateException e) {
			LogTT.e("getImageFromUrl_IllegalStateException", e);
		} catch (IOException e) {
			LogTT.e("getImageFromUrl_IOException", e);
		}
		return out;
	}
	
	private static HttpEntity getFromUrl(String apiUrl, ArrayList<NameValuePair> postParameters) {
		// Delegates with no files.
		return getFromUrl(apiUrl, postParameters, null);
	}
		
	private static HttpEntity getFromUrl(String apiUrl, ArrayList<NameValuePair> postParameters, ArrayList<NameValuePair> picturesFilePaths){
		HttpEntity httpEntity = null; // pobieramy plik
		// apiUrl is appended with no separator added, so "mobile/login" produces BASEURL directly
		// followed by "mobile/login".
		String url = SettingsApp.BASEURL+apiUrl;
		try {			
			// Must run before the client is created, because it only sets a system property that
			// later connections read.
			disableConnectionReuseIfNecessary();  		
						
			// A new client is created for each call, so no connection state is shared between
			// requests.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("User-Agent", SettingsApp.HTTP_USER_AGENT_VERSION);			
			
			// Device details sent with every request as one JSON string in the "device_info" part.
			JSONObject jsonDeviceInfo = new JSONObject();
			jsonDeviceInfo.put("sdk", Build.VERSION.SDK);
			jsonDeviceInfo.put("release", Build.VERSION.RELEASE); // 4.1.1
			jsonDeviceInfo.put("brand", Build.BRAND); 			// samsung
			jsonDeviceInfo.put("device", Build.DEVICE); 			// smdkv210
			jsonDeviceInfo.put("display", Build.DISPLAY);		// ics.aa.r105.X1SEJW1044		
			jsonDeviceInfo.put("id", SettingsApp.getAndroidId());
			
			JSONObject jsonAppInfo = new JSONObject();
			jsonAppInfo.put("version", SettingsApp.APP_VERSION);
			jsonAppInfo.put("version_name", SettingsApp.APP_VERSION_NAME);
			// Fixed platform marker "A", sent in "app_info" with the app's version code and
			// version name.
			jsonAppInfo.put("os", "A");
		    
			/* Tworzymy nasze zapytanie do serwera, przez POST */
			/* w ktorym bedzie nasz JSON + plik */
			MultipartEntity multipartEntity =  new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntity.addPart("device_info", new StringBody(jsonDeviceInfo.toString(), ENCODING_TYPE));
			multipartEntity.addPart("app_info", new StringBody(jsonAppInfo.toString(), ENCODING_TYPE));     
			multipartEntity.addPart("device_id", new StringBody(SettingsApp.getUUID(), ENCODING_TYPE));
			// Sends the current user token; after Misc.logoutUser this is the placeholder "-".
			multipartEntity.addPart("login_key", new StringBody(SettingsApp.getUserToken(), ENCODING_TYPE));

			// dodajemy tablice postParameters
			if(postParameters != null){			
				// Parts are added in list order, and a repeated name produces a repeated part.
				Iterator<NameValuePair> it = postParameters.iterator();
				while(it.hasNext()){		
					NameValuePair nameValuePair = it.next();
					multipartEntity.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue(), ENCODING_TYPE));
				}	
			}
			// add photos
			if(picturesFilePaths != null){
				Iterator<NameValuePair> it = picturesFilePaths.iterator();
				while(it.hasNext()){
					// The pair's name is the part name and its value is a file path.
					NameValuePair value = it.next();
					LogTT.v("sendAnswers_add_file", "question: "+value.getName()+" filename: "+value.getValue());
					File file = new File(value.getValue());
					// Every file is labelled image/jpeg whatever its real type is. A missing file
					// shows up as an IOException when the request is written, so the method
					// returns null.
					ContentBody cbFile = new FileBody(file, "image/jpeg");
					multipartEntity.addPart(value.getName(), cbFile);
				}
	    	}
			// Sent on every request after the caller's fields and files.
			multipartEntity.addPart("force_log", new StringBody("1"));
			// at end, adding informations about device location
        	if(SettingsApp.location != null){        		
        		// The shared location field is read once for each coordinate, and the values are
        		// formatted with Double.toString.
        		multipartEntity.addPart("gps_lat", new StringBody(Double.toString(SettingsApp.location.getLatitude()), ENCODING_TYPE));
        		multipartEntity.addPart("gps_lon", new StringBody(Double.toString(SettingsApp.location.getLongitude()), ENCODING_TYPE));
        		multipartEntity.addPart("gps_accuracy", new StringBody(Double.toString(SettingsApp.location.getAccuracy()), ENCODING_TYPE));
        	}else{
        		// With no location fix, all three GPS fields are still sent, each as an empty
        		// string.
        		multipartEntity.addPart("gps_lat", new StringBody("", ENCODING_TYPE));
        		multipartEntity.addPart("gps_lon", new StringBody("", ENCODING_TYPE));
        		multipartEntity.addPart("gps_accuracy", new StringBody("", ENCODING_TYPE));
        	}
            httpPost.setEntity(multipartEntity);
        	
	        /* Pobieramy odpowiedz */
	        HttpResponse httpResponse = httpClient.execute(httpPost);
	        // The entity is returned without being read; the callers above are the ones that
	        // consume it.
	        httpEntity = httpResponse.getEntity();
		}  catch (UnsupportedEncodingException e) {
		} catch (ClientProtocolException e) {		
		} catch (SocketException e){
		} catch (IOException | JSONException e) {
		} catch (Exception e) {
		}
		// Every exception in building or executing the request is swallowed without logging, which
		// leaves httpEntity null. Callers therefore see null both for a failed request and for a
		// reply without a body.
		return httpEntity;
	}
	
    /**
     * Disables HTTP keep-alive on Froyo and older.
     */
    private static void disableConnectionReuseIfNecessary() {
        // Build.VERSION.SDK is a string, so it is parsed before it is compared with the FROYO
        // code.
        if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.FROYO) {
            LogTT.d("disableConnectionReuseIfNecessary", "Build.VERSION.SDK <= FROYO");
	        // This is a system property, so it affects the whole process and not just this class.
	        System.setProperty("http.keepAlive", "false");
        }
    }
    

}
