/*
 * Four notification events: seen, clicked, and disabled in app or in system settings; each
 * constant carries a snake_case key and a readable label.
 */
package app.notification;

public enum NotificationEvent {
  SEEN("notification_seen", "Notification seen"),
  CLICKED("notification_clicked", "Notification clicked"),
  DISABLED_IN_APP("notification_disabled_in_app", "Notification disabled in app"),
  DISABLED_IN_SYSTEM_SETTINGS("notification_disabled_in_settings", "Notification disabled in system settings");

  public final String key;
  public final String label;

  NotificationEvent(String key, String label) {
    this.key = key;
    this.label = label;
  }
}
