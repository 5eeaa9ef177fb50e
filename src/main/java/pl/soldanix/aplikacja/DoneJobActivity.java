/*
 * Completion screen: tapping either the splash image or the OK button goes back to TabStart and
 * closes this screen.
 */
package pl.soldanix.aplikacja;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class DoneJobActivity extends StandardActivity implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_done_job);
		DEBUGTAG = "WelcomeActivity";
		
		ImageView splash_image = (ImageView) findViewById(R.id.splashImageView);
		splash_image.setOnClickListener(this);
		
		Button bttn_ok = (Button) findViewById(R.id.bttn_ok);
		bttn_ok.setOnClickListener(this);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {

		logD(String.format("onClick: %d", v.getId()));

		switch (v.getId()) {
		case R.id.splashImageView:
		// Both views share one branch. FLAG_ACTIVITY_CLEAR_TOP brings an existing TabStart forward
		// and removes the activities above it, and finish() drops this screen as well.
		case R.id.bttn_ok:
			Intent intent = new Intent(this, TabStart.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		default:
			logW("Jakis inny button, pomijamy");
		}
	}
	
}
