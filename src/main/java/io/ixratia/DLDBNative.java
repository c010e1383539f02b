/*
 * Declares the JNI entry points of the DLDB core. The static block loads the native "dldb" library
 * when the class is first initialized, so these methods can bind. Every method takes the root
 * directory and API key that DLDB stores and passes in.
 */
package io.ixratia;

/**
 * Class used internally as the JNI interface to the DLDB core.
 */
public class DLDBNative {
  static {
    System.loadLibrary("dldb");
  }

  public native void init(
      String rootPath,
      String dldbApiKey,
      int appId,
      String h3BaseCells,
      String technicalData,
      InitCallback initCallback);

  public native long heartbeat(
      String rootPath, String dldbApiKey, int appId, String technicalData);

  /**
   * The event time arrives as UTC epoch seconds, with its zone offset in seconds alongside.
   */
  public native void addEvents(
      String rootPath,
      String dldbApiKey,
      double longitude,
      double latitude,
      float horizontalAccuracy,
      long eventTimeUtcS,
      long eventUtcOffsetS,
      String experiments);

  public native void runQueriesIfAny(String rootPath, String dldbApiKey);

  public native void close(String rootPath, String dldbApiKey);

  public native String queriesLog(String rootPath, String dldbApiKey, int port);

  public native String locationsLog(
      String rootPath, String dldbApiKey, int port, int page, int limit);

  /**
   * Handed to init so the core can report its result flags and a process log.
   */
  public interface InitCallback {
    void onDone(boolean isInstall, boolean isNewDataFormat, String processLog);
  }
}
