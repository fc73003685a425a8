/*
 * Waits briefly for the activity's image to appear and keeps a shown image up for at least two
 * seconds in total. It then launches the app and, two seconds later, opens content or a survey
 * according to the item's command. Finally it finishes the activity.
 */
package app.notification

import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.notifications.TRNotificationActivity
import kotlinx.coroutines.delay

internal class NotificationDisplayCoroutine(
  private val activity: TRNotificationActivity,
  private val item: TRNotificationItem
) {
  suspend operator fun invoke() {
    var counter = 10
    // At most 11 checks, 100 ms apart, as counter goes from 10 down to 0, so the wait is about 1.1
    // s.
    while (activity.hasImage && !activity.surveyShown && counter-- >= 0) {
      delay(100)
    }

    if (activity.surveyShown) {
      activity.startTime = System.currentTimeMillis() - activity.startTime
      val startTimeDiff = 2000L
      if (activity.startTime < startTimeDiff) {
        // keep the image visible for at least 2 seconds in total
        delay(startTimeDiff - activity.startTime)
      }
    }
    TRNotificationActivity.startAppLauncherActivity(activity)
    delay(2000)
    when (item.command) {
      "show_image" -> {
      }
      "show_content" -> {
        TRNotificationActivity.showContent(item.placementTag)
      }
      "show_survey" -> {
        // show the survey
        TRNotificationActivity.showSurvey(item.placementTag, item.surveyId)
      }
    }
    activity.finish()
  }
}
