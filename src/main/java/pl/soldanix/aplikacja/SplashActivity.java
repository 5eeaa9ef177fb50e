/*
 * Acts as the launch screen. Unless started with an EXIT extra, it reports an app view with
 * referrer data from the launch URI, clears all notifications and shows the version. After a short
 * wait on a background thread, it opens LoginActivity when no user token is stored, or TabStart
 * otherwise, and then finishes.
 */
package pl.soldanix.aplikacja;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import pl.soldanix.aplikacja.util.SettingsApp;

public class SplashActivity extends StandardActivity
{
	Tracker mTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_splash);
	    
	    mTracker = GoogleAnalytics.getInstance(this).getTracker("UA-XXXXXXXX-X");
	    
	    DEBUGTAG = "SplashActivity";
	    
	    // finish() does not end onCreate, so it returns here and no next screen opens.
	    if (getIntent().getBooleanExtra("EXIT", false)) {
	        logD("finish");
	        finish();
	        return;
	    }
	    Intent intent = getIntent();
	    Uri uri = intent.getData();
	    mTracker.send(MapBuilder.createAppView().setAll(getReferrerMapFromUri(uri)).build());

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	    
		TextView splashTextView = (TextView) findViewById(R.id.splashTextView);
		splashTextView.setText("v.: " + SettingsApp.APP_VERSION_NAME + "." + SettingsApp.APP_VERSION);
		
	    Thread splash_thread = new Thread() {
	    	int wait = 0;
    		@Override
			public void run() {
	    		try {
	                super.run();
	                // czas wyswietlenia ekranu startowego
	                while (wait < 20) {
	                    // wait grows by 100 per pass but the loop stops once it reaches 20, so it
	                    // runs once: 0, sleep 100 ms, then 100. The splash therefore lasts about
	                    // 100 ms.
	                    sleep(100);
	                    wait += 100;
	                }
	            } catch (Exception e) {
					logE(e);
				} finally {
					// The navigation is in finally, so it still happens if the sleep throws.
					Intent intent;
					if (SettingsApp.getUserToken().length() == 0) {
						intent = new Intent(SplashActivity.this, LoginActivity.class);
					} else {
						intent = new Intent(SplashActivity.this, TabStart.class);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
		            finish();
				}
	    	}
		};
		splash_thread.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returning false keeps the options menu from being shown.
	    return false;
	}
	
}
