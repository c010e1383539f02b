/*
 * Robolectric tests of DLDB's public behaviour, each starting from a fresh DLDB field and the
 * Robolectric application context. They check that init reports an install only on its first run,
 * that calls outside an init/close pair are ignored, how device data is formatted, how
 * locationsLog renders each event as a CSV row, and that a query run is recorded in queriesLog.
 */
package io.ixratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DLDBTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final DLDB dldb = new DLDB();

  @Test
  public void initReportsInstallOnlyTheFirstTime() {
    // Collects both callback results in order, so one assertion checks the first and second init
    // together.
    StringBuilder done = new StringBuilder();
    for (int i = 0; i < 2; i++) {
      dldb.init(context, "key", null, (isInstall, isNew, log) -> done.append(isInstall + log));
      dldb.close();
    }
    // The expected log names the app by its package-name hash and ends with the technical data.
    String app = "app " + context.getPackageName().hashCode() + ": ";
    String with = " with " + dldb.getTechnicalData();
    assertEquals(
        "true" + app + "installed" + with + "false" + app + "opened" + with, done.toString());
  }

  @Test
  public void callsBeforeInitAndAfterCloseAreNoOps() {
    dldb.addEvents(null, "dropped");
    // Before init, no events are counted and both logs return null.
    assertEquals(0, dldb.heartbeat());
    assertNull(dldb.queriesLog(0));
    assertNull(dldb.locationsLog(0, 0, 9));
    dldb.init(context, "key");
    dldb.addEvents(null, "a");
    dldb.close();
    dldb.addEvents(null, "dropped");
    // The event added after close is not counted.
    assertEquals(0, dldb.heartbeat());
    dldb.init(context, "key");
    // Only "a" is counted after re-init, so it outlived close.
    assertEquals(1, dldb.heartbeat());
  }

  @Test
  public void technicalDataDropsOnlyARepeatedMakerPrefix() {
    ShadowBuild.setManufacturer("Google");
    ShadowBuild.setModel("Google Pixel");
    // "Google Pixel" loses the maker prefix but keeps the leading space, leaving " Pixel".
    assertEquals("{\"make\":\"Google\",\"model\":\" Pixel\",\"os\":\"a\",\"os_version\":\"35\"}",
        dldb.getTechnicalData());
    ShadowBuild.setModel("Pixel");
    // A model without the maker prefix stays unchanged.
    assertTrue(dldb.getTechnicalData().contains("\"model\":\"Pixel\""));
  }

  @Test
  public void eventsKeepSecondsAndTheOffsetAtTheFixTime() {
    // Moscow: UTC+4 in 2012, UTC+3 now.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
    Location location = new Location("gps");
    location.setLongitude(37.5);
    location.setLatitude(55.75);
    location.setAccuracy(12.5f);
    location.setTime(1341144000999L);
    dldb.init(context, "key");
    dldb.addEvents(location, "exp");
    dldb.addEvents(null, null);
    String[] lines = dldb.locationsLog(0, 0, 9).split("\n");
    // The 999 ms are truncated to 1341144000 seconds, and 14400 is the offset in seconds, four
    // hours, at the fix time.
    assertEquals("37.500000,55.750000,12.5,1341144000,14400,exp", lines[0]);
    // With no location, the coordinates and accuracy are nan and the event name is empty; the
    // regex drops the current timestamp, leaving today's 10800-second offset.
    assertEquals("nan,nan,nan,10800,", lines[1].replaceAll(",\\d+,", ","));
  }

  @Test
  public void locationsLogPagesAndQueriesAreLogged() {
    dldb.init(context, "key");
    dldb.addEvents(null, "a");
    dldb.addEvents(null, "b");
    dldb.addEvents(null, "c");
    // The regex keeps only the text after the last comma, the event name, so this page holds just
    // the second event.
    assertEquals("b", dldb.locationsLog(0, 1, 1).replaceAll("(?s).*,|\n", ""));
    dldb.runQueriesIfAny();
    // The entry counts all three events added above.
    assertEquals("ran queries over 3 events\n", dldb.queriesLog(0));
  }
}
