/*
 * Extends the library's scan launcher so that the scan activity starts with this object's
 * requestCode, which is 0 unless setRequestCode is called, in place of the code the library passes
 * in.
 */
package pl.soldanix.aplikacja.util;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;

public class QrIntentIntegrator extends IntentIntegrator {

	public int requestCode = 0;
	
	public QrIntentIntegrator(Activity activity) {
		super(activity);
	}
	
	public void setRequestCode(int requestCode){
		this.requestCode = requestCode;
	}
	
	@Override
	protected void startActivityForResult(Intent intent, int code) {
		LogTT.d("QrIntentIntegrator","startActivityForResult code: "+code+" new code: "+requestCode);
		// The library's code argument is ignored; for example, after setRequestCode(7), every scan
		// started through this object uses request code 7.
		super.startActivityForResult(intent, requestCode);
	}

}
