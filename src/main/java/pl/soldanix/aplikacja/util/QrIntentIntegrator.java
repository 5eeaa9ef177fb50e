package pl.soldanix.aplikacja.util;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;

public class QrIntentIntegrator extends IntentIntegrator {

	public int REQUEST_CODE = 0;
	
	public QrIntentIntegrator(Activity activity) {
		super(activity);
	}
	
	public void setRequestCode(int requestCode){
		REQUEST_CODE = requestCode;
	}
	
	@Override
	protected void startActivityForResult(Intent intent, int code) {
		LogTT.d("QrIntentIntegrator","startActivityForResult code: "+code+" new code: "+REQUEST_CODE);
		super.startActivityForResult(intent, REQUEST_CODE);
	}

}
