package qsbk.app.ye;

public final class Manifest {
  /**
   * Permission name constants; FLASHLIGHT holds the platform permission string.
   */
  public static final class permission {
    /** Allows the application to control the flashlight.
        <p>Not for use by third-party applications.
         */
    public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
  }
}
