/*
 * Reads and changes the stored notification flags of the user whose key is passed in.
 */
package com.soldara.raven.beamer.notification;

import com.soldara.raven.RavenComponent;

@RavenComponent
public interface NotificationSettingRepository {

  NotificationSetting getNotificationSetting(String userId);

  NotificationSetting updateNotificationSetting(
      String userId, NotificationSettingEnum notificationSettingClause, Boolean newValue);
}
