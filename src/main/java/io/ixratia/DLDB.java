/*
 * Wraps the native DLDB core for Android. init stores the app's files directory, the API key and a
 * hash of the package name. Later calls pass those stored values to the matching native method.
 * Calls made before init or after close are skipped, and return 0 or null where a result is
 * expected.
 */
package io.ixratia;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Central class used to integrate the DLDB core via JNI.
 */
public class DLDB extends DLDBNative {
  public DLDB() {}

  public void init(Context context, String dldbApiKey) {
    // The shorter overloads pass null for the H3 base cells and the callback they omit.
    init(context, dldbApiKey, null);
  }

  public void init(Context context, String dldbApiKey, String h3BaseCells) {
    init(context, dldbApiKey, h3BaseCells, null);
  }

  public void init(
      Context context,
      String dldbApiKey,
      String h3BaseCells,
      InitCallback initCallback) {
    dir = context.getFilesDir().getAbsolutePath();
    this.dldbApiKey = dldbApiKey;
    // The package name's hash identifies the app to the core. The field's initial -1 makes
    // heartbeat treat the object as not yet initialized.
    appId = context.getPackageName().hashCode();
    init(dir, this.dldbApiKey, appId, h3BaseCells, getTechnicalData(), initCallback);
  }

  public long heartbeat() {
    if (dir == null || dldbApiKey == null || appId == -1) {
      return 0;
    }
    return heartbeat(dir, dldbApiKey, appId, getTechnicalData());
  }

  public String getTechnicalData() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // Drops a repeated manufacturer prefix from the model: make "Acme" with model "AcmeX1" gives
    // model "X1".
    if (model.startsWith(manufacturer)) {
      model = model.substring(manufacturer.length());
    }
    return "{"
        + "\"make\":\"" + manufacturer + '\"'
        + ',' + "\"model\":\"" + model + '\"'
        + ',' + "\"os\":\"a\""
        + ',' + "\"os_version\":\"" + Build.VERSION.SDK_INT + '\"'
        + '}';
  }

  public void runQueriesIfAny() {
    if (dir != null && dldbApiKey != null) {
      runQueriesIfAny(dir, dldbApiKey);
    }
  }


  public void close() {
    if (dir != null && dldbApiKey != null) {
      close(dir, dldbApiKey);
    }
    // Clearing both fields turns every later call into a no-op until init runs again.
    dir = null;
    dldbApiKey = null;
  }

  public void addEvents(Location location, String experiments) {
    long eventTimeMs = (location != null) ? location.getTime() : Instant.now().toEpochMilli();
    // The offset is taken at the event's own instant in the device time zone, so daylight-saving
    // changes apply. For example, UTC+2 gives 7200.
    long zoneOffsetS =
        ZonedDateTime.ofInstant(Instant.ofEpochMilli(eventTimeMs), ZoneId.systemDefault())
            .getOffset()
            .getTotalSeconds();
    if (dir != null && dldbApiKey != null) {
      // With no location, coordinates and accuracy are sent as NaN. The millisecond time is
      // truncated to whole seconds.
      addEvents(
          dir,
          dldbApiKey,
          ((location != null) ? location.getLongitude() : Double.NaN),
          ((location != null) ? location.getLatitude() : Double.NaN),
          ((location != null) ? location.getAccuracy() : Float.NaN),
          eventTimeMs / 1000,
          zoneOffsetS,
          experiments);
    }
  }

  public String queriesLog(int port) {
    if (dir == null || dldbApiKey == null) {
      return null;
    }
    return queriesLog(dir, dldbApiKey, port);
  }

  public String locationsLog(int port, int page, int limit) {
    if (dir == null || dldbApiKey == null) {
      return null;
    }
    return locationsLog(dir, dldbApiKey, port, page, limit);
  }

  private String dir;
  private String dldbApiKey;
  private int appId = -1;
}
