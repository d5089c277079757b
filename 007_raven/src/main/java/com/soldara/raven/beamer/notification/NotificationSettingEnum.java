/*
 * Picks which one of a user's stored flags an update changes.
 */
package com.soldara.raven.beamer.notification;

public enum NotificationSettingEnum {
  NOTIFICATION_SETTING,
  UPDATE_SETTING,
  INFORMATION_SETTING,
  NOTIFICATION_BUTTON,
  USER_ID
}
