package app.notification

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PermissionResultHandler(private val activity: Activity) {
  operator fun invoke(isGranted: Boolean) {
    // When isGranted is false nothing is requested and no timestamp is stored.
    if (!isGranted) {
      return
    }
    // request the system permission, then record the request time once it is granted or the checks run out
    ActivityCompat.requestPermissions(
        activity,
        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
        2345431,
    )
    CoroutineScope(Dispatchers.IO).launch {
      try {
        // Checks up to 9 times, one second apart, so the timestamp is written within about 9
        // seconds whether or not the permission arrives.
        val maxPermissionGrantTries = 9
        var i = 0
        // wait one second before each permission check
        while (i < maxPermissionGrantTries) {
          delay(1000)
          if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
              PackageManager.PERMISSION_GRANTED
          ) {
            // it was granted now, break the loop and set the timestamp
            break
          }
          i++
        }
        // This is reached on both paths, granted or timed out. commit() writes synchronously,
        // which is acceptable on the IO dispatcher.
        activity
            .getSharedPreferences(
                "com.minolin.tapsdk.internal.tap_research_preferences",
                Activity.MODE_PRIVATE,
            )
            .edit()
            .putLong(
                "last_notification_permission_request_millis",
                System.currentTimeMillis(),
            )
            .commit()
      } catch (e: Throwable) {
        // failures are ignored, the timestamp is then simply not stored
      }
    }
  }
}
