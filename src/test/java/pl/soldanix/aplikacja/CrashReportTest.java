/*
 * Checks that ACRA posts to BASEURL plus acra/report and that an exception passed to LogTT.e
 * reaches the stub server as a JSON report whose STACK_TRACE starts with the exception and whose
 * IS_SILENT is "true".
 */
package pl.soldanix.aplikacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.acra.ACRA;
import org.junit.Test;

import pl.soldanix.aplikacja.util.LogTT;
import pl.soldanix.aplikacja.util.SettingsApp;

public class CrashReportTest extends AppTest {

	@Test
	public void reportedExceptionReachesTheCrashReportEndpoint() throws Exception {
		assertEquals(SettingsApp.BASEURL + "acra/report", ACRA.getConfig().formUri());
		LogTT.e("CrashReportTest", new IllegalStateException("Próbny błąd testowy"));
		// ACRA sends from its own thread; other tests' reports may come in too.
		waitUntil(() -> server.crashReports().stream().anyMatch(r -> r.contains("błąd testowy")));
		// Picks the report with this test's message out of all the reports collected and parses it
		// with Gson.
		JsonObject report = JsonParser.parseString(server.crashReports().stream().filter(r -> r.contains("błąd testowy")).findFirst().get()).getAsJsonObject();
		assertTrue(report.get("STACK_TRACE").getAsString().startsWith("java.lang.IllegalStateException: Próbny błąd testowy"));
		assertEquals("true", report.get("IS_SILENT").getAsString());
	}
}
