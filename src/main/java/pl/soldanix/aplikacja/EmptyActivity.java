/*
 * Placeholder screen that only inflates activity_empty and sets its debug tag.
 */
package pl.soldanix.aplikacja;

import android.os.Bundle;

public class EmptyActivity extends StandardActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_empty);
		DEBUGTAG = "EmptyActivity";
	}
	
}
