/*
 * Prints a full DLDB session: init with a callback that prints its flags and log, one event with a
 * location and one without, then the heartbeat count, a query run, both logs and close.
 */
package io.ixratia;

import android.location.Location;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() {
    DLDB dldb = new DLDB();
    dldb.init(RuntimeEnvironment.getApplication(), "my-api-key", null,
        (isInstall, isNewDataFormat, log) -> System.out.println(
            "init: isInstall=" + isInstall + " isNewDataFormat=" + isNewDataFormat + " " + log));
    Location location = new Location("gps");
    location.setLatitude(52.52);
    location.setLongitude(13.405);
    location.setTime(System.currentTimeMillis());
    // The first event carries Berlin coordinates and the current time; the second has no location.
    dldb.addEvents(location, "exp-a");
    dldb.addEvents(null, "exp-b");
    System.out.println("heartbeat: " + dldb.heartbeat());
    dldb.runQueriesIfAny();
    System.out.println("queriesLog:\n" + dldb.queriesLog(0));
    System.out.println("locationsLog:\n" + dldb.locationsLog(0, 0, 10));
    dldb.close();
  }
}
