/*
 * EmptyActivity, which AccountRulesTest uses to drive the shared menu and answer checks, shows a
 * bare FrameLayout with no children.
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EmptyActivityTest extends AppTest {

	@Test
	public void showsTheEmptyLayout() {
		View content = shadowOf(Robolectric.setupActivity(EmptyActivity.class)).getContentView();
		assertEquals(FrameLayout.class, content.getClass());
		assertEquals(0, ((FrameLayout) content).getChildCount());
	}
}
