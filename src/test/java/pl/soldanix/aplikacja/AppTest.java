package pl.soldanix.aplikacja;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URL;
import java.net.URLConnection;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

import fi.iki.elonen.NanoHTTPD;
import pl.soldanix.aplikacja.util.DatabaseHandler;
import pl.soldanix.aplikacja.util.JsonDocumentProvider;
import pl.soldanix.aplikacja.util.SettingsApp;
import stubserver.StubServer;

/**
 * Runs the app against the replacement server, which listens where SettingsApp.BASEURL points (the
 * pom sets it); the server and the app's process-wide settings start afresh for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.UriImageView.class)
public abstract class AppTest {
	/** Host quirk: Robolectric's image decoder fails on a file URI, which a device decodes; the URI is kept as the view's tag. */
	@Implements(ImageView.class)
	public static class UriImageView extends ShadowView {
		@Implementation
		protected void setImageURI(Uri uri) {
			realView.setTag(uri);
		}
	}

	public static final String JAN = "jan.kowalski@example.com", JAN_PASSWORD = "haslo1234";
	public static final String ANNA = "anna.nowak@example.com", ANNA_PASSWORD = "tajne5678";
	/** Where the seed places are measured from (Warsaw). */
	public static final double LAT = 52.2297, LON = 21.0122;

	protected static StubServer server;

	static {
		// Host quirk: on a device URL.getContent() of an http image is its stream; the JVM makes an AWT image source.
		URLConnection.setContentHandlerFactory(mime -> mime.startsWith("image/") ? new ContentHandler() {
			public Object getContent(URLConnection c) throws IOException {
				return c.getInputStream();
			}
		} : null);
	}

	@Before
	public void resetServerAndSettings() throws Exception {
		if (server == null) {
			server = new StubServer(new URL(SettingsApp.BASEURL).getPort(), new File("stubs/server/data"));
			server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		}
		server.reset();
		// A device always has one; Robolectric starts without.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		SettingsApp.setUserToken("");
		SettingsApp.setUUID("");
		SettingsApp.location = null;
		SettingsApp.tmpJobTT = null;
		SettingsApp.refreshTasksListNew = true;
		SettingsApp.refreshTasksListReserved = true;
		SettingsApp.refreshTasksListVerify = false;
	}

	/** Logs in through the app's own call and keeps the token as LoginActivity does. */
	protected static String logIn(String email, String password) throws Exception {
		String token = new JSONObject(JsonDocumentProvider.getLogin(email, password, "")).getString("login_key");
		SettingsApp.setUserToken(token);
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		db.setConfigValue("login_key", token);
		db.close();
		return token;
	}

	protected static void setLocation(double lat, double lon) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(5);
		SettingsApp.location = location;
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static boolean shown(View parent, int id) {
		return parent.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Waits until the progress view under root is hidden. */
	protected static void waitGone(View root, int progress) throws InterruptedException {
		waitUntil(() -> !shown(root, progress));
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
