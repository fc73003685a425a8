package app.notification

import android.content.res.Resources
import android.graphics.Bitmap
import com.minolin.tapsdk.internal.notifications.TRNotificationActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NotificationImageLoader(private val activity: TRNotificationActivity) {
  suspend operator fun invoke() {
    val item = activity.notificationItem
    val imageUrl = item?.imageUrl
    if (imageUrl.isNullOrBlank()) {
      return
    }
    // loadBitmap may do network I/O on the caller's context. Only the view updates move to Main.
    val bitmap = 
      NotificationUtils.loadBitmap(activity, imageUrl)
    withContext(Dispatchers.Main) {
      // The image is shown only when both image and screen are portrait or square, or when
      // forceImage says so. Otherwise surveyShown stays false and the display wait ends early.
      if (
        null != bitmap && (forceImage || (
        bitmap.height >= bitmap.width && 
           Resources.getSystem().displayMetrics.heightPixels >= Resources.getSystem().displayMetrics.widthPixels))
         ) {


        // A 300 px bitmap at density 2.0 gives a 600 px minimum size.
        val scale = activity.resources.displayMetrics.density

        val pixelsHeight = bitmap.height * scale
        val pixelsWidth = bitmap.width * scale

        val height = pixelsHeight.toInt()
        val width = pixelsWidth.toInt()
        activity.imageView?.minimumHeight = height
        activity.imageView?.minimumWidth = width
        activity.imageView?.setImageBitmap(bitmap)
        activity.startTime = System.currentTimeMillis()
        activity.surveyShown = true
      }
    }
  }

  companion object {
    /** Set by InternalService's force_notification_image: show the image whatever its shape. */
    @Volatile var forceImage = false
  }
}
