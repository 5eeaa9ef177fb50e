/*
 * Greets the user with the nickname passed as the AGENT_NICKNAME extra, shows an HTML hint in a
 * sliding drawer, and opens SplashActivity when the button is pressed.
 */
package pl.soldanix.aplikacja;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.SlidingDrawer;
import android.widget.TextView;

public class WelcomeActivity extends StandardActivity implements View.OnClickListener {
	private SlidingDrawer slidingDrawer;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		DEBUGTAG = "WelcomeActivity";
		
		// podstawiamy przekazany nick osoby
		Bundle extras = getIntent().getExtras();
		// With no extras, the nickname view keeps the text from the layout.
		if(extras != null){
			((TextView)findViewById(R.id.welcome_kryptonim)).setText(extras.getString("AGENT_NICKNAME"));
		}
		
		// ustawiamy przycisk przejscia do dalszej części aplikacji
    	Button bttnWelcome  = (Button) findViewById(R.id.buttonWelcome);	
    	bttnWelcome.setOnClickListener(this);
    	
    	// przygotowujemy ukrywany panel ze wskazówkami
		slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
		
		TextView podTV = (TextView) findViewById(R.id.txt_podpowiedz);
		// The hint string is parsed as HTML so that its markup is rendered.
		podTV.setText(Html.fromHtml(getString(R.string.podpowiedz_txt_welcome)));
	}

	@Override
	public void onBackPressed() {
		logD("onBackPressed");
		
		// Back only closes an open drawer. super.onBackPressed is never called, so the back key
		// never leaves this screen.
		if(slidingDrawer.isOpened()){
			slidingDrawer.close();
		}
	}	

	@Override
	public void onClick(View v) {
		logD(String.format("onClick: %d", v.getId()));

		Intent intent = new Intent(this, SplashActivity.class);
		// ponizsza flaga zamyka aktywnosci lezace nad docelowa
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}	
}
