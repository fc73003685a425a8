/*
 * Helpers for local notifications: creating a silent channel once per process, storing
 * notification options in the SDK's preferences, deciding whether a notification may be shown,
 * caching images, posting analytics events and cancelling the survey notification.
 * canShowNotification reads the enabled flag that saveNotificationOptions writes to the same
 * preferences file, and logs its reason through logEvent when it refuses. loadBitmap checks the
 * cache directory first and downloads only on a miss, storing the result through saveBitmap so
 * later calls decode from disk.
 */
package app.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.ActivityCompat
import app.diagnostics.RemoteLog
import app.params.SdkFeatureToggles
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.models.TRNotificationOptions
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.serialization.json.Json
import org.json.JSONObject

internal object NotificationUtils {

  /**
   * Held in memory only, so it is false again in every new process.
   */
  private var channelCreated = false

  val json = Json {
    prettyPrint = true
    ignoreUnknownKeys = true
  }


  /**
   * Required for android 26+ and should be called (does nothing if already called) 
   * on before showing any notifications
   */
  fun createNotificationChannel(context: Context) {
    if (channelCreated) {
      // dont create it if it already is set up
      return
    }

    // Set before the version check, so on devices below API 26 later calls also return at once.
    channelCreated = true

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // dont create it if its not required (sdk < 26)
      return
    }

    val name: CharSequence = " "
    val id = "com.minolin.tapsdk.offers_notification_channel_id"
    val description = " "
    // Low importance together with no sound, lights or vibration keeps notifications on this
    // channel silent.
    val importance = NotificationManager.IMPORTANCE_LOW
    val mChannel = NotificationChannel(id, name, importance)
    mChannel.description = description
    mChannel.setSound(null, null)
    mChannel.enableLights(false)
    mChannel.enableVibration(false)

    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.createNotificationChannel(mChannel)
  }

  /**
   * Saves orca's notification options under the preference names that NotificationPermissionCheck
   * and canShowNotification read; an absent option leaves its preference as it is.
   */
  fun saveNotificationOptions(context: Context, options: TRNotificationOptions) {
    val editor = context.getSharedPreferences(
        "com.minolin.tapsdk.internal.tap_research_preferences",
        Context.MODE_PRIVATE
    ).edit()
    options.canPrompt?.let { editor.putBoolean("notification_can_prompt", it) }
    options.repromptIntervalMillis?.let { editor.putLong("notification_reprompt_interval_millis", it) }
    options.notificationsEnabled?.let { editor.putBoolean("tap-notifications-enabled", it) }
    // commit writes synchronously, blocking the calling thread until the preferences are saved.
    editor.commit()
  }

  fun logEvent(
    notificationItem: TRNotificationItem,
    eventType: NotificationEvent
  ) {
    // The item is encoded to JSON and re-parsed into a JSONObject so all its fields travel as
    // event data.
    val itemJson = json.encodeToString(TRNotificationItem.serializer(), notificationItem)
    RemoteLog.postEvent(
        "v4_analytics",
        eventType.label,
        eventData = JSONObject(itemJson),
        logCategoryDetail = eventType.key,
        logCategory = "local_notifications",
    )
  }

  fun canShowNotification(
    context: Context,
    notificationItem: TRNotificationItem
  ): Boolean {
    val prefs =
      context.getSharedPreferences(
          "com.minolin.tapsdk.internal.tap_research_preferences",
          Context.MODE_PRIVATE
      )
    // Defaults to true: notifications are allowed until stored options set this key to false.
    val show = prefs.getBoolean("tap-notifications-enabled", true)
    if (!show) {
      logEvent(notificationItem, NotificationEvent.DISABLED_IN_APP)
      return false
    }

    // The app setting is checked first, so when both checks fail only DISABLED_IN_APP is logged.
    if(
        ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_DENIED
        ) {
      logEvent(notificationItem, NotificationEvent.DISABLED_IN_SYSTEM_SETTINGS)
      return false
    }


    return true
  }

  fun loadBitmap(context: Context, imgUrl: String?): Bitmap? {
    if (imgUrl.isNullOrBlank()) {
      return null
    }
    var imageStream: InputStream? = null // Readable stream of network image
    return try {
      // check if the image is already downloaded
      val path = context.cacheDir.path + "/tr-" + imgUrl.hashCode() + ".png"
      val storagePath = File(path)
      // A cached file is decoded and returned as is, without downloading again.
      if (storagePath.exists()) { // Make sure we don't double-load images
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        return BitmapFactory.decodeFile(path, options)
      }
      // Download image
      val url = java.net.URL(imgUrl)
      val connection = url.openConnection() as java.net.HttpURLConnection
      connection.doInput = true
      connection.connect() // Attempt to download
      imageStream = connection.inputStream // Save stream
      // A null from decodeStream is passed on; saveBitmap then writes nothing.
      val bitmap = BitmapFactory.decodeStream(imageStream) // Save bitmap from stream
      saveBitmap(bitmap, path) //  saves the bitmap
      bitmap
    } catch (e: Exception) {
      // Any exception, such as a malformed URL or a network error, gives null instead of
      // propagating.
      null
    } finally {
      if (null != imageStream) {
        imageStream.close() // Make sure to close stream
      }
    }
  }

  fun cancelSurveyNotification(context: TRWebViewActivity) {
    // Does nothing unless the active_survey_notification toggle is enabled.
    if (!SdkFeatureToggles.isToggleEnabled("active_survey_notification")) {
      return
    }
    // close the local notification
    try {
      val mNotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Removes only a notification posted with this id; any error from the system service is
      // ignored.
      mNotificationManager.cancel(3187027)
    } catch (error: Throwable) {
    }
  }

  private fun saveBitmap(
    bitmap: Bitmap?,
    path: String?
  ) {
    if (null == bitmap || null == path) {
      return
    }
    var out: FileOutputStream? = null
    try {
      val file = File(path)
      out = FileOutputStream(file)
      // The finally block closes the stream again when compress or flush throws before the first
      // close.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
      out.flush()
      out.close()
    } catch (e: IOException) {
    } finally {
      try {
        out?.close()
      } catch (e: IOException) {
      }
    }
  }
}
