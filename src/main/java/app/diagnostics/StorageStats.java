/*
 * Reports external storage capacity in whole megabytes from one StatFs built when the class loads;
 * each getter returns null when statFs is null or its byte count is zero.
 */
package app.diagnostics;

import android.os.Environment;
import android.os.StatFs;

public abstract class StorageStats
{
  /** Stats of the external storage, or null if they could not be read. */
  public static final StatFs statFs;

  static
  {
    StatFs stats;
    try
    {
      stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
    }
    catch (Throwable throwable) {
		// Any failure while building StatFs leaves statFs null, so both getters return null.
		stats = null;
	}
    statFs = stats;
  }

  public StorageStats() {}

  public static String getAvailableSpaceMb()
  {
    long bytes = 0L;
    StatFs stats = statFs;
    if (stats != null) {
      bytes = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
    }
    if (bytes > 0L) {
		// Integer division drops the fraction before the float cast, e.g. 1,572,864,000 bytes
		// gives "1500.0".
		return String.valueOf((float)(bytes / 1048576L));
	}
    return null;
  }

  public static String getTotalSpaceMb()
  {
    long bytes = 0L;
    StatFs stats = statFs;
    if (stats != null) {
      bytes = stats.getBlockSizeLong() * stats.getBlockCountLong();
    }
    if (bytes > 0L) {
		return String.valueOf((float)(bytes / 1048576L));
	}
    return null;
  }
}
